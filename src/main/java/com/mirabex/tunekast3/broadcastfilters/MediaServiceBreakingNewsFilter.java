/*
 * Reacts to native player events while breaking news plays, sending UI updates with first argument
 * 10 and marking breaking news as playing on start. On stop it ends the news or calls
 * playBreakingNews, depending on the cause; each stop cause also halts the periodic breaking-news
 * UI timer. The filter reports context 4.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles events for breaking news playing.
 */

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
    /**
     * Constructor for filters.
     *
     * @param c Service controller.
     */
    public MediaServiceBreakingNewsFilter(AudioServiceController c) {
        super(c);
    }

    @Override
    public boolean onBufferingNative() {
        boolean res = false;

        // Buffering is claimed only while something other than the radio is playing; otherwise
        // false is returned.
        if (audioServiceController.isPlayingNotRadio()) {
            updateUi(10, 50);
            res = true;
        }

        return res;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");

        updateUi(10, 10);
        audioServiceController.setBreakingNewsPlaying(true);

        return true;
    }

    /**
     *
     * @param what reason the playback stopped
     * @param extra additional stop information
     * @return if operation executed
     */
    @Override
    public boolean onStopNative(int what, int extra) {
        audioServiceController.log("Stop breaking news");

        // Causes are handled only while the state controller reports breaking news in progress;
        // otherwise the stop is just logged. True is returned either way.
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {

            audioServiceController.log("Stopping news....");

            // what: 0 - user request, 1 - play ended, 2 - interruption, 3 - error
            switch (what) {
                // An interruption and a user stop take the same steps: stop the timer, send 20 and
                // report the finish with the current elapsed realtime. Only the interruption also
                // sets the interrupt flag.
                case 2:
                    audioServiceController.log("Stop news by interupt");
                    audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                    audioServiceController.setStreamInterrupt(true);
                    updateUi(10, 20);
                    audioServiceController.setBreakingNewsPlaying(true);
                    audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
                    break;
                case 0:
                    audioServiceController.log("Stop news by User");
                    audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                    updateUi(10, 20);
                    audioServiceController.setBreakingNewsPlaying(true);
                    audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
                    break;
                // A normal end and an error both call playBreakingNews rather than reporting a
                // finish; only the end case sets the playing flag first.
                case 1:
                    audioServiceController.log("Stop news by end");
                    audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                    audioServiceController.setBreakingNewsPlaying(true);
                    audioServiceController.playBreakingNews();
                    break;
                case 3:
                    audioServiceController.log("Stop news by error - play");
                    audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                    audioServiceController.playBreakingNews();
                    break;
                default:
                    audioServiceController.log("Stop news, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop breaking news, beacuse finished");
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int playerState) {
        audioServiceController.log("Paused breaking news - call finished");
        // A pause ends the news: it sends 20 and reports the finish with the current time, but
        // does not stop the periodic timer.
        updateUi(10, 20);
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: breaking news - call next");
        // Resume does not restart the news; it calls runNextPlay instead.
        audioServiceController.runNextPlay();
        return true;
    }

    @Override
    public int getFilterContext() {
        return 4;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }
}
