package com.elmelia.ads.lw;

import android.view.View;

/**
 * Listener for banner ad events.
 */
public interface LVDOBannerAdListener {

    /**
     * Callback to be called when an ad is loaded.
     */
    void onBannerAdLoaded(View banner);

    /**
     * Callback to be called when an ad fails to load.
     */
    void onBannerAdFailed(View banner, LVDOConstants.LVDOErrorCode error);

    /**
     * Callback to be called when an ad is clicked.
     */
    void onBannerAdClicked(View banner);

    /**
     * Callback to be called when the ad has been dismissed, returning
     * control to the app.
     */
    void onBannerAdClosed(View banner);

}
