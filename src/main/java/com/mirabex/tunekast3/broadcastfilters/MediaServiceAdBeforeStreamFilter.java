/*
 * Reacts to native player events while a pre-roll ad plays before the stream. Each UI update is
 * sent twice, with first arguments 10 and 25. On stop it tells the audio service controller that
 * the pre-roll finished, and the flags passed depend on the stop cause. The filter reports context
 * 2.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles events for ads before stream playing.
 */

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
    /**
     * Constructor for filters.
     *
     * @param c Service controller.
     */
    public MediaServiceAdBeforeStreamFilter(AudioServiceController c) {
        super(c);
    }

    @Override
    public boolean onBufferingNative() {
        boolean res = false;

        // Buffering is claimed only while something other than the radio is playing; otherwise
        // false is returned.
        if (audioServiceController.isPlayingNotRadio()) {
            updateUi(10, 50);
            updateUi(25, 50);
            res = true;
        }

        return res;
    }

    @Override
    public boolean onStartNative() {
        // Clears any earlier interrupt flag so that a new ad starts from an uninterrupted state.
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");

        updateUi(10, 10);
        updateUi(10, 800);

        updateUi(25, 10);
        updateUi(25, 800);

        return true;
    }

    @Override
    public boolean onStopNative(int cause, int extra) {
        boolean res = true;

        audioServiceController.log("Stop ad before stream");

        updateUi(10, 801);
        updateUi(25, 801);

        // Cause handling runs only while the state controller reports a pre-roll in progress;
        // otherwise the stop is just logged, and true is still returned.
        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
            audioServiceController.log("Stopping Ad Audio....");

            // cause: 0 - user request, 1 - play ended, 2 - interruption, 3 - error
            switch (cause) {
                // An interruption sets the interrupt flag and then follows the same path as a user
                // stop.
                case 2:
                    audioServiceController.log("Ad Audio Stop by interupt");
                    audioServiceController.setStreamInterrupt(true);
                    stopPrerollByUser();
                    break;
                case 0:
                    audioServiceController.log("Ad Audio Stop by user");
                    stopPrerollByUser();
                    break;
                // Play end and error are handled alike: the ad-played flag is cleared and the
                // finish is reported with the current elapsed realtime and flags false, true,
                // false. The user path instead passes -1 and false, false, true.
                case 1:
                    audioServiceController.getStateController().setAudioAdPlayed(false);
                    audioServiceController.log("Ad Audio Stop by end");
                    audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true, false);
                    break;
                case 3:
                    audioServiceController.getStateController().setAudioAdPlayed(false);
                    audioServiceController.log("Ad Audio Stop by error");
                    audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true, false);
                    break;
                default:
                    audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }

        return res;
    }

    private void stopPrerollByUser() {
        updateUi(10, 20);
        updateUi(25, 20);
        audioServiceController.onPreRollAudioFinished(-1L, false, false, true);
    }

    @Override
    public boolean onPauseNative(int playerState) {
        audioServiceController.log("Paused ad before strea - call finished");
        // A pause is treated exactly like a user stop.
        stopPrerollByUser();
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");
        // Resume does not restart the ad; it calls runNextPlay instead.
        audioServiceController.runNextPlay();
        return true;
    }

    @Override
    public int getFilterContext() {
        return 2;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }

}
