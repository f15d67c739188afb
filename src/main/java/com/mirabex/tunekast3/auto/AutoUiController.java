/*
 * Drives the Android Auto media browser for the station. It builds a tree of media-item
 * controllers under one root controller, answers browse requests through that root, and sends
 * transport commands and incoming events to the controller that fits. setService must be called
 * before setupView. setupView creates the root, publishes a buffering placeholder, then loads the
 * station profile on a new thread; that load fills stationProfile and creates the stream
 * controller plus whichever podcasts, downloads, weather and traffic controllers the navigation
 * data lists. Playback commands choose a controller from the audio service's raw context, and
 * searches take the best-scoring media id offered by the main-menu controllers.
 */
package com.mirabex.tunekast3.auto;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.controllers.DownloadsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.MediaItemController;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.RootMediaItemController;
import com.mirabex.tunekast3.auto.controllers.StreamMediaItemController;
import com.mirabex.tunekast3.auto.controllers.TrafficMediaItemController;
import com.mirabex.tunekast3.auto.controllers.WeatherMediaItemController;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Pair;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * UI controller for Android Auto devices.
 */
public class AutoUiController extends UiController implements AndroidAutoService.UiInterfecce {
    /**
     * Set through setService; getContext, setupView, loadData and getActiveController all call it
     * directly, so it must be set before any of them runs.
     */
    private AndroidAutoService service = null;

    /**
     * Filled by loadData, either from the data layer or from a network fetch; it stays null until
     * that background load has run, and stays null if the fetch fails.
     */
    private StationProfile stationProfile = null;

    private Bitmap loadingIconBitmap = null;

    /**
     * Controllers below the root are created in createMenuWithStationProfile, and only when their
     * menu entry exists; the stream controller is always created, so the podcast, downloads,
     * weather and traffic fields can stay null.
     */
    private RootMediaItemController rootItem;
    private StreamMediaItemController streamController;
    private PodcastsMediaItemController podcastController;
    private DownloadsMediaItemController downloadsController;
    private WeatherMediaItemController weatherController;
    private TrafficMediaItemController trafficController;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private AdManager adManager;

    @Inject
    private DataManager dataManager;


    /**
     * Caps used by loadPodcasts: at most this many podcasts go into the menu, and MAX_EPISODES
     * sets the episode count for each one.
     */
    public final static int MAX_PODCASTS = 10;
    public final static int MAX_EPISODES = 15;

    /**
     * Registered with the current-playing manager right after it is started in
     * createMenuWithStationProfile.
     */
    private RunnableWithParams<CurrentMaster> currentPlayingListener = new RunnableWithParams<CurrentMaster>() {
        @Override
        public void run() {

        }
    };

    public Context getContext() {
        return service.getApplicationContext();
    }


    /**
     * Ids given to each controller's constructor; MENU goes to the root and the others to the
     * matching child controller.
     */
    public static class Controls {
        /** Controller for menu **/
        public static final int MENU = 4000;
        /** Controller for stream **/
        public static final int STREAM = 4001;
        /** Controller for podcasts **/
        public static final int PODCASTS = 4002;
        /** Controller for downloads **/
        public static final int DOWNLOADS = 4003;
        /** Controller for weather **/
        public static final int WEATHER = 4004;
        /** Controller for traffic **/
        public static final int TRAFFIC = 4005;
        }

    /**
     * Toggles playback on the controller chosen by getActiveController, based on the raw audio
     * service state. For example, with state 3 (which audioServiceStateToPlayBackState maps to
     * paused) the controller is asked to resume or start.
     */
    public void playPause() {
        int currentState = audioController.getRawAudioServiceState();

        MediaItemController currentController = getActiveController();

        // getActiveController returns null when the controller for the current context was never
        // created, for example a podcast context while the podcast menu entry is missing.
        if (currentController == null) {
            return;
        }

        // Raw audio states 1 and 2 mean audio is playing or buffering.
        if (currentState == 1 || currentState == 2) {
            //Pause or stop currently playing
            currentController.pauseOrStop();
        } else {
            //Resume or start currently item for playback.
            currentController.resumeOrStart();
        }
    }

    /**
     * Looks for the main-menu controller that claims the media id and forwards the toggle to it.
     * An id that no controller matches goes to the stream controller. If the main menu is still
     * null, nothing happens.
     */
    public void playPauseWithId(final String mediaId) {
        MediaItemController controller = null;

        if (rootItem.getMainMenu() != null) {
            for (MediaItemController item : rootItem.getMainMenu()) {
                if (item.isMatch(mediaId)) {
                    controller = item;
                    break;
                }
            }

            if (controller == null) {
                controller = streamController;
            }
        }

        if (controller != null) {
            controller.playPauseWithId(mediaId);
        }
    }

