/*
 * Maps native player events during an alarm intro to UI updates with first argument 40. On stop it
 * continues the alarm after a normal end or after an error. The filter reports context 7.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

/**
 * Handles events for alarm intro playing.
 */

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {
    /**
     * Constructor for filters.
     *
     * @param c Service controller.
     */
    public MediaServiceAlarmIntroFilter(AudioServiceController c) {
        super(c);
    }

    @Override
    public boolean onStopNative(int cause, int extra) {

        boolean res = true;

        // cause: 0 - user request, 1 - play ended, 3 - error
        if (cause == 0) {
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
        } else if (cause == 1) {
            audioServiceController.continueAlarmIntro(false);
        } else if (cause == 3) {
            audioServiceController.continueAlarmIntro(true);
        } else
            res = false;

        return res;
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(40, 50);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Alarm Intro");
        updateUi(40, 10);
        return true;
    }

    @Override
    public boolean onPauseNative(int playerState) {
        audioServiceController.log("Paused Alarm intro");
        updateUi(40, 20);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Alarm intro");
        // Resume sends 25, while start sends 10 with the same first argument.
        updateUi(40, 25);
        return true;
    }

    @Override
    public int getFilterContext() {
        return 7;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }

}
