package com.elmelia.ads.lw;

/**
 * Ad objects are typed Object rather than View, so callbacks may carry non-View partner objects. m
 * identifies the partner that raised the event.
 */
public interface MediationInterstitialListener {

    /**
     * Callback to be called when an interstitial has been loaded and is ready.
     */
    void onInterstitialLoaded(Mediator m, Object view);

    /**
     * Callback to be called when the interstitial failed to load.
     *
     * @param error The error code for the failed ad state.
     */
    void onInterstitialFailed(Mediator m, Object mraidView, LVDOConstants.LVDOErrorCode error);

    /**
     * Callback to be called when an interstitial is shown.
     */
    void onInterstitialShown(Mediator m, Object view);

    /**
     * Callback to be called when an interstitial is clicked.
     */
    void onInterstitialClicked(Mediator m, Object view);

    /**
     * Callback to be called when an interstitial ad is dismissed.
     */
    void onInterstitialDismissed(Mediator m, Object view);

}
