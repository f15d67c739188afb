/* Stand-in for the LVDO/Chocolate ad SDK's Mediator (missing from the first commit): the base of
   the partner mediators (GoogleMediator, AmazonMediator, CriteoMediator, AppLovinMediator).
   MediationManager creates one per partner network of a waterfall, sets its listeners, size and
   request, and calls the load/show method for the ad type; the mediator answers through the
   Mediation*Listener it was given. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class Mediator {

    private static final String TAG = "Mediator";

    /** Higher floor first; partners with the same floor keep their configuration order. */
    static final Comparator<Partner> partnerComparator = new Comparator<Partner>() {
        @Override
        public int compare(Partner a, Partner b) {
            return Float.compare(b.getFloor(), a.getFloor());
        }
    };

    protected Partner mPartner;
    protected final Context mContext;
    /** The banner size asked for; 300x250 (the pre-roll size) until the manager sets one. */
    protected LVDOAdSize mLvdoAdSize = LVDOAdSize.MEDIUM_RECTANGLE;
    protected LVDOAdRequest mLvdoAdRequest;
    protected MediationBannerListener mBannerListener;
    protected MediationInterstitialListener mInterstitialListener;
    protected MediationRewardVideoListener mMediationRewardVideoListener;
    protected MediationPrerollVideoListener mPrerollVideoListener;
    /** When the current request started, for the no-fill tracker's timing. */
    protected long startTime;

    /** The auction (load) this mediator takes part in. */
    String mAuctionId;
    /** Set by the manager when this mediator's ad loaded, cleared when it is shown. */
    boolean mAdLoaded;
    private View mAdContainer;
    private boolean mPrefetch;
    /** The other ad units of this partner in the same waterfall, tried after mPartner fails. */
    private final LinkedList<Partner> relatedPartners = new LinkedList<Partner>();

    public Mediator(Partner partner, Context context) {
        mPartner = partner;
        mContext = context;
        mLvdoAdRequest = Chocolate.getAdRequest();
    }

    protected abstract void showBannerAd();

    protected abstract void showNativeAd();

    protected abstract void showPushdownAd();

    protected abstract void loadInterstitialAd();

    protected abstract void showInterstitialAd();

    protected abstract void loadRewardedAd();

    protected abstract void showRewardedAd();

    protected void loadPreRollAd() {
        if (mPrerollVideoListener != null) {
            mPrerollVideoListener.onPrerollAdFailed(this, getView(), LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
        }
    }

    protected void showPreRollAd(PreRollVideoAd preRollVideoAd) {
        if (mPrerollVideoListener != null) {
            mPrerollVideoListener.onPrerollAdShownError(this, getView(), LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    /** Called once per partner network by Chocolate.init with all its partners. */
    protected void init(Context context, List<Partner> partners) {
    }

    /** Called once per partner network by Chocolate.init, after init. */
    protected void nativePrefetch(Context context, List<Partner> partners) {
    }

    protected void clear() {
    }

    protected void resume() {
    }

    protected void pause() {
    }

    protected boolean isConcurrentRequestAllowed(String adType) {
        return true;
    }

    boolean isBannerSupported() {
        return false;
    }

    protected boolean isAdReadyToShow() {
        return mAdLoaded;
    }

    protected int minSDKIntVersion() {
        return 16;
    }

    /** Whether the partner handles GDPR consent itself. */
    protected boolean isGDPRReady() {
        return false;
    }

    protected boolean isAutoCloseSupported() {
        return false;
    }

    /** Close the ad by itself once it completed: the partner's configuration asks and the mediator can. */
    protected boolean isAutoClose() {
        return mPartner != null && mPartner.isAutoClose() && isAutoCloseSupported();
    }

    protected boolean isTestModeEnabled() {
        return Chocolate.isTestModeEnabled();
    }

    protected boolean isPrefetch() {
        return mPrefetch;
    }

    void setPrefetch(boolean prefetch) {
        mPrefetch = prefetch;
    }

    /** The view the ad is shown in (the PreRollVideoAd of a pre-roll), if any. */
    protected View getView() {
        return mAdContainer;
    }

    void setAdContainer(View container) {
        mAdContainer = container;
    }

    LinkedList<Partner> getRelatedPartners() {
        return relatedPartners;
    }

    /** Stores a no-fill event of the partner's ad unit for the tracking job, when tracking is configured. */
    void sendNoFillTracker(Context context, Mediator mediator, Partner partner, int elapsedMillis) {
        String trackingUrl = Chocolate.getTrackingUrl();
        if (TextUtils.isEmpty(trackingUrl) || partner == null) {
            return;
        }
        try {
            String url = Uri.parse(trackingUrl).buildUpon()
                    .appendQueryParameter("event", "nofill")
                    .appendQueryParameter("auction_id", mediator.mAuctionId)
                    .appendQueryParameter("partner", partner.getPartnerName())
                    .appendQueryParameter("partner_id", partner.getPartnerId())
                    .appendQueryParameter("ad_network_id", partner.getAdNetworkId())
                    .appendQueryParameter("ad_unit_id", partner.getAdUnitId())
                    .appendQueryParameter("type", partner.getType())
                    .appendQueryParameter("time", String.valueOf(elapsedMillis))
                    .build().toString();
            TrackingStore.getInstance(context).addRequest(mediator.mAuctionId, url);
            TrackingManager.enqueueWork(context);
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "sendNoFillTracker failed", t);
        }
    }
}
