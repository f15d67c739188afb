package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

/**
 * The caller's side of {@link StationLoaderHelper#restoreOrLoadMultistations}: hands the multistation
 * list to the caller's callback on the handler's thread (through {@link MultistationResultTask}).
 */
class MultistationResultPoster {
    final HandlerWrapper handlerWrapper;

    final DataCallback<MultistationMaster> result;

    MultistationResultPoster(HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> result) {
        this.handlerWrapper = handlerWrapper;
        this.result = result;
    }

    /**
     * Queued on the handler, so the callback runs on the handler's thread after this call returns.
     */
    void postResult(MultistationMaster multistation) {
        handlerWrapper.post(new MultistationResultTask(this, multistation));
    }
}
