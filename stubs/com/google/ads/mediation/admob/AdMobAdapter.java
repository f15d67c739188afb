/* Stand-in for Google Mobile Ads' AdMobAdapter (play-services-ads is not served by the registry):
   the class that keys AdMob's network extras in an AdRequest. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
