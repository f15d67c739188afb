/* Stand-in for the LVDO/Chocolate ad SDK's BaseAdListener (missing from the first commit): the
   base of a partner listener (AppLovinInterstitialAdListener, GooglePrerollAdListener); it hands
   the mediator's events on to the mediation listener it was given. */
package com.elmelia.ads.lw;

import android.view.View;

class BaseAdListener implements MediationInterstitialListener, MediationPrerollVideoListener {

    protected final Mediator mMediator;
    protected final Partner mPartner;
    private final MediationInterstitialListener interstitialListener;
    private final MediationPrerollVideoListener prerollListener;

    BaseAdListener(Mediator mediator, Partner partner, MediationInterstitialListener listener) {
        mMediator = mediator;
        mPartner = partner;
        interstitialListener = listener;
        prerollListener = null;
    }

    BaseAdListener(Mediator mediator, Partner partner, MediationPrerollVideoListener listener) {
        mMediator = mediator;
        mPartner = partner;
        interstitialListener = null;
        prerollListener = listener;
    }

    @Override
    public void onInterstitialLoaded(Mediator m, Object view) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialLoaded(m, view);
        }
    }

    @Override
    public void onInterstitialFailed(Mediator m, Object view, LVDOConstants.LVDOErrorCode error) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialFailed(m, view, error);
        }
    }

    @Override
    public void onInterstitialShown(Mediator m, Object view) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialShown(m, view);
        }
    }

    @Override
    public void onInterstitialClicked(Mediator m, Object view) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialClicked(m, view);
        }
    }

    @Override
    public void onInterstitialDismissed(Mediator m, Object view) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialDismissed(m, view);
        }
    }

    @Override
    public void onPrerollAdLoaded(Mediator m, View view) {
        if (prerollListener != null) {
            prerollListener.onPrerollAdLoaded(m, view);
        }
    }

    @Override
    public void onPrerollAdFailed(Mediator m, View view, LVDOConstants.LVDOErrorCode error) {
        if (prerollListener != null) {
            prerollListener.onPrerollAdFailed(m, view, error);
        }
    }

    @Override
    public void onPrerollAdShown(Mediator m, View view) {
        if (prerollListener != null) {
            prerollListener.onPrerollAdShown(m, view);
        }
    }

    @Override
    public void onPrerollAdShownError(Mediator m, View view, LVDOConstants.LVDOErrorCode error) {
        if (prerollListener != null) {
            prerollListener.onPrerollAdShownError(m, view, error);
        }
    }

    @Override
    public void onPrerollAdClicked(Mediator m, View view) {
        if (prerollListener != null) {
            prerollListener.onPrerollAdClicked(m, view);
        }
    }

    @Override
    public void onPrerollAdCompleted(Mediator m, View view) {
        if (prerollListener != null) {
            prerollListener.onPrerollAdCompleted(m, view);
        }
    }
}
