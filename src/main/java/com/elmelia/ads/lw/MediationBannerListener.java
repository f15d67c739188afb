package com.elmelia.ads.lw;

import android.view.View;

/**
 * Internal counterpart of LVDOBannerAdListener; each callback also passes the Mediator that
 * produced the view.
 */
public interface MediationBannerListener {

    /**
     * Callback to be called when an ad is loaded.
     */
    void onBannerAdLoaded(Mediator m, View view);

    /**
     * Callback to be called when an ad fails to load.
     */
    void onBannerAdFailed(Mediator m, View view, LVDOConstants.LVDOErrorCode error);

    /**
     * Callback to be called when an ad is clicked.
     */
    void onBannerAdClicked(Mediator m, View view);

    /**
     * Callback to be called when the ad has been dismissed, returning
     * control to the app.
     */
    void onBannerAdClosed(Mediator m, View view);

}
