/* Stand-in for the AdMarvel SDK's AdMarvelNativeAd (not served by the registry): the native ad
   response with only the members the first commit's GenericNativeBridge calls, and setters to
   fill it. Sends no tracking pixel: no network. */
package com.admarvel.android.ads.nativeads;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

public class AdMarvelNativeAd {
    private String xml;
    private Map<String, Object> targetParams;

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public Map<String, Object> getTargetParams() {
        return targetParams;
    }

    public void setTargetParams(Map<String, Object> targetParams) {
        this.targetParams = targetParams;
    }

    // The real SDK calls the tracking pixels of a custom ad event here; the stand-in has no network.
    public void firePixelOfCustomAdEvents(String event, Context context, Handler handler) {
    }
}
