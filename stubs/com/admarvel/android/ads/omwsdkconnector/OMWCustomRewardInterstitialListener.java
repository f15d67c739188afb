/* Stand-in for the AdMarvel SDK's OMWCustomRewardInterstitialListener (not served by the
   registry): how a custom reward interstitial adapter answers the generic bridge. A reward adapter
   is handed only this listener, so it reports loading, display and close through it too. */
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomRewardInterstitialListener extends OMWCustomInterstitialListener {
    void onReward(boolean isValid, String currency, int amount);
}
