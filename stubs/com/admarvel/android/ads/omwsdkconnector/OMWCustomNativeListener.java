/* Stand-in for the AdMarvel SDK's OMWCustomNativeListener (not served by the registry): how a custom
   native adapter answers the generic bridge; the calls the first commit's GenericNativeBridge
   implements. */
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomNativeListener {
    void onNativeAdReceived(OMWCustomNativeAd nativeAd);

    void onNativeAdFailedToReceived(int errorCode);

    void onNativeAdClicked();
}
