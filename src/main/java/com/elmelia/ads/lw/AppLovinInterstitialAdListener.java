/*
 * Receives AppLovin interstitial callbacks and passes clicks, displays, hides and loads to the
 * onInterstitial methods inherited from BaseAdListener, together with the mediator. A received ad
 * is first stored in the mediator. On a load failure, if the mediator still has related partners,
 * it records a no-fill for the current partner, switches to the next one and reloads. Only when no
 * partners remain does it report the mapped error, and any exception in that path is reported as
 * INTERNAL_ERROR.
 */
package com.elmelia.ads.lw;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

class  AppLovinInterstitialAdListener extends BaseAdListener implements AppLovinAdClickListener, AppLovinAdLoadListener, AppLovinAdDisplayListener
        , AppLovinAdVideoPlaybackListener {

    private static final String TAG = "AppLovinAdListener";

    /**
     * Kept with its AppLovinMediator type to reach setInterstitialAd, the related partners and the
     * reload call.
     */
    private final AppLovinMediator mApplovinMediator;


    AppLovinInterstitialAdListener(final AppLovinMediator mediator, Partner partner, MediationInterstitialListener adListener) {
        super(mediator, partner, adListener);
        this.mApplovinMediator = mediator;
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        ElmeliaLogger.d(TAG, "AppLovin Ad Clicked..");
        onInterstitialClicked(mMediator, ad);

    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        ElmeliaLogger.d(TAG, "AppLovin Ad Displayed..");
        onInterstitialShown(mMediator, ad);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        ElmeliaLogger.d(TAG, "AppLovin Ad  Hidden..");
        onInterstitialDismissed(mMediator, ad);
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        ElmeliaLogger.d(TAG, "AppLovin Ad Received..");
        // Stored before the loaded callback so the mediator already holds the ad when the listener
        // learns of it.
        mApplovinMediator.setInterstitialAd(ad);
        onInterstitialLoaded(mMediator, ad);
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        ElmeliaLogger.d(TAG, "AppLovin failed To Receive Ad.." + errorCode);

        // Any code not listed maps to INTERNAL_ERROR; this error is used only when no related
        // partner is left.
        LVDOConstants.LVDOErrorCode adError;
        switch (errorCode) {
            case -900:
                adError = LVDOConstants.LVDOErrorCode.INVALID_REQUEST;
                break;
            case -103:
                adError = LVDOConstants.LVDOErrorCode.NETWORK_ERROR;
                break;
            case 204:
                adError = LVDOConstants.LVDOErrorCode.NO_FILL;
                break;
            default:
                adError = LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
                break;
        }

        // try another partner
        try {
            if (mApplovinMediator.getRelatedPartners().size() > 0) {
                ElmeliaLogger.i(TAG, "failedToReceiveAd() sent no-fill for " + mApplovinMediator.mPartner.getAdUnitId() + " ad network id: " + mApplovinMediator.mPartner.getAdNetworkId());
                // The no-fill tracker gets the ms elapsed since the mediator's startTime.
                mApplovinMediator.sendNoFillTracker(mApplovinMediator.mContext, mApplovinMediator, mApplovinMediator.mPartner, (int) (System.currentTimeMillis() - mApplovinMediator.startTime));

                // removeFirst consumes the partner, so each failure moves one step down the list
                // until it is empty.
                mApplovinMediator.mPartner = mApplovinMediator.getRelatedPartners().removeFirst();
                ElmeliaLogger.i(TAG, "onRewardedVideoAdFailedToLoad() make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mApplovinMediator.mPartner.getAdNetworkId());
                mApplovinMediator.loadInterstitialInstances();
            } else {
                onInterstitialFailed(mApplovinMediator, null, adError);
            }
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "", e);
            onInterstitialFailed(mApplovinMediator, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }

    }

    /**
     * The two playback callbacks only log and report nothing onward.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        ElmeliaLogger.d(TAG, "AppLovin Video Playback Began..");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        ElmeliaLogger.d(TAG, "AppLovin Video Playback Ended..");
    }



}
