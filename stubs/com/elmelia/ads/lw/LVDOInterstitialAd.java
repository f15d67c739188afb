/* Stand-in for the LVDO/Chocolate ad SDK's LVDOInterstitialAd (missing from the first commit):
   loadAd runs the "interstitial" waterfall (MediationManager), show() shows the winner's ad; the
   LVDOInterstitialListener hears loaded or failed, shown, clicked and dismissed. */
package com.elmelia.ads.lw;

import android.content.Context;

public class LVDOInterstitialAd {

    private final MediationManager mediationManager;
    private final LVDOInterstitialListener listener;

    public LVDOInterstitialAd(Context context, LVDOInterstitialListener interstitialListener) {
        listener = interstitialListener;
        mediationManager = new MediationManager(context, MediationManager.INTERSTITIAL, null,
                new MediationManager.Callback() {
                    @Override
                    void onAdLoaded(Mediator m, Object ad) {
                        if (listener != null) {
                            listener.onInterstitialLoaded(LVDOInterstitialAd.this);
                        }
                    }

                    @Override
                    void onAdFailed(LVDOConstants.LVDOErrorCode error) {
                        if (listener != null) {
                            listener.onInterstitialFailed(LVDOInterstitialAd.this, error);
                        }
                    }

                    @Override
                    void onAdShown(Mediator m) {
                        if (listener != null) {
                            listener.onInterstitialShown(LVDOInterstitialAd.this);
                        }
                    }

                    @Override
                    void onAdShownError(Mediator m, LVDOConstants.LVDOErrorCode error) {
                        if (listener != null) {
                            listener.onInterstitialFailed(LVDOInterstitialAd.this, error);
                        }
                    }

                    @Override
                    void onAdClicked(Mediator m) {
                        if (listener != null) {
                            listener.onInterstitialClicked(LVDOInterstitialAd.this);
                        }
                    }

                    @Override
                    void onAdDismissed(Mediator m) {
                        if (listener != null) {
                            listener.onInterstitialDismissed(LVDOInterstitialAd.this);
                        }
                    }
                });
    }

    public void loadAd(LVDOAdRequest adRequest) {
        mediationManager.loadAd(adRequest);
    }

    public void show() {
        mediationManager.show();
    }

    public boolean isReady() {
        return mediationManager.isLoaded();
    }

    public String getWinningPartnerName() {
        return mediationManager.getWinningPartnerName();
    }

    public void onPause() {
        mediationManager.pause();
    }

    public void onResume() {
        mediationManager.resume();
    }

    public void destroyView() {
        mediationManager.destroy();
    }
}
