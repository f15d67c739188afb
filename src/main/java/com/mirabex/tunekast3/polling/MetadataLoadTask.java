/*
 * Timer task that loads content with REASON_METADATA through the receiver's controller, then
 * clears that controller's forceRefreshOnStart flag.
 */
package com.mirabex.tunekast3.polling;

import com.axhive.logging.LogFactory;

import java.util.TimerTask;

class MetadataLoadTask extends TimerTask {
    final MetadataEnabledReceiver receiver;

    MetadataLoadTask(MetadataEnabledReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        LogFactory.get().i(receiver.controller.logName, "load content on metadataEnabled event");
        receiver.controller.loadContentAndUpdateUI(MetaDataDrivenPollingController.REASON_METADATA);
        receiver.controller.forceRefreshOnStart = false;
    }
}
