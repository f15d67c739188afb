/* Stand-in for the AppLovin SDK's AppLovinAd (not served by the registry): the ad handed to the
   listeners. */
package com.applovin.sdk;

public interface AppLovinAd {
}
