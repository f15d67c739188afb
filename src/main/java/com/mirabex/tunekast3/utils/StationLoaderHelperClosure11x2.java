package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

class StationLoaderHelperClosure11x2 implements Runnable {
    final StationLoaderHelperClosure11 owner;

    final MultistationMaster multistation;

    StationLoaderHelperClosure11x2(StationLoaderHelperClosure11 owner, MultistationMaster multistation) {
        this.owner = owner;
        this.multistation = multistation;
    }

    @Override
    public void run() {
        owner.helper.useSelectedMultiStation(multistation
                .getStationByStationId(multistation.getLastPlayedStationId()));
    }
}
