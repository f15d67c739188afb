package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

public class SplashActivity extends BaseActivity {

    /**
     * Request code for LicenceActivity. The three result codes below are the values
     * onActivityResult expects back from that screen.
     */
    public static final int REQUST_OPEN_LICENCE = 205;

    public static final int OPEN_LICENCE_RESULT_ACCEPTED = 206;

    public static final int OPEN_LICENCE_RESULT_CANCEL = 207;

    public static final int OPEN_LICENCE_RESULT_NO_TERMS = 208;

    /**
     * Preference key holding the MD5 of the last accepted privacy policy. It is also the extra
     * name used to pass the new MD5 to LicenceActivity and to read it back from its result.
     */
    public static final String SHARED_LICENCE_MD5 = "SHARED_LICENCE_MD5";

    public static final String SHARED_LICENCE_URL = "SHARED_LICENCE_URL";

    public static final String SHARED_LICENCE_ACCEPTED = "SHARED_LICENCE_ACCEPTED";

    /**
     * Set with the height key by openMainActivity, from the measured root layout or from the
     * display metrics.
     */
    public static final String SHARED_SCREEN_WIDTH = "SHARED_SCREEN_WIDTH";

    public static final String SHARED_SCREEN_HEIGHT = "SHARED_SCREEN_HEIGHT";

    /**
     * Size of the loader's fixed thread pool, also passed to the objectManager prepare calls.
     */
    public static final int THREAD_POOL_SIZE = 4;

    public static final String SPLASH_NAME = "splash.png";

    /**
     * Milliseconds (3 s) to wait before the licence screen is opened.
     */
    private static final long DELAY_BEFORE_ASK_LICENCE = 3000l;

    /**
     * Partial wake lock taken only when the app was started for an alarm. It is released by clean
     * or swapped for a timed lock in runMainActivity.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Guard in callMainActivity against a second launch. onSave persists it, onRestore reads it
     * back and onLoad resets it to false.
     */
    private boolean isMainActivityCalled;

