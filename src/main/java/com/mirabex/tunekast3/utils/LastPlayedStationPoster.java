package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

/**
 * The last-played-station step of {@link StationLoaderHelper#loadMultiStations}: on the handler's
 * thread, selects the station the multistation list remembers as last played
 * (through {@link LastPlayedStationTask}).
 */
class LastPlayedStationPoster {
    final StationLoaderHelper helper;

    final HandlerWrapper handlerWrapper;

    LastPlayedStationPoster(StationLoaderHelper helper, HandlerWrapper handlerWrapper) {
        this.helper = helper;
        this.handlerWrapper = handlerWrapper;
    }

    /**
     * The selection is queued on the handler and runs later on its thread, not inside this call.
     */
    void postUseLastPlayedStation(MultistationMaster multistation) {
        handlerWrapper.post(new LastPlayedStationTask(this, multistation));
    }
}
