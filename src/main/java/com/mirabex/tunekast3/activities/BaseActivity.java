/*
 * Gives every app screen a shared life cycle around RoboGuice-injected helpers. onCreate counts
 * the screen and calls onLoad for a fresh start (after preparing the shared objects) or onRestore
 * for a re-created one, and onSaveInstanceState calls onSave. onResume and onPause keep the static
 * counters and the background flag, register the notification play receiver and run work queued
 * through doItAfterResume. The static counters and flags are shared by all screens, so each
 * screen's onResume sees what the others left. Runtime permission requests map a fresh request
 * code to a callback that onRequestPermissionsResult looks up and removes.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.AutoCloseController;
import com.mirabex.tunekast3.activities.utils.LocaleHelper;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * Base of the app's screens: injected shared objects, the activity counters the app uses to know
 * whether it is in the foreground, state load/restore/save, background/foreground events,
 * runtime permissions and a few UI helpers.
 */
public abstract class BaseActivity extends RoboActivity implements ClosableEntity {

    /**
     * Key of a boolean in the default shared preferences; once true, checkNeedRestartApp finishes
     * each screen as it resumes (the language dialog sets it).
     */
    public static final String NEED_CLOSE_ALL_ACTIVITIES_FLAG = "NEED_CLOSE_ALL_ACTIVITIES_FLAG";

    /** permission(...) results */
    public static final int PERMISSION_ALLOWED = 0;
    /**
     * PERMISSION_NOT_ALLOWED is sent after the user denies a request; PERMISSION_DISABLED is sent
     * without asking when the permission was requested before and the system shows no rationale.
     */
    public static final int PERMISSION_NOT_ALLOWED = 1;
    public static final int PERMISSION_DISABLED = 2;

    /** After this long in the background with nothing playing the analytics session ends */
    private static final long STOP_SESSION_DELAY = 60 * 1000;
    /**
     * Request codes start one above this value, because requestPermission pre-increments, and grow
     * by one per request, so each pending callback in this screen has its own key.
     */
    private static final int PERMISSION_REQUEST_CODE_BASE = 0x7a00;

    /** Number of app activities alive (created and not finished) */
    private static final AtomicInteger appActivityInstancesCounter = new AtomicInteger();

    /** Number of app activities resumed */
    public static final AtomicInteger appActivityResumePauseCounter = new AtomicInteger();

    /**
     * Static and shared by all screens: onCreate and onResume set it false, and it turns true only
     * through onGoBackground.
     */
    private static volatile boolean appInBackground = false;
    /**
     * Static, so a value set on the splash screen is still there for whichever screen resumes
     * next.
     */
    private static boolean needShowLanguageChangedDialog = false;

    @Inject
    protected HandlerWrapper handlerWrapper;
    @Inject
    protected AudioServiceController audioServiceController;
    @Inject
    protected StorageDAO storageDAO;
    @Inject
    protected UiManager uiManager;
    @Inject
    protected StateController stateController;
    @Inject
    protected InterstitialController interstitialController;
    @Inject
    protected MirabexHttpUtils mirabexHttpUtils;
    @Inject
    protected DataManager dataManager;
    @Inject
    protected PodcastDownloader podcastDownloader;
    @Inject
    protected TestingHelper testingHelper;
    @Inject
    protected ObjectManagerHelper objectManager;
    @Inject
    protected AnalyticsHelper analyticsHelper;
    @Inject
    protected BroadcastManager broadcastManager;
    @Inject
    protected AdIdProviderHelper adIdProviderHelper;
    @Inject
    protected LocationProvider locationProvider;
    @Inject
    protected AdManager adManager;
    @Inject
    protected OmnitureHelper omnitureHelper;
    @Inject
    protected ComScoreHelper comScoreHelper;
    @Inject
    protected LocaleHelper localeHelper;
    @Inject
    protected LogCollectorUI logCollectorUI;

    /**
     * Default shared preferences, assigned in onCreate; this screen and its subclasses read and
     * write app flags here.
     */
    protected SharedPreferences preferences;
    protected AutoCloseController autoCloseController;
    /**
     * Made when the object is constructed and tied to this screen; onDestroy removes its receiver
     * group.
     */
    protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter = new BroadcastManager.ActivityBroadcasGrouptAdapter(this);
    /**
     * False from onCreate; true once onPause sees the screen finishing, or in onDestroy.
     */
    protected boolean isClosed = false;

