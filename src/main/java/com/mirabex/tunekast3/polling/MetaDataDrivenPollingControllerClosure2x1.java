package com.mirabex.tunekast3.polling;

import com.axhive.logging.LogFactory;

import java.util.TimerTask;

class MetaDataDrivenPollingControllerClosure2x1 extends TimerTask {
    final MetaDataDrivenPollingControllerClosure2 receiver;

    MetaDataDrivenPollingControllerClosure2x1(MetaDataDrivenPollingControllerClosure2 receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        LogFactory.get().i(receiver.controller.logName, "load content on metadataEnabled event");
        receiver.controller.loadContentAndUpdateUI(MetaDataDrivenPollingController.REASON_METADATA);
        receiver.controller.forceRefreshOnStart = false;
    }
}
