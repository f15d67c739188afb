package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

class StationLoaderHelperClosure10x3 implements Runnable {
    final StationLoaderHelperClosure10 owner;

    final MultistationMaster multistation;

    StationLoaderHelperClosure10x3(StationLoaderHelperClosure10 owner, MultistationMaster multistation) {
        this.owner = owner;
        this.multistation = multistation;
    }

    @Override
    public void run() {
        owner.result.onReady(multistation);
    }
}
