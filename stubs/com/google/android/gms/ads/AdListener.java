/* Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served by the registry):
   only the callbacks TuneKast3 overrides. The stand-in ads call them as the real SDK does. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdImpression() {}
    public void onAdLeftApplication() {}
    public void onAdClosed() {}
}