    /**
     * Read and written only under the afterResume lock, so doItAfterResume and onResume agree on
     * whether to queue or post.
     */
    private boolean resumed;
    /**
     * onPause records whether the instance counter still has to drop in onDestroy, so each
     * instance decrements it exactly once.
     */
    private boolean decrementInstanceOnDestroy;
    private final ArrayList<Runnable> afterResume = new ArrayList<>();
    private NotificationPlayer.HandleStartPlayAfterNotification startPlayFromNotificationReceiver;
    private Timer stopSessionTimer;
    /**
     * Callbacks of pending permission requests keyed by request code; guarded by its own lock.
     */
    private final SparseArray<RunnableWithParams<Integer>> permissionCallbacks = new SparseArray<>();
    private int lastPermissionRequestCode = PERMISSION_REQUEST_CODE_BASE;

    /**
     * State of a new screen (savedInstanceState == null)
     */
    protected abstract void onLoad();

    /**
     * State of a screen re-created by the system
     */
    protected abstract void onRestore();

    /**
     * Save state the screen needs when re-created (onSaveInstanceState)
     */
    protected abstract void onSave();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RoboActivity fills the injected fields during super.onCreate, so testingHelper,
        // storageDAO and the others can only be used after this call.
        super.onCreate(savedInstanceState);
        // Paired with one decrement, either in onPause when finishing or in onDestroy when not.
        appActivityInstancesCounter.incrementAndGet();
        isClosed = false;
        setAppIsNotInBackgroundAtStart();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        autoCloseController = new AutoCloseController(this);

        testingHelper.test(100, this, savedInstanceState);

