/*
 * Runnable that, when run, looks up the multistation's station whose id matches its last-played
 * station id and hands that station to the owning poster's helper through useSelectedMultiStation.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

class LastPlayedStationTask implements Runnable {
    final LastPlayedStationPoster owner;

    final MultistationMaster multistation;

    LastPlayedStationTask(LastPlayedStationPoster owner, MultistationMaster multistation) {
        this.owner = owner;
        this.multistation = multistation;
    }

    @Override
    public void run() {
        owner.helper.useSelectedMultiStation(multistation
                .getStationByStationId(multistation.getLastPlayedStationId()));
    }
}
