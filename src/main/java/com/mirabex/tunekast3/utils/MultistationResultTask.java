/*
 * Runnable that holds a multistation and, when run, delivers it to the owning poster's result
 * callback through onReady, so the delivery can be passed around as a plain Runnable.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

class MultistationResultTask implements Runnable {
    final MultistationResultPoster owner;

    final MultistationMaster multistation;

    MultistationResultTask(MultistationResultPoster owner, MultistationMaster multistation) {
        this.owner = owner;
        this.multistation = multistation;
    }

    @Override
    public void run() {
        owner.result.onReady(multistation);
    }
}
