/*
 * Drives a notification-shade player built from a RemoteViews layout with three mutually exclusive
 * buttons (play, pause, connect), each of whose clicks broadcasts NOTIFICATION_PLAYER_ACTION with
 * an action extra. Static helpers let other code broadcast title, image and current-podcast
 * updates; the inner receiver caches them in separate main-screen and episode fields and copies
 * them into the views only when the facade's playback context matches, then asks the facade to
 * redraw. onMessage maps player status messages onto button visibility plus the cached text and
 * image. Further static helpers keep last-played state in the default SharedPreferences.
 * setContext must precede setupView, and initialize must run before any image update, because
 * remoteViews and the handler are null until then.
 */
package com.mirabex.tunekast3.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.utils.atlas.NotificationAtlasCache;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import org.json.JSONObject;

import roboguice.RoboGuice;

public class NotificationPlayer extends UiController {
    /**
     * Set by message 802 and cleared by 803 and by finalize; while true, pause and loading clicks
     * from the notification are ignored, so the notification cannot stop audio during that window.
     */
    private boolean isLockForPrerollVideo = false;

    /**
     * Used as a suffix: both the PLAY branch and HandleStartPlayAfterNotification prepend the
     * package name, so the full action is specific to this app's package.
     */
    public static final String ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION = "_ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION";
    /**
     * All action values are lowercase because the receiver lowercases the incoming extra before
     * switching, so "PLAY" and "play" are both matched.
     */
    public static final String PLAYER_ACTION_PLAY = "play";
    public static final String PLAYER_ACTION_LOADING = "loading";
    public static final String PLAYER_ACTION_PAUSE = "pause";
    public static final String PLAYER_ACTION_PRESSED = "pressed";
    public static final String EXTRA_PLAYER_ACTION = "player_action";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_IMAGE = "image_url";
    public static final String EXTRA_IMAGE_MD5 = "image_md5";
    public static final String EXTRA_CONTEXT = "context";
    public static final String EXTRA_PODCAST_ID = "podcast_id";
    public static final String PLAYER_ACTION_UPDATE_TITLE = "update_title";
    public static final String PLAYER_ACTION_UPDATE_IMAGE = "update_image";
    public static final String PLAYER_ACTION_SET_PODCST_ID = "set_podcast_id";


    /**
     * Keys in the default SharedPreferences, written synchronously with commit() by the static
     * save helpers below and read back by the static getters.
     */
    public static final String SHARED_PLAYER_LAST_USED_PODCAST = "SHARED_PLAYER_LAST_USED_PODCAST";
    public static final String SHARED_PLAYER_LAST_USED_IMAGE = "SHARED_PLAYER_LAST_USED_IMAGE";
    public static final String SHARED_PLAYER_LAST_USED_IMAGE_MD5 = "SHARED_PLAYER_LAST_USED_IMAGE_MD5";
    public static final String SHARED_PLAYER_LAST_USED_TEXT = "SHARED_PLAYER_LAST_USED_TEXT";
    public static final String SHARED_PLAYER_LAST_USED_AUDIO_TYPE = "SHARED_PLAYER_LAST_USED_AUDIO_TYPE";
    /**
     * Set to true when the notification play button is clicked; read by isNeedStartLastPlayerState
     * with a default of false.
     */
    public static final String SHARED_PLAYER_NEED_START_LAST_STATE = "SHARED_PLAYER_NEED_START_LAST_STATE";
    public static final String SHARED_PLAYER_PLAY_EPISODE_AFTER_START = "SHARED_PLAYER_PLAY_EPISODE_AFTER_START";

