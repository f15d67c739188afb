/* Stand-in for the AppLovin SDK's AppLovinAdClickListener (not served by the registry). */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
