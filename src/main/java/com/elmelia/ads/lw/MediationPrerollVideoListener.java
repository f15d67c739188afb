package com.elmelia.ads.lw;

import android.view.View;

/**
 * Load failure (onPrerollAdFailed) is reported separately from playback failure
 * (onPrerollAdShownError). Both carry an error code and the Mediator that raised it.
 */
public interface MediationPrerollVideoListener {

    /**
     * Callback to be called when a preroll video has been loaded and is ready.
     */
    void onPrerollAdLoaded(Mediator m, View view);

    /**
     * Callback to be called when the preroll failed to load.
     *
     * @param error The error code for the failed ad state.
     */
    void onPrerollAdFailed(Mediator m, View view, LVDOConstants.LVDOErrorCode error);

    /**
     * Callback to be called when a preroll video is shown.
     */
    void onPrerollAdShown(Mediator m, View view);

    /**
     * Callback to be called when a preroll video fails to be shown.
     *
     * @param error The error code for the failed ad state.
     */
    void onPrerollAdShownError(Mediator m, View view, LVDOConstants.LVDOErrorCode error);

    /**
     * Callback to be called when a preroll video is clicked.
     */
    void onPrerollAdClicked(Mediator m, View view);

    /**
     * Callback to be called when the preroll video is complete.
     */
    void onPrerollAdCompleted(Mediator m, View view);
}
