/* Stand-in for the AdMarvel SDK's interstitial internals (not served by the registry): holds each
   interstitial on display by its WEBVIEW_GUID until release, for AdMarvelActivity to find. */
package com.admarvel.android.ads;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelInterstitialAdsPrivate {
    private static final Map<String, AdMarvelInterstitialAds> shown = new HashMap<String, AdMarvelInterstitialAds>();

    static AdMarvelInterstitialAds find(String guid) {
        synchronized (shown) {
            return shown.get(guid);
        }
    }

    void hold(String guid, AdMarvelInterstitialAds ads) {
        synchronized (shown) {
            shown.put(guid, ads);
        }
    }

    public void release(String guid) {
        synchronized (shown) {
            shown.remove(guid);
        }
    }
}
