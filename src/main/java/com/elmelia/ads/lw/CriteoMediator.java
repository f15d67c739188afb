/*
 * Connects the Criteo publisher SDK to the Mediator contract. It turns banner, native,
 * interstitial, rewarded and preroll requests into Criteo work and turns the SDK's callbacks into
 * calls on the mediation listeners. A banner, interstitial or rewarded load first asks
 * Criteo.getInstance() for a bid on an ad unit built from the partner's zone id; only a successful
 * bid creates and loads an SDK ad object with the bid token, and any other result reports NO_FILL
 * at once. One inner listener class serves banners, interstitials and rewarded ads and routes each
 * callback by an ad-type string. Interstitial and rewarded ads, their fill times and the init flag
 * are static, so a loaded ad can be reused by a later mediator instance; banners are reused
 * through LVDOBannerPartnerHelper, keyed by partner name.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.criteo.publisher.BidResponse;
import com.criteo.publisher.BidToken;
import com.criteo.publisher.Criteo;
import com.criteo.publisher.CriteoBannerAdListener;
import com.criteo.publisher.CriteoBannerView;
import com.criteo.publisher.CriteoErrorCode;
import com.criteo.publisher.CriteoInitException;
import com.criteo.publisher.CriteoInterstitial;
import com.criteo.publisher.CriteoInterstitialAdDisplayListener;
import com.criteo.publisher.CriteoInterstitialAdListener;
import com.criteo.publisher.model.AdSize;
import com.criteo.publisher.model.AdUnit;
import com.criteo.publisher.model.BannerAdUnit;
import com.criteo.publisher.model.InterstitialAdUnit;

import java.util.ArrayList;
import java.util.List;

public class CriteoMediator extends Mediator {

    /**
     * Publisher id passed to Criteo.init; the SDK is set up with this id for every ad unit
     * registered there.
     */
    private static final String CRITEO_PUBLISHER_ID = "YOUR_CRITEO_PUBLISHER_ID";
    /**
     * Zone id that test mode writes into the partner for banners, native ads and prerolls, and
     * registers at init in two banner sizes.
     */
    private static final String BANNER_TEST_AD_UNIT_ID = "30s6zt3ayypfyemwjvmp";
    /**
     * Zone id that test mode writes into the partner for both interstitial and rewarded loads; the
     * two share one full-screen unit.
     */
    private static final String FULLSCREEN_TEST_AD_UNIT_ID = "6yws53jyfjgoq1ghnuqb";
    /**
     * The banner currently owned by this instance, either freshly built or taken from the
     * partner-name cache; the listener hands this field, not the view it receives, to the banner
     * listener.
     */
    private CriteoBannerView criteoBannerView;
    /**
     * Set only by loadPreRollAd; clear, resume and pause do nothing while it is null.
     */
    private CriteoPrerollAd prerollAd;
    private static final String TAG = "CriteoMediator";
    /**
     * Routes one set of Criteo callbacks to the mediation listener that matches myAdType, which is
     * one of "inview", "interstitial" or "rewardvideo"; any other type makes most callbacks log
     * only.
     */
    private class MyCriteoListener implements CriteoBannerAdListener, CriteoInterstitialAdListener, CriteoInterstitialAdDisplayListener {
        String myAdType;
        /**
         * True only for fresh loads, so an ad reused from the static cache keeps its original fill
         * time and still expires on schedule.
         */
        boolean doRecordFillTime;
        /**
         * The mediator reported as the source on success paths; some failure paths report the
         * enclosing CriteoMediator instead.
         */
        Mediator mediator;

        MyCriteoListener(Mediator mediator, String myAdType, boolean doRecordFillTime) {
            this.mediator = mediator;
            this.myAdType = myAdType;
            this.doRecordFillTime = doRecordFillTime;
        }

        /**
         * Banner success callback: caches the view under the partner name so a later request on
         * the same context can reuse it, then reports the load.
         */
        @Override
        public void onAdReceived(View criteoBannerView) {
            ElmeliaLogger.d(TAG, "onAdReceived: " + myAdType + " view: " + criteoBannerView);
            // The cache stores the outer criteoBannerView field, which showBannerAd set before
            // loading, rather than the view passed in.
            LVDOBannerPartnerHelper.put(mPartner.getPartnerName(), CriteoMediator.this.criteoBannerView);
            if (mBannerListener != null) {
                // If the listener throws while handling the load, the exception is swallowed and
                // turned into an INTERNAL_ERROR banner failure.
                try {
                    mBannerListener.onBannerAdLoaded(mediator, CriteoMediator.this.criteoBannerView);
                } catch (Throwable throwable) {
                    mBannerListener.onBannerAdFailed(CriteoMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        }

        /**
         * Full-screen load callback, shared by interstitial and rewarded ads because both use
         * CriteoInterstitial; it reads the static ad fields, so those must still point to the ad
         * this listener is attached to.
         */
        @Override
        public void onAdReceived() {
            ElmeliaLogger.d(TAG, "onAdReceived: " + myAdType);
            if (myAdType.equals("interstitial")) {
                // The fill time starts the 59-minute reuse window checked by
                // isInterstitialAdReady.
                if (doRecordFillTime) {
                    interstitialFillTime = System.currentTimeMillis();
                }
                if (mInterstitialListener != null) {
                    // A callback whose ad is not marked loaded is still reported as NO_FILL rather
                    // than success.
                    if (interstitialAd.isAdLoaded()) {
                        mInterstitialListener.onInterstitialLoaded(mediator, interstitialAd);
                    } else {
                        mInterstitialListener.onInterstitialFailed(CriteoMediator.this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                    }
                }
            } else if (myAdType.equals("rewardvideo")) {
                // Same reuse-window bookkeeping as the interstitial branch, kept in its own static
                // field.
                if (doRecordFillTime) {
                    rewardedFillTime = System.currentTimeMillis();
                }
                if (mMediationRewardVideoListener != null) {
                    if (rewardedAd.isAdLoaded()) {
                        mMediationRewardVideoListener.onRewardedVideoLoaded(mediator, rewardedAd);
                    } else {
                        mMediationRewardVideoListener.onRewardedVideoFailed(CriteoMediator.this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                    }
                }
            }
        }

        /**
         * On load failure the static full-screen ad is dropped first, so isAdReadyToShow returns
         * false and the next load starts over with a new bid.
         */
        @Override
        public void onAdFailedToReceive(CriteoErrorCode criteoErrorCode) {
            ElmeliaLogger.d(TAG, "onAdFailedToReceive: " + myAdType + " criteoErrorCode: " + criteoErrorCode);
            if (myAdType.equals("interstitial")) {
                clearInterstitial();
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(mediator, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            } else if (myAdType.equals("rewardvideo")) {
                clearRewarded();
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoFailed(mediator, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            } else if (myAdType.equals("inview")) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdFailed(mediator, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }
        }

        @Override
        public void onAdLeftApplication() {
            ElmeliaLogger.d(TAG, "onAdLeftApplication: " + myAdType);
        }

        /**
         * Clicks are forwarded for interstitials and banners only.
         */
        @Override
        public void onAdClicked() {
            ElmeliaLogger.d(TAG, "onAdClicked: " + myAdType);
            if (myAdType.equals("interstitial")) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialClicked(mediator, interstitialAd);
                }
            } else if (myAdType.equals("rewardvideo")) {
                // rewarded ads report no click
            } else if (myAdType.equals("inview")) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClicked(mediator, criteoBannerView);
                }
            }
        }

        @Override
        public void onAdOpened() {
            ElmeliaLogger.d(TAG, "onAdOpened: " + myAdType);
            if (myAdType.equals("interstitial")) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialShown(mediator, interstitialAd);
                }
            } else if (myAdType.equals("rewardvideo")) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoShown(mediator, rewardedAd);
                }
            } else if (myAdType.equals("inview")) {
                // banners report no open
            }
        }

        /**
         * Closing a full-screen ad nulls the static reference, so each shown ad is used once and
         * the next load requests a new bid.
         */
        @Override
        public void onAdClosed() {
            ElmeliaLogger.d(TAG, "onAdClosed: " + myAdType);
            if (myAdType.equals("interstitial")) {
                clearInterstitial();
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialDismissed(mediator, null);
                }
            } else if (myAdType.equals("rewardvideo")) {
                clearRewarded();
                if (mMediationRewardVideoListener != null) {
                    // The SDK gives no separate reward callback here, so every close of a rewarded
                    // ad reports completion and then dismissal.
                    mMediationRewardVideoListener.onRewardedVideoCompleted(mediator, null);
                    mMediationRewardVideoListener.onRewardedVideoDismissed(mediator, null);
                }
            } else if (myAdType.equals("inview")) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClosed(mediator, criteoBannerView);
                }
            }
        }

        @Override
        public void onAdReadyToDisplay() {
            ElmeliaLogger.d(TAG, "onAdReadyToDisplay: " + myAdType);
        }

        /**
         * A display failure is reported as a show error for rewarded ads, but as a load failure
         * with INTERNAL_ERROR for interstitials; banners get only the log line.
         */
        @Override
        public void onAdFailedToDisplay(CriteoErrorCode criteoErrorCode) {
            ElmeliaLogger.d(TAG, "onAdFailedToDisplay: " + myAdType + " criteoErrorCode: " + criteoErrorCode);
            if (myAdType.equals("rewardvideo")) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoShownError(CriteoMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            } else if (myAdType.equals("interstitial")) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(CriteoMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        }
    }

    public CriteoMediator(Partner partner, Context context) {
        super(partner, context);
        ElmeliaLogger.d(TAG, "CriteoMediator " + partner.getType());
    }

    /**
     * Releases only the preroll ad; the static interstitial and rewarded ads and the banner cache
     * outlive this call.
     */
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
     * Accepts exactly three sizes: 300x250, 320x50 and 728x90. A 320x100 request, for example,
     * fails every check and returns false.
     */
    @Override
    boolean isBannerSupported() {
        if (mLvdoAdSize.getWidth() == 300 && mLvdoAdSize.getHeight() == 250 ) {
            return true;
        }
        if (mLvdoAdSize.getWidth() == 320 && mLvdoAdSize.getHeight() == 50 ) {
            return true;
        }
        if (mLvdoAdSize.getWidth() == 728 && mLvdoAdSize.getHeight() == 90 ) {
            return true;
        }
        return false;
    }

    /**
     * Serves a cached banner when one exists for this partner and context; otherwise it bids for a
     * new one and loads it with the bid token.
     */
    @Override
    protected void showBannerAd() {
        // Test mode overwrites the partner's zone id, so the ad unit built below, and later logs,
        // use the test id.
        if (Chocolate.isTestModeEnabled()) {
            mPartner.setZoneId(BANNER_TEST_AD_UNIT_ID);
        }
        ElmeliaLogger.d(TAG, "showNativeAd " + mPartner.getZoneId());

        try {
            // Cached views are keyed by partner name alone, so any two requests under the same
            // partner name share one entry whatever their zone or size.
            View view = LVDOBannerPartnerHelper.get(mPartner.getPartnerName());
            if (view != null) {
                // A view is reused only on the same Context it was built with; a view tied to an
                // earlier context is evicted instead.
                if (view.getContext() != null && view.getContext().equals(mContext)) {
                    ElmeliaLogger.d(TAG, "BannerCache. found banner view in cache: " + view + " for key: " + mPartner.getPartnerName());
                    criteoBannerView = (CriteoBannerView) view;
                    MyCriteoListener myCriteoListener = new MyCriteoListener(this, "inview", false);
                    // The listener attached to the view is a second instance; the one created
                    // above is used only to report the cached view as loaded right away.
                    criteoBannerView.setCriteoBannerAdListener(new MyCriteoListener(this, "inview", false));
                    myCriteoListener.onAdReceived(criteoBannerView);
                    return;
                } else {
                    // cached view belongs to another context, so drop it
                    ElmeliaLogger.w(TAG, "BannerCache. found banner view in cache, but different original context. "
                            +" view context: " + view.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    LVDOBannerPartnerHelper.remove(mPartner.getPartnerName());
                }
            }
        } catch (Throwable t) {
            // Any error while reading the cache is logged and the code falls through to a fresh
            // bid request.
            ElmeliaLogger.e(TAG, "cached native ad failed: " + t);
        }

        // The Criteo ad size copies the requested mediation size, which isBannerSupported limits
        // to the three accepted sizes.
        AdSize adSize = new AdSize(mLvdoAdSize.getWidth(), mLvdoAdSize.getHeight());
        BannerAdUnit bannerAdUnit = new BannerAdUnit(mPartner.getZoneId(), adSize);
        BidResponse bidResponse = Criteo.getInstance().getBidResponse(bannerAdUnit);
        if (bidResponse.isBidSuccess()) {
            bidResponse.getPrice();
            BidToken bid = bidResponse.getBidToken();
            // Replaces the criteoBannerView field before the load starts, so the listener's
            // callbacks cache and report this new view.
            criteoBannerView = new CriteoBannerView(mContext, bannerAdUnit);
            MyCriteoListener myCriteoListener = new MyCriteoListener(this, "inview", true);
            criteoBannerView.setCriteoBannerAdListener(myCriteoListener);
            criteoBannerView.loadAd(bid);
        } else {
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
            }
        }
    }

    /**
     * Native requests are served as plain banners through the same cache and bid path.
     */
    @Override
    protected void showNativeAd() {
        showBannerAd();
    }

    @Override
    protected void showPushdownAd() {
        // NOT SUPPORTED
    }

    /**
     * Despite its name this is 59 minutes: 59 * 60 * 1000 = 3,540,000 ms, the window in which a
     * loaded full-screen ad is offered again.
     */
    private static final long ONE_HOUR = 59 * 60 * 1000;
    /**
     * Static, so the fill time is shared by all instances; the show methods set it to zero to end
     * the reuse window.
     */
    private static long interstitialFillTime = 0;
    /**
     * Shared across all mediator instances so that an ad loaded by one can be reused by the next
     * load call.
     */
    private static CriteoInterstitial interstitialAd = null;
    private static long rewardedFillTime = 0;
    private static CriteoInterstitial rewardedAd = null;

    /**
     * All three checks must hold: the ad exists, the SDK reports it loaded, and it filled under 59
     * minutes ago. Example: filled at 1,000,000 ms and checked at 4,000,000 ms gives 3,000,000 ms,
     * which is below 3,540,000, so the ad is ready; once show resets the fill time to 0, the
     * difference is the whole clock value and the check fails.
     */
    private boolean isInterstitialAdReady() {
        return ((interstitialAd != null) && (interstitialAd.isAdLoaded()) &&
                ((System.currentTimeMillis() - interstitialFillTime) < ONE_HOUR));
    }

    private boolean isRewardedAdReady() {
        return ((rewardedAd != null) && (rewardedAd.isAdLoaded()) &&
                ((System.currentTimeMillis() - rewardedFillTime) < ONE_HOUR));
    }

    /**
     * Reuses a ready cached interstitial without a new bid, or else drops the stale one and bids
     * for a fresh ad.
     */
    @Override
    protected void loadInterstitialAd() {
        if (Chocolate.isTestModeEnabled()) {
            mPartner.setZoneId(FULLSCREEN_TEST_AD_UNIT_ID);
        }
        if (isInterstitialAdReady()) {
            ElmeliaLogger.d(TAG, "loadInterstitialAd found in cache " + mPartner.getZoneId());
            MyCriteoListener myCriteoListener = new MyCriteoListener(this, "interstitial", false);
            // The cached ad gets new listeners bound to this mediator, so later show, click and
            // close events reach this instance's listener.
            interstitialAd.setCriteoInterstitialAdListener(myCriteoListener);
            interstitialAd.setCriteoInterstitialAdDisplayListener(myCriteoListener);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoaded(this, interstitialAd);
            }
        } else {
            // Drops an ad that is missing, unloaded or past the 59-minute window before a new bid
            // is made.
            clearInterstitial();

            ElmeliaLogger.d(TAG, "loadInterstitialAd " + mPartner.getZoneId());
            InterstitialAdUnit interstitialAdUnit = new InterstitialAdUnit(mPartner.getZoneId());
            BidResponse bidResponse = Criteo.getInstance().getBidResponse(interstitialAdUnit);
            if (bidResponse.isBidSuccess()) {
                bidResponse.getPrice();
                BidToken bid = bidResponse.getBidToken();
                // doRecordFillTime is true here, so the fill time is stamped when this ad loads.
                MyCriteoListener myCriteoListener = new MyCriteoListener(this, "interstitial", true);
                interstitialAd = new CriteoInterstitial(mContext, interstitialAdUnit);
                interstitialAd.setCriteoInterstitialAdDisplayListener(myCriteoListener);
                interstitialAd.setCriteoInterstitialAdListener(myCriteoListener);
                interstitialAd.loadAd(bid);
            } else {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }
        }
    }

    @Override
    protected void showInterstitialAd() {
        ElmeliaLogger.d(TAG, "showInterstitialAd");
        // Resetting the fill time first ends the reuse window, so a shown ad is never offered
        // again by isInterstitialAdReady; interstitialAd must be non-null from a prior load.
        interstitialFillTime = 0;
        interstitialAd.show();
    }

    /**
     * Nulling the static reference makes isRewardedAdReady false for every instance until a new ad
     * loads.
     */
    private void clearRewarded() {
        if (rewardedAd != null) {
            rewardedAd = null;
        }
    }

    private void clearInterstitial() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    /**
     * Mirrors loadInterstitialAd for rewarded ads, using a full-screen interstitial unit with its
     * own static ad and fill time.
     */
    @Override
    protected void loadRewardedAd() {
        if (Chocolate.isTestModeEnabled()) {
            mPartner.setZoneId(FULLSCREEN_TEST_AD_UNIT_ID);
        }
        if (isRewardedAdReady())  {
            ElmeliaLogger.d(TAG, "loadRewardedAd found in cache");
            MyCriteoListener myCriteoListener = new MyCriteoListener(this, "rewardvideo", false);
            rewardedAd.setCriteoInterstitialAdDisplayListener(myCriteoListener);
            rewardedAd.setCriteoInterstitialAdListener(myCriteoListener);
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoLoaded(this, rewardedAd);
            }
        } else {
            ElmeliaLogger.d(TAG, "loadRewardedAd");
            // The listener is created before the stale ad is cleared; it holds no ad of its own
            // and reads the static field only in callbacks.
            MyCriteoListener myCriteoListener = new MyCriteoListener(this, "rewardvideo", true);
            clearRewarded();
            InterstitialAdUnit interstitialAdUnit = new InterstitialAdUnit(mPartner.getZoneId());
            BidResponse bidResponse = Criteo.getInstance().getBidResponse(interstitialAdUnit);
            if (bidResponse.isBidSuccess()) {
                BidToken bid = bidResponse.getBidToken();
                rewardedAd = new CriteoInterstitial(mContext, interstitialAdUnit);
                rewardedAd.setCriteoInterstitialAdDisplayListener(myCriteoListener);
                rewardedAd.setCriteoInterstitialAdListener(myCriteoListener);
                rewardedAd.loadAd(bid);
            } else {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoFailed(this, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }
        }
    }

    @Override
    protected void showRewardedAd() {
        ElmeliaLogger.d(TAG, "showRewardedAd() ");
        // Same reset as for interstitials: the rewarded ad stops being reported ready once shown.
        rewardedFillTime = 0;
        rewardedAd.show();
    }

    /**
     * Static, so Criteo.init runs at most once per process no matter how many instances call init.
     */
    private static boolean isInitialized = false;

    @Override
    protected void init(Context context, List<Partner> partners) {
        // A non-Activity context returns before the flag is set, so a later instance with an
        // Activity can still initialize.
        if (!(mContext instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) mContext;
        if (isInitialized) return;

        // The flag is set before Criteo.init, so an init that throws CriteoInitException is not
        // tried again.
        isInitialized = true;

        List<AdUnit> adUnits = new ArrayList<>(3);
        // Outside test mode, one ad unit is registered for each inview, interstitial, rewardvideo
        // or preroll partner; other types are skipped.
        if (!isTestModeEnabled()) {
            for (Partner partner : partners) {
                if (partner.getType().equals("inview")) {
                    // Every inview partner is registered with this instance's mLvdoAdSize, not a
                    // size of its own.
                    adUnits.add(new BannerAdUnit(partner.getZoneId(), new AdSize(mLvdoAdSize.getWidth(), mLvdoAdSize.getHeight())));
                } else if (partner.getType().equals("rewardvideo") || partner.getType().equals("interstitial")) {
                    adUnits.add(new InterstitialAdUnit(partner.getZoneId()));
                } else if (partner.getType().equals("preroll")) {
                    // Prerolls are registered as 300x250 banner units.
                    adUnits.add(new BannerAdUnit(partner.getZoneId(), new AdSize(300, 250)));
                }
            }
        } else {
            // Test mode registers the banner test id in two sizes plus the full-screen test unit,
            // which covers both interstitial and rewarded loads.
            BannerAdUnit bannerAdUnit320x50 = new BannerAdUnit(BANNER_TEST_AD_UNIT_ID, new AdSize(320, 50));
            BannerAdUnit bannerAdUnit300x250 = new BannerAdUnit(BANNER_TEST_AD_UNIT_ID, new AdSize(300, 250));
            InterstitialAdUnit interstitialAdUnit = new InterstitialAdUnit(FULLSCREEN_TEST_AD_UNIT_ID);
            adUnits.add(bannerAdUnit300x250);
            adUnits.add(bannerAdUnit320x50);
            adUnits.add(interstitialAdUnit);
        }

        try {
            Criteo.init(activity.getApplication(), CRITEO_PUBLISHER_ID, adUnits);
            ElmeliaLogger.e(TAG, "init success");
        } catch (CriteoInitException e) {
            ChocolateLogger.e(TAG, "init failed", e);
        }
    }

    /**
     * Returns an empty string for a missing partner or type, so the equals checks in
     * isAdReadyToShow cannot throw.
     */
    private String getAdType() {
        if (mPartner != null && mPartner.getType() != null) {
            return mPartner.getType();
        } else {
            return "";
        }
    }

    /**
     * Full-screen types use the static cache checks above; any other type, including an empty one,
     * defers to the superclass.
     */
    @Override
    protected boolean isAdReadyToShow() {
        if (getAdType().equals("interstitial")) {
            return isInterstitialAdReady();
        } else if (getAdType().equals("rewardvideo")) {
            return isRewardedAdReady();
        }
        return super.isAdReadyToShow();
    }

    /**
     * Loads a preroll through CriteoPrerollAd, which needs an Activity; other contexts report
     * INTERNAL_ERROR and return.
     */
    @Override
    protected void loadPreRollAd() {
        if (Chocolate.isTestModeEnabled()) {
            mPartner.setZoneId(BANNER_TEST_AD_UNIT_ID);
        }

        if (!(mContext instanceof Activity)) {
            if (mPrerollVideoListener != null) {
                mPrerollVideoListener.onPrerollAdFailed(this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        // Each call replaces the previous preroll, and clear, pause and resume then act only on
        // the new one.
        prerollAd = new CriteoPrerollAd((Activity) mContext);
        // The skip control is offered after 7000 ms, that is 7 seconds.
        prerollAd.setSkipIn(7000L);
        prerollAd.showMuteButton(true);
        prerollAd.loadAd(new CriteoBannerAdListener() {
            @Override
            public void onAdReceived(View view) {
                ElmeliaLogger.i(TAG, "onAdReceived view: " + view + " type: " + mPartner.getType());
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdLoaded(CriteoMediator.this, prerollAd.getExternalAdView());
                }
            }

            @Override
            public void onAdFailedToReceive(CriteoErrorCode criteoErrorCode) {
                ElmeliaLogger.i(TAG, "onAdFailedToReceive criteoErrorCode: " + criteoErrorCode + "  type: " + mPartner.getType());
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdFailed(CriteoMediator.this, prerollAd.getExternalAdView(), LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onAdLeftApplication() {
                ElmeliaLogger.d(TAG, "onAdLeftApplication: " + mPartner.getType());
            }

            @Override
            public void onAdClicked() {
                ElmeliaLogger.d(TAG, "onAdClicked: " + mPartner.getType());
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdClicked(CriteoMediator.this, prerollAd.getExternalAdView());
                }
            }

            @Override
            public void onAdOpened() {
                ElmeliaLogger.d(TAG, "onAdOpened: " + mPartner.getType());
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdShown(CriteoMediator.this, prerollAd.getExternalAdView());
                }
            }

            // Closing the preroll is reported as completion.
            @Override
            public void onAdClosed() {
                ElmeliaLogger.d(TAG, "onAdReceived: " + mPartner.getType());
                if (mPrerollVideoListener != null) {
                    mPrerollVideoListener.onPrerollAdCompleted(CriteoMediator.this, prerollAd.getExternalAdView());
                }
            }
        }, mPartner.getZoneId());
    }

    /**
     * prerollAd must already have been set by loadPreRollAd; the container argument may be null,
     * in which case the ad is shown without being attached to it.
     */
    @Override
    protected void showPreRollAd(PreRollVideoAd preRollvideoAd) {
        // The container is emptied first, so the preroll view is its only child.
        if (preRollvideoAd != null) {
            preRollvideoAd.removeAllViews();
            preRollvideoAd.addView(prerollAd.getExternalAdView());
        }

        prerollAd.showAd();

        if (mPrerollVideoListener != null) {
            mPrerollVideoListener.onPrerollAdShown(this, prerollAd.getExternalAdView());
        }
    }

    /**
     * Reports API level 19 as the lowest Android version this mediator accepts.
     */
    @Override
    protected int minSDKIntVersion() {
        return 19;
    }
}