    /**
     * When there is no active controller, the audio controller stops any audio directly, so a stop
     * request is always acted on.
     */
    public void pauseOrStop() {
        MediaItemController controller = getActiveController();

        if (controller != null) {
            controller.pauseOrStop();
        } else {
            audioController.stopAnyAudio();
        }
    }

    /**
     * Skips forward only when the active controller says it supports switching in that direction;
     * otherwise the request is ignored.
     */
    public void playNextItem() {
        MediaItemController controller = getActiveController();

        if (controller != null && controller.supportSwitchTo(true)) {
            controller.switchTo(true);
        }
    }

    /**
     * Mirror of playNextItem with switchTo(false).
     */
    public void playPreviousItem() {
        MediaItemController controller = getActiveController();

        if (controller != null && controller.supportSwitchTo(false)) {
            controller.switchTo(false);
        }
    }

    /**
     * Turns a voice-search request into a media id. The media focus chooses which extra is read
     * into one of six slots, and each filled slot is scored by getMediaIdForTag. The raw query is
     * used when no slot gives a result. extras must be non-null because getString is called on it
     * directly.
     */
    private String searchMediaIdForQuery(final String query, Bundle extras) {
        String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

        // Slots in order: artist, album, genre, radio channel, playlist, title. Only the slot
        // chosen by the focus is filled. An unknown or missing focus falls to the title slot.
        String[] data = {null,null,null,null,null,null};

        if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            data[0] = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            data[1] = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            data[2] = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Radio.ENTRY_CONTENT_TYPE)) {
            data[3] = extras.getString(MediaStore.EXTRA_MEDIA_RADIO_CHANNEL);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)) {
            data[4] = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
        } else {
            data[5] = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        }

        String result = null;

        // Only one slot can be non-empty, so at most one lookup runs here. Example: focus is album
        // and the album extra is "Live", so data[1]="Live" and result comes from
        // getMediaIdForTag("Live").
        for (int i = 0; i < 6; i++) {
            if (!TextUtils.isEmpty(data[i])) {
                switch (i) {
                    case 0:     //Artists
                    case 1:     //Albums
                    case 4:     //Playlists
                        result = getMediaIdForTag(data[i]);
                        break;
                    case 2:     //Genres
                    case 3:     //Radio
                        result = getMediaIdForTag(data[i]);
                        break;

                    case 5:     //Title
                        result = getMediaIdForTag(data[i]);
                        break;
                }
            }
        }

        // The fallback also covers a focused extra that was empty or missing, and a lookup that
        // found no match and returned null.
        if (TextUtils.isEmpty(result)) {
            result = getMediaIdForTag(query);
        }

        return result;
    }

    public DownloadsMediaItemController getDownloadsController() {
        return downloadsController;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void playFromQuery(final String query, Bundle extras) {
    }

    /**
     * Browse requests are answered by the root controller, so setupView must already have created
     * rootItem.
     */
    @Override
    public void getChildrenFor(String parentMediaId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        rootItem.getChildrenFor(parentMediaId, result);
    }

    /**
     * Runs in two stages. First the root controller exists at once and the session shows a
     * buffering "wait" title. Then the real menu is built when loadData finishes on a background
     * thread.
     */
    @Override
    public void setupView() {
        //Create Menu
        rootItem = new RootMediaItemController(this, Controls.MENU);
        rootItem.initialize();

        // Only search-play and stop are offered while loading. Position -1 with speed 1.0 is
        // stamped with elapsedRealtime.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                                | PlaybackStateCompat.ACTION_STOP)
                .setState(
                        PlaybackStateCompat.STATE_BUFFERING, -1, 1.0f, SystemClock.elapsedRealtime())
                .build();

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, service.getString(R.string.auto_wait_menu_title))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, service.getString(R.string.auto_wait_menu_subtitle))
                .build();

        service.update(state, metadata);

        // The profile and menu fetches in loadData are synchronous network calls, so they run on a
        // separate thread and do not block setupView's caller.
        loadDataAsync();
    }

    private void loadDataAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();
    }

    /**
     * Routes an incoming event to one controller by event type. Event type 20 goes to the
     * downloads controller only when its code is 502 and to the podcast controller otherwise.
     * Unlisted types, or a target controller that was never created, are dropped.
     */
    @Override
    public void onMessage(int eventType, int eventCode, Bundle extras) {
        UiControl controller = null;

        switch (eventType) {
            case 10:
                controller = streamController;
                break;
            case 20:
                if (eventCode == 502) {
                    controller = downloadsController;
                } else {
                    controller = podcastController;
                }
                break;
            case 60:
                controller = weatherController;
                break;
            case 50:
                controller = trafficController;
                break;
        }

        if (controller != null) {
            controller.onMessage(eventType, eventCode, extras);
        }
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    /**
     * Must be called before setupView and before any context or controller lookup, because those
     * methods call service directly.
     */
    public void setService(AndroidAutoService service) {
        this.service = service;
    }

    public AndroidAutoService getService() {
        return service;
    }

    public void displayError() {
    }

    public void showError(String message) {
    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return service.getBroadcastGroupAdapter();
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return service.getMirabexHttpUtils();
    }

    /**
     * Asks every main-menu controller to add (score, mediaId) pairs for the tag, then returns the
     * media id of the highest score. The (-1, null) seed keeps Collections.max from failing on an
     * empty list. It also makes the result null when no controller adds a pair scoring above -1.
     * rootItem.getMainMenu() must be non-null here.
     */
    private String getMediaIdForTag(String tag) {
        ArrayList<Pair<Float, String>> segmentsList = new ArrayList<>();
        segmentsList.add(new Pair<>(-1.0f, (String)null));

        for (MediaItemController item : rootItem.getMainMenu()) {
            item.putSearchResultsForQuery(segmentsList, tag);
        }

        Pair<Float, String> result = Collections.max(segmentsList, new Comparator<Pair<Float, String>>() {
            public int compare(Pair<Float, String> f1, Pair<Float, String> f2) {
                return Float.compare(f1.getLeftValue(), f2.getLeftValue());
            }
        });

        return result.getRightValue();
    }

    /**
     * Maps a raw audio service state to the session actions it allows. States 0 and 3 allow play;
     * states 1 and 2 allow pause and stop; any other state allows only stop.
     */
    public static long audioServiceStateToPlayBackActions(int audioServiceState) {
        long result = PlaybackStateCompat.ACTION_STOP;

        switch (audioServiceState) {
            case 0:
            case 3:
                result = PlaybackStateCompat.ACTION_PLAY;
                break;

            case 1:
            case 2:
                result = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
                break;
        }

        return result;
    }

    /**
     * Picks the controller from the audio service's raw playback context. Contexts 1 and 9 select
     * podcasts, 8 traffic, 6 weather, and every other value the stream. The result is null
     * whenever the selected field was never created.
     */
    private MediaItemController getActiveController() {
        MediaItemController result = null;

        //Try to use current context.
        switch (service.getAudioServiceController().getRawAudioServiceContext()) {
            case 1:
            case 9:
                result = podcastController;
                break;
            case 8:
                result = trafficController;
                break;
            case 6:
                result = weatherController;
                break;
            default:
                result = streamController;
        }


        return result;
    }

    /**
     * States 1, 2 and 3 map to playing, buffering and paused. Any other value, 0 included, maps to
     * stopped.
     */
    public static int audioServiceStateToPlayBackState(int audioServiceState) {
        int result = PlaybackStateCompat.STATE_STOPPED;

        switch (audioServiceState) {
            case 1:
                result = PlaybackStateCompat.STATE_PLAYING;
                break;

            case 2:
                result = PlaybackStateCompat.STATE_BUFFERING;
                break;


            case 3:
                result = PlaybackStateCompat.STATE_PAUSED;
                break;

        }

        return result;

    }

    /**
     * Maps states 0, 1, 2 and 3 to UI action codes 30, 10, 50 and 20. Any other state falls back
     * to 10, the same code as state 1.
     */
    public static int audioServiceStateToUiAction(int audioServiceState) {
        int result = 10;

        switch (audioServiceState) {
            case 0:
                result = 30;
                break;
            case 1:
                result = 10;
                break;

            case 2:
                result = 50;
                break;

            case 3:
                result = 20;
                break;
        }

        return result;
    }

    @Override
    public int getCategory() {
        return 100;
    }

    /**
     * Menu entry for one podcast. It pairs the list-level metadata (podcastItem) with the fetched
     * episode page (podcast) and holds the episodes kept for the menu, which loadPodcasts caps at
     * its per-podcast limit.
     */
    public static class MenuPodcastItem {
        public PodcastItem podcastItem;

        public PodcastEpisode podcast;

        public ArrayList<Episode> episodes = new ArrayList<>();

        /**
         * Uses the podcastItem name first, then the podcast's podcast name, then its plain name.
         * It returns an empty string, never null, when none is found.
         */
        public String getTitle() {
            if (podcastItem != null) {
                if (!TextUtils.isEmpty(podcastItem.getPodcastName())) {
                    return podcastItem.getPodcastName();
                } else if (podcast != null) {
                    if (!TextUtils.isEmpty(podcast.getPodcastName())) {
                        return podcast.getPodcastName();
                    } else if (!TextUtils.isEmpty(podcast.getName())) {
                        return podcast.getName();
                    }
                } else if (podcast != null) {
                    if (!TextUtils.isEmpty(podcast.getPodcastName())) {
                        return podcast.getPodcastName();
                    } else if (!TextUtils.isEmpty(podcast.getName())) {
                        return podcast.getName();
                    }
                }
            }

            return "";
        }

        /**
         * Order is the podcastItem description, then its additional description, then the
         * podcast's description. When podcastItem is null only the podcast description is tried,
         * and an empty string comes back if nothing is set.
         */
        public String getSubtitle() {
            if (podcastItem != null) {
                if (!TextUtils.isEmpty(podcastItem.getPodcastDescription())) {
                    return podcastItem.getPodcastDescription();
                } else if (!TextUtils.isEmpty(podcastItem.getPodcastAdditionalDescription())) {
                    return podcastItem.getPodcastAdditionalDescription();
                } else if (podcast != null) {
                    if (!TextUtils.isEmpty(podcast.getPodcastDescription())) {
                        return podcast.getPodcastDescription();
                    }
                }
            } else if (podcast != null) {
                if (!TextUtils.isEmpty(podcast.getPodcastDescription())) {
                    return podcast.getPodcastDescription();
                }
            }

            return "";
        }

        /**
         * Same preference order as the subtitle: the podcastItem image first, then the podcast
         * image. It returns "" rather than null when neither is set.
         */
        public String getImgUrl() {
            String connectionUrl = "";

            if (podcastItem != null) {
                if (!TextUtils.isEmpty(podcastItem.getImgUrl())) {
                    connectionUrl = podcastItem.getImgUrl();
                } else if (podcast != null) {
                    if (!TextUtils.isEmpty(podcast.getImgUrl())) {
                        connectionUrl = podcast.getImgUrl();
                    }
                }
            } else if (podcast != null) {
                if (!TextUtils.isEmpty(podcast.getImgUrl())) {
                    connectionUrl = podcast.getImgUrl();
                }
            }

            return connectionUrl;
        }


        /**
         * Case-insensitive match on episode id over the kept episodes only. It returns null for an
         * empty or null id or for no match.
         */
        public Episode getEpisode(final String mediaId) {
            if (!TextUtils.isEmpty(mediaId)) {
                for (Episode episode : episodes) {
                    if (mediaId.equalsIgnoreCase(episode.getId())) {
                        return episode;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Loads the station profile and then builds the menu. A cached profile from dataManager is
     * used first; if there is none, it is fetched synchronously, saved and used to prepare styles.
     * If the fetch fails, displayError is called and the menu is not built.
     */
    public void loadData() {
        stationProfile = dataManager.getStationProfile();
        StationProfile profile = stationProfile;
        boolean loadException = false;

        if (profile == null) {
            stationProfile = mirabexHttpUtils.getStationProfileSync(getHandler());

            if (stationProfile != null) {
                profile = stationProfile;
                //Save station profile in data layer.
                dataManager.setStationProfile(profile);

                uiManager.prepareStyles(profile);
            } else {
                displayError();
                loadException = true;
            }
        }

        // Reached whenever a profile exists. The session stays in buffering, and the metadata now
        // shows the station name and splash art while the menu is built.
        if (!loadException) {
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                                        | PlaybackStateCompat.ACTION_STOP)
                        .setState(
                                PlaybackStateCompat.STATE_BUFFERING,
                                -1,
                                1.0f,
                                SystemClock.elapsedRealtime())
                        .build();

            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, profile.getDisplayStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, service.getString(R.string.auto_wait_menu_title))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, profile.getSplashScreenUlr())
                    .build();

            service.update(state, metadata);

            // Runs on the same background thread, so the menu build, with its network calls,
            // finishes before loadData returns.
            createMenuWithStationProfile();
        }
    }

    /**
     * Fetches the podcast list and, for each podcast, its episode pages, until MAX_PODCASTS
     * entries are kept or the list runs out. A podcast with no episodes is skipped, and skipped
     * podcasts do not count toward the cap. A failed list fetch returns an empty list.
     */
    private ArrayList<MenuPodcastItem> loadPodcasts(final String podcastsMenuUrl) {
        ArrayList<MenuPodcastItem> result = new ArrayList<>();

        final String nextScreenUrl = mirabexHttpUtils.setCommonDynamicParameters(podcastsMenuUrl);

        Podcast podcasts = mirabexHttpUtils.getDataSync(nextScreenUrl, Podcast.class, this.handler);

        if (podcasts != null) {
            // i walks the source list while result.size() counts only kept podcasts, so i can pass
            // MAX_PODCASTS when some podcasts are skipped.
            for (int i = 0; result.size() < MAX_PODCASTS && i < podcasts.getSize(); i++) {

                PodcastItem itemMeta = podcasts.getPodcastItem(i);

                PodcastEpisode item = mirabexHttpUtils.getDataSync(itemMeta.getNxtScrnUrl(), PodcastEpisode.class, this.handler);

                if (item != null && item.getSize() > 0) {

                    MenuPodcastItem target = new MenuPodcastItem();
                    target.podcast = item;
                    target.podcastItem = itemMeta;

                    // Episode target for this podcast. For i from 0 to 9 it is 15 - 0*10 = 15;
                    // from i = 10 to 19 it is 15 - 1*10 = 5, so podcasts found after ten skipped
                    // or kept entries get fewer episodes.
                    int main = MAX_EPISODES - (i / MAX_PODCASTS) * MAX_PODCASTS;

                    PodcastEpisode next = item;
                    // Follows next-page URLs, adding each page's episodes into item, until item
                    // reports at least main episodes, a page fetch fails, or a page is marked
                    // end-of-list.
                    while (next != null && item.getSize() < main && !next.isEol()) {
                        next = mirabexHttpUtils.getDataSync(next.getNextListUrl(), PodcastEpisode.class, this.handler);
                        if (next != null) {
                            item.getEpisodes().addAll(next.getEpisodes());
                        }
                    }

                    // Copies at most main episodes. Example: main=15 and two pages of 10 give 20
                    // episodes, so 15 are kept.
                    int count = Math.min(main, item.getSize());

                    target.episodes = new ArrayList<>(count);
                    for (int j = 0; j < count; j++) {
                        target.episodes.add(item.getEpisodes().get(j));
                    }

                    if (target.episodes.size() > 0) {
                        result.add(target);
                    }
                }
            }
        }

        return result;
    }
    /**
     * Builds the menu under the root. Order matters: the current-playing manager comes first and
     * feeds the stream controller, which is always added. Then the podcasts, downloads, weather
     * and traffic controllers are added in that order, each only if the navigation data lists it.
     * Podcast episodes load last, and the podcast entry is removed again if they come back empty.
     */
    private void createMenuWithStationProfile() {
        String nextScreenUrl = mirabexHttpUtils.setCommonDynamicParameters(stationProfile.getCurrentUrl());

        CurrentMaster current = mirabexHttpUtils.getDataSync(nextScreenUrl, CurrentMaster.class, getHandler());

        // current may be null if the fetch failed; it is passed to the adapter as is.
        CurrentPlayingManager currentPlaying = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, current));

        // The manager is started, then the listener is registered, then a refresh is requested, so
        // the first refresh already reaches the listener.
        currentPlaying.start();
        currentPlaying.registerListener(this.currentPlayingListener);
        currentPlaying.requestRefresh();

        //Init and add stream controller.
        streamController = new StreamMediaItemController(this, Controls.STREAM, stationProfile, currentPlaying);

        streamController.initialize();
        rootItem.add(streamController);
        // Each controller is passed to the inherited registerListener with the event codes it
        // handles; onMessage separately routes by event type to these same fields.
        registerListener(streamController, 10
                , 20
                , 30
                , 50
                , 100
                , 40
                , 200);

        // Once the stream has display info, the placeholder is replaced by a stopped state that
        // allows play, play-by-id and search-play, using the stream's own metadata.
        DisplayInfo info = streamController.getScreenDisplayInfo(null);
        if (info != null) {
            service.update(new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                                    | PlaybackStateCompat.ACTION_PLAY)
                    .setState(
                            PlaybackStateCompat.STATE_STOPPED,
                            -1,
                            1.0f,
                            SystemClock.elapsedRealtime())
                    .build(), info.toMetadata());
        }


        nextScreenUrl = this.stationProfile.getNavigationControlUrl();

        nextScreenUrl = mirabexHttpUtils.setCommonDynamicParameters(nextScreenUrl);

        // When this fetch returns null, none of the optional controllers are created and only the
        // stream entry remains.
        NavigationControl items = mirabexHttpUtils.getDataSync(nextScreenUrl, NavigationControl.class, getHandler());

        if (items != null) {
            MenuItem podcastMetaItem = items.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);

            if (podcastMetaItem != null) {
                // The preroll ad URL stays empty unless the ad master and its preroll parameters
                // both exist.
                String adUrl = "";
                if (this.adManager.getAdMaster() != null
                        && adManager.getAdMaster().getPrerollAudioParameters() != null) {
                    adUrl = adManager.getAdMaster().getPrerollAudioParameters().getPreRollAudioUrl();
                }

                podcastController = new PodcastsMediaItemController(this, Controls.PODCASTS
                        , podcastMetaItem.getNextScreenUrl()
                        , podcastMetaItem.getNextScreenTitle()
                        , podcastMetaItem.getEnableUrl()
                        ,  adUrl);

                podcastController.initialize();

                rootItem.add(podcastController);

                registerListener(podcastController, 10
                        , 30
                        , 50
                        , 20
                        , 25
                        , 900
                        , 901
                        , 100
                        , 40);
            }


            MenuItem downloadsMetaItem = items.findByNameOrAppRefName(MenuActions.EVENT_DOWNLOADS);

            if (downloadsMetaItem != null) {
                // The downloads controller key is the menu item's name plus "_enabled"; it takes
                // no next-screen URL, unlike the other optional controllers.
                this.downloadsController = new DownloadsMediaItemController(this, Controls.DOWNLOADS,

                        downloadsMetaItem.getNextScreenTitle()
                        , downloadsMetaItem.getEnableUrl(),
                        downloadsMetaItem.getName() + "_enabled",
                        downloadsMetaItem.getEnableMd5());

                this.downloadsController.initialize();

                this.rootItem.add(this.downloadsController);

                // Downloads registers only code 502, which matches onMessage sending event type 20
                // with code 502 to this controller.
                registerListener(this.downloadsController, 502);
            }


            MenuItem weatherMetaItem = items.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);

            if (weatherMetaItem != null) {
                this.weatherController = new WeatherMediaItemController(this, Controls.WEATHER
                        , weatherMetaItem.getNextScreenUrl()
                        , weatherMetaItem.getNextScreenTitle()
                        , weatherMetaItem.getEnableUrl());

                this.weatherController.initialize();

                this.rootItem.add(this.weatherController);

                registerListener(this.weatherController, 10
                        , 30
                        , 50
                        , 20
                        , 25
                        , 100);
            }


            MenuItem trafficMetaItem = items.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);

            if (trafficMetaItem != null) {
                this.trafficController = new TrafficMediaItemController(this, Controls.TRAFFIC
                        , trafficMetaItem.getNextScreenUrl()
                        , trafficMetaItem.getNextScreenTitle()
                        , trafficMetaItem.getEnableUrl());

                this.trafficController.initialize();

                this.rootItem.add(this.trafficController);

                registerListener(this.trafficController, 10
                        , 30
                        , 50
                        , 20
                        , 25
                        , 100
                        , 900
                        , 901);
            }
        }

        // Podcast episodes are loaded only after every controller exists. The entry counts as
        // loaded (state 1) only when the first kept podcast has episodes; otherwise it is taken
        // out of the main menu and marked with state 2.
        if (this.podcastController != null) {

            final ArrayList<MenuPodcastItem> podcastsMenu = loadPodcasts(this.podcastController.getPodcastsUrl());

            if (podcastsMenu.size() > 0 && podcastsMenu.get(0).episodes.size() > 0) {
                this.podcastController.setPodcasts(podcastsMenu);
                this.podcastController.setLoadState(1);
            } else {
                this.rootItem.getMainMenu().remove(this.podcastController);
                this.podcastController.setLoadState(2);
            }
        }

        // Runs after the menu is fully built, so the testing helper sees the final controller set.
        testingHelper.test(8100, this);
    }
}
