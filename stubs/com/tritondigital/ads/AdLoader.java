/* Stand-in for the Triton Digital mobile SDK's AdLoader (not served by the registry): only the
   members TuneKast3 calls. Loads nothing from the net: load answers on the main thread, onAdLoaded
   with an ad holding no data for an ad URL, onAdLoadingError for an empty one; cancel drops an
   answer still pending. */
package com.tritondigital.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AdLoader {

    public interface AdLoaderListener {
        void onAdLoaded(AdLoader adLoader, Bundle ad);

        void onAdLoadingError(AdLoader adLoader, int errorCode);
    }

    private static final int ERROR_NO_AD_URL = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdLoaderListener listener;

    public void setListener(AdLoaderListener listener) {
        this.listener = listener;
    }

    public void load(final String adUrl) {
        cancel();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUrl)) {
                    listener.onAdLoadingError(AdLoader.this, ERROR_NO_AD_URL);
                } else {
                    listener.onAdLoaded(AdLoader.this, new Bundle());
                }
            }
        });
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
