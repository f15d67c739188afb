/*
 * Host activity that ad requests use to queue work and request interstitial ads.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

public interface WithInterstitialRequest {
    public Activity asActivity();
    public void addAdRequest(Runnable runnable);
    public void requestAdInterstitial(String state, String county);
}
