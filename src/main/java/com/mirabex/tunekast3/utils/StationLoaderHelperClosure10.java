package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

/**
 * The caller's side of {@link StationLoaderHelper#restoreOrLoadMultistations}: hands the multistation
 * list to the caller's callback on the handler's thread (through {@link StationLoaderHelperClosure10x3}).
 */
class StationLoaderHelperClosure10 {
    final HandlerWrapper handlerWrapper;

    final DataCallback<MultistationMaster> result;

    StationLoaderHelperClosure10(HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> result) {
        this.handlerWrapper = handlerWrapper;
        this.result = result;
    }

    void postResult(MultistationMaster multistation) {
        handlerWrapper.post(new StationLoaderHelperClosure10x3(this, multistation));
    }
}
