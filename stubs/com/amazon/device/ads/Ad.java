/* Stand-in for the Amazon Mobile Ads SDK's Ad (not served by the registry): the ad handed to
   AdListener callbacks. TuneKast3 calls no member of it. */
package com.amazon.device.ads;

public interface Ad {
}