        if (savedInstanceState == null) {
            // Shared objects are prepared only on a fresh start; a re-created screen goes straight
            // to onRestore.
            ObjectManagerHelper.Builder.create(this, objectManager, 3)
                    .setStorageDAO(storageDAO)
                    .prepareAll();
            onLoad();
        } else {
            onRestore();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the framework has saved its view state into outState.
        onSave();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Incremented here and decremented in onPause, so a value above zero means some screen is
        // in the foreground.
        appActivityResumePauseCounter.incrementAndGet();
        appInBackground = false;
        testingHelper.test(101, this);

        // Runs first so a pending restart finishes this screen; the rest of onResume still runs
        // while it closes.
        checkNeedRestartApp();
        checkLanguageChanged();

        MirabexAppUtils.setRadioInBackground(this, false);
        omnitureHelper.onResume(this);
        comScoreHelper.onResume(this);
        adIdProviderHelper.onResume(this);

        registerStartPlayFromNotificationBroadcastReceiver();
        checkNeedRestoreLastSavedPlayerState();

        // The queue is drained and cleared under the lock that doItAfterResume uses, so no
        // runnable can be added between the loop and clear() and be lost.
        synchronized (afterResume) {
            resumed = true;
            for (Runnable r : afterResume) {
                // Posted, not run inline, so queued work runs after onResume has returned.
                handlerWrapper.post(r);
            }
            afterResume.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (afterResume) {
            resumed = false;
        }
        // Decremented only after resumed is set false, matching the increment in onResume.
        appActivityResumePauseCounter.decrementAndGet();

        unregisterStartPlayFromNotificationBroadcastReceiver();
        autoCloseController.cancelTimer();
        omnitureHelper.onPause(this);
        comScoreHelper.onPause(this);
        MirabexAppUtils.setRadioInBackground(this, true);

        // Example: on a rotation isFinishing() is false, so the flag is set and onDestroy
        // decrements; after finish() it is true, so the counter drops here and the flag stays
        // false.
        decrementInstanceOnDestroy = !isFinishing();
        if (isFinishing()) {
            appActivityInstancesCounter.decrementAndGet();
            testingHelper.test(104, this);
            isClosed = true;
        } else {
            testingHelper.test(103, this);
        }
    }

    @Override
    protected void onDestroy() {
        testingHelper.test(105, this);
        // The flag is cleared after use so the counter drops only once even if this path were
        // reached again.
        if (decrementInstanceOnDestroy) {
            decrementInstanceOnDestroy = false;
            appActivityInstancesCounter.decrementAndGet();
        }
        isClosed = true;
        autoCloseController.cancelTimer();
        cancelStopSessionTimer();
        // this screen's receivers (the manager has no context before it is initialized)
        if (broadcastManager.isInitialized()) {
            broadcastManager.removeGroup(broadcastGroupAdapter);
        }
        // Called last, after this screen's timers and receivers are released.
        super.onDestroy();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /*
     * Counters
     */

    public static AtomicInteger getAppActivityInstancesCounter() {
        return appActivityInstancesCounter;
    }

    public static int getInstancesCounter() {
        return appActivityInstancesCounter.get();
    }

    /**
     * For an activity that finishes itself in onCreate (no onPause follows)
     */
    public static void decrementInstancesCounter() {
        // Needed because such an activity never reaches onPause, where the decrement would
        // otherwise happen.
        appActivityInstancesCounter.decrementAndGet();
    }

    public static boolean isAppInBackground() {
        return appInBackground;
    }

    /**
     * Called from onCreate; subclasses may override it to keep the flag as it is.
     */
    protected void setAppIsNotInBackgroundAtStart() {
        appInBackground = false;
    }

    /*
     * Background / foreground (MirabexAppUtils.setRadioInBackground calls these when the app
     * has been out of sight for a while and when it comes back)
     */

    public void onGoBackground() {
        appInBackground = true;
    }

    public void onGoForaground() {
        appInBackground = false;
    }

    protected void startSession() {
        analyticsHelper.startSession(this);
    }

    /**
     * While the app is in the background, checks now and then whether anything still plays and
     * ends the analytics session when nothing does; in the foreground just cancels the check.
     */
    protected void createStopSessionTimer() {
        // Any earlier timer is stopped first, so at most one check runs per screen.
        cancelStopSessionTimer();
        if (!isAppInBackground()) {
            return;
        }
        // A new Timer thread per call; it is named after the concrete screen class.
        final Timer timer = new Timer(getClass().getSimpleName() + "_StopSessionTimer");
        stopSessionTimer = timer;
        // First run after STOP_SESSION_DELAY (one minute), then every minute until one of the
        // cancel branches fires.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check is moved onto the UI thread, where the audio state and the analytics
                // calls are used.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back in the foreground: the timer stops and the session goes on.
                        if (!isAppInBackground()) {
                            timer.cancel();
                        } else if (isPlayerStopped()) {
                            timer.cancel();
                            analyticsHelper.endSession(getApplicationContext());
                        }
                    }
                });
            }
        }, STOP_SESSION_DELAY, STOP_SESSION_DELAY);
    }

    private void cancelStopSessionTimer() {
        if (stopSessionTimer != null) {
            stopSessionTimer.cancel();
            stopSessionTimer = null;
        }
    }

    /**
     * true when no audio of the app plays (module stopped or not started)
     */
    protected boolean isPlayerStopped() {
        int rawState = audioServiceController.getRawAudioServiceState();
        return rawState == 0 || rawState == 3;
    }

    /**
     * true when the app was in the background longer than the station's pre-roll video restart
     * delay (station profile ad_pre_roll_video_restart, seconds)
     */
    protected boolean isItTimeForAdVideoAfterBackground() {
        // A delay of zero or less turns the video after background off.
        long restartDelay = interstitialController.prefs().adVideoRestartDelay().get();
        if (restartDelay <= 0) {
            return false;
        }
        long goBackgroundTime = interstitialController.prefs().getGoBackgroundTimeAndRemove();
        // The delay is in seconds; example: delay 30 and background time 40000 ms ago gives 40000
        // >= 30000, so the video is due.
        return System.currentTimeMillis() - goBackgroundTime >= restartDelay * 1000L;
    }

    protected void showAdVideoAfterBackground() {
        // Screens that can request an interstitial show it now; any other screen leaves a
        // preference flag for the main screen.
        if (this instanceof WithInterstitialRequest) {
            ((WithInterstitialRequest) this).requestAdInterstitial("video", getClass().getSimpleName());
        } else {
            // the main screen shows the pre-roll when it opens
            preferences.edit().putBoolean(MainActivity.SHARED_SHOW_PRE_ROLL_AFTER_SPLASH, true).commit();
        }
    }

    protected void checkAdVideoAfterBackground() {
        if (isItTimeForAdVideoAfterBackground()) {
            showAdVideoAfterBackground();
        }
    }

    /*
     * Restart (NEED_CLOSE_ALL_ACTIVITIES_FLAG: every screen closes, the main screen reopens the splash)
     */

    protected boolean isNeedToRestartApp() {
        // Defaults to false when the flag was never written.
        return preferences.getBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, false);
    }

    protected void checkNeedRestartApp() {
        if (isNeedToRestartApp()) {
            finish();
        }
    }

    protected void stopThisAndReopenSplash() {
        // This screen finishes before the splash starts in a new task with CLEAR_TOP, which clears
        // screens above any splash already in the task.
        finish();
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Limits the intent to this app's package.
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    /**
     * Set at start (splash): when the system language differs from the one the app started with,
     * the next resumed screen asks to restart the app.
     */
    protected void languageChangedSetNeedToShowDialog(boolean need) {
        needShowLanguageChangedDialog = need;
    }

    private void checkLanguageChanged() {
        // Both the splash flag and an actual language change are needed; the flag is cleared at
        // once so the dialog appears only once.
        if (needShowLanguageChangedDialog && localeHelper.checkLangChangedFromStart()) {
            needShowLanguageChangedDialog = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.language_changed_restart_message);
            // Not cancelable, so the only way out is OK, which restarts.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // commit() writes synchronously, so the following check and every other
                    // screen's next onResume read true and finish.
                    preferences.edit().putBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, true).commit();
                    checkNeedRestartApp();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Runs r now when resumed, otherwise on the next resume
     */
    public void doItAfterResume(Runnable r) {
        synchronized (afterResume) {
            // When resumed, the runnable is posted to the handler; otherwise onResume posts it
            // later.
            if (resumed) {
                handlerWrapper.post(r);
            } else {
                afterResume.add(r);
            }
        }
    }

    /*
     * Play pressed in the notification player
     */

    protected void registerStartPlayFromNotificationBroadcastReceiver() {
        // Registers at most once; unregister resets the field so the next onResume registers
        // again.
        if (startPlayFromNotificationReceiver == null) {
            startPlayFromNotificationReceiver = new NotificationPlayer.HandleStartPlayAfterNotification(this);
            registerReceiver(startPlayFromNotificationReceiver,
                    new IntentFilter(getPackageName() + NotificationPlayer.ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION));
        }
    }

    protected void unregisterStartPlayFromNotificationBroadcastReceiver() {
        if (startPlayFromNotificationReceiver != null) {
            // Paired with onPause, so the receiver is active only while this screen is resumed.
            unregisterReceiver(startPlayFromNotificationReceiver);
            startPlayFromNotificationReceiver = null;
        }
    }

    public void checkNeedRestoreLastSavedPlayerState() {
        // The flag is reset before restoring, so a later resume does not start playback again.
        if (NotificationPlayer.isNeedStartLastPlayerState(this)) {
            NotificationPlayer.saveNeedResumeLastPlayerState(this, false);
            restoreLastSavedPlayerState();
        }
    }

    /**
     * Starts again what the notification player played last: an episode (type 1) on the episode
     * screen, otherwise the station (radio or podcast app)
     */
    public void restoreLastSavedPlayerState() {
        if (NotificationPlayer.getLastPlayerType(this) == 1) {
            openEpisodeActivityAndStartEpisode();
        } else {
            audioServiceController.playRadio();
        }
    }

    public void openEpisodeActivityAndStartEpisode() {
        DownloadItem item = NotificationPlayer.getLastPlayerPodcast(this);
        // No saved episode: the audio service is asked to play its next item instead of opening
        // the episode screen.
        if (item == null) {
            audioServiceController.runNextPlay();
            return;
        }
        DownloadItemParser parser = RoboGuice.getInjector(this).getInstance(DownloadItemParser.class);
        Intent intent = new Intent();
        intent.setClass(this, EpisodeActivity.class);
        intent.setPackage(getPackageName());
        // The episode goes as a serialized string under the DownloadItem class simple name; the
        // second extra asks the episode screen to play it at start.
        intent.putExtra(DownloadItem.class.getSimpleName(), parser.serialize(item, null).toString());
        intent.putExtra(NotificationPlayer.SHARED_PLAYER_PLAY_EPISODE_AFTER_START, true);
        MirabexAppUtils.openActivity(this, EpisodeActivity.class, intent);
    }

    /*
     * Runtime permissions: onResult gets PERMISSION_ALLOWED (0), PERMISSION_NOT_ALLOWED (1) or
     * PERMISSION_DISABLED (2: asked before and the system no longer asks)
     */

    public void permission(int requestedBefore, String permission, String title, String message,
                           RunnableWithParams<Integer> onResult) {
        // Any nonzero value counts as requested before.
        permission(requestedBefore != 0, permission, title, message, onResult);
    }

    public void permission(boolean requestedBefore, final String permission, String title, String message,
                           final RunnableWithParams<Integer> onResult) {
        // Below API 23 permissions are granted at install, so the result is always allowed there;
        // the result is posted, not called directly.
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handlerWrapper.postWithParam(onResult, PERMISSION_ALLOWED);
        } else if (shouldShowRequestPermissionRationale(permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermission(permission, onResult);
                }
            });
            builder.create().show();
        } else if (requestedBefore) {
            handlerWrapper.postWithParam(onResult, PERMISSION_DISABLED);
        } else {
            requestPermission(permission, onResult);
        }
    }

    private void requestPermission(String permission, RunnableWithParams<Integer> onResult) {
        int requestCode;
        synchronized (permissionCallbacks) {
            // Pre-increment under the lock: the first request uses PERMISSION_REQUEST_CODE_BASE +
            // 1, and two quick requests never share a code.
            requestCode = ++lastPermissionRequestCode;
            permissionCallbacks.put(requestCode, onResult);
        }
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RunnableWithParams<Integer> onResult;
        synchronized (permissionCallbacks) {
            onResult = permissionCallbacks.get(requestCode);
            // Removed at lookup, so each callback runs at most once.
            permissionCallbacks.remove(requestCode);
        }
        if (onResult != null) {
            // An empty result array, as when the request is interrupted, counts as not allowed;
            // only the first permission's result is checked.
            boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            handlerWrapper.postWithParam(onResult, granted ? PERMISSION_ALLOWED : PERMISSION_NOT_ALLOWED);
        } else {
            // Codes this screen did not issue go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * UI helpers
     */

    /**
     * Shows the loading animation in the given image view
     */
    protected void showIndicator(final ImageView indicator) {
        // Posted through the handler so callers on any thread can use it.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicator.setVisibility(View.VISIBLE);
                final AnimationDrawable animation = (AnimationDrawable) indicator.getBackground();
                // start() is posted to the view's queue so it runs after the background is set and
                // the view made visible.
                indicator.post(new Runnable() {
                    @Override
                    public void run() {
                        animation.start();
                    }
                });
            }
        });
    }

    protected void hideIndicator(final ImageView indicator) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Only stopped when the background is an animation, so a view that was never shown
                // by showIndicator is just hidden.
                if (indicator.getBackground() instanceof AnimationDrawable) {
                    ((AnimationDrawable) indicator.getBackground()).stop();
                }
                indicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Motorola devices draw the list's over-scroll footer opaque; make it transparent there
     */
    protected void makeTransparentListOnMotorola(ListView listView) {
        // Case-insensitive check of the manufacturer; the list keeps its own over-scroll drawables
        // on any other device.
        if ("motorola".equalsIgnoreCase(Build.MANUFACTURER)) {
            listView.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
            listView.setOverscrollHeader(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Touches anywhere in area go to the (smaller) view inside it
     */
    protected void expandTouchArea(final View area, final View view) {
        // Posted so area has been laid out; before that its width and height would be 0 and the
        // delegate rectangle empty.
        area.post(new Runnable() {
            @Override
            public void run() {
                // Example: an area of 200 x 80 pixels gives the rectangle (0, 0, 200, 80) in the
                // area's own coordinates, so touches anywhere in it reach view.
                Rect rect = new Rect(0, 0, area.getWidth(), area.getHeight());
                area.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /*
     * Getters
     */

    public HandlerWrapper getHandlerWrapper() {
        return handlerWrapper;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    public OmnitureHelper getOmnitureHelper() {
        return omnitureHelper;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }
}
