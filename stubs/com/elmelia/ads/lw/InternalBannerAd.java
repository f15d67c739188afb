/* Stand-in for the LVDO/Chocolate ad SDK's InternalBannerAd (missing from the first commit): what
   LVDOBannerAd (first commit) hands its calls to. loadAd runs the "inview" waterfall for the
   banner size (MediationManager); the listener gets the winner's view. At most
   MAX_CONCURRENT_REQUESTS banner requests run at once; one more fails with INVALID_REQUEST. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class InternalBannerAd {

    private static final String TAG = "InternalBannerAd";
    private static final int MAX_CONCURRENT_REQUESTS = 4;
    private static int sConcurrentRequests;

    private final MediationManager mediationManager;
    private final LVDOBannerAdListener listener;
    private View bannerView;
    private boolean requestCounted;

    InternalBannerAd(Context context, LVDOAdSize adSize, LVDOBannerAdListener bannerListener) {
        listener = bannerListener;
        mediationManager = new MediationManager(context, MediationManager.INVIEW, adSize,
                new MediationManager.Callback() {
                    @Override
                    void onAdLoaded(Mediator m, Object ad) {
                        requestDone();
                        bannerView = (View) ad;
                        if (listener != null) {
                            listener.onBannerAdLoaded(bannerView);
                        }
                    }

                    @Override
                    void onAdFailed(LVDOConstants.LVDOErrorCode error) {
                        requestDone();
                        if (listener != null) {
                            listener.onBannerAdFailed(null, error);
                        }
                    }

                    @Override
                    void onAdShownError(Mediator m, LVDOConstants.LVDOErrorCode error) {
                        // the banner on screen stays; its partner could not refresh it
                        ChocolateLogger.d(TAG, "banner error after load: " + error);
                    }

                    @Override
                    void onAdClicked(Mediator m) {
                        if (listener != null) {
                            listener.onBannerAdClicked(bannerView);
                        }
                    }

                    @Override
                    void onAdDismissed(Mediator m) {
                        if (listener != null) {
                            listener.onBannerAdClosed(bannerView);
                        }
                    }
                });
    }

    static synchronized void decrementConcurrentRequestCount() {
        if (sConcurrentRequests > 0) {
            sConcurrentRequests--;
        }
    }

    private static synchronized boolean incrementConcurrentRequestCount() {
        if (sConcurrentRequests >= MAX_CONCURRENT_REQUESTS) {
            return false;
        }
        sConcurrentRequests++;
        return true;
    }

    private void requestDone() {
        if (requestCounted) {
            requestCounted = false;
            decrementConcurrentRequestCount();
        }
    }

    void loadAd(LVDOAdRequest adRequest) {
        requestDone();
        if (!incrementConcurrentRequestCount()) {
            ChocolateLogger.w(TAG, "too many banner requests at once");
            if (listener != null) {
                listener.onBannerAdFailed(null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
            }
            return;
        }
        requestCounted = true;
        bannerView = null;
        mediationManager.loadAd(adRequest);
    }

    void setPrefetch(boolean prefetch) {
        mediationManager.setPrefetch(prefetch);
    }

    boolean isReady() {
        return bannerView != null && mediationManager.isLoaded();
    }

    String getWinningPartnerName() {
        return mediationManager.getWinningPartnerName();
    }

    String getWinningAuctionId() {
        return mediationManager.getAuctionId();
    }

    void onPause() {
        mediationManager.pause();
    }

    void onResume() {
        mediationManager.resume();
    }

    void destroy() {
        requestDone();
        mediationManager.destroy();
        if (bannerView != null && bannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        bannerView = null;
    }
}
