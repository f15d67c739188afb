/* Stand-in for the AppLovin SDK's AppLovinAdLoadListener (not served by the registry): the
   callbacks TuneKast3 implements. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
