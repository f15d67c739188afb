/* Stand-in for the Criteo Publisher SDK's AdUnit (not served by the registry): only the members
   TuneKast3 calls. */
package com.criteo.publisher.model;

public abstract class AdUnit {
    private final String adUnitId;

    AdUnit(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
