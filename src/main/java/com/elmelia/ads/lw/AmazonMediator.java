/*
 * Adapts the com.amazon.device.ads SDK to the Mediator contract by forwarding SDK listener
 * callbacks to the mediator's banner, interstitial, rewarded and pre-roll listeners. Banners and
 * native requests become AdLayout views, interstitial and rewarded ads are both SDK InterstitialAd
 * objects, and pre-roll video goes through AmazonPrerollAd. The interstitial and rewarded ads live
 * in static fields, so an ad prefetched by init can be reused by a later load call on any instance
 * when isAdReadyToShow agrees. Banner views are cached by partner name in LVDOBannerPartnerHelper
 * and reused only for the same context. Each load first sets the global SDK app key through
 * setSdkKey, which switches to the test key in test mode.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

import java.util.List;

public class AmazonMediator extends Mediator {

    static final String TAG = "AmazonMediator";

    /**
     * Multiplier applied to partner floors before setFloorPrice, so a floor of 1.25 becomes (long)
     * 1250000.
     */
    private static final long ONE_MICRODOLLAR = 1_000_000L;
    private static final String TEST_AMAZON_KEY = "YOUR_AMAZON_TEST_APP_KEY";

    /**
     * Static, so an interstitial prefetched in init outlives the instance that started it; every
     * later prefetch or fresh load replaces it.
     */
    private static InterstitialAd interstitialAd= null;
    /**
     * Rewarded ads use the same SDK InterstitialAd class, held statically for the same reason as
     * interstitialAd.
     */
    private static InterstitialAd rewardedAd= null;

    /**
     * Created only by loadPreRollAd; clear, resume and pause skip it while it is null, but
     * showPreRollAd uses it directly, so a load must come first.
     */
    private AmazonPrerollAd prerollAd;
    /**
     * Holds either a cached view or a fresh AdLayout from showBanner2; the banner listener reports
     * whichever one is current.
     */
    private AdLayout bannerAdView;

    public AmazonMediator(Partner partner, Context context) {
        super(partner, context);

        // Testing and logging are switched on once per construction; the per-request key swap
        // happens separately in setSdkKey.
        if (isTestModeEnabled()) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
        }
    }

    @Override
    protected void clear() {
        if (prerollAd != null) {
            prerollAd.cleanUp();
        }
    }

    @Override
    protected void resume() {
        if (prerollAd != null) {
            prerollAd.resume();
        }
    }

    @Override
    protected void pause() {
        if (prerollAd != null) {
            prerollAd.pause();
        }
    }

    /**
     * Returns false for every ad type; adType is not inspected.
     */
    @Override
    protected boolean isConcurrentRequestAllowed(String adType) {
        return false;
    }

    @Override
    protected void showBannerAd() {
        // Only these three sizes map to an SDK AdSize; any other size makes no request and fires
        // no callback, matching isBannerSupported returning false for it.
        if (mLvdoAdSize.getWidth() == 300 && mLvdoAdSize.getHeight() == 250) {
            showBanner2(AdSize.SIZE_300x250);
        } else if (mLvdoAdSize.getWidth() == 320 && mLvdoAdSize.getHeight() == 50) {
            showBanner2(AdSize.SIZE_320x50);
        } else if (mLvdoAdSize.getWidth() == 728 && mLvdoAdSize.getHeight() == 90) {
            showBanner2(AdSize.SIZE_728x90);
        }
    }

    @Override
    boolean isBannerSupported() {
        // Must list the same sizes as showBannerAd, e.g. 320x50 is accepted while 320x100 is
        // rejected.
        if (mLvdoAdSize.getWidth() == 300 && mLvdoAdSize.getHeight() == 250) {
            return true;
        } else if (mLvdoAdSize.getWidth() == 320 && mLvdoAdSize.getHeight() == 50) {
            return true;
        } else if (mLvdoAdSize.getWidth() == 728 && mLvdoAdSize.getHeight() == 90) {
            return true;
        } else {
            return false;
        }
    }

    private void showBanner2(AdSize adSize) {

        // The app key is global SDK state, so it is set before the AdLayout is built and loaded.
        setSdkKey(mPartner);

        AdListener adListener = new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                ElmeliaLogger.d(TAG, "showBannerAd. onAdLoaded. ");
                // Stores the loaded view under the partner name so a later request with the same
                // context can skip the network load.
                LVDOBannerPartnerHelper.put(mPartner.getPartnerName(), bannerAdView);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(AmazonMediator.this, bannerAdView);
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                ElmeliaLogger.d(TAG, "showBannerAd. onAdFailedToLoad. adError: " + adError.getMessage());

                if (mBannerListener != null) {
                    // Every load failure is reported as NO_FILL whatever the AdError says; the SDK
                    // message only reaches the log.
                    mBannerListener.onBannerAdFailed(AmazonMediator.this, null , LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onAdExpanded(Ad ad) {
                ElmeliaLogger.d(TAG, "showBannerAd. onAdExpanded");
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                ElmeliaLogger.d(TAG, "showBannerAd. onAdCollapsed");
            }

            @Override
            public void onAdDismissed(Ad ad) {
                ElmeliaLogger.d(TAG, "onAdDismissed");
            }
        };

        try {
            // Cache lookup by partner name; a hit is reused only if the view was created with the
            // same context as mContext, because a view keeps the context it was built with.
            View view = LVDOBannerPartnerHelper.get(mPartner.getPartnerName());
            if (view != null) {
                if (view.getContext() != null && view.getContext().equals(mContext)) {
                    ElmeliaLogger.d(TAG, "BannerCache. found banner view in cache: " + view + " for key: " + mPartner.getPartnerName());
                    bannerAdView = (AdLayout) view;
                    bannerAdView.setListener(adListener);
                    // Reports the cached view as loaded by calling the listener directly;
                    // onAdLoaded reads only bannerAdView, so the null ad and properties are never
                    // used, and the view is stored again under the same key.
                    adListener.onAdLoaded(null, null);
                    return;
                }

                ElmeliaLogger.w(TAG, "BannerCache. found banner view in cache, but different original context. "
                        + " view context: " + view.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                // A view from another context is discarded so that a new AdLayout is built below.
                LVDOBannerPartnerHelper.remove(mPartner.getPartnerName());
            }
        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "cached native ad failed: " + t);
        }

        // Layout size is the requested dp size scaled to pixels by getSize.
        bannerAdView = new AdLayout(mContext, adSize);
        bannerAdView.setLayoutParams(new FrameLayout.LayoutParams(getSize(mLvdoAdSize.getWidth()),
                getSize(mLvdoAdSize.getHeight())));

        bannerAdView.setListener(adListener);

        AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
        // A floor is sent only when positive; zero or a negative floor leaves the request without
        // one.
        if (mPartner.getFloor() > 0) {
            adTargetingOptions.setFloorPrice((long)(mPartner.getFloor() * ONE_MICRODOLLAR));
        }

        ElmeliaLogger.d(TAG, "showNative. sdk_key: " + mPartner.getSdkKey() + " floor: " + mPartner.getFloor());

        bannerAdView.loadAd(adTargetingOptions);
    }

    @Override
    protected void showNativeAd() {
        // Native requests are served as banners of the requested size, so they follow the same
        // size rules.
        showBannerAd();
    }

    /**
     * Converts dp to pixels by display density and truncates, e.g. 320 at density 2.0 gives 640
     * and 50 at 1.5 gives 75.
     */
    private int getSize(int adSize) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int)(adSize * scale);
    }

    @Override
    protected void showPushdownAd() {
        // not supported.
    }

    @Override
    protected void loadRewardedAd() {

        // In test mode this also overwrites the partner's stored key, so the log lines below print
        // the test key.
        setSdkKey(mPartner);

        AdListener adListener = new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                ElmeliaLogger.d(TAG, "loadRewardedAd. onAdLoaded. ");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(AmazonMediator.this, ad);
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                ElmeliaLogger.d(TAG, "loadRewardedAd. onAdFailedToLoad. adError: " + adError.getMessage());
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoFailed(AmazonMediator.this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onAdExpanded(Ad ad) {
                ElmeliaLogger.d(TAG, "loadRewardedAd. onAdExpanded. ");
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                ElmeliaLogger.d(TAG, "loadRewardedAd. onAdCollapsed.");
            }

            @Override
            public void onAdDismissed(Ad ad) {
                // The listener has no reward callback, so dismissal is the end signal: it reports
                // completion first and then dismissal.
                ElmeliaLogger.d(TAG, "loadRewardedAd. onRewardedVideoCompleted. onAdDismissed.");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoCompleted(AmazonMediator.this, null);
                    mMediationRewardVideoListener.onRewardedVideoDismissed(AmazonMediator.this, null);
                }
            }
        };

        // Reuses the static rewarded ad prefetched by init or loaded earlier; isAdReadyToShow
        // checks rewardedAd only when the partner type is "rewardvideo".
        if (isAdReadyToShow()) {
            ElmeliaLogger.d(TAG, "loadRewardedAd (found in cache) sdk_key: " + mPartner.getSdkKey() + " floor: " + mPartner.getFloor());
            // The listener is swapped so callbacks reach this instance rather than the prefetch
            // listener.
            rewardedAd.setListener(adListener);
            // Synthetic load callback, so onRewardedVideoLoaded receives a null ad on the cached
            // path.
            adListener.onAdLoaded(null, null);
            return;
        }

        // With no ready cached ad, a new ad replaces the static one, dropping any earlier one.
        rewardedAd = new InterstitialAd(mContext);

        ElmeliaLogger.d(TAG, "loadRewardedAd. sdk_key: " + mPartner.getSdkKey() + " floor: " + mPartner.getFloor());

        rewardedAd.setListener(adListener);

        AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
        if (mPartner.getFloor() > 0) {
            adTargetingOptions.setFloorPrice((long)(mPartner.getFloor() * ONE_MICRODOLLAR));
        }
        rewardedAd.loadAd(adTargetingOptions);
    }

    @Override
    protected void showRewardedAd() {
        // Shown is reported as soon as showAd is called, not from an SDK callback; a missing or
        // unready ad is reported as AD_EXPIRED.
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd();
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoShown(AmazonMediator.this, null);
            }
        } else {
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoShownError(AmazonMediator.this, null,
                        LVDOConstants.LVDOErrorCode.AD_EXPIRED);
            }
        }
    }

    @Override
    protected void loadInterstitialAd() {
        // Same sequence as loadRewardedAd: key, listener, cache check, then a fresh load with an
        // optional floor.
        setSdkKey(mPartner);

        com.amazon.device.ads.AdListener adListener = new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                ElmeliaLogger.d(TAG, "loadInterstitialAd. onAdLoaded. ");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(AmazonMediator.this, ad);
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                ElmeliaLogger.d(TAG, "loadInterstitialAd. onAdFailedToLoad. adError: " + adError.getMessage());
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(AmazonMediator.this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onAdExpanded(Ad ad) {
                ElmeliaLogger.d(TAG, "loadInterstitialAd. onAdExpanded. ");
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                ElmeliaLogger.d(TAG, "loadInterstitialAd. onAdCollapsed.");
            }

            @Override
            public void onAdDismissed(Ad ad) {
                ElmeliaLogger.d(TAG, "loadInterstitialAd. onAdDismissed.");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialDismissed(AmazonMediator.this, null);
                }
            }
        };

        // Reuses the static interstitial only when the partner type is "interstitial" and the ad
        // is ready and not showing.
        if (isAdReadyToShow()) {
            ElmeliaLogger.d(TAG, "loadInterstitialAd (found in cache) sdk_key: " + mPartner.getSdkKey() + " floor: " + mPartner.getFloor());
            interstitialAd.setListener(adListener);
            // Synthetic load callback, so onInterstitialLoaded receives a null ad on the cached
            // path.
            adListener.onAdLoaded(null, null);
            return;
        }

        // A fresh load replaces the static interstitial, so any earlier ad is no longer reachable
        // from here.
        interstitialAd = new InterstitialAd(mContext);

        ElmeliaLogger.d(TAG, "loadInterstitialAd. sdk_key: " + mPartner.getSdkKey() + " floor: " + mPartner.getFloor());

        interstitialAd.setListener(adListener);

        AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
        if (mPartner.getFloor() > 0) {
            adTargetingOptions.setFloorPrice((long)(mPartner.getFloor() * ONE_MICRODOLLAR));
        }
        interstitialAd.loadAd(adTargetingOptions);
    }

    @Override
    protected void showInterstitialAd() {
        // An unready ad goes through onInterstitialFailed with AD_EXPIRED, unlike the rewarded
        // path, which has a separate shown-error callback.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialShown(AmazonMediator.this, null);
            }
        } else {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(AmazonMediator.this, null,
                        LVDOConstants.LVDOErrorCode.AD_EXPIRED);
            }
        }
    }

    /**
     * Returns an empty string when the partner or its type is null, so the equals checks in
     * isAdReadyToShow cannot throw.
     */
    private String getAdType() {
        if (mPartner != null && mPartner.getType() != null) {
            return mPartner.getType();
        }
        return "";
    }

    @Override
    protected boolean isAdReadyToShow() {
        // Ready means loaded and not currently on screen; e.g. an interstitial that is ready but
        // showing returns false and makes the next load fetch a new ad.
        if (getAdType().equals("interstitial")) {
            return interstitialAd != null && interstitialAd.isReady() && !interstitialAd.isShowing();
        } else if (getAdType().equals("rewardvideo")) {
            return rewardedAd != null && rewardedAd.isReady() && !rewardedAd.isShowing();
        } else {
            // Types other than interstitial and rewardvideo defer to the base class check.
            return super.isAdReadyToShow();
        }
    }

    /**
     * Mutates the Partner: in test mode its stored key becomes the test key before registration.
     */
    private void setSdkKey(Partner partner) {
        if (isTestModeEnabled()) {
            partner.setSdkKey(TEST_AMAZON_KEY);
        }
        AdRegistration.setAppKey(partner.getSdkKey());
    }

    /**
     * Used by the prefetch path, which has only a key string; it picks the test key in test mode
     * and leaves every Partner unchanged.
     */
    private void setSdkKey(String sdkKey) {
        String appKey = isTestModeEnabled() ? TEST_AMAZON_KEY : sdkKey;
        AdRegistration.setAppKey(appKey);
    }

    @Override
    protected void init(Context context, List<Partner> partners) {
        // A null or empty list starts no prefetch.
        if (partners == null || partners.size() == 0) {
            return;
        }

        String rewardedKey = null;
        float rewardedFloor = 0.0f;
        String interstitialKey = null;
        float interstitialFloor = 0.0f;

        // Later entries overwrite earlier ones of the same type, so the last rewardvideo and the
        // last interstitial partner decide the keys and floors.
        for (Partner partner : partners) {
            if (partner.getType().equals("rewardvideo")) {
                rewardedKey = partner.getSdkKey();
                rewardedFloor = partner.getFloor();
            } else if (partner.getType().equals("interstitial")) {
                interstitialKey = partner.getSdkKey();
                interstitialFloor = partner.getFloor();
            }
        }

        // In test mode both formats use the test key.
        if (isTestModeEnabled() ) {
            rewardedKey = TEST_AMAZON_KEY;
            interstitialKey = TEST_AMAZON_KEY;
        }

        // When both formats are present, the interstitial prefetch is chained after the rewarded
        // one, so each load runs right after its own key is set, one after the other.
        if (rewardedKey != null && interstitialKey != null) {
            nativePrefetchRewarded(context, rewardedKey, rewardedFloor, interstitialKey, interstitialFloor);
        } else if (rewardedKey != null) {
            nativePrefetchRewarded(context, rewardedKey, rewardedFloor, null, 0.0f);
        } else if (interstitialKey != null) {
            // With no rewarded key, the interstitial is prefetched on its own.
            nativePrefetchInterstitial(context, interstitialKey, interstitialFloor);
        }
    }

    private void nativePrefetchRewarded(final Context context, String sdkKey, float floor,
                                        final String interstitialKey,
                                        final float interstitialFloor) {

        ElmeliaLogger.d(TAG, "nativePrefetch rewarded. sdk_key: " + sdkKey + " floor: " + floor);

        setSdkKey(sdkKey);
        rewardedAd = new InterstitialAd(context);

        // onDone starts the chained interstitial prefetch; any throwable is caught and logged so
        // it does not escape the SDK callback.
        rewardedAd.setListener(new AmazonDummyListener() {
            @Override
            void onDone() {
                try {
                    if (interstitialKey != null) {
                        nativePrefetchInterstitial(context, interstitialKey, interstitialFloor);
                    }
                } catch (Throwable t) {
                    ElmeliaLogger.e(TAG, "nativePrefetchInterstitial failed", t);
                }
            }
        });

        AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
        // The floor is set unconditionally here, unlike the load paths, so a floor of 0.0 is sent
        // as 0.
        adTargetingOptions.setFloorPrice((long)(floor * ONE_MICRODOLLAR));
        rewardedAd.loadAd(adTargetingOptions);
    }

    private void nativePrefetchInterstitial(Context context, String sdkKey, float floor) {
        ElmeliaLogger.d(TAG, "nativePrefetch interstitial. sdk_key: " + sdkKey + " floor: " + floor);
        setSdkKey(sdkKey);
        interstitialAd = new InterstitialAd(context);

        // Keeps the prefetched ad on a listener until loadInterstitialAd swaps in one that reports
        // to this mediator.
        interstitialAd.setListener(new AmazonDummyListener());

        AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
        adTargetingOptions.setFloorPrice((long)(floor * ONE_MICRODOLLAR));
        interstitialAd.loadAd(adTargetingOptions);
    }

    @Override
    protected void loadPreRollAd() {

        // AmazonPrerollAd is built from an Activity, so any other context fails at once with
        // INTERNAL_ERROR.
        if (!(mContext instanceof Activity)) {
            if (mPrerollVideoListener != null) {
                mPrerollVideoListener.onPrerollAdFailed(this, null,
                        LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        prerollAd = new AmazonPrerollAd((Activity) mContext);
        prerollAd.setSkipIn(7000);
        prerollAd.showMuteButton(true);

        // Loaded and dismissed both pass the pre-roll's external view to the listener; dismissal
        // is reported as completion, and expand and collapse are ignored.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdLoaded(AmazonMediator.this,
                            prerollAd.getExternalAdView());
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdFailed(AmazonMediator.this, null,
                            LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onAdExpanded(Ad ad) {

            }

            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdCompleted(AmazonMediator.this,
                            prerollAd.getExternalAdView());
                }

            }
        };

        prerollAd.loadAd(adListener);
    }

    @Override
    protected void showPreRollAd(PreRollVideoAd preRollVideoAd) {
        // Clears the container and adds the pre-roll view; a null container skips this but still
        // shows the ad and reports it.
        if (preRollVideoAd != null) {
            preRollVideoAd.removeAllViews();
            preRollVideoAd.addView(prerollAd.getExternalAdView());
        }

        prerollAd.showAd();

        // Shown is reported right after showAd is called, not from an SDK callback.
        if (mPrerollVideoListener != null) {
            mPrerollVideoListener.onPrerollAdShown(AmazonMediator.this,
                    prerollAd.getExternalAdView());
        }
    }

}
