package com.mirabex.tunekast3.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.axhive.logging.LogFactory;

import java.util.Timer;

/**
 * Receiver of the stream's "metadata enabled" broadcast for a {@link MetaDataDrivenPollingController}:
 * while the stream carries metadata the content is loaded on metadata changes and the polling timer is
 * stopped; without metadata the content is polled by time again.
 */
class MetadataEnabledReceiver extends BroadcastReceiver {
    // timer step of PollingController.start(..) without a step
    private static final int TIMER_STEP = 2000;
    /**
     * Delay in milliseconds, as Timer.schedule takes it, between a "metadata enabled" event and
     * the content load it triggers.
     */
    private static final int METADATA_LOAD_DELAY = 500;

    final MetaDataDrivenPollingController controller;

    MetadataEnabledReceiver(MetaDataDrivenPollingController controller) {
        this.controller = controller;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasMetadata = intent.getBooleanExtra(MediaPlayerService.METADATA_HAS, false);
        controller.modelAdapter.setHasMetadata(hasMetadata);
        // True only with metadata, a model and a positive polling time. Without metadata it is
        // always false, so the two flags change together when metadata is lost.
        boolean hasPollTime = hasMetadata && controller.getModel() != null
                && controller.modelAdapter.getPollingTime(controller.getModel()) > 0;

        LogFactory.get().i(controller.logName, "metadata enabled event: hasMetadata = " + hasMetadata
                + " (was " + controller.oldValueHasMetadata + "), hasPollTime = " + hasPollTime
                + " (was " + controller.oldValueHasPollTime + ")");

        // Repeated broadcasts with both values unchanged are ignored. Without this check, each one
        // would stop polling and load again, or restart the timer.
        if (hasMetadata == controller.oldValueHasMetadata && hasPollTime == controller.oldValueHasPollTime) {
            return;
        }
        controller.oldValueHasMetadata = hasMetadata;
        controller.oldValueHasPollTime = hasPollTime;

        if (hasMetadata) {
            // metadata drives the loading now: stop the polling timer, keep the receivers
            LogFactory.get().i(controller.logName, "metadata enabled: stop polling by time");
            MetaDataDrivenPollingController.stopPollingTimer(controller);
            // A new daemon Timer per event, so it never keeps the process alive. The load runs
            // once, 500 ms later, on that timer's thread rather than in onReceive.
            new Timer("metadataEnabled-" + controller.logName, true).schedule(
                    new MetadataLoadTask(this), METADATA_LOAD_DELAY);
        } else {
            LogFactory.get().i(controller.logName, "metadata disabled: start polling by time");
            // Polling restarts with the 2000 ms step and the controller's current
            // forceRefreshOnStart.
            controller.start(controller.modelAdapter, controller.uiAdapter, controller.forceRefreshOnStart,
                    TIMER_STEP, controller.broadcastGroupAdapter);
        }
    }
}