    /**
     * Created only in setupLoadHelper when the native library loads, and set back to null by
     * clean, so it is null before loading starts and after disposal.
     */
    private StationLoaderHelper loaderHelper;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.version_text_view)
    private TextView versionTextView;

    @InjectView(R.id.status_text_view)
    private TextView statusTextView;

    @InjectView(R.id.splash_image_view)
    private ImageView splashImageView;

    @InjectView(R.id.default_image_view)
    private ImageView defaultImageView;

    @InjectView(R.id.splash_viewswitcher)
    private ViewSwitcher splashViewSwitcher;

    private AnimationDrawable indicatorAnimation;

    /**
     * Set when this instance must stop: a duplicate launch, a finished clean, or one of the
     * early-finish paths. Callbacks check it before acting, and clean uses it so disposal runs
     * only once.
     */
    private boolean closeActivity = false;

    /**
     * Reset in onResume, so the connection-error toast appears at most once per resume.
     */
    private boolean errorMessageShowed;

    /**
     * Set by openMainActivity once loading ends. onResume then retries callMainActivity, whose own
     * guard stops a double launch.
     */
    private boolean isLoaded;

    private boolean isMainStarted = false;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    private TrafficHelper trafficHelper;

    @Inject
    private Config config;

    @Inject
    private ApplicationModuleFactory factory;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private GigyaHelper gigyaHelper;

    @Inject
    private UiManager uiManager;

    @Inject
    private LogCollector logCollector;

    /**
     * Set right after MainActivity is started, so clean leaves the running-instance flag and
     * mainActivityRunning alone during the hand-off. onResume clears it again.
     */
    private boolean closingByMyself;

    /**
     * When this splash exists only to close itself or to bounce to an existing MainActivity, the
     * base foreground marking is skipped.
     */
    @Override
    protected void setAppIsNotInBackgroundAtStart() {
        if (!splashWasStartedFormNotificationAndWaitClosing) {
            super.setAppIsNotInBackgroundAtStart();
        }
    }

    /**
     * True only on the two onCreate paths taken while MainActivity is already running. Those paths
     * finish this activity without loading anything.
     */
    private boolean splashWasStartedFormNotificationAndWaitClosing = false;

    /**
     * True until the first image callback. The first image delivered is treated as the master
     * station image; later ones are ignored for display.
     */
    private boolean isMasterProfile;

    /**
     * Posts to the UI thread so it can be called from loader callbacks on any thread.
     */
    private void updateStatus(final String status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                statusTextView.setText(status);
            }
        });
    }

    @Override
    protected void onSave() {
        // commit writes synchronously, so the flag is stored before the activity can be torn down.
        preferences.edit()
                .putBoolean("SHARED_SPLASH_IS_MAIN_CALLED", isMainActivityCalled).commit();
    }

    @Override
    protected void onLoad() {
        // Clears the first-start marker through the helper. Clearing isMainActivityCalled below
        // lets a fresh load call MainActivity again.
        StationLoaderHelper.manageFirstStartValue(this, false);

        // Load State Controller from Save
        stateController.loadBreakingNewsLastPlayed();
        stateController.onStart();

        isMainActivityCalled = false;

    }

    @Override
    protected void onRestore() {
        // Restores the guard, so a recreated splash does not start MainActivity a second time.
        isMainActivityCalled = preferences.getBoolean("SHARED_SPLASH_IS_MAIN_CALLED", false);
        LogFactory.get().e(SplashActivity.class, "Splash was restored!");

    }

    /**
     * Left empty so the base player-state restore does not run on the splash screen.
     */
    @Override
    public void checkNeedRestoreLastSavedPlayerState() {

    }

    /**
     * Both broadcast hooks are no-ops here, so the splash never registers the
     * play-from-notification receiver.
     */
    @Override
    protected void registerStartPlayFromNotificationBroadcastReceiver() {

    }

    @Override
    protected void unregisterStartPlayFromNotificationBroadcastReceiver() {

    }

    /**
     * When MainActivity is flagged as running, this copy clears the running-instance flag, sets
     * closeActivity so the rest of onCreate skips its setup, and finishes.
     */
    private void closeAnotherCopy() {
        MirabexAppUtils.getRunningInstance(this);

        if (MainActivity.mainActivityRunning) {
            MirabexAppUtils.setRunningInstance(this, false);
            closeActivity = true;
            finish();
        }
    }

    /**
     * Returns true only when registration was never shown and the "supportUserRegistration"
     * property parses to true. In that case it also starts RegistrationActivity with request 228.
     * For example, "TRUE" parses to true because parseBoolean ignores case, while "yes" or an
     * empty value gives false.
     */
    private boolean checkUserRegistration() {
        boolean isRegistrationNeed = false;
        if (!preferences.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false)) {
            try {
                String isRegistrationNeedString = config.getProperty("supportUserRegistration");
                if (!TextUtils.isEmpty(isRegistrationNeedString)) {
                    isRegistrationNeed = Boolean.parseBoolean(isRegistrationNeedString);
                }
            } catch (Exception e) {
                // A failure while reading the property leaves the result false, so loading
                // continues without registration.
                LogFactory.get().e(SplashActivity.class, "Check user registration: fail to parse string from config", e);
            }

            if (isRegistrationNeed) {
                Intent intent = new Intent();
                intent.setClass(this, RegistrationActivity.class);
                intent.setPackage(getPackageName());
                intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG", config.getProperty("registrationConfig"));
                // The result arrives in onActivityResult case 228, which marks registration as
                // shown and resumes the loader.
                startActivityForResult(intent, 228);
            }
        }

        return isRegistrationNeed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set by the OPEN_LICENCE_RESULT_CANCEL branch, which relaunches this activity with
        // CLEAR_TOP. super.onCreate must still run before finish, and the counter is decremented
        // as in the other early-finish paths.
        boolean needClose = getIntent().getBooleanExtra("needClose", false);
        if (needClose) {
            super.onCreate(savedInstanceState);
            BaseActivity.decrementInstancesCounter();
            finish();
            return;
        }

        splashWasStartedFormNotificationAndWaitClosing = false;
        // A second launch while MainActivity is alive, for example from a notification. With no
        // other activities counted, it starts MainActivity and finishes. Otherwise it only
        // finishes, so the existing activity comes back to the front.
        if (MainActivity.mainActivityRunning) {
            closeActivity = true;
            if (BaseActivity.getInstancesCounter() == 0) {
                splashWasStartedFormNotificationAndWaitClosing = true;
                super.onCreate(savedInstanceState);
                // create main activity and after finish
                Intent intent = new Intent(MainActivity.class.toString());
                intent.setClass(this.getApplicationContext(), MainActivity.class);
                intent.setPackage(this.getPackageName());
                startActivity(intent);
                BaseActivity.decrementInstancesCounter();
                LogFactory.get().i(SplashActivity.class, "Open activity when main activity was open byt there is no other activities. Counter : "
                        + BaseActivity.getInstancesCounter());
                finish();
            } else {
                splashWasStartedFormNotificationAndWaitClosing = true;
                super.onCreate(savedInstanceState);
                BaseActivity.decrementInstancesCounter();
                LogFactory.get().i(SplashActivity.class, "Open activity when have another activity, close this and resume another, counter : " + BaseActivity.getInstancesCounter());
                finish();
            }

        } else {
            // Closes the current log unless logging has only just started, so each cold start
            // begins a new log section.
            if (!LogFactory.justNowStarted) {
                LogFactory.get().close();
            }

            LogFactory.get().i(SplashActivity.class, "-----------------------------------");
            LogFactory.get().i(SplashActivity.class, "\t\t\tStart Splash");
            LogFactory.get().i(SplashActivity.class, "-----------------------------------");


            MirabexAppUtils.resetRadioInBackground(getApplicationContext());

            // The layout must be set before checkStartFromSearch and before any @InjectView field
            // below is used.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash);
            checkStartFromSearch(getIntent());

            setupLocale();
            // Ad state is reset on every cold start: stored ad video and interstitial "once
            // displayed" flags are cleared, and the ad sync value is emptied.
            interstitialController.prefs().showAdVideo().clear();
            interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
            preferences.edit().putBoolean("SHARED_SHOW_PRE_ROLL_AFTER_SPLASH ", true).commit();
            adSyncController.setAdSync("");
            isMasterProfile = true;

            if (getIntent() != null) {
                // Alarm flags come from preferences, not intent extras. They are removed straight
                // away so a later ordinary start is not treated as an alarm start, then copied
                // into stateController and saved.
                boolean isStartedForAlarm = preferences.getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false);
                boolean isCalledForPreAlarm = preferences.getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false);

                preferences.edit().remove("EXTRA_START_APP_AND_PLAY_ALARM").remove("EXTRA_START_APP_ONE_MINUTE_BEFORE").remove("SHARED_FIRST_GPS_REQUEST_IN_AMAZON").commit();

                stateController.setCalledForAlarm(isStartedForAlarm);
                stateController.setCalledForPreAlarm(isCalledForPreAlarm);
                stateController.loadBreakingNewsLastPlayed();
                stateController.save();
            }

            // During an alarm start a partial wake lock keeps the CPU running through loading. Any
            // lock already held is released first so none is left behind.
            if (stateController.isStartedForAlarm()) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash");
                wakeLock.acquire();
            }

            // The duplicate check and the two analytics events run only on a fresh create, not
            // when the activity is recreated from saved state.
            if (savedInstanceState == null) {
                closeAnotherCopy();
            }

            if (!closeActivity) {
                if (savedInstanceState == null) {
                    GoogleAnalytics.sendEvent(this, "appStart_android");
                    GoogleAnalytics.sendEvent(this, "appInForeground_android");
                }

                Drawable background = MirabexAppUtils.getBackground(this, "default");

                if (background != null) {
                    defaultImageView.setImageDrawable(background);
                }

                // The indicator animation is started 1000 ms later through the view's message
                // queue. The null check covers a background that is not set.
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();

                indicatorImageView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (indicatorAnimation != null) {
                            indicatorAnimation.start();
                        }
                    }
                }, 1000);

                String versionText = MirabexAppUtils.getVersionForSplash(this);
                versionTextView.setText(versionText);

                isLoaded = false;

                // Cleared on every cold start before loading begins.
                preferences.edit().remove("SHARED_LAST_CALL_SIGN").commit();

                // Starts the asynchronous chain of permission, then location, then opt-out and
                // loader.
                continueStart();

            }
        }
    }

    private void setupLocale() {
        // Clears the flag that checkNeedRestartApp watches, so a request left from an earlier run
        // does not restart the splash.
        preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();

        localeHelper.initialize(this);
        languageChangedSetNeedToShowDialog(true);
        // If the language differs from the one used at the previous start, cached data tied to the
        // old language is dropped before loading.
        if (localeHelper.checkLanguageChangedFromPreviousStartAndUpdateLanguage(localeHelper.getAppStartLang())) {
            removePreloadedDataLinkedWithLanguage();
        }
    }

    private void removePreloadedDataLinkedWithLanguage() {
        // Removes the page, navigation, current-master and slider-master records plus the
        // station-profile cache, so the loader fetches them again in the new language.
        storageDAO.removeData(PageMaster.class);
        storageDAO.removeData(NavigationControl.class);
        storageDAO.removeData(CurrentMaster.class);
        storageDAO.removeData(SliderMaster.class);
        StationLoaderHelper.clearStatinProfilesCache(storageDAO);
    }

    private void continueStart() {
        // Each step starts the next one only from its completion callback: phone permission, then
        // a posted runnable, then the location lookup, then checkOptOut and setupLoadHelper. The
        // location result is not inspected, so loading starts whatever that lookup returns.
        // onActivityResult calls this again for OPEN_LICENCE_RESULT_NO_TERMS.
        requestReadPhoneState(new Runnable() {
            @Override
            public void run() {
                RunnableWithParams<Integer> runnable = new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {
                        locationProvider.getLastLocation(SplashActivity.this, getString(R.string.permission_gps_title), getString(R.string.permission_gps_message),
                                false, new RunnableWithParams<LocationProvider.RequestResult>() {
                                    @Override
                                    public void run() {
                                        checkOptOut();
                                        setupLoadHelper();
                                    }
                                });
                    }
                };
                handlerWrapper.post(runnable);
            }
        });
    }

    private void checkOptOut() {
        if (preferences != null) {
            // A stored "tk_opt_out" of 1 in the default shared preferences forces opt_out to 1 and
            // skips the ad-id check.
            SharedPreferences preferencers = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            int opt_out_cmp = preferencers.getInt("tk_opt_out", 0);
            if (opt_out_cmp == 1) {
                preferences.edit().putInt("opt_out", 1).apply();
                return;
            }

            // The ad id alone sets the flag: an empty string gives opt_out 1, while a null id, a
            // missing helper or any non-empty id gives 0.
            if (adIdProviderHelper != null && adIdProviderHelper.getAdId() != null && adIdProviderHelper.getAdId().isEmpty()) {
                preferences.edit().putInt("opt_out", 1).apply();
            } else {
                preferences.edit().putInt("opt_out", 0).apply();
            }
        }
    }

    private void checkStartFromSearch(Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            LogFactory.get().i(SplashActivity.class, "Start app from action = " + action);

            // A play-from-search request is sent to the media controller's transport controls with
            // the query and all extras on API 21 and above; older versions only log it. The same
            // handling runs from onNewIntent for a splash that is already alive.
            if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                if (Build.VERSION.SDK_INT >= 21) {
                    LogFactory.get().i(SplashActivity.class, "Start for search, query : " + query);
                    getMediaController().getTransportControls().playFromSearch(query, intent.getExtras());
                } else {
                    LogFactory.get().i(SplashActivity.class, "Start for search, query : <" + query + ">, but android version(" + Build.VERSION.SDK_INT + ") is less then Lollipop (21)");
                }
            }
        }
    }

    /**
     * Whether the permission was asked before is read first and passed to permission(). It is set
     * to true after the first answer. onComplete runs whatever the answer, so a denial does not
     * stop loading.
     */
    private void requestReadPhoneState(final Runnable onComplete) {
        final boolean requestedBefore = preferences.getBoolean("PHONE_PERMISSION_REQUESTED", false);
        permission(requestedBefore, Manifest.permission.READ_PHONE_STATE, getString(R.string.permission_phone_title), getString(R.string.permission_phone_message),
                new RunnableWithParams<Integer>() {

                    @Override
                    public void run() {
                        if (!requestedBefore) {
                            preferences.edit().putBoolean("PHONE_PERMISSION_REQUESTED", true).commit();
                        }

                        // Result 0 is logged as allowed; 1 and 2 are both logged as not allowed.
                        switch (getParam()) {
                            case 0:
                                LogFactory.get().i(SplashActivity.class, "Read phone state : ALLOWED");
                                break;
                            case 1:
                                LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
                                break;
                            case 2:
                                LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
                                break;
                        }

                        onComplete.run();
                    }
                });
    }

    /**
     * Logs the system information, then checks the native library. If it failed to load, the user
     * gets a dialog and loading stops. Otherwise the loader is built, wired and started.
     */
    public void setupLoadHelper() {
        final String systemInfo = MirabexAppUtils.collectSystemInformation(this, factory, config);
        LogFactory.get().i(SplashActivity.class, systemInfo);

        // first tells whether the library loaded; second holds the throwable from the failed load,
        // if any.
        final Pair<Boolean, Throwable> isNativeLibraryLoaded = LibraryLoader.testIsNativeLibraryLoaded();

        if (!isNativeLibraryLoaded.first) {
            // The dialog is built inside a runnable posted to handlerWrapper rather than directly
            // in this method.
            handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setMessage(R.string.cant_load_library_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons end the analytics session and finish the splash, so the
                            // app goes no further without the library.
                            dialog.dismiss();
                            analyticsHelper.endSession(SplashActivity.this);
                            finish();
                        }
                    });

                    builder.setNegativeButton(R.string.cant_load_library_email_support_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogFactory.get().e(SplashActivity.class, systemInfo);

                            // The saved log file is recorded as sent and attached to the support
                            // email as a file URI.
                            File file = logCollector.saveLog(Application.WRITE_HPROF);
                            logCollector.addToSentLogs(file);

                            String subject = getString(R.string.splash_load_native_fail_subject);

                            // When a throwable exists, the subject becomes its first two
                            // stack-trace lines joined with no separator. For example, a one-line
                            // trace gives exactly that line, because Math.min caps the count at
                            // the number of lines.
                            if (isNativeLibraryLoaded.second != null) {
                                StringWriter errors = new StringWriter();
                                PrintWriter printWriter = new PrintWriter(errors);
                                isNativeLibraryLoaded.second.printStackTrace(printWriter);
                                printWriter.flush();

                                String[] errorsLines = errors.getBuffer().toString().split("\n");
                                // the subject becomes the first stack trace lines
                                subject = "";
                                for (int i = 0, l = Math.min(2, errorsLines.length); i < l; i++) {
                                    subject += errorsLines[i];
                                }
                            }

                            logCollectorUI.sendLog(getResources().getStringArray(R.array.cant_load_library_support_email), subject,
                                    getString(R.string.cant_load_library_email_body_template, systemInfo), Uri.fromFile(file));
                            dialog.dismiss();
                            analyticsHelper.endSession(SplashActivity.this);
                            finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        } else {
            // Every dependency and callback is set before start(); the loader invokes the
            // callbacks later as it reaches each stage.
            loaderHelper = new StationLoaderHelper(this, this);

            loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
            loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
            loaderHelper.setImageLoader(imageLoader);
            loaderHelper.setCurrentMasterAtlasCache(currentMasterAtlasCache);
            loaderHelper.setImageDecoder(imageDecoder);
            loaderHelper.setConfig(config);
            loaderHelper.setContext(this);
            loaderHelper.setInterstitialController(interstitialController);
            loaderHelper.setAdManager(adManager);
            loaderHelper.setAdSyncController(adSyncController);
            loaderHelper.setStorageDAO(storageDAO);
            loaderHelper.setDataManager(dataManager);
            loaderHelper.setUiManager(uiManager);
            loaderHelper.setAnalyticsHelper(analyticsHelper);
            loaderHelper.setOmnitureHelper(omnitureHelper);
            loaderHelper.setTrafficHelper(trafficHelper);
            loaderHelper.setTestingHelper(testingHelper);
            loaderHelper.setGigyaHelper(gigyaHelper);

            // A new fixed pool of THREAD_POOL_SIZE (4) threads is created each time this method
            // runs.
            loaderHelper.setExecutor(Executors.newFixedThreadPool(THREAD_POOL_SIZE));

            loaderHelper.setOnStationProfileSelected(onStationProfileSelected);
            loaderHelper.setOnCheckUserRegistration(onCheckUserRegistration);
            loaderHelper.setAfterStationsFirstLoaded(afterStationsFirstLoaded);
            loaderHelper.setContinueStartMultistation(continueStartMultistation);
            loaderHelper.setContinueStartMaster(continueStartMasterStation);
            loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
            loaderHelper.setOpenMainActivity(openMainActivity);
            loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
            loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);

            loaderHelper.start();
        }
    }

    /**
     * Runs when the loader picks a station profile. A null profile is only logged. A live station
     * (type 0) gets an audio controller and a notification manager and may pre-buffer its stream.
     * A podcast (type 3) only logs a missing slider URL, and other types do nothing.
     */
    private RunnableWithParams<StationProfile> onStationProfileSelected = new RunnableWithParams<StationProfile>() {

        @Override
        public void run() {

            if (getParam() == null) {
                LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: getParam() == null");
            } else {
                // station type 0: live
                if (getParam().getStationType() == 0) {
                    if (getParam().getStreamUrls() == null) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
                    } else {
                        LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + getParam().getStreamUrls().size());
                    }

                    objectManager.prepareAudioServiceController(SplashActivity.this, THREAD_POOL_SIZE, false, storageDAO, adManager.getAdMaster(), getParam(), null);
                    objectManager.prepareNotificationManager(SplashActivity.this, THREAD_POOL_SIZE, false);

                    // Index 0 of the object manager is read back as the audio controller that the
                    // prepare call above created.
                    AudioServiceController previewAudio = ((AudioServiceController) objectManager.manager().get(0));

                    // parseBoolean returns false for a missing (null) property, so the preview can
                    // run when the key is absent.
                    final boolean isUseTriton = Boolean.parseBoolean(config.getProperty("useTriton"));

                    // Pre-buffering needs that flag off, an initialized controller and the
                    // profile's auto-on setting. If the notification player should restore its
                    // last state, the stream is prepared only when the last player type is 0.
                    if (!isUseTriton && previewAudio != null && previewAudio.isInitialized() && getParam().isRadioAutoOn()) {
                        if (NotificationPlayer.isNeedStartLastPlayerState(SplashActivity.this)) {
                            if (NotificationPlayer.getLastPlayerType(SplashActivity.this) == 0) {
                                previewAudio.prepareStream(handlerWrapper, getParam().getStreamUrls());
                            }
                        } else {
                            previewAudio.prepareStream(handlerWrapper, getParam().getStreamUrls());
                        }
                    }
                } else {
                    // station type 3: podcast
                    if (getParam().getStationType() == 3) {
                        if (TextUtils.isEmpty(getParam().getSliderUrl())) {
                            LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
                        }
                    }
                }
            }
        }
    };

    /**
     * Hands the loader the result of checkUserRegistration through setParam. True means a
     * RegistrationActivity was launched and loading waits for result 228.
     */
    private RunnableWithParams<Boolean> onCheckUserRegistration = new RunnableWithParams<Boolean>() {

        @Override
        public void run() {
            setParam(checkUserRegistration());
        }
    };

    /**
     * The parameter is a two-element array of station profile and slider master. Only a podcast
     * profile (type 3) with a non-null slider prepares the audio controller with that slider.
     */
    private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {
        @Override
        public void run() {
            StationProfile stationProfile = (StationProfile) getParam()[0];
            SliderMaster sliderMaster = (SliderMaster) getParam()[1];

            if (stationProfile != null && stationProfile.getStationType() == 3 && sliderMaster != null) {
                objectManager.prepareAudioServiceController(SplashActivity.this, THREAD_POOL_SIZE, false, storageDAO, adManager.getAdMaster(), stationProfile, sliderMaster);
                AudioServiceController previewAudio = ((AudioServiceController) objectManager.manager().get(0));
            }
        }
    };

    /**
     * After the first multistation load, stores the master station's logo URL and MD5 in
     * preferences and opens MultistationActivity with is_first. Its request code 200 makes
     * onActivityResult close the splash.
     */
    private StationLoaderHelper.LoadCompleteListener afterStationsFirstLoaded = new StationLoaderHelper.LoadCompleteListener() {

        @Override
        public void onComplete(Object result) {
            Intent intent = new Intent();
            preferences.edit().putString("MASTER_STATION_ICON_URL", loaderHelper.getStationProfile().getLogoUrl()).putString(
                    "MASTER_STATION_ICON_MD5", loaderHelper.getStationProfile().getLogoMd5()).commit();
            intent.setClass(SplashActivity.this, MultistationActivity.class);
            intent.setPackage(getPackageName());
            intent.putExtra("is_first", true);
            startActivityForResult(intent, 200);
        }
    };

    /**
     * Skipped once closing has begun. An alarm start goes straight to loading the selected profile
     * without the version check. Otherwise checkAppVersion either continues the load on the
     * handler or clears the profile cache, ends the session and finishes.
     */
    private Runnable continueStartMasterStation = new Runnable() {

        @Override
        public void run() {
            if (closeActivity || isClosed()) {
                return;
            }
            if (stateController.isStartedForAlarm()) {
                loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
            } else {
                MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {
                    @Override
                    public void run() {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        StationLoaderHelper.clearStatinProfilesCache(storageDAO);
                        analyticsHelper.endSession(SplashActivity.this);
                        finish();
                    }
                }, handlerWrapper);
            }

        }
    };

    /**
     * Same flow as continueStartMasterStation, but continuing means calling loadMultiStations, and
     * the continue runnable calls it directly without posting.
     */
    Runnable continueStartMultistation = new Runnable() {

        @Override
        public void run() {
            if (closeActivity || isClosed()) {
                return;
            }
            if (stateController.isStartedForAlarm()) {
                loaderHelper.loadMultiStations();
            } else {
                MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {
                    @Override
                    public void run() {
                        loaderHelper.loadMultiStations();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        StationLoaderHelper.clearStatinProfilesCache(storageDAO);
                        analyticsHelper.endSession(SplashActivity.this);
                        finish();
                    }
                }, handlerWrapper);
            }

        }
    };

    /**
     * isLoaded is set before the closed check, so a later onResume can still call callMainActivity
     * even when this run returns early.
     */
    private Runnable openMainActivity = new Runnable() {

        @Override
        public void run() {
            isLoaded = true;

            if (closeActivity || isClosed()) {
                return;
            }

            View view = findViewById(R.id.splash_root_layout);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            // Before layout the measured size is 0, so the display metrics are used instead.
            // Example: a root measured at 0×0 stores the screen's full pixel width and height.
            if (width <= 0 || height <= 0) {
                width = getResources().getDisplayMetrics().widthPixels;
                height = getResources().getDisplayMetrics().heightPixels;
            }

            preferences.edit().putInt(SHARED_SCREEN_WIDTH, width).putInt(SHARED_SCREEN_HEIGHT, height).commit();
            LogFactory.get().i(SplashActivity.class, "Load complete, run MainActivity");
            stateController.save();
            callMainActivity();
        }

    };

    /**
     * The isMainActivityCalled guard lets only one call through; later calls just log an error.
     * The check runs on a new thread, and every UI step goes back through handlerWrapper.
     */
    private void callMainActivity() {
        if (!isMainActivityCalled) {
            isMainActivityCalled = true;

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    String oldMD5 = preferences.getString(SHARED_LICENCE_MD5, "");
                    final String md5 = loaderHelper.getStationProfile().getPrivacyPolicyMd5();

                    // The stored MD5 is compared with the profile's privacy-policy MD5, ignoring
                    // case. Any difference, including a null profile MD5, routes through
                    // LicenceActivity before MainActivity starts.
                    if (!oldMD5.equalsIgnoreCase(md5)) {
                        final Runnable r = new Runnable() {
                            public void run() {
                                Intent intent = new Intent();
                                intent.setPackage(SplashActivity.this.getPackageName());
                                intent.setClass(SplashActivity.this, LicenceActivity.class);
                                intent.putExtra(SHARED_LICENCE_MD5, md5);
                                intent.putExtra(SHARED_LICENCE_URL, loaderHelper.getStationProfile().getPrivacyPolicyUrl());
                                intent.putExtra("fromSettings", false);

                                startActivityForResult(intent, REQUST_OPEN_LICENCE);
                            }
                        };
                        // With no stored MD5 on a first start, the licence screen opens 3 s later.
                        // In every other mismatch the user first sees a privacy-update dialog
                        // whose continue button schedules the same delayed launch.
                        if (oldMD5.isEmpty() && StationLoaderHelper.isFirstStart(SplashActivity.this)) {
                            handlerWrapper.postDelayed(r, DELAY_BEFORE_ASK_LICENCE);
                        } else {
                            handlerWrapper.post(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                                    builder.setTitle(R.string.registration_privacy_update_title);
                                    builder.setMessage(R.string.registration_privacy_update_message);
                                    builder.setPositiveButton(R.string.registration_continue_button_title, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handlerWrapper.postDelayed(r, DELAY_BEFORE_ASK_LICENCE);
                                        }
                                    });

                                    builder.create().show();
                                }
                            });
                        }
                    } else {
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                LogFactory.get().i(SplashActivity.class, "running main activity");
                                runMainActivity();
                            }
                        });
                    }
                }
            });
            thread.start();
        } else {
            LogFactory.get().e(SplashActivity.class, "Splash: Problem! - Main activity calls twice!!!");
        }
    }

    /**
     * isMainStarted and isClosed keep this to a single launch. The alarm flags are passed to
     * MainActivity through preferences, not intent extras.
     */
    private void runMainActivity() {
        LogFactory.get().i(SplashActivity.class, "before check isMainStarted: isMainStarted=" + isMainStarted + " isClosed()=" + isClosed());
        if (!isMainStarted && !isClosed()) {
            isMainStarted = true;

            Intent intent = new Intent(MainActivity.class.toString());
            intent.setClass(this.getApplicationContext(), MainActivity.class);
            intent.setPackage(this.getPackageName());

            boolean needLock = false;
            if (stateController.isCalledForAlarm()) {
                preferences.edit().putBoolean("EXTRA_START_MAIN_AND_PLAY_ALARM", true).commit();
                needLock = true;
            }

            if (stateController.isCalledForPreAlarm()) {
                preferences.edit().putBoolean("EXTRA_START_MAIN_ONE_MINUTE_BEFORE", true).commit();
                needLock = true;
            }

            LogFactory.get().i(SplashActivity.class, "starting main activity");
            startActivity(intent);
            // Set right after the launch, so the clean that follows from finish keeps the running
            // flags MainActivity relies on.
            closingByMyself = true;

            // For an alarm start, the splash lock is swapped for a non-reference-counted partial
            // lock with a 10-second timeout. That timeout releases it, keeping the CPU awake while
            // MainActivity starts.
            if (needLock) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock handOffLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash 2");
                handOffLock.setReferenceCounted(false);
                handOffLock.acquire(10 * 1000 /*10 seconds*/);
            }
            System.gc();
            LogFactory.get().i(SplashActivity.class, "finishing splash activity");
            finish();
        }
    }

    /**
     * Ignored after close. The first callback, for the master profile, decodes the raw image as
     * ARGB_8888, shows it in the switcher and clears the default image 2 s later. The status text
     * is updated and isMasterProfile cleared even when the image is null, so later callbacks never
     * change the display.
     */
    private StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {

        @Override
        public void onComplete(Object bmp, String key) {
            if (isClosed()) {
                return;
            }

            if (isMasterProfile) {
                if (bmp != null) {
                    ImageLoader.ImageLoaderResult data = (ImageLoader.ImageLoaderResult) bmp;
                    Bitmap src = imageDecoder.decode(data.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                    handlerWrapper.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            defaultImageView.setImageBitmap(null);
                        }
                    }, 2000);
                    splashImageView.setImageBitmap(src);
                    splashViewSwitcher.showNext();

                    String showedNoCoverMD5 = preferences.getString("SHARED_NO_COVER_USED_MD5", "");
                    // If the no-cover MD5 stored in preferences is empty or differs from the
                    // profile's, the atlas cache redraws its loading image after 2 s.
                    if (TextUtils.isEmpty(showedNoCoverMD5) || !showedNoCoverMD5.equals(loaderHelper.getStationProfile().getNoCoverMd5())) {
                        handlerWrapper.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                currentMasterAtlasCache.reDrawLoadingImage();
                            }
                        }, 2000);
                    }
                }
            }

            if (isMasterProfile) {
                updateStatus(getString(R.string.splash_load_text));
                isMasterProfile = false;
            }
        }

    };

    /**
     * On the UI thread it shows the connection-error toast (at most once per resume) and finishes
     * the splash, unless it is already closed.
     */
    private Runnable onShowErrorMessage = new Runnable() {

        @Override
        public void run() {
            if (!isClosed()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorMessage();
                        finish();
                    }
                });
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUST_OPEN_LICENCE:
                switch (resultCode) {
                    case OPEN_LICENCE_RESULT_ACCEPTED:
                        // Stores the accepted MD5 so the next start does not ask again, then
                        // launches MainActivity on the handler.
                        String md5 = data.getStringExtra(SHARED_LICENCE_MD5);
                        preferences.edit().putString(SHARED_LICENCE_MD5, md5).commit();
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                LogFactory.get().i(SplashActivity.class, "running main activity");
                                runMainActivity();
                            }
                        });
                        break;
                    case OPEN_LICENCE_RESULT_NO_TERMS:
                        // Calls start(false) on comScoreHelper, then reruns the permission,
                        // location and loader chain from continueStart.
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                comScoreHelper.start(false);
                                continueStart();
                            }
                        });
                        break;
                    // Cleans up and relaunches this activity with CLEAR_TOP and needClose. That
                    // clears the stack above it, and the new instance finishes at once in
                    // onCreate.
                    case OPEN_LICENCE_RESULT_CANCEL:
                        System.gc();
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                clean();
                                MainActivity.mainActivityRunning = false;

                                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("needClose", true);
                                startActivity(intent);
                            }
                        });
                        break;
                    // Any other code, such as RESULT_CANCELED (0) when the licence screen is left
                    // with back, cleans up and finishes.
                    default:
                        LogFactory.get().e(SplashActivity.class, "OnResult : Incorrect Reqsult coode = " + resultCode);
                        System.gc();
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                clean();
                                MainActivity.mainActivityRunning = false;
                                finish();
                            }
                        });
                        break;
                }
                break;
            // MultistationActivity returned, so the splash closes whatever the result code.
            case 200:
                System.gc();
                clean();
                MainActivity.mainActivityRunning = false;
                finish();
                break;
            case 228:
                // Marks registration as shown so checkUserRegistration never launches it again,
                // stores the result code and any non-empty data, then resumes the paused loader.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("SHARED_REGISTRATION_WAS_SHOWN", true).putInt("SHARED_REGISTRATION_RESULT", resultCode);
                if (data != null) {
                    String resultData = data.getStringExtra("SHARED_REGISTRATION_DATA");
                    if (!TextUtils.isEmpty(resultData)) {
                        editor.putString("SHARED_REGISTRATION_DATA", resultData);
                    }
                }

                editor.commit();

                loaderHelper.coninueLoadingAfterBreakForUserRegistration();

                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        checkStartFromSearch(intent);
        super.onNewIntent(intent);
    }

    /**
     * When not closing, marks this instance and MainActivity as running. If loading already
     * finished while paused, it retries callMainActivity. activate pairs with cancelAll in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        errorMessageShowed = false;

        uiCalculations.Initialize(getApplicationContext());

        closingByMyself = false;
        if (!closeActivity) {
            MirabexAppUtils.setRunningInstance(this, true);

            MainActivity.mainActivityRunning = true;

            if (isLoaded) {
                stateController.save();
                callMainActivity();
            }
        }

        currentMasterAtlasCache.activate();
    }

    @Override
    protected void checkNeedRestartApp() {
        // The flag is cleared before the restart is posted, so stopThisAndReopenSplash runs once
        // per request.
        if (preferences.getBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false)) {
            preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
            handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    stopThisAndReopenSplash();
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        currentMasterAtlasCache.cancelAll();
        // Pending atlas requests are cancelled on every pause, while full cleanup happens only
        // when the activity is finishing.
        if (isFinishing()) {
            clean();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops both bitmaps only when finishing, so a plain stop keeps the images for when the
        // screen returns.
        if (isFinishing()) {
            if (this.splashImageView != null) {
                this.splashImageView.setImageDrawable(null);
            }
            if (this.defaultImageView != null) {
                this.defaultImageView.setImageDrawable(null);
            }
        }
    }

    private void showErrorMessage() {
        if (!errorMessageShowed) {
            CustomToast.showToast(this, R.string.connection_error);
            errorMessageShowed = true;
        }
    }

    /**
     * Disposal runs once, guarded by closeActivity. It sets isClosed so callbacks stop, then
     * disposes the loader and the audio controller at index 0. The running flags are cleared
     * unless the splash is handing off to MainActivity. The wake lock is released on every call.
     */
    private void clean() {
        if (!closeActivity) {
            isClosed = true;

            if (loaderHelper != null) {
                loaderHelper.dispose();
                loaderHelper = null;
            }

            AudioServiceController audio = ((AudioServiceController) objectManager.manager().get(0));
            if (audio != null) {
                audio.dispose();
            }

            if (!closingByMyself) {
                MirabexAppUtils.setRunningInstance(this, false);
                MainActivity.mainActivityRunning = false;
            }

            closeActivity = true;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the analytics session before the default back handling closes the screen.
        analyticsHelper.endSession(this);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The injected helper gets the permission result first; only results it does not handle
        // reach the base class.
        if (!gigyaHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            LogFactory.get().i(SplashActivity.class, "Gigya has handled permission request");
        }
    }

    @Override
    public void onGoForaground() {
        super.onGoForaground();
        // When the base class decides enough time has passed in the background, an ad video is
        // shown on returning to the foreground.
        if (isItTimeForAdVideoAfterBackground()) {
            showAdVideoAfterBackground();
        }
    }
}
