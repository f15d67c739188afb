/* Stand-in for the Amazon Mobile Ads SDK's InterstitialAd (not served by the registry): only the
   members TuneKast3 calls. Loads nothing from the net: loadAd answers onAdLoaded on the main
   thread when the app key is set (AdRegistration), else onAdFailedToLoad; showAd() shows
   nothing and answers onAdDismissed. */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean ready;
    private boolean showing;

    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (loading || showing) {
            return false;
        }
        loading = true;
        final String error = AdRegistration.checkRequest();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                ready = error == null;
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdLoaded(InterstitialAd.this, new AdProperties());
                } else {
                    listener.onAdFailedToLoad(InterstitialAd.this, new AdError(error));
                }
            }
        });
        return true;
    }

    /**
     * Unlike the Amazon SDK, whose showAd opens a full-screen interstitial, this stub shows
     * nothing and reports dismissal on the next main-thread turn.
     */
    public boolean showAd() {
        if (!ready || showing) {
            return false;
        }
        ready = false;
        showing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showing = false;
                if (listener != null) {
                    listener.onAdDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }
}