    /**
     * Null until setupView runs; every update method writes into this object, and the facade's
     * redraw is what makes the changes visible.
     */
    private RemoteViews remoteViews;
    private Context context;
    private CustomBroadcastReceiver receiver;
    /**
     * Main-screen fields serve radio and podcast-app playback, podcast-screen fields serve episode
     * playback; all start empty and finalize empties them again.
     */
    private String mainScreenPlayerText = "";
    private String podcastScreenPlayerText = "";
    private String mainScreenPlayerImageUrl = "";
    private String mainScreenPlayerImageMd5 = "";
    private String podcastScreenPlayerImageUrl = "";
    private String podcastScreenPlayerImageMd5 = "";
    /**
     * Filled only by a SET_PODCST_ID broadcast and compared case-insensitively; while it is null
     * or empty, episode title and image updates are accepted for any podcast id.
     */
    private String lastStartedPodcastId;

    @Inject
    private MediaServiceFacade facade;
    @Inject
    private NotificationAtlasCache atlasCache;
    /**
     * Bound to the main looper and handed to the atlas cache, so the image-loaded callback touches
     * remoteViews on the main thread.
     */
    private Handler handler;

    @Override
    public int getCategory() {
        return 110;
    }

    @Override
    public void initialize() {
        super.initialize();

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setupView() {
        // Recreated on each call, so any text, image or visibility set earlier is lost and the
        // buttons start hidden again below.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_player);

        //create intent for "play" button event on notification stream
        Intent openApp = new Intent(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
        openApp.putExtra(EXTRA_PLAYER_ACTION, PLAYER_ACTION_PLAY);
        // Request codes 2, 3 and 4 keep the three PendingIntents apart: the intents share one
        // action and differ only in extras, which Intent matching ignores, so a shared code with
        // FLAG_CANCEL_CURRENT would cancel the previous button's intent.
        PendingIntent openAppPendingIntent = PendingIntent.getBroadcast(context, 2, openApp, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.play_button_play, openAppPendingIntent);

        Intent connect = new Intent(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
        connect.putExtra(EXTRA_PLAYER_ACTION, PLAYER_ACTION_LOADING);
        PendingIntent connectPendingIntent = PendingIntent.getBroadcast(context, 3, connect, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.play_button_connect, connectPendingIntent);

        Intent stop = new Intent(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
        stop.putExtra(EXTRA_PLAYER_ACTION, PLAYER_ACTION_PAUSE);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 4, stop, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.play_button_pause, stopPendingIntent);

        // hide all player buttons and reset the notification
        showHidePlayerButtons(false, false, false);
        // All three buttons are hidden first; a later status message in onMessage decides which
        // one appears.
        facade.resetNotification();
    }

    public void setContext(final Context context) {
        this.context = context;

    }

    public Context getContext() {
        return context;
    }

    /**
     * Hidden buttons use GONE rather than INVISIBLE, so they take no space in the layout; every
     * caller in this class shows at most one button at a time.
     */
    private void showHidePlayerButtons(boolean showPlay, boolean showStop, boolean showConnect) {
        if (showPlay)
            remoteViews.setViewVisibility(R.id.play_button_play, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.play_button_play, View.GONE);

        if (showStop)
            remoteViews.setViewVisibility(R.id.play_button_pause, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.play_button_pause, View.GONE);

        if (showConnect)
            remoteViews.setViewVisibility(R.id.play_button_connect, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.play_button_connect, View.GONE);
    }

    public void setColors(int first, int second) {
    }

    /**
     * Persists the text before showing it; when the facade is not ready the text stays in
     * remoteViews and appears with the next facade update.
     */
    private void updateLabel(String value) {
        saveLastPlayerText(context, value);
        remoteViews.setTextViewText(R.id.text_view, value);

        if (facade.isReady())
            facade.updateNotification();
    }

    /**
     * Saves the URL and md5 first, then asks the atlas cache to load the image at its own square
     * size; the callback redraws once the bitmap is available.
     */
    private void updateImage(String value, String md5) {
        saveLastPlayerImage(context, value, md5);
        this.atlasCache.loadOrGetDrawable(value, "notification_player_image", md5, atlasCache.getImageSize(), atlasCache.getImageSize(), true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object p) {
                // Takes the bitmap from atlasCache.getBitmap() rather than from the drawable
                // argument, and ignores the extra object passed to loaded().
                remoteViews.setImageViewBitmap(R.id.station_logo, atlasCache.getBitmap());

                if (facade.isReady())
                    facade.updateNotification();

            }
        }, handler);
    }

    /**
     * Unlike updateLabel, this sets the text without persisting it; only the image URL and md5 are
     * saved, via updateImage.
     */
    private void updateNotification(boolean showPlay, boolean showStop, boolean showConnect, String text, String image, String md5) {
        showHidePlayerButtons(showPlay, showStop, showConnect);
        remoteViews.setTextViewText(R.id.text_view, text);
        updateImage(image, md5);

        // Redraws straight away so the buttons and text show while the image may still be loading;
        // updateImage's callback triggers a second redraw later.
        if (facade.isReady())
            facade.updateNotification();
    }

    @Override
    public void finalize() {
        // Clears cached texts, image URLs and the preroll lock so a reused instance starts fresh;
        // lastStartedPodcastId is left as it is.
        super.finalize();
        isLockForPrerollVideo = false;
        mainScreenPlayerText = "";
        podcastScreenPlayerText = "";
        mainScreenPlayerImageUrl = "";
        mainScreenPlayerImageMd5 = "";
        podcastScreenPlayerImageUrl = "";
        podcastScreenPlayerImageMd5 = "";
    }

    private boolean isPodcastPlayerDisplayCurrentPlayingPodcast() {
        boolean result;
        String audioPlayerPodcastId = audioController.getEpisodeAudioUrl();
        if (TextUtils.isEmpty(audioPlayerPodcastId) || TextUtils.isEmpty(lastStartedPodcastId)) {
            result = false;
        } else {
            result = audioPlayerPodcastId.equalsIgnoreCase(lastStartedPodcastId);
        }
        return result;
    }

    @Override
    public void onMessage(int from, int message, Bundle extra) {
        // This local int shadows the Context field of the same name for the rest of the method.
        int context = audioController.getRawAudioServiceContext();
        // update buttons, text and image according to the player status message
        switch (message) {
            // Each status case has two branches: a sender of 20 uses the podcast-screen fields and
            // needs episode context plus a matching podcast, while any other sender uses the
            // main-screen fields and needs radio or podcast-app context. Messages 10 and 25 show
            // pause, 20, 30 and 100 show play, 50 shows connect.
            case 10:
                if (from == 20) {
                    if (MediaPlayerService.isEpisodeContext(context) && isPodcastPlayerDisplayCurrentPlayingPodcast())
                        updateNotification(false, true, false, podcastScreenPlayerText, podcastScreenPlayerImageUrl, podcastScreenPlayerImageMd5);
                } else {
                    if (MediaPlayerService.isRadioOrPodcastAppContext(context))
                        updateNotification(false, true, false, mainScreenPlayerText, mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                }
                break;
            case 20:
                if (from == 20) {
                    if (MediaPlayerService.isEpisodeContext(context) && isPodcastPlayerDisplayCurrentPlayingPodcast()) {
                        // For messages 20, 25 and 30 from sender 20 only the buttons change; text
                        // and image in remoteViews stay as they were.
                        showHidePlayerButtons(true, false, false);
                        if (facade.isReady())
                            facade.updateNotification();
                    }
                } else {
                    if (MediaPlayerService.isRadioOrPodcastAppContext(context))
                        updateNotification(true, false, false, mainScreenPlayerText, mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                }
                break;
            case 25:
                if (from == 20) {
                    if (MediaPlayerService.isEpisodeContext(context) && isPodcastPlayerDisplayCurrentPlayingPodcast()) {
                        showHidePlayerButtons(false, true, false);
                        if (facade.isReady())
                            facade.updateNotification();
                    }
                } else {
                    if (MediaPlayerService.isRadioOrPodcastAppContext(context))
                        updateNotification(false, true, false, mainScreenPlayerText, mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                }
                break;
            case 30:
                if (from == 20) {
                    if (MediaPlayerService.isEpisodeContext(context) && isPodcastPlayerDisplayCurrentPlayingPodcast()) {
                        showHidePlayerButtons(true, false, false);
                        if (facade.isReady())
                            facade.updateNotification();
                    }
                } else {
                    if (MediaPlayerService.isRadioOrPodcastAppContext(context))
                        updateNotification(true, false, false, mainScreenPlayerText, mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                }
                break;
            case 50:
                if (from == 20) {
                    if (MediaPlayerService.isEpisodeContext(context) && isPodcastPlayerDisplayCurrentPlayingPodcast())
                        updateNotification(false, false, true, podcastScreenPlayerText, podcastScreenPlayerImageUrl, podcastScreenPlayerImageMd5);
                } else {
                    if (MediaPlayerService.isRadioOrPodcastAppContext(context))
                        updateNotification(false, false, true, mainScreenPlayerText, mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                }

                break;
            case 100:
                if (from == 20) {
                    if (MediaPlayerService.isEpisodeContext(context) && isPodcastPlayerDisplayCurrentPlayingPodcast())
                        updateNotification(true, false, false, podcastScreenPlayerText, podcastScreenPlayerImageUrl, podcastScreenPlayerImageMd5);
                } else {
                    if (MediaPlayerService.isRadioOrPodcastAppContext(context))
                        updateNotification(true, false, false, mainScreenPlayerText, mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                }
                break;
            case 802: {
                // Messages 802 and 803 only toggle the lock; they change nothing in the
                // notification itself.
                isLockForPrerollVideo = true;
                break;
            }
            case 803: {
                isLockForPrerollVideo = false;
                break;
            }
            default:
                break;
        }

    }

    /**
     * Static receiver bound to an activity; it reacts only to the package-prefixed action
     * broadcast after a notification play click and does nothing when built with a null activity.
     */
    public static class HandleStartPlayAfterNotification extends BroadcastReceiver {
        private BaseActivity activity;

        public HandleStartPlayAfterNotification(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(context.getPackageName() + ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION)) {
                if (activity != null) {
                    // Posted through the activity's handler wrapper, so the restore check runs as
                    // a separate task after onReceive has returned.
                    activity.getHandlerWrapper().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.checkNeedRestoreLastSavedPlayerState();
                        }
                    });
                }
            }
        }
    }

    /**
     * Non-static inner class, so it reads and writes the outer instance's cached fields, lock flag
     * and remoteViews; obtain it through getReceiver.
     */
    public class CustomBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(MediaPlayerService.NOTIFICATION_PLAYER_ACTION)) {
                String action = intent.getStringExtra(EXTRA_PLAYER_ACTION);
                if (!TextUtils.isEmpty(action)) {
                    // Lowercased so the match ignores case; a missing or empty action extra skips
                    // all handling.
                    switch (action.toLowerCase()) {
                        case PLAYER_ACTION_UPDATE_TITLE:
                            // getExtras() is non-null here because the action extra was found;
                            // absent text or id default to "" and an absent context to -1.
                            String text = intent.getExtras().getString(EXTRA_TEXT, "");
                            String podcastId = intent.getExtras().getString(EXTRA_PODCAST_ID, "");
                            int textAudioType = intent.getIntExtra(EXTRA_CONTEXT, -1);
                            boolean isRadioOrPodcastApp = MediaPlayerService.isPodcastAppContext(textAudioType) || MediaPlayerService.isRadioContext(textAudioType);
                            boolean isEpisodeContext = MediaPlayerService.isEpisodeContext(textAudioType);
                            // Episode text is stored only for the started podcast, or for any
                            // podcast while none is set; all other contexts overwrite the
                            // main-screen text.
                            if (isEpisodeContext) {
                                if (TextUtils.isEmpty(lastStartedPodcastId) || lastStartedPodcastId.equalsIgnoreCase(podcastId))
                                    podcastScreenPlayerText = text;
                            } else {
                                mainScreenPlayerText = text;
                            }
                            int facadeContext = facade.getContext();
                            boolean facadeContextIsRadioOrPodcastApp = MediaPlayerService.isPodcastAppContext(facadeContext) || MediaPlayerService.isRadioContext(facadeContext);
                            // The label changes only when the incoming text matches the facade's
                            // current kind: both radio or podcast-app, or facade not radio or
                            // podcast-app and text episode. For example, with the facade in radio
                            // context an episode title is cached but not shown.
                            if (facadeContextIsRadioOrPodcastApp && isRadioOrPodcastApp) {
                                updateLabel(mainScreenPlayerText);
                            } else if (!facadeContextIsRadioOrPodcastApp && isEpisodeContext) {
                                if (TextUtils.isEmpty(lastStartedPodcastId) || lastStartedPodcastId.equalsIgnoreCase(podcastId))
                                    updateLabel(podcastScreenPlayerText);
                            }
                            break;
                        case PLAYER_ACTION_SET_PODCST_ID:
                            // An absent extra stores "", which reopens episode updates to every
                            // podcast id.
                            lastStartedPodcastId = intent.getExtras().getString(EXTRA_PODCAST_ID, "");
                            break;
                        case PLAYER_ACTION_UPDATE_IMAGE:
                            String image = intent.getExtras().getString(EXTRA_IMAGE, "");
                            String md5 = intent.getExtras().getString(EXTRA_IMAGE_MD5, "");
                            String audioUrl = intent.getExtras().getString(EXTRA_PODCAST_ID, "");
                            int audioType = intent.getIntExtra(EXTRA_CONTEXT, -1);
                            boolean isRadioOrPodcastAppContext = MediaPlayerService.isPodcastAppContext(audioType) || MediaPlayerService.isRadioContext(audioType);
                            boolean isPodcastContext = MediaPlayerService.isEpisodeContext(audioType);
                            // Same caching and display rules as the title branch, applied to the
                            // image URL and md5; the id extra here carries the episode URL from
                            // updateNotificationImage.
                            if (isPodcastContext) {
                                if (TextUtils.isEmpty(lastStartedPodcastId) || lastStartedPodcastId.equalsIgnoreCase(audioUrl)) {
                                    podcastScreenPlayerImageUrl = image;
                                    podcastScreenPlayerImageMd5 = md5;
                                }

                            } else {
                                mainScreenPlayerImageUrl = image;
                                mainScreenPlayerImageMd5 = md5;
                            }
                            int currentContext = facade.getContext();
                            boolean isFacadeContextRadioOrPodcastContext = MediaPlayerService.isPodcastAppContext(currentContext) || MediaPlayerService.isRadioContext(currentContext);

                            if (isFacadeContextRadioOrPodcastContext && isRadioOrPodcastAppContext) {
                                updateImage(mainScreenPlayerImageUrl, mainScreenPlayerImageMd5);
                            } else if (!isFacadeContextRadioOrPodcastContext && isPodcastContext) {
                                if (TextUtils.isEmpty(lastStartedPodcastId) || lastStartedPodcastId.equalsIgnoreCase(audioUrl))
                                    updateImage(podcastScreenPlayerImageUrl, podcastScreenPlayerImageMd5);
                            }
                            break;
                        case PLAYER_ACTION_PLAY:
                            // commit() writes the resume flag synchronously, so it is stored
                            // before the open-app broadcast and the follow-up broadcast that
                            // HandleStartPlayAfterNotification handles are sent.
                            saveNeedResumeLastPlayerState(context, true);
                            context.sendBroadcast(MediaPlayerService.createOpenAppIntent(context));
                            Intent atAfterPlay = new Intent(context.getPackageName() + ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION);
                            context.sendBroadcast(atAfterPlay);

                            break;
                        case PLAYER_ACTION_PAUSE:
                            // Records the go-background time, then pauses by type: radio pauses
                            // the radio, podcast app and episode both pause the episode, and
                            // anything else stops all audio.
                            if (!isLockForPrerollVideo) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                InterstitialPreferences.saveGoBackgroundTime(prefs);

                                if (audioController.isRadio()) {
                                    audioController.pauseRadio();
                                } else if (audioController.isPodcastApp()) {
                                    audioController.pauseEpisode();
                                } else if (audioController.isEpisode()) {
                                    audioController.pauseEpisode();
                                } else {
                                    audioController.stopAnyAudio();
                                }
                            }
                            break;
                        case PLAYER_ACTION_LOADING:
                            // Same pause logic as PLAYER_ACTION_PAUSE but without recording the
                            // go-background time; it fires from the connect button.
                            if (!isLockForPrerollVideo) {

                                if (audioController.isRadio()) {
                                    audioController.pauseRadio();
                                } else if (audioController.isPodcastApp()) {
                                    audioController.pauseEpisode();
                                } else if (audioController.isEpisode()) {
                                    audioController.pauseEpisode();
                                } else {
                                    audioController.stopAnyAudio();
                                }
                            }
                            break;
                        case PLAYER_ACTION_PRESSED:
                            // Only opens the app; unlike PLAYER_ACTION_PLAY it neither sets the
                            // resume flag nor sends the follow-up broadcast.
                            context.sendBroadcast(MediaPlayerService.createOpenAppIntent(context));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * True when the given audio type and the facade's context are both radio or podcast-app,
         * or both episode; for example an episode type while the facade is in radio context gives
         * false.
         */
        private boolean checkScreenContentAndService(int audioTypeFromScreenContent) {

            int serviceContent = facade.getContext();
            boolean isRadioOrPodcastContextFromScreenContent = MediaPlayerService.isPodcastAppContext(audioTypeFromScreenContent) || MediaPlayerService.isRadioContext(audioTypeFromScreenContent);
            boolean isPodcastOrRadioContextFromPlayer = MediaPlayerService.isPodcastAppContext(serviceContent) || MediaPlayerService.isRadioContext(serviceContent);
            boolean isPodcastContextFromScreenContent = MediaPlayerService.isEpisodeContext(audioTypeFromScreenContent);
            boolean isPodcastContextFromPlayer = MediaPlayerService.isEpisodeContext(serviceContent);
            return (isRadioOrPodcastContextFromScreenContent && isPodcastOrRadioContextFromPlayer) || (isPodcastContextFromScreenContent && isPodcastContextFromPlayer);
        }

    }

    public BroadcastReceiver getReceiver() {
        // Created lazily and then reused, so registering and unregistering use the same receiver
        // object.
        if (receiver == null)
            receiver = new CustomBroadcastReceiver();
        return receiver;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    /**
     * The broadcast is sent even for empty text, but without an action extra, so the receiver
     * ignores it; the id extra is added only when non-empty, which makes the receiver read "".
     */
    public static void updateNotificationText(Context context, String text, String podcastId, int audioType) {
        Intent intent = new Intent(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
        if (!StringUtils.isEmpty(text)) {
            intent.putExtra(EXTRA_PLAYER_ACTION, PLAYER_ACTION_UPDATE_TITLE);
            intent.putExtra(EXTRA_TEXT, text);
            intent.putExtra(EXTRA_CONTEXT, audioType);
            if (!TextUtils.isEmpty(podcastId)) {
                intent.putExtra(EXTRA_PODCAST_ID, podcastId);
            }
        }
        context.sendBroadcast(intent);
    }

    /**
     * A null id reaches the receiver as "" because Bundle.getString returns its default for a null
     * value, clearing the podcast filter.
     */
    public static void setCurrentPodcastIdForNotificationPlayer(Context context, String podcastId) {
        Intent intent = new Intent(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
        intent.putExtra(EXTRA_PLAYER_ACTION, PLAYER_ACTION_SET_PODCST_ID);
        intent.putExtra(EXTRA_PODCAST_ID, podcastId);
        context.sendBroadcast(intent);
    }

    public static void updateNotificationImage(Context context, String value, String md5, String episodeUrl, int audioType) {
        // Sends nothing for an empty image URL; a missing md5 or episode URL arrives at the
        // receiver as "".
        if (!TextUtils.isEmpty(value)) {
            Intent intent = new Intent(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
            intent.putExtra(EXTRA_PLAYER_ACTION, PLAYER_ACTION_UPDATE_IMAGE);
            intent.putExtra(EXTRA_IMAGE, value);
            if (!TextUtils.isEmpty(md5)) {
                intent.putExtra(EXTRA_IMAGE_MD5, md5);
            }
            intent.putExtra(EXTRA_CONTEXT, audioType);
            if (!TextUtils.isEmpty(episodeUrl)) {
                intent.putExtra(EXTRA_PODCAST_ID, episodeUrl);
            }
            context.sendBroadcast(intent);
        }
    }

    public static void saveLastPlayerType(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() blocks until the value is written; getLastPlayerType returns 0 when nothing was
        // saved.
        prefs.edit().putInt(SHARED_PLAYER_LAST_USED_AUDIO_TYPE, value).commit();
    }

    /**
     * Written synchronously so a reader right after the notification play click sees the new
     * value.
     */
    public static void saveNeedResumeLastPlayerState(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(SHARED_PLAYER_NEED_START_LAST_STATE, value).commit();
    }

    public static void saveLastPlayerPodcast(Context context, DownloadItem value) {
        // A null item is ignored; serialization or storage failures are logged and swallowed,
        // leaving any earlier saved JSON in place.
        if (value != null) {
            try {
                DownloadItemParser parse = RoboGuice.getInjector(context).getInstance(DownloadItemParser.class);

                JSONObject podcastJson = parse.serialize(value, null);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putString(SHARED_PLAYER_LAST_USED_PODCAST, podcastJson.toString()).commit();
            } catch (Exception e) {
                LogFactory.get().e("Fail to serialize and save Podcast");
            }
        }
    }

    public static void saveLastPlayerImage(Context context, String image, String md5) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // URL and md5 are written in one commit so they stay paired; updateImage calls this on
        // every image update.
        prefs.edit().putString(SHARED_PLAYER_LAST_USED_IMAGE, image).putString(SHARED_PLAYER_LAST_USED_IMAGE_MD5, md5).commit();
    }

    public static void saveLastPlayerText(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Called by updateLabel for each label shown, so this holds the last text put into the
        // notification.
        prefs.edit().putString(SHARED_PLAYER_LAST_USED_TEXT, value).commit();
    }

    public static int getLastPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SHARED_PLAYER_LAST_USED_AUDIO_TYPE, 0);
    }

    /**
     * Returns null when nothing is stored or when JSON parsing or deserialization throws; the
     * exception is logged, not rethrown.
     */
    public static DownloadItem getLastPlayerPodcast(Context context) {
        DownloadItem podcast = null;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String prefsPodcastJson = prefs.getString(SHARED_PLAYER_LAST_USED_PODCAST, "");
            if (!TextUtils.isEmpty(prefsPodcastJson)) {
                JSONObject podcastJson = new JSONObject(prefsPodcastJson);

                DownloadItemParser parse = RoboGuice.getInjector(context).getInstance(DownloadItemParser.class);
                podcast = parse.deserialize(podcastJson, null);
            }
        } catch (Exception e) {
            LogFactory.get().e("Fail to serialize and save Podcast");
        }

        return podcast;
    }

    public static boolean isNeedStartLastPlayerState(Context context) {
        // Defaults to false, so without a notification play click no restore of the last player
        // state is requested.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHARED_PLAYER_NEED_START_LAST_STATE, false);
    }
}
