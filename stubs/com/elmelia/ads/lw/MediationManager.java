/* Stand-in for the LVDO/Chocolate ad SDK's MediationManager (missing from the first commit): runs
   one ad type's waterfall. The configured partners of the type are sorted by
   Mediator.partnerComparator and grouped by partner name (the first of a name is the mediator's
   partner, the others its related partners); the mediators are asked in that order, skipping one
   whose partner already has a request of this type in progress (MediationStateManager) unless it
   allows concurrent requests. A failure stores a no-fill tracker and goes on to the next
   mediator; the first that loads wins; when none is left the owner hears the last error. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class MediationManager implements MediationBannerListener, MediationInterstitialListener,
        MediationRewardVideoListener, MediationPrerollVideoListener {

    static final String INVIEW = "inview";
    static final String INTERSTITIAL = "interstitial";
    static final String REWARDED = "rewardvideo";
    static final String PREROLL = "preroll";

    private static final String TAG = "MediationManager";

    /** What the ad object owning a manager hears. */
    abstract static class Callback {
        void onAdLoaded(Mediator m, Object ad) {
        }

        void onAdFailed(LVDOConstants.LVDOErrorCode error) {
        }

        void onAdShown(Mediator m) {
        }

        void onAdShownError(Mediator m, LVDOConstants.LVDOErrorCode error) {
        }

        void onAdClicked(Mediator m) {
        }

        void onAdCompleted(Mediator m) {
        }

        void onAdDismissed(Mediator m) {
        }
    }

    private final Context context;
    private final String adType;
    private final LVDOAdSize adSize;
    private Callback callback;
    private View adContainer;
    private boolean prefetch;
    private String skipPartnerName;

    private List<Mediator> mediators = new ArrayList<Mediator>();
    private int index;
    private Mediator current;
    private Mediator winner;
    private String auctionId;

    MediationManager(Context context, String adType, LVDOAdSize adSize, Callback callback) {
        this.context = context;
        this.adType = adType;
        this.adSize = adSize;
        this.callback = callback;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The view a pre-roll is shown in. */
    void setAdContainer(View adContainer) {
        this.adContainer = adContainer;
    }

    void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    /** A partner left out of the next waterfall. */
    void setSkipPartnerName(String skipPartnerName) {
        this.skipPartnerName = skipPartnerName;
    }

    String getAdType() {
        return adType;
    }

    String getAuctionId() {
        return auctionId;
    }

    String getWinningPartnerName() {
        return winner == null ? null : MediatorHelper.getPartnerName(winner);
    }

    boolean isLoaded() {
        return winner != null && winner.isAdReadyToShow();
    }

    static Mediator createMediator(Partner partner, Context context) {
        LVDOConstants.PARTNER name;
        try {
            name = LVDOConstants.PARTNER.valueOf(partner.getPartnerName().toUpperCase(Locale.US));
        } catch (RuntimeException unknown) {
            ChocolateLogger.w(TAG, "no mediator for partner " + partner.getPartnerName());
            return null;
        }
        switch (name) {
            case GOOGLE:
                return new GoogleMediator(partner, context);
            case AMAZON:
                return new AmazonMediator(partner, context);
            case CRITEO:
                return new CriteoMediator(partner, context);
            case APPLOVIN:
                return new AppLovinMediator(partner, context);
            default:
                return null;
        }
    }

    void loadAd(LVDOAdRequest request) {
        destroyMediators();
        auctionId = UUID.randomUUID().toString();
        if (!Chocolate.isInitialized()) {
            ChocolateLogger.e(TAG, "loadAd " + adType, new InitNotCalledException("<api key>"));
            fail(LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
            return;
        }

        List<Partner> partners = new ArrayList<Partner>();
        for (Partner partner : Chocolate.getPartners()) {
            if (adType.equals(partner.getType()) && !partner.getPartnerName().equals(skipPartnerName)) {
                partners.add(partner);
            }
        }
        skipPartnerName = null;
        Collections.sort(partners, Mediator.partnerComparator);

        for (Map.Entry<String, List<Partner>> entry : Chocolate.partnersByName(partners).entrySet()) {
            List<Partner> group = entry.getValue();
            Mediator m = createMediator(group.get(0), context);
            if (m == null || Build.VERSION.SDK_INT < m.minSDKIntVersion()) {
                continue;
            }
            m.getRelatedPartners().addAll(group.subList(1, group.size()));
            if (adSize != null) {
                m.mLvdoAdSize = adSize;
            }
            if (request != null) {
                m.mLvdoAdRequest = request;
            }
            m.mAuctionId = auctionId;
            m.setPrefetch(prefetch);
            m.setAdContainer(adContainer);
            m.mBannerListener = this;
            m.mInterstitialListener = this;
            m.mMediationRewardVideoListener = this;
            m.mPrerollVideoListener = this;
            if (INVIEW.equals(adType) && !m.isBannerSupported()) {
                continue;
            }
            mediators.add(m);
        }
        ChocolateLogger.d(TAG, "loadAd " + adType + " auction " + auctionId + " mediators: " + mediators.size());
        index = -1;
        next(LVDOConstants.LVDOErrorCode.NO_FILL);
    }

    private void next(LVDOConstants.LVDOErrorCode lastError) {
        while (++index < mediators.size()) {
            Mediator m = mediators.get(index);
            String name = MediatorHelper.getPartnerName(m);
            if (MediationStateManager.isAdRequestInProgress(name, adType) && !m.isConcurrentRequestAllowed(adType)) {
                ChocolateLogger.d(TAG, "skip " + name + ": a " + adType + " request is in progress");
                continue;
            }
            current = m;
            MediationStateManager.setAdRequestInProgress(name, adType, true);
            m.startTime = System.currentTimeMillis();
            ChocolateLogger.d(TAG, "request " + adType + " from " + name);
            try {
                request(m);
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "request to " + name + " failed", t);
                if (current == m) {
                    loadFailed(m, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
            return;
        }
        current = null;
        fail(lastError);
    }

    private void request(Mediator m) {
        if (INVIEW.equals(adType)) {
            m.showBannerAd();
        } else if (INTERSTITIAL.equals(adType)) {
            m.loadInterstitialAd();
        } else if (REWARDED.equals(adType)) {
            m.loadRewardedAd();
        } else if (PREROLL.equals(adType)) {
            m.loadPreRollAd();
        } else {
            loadFailed(m, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
        }
    }

    private void fail(LVDOConstants.LVDOErrorCode error) {
        ChocolateLogger.d(TAG, "no " + adType + " ad: " + error);
        if (callback != null) {
            callback.onAdFailed(error);
        }
    }

    private void loaded(Mediator m, Object ad) {
        if (m != current) {
            ChocolateLogger.d(TAG, "ignored load of " + MediatorHelper.getPartnerName(m) + ": not asked now");
            return;
        }
        MediationStateManager.setAdRequestInProgress(MediatorHelper.getPartnerName(m), adType, false);
        current = null;
        winner = m;
        m.mAdLoaded = true;
        ChocolateLogger.d(TAG, adType + " won by " + MediatorHelper.getPartnerName(m));
        if (callback != null) {
            callback.onAdLoaded(m, ad);
        }
    }

    private void loadFailed(Mediator m, LVDOConstants.LVDOErrorCode error) {
        if (m == current) {
            MediationStateManager.setAdRequestInProgress(MediatorHelper.getPartnerName(m), adType, false);
            m.sendNoFillTracker(context, m, m.mPartner, (int) (System.currentTimeMillis() - m.startTime));
            current = null;
            next(error);
        } else if (m == winner) {
            shownError(m, error);
        }
    }

    private void shownError(Mediator m, LVDOConstants.LVDOErrorCode error) {
        if (m == winner) {
            m.mAdLoaded = false;
            if (callback != null) {
                callback.onAdShownError(m, error);
            }
        }
    }

    /** Shows the winning ad; a pre-roll in the container. */
    void show() {
        Mediator m = winner;
        if (m == null || !m.isAdReadyToShow()) {
            if (callback != null) {
                callback.onAdShownError(m, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
            }
            return;
        }
        m.mAdLoaded = false;
        if (INTERSTITIAL.equals(adType)) {
            m.showInterstitialAd();
        } else if (REWARDED.equals(adType)) {
            m.showRewardedAd();
        } else if (PREROLL.equals(adType)) {
            m.showPreRollAd(adContainer instanceof PreRollVideoAd ? (PreRollVideoAd) adContainer : null);
        }
    }

    void pause() {
        Mediator m = winner != null ? winner : current;
        if (m != null) {
            m.pause();
        }
    }

    void resume() {
        Mediator m = winner != null ? winner : current;
        if (m != null) {
            m.resume();
        }
    }

    void destroy() {
        callback = null;
        destroyMediators();
    }

    private void destroyMediators() {
        MediationStateManager.clearAdRequestInProgress(mediators, adType);
        for (Mediator m : mediators) {
            try {
                m.clear();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "clear failed", t);
            }
        }
        mediators = new ArrayList<Mediator>();
        current = null;
        winner = null;
    }

    private void shown(Mediator m) {
        if (m == winner && callback != null) {
            callback.onAdShown(m);
        }
    }

    private void clicked(Mediator m) {
        if (m == winner && callback != null) {
            callback.onAdClicked(m);
        }
    }

    private void completed(Mediator m) {
        if (m == winner && callback != null) {
            callback.onAdCompleted(m);
        }
    }

    private void dismissed(Mediator m) {
        if (m == winner && callback != null) {
            callback.onAdDismissed(m);
        }
    }

    // MediationBannerListener

    @Override
    public void onBannerAdLoaded(Mediator m, View view) {
        loaded(m, view);
    }

    @Override
    public void onBannerAdFailed(Mediator m, View view, LVDOConstants.LVDOErrorCode error) {
        loadFailed(m, error);
    }

    @Override
    public void onBannerAdClicked(Mediator m, View view) {
        clicked(m);
    }

    @Override
    public void onBannerAdClosed(Mediator m, View view) {
        dismissed(m);
    }

    // MediationInterstitialListener

    @Override
    public void onInterstitialLoaded(Mediator m, Object view) {
        loaded(m, view);
    }

    @Override
    public void onInterstitialFailed(Mediator m, Object mraidView, LVDOConstants.LVDOErrorCode error) {
        loadFailed(m, error);
    }

    @Override
    public void onInterstitialShown(Mediator m, Object view) {
        shown(m);
    }

    @Override
    public void onInterstitialClicked(Mediator m, Object view) {
        clicked(m);
    }

    @Override
    public void onInterstitialDismissed(Mediator m, Object view) {
        dismissed(m);
    }

    // MediationRewardVideoListener

    @Override
    public void onRewardedVideoLoaded(Mediator m, Object rewardVideo) {
        loaded(m, rewardVideo);
    }

    @Override
    public void onRewardedVideoFailed(Mediator m, Object rewardVideo, LVDOConstants.LVDOErrorCode error) {
        loadFailed(m, error);
    }

    @Override
    public void onRewardedVideoShown(Mediator m, Object rewardVideo) {
        shown(m);
    }

    @Override
    public void onRewardedVideoCompleted(Mediator m, Object rewardVideo) {
        completed(m);
    }

    @Override
    public void onRewardedVideoShownError(Mediator m, Object rewardVideo, LVDOConstants.LVDOErrorCode error) {
        shownError(m, error);
    }

    @Override
    public void onRewardedVideoDismissed(Mediator m, Object rewardVideo) {
        dismissed(m);
    }

    // MediationPrerollVideoListener

    @Override
    public void onPrerollAdLoaded(Mediator m, View view) {
        loaded(m, view);
    }

    @Override
    public void onPrerollAdFailed(Mediator m, View view, LVDOConstants.LVDOErrorCode error) {
        loadFailed(m, error);
    }

    @Override
    public void onPrerollAdShown(Mediator m, View view) {
        shown(m);
    }

    @Override
    public void onPrerollAdShownError(Mediator m, View view, LVDOConstants.LVDOErrorCode error) {
        shownError(m, error);
    }

    @Override
    public void onPrerollAdClicked(Mediator m, View view) {
        clicked(m);
    }

    @Override
    public void onPrerollAdCompleted(Mediator m, View view) {
        completed(m);
    }
}
