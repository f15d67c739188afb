/*
 * Starts the app process: on creation it sets up logging and a tester service, starts a repeating
 * background timer, registers broadcast receivers and notification defaults, and creates a set of
 * injector-managed objects. It then copies older stored data from temp storage into file storage,
 * installs a crash handler, and reads configuration properties to switch optional modules on or
 * off. The timer runs periodicActions on its own thread, first after ten seconds and then every
 * two minutes. That work restarts the tester service when needed and turns on file logging while a
 * debugging tester is connected. The crash handler logs the crash, clears the running flags and
 * the app notification, then passes the exception to the default handler that existed before it,
 * rebuilt with recent log lines when possible.
 */
package com.mirabex.tunekast3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.auto.AndroidAutoConnectedReceiver;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.AfterNotificationReceiver;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.ContextGetter;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * Publishes itself through the static instance field, set in onCreate, and serves as LogFactory's
 * context source through getContext.
 */
public class Application extends MultiDexApplication implements ContextGetter {
    /**
     * Passed to logCollector.saveLog by the crash handler, and read there only when DEBUG_LOG is
     * true; it is a non-final static, so it can be changed at runtime.
     */
    public static boolean WRITE_HPROF = false;
    /**
     * When true, onCreate fetches the LogCollector and stores SHARED_IS_DEBUG=true in the default
     * shared preferences, and the crash handler saves a log through the collector. When false the
     * preference is written false and logCollector stays null, so the crash handler's DEBUG_LOG
     * check must stay in front of its use.
     */
    public static boolean DEBUG_LOG = true;
    /**
     * Period between periodicActions runs: 2 * 60 * 1000 = 120000 ms, or two minutes.
     */
    public static final long PERIODIC_ACTION_TIMEOUT = 2 * 60 * 1000; //ms
    /**
     * Delay before the first periodicActions run: 10 * 1000 = 10000 ms after onCreate schedules
     * it.
     */
    public static final long FIRST_START_PERIODIC_ACTIONS_TIMEOUT = 10 * 1000; //ms
    /**
     * Null until onCreate runs, so getInstance returns null for any caller reached earlier, such
     * as a static initializer.
     */
    public static Application instance;
    /**
     * Backs a single background thread named "AppPeriodicActions"; onTerminate cancels it and sets
     * it to null.
     */
    private Timer periodicActionsTimer;
    /**
     * The default handler that was in place before ourHandler was installed; the crash handler
     * forwards to it and does nothing more when it is null.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Created once in CreateHandlerForUncaughtedExceptions;
     * setOurUncaughtedExceptionsHandlerBeforeCurrent compares against it by identity, so replacing
     * the object would break that check.
     */
    private Thread.UncaughtExceptionHandler ourHandler;
    /**
     * Assigned only when DEBUG_LOG is true, and stays null otherwise.
     */
    private LogCollector logCollector;

    /**
     * The same instance is registered in onCreate and unregistered in onTerminate; unregistering
     * needs the exact object that was registered.
     */
    private AndroidAutoConnectedReceiver androidAutoConnectedReceiver = new AndroidAutoConnectedReceiver();

    /**
     * Passed to MediaPlayerService by the static initializer below, so it is in place before any
     * instance code runs.
     */
    public final static String packageName = "com.mirabex.WSOXFM";


