/*
 * Handles native-player callbacks for podcast-app playback, sending UI statuses under sender 25
 * and keeping the controller's stored podcast position current. Start begins the controller's
 * position-store timer and stores the position once. Pause and some stops save and store the
 * position and stop that timer, and resume also stops it. The stop logic follows the episode
 * filter, except that an end with request 5 or 0 asks the controller for the next episode and
 * plays it from a callback. The analytics ping timer is started on start and resume and cancelled
 * on pause and stop.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.axhive.utils.RunnableWithParams;

public class MediaServicePodcastAppFilter extends MediaServiceFilter {
    /**
     * Application context from the controller, used only for the ping timer.
     */
    private Context context;

    public MediaServicePodcastAppFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        this.context = audioServiceController.getAppContext();
    }

    @Override
    public boolean onBufferingNative() {
        if (!audioServiceController.isPlayingNotRadio()) {
            // Status 50 is sent only when isPlayingNotRadio is false; otherwise this returns
            // false.
            updateUi(25, 50);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");

        updateUi(25, 10);
        // The timer is started, then the position is stored once with false. Pause and stop store
        // with true.
        audioServiceController.startStorePodacstAppPositionTimer();
        audioServiceController.storePodcastAppCurrentPosition(false);

        GoogleAnalytics.startPingTimer(context);

        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int currentPosition) {
        GoogleAnalytics.cancelPingTimer();

        updateUi(25, 30);

        audioServiceController.log("Stop podcast app");

        switch (stoppingContext) {
            // Here user stops share the end and error branch, unlike in the episode filter. A user
            // stop during request 4 therefore also moves to 5 and plays the episode again.
            case 0:
            case 1:
            case 3: {
                audioServiceController.log("Stop podcast app: no interupt, mabe preroll finished?");
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                    audioServiceController.log("Stop podcast app: yes, preroll stopped - call playEpisode");
                    audioServiceController.saveLastEpisodePosition(currentPosition);
                    updateUi(25, 30);
                    // Status 30 repeats here, then 803 is sent before callEpisodePlay.
                    updateUi(25, 803);
                    audioServiceController.callEpisodePlay(); // play current episode from saved position
                } else {
                    // For contexts 0 and 3, or any request other than 5 or 0, nothing further
                    // happens beyond the log below.
                    int playEpisodeAction = audioServiceController.getEpisodeInfo().getPrerollRequest();

                    // only a finished episode switches to the next one
                    if (stoppingContext == 1 && (playEpisodeAction == 5 || playEpisodeAction == 0)) {
                        // The position timer stops before the switch. The callback receives the
                        // switch result, and if that result or its nextEpisode is null, only a
                        // failure is logged.
                        audioServiceController.stopStorePodacstAppPositionTimer();
                        audioServiceController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                            @Override
                            public void run() {
                                if (getParam() != null && getParam().nextEpisode != null) {
                                    DownloadItem nextItem = getParam().nextEpisode;
                                    // The next item is played with its preroll URL and context 9,
                                    // the same value getFilterContext returns.
                                    audioServiceController.playDownloadItem(nextItem, nextItem.getPodcastPreRollAudioUrl(),
                                            9, true);
                                    Bundle out = new Bundle();
                                    // The new item's podcast ID travels with status 1000 under the
                                    // key EXTRA_SLIDER_ID.
                                    out.putString("EXTRA_SLIDER_ID", nextItem.getPodcastId());
                                    updateUi(25, 1000, out);

                                } else {
                                    audioServiceController.log("Fail to switch to next item, next items is null");
                                }
                            }
                        }, true);
                    }

                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            }

            case 2:
            case 4:
            case 5:
                // This branch matches the episode filter's, but it also stores the position with
                // true and stops the timer. No preroll check is made, so a request of 4 is left
                // unchanged.
                audioServiceController.log("Stop podcast app: stop context = " + stoppingContext);
                String episodeIdNew = audioServiceController.getEpisodeInfo().getEpisodeId();
                String episodeIdOld = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
                if (TextUtils.isEmpty(episodeIdNew) == false && TextUtils.isEmpty(episodeIdOld) == false) {
                    if (episodeIdNew.equalsIgnoreCase(episodeIdOld)) {
                        audioServiceController.log("Stop podcast app: episode was interupted stop context = " + stoppingContext);
                        if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                            audioServiceController.saveLastEpisodePosition(currentPosition);
                            audioServiceController.storePodcastAppCurrentPosition(true);
                            audioServiceController.stopStorePodacstAppPositionTimer();
                        }
                    } else {
                        audioServiceController.log("Stop podcast app: episode was changed stop context = " + stoppingContext);
                        //episode was changed, save position for old item
                        if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                            audioServiceController.saveLastEpisodePosition(currentPosition);
                            audioServiceController.storePodcastAppCurrentPosition(true);
                            audioServiceController.stopStorePodacstAppPositionTimer();
                        }
                    }
                }

                break;

            // Any other context is only logged. The position timer is not stopped on this path.
            default:
                audioServiceController.log("Stop podcast app: unknown stop context = " + stoppingContext);
                break;
        }

        return true;
    }


    @Override
    public boolean onPauseNative(int currentPosition) {
        GoogleAnalytics.cancelPingTimer();

        int episodePlayAction = audioServiceController.getEpisodeInfo().getPrerollRequest();

        // Only request 5 saves, stops the timer and stores. Unlike the episode filter, request 4
        // is not reset here.
        if (episodePlayAction == 5) {
            audioServiceController.saveLastEpisodePosition(currentPosition);
            audioServiceController.stopStorePodacstAppPositionTimer();
            audioServiceController.storePodcastAppCurrentPosition(true);
        }

        audioServiceController.log("Paused podcast app");
        updateUi(25, 20);

        return true;

    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: podcast app");
        GoogleAnalytics.startPingTimer(context);
        updateUi(25, 25);
        // Resume stops the position timer without restarting it. Only onStartNative starts it.
        audioServiceController.stopStorePodacstAppPositionTimer();
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        // The percent is sent in a Bundle under BUFFER_PERCENT with status 40, and only while
        // isEpisodePlaying is true.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle out = new Bundle();
            out.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
            updateUi(25, 40, out);
            return true;
        }
        return false;
    }

    @Override
    public int getFilterContext() {
        return 9;
    }

    @Override
    public String getName() {
        return "PodcastAppFilter";
    }

}
