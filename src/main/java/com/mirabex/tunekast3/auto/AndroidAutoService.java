/*
 * Runs the media browser service that car clients bind to. It keeps one media session whose
 * transport controls and browse requests are handed to a UI controller. onCreate fetches
 * dependencies from the RoboGuice injector, resets and rebuilds the object manager, creates the
 * session and publishes its token, goes foreground with a notification and starts location
 * updates. It then takes the controller from the testing helper or builds a stub. The controller
 * reports playback back through update, which posts session changes onto the main-looper handler.
 * onDestroy drops the notification and calls dispose, which tears these pieces down and marks the
 * service closed for isClosed.
 */
package com.mirabex.tunekast3.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class AndroidAutoService extends MediaBrowserServiceCompat implements ClosableEntity {

    /**
     * Contract between the service and the controller that does the work: the session callback and
     * onLoadChildren call these methods on uiController. dispose casts the controller to
     * UiController, so whatever is assigned to uiController must be one too.
     */
    public interface UiInterfecce {
        void finalize();

        void playFromQuery(String query, Bundle extras);

        void playNextItem();

        void playPreviousItem();

        void pauseOrStop();

        void playPause();

        void playPauseWithId(String mediaId);

        /**
         * Receives the Result the framework passed to onLoadChildren. The implementation has to
         * send or detach it, as MediaBrowserServiceCompat requires of every onLoadChildren result.
         */
        void getChildrenFor(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result);
    }


    private DataManager dataManager;
    private ObjectManagerHelper objectManager;
    private StorageDAO storageDAO;
    private UiManager uiManager;
    private Config config;
    private AudioServiceController audioServiceController;
    private MirabexHttpUtils mirabexHttpUtils;
    private LocationProvider locationProvider;
    private MediaBrowserCompat mediaBrowser;
    private MediaSessionCompat mediaSession;
    private HandlerWrapper handler;
    /**
     * Set false in onCreate and true at the end of dispose. It is volatile so that a read through
     * isClosed on another thread sees the latest write.
     */
    private volatile boolean isStopped;
    private UiInterfecce uiController;
    private TestingHelper testingHelper;
    /**
     * The group name is the simple name of AutoMusicService, "AutoMusicService", not the name of
     * this class.
     */
    private BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter() {
        @Override
        public String getName() {
            return AutoMusicService.class.getSimpleName();
        }
    };

    /**
     * Start intents, such as the one the notification's PendingIntent sends, are passed to the
     * session so that media key events reach MediaSessionCallback. With START_STICKY the system
     * recreates the service after it is killed and delivers a null intent, which the check skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogFactory.get().i(getClass(), "On Start Command");
        if (intent != null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LogFactory.get().i(getClass(), "--- Start Android Auto Service ---");

        // Every collaborator is pulled from the injector bound to the application context before
        // anything below uses it.
        RoboInjector injector = RoboGuice.getInjector(getApplicationContext());
        storageDAO = injector.getInstance(StorageDAO.class);
        objectManager = injector.getInstance(ObjectManagerHelper.class);
        dataManager = injector.getInstance(DataManager.class);
        locationProvider = injector.getInstance(LocationProvider.class);
        uiManager = injector.getInstance(UiManager.class);
        mirabexHttpUtils = injector.getInstance(MirabexHttpUtils.class);
        config = injector.getInstance(Config.class);
        testingHelper = injector.getInstance(TestingHelper.class);

        ApplicationModuleFactory appModule = injector.getInstance(ApplicationModuleFactory.class);
        LogFactory.get().i(getClass(),  MirabexAppUtils.collectSystemInformation(this, appModule, config));

        audioServiceController = injector.getInstance(AudioServiceController.class);
        LogFactory.get().i(AutoMusicService.class, "RESTART Object Manager");
        //может быть мы уже запущены
        objectManager.manager().finalization();
        isStopped = false;
        // The wrapper posts onto the main looper, so the runnables sent by update run on the main
        // thread. The service is passed as both the context and the ClosableEntity.
        handler = new HandlerWrapper(this, new Handler(this.getMainLooper()), this);

        ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3).setStorageDAO(storageDAO).prepareAll();

        LogFactory.get().i(AutoMusicService.class, "Object Manager Restarted");
//пытаюсь создать стартовую сессию
        mediaSession = new MediaSessionCompat(this, "TKMusicService");
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        setSessionToken(mediaSession.getSessionToken());
        // An empty caption falls back to the notification_message string. The startForeground call
        // inside keeps the service in the foreground from creation on.
        showNotification("");

        locationProvider.startUpdateIfNotStarted(null);
        LogFactory.get().i(AutoMusicService.class, "Create Ui Controller");
        // If the testing helper returns no controller, a stub is built instead, so uiController is
        // non-null once onCreate returns.
        uiController = testingHelper.prepareTestData(8000, null, this);
        if (uiController == null) {
            uiController = createUiControllerStub();
        }

        LogFactory.get().i(AutoMusicService.class, "Launch Android Auto.");
    }

    /**
     * Injects the stub's members and registers that one instance with uiManager under its own
     * category and under 10, 25, 20, 60, 50 and 100, the same six numbers dispose removes it from.
     * It then gives the stub this service and the handler before initialize and setupView run.
     */
    private UiInterfecce createUiControllerStub() {
        TestAndroidAutoUiStub stub = new TestAndroidAutoUiStub();

        LogFactory.get().i(AndroidAutoService.class, "Create UiController class : " + stub.getClass().getSimpleName());
        RoboGuice.injectMembers(getApplicationContext(), stub);

        getUiManager().addPlayer(stub.getCategory(), stub);
        getUiManager().addPlayer(10, stub);
        getUiManager().addPlayer(25, stub);
        getUiManager().addPlayer(20, stub);
        getUiManager().addPlayer(60, stub);
        getUiManager().addPlayer(50, stub);
        getUiManager().addPlayer(100, stub);

        stub.setService(this);
        stub.setHandler(getHandler());
        stub.initialize();
        stub.setupView();
        return stub;
    }

    /**
     * Reuses the AutoUiController registered under 100 if uiManager has one. Otherwise a new one
     * is injected and registered under its category, 10 and 20. In both cases it is rewired to
     * this service and handler and initialized again.
     */
    private UiInterfecce createUiController() {
        AutoUiController uic = (AutoUiController) uiManager.playerOfClass(100, AutoUiController.class);
        if (uic == null) {
            uic = new AutoUiController();
            RoboGuice.injectMembers(getApplicationContext(), uic);

            uiManager.addPlayer(uic.getCategory(), uic);
            uiManager.addPlayer(10, uic);
            uiManager.addPlayer(20, uic);

        } else
            //сбрасываем состояние локального контроллера для нового сервиса
            uic.finalize();

        uic.setService(this);
        uic.setHandler(handler);
        uic.initialize();
        uic.setupView();
        return uic;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }


    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    /**
     * The same root id "root", with no extras, is returned to every caller. update uses that id to
     * tell clients the tree changed.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override //передать понимание и контроль на UI контроллер
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogFactory.get().i(getClass(), "Load children for : " + parentId);
        // parentId is "root" for the top level; otherwise it is the media id of a browsable item
        // the controller returned earlier.
        uiController.getChildrenFor(parentId, result);
    }

    /**
     * False from onCreate until dispose finishes, and true afterward.
     */
    @Override
    public boolean isClosed() {
        return isStopped;
    }

    /**
     * Repeats onCreate's object manager reset with a fresh main-looper handler. The media session,
     * notification and uiController stay as they are.
     */
    public void reInitialize() {
        objectManager.manager().finalization();
        handler = new HandlerWrapper(this, new Handler(this.getMainLooper()), this);
        ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3).setStorageDAO(storageDAO).prepareAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogFactory.get().i(getClass(), "on Bind service");
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogFactory.get().i(getClass(), "on Unbind service");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogFactory.get().i(getClass(), "on Rebind service");
        super.onRebind(intent);
    }

    @Override
    public void onLowMemory() {
        LogFactory.get().i(getClass(), "on Low memory");
        super.onLowMemory();
    }

    /**
     * Search is left to the base class, which answers with a null result. Voice play requests
     * arrive through onPlayFromSearch instead.
     */
    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogFactory.get().i(getClass(), "on Search query : " + query);
        super.onSearch(query, extras, result);
    }

    /**
     * The session goes first: it is deactivated and its callback cleared so that no transport
     * control reaches the controller finalized next. Then the controller leaves the six uiManager
     * categories, audio stops, the object manager is finalized, and only then is the service
     * marked closed. The session step is guarded and nulled, but uiController is used unchecked,
     * so dispose relies on onCreate having run.
     */
    private void dispose() {
        LogFactory.get().i(getClass(), "dispose");

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.setCallback(null);
            mediaSession.release();
            mediaSession = null;
        }
        uiController.finalize();

        uiManager.removePlayer(10, (UiController) uiController);
        uiManager.removePlayer(25, (UiController) uiController);
        uiManager.removePlayer(20, (UiController) uiController);
        uiManager.removePlayer(60, (UiController) uiController);
        uiManager.removePlayer(50, (UiController) uiController);
        uiManager.removePlayer(100, (UiController) uiController);

        audioServiceController.stopAnyAudio();

        objectManager.manager().finalization();
        isStopped = true;
        LogFactory.get().i(AndroidAutoService.class, "Service stopped");
    }

    /**
     * Shared by startForeground in showNotification; stopForeground(true) removes the notification
     * posted under this id.
     */
    public static final int ANDROID_AUTO_NOTIFICATION_ID = 4446;

    /**
     * From API 26 on, a notification needs a channel, so one silent channel (no sound, lights,
     * vibration or badge) is created first. Creating it again under the same id on a later call
     * leaves the existing channel's settings in place.
     */
    private void showNotification(String caption) {
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "tk_channel_id";
            NotificationChannel c = new NotificationChannel(id,
                    getString(R.string.notification_category_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            c.setDescription(getString(R.string.notification_category_description));
            c.setSound(null, null);
            c.enableLights(false);
            c.enableVibration(false);
            c.setShowBadge(false);

            if (m != null)
                m.createNotificationChannel(c);
            builder = new NotificationCompat.Builder(this, c.getId());
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // An explicit intent back to this service. It reaches onStartCommand without a media
        // button action, so handleIntent has nothing to dispatch from it.
        Intent intentSevice = new Intent();
        intentSevice.setClass(this, AndroidAutoService.class);
        intentSevice.setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getService(this, 0, intentSevice, PendingIntent.FLAG_UPDATE_CURRENT);

        // Example: showNotification("") uses the notification_message string as the title, while
        // showNotification("Radio") would show "Radio".
        Notification notification = builder.setContentTitle(TextUtils.isEmpty(caption) ? getString(R.string.notification_message) : caption)
                .setContentText("")
                .setSmallIcon(R.drawable.icon_notifications)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();

        startForeground(ANDROID_AUTO_NOTIFICATION_ID, notification);
    }

    private void hideNotification() {
        stopForeground(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogFactory.get().i(AndroidAutoService.class, "Configuration changed");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        LogFactory.get().i(AndroidAutoService.class, "Start Destroy");

        // The notification and the foreground state go before dispose tears down the session and
        // controller. super.onDestroy runs after all cleanup.
        hideNotification();
        dispose();
        stopForeground(true);

        super.onDestroy();
    }


    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ObjectManagerHelper getObjectManager() {
        return objectManager;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public Config getConfig() {
        return config;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }


    /**
     * Whatever thread calls this, the work runs on the main-looper handler. There state and
     * metadata go to the session, and notifyChildrenChanged("root") makes subscribed clients call
     * onLoadChildren for the root again.
     */
    public void update(final PlaybackStateCompat state, final MediaMetadataCompat metadata) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogFactory.get().i(AndroidAutoService.class, DisplayInfo.playBackToString(state));
                LogFactory.get().i(AndroidAutoService.class, DisplayInfo.mediaMetadataToString(metadata));

                mediaSession.setPlaybackState(state);
                mediaSession.setMetadata(metadata);
                notifyChildrenChanged("root");

            }
        });
    }

    /**
     * Maps session transport controls onto uiController. Play, skip and search callbacks set the
     * session active first. Pause and stop leave it active, and fast forward, rewind, custom
     * actions, commands and queue-item skips are only logged.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onFastForward() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback : onFastForward");
        }

        @Override
        public void onRewind() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback : onRewind");
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback : onCommand = " + command + " (" + extras + ")");
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            LogFactory.get().i(AndroidAutoService.class, "onMediaButton ");
            // The base implementation turns media key events into calls such as onPlay, onPause
            // and onSkipToNext below.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPlay");
            // Play goes to playPause, because UiInterfecce has no separate play method.
            uiController.playPause();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onSkipToQueueItem");
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPlayFromMediaId = " + mediaId);
            // mediaId is the id the client chose, normally one from the items getChildrenFor sent.
            uiController.playPauseWithId(mediaId);
        }

        @Override
        public void onPause() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPause");
            // Pause and stop both end in pauseOrStop, and the session stays active.
            uiController.pauseOrStop();
        }

        @Override
        public void onStop() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onStop");
            uiController.pauseOrStop();
        }

        @Override
        public void onSkipToNext() {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onSkipToNext");
            uiController.playNextItem();

        }

        @Override
        public void onSkipToPrevious() {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onSkipToPrevious");
            uiController.playPreviousItem();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onCustomAction = " + action);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPlayFromSearch = " + query);
            // query and extras pass through unchanged; an empty query means the user asked to just
            // play something.
            uiController.playFromQuery(query, extras);
        }

    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return broadcastGroupAdapter;
    }
}
