/* Stand-in for the LVDO/Chocolate ad SDK's GoogleDummyInterstitialAdListener (missing from the
   first commit): the listener of a Google interstitial prefetch, which only logs. */
package com.elmelia.ads.lw;

import com.google.android.gms.ads.AdListener;

class GoogleDummyInterstitialAdListener extends AdListener {

    private static final String TAG = "GoogleDummyInterstitial";

    @Override
    public void onAdLoaded() {
        ElmeliaLogger.d(TAG, "prefetch onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        ElmeliaLogger.d(TAG, "prefetch onAdFailedToLoad: " + errorCode);
    }
}
