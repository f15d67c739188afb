package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

/**
 * The last-played-station step of {@link StationLoaderHelper#loadMultiStations}: on the handler's
 * thread, selects the station the multistation list remembers as last played
 * (through {@link StationLoaderHelperClosure11x2}).
 */
class StationLoaderHelperClosure11 {
    final StationLoaderHelper helper;

    final HandlerWrapper handlerWrapper;

    StationLoaderHelperClosure11(StationLoaderHelper helper, HandlerWrapper handlerWrapper) {
        this.helper = helper;
        this.handlerWrapper = handlerWrapper;
    }

    void postUseLastPlayedStation(MultistationMaster multistation) {
        handlerWrapper.post(new StationLoaderHelperClosure11x2(this, multistation));
    }
}
