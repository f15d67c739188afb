/* Stand-in for the Criteo Publisher SDK's CriteoInterstitialAdListener (not served by the
   registry): the callbacks TuneKast3 implements. */
package com.criteo.publisher;

public interface CriteoInterstitialAdListener {
    void onAdReceived();

    void onAdFailedToReceive(CriteoErrorCode code);

    void onAdLeftApplication();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
