/*
 * Serves the podcasts branch of the Android Auto media tree and drives podcast episode playback
 * from it. Ids form three levels: "podcast" lists the loaded podcasts, "podcast-<podcastId>" lists
 * that podcast's episodes, and "podcast_episode-<podcastId>:<episodeId>" is a playable episode;
 * the static extract methods split these back apart. The podcast list arrives through setPodcasts
 * and the load state through setLoadState, which refreshes the root menu. Playing an id rebuilds
 * the audio controller's playlist from that podcast. onMessage turns audio service state codes
 * into playback state and metadata pushed to the Auto service.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;

public class PodcastsMediaItemController extends MediaItemController {
    /**
     * Values for loadState; LOAD_FAIL has no case in getMenuDisplayItem, so a failed load hides
     * the root entry.
     */
    public static class LoadStates {
        public static final int LOADING = 0;
        public static final int LOAD_SUCCESS = 1;
        public static final int LOAD_FAIL = 2;
    }

    private String menuTitle;
    private String menuIconUrl;
    private String podcastsUrl;
    private String prerollUrl;

    private int loadState; // one of LoadStates
    /**
     * Episode last switched to through onSwitchCompleteListener; setFromCurrent prefers it over
     * the audio controller's current episode.
     */
    private DownloadItem currentDownloadItem;

    public static final String PODCAST = "podcast";

    /**
     * Callback given to switchToNextOrPreviousEpisode by playNextItem; its param holds the episode
     * switched from and the one switched to.
     */
    private RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> onSwitchCompleteListener =
            new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    if (getParam() != null && getParam().nextEpisode != null) {
                        String episodeId = getParam().nextEpisode.getId();

                        DownloadItem downloadItem = getParam().nextEpisode;

                        if (asAuto().getDownloadsController() != null) {
                            asAuto().getDownloadsController().getPodcastDownloader().findItemInDownloads(episodeId);

                            downloadItem = getParam().nextEpisode; // set raw episode here
                        }

                        // Records the next episode first so later state updates built by
                        // setFromCurrent show it, then starts playback with this controller's
                        // preroll url and announces the change.
                        setPodcast(downloadItem);
                        player.getAudioController().playDownloadItem(downloadItem, prerollUrl, 1, true);
                        fireEpisodeChanged(getParam().currentEpisode, downloadItem);
                    } else {
                        // A null param or next episode means there was nothing to switch to; the
                        // user sees the connection error text.
                        LogFactory.get().w(PodcastPlayer.class, "Fail to switch to next item, next items is null");
                        asAuto().showError(asAuto().getContext().getString(R.string.connection_error));
                    }
                }
            };

    /**
     * Loaded podcasts with their episodes, replaced as a whole by setPodcasts; all browsing and id
     * lookups search this list.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> podcastItems = new ArrayList<>();

    public void setPodcasts(ArrayList<AutoUiController.MenuPodcastItem> podcasts) {
        podcastItems = podcasts;
    }

    public PodcastsMediaItemController(UiController player, int placement,
                                       String podcastsUrl, String title, String iconUrl, String prerollUrl) {
        super(player, placement);

        this.prerollUrl = prerollUrl;
        this.podcastsUrl = podcastsUrl;
        this.menuIconUrl = iconUrl;
        this.menuTitle = title;

        // The root entry shows a loading subtitle until setLoadState reports another state.
        this.loadState = LoadStates.LOADING;
    }

    private void fireEpisodeChanged(DownloadItem currentEpisode, DownloadItem nextEpisode) {
        // Skipped when the audio controller is not in episode or podcast mode, so other audio
        // sources keep their own display.
        if (currentEpisode != null && player.getAudioController().isEpisodeOrPodcastApp()) {
            com.mirabex.tunekast3.auto.DisplayInfo info = getDisplayInfoForEpisode(currentEpisode.getPodcastId(),
                    currentEpisode.getPodcastImgUrl(), currentEpisode.getEpisode());

            info.fromAudioServiceState(player.getAudioController().getRawAudioServiceState());
            info.setPlayPosition(player.getAudioController().getEpisodePosition());
            info.setPlayDuration(player.getAudioController().getEpisodeDuration());

            // Pushes playback state and metadata in one call so the Auto screen shows a matching
            // position and title.
            asAuto().getService().update(info.toPlaybackState(), info.toMetadata());
        }
    }

    private void setPodcast(DownloadItem episode) {
        this.currentDownloadItem = episode;
    }

    public void setLoadState(int state) {
        // Only a real change triggers a refresh; setting the same state again posts nothing.
        if (loadState != state) {
            loadState = state;

            // Posted to the player's handler so the Auto service is notified on that handler's
            // thread; re-listing "root" makes the browser ask for getMenuDisplayItem again.
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    asAuto().getService().notifyChildrenChanged("root");
                }
            });
        }
    }

    @Override
    public com.mirabex.tunekast3.auto.DisplayInfo getMenuDisplayItem() {
        com.mirabex.tunekast3.auto.DisplayInfo result = null;

        // LOADING and LOAD_SUCCESS differ only in the subtitle; any other state, such as
        // LOAD_FAIL, returns null.
        switch (loadState) {
            case LoadStates.LOADING:
                result = new com.mirabex.tunekast3.auto.DisplayInfo(PODCAST);
                result.setTitle(menuTitle);
                result.setSubTitle(player.getAppContext().getString(R.string.loading_title));
                result.setIconUrl(menuIconUrl);
                break;

            case LoadStates.LOAD_SUCCESS:
                result = new com.mirabex.tunekast3.auto.DisplayInfo(PODCAST);
                result.setTitle(menuTitle);
                result.setSubTitle("");
                result.setIconUrl(menuIconUrl);
                break;
        }

        return result;
    }

    @Override
    public boolean hasSubMenu(String mediaId) {
        boolean result = true;

        // The branch root opens a submenu only once podcasts have loaded; an empty id is treated
        // like the root.
        if (TextUtils.isEmpty(mediaId) || PODCAST.equalsIgnoreCase(mediaId)) {
            result = loadState == LoadStates.LOAD_SUCCESS;
        } else if (mediaId.startsWith(PODCAST + "-")) {
            result = true;
        } else if (mediaId.startsWith(PODCAST + "_episode-")) {
            result = false;
        } else {
            LogFactory.get().e(PodcastsMediaItemController.class, "hasSubmenu : not podcasts, unknown media id = " + mediaId);
            result = false;
        }

        return result;
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().pauseEpisode();
    }

    @Override
    public void resumeOrStart() {
        // Resumes only an episode that is playing or paused; otherwise whatever audio is active is
        // stopped rather than started.
        if (player.getAudioController().isEpisodePlayOrPaused()) {
            player.getAudioController().playEpisode(false);
        } else {
            player.getAudioController().stopAnyAudio();
        }
    }

    public void playNextItem() {
        // The outcome of the switch arrives asynchronously through onSwitchCompleteListener, which
        // starts playback or shows an error.
        player.getAudioController().switchToNextOrPreviousEpisode(onSwitchCompleteListener, true);
    }

    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // An empty parent id gets no list.
        if (TextUtils.isEmpty(parentId)) {
            result.detach();
        } else if (parentId.equalsIgnoreCase(PODCAST)) {
            List<MediaBrowserCompat.MediaItem> list = new ArrayList<>(podcastItems.size());

            for (AutoUiController.MenuPodcastItem item : podcastItems) {
                // Each podcast becomes a browsable entry with id "podcast-<podcastId>", so podcast
                // 42 gives "podcast-42".
                com.mirabex.tunekast3.auto.DisplayInfo rd = new com.mirabex.tunekast3.auto.DisplayInfo(PODCAST + "-" + item.podcast.getPodcastId());
                rd.setTitle(item.getTitle());
                rd.setSubTitle(item.getSubtitle());
                rd.setIconUrl(item.getImgUrl());

                MediaBrowserCompat.MediaItem mi = new MediaBrowserCompat.MediaItem(
                        rd.toMediaDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                list.add(mi);
            }

            result.sendResult(list);
        } else if (parentId.startsWith(PODCAST + "-")) {
            // Strips "podcast-", so "podcast-42" gives "42"; a podcast id not found in the loaded
            // list detaches without sending a list.
            String podcastId = parentId.substring((PODCAST + "-").length());
            AutoUiController.MenuPodcastItem item = findPodcast(podcastId);

            if (item != null) {
                List<MediaBrowserCompat.MediaItem> list = new ArrayList<>(podcastItems.size());

                for (Episode episode : item.episodes) {
                    // Each episode is playable with an id like "podcast_episode-42:7" for podcast
                    // 42 and episode 7, which playPauseWithId and getScreenDisplayInfo parse back.
                    com.mirabex.tunekast3.auto.DisplayInfo rd = new com.mirabex.tunekast3.auto.DisplayInfo(mediaIdFrom(item.podcast.getPodcastId(), episode.getId()));
                    rd.setTitle(episode.getEpisodeTitle());
                    rd.setSubTitle(episode.getEpisodeDescription());
                    rd.setIconUrl(item.podcast.getImgUrl());

                    MediaBrowserCompat.MediaItem mi = new MediaBrowserCompat.MediaItem(
                            rd.toMediaDescription(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                    list.add(mi);
                }

                result.sendResult(list);
            } else {
                result.detach();
            }
        } else {
            result.detach();
        }
    }

    @Override
    public boolean isMatch(String mediaId) {
        // A case-sensitive prefix test, so it accepts all three id levels.
        return !TextUtils.isEmpty(mediaId) && mediaId.startsWith(PODCAST);
    }

    private String mediaIdFrom(String id, String episodeId) {
        // Builds the leaf id; the colon separates the two ids, so extractPodcastId reads up to the
        // first colon and extractEpisodeId reads after it.
        return PODCAST + "_episode" + "-" + id + ":" + episodeId;
    }

    public com.mirabex.tunekast3.auto.DisplayInfo getDisplayInfoForEpisode(String podcastId,
                                                                           String imgUrl, Episode episode) {

        com.mirabex.tunekast3.auto.DisplayInfo result = new com.mirabex.tunekast3.auto.DisplayInfo(
                mediaIdFrom(podcastId, episode.getId()));

        result.setTitle(episode.getEpisodeTitle());
        result.setSubTitle(episode.getEpisodeDescription());
        result.setImageUrl(imgUrl);

        return result;
    }

    public static String extractPodcastId(String mediaId) {
        String result = null;

        if (!TextUtils.isEmpty(mediaId)) {
            // For "podcast_episode-42:7" the first '-' is at index 15 and the first ':' at 18,
            // giving "42"; the prefix contains neither character, so the podcast id is everything
            // between them, and a missing dash or colon gives null.
            int start = mediaId.indexOf('-');
            int end = mediaId.indexOf(':');

            if (start > 0 && end > 0) {
                start++;

                result = mediaId.substring(start, end);
            }
        }

        return result;
    }

    public static String extractEpisodeId(String mediaId) {
        String result = null;

        if (!TextUtils.isEmpty(mediaId)) {
            // Takes everything after the first ':', so "podcast_episode-42:7" gives "7"; gives
            // null when there is no colon or it is the first character.
            int start = mediaId.indexOf(':');

            if (start > 0) {
                start++;
                result = mediaId.substring(start);
            }
        }

        return result;
    }

    public static String extractMultistationId(String mediaId) {
        String result = null;

        if (!TextUtils.isEmpty(mediaId)) {
            // Takes everything after the first '-', so "podcast-42" gives "42"; gives null when
            // there is no dash or it is the first character.
            int start = mediaId.indexOf('-');

            if (start > 0) {
                start++;
                result = mediaId.substring(start);
            }
        }

        return result;
    }

    /**
     * Builds the now-playing info from currentDownloadItem, or from the audio controller's current
     * episode when none was recorded; with neither it gives a blank entry under the branch id.
     * Position and duration are read from the audio controller in every case.
     */
    private DisplayInfo setFromCurrent() {
        DownloadItem item =
                currentDownloadItem != null ?
                        currentDownloadItem
                        :
                        player.getAudioController().getCurrentEpisode();

        DisplayInfo result;
        if (item != null) {
            result = new DisplayInfo(
                    mediaIdFrom(item.getPodcastId(), item.getId()));

            result.setTitle(item.getEpisode().getEpisodeTitle());
            result.setSubTitle(item.getEpisode().getEpisodeDescription());
            result.setImageUrl(item.getPodcastImgUrl());
        } else {
            result = new DisplayInfo(PODCAST);
            result.setTitle("");
            result.setSubTitle("");
        }

        result.setPlayPosition(player.getAudioController().getEpisodePosition());
        result.setPlayDuration(player.getAudioController().getEpisodeDuration());

        return result;
    }

    // state is an audio service state code; unknown codes give no update
    private DisplayInfo getDisplayInfoForState(int state, Bundle data) {
        // Each known code picks a play state and the actions offered: 10 and 25 map to playing, 20
        // to paused, 30 to stopped and 50 to buffering, and buffering offers stop in place of play
        // or pause.
        DisplayInfo result = null;

        switch (state) {
            case 10:
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PAUSE);
                result.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;

            case 20:
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY);
                result.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                break;

            case 25:
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PAUSE);
                result.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;

            case 30:
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY);
                result.setPlayState(PlaybackStateCompat.STATE_STOPPED);
                break;

            case 50:
                result = setFromCurrent();
                result.setPlayActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_STOP);
                result.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                break;

            // For 900 and 901 the state and actions come from the audio controller's raw state
            // instead of the code, with skip to next and previous always added.
            case 900:
            case 901:
                result = setFromCurrent();
                int rawState = player.getAudioController().getRawAudioServiceState();
                result.setPlayActions(AutoUiController.audioServiceStateToPlayBackActions(rawState) |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                result.setPlayState(AutoUiController.audioServiceStateToPlayBackState(rawState));
                result.setPlayPosition(player.getAudioController().getEpisodePosition());
                result.setPlayDuration(player.getAudioController().getEpisodeDuration());
                break;
        }

        return result;
    }

    @Override
    public void onMessage(int what, int param, Bundle data) {

        // param carries the audio service state code; a null result leaves the Auto display
        // unchanged.
        DisplayInfo info = getDisplayInfoForState(param, data);

        if (info != null) {
            asAuto().getService().update(info.toPlaybackState(),
                    info.toMetadata());
        }
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        DisplayInfo result = null;

        // Resolves an episode id against the loaded podcasts; any miss, including an id that is
        // not an episode id, falls back to the episode being played.
        if (isMatch(mediaId)) {
            String podcastId = extractPodcastId(mediaId);
            String episodeId = extractEpisodeId(mediaId);

            if (!TextUtils.isEmpty(podcastId) && !TextUtils.isEmpty(episodeId)) {
                AutoUiController.MenuPodcastItem item = findPodcast(podcastId);

                if (item != null) {
                    Episode episode = item.getEpisode(episodeId);

                    if (episode != null) {
                        result = getDisplayInfoForEpisode(item.podcast.getPodcastId(),
                                item.podcast.getImgUrl(), episode);
                    }
                }
            }
        }

        // Can still be null when no podcast episode is playing.
        result = result == null ? getActiveDisplayInfo() : result;
        return result;
    }

    private DisplayInfo getActiveDisplayInfo() {
        DisplayInfo result = null;

        // Reports an episode only while the audio controller is in episode or podcast mode.
        if (player.getAudioController().isEpisodeOrPodcastApp() &&
                player.getAudioController().getCurrentEpisode() != null) {
            com.mirabex.tunekast3.models.DownloadItem current = player.getAudioController().getCurrentEpisode();

            result = new DisplayInfo(
                    mediaIdFrom(current.getPodcastId(), current.getId()));

            result.setTitle(current.getEpisode().getEpisodeTitle());
            result.setSubTitle(current.getEpisode().getEpisodeDescription());
            result.setImageUrl(current.getPodcastImgUrl());
        }

        return result;
    }

    private AutoUiController.MenuPodcastItem findPodcast(String podcastId) {
        AutoUiController.MenuPodcastItem result = null;

        if (!TextUtils.isEmpty(podcastId)) {
            for (AutoUiController.MenuPodcastItem podcast : podcastItems) {
                // The match is case-insensitive and skips entries without podcast data; the first
                // match wins.
                if (podcast.podcast != null && podcastId.equalsIgnoreCase(podcast.podcast.getPodcastId())) {
                    result = podcast;
                    break;
                }
            }
        }

        return result;
    }

    public String getPodcastsUrl() {
        return podcastsUrl;
    }

    @Override
    public void playPauseWithId(String mediaId) {
        boolean processed = false;

        // Only leaf ids are played; any other id, or one whose podcast or episode is not loaded,
        // stops all audio.
        if (!TextUtils.isEmpty(mediaId) && mediaId.startsWith(PODCAST + "_episode" + "-")) {
            String podcastId = extractPodcastId(mediaId);
            String episodeId = extractEpisodeId(mediaId);

            AutoUiController.MenuPodcastItem item = findPodcast(podcastId);
            if (item != null && item.getEpisode(episodeId) != null) {
                // The playlist is replaced with all of the podcast's episodes in list order, so
                // next and previous move through that podcast; playback then jumps to the chosen
                // episode.
                player.getAudioController().clearEpisodesPlaylist();
                ArrayList<DownloadItem> episodes = new ArrayList<>();

                for (Episode ep : item.episodes) {
                    episodes.add(downloadItemFromEpisodeAndPodcast(ep, item.podcast));
                }

                player.getAudioController().addEpisodesToPlayList(episodes);
                player.getAudioController().switchAndStartItemFromList(episodeId);

                processed = true;
            }
        }

        if (!processed) {
            player.getAudioController().stopAnyAudio();
        }
    }

    /**
     * Wraps a streamed episode as a DownloadItem carrying the podcast's image, preroll and ad
     * data, the form the audio controller's playlist takes; the track name is left empty.
     */
    public static DownloadItem downloadItemFromEpisodeAndPodcast(Episode episode, PodcastEpisode extended) {
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setEpisode(episode);

        // set image and streaming info
        downloadItem.setPodcastId(extended.getPodcastId());
        downloadItem.setPodcastDescription(extended.getPodcastDescription());
        downloadItem.setPodcastName(extended.getPodcastName());
        downloadItem.setPodcastImgUrl(extended.getImgUrl());
        downloadItem.setPodcastImgMd5(extended.getImgUrlMd5());
        downloadItem.setPodcastImgHeight(extended.getImgHeight());
        downloadItem.setPodcastImgWidth(extended.getImgWidth());
        downloadItem.setTrackName("");
        downloadItem.setPodcastPreRollAudioUrl(extended.getPreRollAudioUrl());
        downloadItem.setPodcastPreRollVideoPeriod(extended.getPreRollVideoRestartTimeout());
        downloadItem.setPodcastPreRollAudioVideoState(extended.getPreRollVideoPreRollAudio());
        downloadItem.setAdInterstitialData(extended.extractPreRollVideoData());
        return downloadItem;
    }
}
