/*
 * Adapts the Google Mobile Ads SDK to the Mediator contract for banner, native, interstitial,
 * rewarded-video and pre-roll requests. Each SDK callback is translated into the matching Mediator
 * listener call. Interstitial and rewarded ads live in static fields, so an ad loaded by
 * nativePrefetch in one instance can be reused by a later load call in another instance. Load
 * calls put the current partner into the related-partner queue, sort it, and try each ad unit in
 * turn, sending a no-fill tracker for each one that fails. getAdRequest applies the stored consent
 * status and the optional child-directed setting to every request.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleMediator extends Mediator {

    private static final String TAG = "GoogleMediator";

    private static final String TRUE = "True";
    /**
     * Shared by every instance; set by prefetch or load and cleared after the ad is closed or a
     * load throws, so a later load can pick up an already loaded video.
     */
    private static RewardedVideoAd sRewardedVideoAd;
    /**
     * Ad unit id of whatever sRewardedVideoAd last loaded; getPartner uses it to map a reused ad
     * back to its Partner.
     */
    private static String sRewardedAdUnitId;
    /**
     * Shared by every instance in the same way as sRewardedVideoAd; a new object is created for
     * each fresh load, and a loaded one is kept for reuse.
     */
    private static InterstitialAd sInterstitialAd;
    /**
     * Ad unit id matching sInterstitialAd, used to recover the Partner when a prefetched
     * interstitial is reused.
     */
    private static String sInterstitialAdUnitId;

    private AdView mAdView;
    /**
     * Per-instance once-only guards: the banner and interstitial listeners report a click from
     * both onAdClicked and onAdLeftApplication, so each flag lets only the first one through;
     * isRewarded limits completion reports to one.
     */
    private boolean isClicked, isInClicked, isRewarded;
    /**
     * Snapshot of every candidate after sorting; it is kept while the working queue is drained, so
     * getPartner can still find a unit after it has been removed.
     */
    private List<Partner> origRelatedPartners = new ArrayList<Partner>(3);

    //Customization Code
    private String childTargeted;

    //Pre Roll
    private GoogleVideoController mVideoController;
    /**
     * Last non-null reward item received; it is only logged and is never passed to the listener.
     */
    private RewardItem rewardItem;
    /**
     * Create a Mediator to fetch Ad from Google.
     */
    public GoogleMediator(Partner partner, Context context) {
        // childTargeted stays null unless the request carries a COPPA config, and null means
        // getAdRequest adds no child-directed tag and the pre-roll URL gets no extra parameter.
        super(partner, context);
        ElmeliaLogger.d(TAG, "[new instantiation] " + "GoogleMediator(parter, context)");

        //Check for setAds Custom Code
        {
            if (mLvdoAdRequest != null && mLvdoAdRequest.getCOPPAConfig() != null) {
                childTargeted = mLvdoAdRequest.getCOPPAConfig();
            }
        }
    }

    /**
     * The rewarded ad is static, so resuming here resumes whichever rewarded ad is shared, even
     * one loaded by another instance; each call is wrapped so an SDK exception is only logged.
     */
    @Override
    protected void resume() {
        // RESUME: Rewarded Video and Banner should be resumed here
            if (sRewardedVideoAd != null) {
                try {
                    sRewardedVideoAd.resume(mContext);
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "google rewarded resume failed: " + e);
                }
            }

            if (mAdView != null) { // Resume Banner ad here
                try {
                    mAdView.resume();
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "google banner resume failed: " + e);
                }
            }
    }

    /**
     * Mirrors resume(): pauses the shared rewarded ad and this instance's banner, logging rather
     * than propagating SDK exceptions.
     */
    @Override
    protected void pause() {
        // PAUSE: Rewarded Video and Banner ad should be paused here
            if (sRewardedVideoAd != null) {
                try {
                    sRewardedVideoAd.pause(mContext);
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "google rewarded pause failed: " + e);
                }
            }

            if (mAdView != null) { // Paused Banner Ad here
                try {
                    mAdView.pause();
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "google banner pause failed: " + e);
                }
            }
    }

       /**
        * Builds or reuses an AdView of the given size and connects its events to mBannerListener;
        * when a cached view matches, the load is reported at once without any new request.
        */
       private void showBanner(AdSize adSize) {
        final AdListener mAdListener = new AdListener() {

            @Override
            public void onAdClosed() {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClosed(GoogleMediator.this, mAdView);
                    ElmeliaLogger.d(TAG, "banner onAdClosed()");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdFailed(GoogleMediator.this, mAdView, GoogleMediatorHelper.errorCodeFrom(errorCode));
                    ElmeliaLogger.d(TAG, "banner onAdFailedToLoad()");
                }
            }

            @Override
            public void onAdLeftApplication() {
                ElmeliaLogger.d(TAG, "banner onAdLeftApplication()");
                // The isClicked guard makes leaving the app and an explicit click count as a
                // single click for this mediator.
                if (mBannerListener != null && !isClicked) {
                    isClicked = true;
                    mBannerListener.onBannerAdClicked(GoogleMediator.this, mAdView);
                }
            }

            @Override
            public void onAdOpened() {
                ElmeliaLogger.d(TAG, "banner onAdOpened()");
            }

            @Override
            public void onAdLoaded() {
                ElmeliaLogger.d(TAG, "banner onAdLoaded()");
                // Each successful load stores the view under the partner name, replacing any
                // earlier entry, so the next banner request for that partner can reuse it.
                LVDOBannerPartnerHelper.put(mPartner.getPartnerName(), mAdView);

                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(GoogleMediator.this, mAdView);
                }
            }

            @Override
            public void onAdClicked() {
                if (mBannerListener != null && !isClicked) {
                    isClicked = true;
                    mBannerListener.onBannerAdClicked(GoogleMediator.this, mAdView);
                    ElmeliaLogger.d(TAG, "banner onAdClicked()");
                }
            }

            @Override
            public void onAdImpression() {
                ElmeliaLogger.d(TAG, "banner onAdImpression()");
            }
        };

        try {
            // Reuse a cached banner view when it was created with the same context
            View cachedView = LVDOBannerPartnerHelper.get(mPartner.getPartnerName());

            // The cached view is reused only when its context equals mContext; a view from another
            // context is removed from the cache, and a new AdView is then built below.
            if (cachedView != null) {
                if (cachedView.getContext() != null
                    && cachedView.getContext().equals(mContext)) {

                    ElmeliaLogger.d(TAG, "BannerCache. found banner view in cache: "
                        + cachedView + " for key: " + mPartner.getPartnerName());
                    mAdView = (AdView) cachedView;

                    // The listener is replaced before the synthetic onAdLoaded call so that
                    // callbacks reach this mediator; onAdLoaded also puts the view back into the
                    // cache.
                    mAdView.setAdListener(mAdListener);
                    mAdListener.onAdLoaded();
                    return;
                } else {
                    ElmeliaLogger.w(TAG, "BannerCache. found banner view in cache, but different original context. "
                            + " view context: " + cachedView.getContext()
                            + " current: " + mContext
                            + " for key: " + mPartner.getPartnerName());
                    LVDOBannerPartnerHelper.remove(mPartner.getPartnerName());
                }
            }
        } catch (Throwable th) {
            ElmeliaLogger.e(TAG, "cached native ad failed: " + th);
        }

        mAdView = new AdView(mContext);
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(mPartner.getAdUnitId());

        // Start banner video ads muted.
        mAdView.getVideoController().mute(true);

        mAdView.setAdListener(mAdListener);

        AdRequest.Builder builder = new AdRequest.Builder();
        if (mLvdoAdRequest != null && mLvdoAdRequest.getTestDevices() != null && !mLvdoAdRequest.getTestDevices().isEmpty()) {
            // Only the first entry of the test-device collection is added; the rest are ignored.
            builder.addTestDevice((String) mLvdoAdRequest.getTestDevices().iterator().next());
        }
        // Routed through getAdRequest so the consent extras and child-directed tag apply to the
        // banner request as well.
        mAdView.loadAd(getAdRequest(builder));
    }

    /**
     * Only three sizes are mapped: 300x250 to MEDIUM_RECTANGLE, 320x50 to BANNER and 728x90 to
     * LEADERBOARD; any other size loads nothing and fires no callback, and isBannerSupported
     * accepts the same three sizes.
     */
    @Override
    protected void showBannerAd() {
        // Google AD size need to be mapped to Elmelia AD size, 320X50, 300X250 and 728X90 are what make senses for banner
        if (mLvdoAdSize.getWidth() == 300 && mLvdoAdSize.getHeight() == 250) {
                showBanner(AdSize.MEDIUM_RECTANGLE);
        } else if (mLvdoAdSize.getWidth() == 320 && mLvdoAdSize.getHeight() == 50) {
                showBanner(AdSize.BANNER);
        } else if (mLvdoAdSize.getWidth() == 728 && mLvdoAdSize.getHeight() == 90) {
                showBanner(AdSize.LEADERBOARD);
        }
    }

    @Override
    protected void showNativeAd() {
        // A native request goes through the banner path, so it produces an AdView sized from
        // mLvdoAdSize rather than a native layout.
        ElmeliaLogger.d(TAG, "showNativeAd() AD Id : " + mPartner.getAdUnitId());
        //WORKAROUND to reuse showBannerAd();
        showBannerAd();
    }

    //Pushdown not supported for GoogleAdMob
    @Override
    protected void showPushdownAd() {}

    /**
     * Builds the waterfall: the current partner joins the related-partner queue, the queue is
     * sorted with partnerComparator, a copy is kept, and the first entry becomes mPartner before
     * the first load attempt.
     */
    @Override
    protected void loadInterstitialAd() {
        startTime = System.currentTimeMillis();

        getRelatedPartners().add(mPartner);

        Collections.sort(getRelatedPartners(), partnerComparator);
        origRelatedPartners.addAll(getRelatedPartners());

        this.mPartner = (Partner) getRelatedPartners().removeFirst();

        for (Partner adUnit : origRelatedPartners) {
            ElmeliaLogger.d(TAG, "loadInterstitialAd. instance: " + adUnit.getType() + " "
                + adUnit.getPartnerName() + " " + adUnit.getPartnerId() + " "
                + adUnit.getAdNetworkId());
        }

        loadInterstitialInstances();
    }

    /**
     * Starts one load for mPartner; each call creates a new listener, and a failure dequeues the
     * next partner and calls this method again.
     */
    private void loadInterstitialInstances() {
        ElmeliaLogger.d(TAG, "loadInterstitialInstances() number of instances: " + origRelatedPartners.size());
        AdListener mAdListener = new AdListener() {
            @Override
            public void onAdClicked() {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdClicked()");
                if (mInterstitialListener != null && !isInClicked) {
                    isInClicked = true;
                    mInterstitialListener.onInterstitialClicked(GoogleMediator.this, sInterstitialAd);
                }
            }

            @Override
            public void onAdClosed() {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdClosed()");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialDismissed(GoogleMediator.this, sInterstitialAd);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdFailedToLoad() googleErrorNum: " + errorCode
                        + " adUnitId: " + mPartner.getAdUnitId());
                // Worked example: with three sorted units, the first and second failures each send
                // a no-fill tracker and retry with the next unit; the third failure finds the
                // queue empty and reports INTERNAL_ERROR, so there are three attempts and two
                // trackers.
                if (getRelatedPartners().size() > 0) {
                    ElmeliaLogger.i(TAG, "onAdFailedToLoad() sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    // The elapsed time is measured from startTime, set once in loadInterstitialAd,
                    // so later units report the total time since the request began, not the time
                    // for their own attempt.
                    sendNoFillTracker(mContext, GoogleMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = (Partner) getRelatedPartners().removeFirst();
                    ElmeliaLogger.i(TAG, "onAdFailedToLoad() make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadInterstitialInstances();
                } else {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(GoogleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                    }
                }
            }

            @Override
            public void onAdLeftApplication() {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdLeftApplication()");
                if (mInterstitialListener != null && !isInClicked) {
                    isInClicked = true;
                    mInterstitialListener.onInterstitialClicked(GoogleMediator.this, sInterstitialAd);
                }
            }

            @Override
            public void onAdOpened() {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdOpened()");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialShown(GoogleMediator.this, sInterstitialAd);
                }
            }

            @Override
            public void onAdLoaded() {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdLoaded()");
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(GoogleMediator.this, sInterstitialAd);
                }
            }

            @Override
            public void onAdImpression() {
                ElmeliaLogger.i(TAG, "loadInterstitialAd onAdImpression()");
            }
        };

        try {
            // Reuse an interstitial that is already loaded (e.g. by prefetch).
            if (sInterstitialAd != null && sInterstitialAd.isLoaded()) {
                mPartner = this.getPartner(sInterstitialAdUnitId);
                sInterstitialAd.setAdListener(mAdListener);
                // Fire the listener now.
                mAdListener.onAdLoaded();
                ElmeliaLogger.i(TAG, "loadInterstitialAd: has cached interstitial ad");
            } else {
                // A new InterstitialAd is built for each fresh attempt, and its unit id is
                // recorded in the static field so that a later reuse can identify it.
                sInterstitialAd = new InterstitialAd(mContext);
                sInterstitialAdUnitId = mPartner.getAdUnitId();
                sInterstitialAd.setAdUnitId(sInterstitialAdUnitId);
                sInterstitialAd.setImmersiveMode(true);
                sInterstitialAd.setAdListener(mAdListener);
                ElmeliaLogger.i(TAG, "loadInterstitialAd adUnitId: " + sInterstitialAdUnitId);
                sInterstitialAd.loadAd(getAdRequest());
            }
        } catch (Throwable th) {
            // Any exception clears both static fields so that no later call treats a half-set ad
            // as reusable, then reports INTERNAL_ERROR.
            ElmeliaLogger.e(TAG, "loadInterstitialInstances failed:", th);
            sInterstitialAd = null;
            sInterstitialAdUnitId = null;
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(GoogleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        }
    }

    // Tries the ad units in order until one loads.
    private void nativelyPrefetchInterstitial(final Context context, final LinkedList<Partner> adUnits) {
       // Ends the recursion started by the failure listener below; each call removes one unit, so
       // a list of n units allows at most n attempts.
       if (adUnits.size() == 0) {
            return;
        }

        Partner partner = adUnits.removeFirst();

        // An already loaded ad is kept, and a new one is made only when there is none or it has
        // not loaded; when it is loaded, the removed unit is simply dropped and nothing is
        // requested.
        sInterstitialAd = ((sInterstitialAd == null || !sInterstitialAd.isLoaded()) ? new InterstitialAd(context) : sInterstitialAd);
        try {
            if (!sInterstitialAd.isLoaded()) {
                // Only failure is overridden, so that it moves on to the next unit; the load
                // result is picked up later through isLoaded() in loadInterstitialInstances.
                sInterstitialAd.setAdListener(new GoogleDummyInterstitialAdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        ElmeliaLogger.d(TAG, "nativelyPrefetchInterstitial. onAdFailedToLoad: "
                                + errorCode + " ad unit id: " + sInterstitialAdUnitId);
                        nativelyPrefetchInterstitial(context, adUnits);
                    }
                });
                ElmeliaLogger.d(TAG, "nativelyPrefetchInterstitial. ad unit id: " + partner.getAdUnitId());
                sInterstitialAdUnitId = partner.getAdUnitId();
                sInterstitialAd.setAdUnitId(sInterstitialAdUnitId);
                sInterstitialAd.setImmersiveMode(true);
                sInterstitialAd.loadAd(getAdRequest());
            }
        } catch (Throwable th) {
            // A throw clears the shared fields and stops the chain; the regular load path then
            // starts from scratch.
            ElmeliaLogger.e(TAG, "nativelyPrefetchInterstitial failed: ", th);
            sInterstitialAd = null;
            sInterstitialAdUnitId = null;
        }
    }

    @Override
    protected void showInterstitialAd() {
        // When nothing is loaded, this does nothing and fires no callback.
        if (sInterstitialAd != null && sInterstitialAd.isLoaded()) {
            sInterstitialAd.show();
        }
    }

    //Pre Roll
    @Override
    protected void loadPreRollAd() {
        // Pre-roll needs a secure ad URL; without one, or when building the controller throws,
        // SECURITY_ERROR is reported.
        if(mPartner.isAdURLSecure()) {
            ElmeliaLogger.d(TAG, "Preroll Google AD URL..." + mPartner.getAdURLSecure());
            final String finalAdUrl = getChildTargetedPreRollAdURL(mPartner.getAdURLSecure());
            ElmeliaLogger.d(TAG, "Preroll Google AD URL child Targeted..." + finalAdUrl);
            // The GoogleVideoController is a view, so it is created on the main looper;
            // mVideoController stays null until that runnable has run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mVideoController = new GoogleVideoController(mContext, finalAdUrl);
                        mVideoController.setAdListener(new GooglePrerollAdListener(GoogleMediator.this, mPartner, mPrerollVideoListener));
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "loadPreRollAd failed:", e);
                        mPrerollVideoListener.onPrerollAdFailed(GoogleMediator.this, getView(), LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
                    }
                }
            });
        } else {
            mPrerollVideoListener.onPrerollAdFailed(GoogleMediator.this, getView(), LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
        }
    }

    //If child targeting is configured, append the corresponding tfcd value to the adURL.
    //Else return the adURL unchanged
    private String getChildTargetedPreRollAdURL(String adURL) {
        // Example: with childTargeted "TRUE", the URL "…?a=b" becomes "…?a=b&tfcd=1", and any
        // other non-null value appends "&tfcd=0"; the comparison with TRUE ignores case.
        if(childTargeted != null) {
            return adURL + "&tfcd=" + (childTargeted.equalsIgnoreCase(TRUE)?1:0);
        } else {
            return adURL;
        }
    }

    @Override
    protected void showPreRollAd(PreRollVideoAd preRollVideoAdView) {
        //Check AD view not null
        if(preRollVideoAdView != null) {
            // Old children are removed first so that only this controller is shown in the
            // container.
            preRollVideoAdView.removeAllViews();
            // It is null if loadPreRollAd failed or its main-thread runnable has not run yet; both
            // cases, like a null container, report INTERNAL_ERROR.
            if(mVideoController != null) {
                preRollVideoAdView.addView(mVideoController);
                mVideoController.startToPlayAd();
            } else {
                ElmeliaLogger.d(TAG, "Google Video Controller is not available to play ad...");
                mPrerollVideoListener.onPrerollAdFailed(GoogleMediator.this, getView(), LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        } else {
            mPrerollVideoListener.onPrerollAdFailed(GoogleMediator.this, getView(), LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Same waterfall setup as loadInterstitialAd: the user id is passed first, when one is
     * present, and a failure there is only logged and does not block loading.
     */
    @Override
    protected void loadRewardedAd() {
        startTime = System.currentTimeMillis();

        // Pass the user id to the Google rewarded video instance when one is available.
        try {
            String userId = Chocolate.getUserId(mContext);
            if (!TextUtils.isEmpty(userId)) {
                // The user id is read a second time rather than reusing the userId local; setting
                // it is skipped when the value is null or empty.
                MobileAds.getRewardedVideoAdInstance(mContext).setUserId(Chocolate.getUserId(mContext));
            }
        } catch (Throwable th) {
            ElmeliaLogger.e(TAG, "", th);
        }

        getRelatedPartners().add(mPartner);

        Collections.sort(getRelatedPartners(), partnerComparator);
        origRelatedPartners.addAll(getRelatedPartners());

        this.mPartner = (Partner) getRelatedPartners().removeFirst();

        for (Partner adUnit : origRelatedPartners) {
            ElmeliaLogger.d(TAG, "loadRewardedAd. instance: " + adUnit.getType() + " "
                    + adUnit.getPartnerName() + " " + adUnit.getPartnerId() + " "
                    + adUnit.getAdNetworkId());
        }

        loadRewardedInstances();
    }

    /**
     * Loads mPartner's unit into the shared rewarded instance; a load failure dequeues the next
     * partner and calls this method again with a new listener.
     */
    private void loadRewardedInstances() {
        ElmeliaLogger.d(TAG, "loadRewardedInstances() number of instances: " + origRelatedPartners.size());
        RewardedVideoAdListener mAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                ElmeliaLogger.i(TAG, "onRewardedVideoAdLoaded()");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(GoogleMediator.this, sRewardedVideoAd);
                }
            }

            @Override
            public void onRewarded(RewardItem mRewardItem) {
                ElmeliaLogger.i(TAG, "onRewarded() isRewarded: " + isRewarded
                        + " rewardItem: " + mRewardItem
                        + " mMediationRewardVideoListener: " + mMediationRewardVideoListener);

                // Keep the reward item and report completion only once.
                if(mRewardItem != null) {
                    rewardItem =  mRewardItem;
                }

                // The listener is told only that the video completed, and it gets null instead of
                // the reward item.
                if (mMediationRewardVideoListener != null && !isRewarded) {
                    isRewarded = true;
                    mMediationRewardVideoListener.onRewardedVideoCompleted(GoogleMediator.this, null);
                }

                // With auto close, the close handler is called directly, which reports dismissal
                // and destroys the shared ad.
                if (isAutoClose()) {
                    onRewardedVideoAdClosed();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                ElmeliaLogger.i(TAG, "onRewardedVideoAdOpened()");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoShown(GoogleMediator.this, sRewardedVideoAd);
                }
            }

            @Override
            public void onRewardedVideoStarted() {
                ElmeliaLogger.i(TAG, "onRewardedVideoStarted()");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                ElmeliaLogger.i(TAG, "onRewardedVideoAdClosed()");
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(GoogleMediator.this, sRewardedVideoAd);
                }

                // Destroying and clearing the static field means the next load fetches a new
                // instance rather than reusing a video that has already been shown.
                if (sRewardedVideoAd != null) {
                    try {
                        sRewardedVideoAd.destroy(mContext);
                        sRewardedVideoAd = null;
                        ElmeliaLogger.d(TAG, "onRewardedVideoAdClosed Rewarded Ad Destroyed");
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "onRewardedVideoAdClosed destroy failed: " + e);
                    }
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                ElmeliaLogger.i(TAG, "onRewardedVideoCompleted() isRewarded: " + isRewarded
                        + " rewardItem: " + String.valueOf(rewardItem));
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                ElmeliaLogger.i(TAG, "onRewardedVideoAdLeftApplication()");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                ElmeliaLogger.i(TAG, "onRewardedVideoAdFailedToLoad() googleErrorNum: " + errorCode
                        + " adUnitId: " + mPartner.getAdUnitId());
                // Same retry rule as the interstitial waterfall, except that the final failure
                // passes the mapped SDK error code and the shared ad instead of INTERNAL_ERROR and
                // null.
                if (getRelatedPartners().size() > 0) {
                    ElmeliaLogger.i(TAG, "onRewardedVideoAdFailedToLoad() sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    sendNoFillTracker(mContext, GoogleMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = (Partner) getRelatedPartners().removeFirst();
                    ElmeliaLogger.i(TAG, "onRewardedVideoAdFailedToLoad() make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadRewardedInstances();
                } else {
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(GoogleMediator.this, sRewardedVideoAd, GoogleMediatorHelper.errorCodeFrom(errorCode));
                    }
                }
            }

        };

        try {
            // Reuse a rewarded video that is already loaded (e.g. by prefetch).
            if (sRewardedVideoAd != null && sRewardedVideoAd.isLoaded()) {
                // A rewarded video that has already loaded is reused: mPartner is mapped from the
                // stored unit id, the listener is swapped, and the loaded callback fires
                // immediately.
                mPartner = this.getPartner(sRewardedAdUnitId);
                sRewardedVideoAd.setRewardedVideoAdListener(mAdListener);
                // Fire the listener now.
                mAdListener.onRewardedVideoAdLoaded();
                ElmeliaLogger.d(TAG, "loadRewardedAd() native ad already loaded; use it.");
            } else {
                sRewardedAdUnitId = mPartner.getAdUnitId();
                // The unit id is set before the load, so sRewardedAdUnitId always names the unit
                // that the shared instance is loading.
                sRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
                sRewardedVideoAd.setRewardedVideoAdListener(mAdListener);
                ElmeliaLogger.i(TAG, "loadRewardedAd: " + sRewardedAdUnitId);
                sRewardedVideoAd.loadAd(sRewardedAdUnitId, getAdRequest());
            }
        } catch (Exception e) {
            // The exception clears the shared rewarded state, and INTERNAL_ERROR is reported with
            // no ad.
            ElmeliaLogger.e(TAG, "loadRewardedInstances failed:", e);
            sRewardedVideoAd = null;
            sRewardedAdUnitId = null;
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(GoogleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Convenience form that starts from an empty builder, used by the interstitial, rewarded and
     * prefetch paths.
     */
    private AdRequest getAdRequest() {
        return getAdRequest(new AdRequest.Builder());
    }

    /**
     * Every request goes through here: non-personalized consent adds the network extras bundle,
     * and a non-null childTargeted sets the child-directed tag to true for "True" (in any case)
     * and false for anything else; null leaves the tag unset.
     */
    private AdRequest getAdRequest(AdRequest.Builder builder) {

        // Request non-personalized ads when that is the stored consent status
        if (ConsentInformation.getInstance(mContext).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        //Check the Child Targeted parameter is enable from the server and then validating with corresponding value
        if(null != childTargeted) {
            if (childTargeted.equalsIgnoreCase(TRUE)){
                return builder.tagForChildDirectedTreatment(true).build();
            } else {
                return builder.tagForChildDirectedTreatment(false).build();
            }
        } else {
            return builder.build();
        }
    }

    /**
     * Does nothing when no rewarded ad has loaded; no failure callback is fired.
     */
    @Override
    protected void showRewardedAd() {
        if(sRewardedVideoAd != null && sRewardedVideoAd.isLoaded()) {
            ElmeliaLogger.i(TAG, " showRewardedAd()");
            sRewardedVideoAd.show();
        }
    }

    // Rewarded video requests are not concurrent while prefetching.
    @Override
    protected boolean isConcurrentRequestAllowed(final String adType) {
        // With prefetch active, rewarded video reports no concurrency because the single shared
        // rewarded instance cannot serve two loads; every other type returns true.
        if (adType.equals("rewardvideo")) {
            return !isPrefetch();
        }

        return true;
    }

    /**
     * Prepares the SDK: in the EEA or an unknown region, an UNKNOWN consent status is changed to
     * NON_PERSONALIZED, which getAdRequest later turns into the non-personalized extras.
     */
    @Override
    protected void init(Context context, List<Partner> partners) {
        if (partners == null || partners.isEmpty()) {
            return;
        }

        try {
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN) {
                    // Update the consent status automatically for UNKNOWN to non-personalized
                    ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                }
            }
        } catch (Throwable notOK) {
           ElmeliaLogger.e(TAG, "init. failed to set GDPR consent status", notOK);
        }

        // Initialize each ad unit id only once
        final Set<String> initialedUnitIds = new HashSet<String>(16);

        // Each ad unit id is handled once, so duplicates are skipped even when their types differ;
        // types other than rewardvideo, interstitial and inview are logged but not initialized.
        for (int i = 0; i < partners.size(); i++) {
            Partner adUnit = partners.get(i);
            String AdId = adUnit.getAdUnitId();
            if (initialedUnitIds.contains(AdId)) {
                continue;
            }
            initialedUnitIds.add(AdId);

            if (adUnit.getType().equals("rewardvideo")) {
                MobileAds.initialize(context, adUnit.getAdUnitId());
            } else if (adUnit.getType().equals("interstitial")) {
                MobileAds.initialize(context, adUnit.getAdUnitId());
            } else if (adUnit.getType().equals("inview")) {
                MobileAds.initialize(context, adUnit.getAdUnitId());
            }

            ElmeliaLogger.d(TAG, "init " + adUnit.getPartnerName() + " " + adUnit.getType() + " adUnitId: " + adUnit.getAdUnitId());
        }
    }

    /**
     * Groups the units by type, sorts each group with partnerComparator, and starts the rewarded
     * and interstitial prefetch chains on the UI thread; other types are not prefetched.
     */
    @Override
    protected void nativePrefetch(final Context context, final List<Partner> adUnits) {
        Map<String, LinkedList<Partner>> eligibleUnits = new HashMap<String, LinkedList<Partner>>(3);
        for (Iterator<Partner> itAdUnit = adUnits.iterator(); itAdUnit.hasNext();) {
            Partner adUnit = (Partner) itAdUnit.next();
            // Units are appended in input order before sorting, so ties in partnerComparator keep
            // that order if the sort is stable, as Collections.sort is.
            LinkedList<Partner> ll = eligibleUnits.get(adUnit.getType());
            if (ll == null) {
                ll = new LinkedList<Partner>();
            }
            ll.add(adUnit);
            eligibleUnits.put(adUnit.getType(), ll);
        }

        // rewarded video
        final LinkedList<Partner> rewardedAdUnits = eligibleUnits.get("rewardvideo");
        if (rewardedAdUnits != null && rewardedAdUnits.size() > 0) {
            Collections.sort(rewardedAdUnits, Mediator.partnerComparator);
            LVDOAdUtil.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        nativelyPrefetchRewarded(context, rewardedAdUnits);
                    } catch (Throwable th) {
                        // should always run, ignore this issue, and let regular
                        // request flow to handle this
                        ElmeliaLogger.e(TAG, "nativePrefetch failed:", th);
                    }
                }
            });
        }
        // interstitial ad
        final LinkedList<Partner> interstitialAdUnits = eligibleUnits.get("interstitial");
        if (interstitialAdUnits != null && interstitialAdUnits.size() > 0) {
            Collections.sort(interstitialAdUnits, Mediator.partnerComparator);
            LVDOAdUtil.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        nativelyPrefetchInterstitial(context, interstitialAdUnits);
                    } catch (Throwable th) {
                        ElmeliaLogger.e(TAG, "nativePrefetch failed", th);
                    }
                }
            });
        }
    }

    /**
     * Tries rewarded units in order until one loads; each failure removes the next unit and
     * retries, and the chain stops when the list is empty.
     */
    private void nativelyPrefetchRewarded(final Context context, final LinkedList<Partner> adUnits) {
        if (adUnits.size() == 0) {
            return;
        }
        Partner partner = adUnits.removeFirst();
        // The existing shared instance is kept whenever it is non-null, and if it has already
        // loaded, this unit is dropped without a request.
        sRewardedVideoAd = ((sRewardedVideoAd == null) ? MobileAds.getRewardedVideoAdInstance(context) : sRewardedVideoAd);
        try {
            if (!sRewardedVideoAd.isLoaded()) {
                sRewardedVideoAd.setRewardedVideoAdListener(new GoogleDummyRewardedAdListener() {
                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        ElmeliaLogger.d(TAG, "nativelyPrefetchRewarded. onRewardedVideoAdFailedToLoad: "
                                + errorCode + " ad unit id: " + sRewardedAdUnitId);
                        nativelyPrefetchRewarded(context, adUnits);
                    }
                });
                ElmeliaLogger.d(TAG, "nativelyPrefetchRewarded. ad unit id: " + partner.getAdUnitId());
                sRewardedAdUnitId = partner.getAdUnitId();
                sRewardedVideoAd.loadAd(partner.getAdUnitId(), getAdRequest());
            }
        } catch (Throwable th) {
            // A throw clears the rewarded state so that the regular load path creates a new
            // instance.
            ElmeliaLogger.e(TAG, "nativelyPrefetchRewarded failed: ", th);
            sRewardedAdUnitId = null;
            sRewardedVideoAd = null;
        }
    }

    private String getAdType() {
        // Returns an empty string instead of null, so the equals checks in the callers simply fail
        // when there is no partner type.
        return (mPartner != null && mPartner.getType() != null) ? mPartner.getType() : "";
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * The parameter hides the isRewarded field; the choice between the rewarded and interstitial
     * static ad depends only on the argument.
     */
    private boolean hasFullScreenAd(boolean isRewarded) {
        if (isRewarded) {
            return sRewardedVideoAd != null && sRewardedVideoAd.isLoaded();
        } else {
            return sInterstitialAd != null && sInterstitialAd.isLoaded();
        }
    }

    @Override
    protected boolean isAdReadyToShow() {
        boolean isReady = false;
        // For full-screen types, readiness means the shared ad has loaded, even if another
        // instance loaded it; other types fall back to the Mediator default.
        if (getAdType().equals("interstitial")) {
            isReady = hasFullScreenAd(false);
        } else if (getAdType().equals("rewardvideo")) {
            isReady = hasFullScreenAd(true);
        } else {
            isReady = super.isAdReadyToShow();
        }
        return isReady;
    }

    /**
     * Maps a unit id back to its Partner in the sorted snapshot; with no snapshot, a null id or no
     * match, it returns the current mPartner.
     */
    private Partner getPartner(String adUnitId) {
        if (origRelatedPartners == null || adUnitId == null) {
            return mPartner;
        }
        for (Partner adUnit : origRelatedPartners) {
            // The concatenation turns the partner's id into a String so that equals compares text.
            if (adUnitId.equals("" + adUnit.getAdUnitId())) {
                ElmeliaLogger.d(TAG, "found cached " + adUnit.getPartnerName()
                        + " " + adUnit.getType() + " " + adUnit.getPartnerId() + " " + adUnit.getAdUnitId());
                return adUnit;
            }
        }
        return mPartner;
    }

    /**
     * Only rewarded video and pre-roll report auto-close support; interstitial, banner and all
     * other types return false.
     */
    @Override
    protected boolean isAutoCloseSupported() {
        if (getAdType().equals("rewardvideo")) {
            return true;

        } else if (getAdType().equals("preroll")) {
            return true;
        }

       return false;
    }

    /**
     * Accepts the same three sizes that showBannerAd maps, so any size rejected here would load
     * nothing.
     */
    @Override
    boolean isBannerSupported() {
        if(mLvdoAdSize.getWidth() == 300 && mLvdoAdSize.getHeight() == 250) {
            return true;
        } else if(mLvdoAdSize.getWidth() == 320 && mLvdoAdSize.getHeight() == 50) {
            return true;
        } else if(mLvdoAdSize.getWidth() == 728 && mLvdoAdSize.getHeight() == 90) {
                return true;
        }
        return false;
    }

    @Override
    protected void clear() {
    }
}
