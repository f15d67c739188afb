/* Stand-in for the Criteo Publisher SDK's CriteoBannerAdListener (not served by the registry):
   the callbacks TuneKast3 implements. */
package com.criteo.publisher;

import android.view.View;

public interface CriteoBannerAdListener {
    void onAdReceived(View view);

    void onAdFailedToReceive(CriteoErrorCode code);

    void onAdLeftApplication();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
