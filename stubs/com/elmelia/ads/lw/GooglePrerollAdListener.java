/* Stand-in for the LVDO/Chocolate ad SDK's GooglePrerollAdListener (missing from the first
   commit): hears GoogleVideoController's pre-roll events and hands them to the mediation
   listener as GoogleMediator's. */
package com.elmelia.ads.lw;

import android.view.View;

class GooglePrerollAdListener extends BaseAdListener {

    private static final String TAG = "GooglePrerollAdListener";

    GooglePrerollAdListener(GoogleMediator mediator, Partner partner, MediationPrerollVideoListener listener) {
        super(mediator, partner, listener);
    }

    void onAdLoaded(View view) {
        ElmeliaLogger.d(TAG, "onAdLoaded " + mPartner.getAdURLSecure());
        onPrerollAdLoaded(mMediator, view);
    }

    void onAdFailed(View view, LVDOConstants.LVDOErrorCode error) {
        ElmeliaLogger.d(TAG, "onAdFailed " + error);
        onPrerollAdFailed(mMediator, view, error);
    }

    void onAdStarted(View view) {
        onPrerollAdShown(mMediator, view);
    }

    void onAdError(View view, LVDOConstants.LVDOErrorCode error) {
        onPrerollAdShownError(mMediator, view, error);
    }

    void onAdClicked(View view) {
        onPrerollAdClicked(mMediator, view);
    }

    void onAdCompleted(View view) {
        onPrerollAdCompleted(mMediator, view);
    }
}
