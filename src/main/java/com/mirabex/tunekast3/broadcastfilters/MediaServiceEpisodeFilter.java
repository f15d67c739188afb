/*
 * Reacts to native-player callbacks for episode playback by sending UI statuses under sender 20
 * and updating the controller's episode state. Start and resume start the analytics ping timer,
 * and pause and stop cancel it. Stop and pause read the current episode's preroll request and may
 * rewrite it: a value of 4 is reset to 0 or moved to 5. That value and the stop context together
 * decide whether a position is saved, the episode restarts or the next item is started. Buffering
 * callbacks report only in the player states the controller confirms.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {
    /**
     * Taken from the controller once in the constructor and handed to the analytics ping timer on
     * start and resume.
     */
    private Context context;

    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        this.context = audioServiceController.getAppContext();
    }

    @Override
    public boolean onBufferingNative() {
        // Status 50 is sent only when isPlayingNotRadio is false. Otherwise this returns false, as
        // the base class does.
        if (!audioServiceController.isPlayingNotRadio()) {
            updateUi(20, 50);
            return true;
        }
        return false;
    }


    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");

        updateUi(20, 10);

        GoogleAnalytics.startPingTimer(context);

        return true;
    }

    /**
     * True when the current episode's preroll request equals 4. Every branch below that resets the
     * request to 0 or moves it to 5 tests this first.
     */
    private boolean isPrerolPlay() {
        return audioServiceController.getEpisodeInfo().getPrerollRequest() == 4;
    }


    @Override
    public boolean onStopNative(int stoppingContext, int currentPosition) {
        // The timer is cancelled for every stop context, including values no case below matches,
        // such as 6, which get only this, status 30 and the log.
        GoogleAnalytics.cancelPingTimer();

        updateUi(20, 30);

        audioServiceController.log("Stop episode");

        //всегода идет остановка проигрывания текущего эпизода
        switch (stoppingContext) {
            //пользователь остановил проигрывание
            case 0: {
                // A user stop (context 0, "User" in stoppingContextToText) with request 4 only
                // resets the request to 0. It saves no position and starts nothing.
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                } else {
                    // With request 5 or 0 the episode URL is cleared. The next item starts only if
                    // the controller's stream-interrupt flag is set, and the radio filter sets
                    // that flag on an interrupted stop and clears it on start.
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 ||
                            audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
                        audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                        if (audioServiceController.isStreamInterrupt()) {
                            audioServiceController.log("Stop episode: and call next play");
                            audioServiceController.runNextPlay(); //play next..
                        } else
                            audioServiceController.log("Stop episode: and call next play");
                    }
                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            }
            //закончился эпизод или ошибка проигрывания
            case 1:
            // End (1) and error (3) share this branch.
            case 3: {
                if (isPrerolPlay()) {
                    // The request moves from 4 to 5 before callEpisodePlay, so a later end or
                    // error with the request still 5 takes the else branch instead of restarting
                    // again.
                    audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                    audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                    audioServiceController.saveLastEpisodePosition(currentPosition);
                    // Status 30 is sent a second time here, followed by 801, before the episode is
                    // played again.
                    updateUi(20, 30);
                    updateUi(20, 801);
                    audioServiceController.callEpisodePlay(); // play current episode from saved position
                } else {
                    // The position is always set to 0 here, whatever currentPosition is, whereas
                    // the branch above saves currentPosition.
                    audioServiceController.saveLastEpisodePosition(0); // null seek position
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 ||
                            audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
                        audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

                        if (audioServiceController.isStreamInterrupt()) {
                            audioServiceController.log("Stop episode: and call next play");
                            audioServiceController.runNextPlay(); //play next..
                        } else
                            audioServiceController.log("Stop episode: and call next play");
                    }
                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            }
            // Interrupt (2), 4 and 5 save a position only when both the current and the previous
            // episode IDs are non-empty. The IDs are compared ignoring case, so "Ab1" and "ab1"
            // count as the same episode.
            case 2:
            case 4:
            case 5: {
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                } else {
                    audioServiceController.log("Stop episode: stop context = " + stoppingContext);
                    String episodeIdNew = audioServiceController.getEpisodeInfo().getEpisodeId();
                    String episodeIdOld = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
                    if (TextUtils.isEmpty(episodeIdNew) == false && TextUtils.isEmpty(episodeIdOld) == false) {
                        if (episodeIdNew.equalsIgnoreCase(episodeIdOld)) {
                            audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
                            // Same episode: the current episode's request must be 5 for the
                            // position to be saved.
                            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5)
                                audioServiceController.saveLastEpisodePosition(currentPosition);
                        } else {
                            // Different episodes: the previous episode's request, not the current
                            // one's, decides whether currentPosition is saved.
                            audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
                            //episode was changed, save position for old item
                            if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5)
                                audioServiceController.saveLastEpisodePosition(currentPosition);
                        }
                    }
                }
                break;
            }
        }

        return true;
    }


    @Override
    public boolean onPauseNative(int currentPosition) {
        GoogleAnalytics.cancelPingTimer();

        // Request 5 saves the paused position. Request 4 is reset to 0 without saving, and any
        // other value only logs and updates the UI.
        int episodePlayAction = audioServiceController.getEpisodeInfo().getPrerollRequest();

        switch (episodePlayAction) {
            case 5: {
                audioServiceController.saveLastEpisodePosition(currentPosition);
                break;
            }
            case 4: {
                audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                break;
            }
        }

        audioServiceController.log("Paused episode");
        updateUi(20, 20);

        return true;

    }

    @Override
    public boolean onResumeNative() {

        audioServiceController.log("Resume: episode");

        GoogleAnalytics.startPingTimer(context);

        updateUi(20, 25);

        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        // The percent is forwarded in a Bundle under BUFFER_PERCENT with status 40, and only while
        // isEpisodePlaying is true.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle out = new Bundle();
            out.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
            updateUi(20, 40, out);
            return true;
        }
        return false;
    }

    @Override
    public int getFilterContext() {
        // Value 1 identifies this filter. The podcast app filter returns 9, radio 0, traffic 8 and
        // weather 6.
        return 1;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }

}
