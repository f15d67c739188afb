/* Stand-in for the Amazon Mobile Ads SDK's AdTargetingOptions (not served by the registry): only
   the members TuneKast3 calls. There is no bidder to send the floor to. */
package com.amazon.device.ads;

public final class AdTargetingOptions {
    public AdTargetingOptions setFloorPrice(long floorPriceMicroDollars) {
        return this;
    }
}
