/* Stand-in for the Criteo Publisher SDK's BannerAdUnit (not served by the registry): only the
   members TuneKast3 calls. */
package com.criteo.publisher.model;

public final class BannerAdUnit extends AdUnit {
    private final AdSize size;

    public BannerAdUnit(String adUnitId, AdSize size) {
        super(adUnitId);
        this.size = size;
    }

    @Override
    public String toString() {
        return "BannerAdUnit(" + getAdUnitId() + ", " + size + ")";
    }
}
