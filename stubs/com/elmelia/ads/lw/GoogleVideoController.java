/* Stand-in for the LVDO/Chocolate ad SDK's GoogleVideoController (missing from the first
   commit), which plays a VAST pre-roll from Google's ad tag URL (its player, Google's IMA SDK,
   is not served either). A plain view that loads nothing from the net: once it has a listener it
   answers loaded for an ad tag URL, failed (NO_FILL) without one; startToPlayAd answers started,
   then completed, on the main thread. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

class GoogleVideoController extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUrl;
    private GooglePrerollAdListener listener;
    private boolean loaded;

    GoogleVideoController(Context context, String adUrl) {
        super(context);
        this.adUrl = adUrl;
    }

    void setAdListener(GooglePrerollAdListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(adUrl);
                if (GoogleVideoController.this.listener == null) {
                    return;
                }
                if (loaded) {
                    GoogleVideoController.this.listener.onAdLoaded(GoogleVideoController.this);
                } else {
                    GoogleVideoController.this.listener.onAdFailed(GoogleVideoController.this,
                            LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }
        });
    }

    void startToPlayAd() {
        if (listener == null) {
            return;
        }
        if (!loaded) {
            listener.onAdError(this, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
            return;
        }
        loaded = false;
        listener.onAdStarted(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdCompleted(GoogleVideoController.this);
                }
            }
        });
    }
}
