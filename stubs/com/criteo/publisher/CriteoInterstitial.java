/* Stand-in for the Criteo Publisher SDK's CriteoInterstitial (not served by the registry): only
   the members TuneKast3 calls. Loads nothing from the net: loadAd answers onAdReceived and
   onAdReadyToDisplay on the main thread for a bid's token, else onAdFailedToReceive(NO_FILL);
   show() shows nothing and answers onAdOpened, then onAdClosed. */
package com.criteo.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.criteo.publisher.model.InterstitialAdUnit;

public class CriteoInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CriteoInterstitialAdListener adListener;
    private CriteoInterstitialAdDisplayListener displayListener;
    private boolean loaded;

    public CriteoInterstitial(Context context, InterstitialAdUnit adUnit) {
    }

    public void setCriteoInterstitialAdListener(CriteoInterstitialAdListener listener) {
        this.adListener = listener;
    }

    public void setCriteoInterstitialAdDisplayListener(CriteoInterstitialAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void loadAd(final BidToken bidToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = bidToken != null;
                if (adListener != null) {
                    if (loaded) {
                        adListener.onAdReceived();
                    } else {
                        adListener.onAdFailedToReceive(CriteoErrorCode.ERROR_CODE_NO_FILL);
                    }
                }
                if (loaded && displayListener != null) {
                    displayListener.onAdReadyToDisplay();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            if (displayListener != null) {
                displayListener.onAdFailedToDisplay(CriteoErrorCode.ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }
        loaded = false;
        final CriteoInterstitialAdListener listener = adListener;
        if (listener == null) {
            return;
        }
        listener.onAdOpened();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }
}
