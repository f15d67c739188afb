/* Stand-in for the Triton Digital mobile SDK's BannerView (not served by the registry): only the
   members TuneKast3 calls. A plain view: showAd reports onBannerLoaded (onBannerError for no ad),
   clearBanner reports onBannerCleared. */
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerLoaded(BannerView view);

        void onBannerError(BannerView view, int errorCode);

        void onBannerCleared(BannerView view);
    }

    private static final int ERROR_NO_AD = 1;

    private BannerListener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    // Banner size in dp.
    public void setBannerSize(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(width * density));
        setMinimumHeight(Math.round(height * density));
    }

    public void showAd(Bundle ad) {
        if (listener == null) {
            return;
        }
        if (ad == null) {
            listener.onBannerError(this, ERROR_NO_AD);
        } else {
            listener.onBannerLoaded(this);
        }
    }

    public void clearBanner() {
        if (listener != null) {
            listener.onBannerCleared(this);
        }
    }

    // Nothing plays in the plain view to pause or resume.
    public void onPause() {
    }

    public void onResume() {
    }
}
