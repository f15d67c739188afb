/* Stand-in for the AdMarvel SDK's AdMarvelInterstitialAds (not served by the registry): only the
   members TuneKast3 and the first commit's AdMarvel code call. Loads nothing from the net: a
   request answers through the first commit's InterstitialEventDispatcher on the main thread,
   received (an ad with no content) when it names a partner and a site, failed (205) otherwise;
   display shows AdMarvelActivity, which reports launched, displayed and closed. */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.admarvel.android.ads.internal.DeviceInfo;
import com.admarvel.android.ads.internal.listeners.InterstitialEventDispatcher;

import java.util.Map;
import java.util.UUID;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd(AdMarvelInterstitialAds ads);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds ads, AdMarvelAd ad);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds ads, int errorCode,
                                             AdMarvelUtils.ErrorReason errorReason);

        void onClickInterstitialAd(String url, AdMarvelInterstitialAds ads);

        void onCloseInterstitialAd(AdMarvelInterstitialAds ads);

        void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads);

        void onInterstitialDisplayed(AdMarvelInterstitialAds ads);

        void onInterstitialAdUnloaded(AdMarvelInterstitialAds ads);
    }

    public interface AdMarvelRewardListener {
        void onReward(AdMarvelReward reward);
    }

    private static AdMarvelRewardListener rewardListener;

    public final String WEBVIEW_GUID = UUID.randomUUID().toString();
    public final AdMarvelInterstitialAdsPrivate adMarvelInterstitialAdsPrivate = new AdMarvelInterstitialAdsPrivate();

    final int textBackgroundColor;
    final int textFontColor;
    final int backgroundColor;

    private final InterstitialEventDispatcher dispatcher = new InterstitialEventDispatcher();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMarvelAd receivedAd;
    private AdMarvelAd shownAd;
    private boolean rewardFired;

    public AdMarvelInterstitialAds(Context context, int textBackgroundColor, int textBorderColor, int textFontColor, int backgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
        this.textFontColor = textFontColor;
        this.backgroundColor = backgroundColor;
    }

    public static AdMarvelRewardListener getRewardListener() {
        return rewardListener;
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        dispatcher.setListener(listener);
    }

    // The plain interstitial has no click target to redirect and nothing to scale.
    public void setEnableClickRedirect(boolean enable) {
    }

    public void setEnableAutoScaling(boolean enable) {
    }

    public void requestNewInterstitialAd(final Context context, final Map<String, Object> targetParams, final String partnerId, final String siteId) {
        dispatcher.notifyRequested(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
                    dispatcher.notifyFailedToReceive(context, null, 205, DeviceInfo.getErrorReason(205), null, 0, null, WEBVIEW_GUID,
                            AdMarvelInterstitialAds.this);
                } else {
                    AdMarvelAd ad = new AdMarvelAd();
                    ad.setTargetParams(targetParams);
                    receivedAd = ad;
                    dispatcher.notifyReceived(context, null, null, ad, null, 0, null, WEBVIEW_GUID, AdMarvelInterstitialAds.this);
                }
            }
        });
    }

    public boolean isInterstitialAdAvailable() {
        return receivedAd != null;
    }

    public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelAd ad) {
        AdMarvelAd toShow = ad != null ? ad : receivedAd;
        if (activity == null || toShow == null) {
            return false;
        }
        receivedAd = null;
        shownAd = toShow;
        adMarvelInterstitialAdsPrivate.hold(WEBVIEW_GUID, this);
        activity.startActivity(new Intent(activity, AdMarvelActivity.class).putExtra(AdMarvelActivity.EXTRA_GUID, WEBVIEW_GUID));
        return true;
    }

    public boolean isRewardFired() {
        return rewardFired;
    }

    public void setRewardFired(boolean rewardFired) {
        this.rewardFired = rewardFired;
    }

    AdMarvelAd getShownAd() {
        return shownAd;
    }

    void onActivityLaunched(AdMarvelActivity activity) {
        dispatcher.notifyActivityLaunched(activity, this);
        dispatcher.notifyDisplayed(this);
    }

    void onActivityClosed() {
        AdMarvelAd ad = shownAd;
        shownAd = null;
        dispatcher.notifyClosed(ad, this);
    }
}
