/*
 * Handles native-player callbacks for traffic audio under sender 50. At each stop it decides
 * whether to play the next item of a play-all run, notify the traffic helper that audio stopped,
 * or restore the service state the helper holds. The choice depends on the helper's play-all flag
 * and on whether the traffic screen is showing.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.TrafficItem;

public class MediaServiceTrafficAudioFilter extends MediaServiceFilter {


    public MediaServiceTrafficAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public boolean onStopClib(int stoppingContext) {

        // Defers to the base class, which returns false.
        return super.onStopClib(stoppingContext);
    }

    /**
     * Off the traffic screen, play-all is cleared and the stored state is restored if one exists.
     * On that screen, only onAudioStopped is called.
     */
    private void stopPlay() {
        if (audioServiceController.getTrafficHelper().isTrafficScreen() == false) {
            audioServiceController.getTrafficHelper().setPlayAll(false);
            Object serviceState = audioServiceController.getTrafficHelper().getServiceState();
            if (serviceState != null)
                audioServiceController.restoreCurrent(serviceState);
        } else {
            audioServiceController.getTrafficHelper().onAudioStopped();
        }
    }
    @Override
    public boolean onStopNative(int stoppingContext, int currentPosition) {

        // User stop (0) always ends play. End (1) and error (3) continue a play-all run. Any other
        // context does nothing except return true.
        if (stoppingContext == 0) {
            stopPlay();

        } else if (stoppingContext == 1 || stoppingContext == 3) {
            if (audioServiceController.getTrafficHelper().isPlayAll()) {
                // Off the screen the state is restored, but play-all stays set, unlike in
                // stopPlay.
                if (audioServiceController.getTrafficHelper().isTrafficScreen() == false) {
                    Object serviceState = audioServiceController.getTrafficHelper().getServiceState();
                    if (serviceState != null)
                        audioServiceController.restoreCurrent(serviceState);
                } else {
                    TrafficItem nextItem = audioServiceController.getTrafficHelper().getNextPlayAllItem();
                    if (nextItem != null) {
                        // The next item is played by its id and audio URL, and the helper is then
                        // asked to update. With no next item, the run ends with onAudioStopped.
                        audioServiceController.playTraffic(true, nextItem.getId(), nextItem.getAudioUrl());
                        audioServiceController.getTrafficHelper().onNeedUpdate();
                    } else {
                        audioServiceController.getTrafficHelper().onAudioStopped();
                    }
                }
            } else {
                stopPlay();
            }
        }

        return true;
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(50, 50);

        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Weather audio");
        updateUi(50, 10);
        // The helper is told to update only while the traffic screen is showing.
        if (audioServiceController.getTrafficHelper().isTrafficScreen())
            audioServiceController.getTrafficHelper().onNeedUpdate();

        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused Weather audio");
        updateUi(50, 20);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        updateUi(50, 25);
        return true;
    }

    @Override
    public int getFilterContext() {
        return 8;
    }

    @Override
    public String getName() {
        return "TrafficAudioFilter";
    }

}
