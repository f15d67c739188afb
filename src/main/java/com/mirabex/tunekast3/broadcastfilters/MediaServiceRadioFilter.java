/*
 * Handles clib and triton stream callbacks for radio, sending UI statuses under sender 10 and
 * keeping the Nielsen helper and analytics in step. Starts call play on the helper, send the
 * "radioOn_android" event and begin the ping timer. Buffering and stops call stop on the helper.
 * Starts clear the controller's stream-interrupt flag and stops with context 2 set it, and the
 * episode filter reads that flag when deciding whether to start the next item. setNielsenHelper
 * must run before any callback here except onStreamBuffering, since the others call the helper.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {
    private Context context;
    /**
     * Supplied through setNielsenHelper rather than the constructor, so it is null until that
     * call.
     */
    private NielsenHelper nielsenHelper;

    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        this.context = audioServiceController.getAppContext();
    }

    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    @Override
    public boolean onBufferingClib() {
        updateUi(10, 50);
        nielsenHelper.stop(context);
        return true;
    }

    @Override
    public boolean onStreamBuffering(int value) {
        // A negative value sends status 40 with a null Bundle. For example, -1 gives a bare
        // status, while 0 sends a percent of 0.
        Bundle out = null;
        if (value >= 0) {
            out = new Bundle();
            out.putInt(MediaPlayerService.BUFFER_PERCENT, value);
        }

        updateUi(10, 40, out);
        return true;
    }

    @Override
    public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);

        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        GoogleAnalytics.startPingTimer(context);

        updateUi(10, 10);
        nielsenHelper.play(context);

        return true;
    }

    @Override
    public boolean onStopClib(int stoppingContext) {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

        if (stoppingContext == 2) {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }
        // The start sequence is reset on every stop, whatever the context.
        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        GoogleAnalytics.cancelPingTimer();

        updateUi(10, 30);
        nielsenHelper.stop(context);

        return true;
    }

    @Override
    public boolean onStopTriton(int stoppingContext, int currentPosition) {
        LogFactory.get().i(AudioServiceController.class, "Stop triton");

        if (stoppingContext == 2) {
            audioServiceController.log("stop triton, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        } else if (stoppingContext == 3) {
            // A triton error (context 3) sends status 100 before the common status 30. The clib
            // stop has no such step.
            updateUi(10, 100);
        }

        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        GoogleAnalytics.cancelPingTimer();

        updateUi(10, 30);
        nielsenHelper.stop(context);

        return true;
    }

    @Override
    public boolean onStartTriton() {
        audioServiceController.setStreamInterrupt(false);

        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        GoogleAnalytics.startPingTimer(context);

        updateUi(10, 10);
        nielsenHelper.play(context);
        return true;
    }

    @Override
    public boolean onBufferingTriton() {
        updateUi(10, 50);
        nielsenHelper.stop(context);

        return true;
    }

    @Override
    public int getFilterContext() {
        return 0;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }

}
