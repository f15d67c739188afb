/* Stand-in for the LVDO/Chocolate ad SDK's RewardedAdListener (missing from the first commit):
   the events of an LVDORewardedAd. */
package com.elmelia.ads.lw;

import java.util.List;

public interface RewardedAdListener {

    void onRewardedVideoLoaded(LVDORewardedAd ad);

    void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode error);

    void onRewardedVideoShown(LVDORewardedAd ad);

    void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode error);

    /** The video was watched: the reward details given to showRewardAd are earned. */
    void onRewardedVideoCompleted(LVDORewardedAd ad, List<String> rewardDetails);

    void onRewardedVideoDismissed(LVDORewardedAd ad);
}
