/* Stand-in for the LVDO/Chocolate ad SDK's PreRollVideoAd (missing from the first commit): the
   view a pre-roll plays in. loadAd runs the "preroll" waterfall (MediationManager); showAd lets
   the winning mediator put its ad in this view; the listener hears loaded or failed, shown,
   clicked and completed. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreRollVideoAd extends FrameLayout {

    private final MediationManager mediationManager;
    private PreRollVideoAdListener listener;

    public PreRollVideoAd(Context context) {
        this(context, null);
    }

    public PreRollVideoAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediationManager = new MediationManager(context, MediationManager.PREROLL, LVDOAdSize.MEDIUM_RECTANGLE,
                new MediationManager.Callback() {
                    @Override
                    void onAdLoaded(Mediator m, Object ad) {
                        if (listener != null) {
                            listener.onPrerollAdLoaded(PreRollVideoAd.this);
                        }
                    }

                    @Override
                    void onAdFailed(LVDOConstants.LVDOErrorCode error) {
                        if (listener != null) {
                            listener.onPrerollAdFailed(PreRollVideoAd.this, error);
                        }
                    }

                    @Override
                    void onAdShown(Mediator m) {
                        if (listener != null) {
                            listener.onPrerollAdShown(PreRollVideoAd.this);
                        }
                    }

                    @Override
                    void onAdShownError(Mediator m, LVDOConstants.LVDOErrorCode error) {
                        if (listener != null) {
                            listener.onPrerollAdShownError(PreRollVideoAd.this, error);
                        }
                    }

                    @Override
                    void onAdClicked(Mediator m) {
                        if (listener != null) {
                            listener.onPrerollAdClicked(PreRollVideoAd.this);
                        }
                    }

                    @Override
                    void onAdCompleted(Mediator m) {
                        if (listener != null) {
                            listener.onPrerollAdCompleted(PreRollVideoAd.this);
                        }
                    }
                });
        mediationManager.setAdContainer(this);
    }

    public void setListener(PreRollVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(LVDOAdRequest adRequest) {
        mediationManager.loadAd(adRequest);
    }

    public void showAd() {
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
        removeAllViews();
    }
}
