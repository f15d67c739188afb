/* Stand-in for the AdMarvel SDK's AdMarvelAdapterListener (not served by the registry): how a
   mediation bridge answers the SDK, with only the calls the first commit's GenericNativeBridge
   makes. */
package com.admarvel.android.ads.internal.mediation;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;

public interface AdMarvelAdapterListener {
    void onReceiveNativeAd(OMWCustomNativeAd nativeAd);

    void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason errorReason);

    void onClickAd(String url);
}
