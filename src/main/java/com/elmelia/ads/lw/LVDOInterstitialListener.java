package com.elmelia.ads.lw;

/**
 * Implemented by the app. Each callback receives the LVDOInterstitialAd that raised it, so one
 * listener can serve several ads.
 */
public interface LVDOInterstitialListener {

    /**
     * Callback to be called when an interstitial has been loaded and is ready.
     */
    void onInterstitialLoaded(LVDOInterstitialAd ad);

    /**
     * Callback to be called when the interstitial failed to load.
     *
     * @param error The error code for the failed ad state.
     */
    void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode error);
    
    /**
     * Callback to be called when an interstitial is shown.
     */
    void onInterstitialShown(LVDOInterstitialAd ad);

    /**
     * Callback to be called when an interstitial is clicked.
     */
    void onInterstitialClicked(LVDOInterstitialAd ad);

    /**
     * Callback to be called when an interstitial ad is dismissed.
     */
    void onInterstitialDismissed(LVDOInterstitialAd ad);

}
