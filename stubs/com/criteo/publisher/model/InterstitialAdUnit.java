/* Stand-in for the Criteo Publisher SDK's InterstitialAdUnit (not served by the registry): only
   the members TuneKast3 calls. */
package com.criteo.publisher.model;

public final class InterstitialAdUnit extends AdUnit {
    public InterstitialAdUnit(String adUnitId) {
        super(adUnitId);
    }

    @Override
    public String toString() {
        return "InterstitialAdUnit(" + getAdUnitId() + ")";
    }
}
