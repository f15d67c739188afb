/* Stand-in for the AdMarvel SDK's AdMarvelInterstitialAdapterListener (not served by the
   registry): how an interstitial mediation bridge answers the SDK, with only the calls the first
   commit's GenericInterstitialBridge makes (it passes null for the second argument). */
package com.admarvel.android.ads.internal.mediation;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;

public interface AdMarvelInterstitialAdapterListener {
    void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String adNetworkPubId, AdMarvelAd ad);

    void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String adNetworkPubId, int errorCode,
                                         AdMarvelUtils.ErrorReason errorReason, AdMarvelAd ad);

    void onInterstitialDisplayed();

    void onClickInterstitialAd(String url);

    void onCloseInterstitialAd();

    void onReward(boolean success, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String event);
}
