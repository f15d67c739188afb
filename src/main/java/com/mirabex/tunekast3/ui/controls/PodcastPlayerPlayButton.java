/*
 * Play, pause and stop control for the podcast player that also decides whether a video
 * interstitial or a pre-roll audio runs before an episode starts. When the audio service belongs
 * to this player and an episode is current, a tap acts directly on the raw service state.
 * Otherwise the tap goes through checkNeedPlayPreRollAudioVideoAndStartEpisode. That method stops
 * any audio, then either requests a video interstitial (showing the spinning load view) or plays
 * the download item with or without the pre-roll URL. An interstitial request continues in
 * onAdStatusChanged, which records the display time, retries failures, and starts playback when
 * the ad closes. Every tap then refreshes the notification player, and onMessage and setupView map
 * player states onto the three views.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.Calendar;
import java.util.HashMap;

public class PodcastPlayerPlayButton extends UiControl {

    private ViewGroup buttonLayout;

    private View playButtonView;

    private View stopButtonView;

    private View loadButtonView;

    /**
     * Built when a video interstitial is requested and reused for the retries after statuses 2 and
     * 4.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;

    /**
     * Held in a field so the first request and every retry pass the same listener instance.
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int status, Object... args) {
            return onAdStatusChanged(status, args);
        }
    };

    public PodcastPlayerPlayButton(UiController controller, int controllerId) {
        super(controller, controllerId);
    }

    @Override
    public void setupView(UiCalculations viewCalculator, View controllerView) {
        super.setupView(viewCalculator, controllerView);
        buttonLayout =  (ViewGroup) controllerView.findViewById(R.id.player_play_button_layout);
        playButtonView = buttonLayout.findViewById(R.id.player_play_image_view);
        stopButtonView = buttonLayout.findViewById(R.id.player_stop_image_view);
        loadButtonView = buttonLayout.findViewById(R.id.player_load_image_view);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Direct control happens only when the service context belongs to this player and
                // an episode is current; otherwise the full start path with pre-roll checks runs.
                if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())
                        && ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer()) {
                    // State 1 pauses, 2 stops, and 0 or 3 logs an analytics event and calls
                    // playEpisode(false); any other state does nothing.
                    switch (player.getAudioController().getRawAudioServiceState()) {
                        case 1:
                            player.getAudioController().pauseEpisode();
                            break;
                        case 2:
                            player.getAudioController().stopEpisode();
                            break;
                        case 0:
                        case 3: {
                            ((PodcastPlayer)player).getAnalyticsHelper().event("Podcast_Play");
                            player.getAudioController().playEpisode(false);
                            break;
                        }
                    }
                } else {
                    checkNeedPlayPreRollAudioVideoAndStartEpisode();
                }

                // The notification is refreshed after every tap, whichever branch ran; with no
                // item, the id, text and image are cleared.
                DownloadItem item = ((PodcastPlayer)player).getDownloadItem();
                if (item != null) {
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), item.getId());
                    String streamName = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(item.getEpisode().getEpisodeTitle(), item.getEpisode().getEpisodeDescription());
                    NotificationPlayer.updateNotificationText(player.getAppContext(), streamName, item.getId(), 1);
                    NotificationPlayer.updateNotificationImage(player.getAppContext(), item.getPodcastImgUrl(), item.getPodcastImgMd5(), item.getId(), 1);
                } else {
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), "");
                    NotificationPlayer.updateNotificationText(player.getAppContext(), "", "", 1);
                    NotificationPlayer.updateNotificationImage(player.getAppContext(), null, null, "", 1);
                }
            }
        };

        playButtonView.setOnClickListener(listener);
        stopButtonView.setOnClickListener(listener);
        loadButtonView.setOnClickListener(listener);


        // The initial look matches the click mapping: state 1 shows showPlayButton, 2 shows the
        // spinner, and anything else (or a foreign context) shows showStopButton.
        if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())
                && ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer()) {
            switch (player.getAudioController().getRawAudioServiceState()) {
                case 1:
                    showPlayButton();
                    break;
                case 2:
                    showLoadButton();
                    break;
                default:
                    showStopButton();
                    break;
            }
        } else {
            showStopButton();
        }
    }

    /**
     * A stored time of 0 or less means no pre-roll has played yet. The stored preference must be a
     * Long for the cast and unboxing to work.
     */
    private boolean isItTimeToPlayPreRollVideoAudioBeforeEpisode() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long lastPlayTimeMillis = (Long) podcastPlayer.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().get();
        // The interval is in seconds. Example: with 600 s, intervalInMillis is 600000. A last play
        // at T gives false at T+300000 and true at T+600000.
        long intervalInMillis = podcastPlayer.getPreRollVideoInterval() * 1000L;
        // A last play time in the future is treated as expired
        return lastPlayTimeMillis <= 0 || currentTimeMillis < lastPlayTimeMillis || currentTimeMillis - lastPlayTimeMillis >= intervalInMillis;
    }

    public void checkNeedPlayPreRollAudioVideoAndStartEpisode() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        // Any current audio is stopped first, whichever branch follows, including the ad request.
        podcastPlayer.getAudioController().stopAnyAudio();
        // Pre-roll states 0 (BOTH) and 1 (ONE) use pre rolls
        boolean checkMethod = podcastPlayer.getPreRollAudioVideoState() == 0
                || podcastPlayer.getPreRollAudioVideoState() == 1;
        if (checkMethod) {
            // When video parameters exist and a pre-roll is due, the spinner is shown and an
            // interstitial is requested; playback then waits for onAdStatusChanged. When one is
            // not due, the episode plays without a pre-roll.
            if (podcastPlayer.getPreRollVideoParameters() != null) {
                if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    showLoadButton();
                    prerollVideoPlace = podcastPlayer.getInterstitialController().createAdInterstitialPlace("episode",
                            "video", podcastPlayer.getEpisodeActivity());
                    podcastPlayer.getInterstitialController().createInterstitial(prerollVideoPlace, adStatusListener);
                } else {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, but it is not time for pre roll video or audio - play without of pre rolls.");
                    playEpisodeWithoutPreRollAudio();
                }
            } else {
                // Without video parameters, a due pre-roll falls back to pre-roll audio; otherwise
                // the episode plays without one.
                if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">. No parameters for pre roll video - try to play pre roll audio.");
                    playEpisodeWithPreRollAudio();
                } else {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and there is no Video Parameters and is not time for pre roll audio - use play without of pre rolls");
                    playEpisodeWithoutPreRollAudio();
                }
            }
        } else {
            LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, state is not ONE or BOTH - use default play without of states");
            // Any state other than 0 or 1 skips the time check entirely.
            defaultPlayNoStates();
        }
    }

    /**
     * Makes the same call as playEpisodeWithPreRollAudio, passing the item, the pre-roll URL, 1
     * and false.
     */
    private void defaultPlayNoStates() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1, false);
    }

    private void playEpisodeWithPreRollAudio() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1, false);
    }

    private void playEpisodeWithoutPreRollAudio() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        // A null pre-roll URL starts the episode without pre-roll audio.
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), null, 1, false);
    }

    /**
     * Returns 100 for every status except 1, which yields 101.
     */
    private int onAdStatusChanged(int state, Object[] params) {
        String stateName = Status.print(state);
        int adServerId = 100;
        switch (state) {
            case 1: {
                LogFactory.get().i(PodcastPlayer.class, stateName + ": Video Interstitial (PodcastPlayer) received, display");
                adServerId = 101;
                break;
            }
            // Storing the display time resets the interval measured by
            // isItTimeToPlayPreRollVideoAudioBeforeEpisode, so the next video pre-roll waits the
            // full interval.
            case 5: {
                LogFactory.get().i(PodcastPlayer.class, stateName + ": Video Interstitial displayed for : (PodcastPlayer)");
                ((PodcastPlayer)player).getInterstitialController().prefs().episodePreRollVideoLastPlayTime().set(Calendar.getInstance().getTimeInMillis());
                break;
            }
            // Fail statuses 4 and 2 request again with the same place and listener.
            case 4: {
                LogFactory.get().i(PodcastPlayer.class, stateName + ": Fail to show Video Interstitial for (PodcastPlayer)");
                ((PodcastPlayer) player).getInterstitialController().createInterstitial(prerollVideoPlace, adStatusListener);
                break;
            }
            case 2: {
                LogFactory.get().i(PodcastPlayer.class, "Fail to receive Video Interstitial (PodcastPlayer)");
                ((PodcastPlayer) player).getInterstitialController().createInterstitial(prerollVideoPlace, adStatusListener);
                break;
            }
            // The pre-roll state is read when the ad closes, not when it was requested: 0 plays
            // pre-roll audio, 1 plays without, and anything else uses the default call.
            case 6: {
                LogFactory.get().i(PodcastPlayer.class, "Video Interstitial closed for (PodcastPlayer)");
                PodcastPlayer podcastPlayer = (PodcastPlayer) player;
                if (podcastPlayer.getPreRollAudioVideoState() == 0) {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and ad video complete - try to start Pre Roll audio");
                    playEpisodeWithPreRollAudio();
                } else if (podcastPlayer.getPreRollAudioVideoState() == 1) {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and ad video complete - start episode without Pre Roll audio");
                    playEpisodeWithoutPreRollAudio();
                } else {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, not BOTH or ONE - use default play audio");
                    defaultPlayNoStates();
                }
                break;
            }
            // With no ad providers left, any episode or podcast audio is stopped, then the item
            // plays with the pre-roll URL.
            case 9: {
                LogFactory.get().i(PodcastPlayer.class, stateName + ": No more ad providers : (PodcastPlayer)");
                PodcastPlayer podcastPlayer = (PodcastPlayer) player;
                if (podcastPlayer.getAudioController().isEpisodeOrPodcastApp()) {
                    podcastPlayer.getAudioController().stopEpisode();
                }
                podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1, false);
                break;
            }
            default: {
                LogFactory.get().i(PodcastPlayer.class, stateName + ": Video Interstitial (PodcastPlayer), status does not processed");
            }
        }
        return adServerId;
    }

    /**
     * Used while audio is playing (state 1, statuses 10 and 25): shows the stop view and hides the
     * play and load views.
     */
    public void showPlayButton() {
        stopLoadingAnimation();

        stopButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);

        playButtonView.setVisibility(View.GONE);
        fadeOutInView(playButtonView);

    }


    /**
     * The reverse look: the play view is shown and the stop and load views are hidden.
     */
    public void showStopButton() {
        stopLoadingAnimation();

        playButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);

        stopButtonView.setVisibility(View.GONE);
        fadeOutInView(stopButtonView);
    }

    /**
     * Only the load view stays visible, spinning until one of the other two show methods clears
     * the animation.
     */
    public void showLoadButton(){

        playButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);

        loadButtonView.setVisibility(View.VISIBLE);
        startLoadingAnimation();
        fadeOutInView(loadButtonView);
    }

    @Override
    public void onMessage(int action, int status, Bundle params) {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        // Only the status is read, and action is ignored. Statuses 10, 20, 25 and 50 change the
        // views only while an episode is current; 30 always shows the play view.
        switch (status) {
            case 10:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) showPlayButton();
                break;
            case 20:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) showStopButton();
                break;
            case 25:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) showPlayButton();
                break;
            case 30:
                showStopButton();
                break;
            case 50:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) showLoadButton();
                break;
            default:
                break;
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> viewNames = new HashMap<>();
        viewNames.put("Root layout", buttonLayout);
        viewNames.put("Play button", playButtonView);
        viewNames.put("Load button", loadButtonView);
        viewNames.put("Stop button", stopButtonView);
        return viewNames;
    }

    /**
     * Starts only when no animation is attached, so repeated showLoadButton calls don't restart
     * the spin.
     */
    private void startLoadingAnimation() {
        Animation animation = loadButtonView.getAnimation();
        if (animation == null) {
            loadButtonView.startAnimation(getRotationAnimation(2000));
        }
    }

    /**
     * Clears only when an animation is attached.
     */
    private void stopLoadingAnimation() {
        Animation animation = loadButtonView.getAnimation();
        if (animation != null) {
            loadButtonView.clearAnimation();
        }
    }

    /**
     * Turns from 360 to 0 degrees around the view's centre, repeating without end; the caller
     * passes 2000 ms per turn.
     */
    private Animation getRotationAnimation(int time) {
        Animation rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(time);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    private void fadeOutInView(View nextView) {}

    @Override
    public String getName() {
        return "Play-Pause control";
    }
}
