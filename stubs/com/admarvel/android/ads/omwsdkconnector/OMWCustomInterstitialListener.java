/* Stand-in for the AdMarvel SDK's OMWCustomInterstitialListener (not served by the registry): how a
   custom interstitial adapter answers the generic bridge; the calls the first commit's
   GenericInterstitialBridge implements. */
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomInterstitialListener {
    void onInterstitialAdReceieved();

    void onInterstitialAdFailedToReceieve(int errorCode);

    void onInterstitialAdDisplayed();

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();
}