    static {
        // Runs once when the class is loaded, before onCreate.
        MediaPlayerService.initializeStaticValues(packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set at once so that the code reached from the rest of onCreate can already use
        // getInstance.
        instance = this;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // LogFactory gets this object as its context source before configure is called, and every
        // log call below comes after both steps.
        LogFactory.setContextGetter(this);
        LogFactory.configure();

        LogFactory.get().i(Application.class, "----------------------------");
        LogFactory.get().i(Application.class, "\t\t\tStart application");
        LogFactory.get().i(Application.class, "----------------------------");

        // The tester service gets the application context before it is started.
        TesterServiceAccessor.get().setAppContext(this);
        TesterServiceAccessor.get().start();

        // Cancels any timer left from an earlier run, so two schedules never fire periodicActions
        // side by side.
        if (periodicActionsTimer != null) {
            periodicActionsTimer.cancel();
        }
        periodicActionsTimer = new Timer("AppPeriodicActions");
        // Timer.schedule with a delay and a period uses fixed-delay timing: the first run comes 10
        // s from now, and each later run follows about 2 min after the previous one began, all on
        // the timer thread rather than the main thread.
        periodicActionsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                periodicActions();
            }
        }, FIRST_START_PERIODIC_ACTIONS_TIMEOUT, PERIODIC_ACTION_TIMEOUT);

        // Listens for car media status broadcasts; onTerminate undoes this registration.
        registerReceiver(androidAutoConnectedReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

        // Static defaults that later player notifications use for their icon and title text.
        MediaPlayerService.ICON_FOR_NOTIFICATION_RES = R.drawable.icon_notifications;
        MediaPlayerService.DEFAULT_NOTIFICATION_TITLE = getString(R.string.notification_message);
        // Handles the broadcast the media player sends with its after-notification action.
        registerReceiver(new AfterNotificationReceiver(),
                new IntentFilter(MediaPlayerService.AFTER_NOTIFICATION_ACTION));

        // Lets CustomToast ask whether the device is in car mode.
        CustomToast.carModeInformationProvider = AutoHelper.getCarModeInformationProvider();

        // Creating the singletons first means StorageDAO is ready for the storage upgrade on the
        // next line, and LogCollector is ready for the debug branch below.
        preloadSingletonObjects();
        upgradeStorageFromPreviousVersion();

        if (DEBUG_LOG) {
            logCollector = RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
            // commit() writes synchronously, so the flag is on disk before startup goes on.
            sharedPreferences.edit().putBoolean("SHARED_IS_DEBUG", true).commit();
        } else {
            sharedPreferences.edit().putBoolean("SHARED_IS_DEBUG", false).commit();
        }

        // Building the handler also records the current default handler as previousHandler; only
        // after that is ourHandler installed as the default.
        CreateHandlerForUncaughtedExceptions();
        Thread.setDefaultUncaughtExceptionHandler(ourHandler);

        // Runs last, after the crash handler is installed, so an uncaught crash during module
        // setup goes through ourHandler.
        initializeModules();

    }

    /**
     * Reads Config properties into local flags and settings, then takes each enabled feature
     * through the same steps: add the module to the factory by name, fetch it, and initialize it.
     * Each feature has its own try block catching Throwable, so one failure is logged and that
     * module is removed from the factory without stopping the ones after it. The result is that
     * the factory holds only modules that got through initialize.
     */
    private void initializeModules() {
        Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        ApplicationModuleFactory moduleFactory = RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);

        YoutubeChannelActivity.storeYoutubeDeveloperKey(this, config.getProperty("youtubeDeveloperKey"));

        RoboGuice.getInjector(this).getInstance(UiManager.class).setTvMode(config.isEnabled("tvMode"));
        YoutubeChannelActivity.storeYoutubeTestChannel(this, config.getProperty("youtubeTestChannel"));

        //used variables
        boolean isComScore = false;
        String comScoreCustomerC2 = "";
        String comScorePublisherSecret = "";
        String comScoreAppName = "";

        boolean isOmniture = false;
        String omnitureRsid = "";
        String omnitureServer = "";

        boolean isNielsen = false;
        String nielsenAppId = "";
        String nielsenStationType = "";
        Boolean nielsenDebug = false;

        boolean isAdIdProvider = false;
        boolean isOneSignal = false;

        // Boxed, but set to false below before any read, so it is never null when tested.
        Boolean isTesting;
        String testerClassName;
        String testingProperties = null;
        boolean isFlurry = false;
        String flurryApiKey = "";

        boolean isAmazonS3 = false;
        String useUploader = "Mirabex";

        boolean isGigya = false;
        String gigyaApiKey = "";
        String gigyaScreenSetLogin = "";
        String gigyaScreenSetUpdateProfile = "";
        String gigyaRegSource = "";
        String gigyaSiteID = "";
        boolean closeAppWhenBackPressed = false;

        //get used variables
        String sComScore = config.getProperty("supportComScore");
        // Every support flag follows one rule: a missing or empty property leaves it false, and
        // Boolean.valueOf gives true only for "true" in any letter case. For example "TRUE" gives
        // true, while "yes" or "1" gives false. The settings here are read whenever the property
        // is non-empty, whatever its value.
        if (StringUtils.isNotEmpty(sComScore)) {
            isComScore = Boolean.valueOf(sComScore);
            comScoreCustomerC2 = config.getProperty("comScoreCustomerC2");
            comScorePublisherSecret = config.getProperty("comScorePublisherSecret");
            comScoreAppName = config.getProperty("comScoreAppName");
        }

        String sOmniture = config.getProperty("supportOmniture");
        if (StringUtils.isNotEmpty(sOmniture)) {
            isOmniture = Boolean.valueOf(sOmniture);
            // Unlike the block above, the settings are fetched only when the flag is true.
            if (isOmniture) {
                omnitureRsid = config.getProperty("omnitureRsid");
                omnitureServer = config.getProperty("omnitureServer");
            }
        }

        //get used variables
        String sNielsen = config.getProperty("supportNielsen");
        if (StringUtils.isNotEmpty(sNielsen)) {
            isNielsen = Boolean.valueOf(sNielsen);
            if (isNielsen) {
                nielsenAppId = config.getProperty("nielsenAppId");
                nielsenStationType = config.getProperty("nielsenStationType");
                String sNielsenDebug = config.getProperty("nielsenDebug");
                // nielsenDebug stays false unless its property is non-empty, and then takes
                // Boolean.valueOf of it.
                if (!TextUtils.isEmpty(sNielsenDebug)) {
                    nielsenDebug = Boolean.valueOf(sNielsenDebug);
                }
            }
        }

        String sAdIdProvider = config.getProperty("supportAdIdProvider");
        if (StringUtils.isNotEmpty(sAdIdProvider)) {
            isAdIdProvider = Boolean.valueOf(sAdIdProvider);
        }

        String sOneSignal = config.getProperty("supportOneSignal");
        if (!TextUtils.isEmpty(sOneSignal)) {
            isOneSignal = Boolean.valueOf(sOneSignal);
        }

        //get used variables
        String sTesting = config.getProperty("supportTesting");
        // Read whether or not testing is enabled, but used only inside the isTesting branch
        // further down.
        testerClassName = config.getProperty("testerClass");
        isTesting = false;
        if (StringUtils.isNotEmpty(sTesting)) {
            isTesting = Boolean.valueOf(sTesting);
            if (isTesting) {
                testingProperties = config.getProperty("testingProperties");
                String fakeLatitude = config.getProperty("fakeLatitude");
                String fakeLongitude = config.getProperty("fakeLongitude");
                // The latitude and longitude are passed as the raw property strings, possibly
                // null.
                TestingHelper.setFakeLocation(fakeLatitude, fakeLongitude);
            }
        }

        //get used variables
        String sFlurry = config.getProperty("supportFlurry");
        if (!TextUtils.isEmpty(sFlurry)) {
            isFlurry = Boolean.valueOf(sFlurry);
            if (isFlurry) {
                flurryApiKey = config.getProperty("flurryApiKey");
            }
        }

        //get uploader type and enabled
        String sUploader = config.getProperty("supportAmazonS3");
        // Lowercased, with a default of "Mirabex" that becomes "mirabex"; the later check uses
        // equalsIgnoreCase, so letter case in the property has no effect.
        useUploader = config.getProperty("uploader", "Mirabex").toLowerCase();
        if (!TextUtils.isEmpty(sUploader)) {
            // This flag alone does not pick the uploader; the uploader property must also equal
            // "AmazonS3" in any case.
            isAmazonS3 = Boolean.valueOf(sUploader);
        }

        String sGigya = config.getProperty("supportGigya");
        if (!TextUtils.isEmpty(sGigya)) {
            isGigya = Boolean.valueOf(sGigya);
            if (isGigya) {
                gigyaApiKey = config.getProperty("gigyaApiKey");
                gigyaScreenSetLogin = config.getProperty("gigyaScreenSetLogin");
                gigyaScreenSetUpdateProfile = config.getProperty("gigyaScreenSetUpdateProfile");
                gigyaRegSource = config.getProperty("gigyaRegSource");
                gigyaSiteID = config.getProperty("gigyaSiteID");
                // Missing or empty gives true with a warning; otherwise Boolean.parseBoolean
                // applies, so "false" gives false. This default of true applies only when the
                // module's flag is on; with it off the value stays false.
                try {
                    String cWBP = config.getProperty("gigyaCloseAppWhenBackPressed");
                    if (!StringUtils.isEmpty(cWBP)) {
                        closeAppWhenBackPressed = Boolean.parseBoolean(cWBP);
                    } else {
                        LogFactory.get().w(Application.class, "Value is not set: closeAppWhenBackPressed - use default value = true ");
                        closeAppWhenBackPressed = true;
                    }
                } catch (Exception e) {
                    LogFactory.get().e(Application.class, "Fail to parse closeAppWhenBackPressed - use default value = true", e);
                    closeAppWhenBackPressed = true;
                }
            }
        }

        //initialize Google analytics
        String defaultGATag = config.getProperty("GoogleAnalyticsId");
        // The base tracking id is added as read, while the numbered ids below are trimmed.
        if (!TextUtils.isEmpty(defaultGATag)) {
            GoogleAnalytics.GA_TRACKING_IDS.add(defaultGATag);
        }

        // Checks ten extra keys, GoogleAnalyticsId0 to GoogleAnalyticsId9. Gaps are allowed: if
        // only 0 and 5 are set, both are added, in that order.
        for (int i = 0; i < 10; i++){
            String additionalGATag = config.getProperty("GoogleAnalyticsId" + i);
            if (!TextUtils.isEmpty(additionalGATag)) {
                GoogleAnalytics.GA_TRACKING_IDS.add(additionalGATag.trim());
            }
        }

        String sSendGAHitsImmediately = config.getProperty("sendGAHitsImmediately");
        String sGAUpdatePeriod = config.getProperty("GAUpdatePeriod");
        // A null means the value was not configured and is passed to GoogleAnalytics.initialize as
        // null. An unparseable period such as "abc" makes parseInt throw, and the value stays
        // null.
        Boolean sendGAHitsImmediately = null;
        if (!TextUtils.isEmpty(sSendGAHitsImmediately)) {
            try {
                sendGAHitsImmediately = Boolean.parseBoolean(sSendGAHitsImmediately);
            } catch (Exception ignored) {}
        }

        Integer GAUpdatePeriod = null;
        if (!TextUtils.isEmpty(sGAUpdatePeriod)) {
            try {
                GAUpdatePeriod = Integer.parseInt(sGAUpdatePeriod);
            } catch (Exception ignored) {}
        }

        // Catches Throwable, so Errors as well as Exceptions from analytics setup are logged and
        // startup goes on.
        try {
            log(Application.class, "initialize Google analytics");
            GoogleAnalytics.initialize(this, sendGAHitsImmediately, GAUpdatePeriod);
        } catch (Throwable ex){
            String reason = String.valueOf(ex);
            log(Application.class, "Can`t initialize Google analytics, reson:" + reason);
        }

        //create AppModules according to used
        //initialize modules
        if (isFlurry) {
            try {
                log(Application.class, "initialize module: Flurry");
                moduleFactory.addModule("Flurry");
                moduleFactory.getModule("Flurry").initialize(getApplicationContext(), flurryApiKey);
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: Flurry reson:" + reason);
                moduleFactory.removeModule("Flurry");
            }
        } else {
            log(Application.class, "module not used: Flurry");
        }

        if (isComScore) {
            try {
                log(Application.class, "initialize module: ComScore");
                moduleFactory.addModule("ComScore");
                moduleFactory.getModule("ComScore").initialize(getApplicationContext(), comScoreCustomerC2, comScorePublisherSecret, comScoreAppName);
            } catch (Throwable ex){
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: ComScore reson:" + reason);
                moduleFactory.removeModule("ComScore");
            }
        } else {
            log(Application.class, "module not used: ComScore");
        }

        if (isOmniture) {
            try {
                log(Application.class, "initialize module: Omniture");
                moduleFactory.addModule("Omniture");
                moduleFactory.getModule("Omniture").initialize(getApplicationContext(), omnitureRsid, omnitureServer);
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: Omniture reson:" + reason);
                moduleFactory.removeModule("Omniture");
            }
        } else {
            log(Application.class, "module not used: Omniture");
        }

        if (isNielsen) {
            try {
                log(Application.class, "initialize module: Nielsen");
                moduleFactory.addModule("Nielsen");
                // Unlike the other modules, this one's initialize gets no Context, only its three
                // settings.
                moduleFactory.getModule("Nielsen").initialize(nielsenAppId, nielsenStationType, nielsenDebug);
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: Nielsen reson:" + reason);
                moduleFactory.removeModule("Nielsen");
            }
        } else {
            log(Application.class, "module not used: Nielsen");
        }

        if (isAdIdProvider) {
            try {
                // The store property is read only when this module is enabled.
                String store = config.getProperty("store");
                log(Application.class, "initialize module: AdIdProvider");
                moduleFactory.addModule("AdIdProvider");
                moduleFactory.getModule("AdIdProvider").initialize(store);
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: AdIdProvider reson:" + reason);
                moduleFactory.removeModule("AdIdProvider");
            }
        } else {
            log(Application.class, "module not used: AdIdProvider");
        }

        if (isOneSignal) {
            try {
                log(Application.class, "initialize module: OneSignal");
                moduleFactory.addModule("OneSignal");
                moduleFactory.getModule("OneSignal").initialize(getApplicationContext());
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: OneSignal reson:" + reason);
                moduleFactory.removeModule("OneSignal");
            }
        } else {
            log(Application.class, "module not used: One Signal");
        }

        if (isGigya) {
            try {
                log(Application.class, "initialize module: Gigya");
                moduleFactory.addModule("Gigya");
                moduleFactory.getModule("Gigya").initialize(getApplicationContext(), gigyaApiKey, gigyaScreenSetLogin, gigyaScreenSetUpdateProfile, gigyaRegSource, gigyaSiteID, closeAppWhenBackPressed);
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: Gigya reson:" + reason);
                moduleFactory.removeModule("Gigya");
            }
        } else {
            log(Application.class, "module not used: Gigya");
        }

        // Stays "Mirabex" unless the module's initialize returns normally; a failure leaves it at
        // "Mirabex".
        String uploader = "Mirabex";
        // Both settings are needed: supportAmazonS3=true with uploader "amazons3" enables the
        // module, but with the default uploader "mirabex" it stays off.
        if (isAmazonS3 && useUploader.equalsIgnoreCase("AmazonS3")) {
            try {
                log(Application.class, "initialize module: AmazonS3");
                moduleFactory.addModule("AmazonS3");
                moduleFactory.getModule("AmazonS3").initialize(getApplicationContext());
                uploader = "AmazonS3";
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: AmazonS3 reson:" + reason);
            }
        }

        //define uploader type
        FileUploader fileUploader = RoboGuice.getInjector(this).getInstance(FileUploader.class);
        // The uploader type is set every time, to either "Mirabex" or "AmazonS3".
        fileUploader.setUploaderType(uploader);

        // Runs on every start, with no support flag, between the uploader and testing steps.
        initializeTwitter(config);

        if (isTesting) {
            try {
                log(Application.class, "initialize module: Testing");
                moduleFactory.addModule("Testing");
                moduleFactory.getModule("Testing").initialize(getApplicationContext(), testingProperties);
                // A tester object is created only when a class name is configured; a failure there
                // also removes the Testing module.
                if (!TextUtils.isEmpty(testerClassName)) {
                    TestingHelper.getInstance(this).createAndSetTesterForName(this, testerClassName);
                }
            } catch (Throwable ex) {
                String reason = String.valueOf(ex);
                log(Application.class, "Can`t initialize or get module: Testing reson:" + reason);
                moduleFactory.removeModule("Testing");
            }
        } else {
            log(Application.class, "module not used: Testing");
        }
    }

    /**
     * Copies data from temp storage into file storage under the same key. Each item is copied only
     * when the key is missing from files and present in temp, so running this on every start does
     * no extra work once an item has been copied. Three kinds are handled: the TrafficEditorData
     * record, every StationProfile key, and AUTO_MENU_STORAGE.
     */
    private void upgradeStorageFromPreviousVersion() {
        StorageDAO storageDAO = RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);

        log(Application.class, "upgradeStorageFromPreviousVersion");

        //upgrade Traffic Editor Storage
        if (!storageDAO.hasInFiles("TrafficEditorData")){
            log(Application.class, "TrafficEditorData not found in files");
            if (storageDAO.hasInTemp("TrafficEditorData")){
                log(Application.class, "TrafficEditorData found in temp");
                TrafficMaster trafficMaster = storageDAO.restoreDataFromTemp(TrafficMaster.class, "TrafficEditorData");
                log(Application.class, "TrafficEditorData read from temp" + (trafficMaster == null ? "<null>" : trafficMaster));

                storageDAO.backupDataToFiles("TrafficEditorData", trafficMaster);
                log(Application.class, "TrafficEditorData saved to files");
            }
        }

        //upgrade Station Profiles from cache
        List<String> keys = storageDAO.getKeysInTemp("StationProfile.*", 0);
        for (String key : keys){
            log(Application.class, "found stationProfile key in temp: " + key);
            if (!storageDAO.hasInFiles(key)){
                log(Application.class, key + " not found in files");
                if (storageDAO.hasInTemp(key)){
                    log(Application.class, key + " found in temp");
                    StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class, key, false);
                    log(Application.class, key + " read from temp" + (stationProfile == null ? "<null>" : stationProfile));

                    storageDAO.backupDataToFiles(key, stationProfile);
                    log(Application.class, key + " saved to files");
                }
            }
        }

        //upgrade Auto Menu Storage
        if (!storageDAO.hasInFiles("AUTO_MENU_STORAGE")){
            log(Application.class, "AUTO_MENU_STORAGE not found in files");
            if (storageDAO.hasInTemp("AUTO_MENU_STORAGE")){
                log(Application.class, "AUTO_MENU_STORAGE found in temp");
                // Read back as a serializable and cast, so whatever is stored under this key must
                // be a MediaMenuItem or the cast throws during onCreate.
                MediaMenuItem mediaMenuItem = (MediaMenuItem) storageDAO.restoreSerialazableFromTemp("AUTO_MENU_STORAGE");
                log(Application.class, "AUTO_MENU_STORAGE read from temp" + (mediaMenuItem == null ? "<null>" : mediaMenuItem));

                storageDAO.backupSerializableToFiles("AUTO_MENU_STORAGE", mediaMenuItem);
                log(Application.class, "AUTO_MENU_STORAGE saved to files");
            }
        }
    }

    /**
     * Runs on the timer thread: first makes the tester service check and restart itself, then
     * checks the logger setup.
     */
    private void periodicActions() {
        TesterServiceAccessor.get().checkAndStartService();
        checkLoggerAndTesting();
    }

    /**
     * Acts only while a tester is connected and has debug on. If the save-to-file logger is off,
     * it enables that logger, saves the config, and rebuilds the loggers so the change takes
     * effect. Once the logger is on, later runs find save_to_file true and do nothing; this method
     * never turns it back off.
     */
    private void checkLoggerAndTesting() {
        //enable saving logs to file while a tester with debug enabled is connected
        if (TesterServiceAccessor.get().connected() && TesterServiceAccessor.get().isDebugEnabled()) {
            LogFactory.ConfigurationHelper configurationHelper = new LogFactory.ConfigurationHelper();
            boolean save_to_file = configurationHelper
                    .isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
            if (!save_to_file) {
                LogFactory.get().i(Application.class, "-------- Stop loggers, enable save to file and restart --------");
                configurationHelper.enableLogger(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                configurationHelper.saveConfig();
                // The current loggers are closed before configure builds new ones from the saved
                // config.
                LogFactory.get().close();
                LogFactory.configure();
            }
        }
    }

    /**
     * Writes each message twice: at info level through LogFactory and at debug level to logcat,
     * tagged with the class's simple name, or "(no class)" when clazz is null.
     */
    private void log(Class clazz, String text){
        LogFactory.get().i(clazz, text);
        if (clazz != null) {
            android.util.Log.d(clazz.getSimpleName(), text);
        } else {
            android.util.Log.d("(no class)", text);
        }
    }

    /**
     * Puts ourHandler back as the default if another handler has replaced it, and records that
     * handler as the one to forward to. The identity check keeps ourHandler from ever becoming its
     * own previousHandler, which would make a crash loop back into itself.
     */
    public void setOurUncaughtedExceptionsHandlerBeforeCurrent() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentHandler != ourHandler) {
            previousHandler = currentHandler;
            Thread.setDefaultUncaughtExceptionHandler(ourHandler);
        }
    }

    /**
     * Creates ourHandler and records the current default handler, but does not install it;
     * onCreate does that right after the call.
     */
    private void CreateHandlerForUncaughtedExceptions() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        ourHandler = new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread thread,
                                          Throwable throwable) {

                android.util.Log.e(getPackageName(), "Unhandled exception",
                        throwable);
                // Clears the running-instance markers so later code does not find them still set
                // after the crash.
                MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
                MainActivity.mainActivityRunning = false;
                // logCollector is non-null only when DEBUG_LOG is true, which this check matches;
                // the crash is also logged to logcat a second time here.
                if (DEBUG_LOG) {
                    android.util.Log.e(getPackageName(), "Unhandled exception",
                            throwable);
                    logCollector.saveLog(WRITE_HPROF);
                }
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null){
                    // Cancels the notification posted under the id R.layout.main_screen.
                    manager.cancel(R.layout.main_screen);
                }

                LogFactory.get().e(Application.class, "---------------");
                LogFactory.get().e(Application.class, "    !CRASH!");
                LogFactory.get().e(Application.class, "Uncaught Exception", throwable);
                //close all loggers before passing the exception on
                LogFactory.get().close();

                // With no previous handler, nothing is forwarded and the handler just returns.
                if (previousHandler != null) {
                    Throwable exceptionForLogs = null;
                    try {
                        //try to create different exception with last logs included
                        com.axhive.logging.Log saveLastLog = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                        if (saveLastLog != null
                                && saveLastLog instanceof SaveLastLogger) {
                            String lastLogs = (((SaveLastLogger) saveLastLog)
                                    .getLastLogs());
                            Class clazz = throwable.getClass();
                            Constructor<Throwable> constructor = null;
                            Constructor<Throwable> constructorWithoutCouse = null;
                            Object sharp = null;
                            try {
                                // getConstructor finds only public constructors; a failed lookup
                                // is swallowed and leaves the variable null.
                                constructor = clazz.getConstructor(String.class, Throwable.class);
                            } catch (Throwable ignored) {
                            }
                            if (constructor == null) {
                                try {
                                    constructorWithoutCouse = clazz.getConstructor(String.class);
                                } catch (Throwable ignored) {
                                }

                                if (constructorWithoutCouse != null) {
                                    sharp = constructorWithoutCouse.newInstance(throwable.getMessage()
                                            + "\nlogs:\n" + lastLogs);
                                } else {
                                    // Last fallback: the exception class is lost, but the original
                                    // is kept as the cause.
                                    sharp = new Throwable(throwable.getMessage()
                                            + "\nlogs:\n" + lastLogs, throwable);
                                }
                            } else {
                                sharp = constructor.newInstance(throwable.getMessage()
                                        + "\nlogs:\n" + lastLogs, throwable);
                            }

                            // Copying the original stack trace makes the rebuilt exception point
                            // at the crash site rather than at this handler.
                            if (sharp instanceof Throwable) {
                                ((Throwable)sharp).setStackTrace(throwable.getStackTrace());
                                exceptionForLogs = (Throwable) sharp;
                            }
                        }

                    } catch (Throwable ignored) {
                    }
                    if (exceptionForLogs != null) {
                        previousHandler.uncaughtException(thread,
                                exceptionForLogs);
                    } else {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }

            }
        };


    }

    /**
     * Fetching each type from the base injector creates it now, on the main thread during
     * onCreate, rather than on first use. The results are thrown away, so this has a lasting
     * effect only for types the injector keeps as single instances. The three AtlasCache entries
     * are separate instances chosen by their names.
     */
    private void preloadSingletonObjects() {
        //instantiate main objects
        RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);
        //load main objects
        RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManager.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManagerHelper.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(ParserFactory.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MediaServiceFacade.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AudioServiceController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LocationProvider.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(InterstitialController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdSyncController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MirabexHttpUtils.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("current_master")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("titles")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(UiCalculations.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(EpisodeHistoryController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdBannerRequestController.class);

        // AutoHelper is created only on API level 21 (Lollipop) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RoboGuice.getBaseApplicationInjector(this).getInstance(AutoHelper.class);
        }
    }

    /**
     * Gives LogFactory the application context rather than this object.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so the cleanup here does not run on real hardware.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        // Reverses the registration done in onCreate, using the same receiver instance.
        unregisterReceiver(androidAutoConnectedReceiver);

        MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
        MainActivity.mainActivityRunning = false;
        LogFactory.get().close();

        // Stops the periodic thread and clears the field, so no periodicActions run happens after
        // this.
        if (periodicActionsTimer != null){
            periodicActionsTimer.cancel();
            periodicActionsTimer = null;
        }
        TesterServiceAccessor.get().stop();
    }

    /**
     * Builds the Twitter SDK config from the twitterAppId and twitterAppSecret properties and
     * initializes the SDK. Any Exception is logged, and startup continues without it.
     */
    private void initializeTwitter(Config config) {

        try {
            TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                    .logger(new DefaultLogger(Log.INFO))
                    .twitterAuthConfig(new TwitterAuthConfig(config.getProperty("twitterAppId"),
                            config.getProperty("twitterAppSecret")))
                    .debug(true)
                    .build();

            Twitter.initialize(twitterConfig);

        } catch (Exception ex) {
            LogFactory.get().e(Application.class, "Initialize twitter error", ex);
        }
    }
    /**
     * Returns the instance set in onCreate, or null if called before that.
     */
    public static Application getInstance()
    {
        return instance;
    }

}
