/* Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog (not served by the registry): only
   the members the LVDO SDK's AppLovinMediator calls. Shows nothing: showAndRender answers
   adDisplayed and videoPlaybackBegan, then videoPlaybackEnded (fully watched) and adHidden, on
   the main thread. */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public final class AppLovinInterstitialAdDialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdVideoPlaybackListener videoListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * The click listener is stored but never called in this stub, unlike AppLovin, which calls
     * adClicked when the user taps the shown ad.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        videoListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
                if (videoListener != null) {
                    videoListener.videoPlaybackBegan(ad);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoListener != null) {
                            videoListener.videoPlaybackEnded(ad, 100.0, true);
                        }
                        if (displayListener != null) {
                            displayListener.adHidden(ad);
                        }
                    }
                });
            }
        });
    }
}
