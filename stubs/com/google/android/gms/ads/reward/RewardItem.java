/* Stand-in for Google Mobile Ads' RewardItem (play-services-ads is not served by the registry):
   only the members TuneKast3 uses. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
