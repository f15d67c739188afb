/* Stand-in for the LVDO/Chocolate ad SDK's AppLovinMediator (missing from the first commit):
   AppLovin interstitials through the AppLovin stand-in. Like GoogleMediator it tries the
   partner's ad units in floor order: AppLovinInterstitialAdListener (first commit) loads the
   next related unit after a failure. Banners, rewarded video and pre-rolls are not served. */
package com.elmelia.ads.lw;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

class AppLovinMediator extends Mediator {

    private static final String TAG = "AppLovinMediator";

    private static AppLovinAd sInterstitialAd;

    AppLovinMediator(Partner partner, Context context) {
        super(partner, context);
    }

    void setInterstitialAd(AppLovinAd ad) {
        sInterstitialAd = ad;
    }

    @Override
    protected void loadInterstitialAd() {
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
        loadInterstitialInstances();
    }

    void loadInterstitialInstances() {
        ElmeliaLogger.d(TAG, "loadInterstitialInstances ad unit: " + mPartner.getAdUnitId());
        AppLovinSdk.getInstance(mContext).getAdService().loadNextAdForZoneId(mPartner.getAdUnitId(),
                new AppLovinInterstitialAdListener(this, mPartner, mInterstitialListener));
    }

    @Override
    protected void showInterstitialAd() {
        AppLovinAd ad = sInterstitialAd;
        if (ad == null) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
            }
            return;
        }
        sInterstitialAd = null;
        AppLovinInterstitialAdListener listener = new AppLovinInterstitialAdListener(this, mPartner, mInterstitialListener);
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(mContext), mContext);
        dialog.setAdDisplayListener(listener);
        dialog.setAdClickListener(listener);
        dialog.setAdVideoPlaybackListener(listener);
        dialog.showAndRender(ad);
    }

    @Override
    protected boolean isAdReadyToShow() {
        if (mPartner != null && "interstitial".equals(mPartner.getType())) {
            return sInterstitialAd != null;
        }
        return super.isAdReadyToShow();
    }

    @Override
    protected void showBannerAd() {
        if (mBannerListener != null) {
            mBannerListener.onBannerAdFailed(this, null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
        }
    }

    @Override
    protected void showNativeAd() {
        showBannerAd();
    }

    @Override
    protected void showPushdownAd() {
        // not supported
    }

    @Override
    protected void loadRewardedAd() {
        if (mMediationRewardVideoListener != null) {
            mMediationRewardVideoListener.onRewardedVideoFailed(this, null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
        }
    }

    @Override
    protected void showRewardedAd() {
        if (mMediationRewardVideoListener != null) {
            mMediationRewardVideoListener.onRewardedVideoShownError(this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }
}
