package com.elmelia.ads.lw;

import android.content.Context;

/**
 * Public facade: every instance method delegates to the one InternalBannerAd created in the
 * constructor.
 */
public class LVDOBannerAd {

    final private InternalBannerAd internalBannerAd;

    /**
     * Create a new ad view to display in-app ads.
     *
     * @param context  The application or activity context.
     * @param adSize   The size of the ad to display.
     * @param listener Optional listener for ad events.
     */
    public LVDOBannerAd(Context context, LVDOAdSize adSize, LVDOBannerAdListener listener) {
        internalBannerAd = new InternalBannerAd(context, adSize, listener);
    }

    /**
     * Returns the number of cached banner partner views.
     */
    @Deprecated
    public static int getNumPrefetchedAds() {
        // Counts the entries in the static partner view cache shared by all banners, not ads held
        // by this instance.
        return LVDOBannerPartnerHelper.getNumPartners();
    }

    /**
     * Clears the cached banner partner views.
     */
    @Deprecated
    public static void clearPrefetchCache() {
        // Static, so this empties the cache for every banner at once.
        LVDOBannerPartnerHelper.clear();
    }

    /**
     * Request a new ad for this ad view. The result of this method is
     * asynchronous. Any listeners attached to this BannerAd will be called
     * with the results of the load attempt.
     *
     * @param adRequest The request settings for this ad.
     */
    public void loadAd(LVDOAdRequest adRequest) {
        internalBannerAd.loadAd(adRequest);
    }

    /**
     * Destroys the underlying ad view.
     */
    public void destroyView() {
        internalBannerAd.destroy();
    }

    /**
     * Return the name of partner that won the bid . The result is
     * only available after loading the ad with loadAd() and it's successful .
     */
    public String getWinningPartnerName() {
        return internalBannerAd.getWinningPartnerName();
    }

    /**
     * Return the Auction id of the winning bidder request. The result is
     * only available after loading the ad with loadAd()
     */
    public String getWinningAuctionId() {
        return internalBannerAd.getWinningAuctionId();
    }

    /**
     * Returns true if the banner ad is ready to be shown.
     */
    public boolean isReady() {
        return internalBannerAd.isReady();
    }

    /**
     * Package-private hook; the counter lives in InternalBannerAd statically, so it is shared
     * across all banners.
     */
    static void decrementConcurrentRequestCount() {
        InternalBannerAd.decrementConcurrentRequestCount();
    }

    /**
     * Package-private so only SDK code can mark a banner as a prefetch.
     */
    void setPrefetch(boolean prefetch) {
        internalBannerAd.setPrefetch(prefetch);
    }

    /**
     * Forward the host's lifecycle pause and resume here.
     */
    public void onPause() {
        internalBannerAd.onPause();
    }

    public void onResume() {
        internalBannerAd.onResume();
    }
}
