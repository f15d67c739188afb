/* Stand-in for the Criteo Publisher SDK's CriteoInterstitialAdDisplayListener (not served by the
   registry): the callbacks TuneKast3 implements. */
package com.criteo.publisher;

public interface CriteoInterstitialAdDisplayListener {
    void onAdReadyToDisplay();

    void onAdFailedToDisplay(CriteoErrorCode code);
}
