/* Stand-in for the Amazon Mobile Ads SDK's AdProperties (not served by the registry): handed to
   AdListener.onAdLoaded. TuneKast3 calls no member of it. */
package com.amazon.device.ads;

public final class AdProperties {
    AdProperties() {
    }
}
