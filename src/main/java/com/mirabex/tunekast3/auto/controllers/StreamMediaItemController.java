/*
 * Drives the single radio-stream entry. It offers one playable root item with the station icon,
 * answers to the id "stream", scores search queries and toggles radio playback. UI actions
 * arriving through onMessage, or the current audio service state read by getScreenDisplayInfo, are
 * mapped to a DisplayInfo carrying title, image, subtitle, allowed actions and playback state;
 * onMessage pushes that to the Auto service. Metadata prefers the first item of the
 * current-playing manager's last loaded list and falls back to the station profile.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;

public class StreamMediaItemController extends MediaItemController {
    public static final String STREAM = "stream";

    private CurrentPlayingManager currentPlayingManager;

    private StationProfile stationProfile;
    /**
     * Set by action 50 and cleared by actions 10, 20, 30, 100 and by a percent of 100 or more;
     * action 40 produces info only while it is true.
     */
    private boolean isBuffering = false;

    public StreamMediaItemController(UiController player, int titleId, StationProfile stationProfile, CurrentPlayingManager currentPlayingManager) {
        super(player, titleId);
        this.stationProfile = stationProfile;
        this.currentPlayingManager = currentPlayingManager;
    }

    @Override
    public boolean isMatch(String id) {
        // Case-insensitive comparison with "stream"; a null or empty id gives false.
        if ( ! TextUtils.isEmpty(id) && id.equalsIgnoreCase(STREAM))
            return true;

        return false;
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        DisplayInfo info = new DisplayInfo(STREAM);
        info.setTitle(player.getAppContext().getString(R.string.auto_title_play_radio));
        info.setIconUrl(stationProfile.getIconUrl());
        return info;
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String id) {
        DisplayInfo info = null;
        // Returns null unless the audio controller reports radio; the raw service state is first
        // converted to the same UI action codes that onMessage receives.
        if (player.getAudioController().isRadio()) {
            int uiState = AutoUiController.audioServiceStateToUiAction(player.getAudioController().getRawAudioServiceState());
            info = getDisplayInfoForState(uiState, null);
        }
        return info;
    }

    private DisplayInfo getDisplayInfoForState(int uiState, Bundle params) {

        DisplayInfo info =  null;

        // maps the UI action to a playback state; unknown actions give no info
        switch (uiState) {
            // Action 10 maps to playing, with only stop offered and a position of -1.
            case 10:
                isBuffering = false;
                info = new DisplayInfo(STREAM);
                displayInfoFromCurrentPlay(info);
                info.setPlayPosition(-1L);
                info.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                info.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;
            // Actions 20 and 30 both map to paused, with play and play-from-media-id offered.
            case 20:
            case 30:
                isBuffering = false;
                info = new DisplayInfo(STREAM);
                displayInfoFromCurrentPlay(info);
                info.setPlayPosition(-1L);
                info.setPlayActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
                info.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                break;
            // Action 50 starts buffering. The subtitle is always the fixed buffering text, never
            // the current item's second line.
            case 50: {
                isBuffering = true;
                info = new DisplayInfo(STREAM);

                if (currentPlayingManager != null && currentPlayingManager.getLastLoaded() != null
                            && currentPlayingManager.getLastLoaded().getSize() > 0) {

                    CurrentMasterItem currentMasterItem = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);

                    info.setTitle(currentMasterItem.getLine1());
                    info.setImageUrl(currentMasterItem.getCellImageUrl());
                } else {
                    info.setTitle(stationProfile.getDisplayStationName());
                    info.setImageUrl(stationProfile.getSplashScreenUlr());
                }

                info.setSubTitle(player.getAppContext().getString(R.string.buffering_title));
                info.setPlayPosition(-1L);
                info.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                info.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                break;
            }
            case 40: {
                // A missing percent reads as 0. At 100 or more buffering ends, so the branch below
                // is skipped and null is returned. For example, 40 after action 50 gives the
                // buffering-with-percent text for 40 followed by "%", while 120 gives no info.
                int percent = params.getInt(MediaPlayerService.BUFFER_PERCENT, 0);

                if (percent >= 100) {
                    isBuffering = false;
                    percent = 100;
                }

                if (isBuffering) {
                    info = new DisplayInfo(STREAM);

                    CurrentMaster currentMaster = currentPlayingManager.getLastLoaded();

                    if (currentMaster != null && currentMaster.getSize() > 0) {

                        CurrentMasterItem currentMasterItem = currentMaster.getCurrentMasterItem(0);

                        info.setTitle(currentMasterItem.getLine1());
                        info.setImageUrl(currentMasterItem.getCellImageUrl());
                    } else {
                        info.setTitle(stationProfile.getDisplayStationName());
                        info.setImageUrl(stationProfile.getSplashScreenUlr());
                    }

                    if (percent > 100)
                        percent = 100;

                    String strFormat = player.getAppContext().getString(R.string.buffering_with_percent_title);

                    String substate = String.format(strFormat, percent) + "%";

                    info.setSubTitle(substate);
                    info.setPlayPosition(-1L);
                    info.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                    info.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                }
                break;
            }
            // Action 100 maps to the error state. Title and subtitle are the fixed
            // connection-error strings in both branches; only the image differs. Play actions stay
            // offered, and the position is not set.
            case 100: {
                isBuffering = false;
                info = new DisplayInfo(STREAM);

                CurrentMaster currentMaster = currentPlayingManager.getLastLoaded();

                if (currentMaster != null && currentMaster.getSize() > 0) {

                    CurrentMasterItem currentMasterItem = currentMaster.getCurrentMasterItem(0);

                    info.setTitle(asAuto().getContext().getString(R.string.auto_connection_error_title));
                    info.setSubTitle(asAuto().getContext().getString(R.string.auto_connection_error_subtitle));
                    info.setImageUrl(currentMasterItem.getCellImageUrl());
                } else {
                    info.setTitle(asAuto().getContext().getString(R.string.auto_connection_error_title));
                    info.setSubTitle(asAuto().getContext().getString(R.string.auto_connection_error_subtitle));
                    info.setImageUrl(stationProfile.getSplashScreenUlr());
                }

                info.setPlayActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
                info.setPlayState(PlaybackStateCompat.STATE_ERROR);
                break;
            }
        }

        return info;
    }

    /**
     * Unlike displayInfoFromCurrentPlay, the fallback here uses the station logo rather than the
     * splash image and sets an empty subtitle.
     */
    private DisplayInfo fromCurrentMaster(CurrentMaster master) {
        DisplayInfo info = new DisplayInfo(STREAM);

        if (master != null && master.getSize() > 0) {

            CurrentMasterItem currentMasterItem = master.getCurrentMasterItem(0);

            info.setTitle(currentMasterItem.getLine1());
            info.setSubTitle(currentMasterItem.getLine2());
            info.setImageUrl(currentMasterItem.getCellImageUrl());
        }  else {
            info.setTitle(stationProfile.getDisplayStationName());
            info.setSubTitle("");
            info.setImageUrl(stationProfile.getLogoUrl());
        }

        return info;
    }

    @Override
    public boolean hasSubMenu(String id) {
        // The stream has no children, so the root lists it as playable.
        return false;
    }

    @Override
    public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> matches, String query) {
        // Exact "stream", "radio" or the station name scores 1.0, and containment in either
        // direction scores 0.6. For a station "Rock FM", the query "rock fm" scores 1.0 and "rock"
        // scores 0.6. An empty query also scores 0.6, because every name contains "".
        String stationName = stationProfile.getDisplayStationName().toLowerCase();

        query = query.toLowerCase();

        if (query.equalsIgnoreCase("stream") || query.equalsIgnoreCase("radio") || query.equalsIgnoreCase(stationName)) {
            matches.add(new Pair<>(1.0f, STREAM));
        } else if (query.contains("stream") || query.contains("radio") || query.contains(stationName) || stationName.contains(query)) {
            matches.add(new Pair<>(0.6f, STREAM));
        }
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().pauseRadio();
    }

    @Override
    public void resumeOrStart() {
        player.getAudioController().playRadio();

        if (currentPlayingManager != null) {
            // Asks for fresh current-playing data after playback starts, so later metadata can
            // reflect the new stream.
            currentPlayingManager.requestRefresh();
        }
    }

    @Override
    public void playPauseWithId(String id) {
        // The id is ignored: anything other than paused or stopped is paused, otherwise the radio
        // starts.
        if (! player.getAudioController().isPausedOrStopped())
            pauseOrStop();
        else
            resumeOrStart();
    }

    /**
     * The fallback branch sets no subtitle, so the DisplayInfo keeps whatever subtitle it already
     * had.
     */
    private void displayInfoFromCurrentPlay(DisplayInfo info) {
        if (currentPlayingManager != null && currentPlayingManager.getLastLoaded() != null
                && currentPlayingManager.getLastLoaded().getSize() > 0) {

            CurrentMasterItem currentMasterItem = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);

            info.setTitle(currentMasterItem.getLine1());
            info.setSubTitle(currentMasterItem.getLine2());
            info.setImageUrl(currentMasterItem.getCellImageUrl());
        }  else {
            info.setTitle(stationProfile.getDisplayStationName());
            info.setImageUrl(stationProfile.getSplashScreenUlr());
        }
    }

    @Override
    public void onMessage(int what, int uiAction, Bundle params) {
        // what is ignored; unmapped actions give null and nothing is sent.
        DisplayInfo info = getDisplayInfoForState(uiAction, params);

        if (info != null)
            asAuto().getService().update(info.toPlaybackState(), info.toMetadata());
    }
}
