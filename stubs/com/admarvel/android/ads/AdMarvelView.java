/* Stand-in for the AdMarvel SDK's AdMarvelView (not served by the registry): only the members
   TuneKast3 and the first commit's AdMarvel code call. A plain view that loads nothing from the
   net: a request answers through the first commit's AdViewEventDispatcher on the main thread,
   received when it names a partner and a site, failed (205) otherwise. */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.admarvel.android.ads.internal.DeviceInfo;
import com.admarvel.android.ads.internal.listeners.AdViewEventDispatcher;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView adMarvelView);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onExpand(AdMarvelView adMarvelView);

        void onClose(AdMarvelView adMarvelView);

        void onClickAd(AdMarvelView adMarvelView, String url);

        void onAdUnloaded(AdMarvelView adMarvelView);
    }

    public interface AdMarvelViewExtendedListener {
        void onAdFetched(AdMarvelView adMarvelView, AdMarvelAd ad);

        void onAdDisplayed(AdMarvelView adMarvelView);
    }

    private final AdViewEventDispatcher dispatcher = new AdViewEventDispatcher();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdMarvelView(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        dispatcher.setViewListener(listener);
    }

    public void requestNewAd(Map<String, Object> targetParams, final String partnerId, final String siteId, final Activity activity) {
        dispatcher.notifyRequested(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
                    dispatcher.notifyFailedToReceive(activity, AdMarvelView.this, 205, DeviceInfo.getErrorReason(205), null, 0, null, null);
                } else {
                    dispatcher.notifyReceived(activity, AdMarvelView.this, null, 0, null, null);
                }
            }
        });
    }

    public void setAdMarvelBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    // Drops an answer still pending.
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    // Rendering and refresh settings: the plain view renders nothing to scale, animate or expand.
    public void setEnableAutoScaling(boolean enable) {
    }

    public void setEnableFitToScreenForTablets(boolean enable) {
    }

    public void setDisableAnimation(boolean disable) {
    }

    public void allowAdsToExpandOrOpenWithoutClick(boolean allow) {
    }

    public void notifyAddedToListView() {
    }

    public void pause(Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void start(Activity activity) {
    }

    public void stop(Activity activity) {
    }
}
