/* Stand-in for the LVDO/Chocolate ad SDK's GoogleDummyRewardedAdListener (missing from the first
   commit): the listener of a Google rewarded video prefetch, which only logs. */
package com.elmelia.ads.lw;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class GoogleDummyRewardedAdListener implements RewardedVideoAdListener {

    private static final String TAG = "GoogleDummyRewarded";

    @Override
    public void onRewardedVideoAdLoaded() {
        ElmeliaLogger.d(TAG, "prefetch onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewarded(RewardItem reward) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        ElmeliaLogger.d(TAG, "prefetch onRewardedVideoAdFailedToLoad: " + errorCode);
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
