package com.elmelia.ads.lw;

import android.content.Context;

import java.util.List;

/**
 * LVDORewardedAd - Public API for developers
 */

public class LVDORewardedAd {

    private static final String TAG = "LVDORewardedAd";
    private final InternalRewardedAd internalRewardedAd;



    public LVDORewardedAd(Context ctx, RewardedAdListener listener) {
        // The internal ad receives this public wrapper as well as the listener.
        internalRewardedAd = new InternalRewardedAd(ctx, listener, this);
    }

    /**
     * @deprecated, use  {@link #LVDORewardedAd(Context,RewardedAdListener )} instead
     */
    @Deprecated
    public LVDORewardedAd(Context context, String adUnitId, RewardedAdListener listener) {
        // adUnitId is ignored; only context and listener are kept.
        this(context, listener);
    }

    public void loadAd(LVDOAdRequest adRequest) {
        internalRewardedAd.loadAd(adRequest);
    }

    /**
     * @param media         - mandatory
     * @param audienceid    - mandatory
     */
    public void showRewardAd(String media, String audienceid, String rewardDetails, String optionalparam) throws IllegalArgumentException {
        internalRewardedAd.show(media, audienceid, rewardDetails, optionalparam);
    }

    /**
     * If you are using @{@link Activity} lifecycle to load the ad then you can call it from your @{@link Activity#onResume()} method.
     * If you want to load it from somewhere else , you should call onResume if needed.
     */
    public void onResume() {
        internalRewardedAd.onResume();
    }

    public void onPause() {
        internalRewardedAd.onPause();
    }

    /**
     * @return winning partner name will return once your request is successful
     */
    public String getWinningPartnerName() {
        return internalRewardedAd.getWinningPartnerName();
    }

    /**
     * @return boolean for a loaded state of Ad
     */
    public boolean isReady() {
        return internalRewardedAd.isReady();
    }

    /**
     * Destroys the underlying ad view.
     */
    public void destroyView() {
        internalRewardedAd.destroy();
    }

    /**
     * Static: clears the rewarded prefetch cache for every instance, not just this one.
     */
    public static void clearPrefetchCache() {
        InternalRewardedAd.clearPrefetchCache();
    }


    /**
     * Package-private accessors let SDK code read or replace the mediation manager held by the
     * internal ad.
     */
    MediationManager getMediationManager() {
        return internalRewardedAd.getMediationManager();
    }


    void setMediationManager(MediationManager mediationManager) {
        internalRewardedAd.setMediationManager(mediationManager);
    }


    void setAdExpiry() {
        internalRewardedAd.setAdExpiry();
    }

    long getAdExpiry() {
        return internalRewardedAd.getAdExpiry();
    }


    List<String> getRewardDetails() {
        return internalRewardedAd.getRewardDetails();
    }


    /**
     * Static, so the skipped partner name applies to all rewarded ads.
     */
    static void setSkipPartnerName(String key) {
        InternalRewardedAd.setSkipPartnerName(key);
    }

    /**
     * Package-private prefetch path; the public prefetch below does nothing.
     */
    static void internalPrefetch(Context context, LVDOAdRequest request, PrefetchListener listener) {
        InternalRewardedAd.prefetch(context, request, listener);
    }

    /**
     * Deprecated no-op: every argument is ignored and nothing is fetched.
     */
    @Deprecated
    public static void prefetch(Context context, String adUnitId, LVDOAdRequest adRequest) {
        //DO NOTHING
    }

}
