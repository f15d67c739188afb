/* Stand-in for the Amazon Mobile Ads SDK's AdLayout (not served by the registry): only the
   members TuneKast3 calls. A plain view that loads nothing from the net: loadAd answers
   onAdLoaded on the main thread when the app key is set (AdRegistration), else
   onAdFailedToLoad. */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (loading) {
            return false;
        }
        loading = true;
        final String error = AdRegistration.checkRequest();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
                } else {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError(error));
                }
            }
        });
        return true;
    }
}
