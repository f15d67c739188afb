/* Stand-in for the AdMarvel SDK's OMWCustomNativeAd (not served by the registry): the native ad a
   custom adapter hands the generic bridge; the first commit reads none of its members. */
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomNativeAd {
}
