/* Stand-in for the LVDO/Chocolate ad SDK's AmazonDummyListener (missing from the first commit):
   the listener of an Amazon prefetch; onDone() runs once the load ended, loaded or not. */
package com.elmelia.ads.lw;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;

class AmazonDummyListener implements AdListener {

    private static final String TAG = "AmazonDummyListener";

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        ElmeliaLogger.d(TAG, "prefetch onAdLoaded");
        onDone();
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        ElmeliaLogger.d(TAG, "prefetch onAdFailedToLoad: " + (error == null ? null : error.getMessage()));
        onDone();
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }

    void onDone() {
    }
}
