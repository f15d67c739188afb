package com.elmelia.ads.lw;

/**
 * Completion and dismissal are separate callbacks. A failure to show is reported through
 * onRewardedVideoShownError instead of onRewardedVideoShown.
 */
public interface MediationRewardVideoListener {


    /**
     * Callback to be called when an reward video has been loaded and is ready.
     */
    void onRewardedVideoLoaded(Mediator m, Object rewardVideo);

    /**
     * Callback to be called when the reward video failed to load.
     *
     * @param error The error code for the failed ad state.
     */
    void onRewardedVideoFailed(Mediator m, Object rewardVideo, LVDOConstants.LVDOErrorCode error);
    
    /**
     * Callback to be called when a reward video is shown.
     */
    void onRewardedVideoShown(Mediator m, Object rewardVideo);

    /**
     * Callback to be called when an reward video is successfully completed.
     */
    void onRewardedVideoCompleted(Mediator m, Object rewardVideo);

    /**
     * Callback to be called when a reward video fails to be shown.
     */
    void onRewardedVideoShownError(Mediator m, Object rewardVideo, LVDOConstants.LVDOErrorCode error);

    /**
     * Callback to be called when an rewarded video ad is dismissed.
     */
    void onRewardedVideoDismissed(Mediator m, Object rewardVideo);

}
