/* Stand-in for the LVDO/Chocolate ad SDK's pre-roll listener (missing from the first commit): the
   events of a PreRollVideoAd, as MediationPrerollVideoListener has them for a mediator. */
package com.elmelia.ads.lw;

import android.view.View;

public interface PreRollVideoAdListener {

    void onPrerollAdLoaded(View prerollAd);

    void onPrerollAdFailed(View prerollAd, LVDOConstants.LVDOErrorCode error);

    void onPrerollAdShown(View prerollAd);

    void onPrerollAdShownError(View prerollAd, LVDOConstants.LVDOErrorCode error);

    void onPrerollAdClicked(View prerollAd);

    /** The pre-roll ended (watched, skipped or closed). */
    void onPrerollAdCompleted(View prerollAd);
}
