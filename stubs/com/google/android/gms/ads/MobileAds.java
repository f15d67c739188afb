/* Stand-in for Google Mobile Ads' MobileAds (play-services-ads is not served by the registry):
   only the members TuneKast3 calls. Initialising contacts nothing. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }

    /** One rewarded video ad per process, as the SDK hands out. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return rewardedVideoAd;
    }
}
