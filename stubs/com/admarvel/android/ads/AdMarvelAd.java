/* Stand-in for the AdMarvel SDK's AdMarvelAd (not served by the registry): the ad response with
   only the members the first commit's AdMarvel code and TuneKast3 call, and setters to fill it.
   Sends no tracking pixel: no network. */
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;

import com.admarvel.android.ads.internal.AdEvent;

import java.util.Map;

public class AdMarvelAd {
    private String xml;
    private Map<String, Object> targetParams;
    private AdMarvelUtils.SDKAdNetwork sdkAdNetwork;
    private boolean rewardInterstitial;
    private AdEvent adMarvelEvent;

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

    public AdMarvelUtils.SDKAdNetwork getSdkAdNetwork() {
        return sdkAdNetwork;
    }

    public boolean isRewardInterstitial() {
        return rewardInterstitial;
    }

    public void setRewardInterstitial(boolean rewardInterstitial) {
        this.rewardInterstitial = rewardInterstitial;
    }

    public AdEvent getAdMarvelEvent() {
        return adMarvelEvent;
    }

    // The real SDK calls the tracking pixels of a custom ad event here; the stand-in has no network.
    public void firePixelOfCustomAdEvents(String event, Context context, Handler handler) {
    }
}
