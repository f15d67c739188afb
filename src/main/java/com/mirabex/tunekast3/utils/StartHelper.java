/*
 * Runs app startup as a polled state machine on its own background thread: the constructor starts
 * the thread in state NONE, start() moves it to START, and each loop pass runs the step for the
 * current state, sleeping one second whenever the state is NONE or WAIT. Steps load the master
 * station profile from the file cache or the network, optionally the multistation list and the
 * chosen station's profile, then splash, no-cover and alert-button images, ad SDK settings, and
 * finally navigation, current master, page master and optional slider data. At several points the
 * worker parks in WAIT and hands a decision to the Listener, whose answer comes back through
 * versionCheckedContinueRun, continueAfterRegistration or userSelectMultistationContinueLoad.
 * Results are persisted to default SharedPreferences, storageDAO and the injected ad and UI
 * helpers. The loop ends in WORK_COMPLETE, WORK_ERROR or WORK_INTERRUPTED, each reported through
 * its own listener callback.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * Each instance drives one startup: doWork runs once on the thread made in the constructor, so
 * after it reaches a terminal state and reports, later calls such as start() change the state
 * field but nothing runs the loop again.
 */
public class StartHelper {

    /**
     * State codes polled by doWork; the numbers are not contiguous and only their identity
     * matters. NONE and WAIT make the loop sleep one second per pass, WORK_COMPLETE, WORK_ERROR
     * and WORK_INTERRUPTED end it, and codes without a case, such as NONE and WAIT, fall to the
     * default branch and do nothing.
     */
    public static class States {

        public static final int NONE = -1;
        public static final int START = 0;
        public static final int LOAD_MASTER_STATION_PROFILE = 1;
        public static final int LOAD_MASTER_STATION_IMAGES = 3;
        public static final int MASTER_CONTINUE_LOAD = 4;

        public static final int CHECK_AND_LOAD_MULTISTATION_LIST = 20;
        public static final int LOAD_MULTISTATION_PROFILE = 21;
        public static final int LOAD_MULTISTAION_MASTER_STATION_IMAGES = 22;
        public static final int MULTISTATION_REGISTRATION_COMPLETE = 23;
        public static final int MULTISTATION_CONTINUE_LOAD = 24;
        public static final int MASTER_REGISTRATION_COMPLETE = 8;
        public static final int WAIT = 103;
        public static final int WORK_COMPLETE = 100;
        public static final int WORK_ERROR = 101;
        public static final int WORK_INTERRUPTED = 104;

    }

    /**
     * Receives progress from the worker. onStarted runs on the thread that calls start(); the
     * image, slider, navigation and current master callbacks run on the worker during a step;
     * onComplete, onError and onInterrupted run on the worker once doWork leaves its loop, and
     * only one of those three is called per run. checkAppVersion and onStationProfileSelected run
     * inside ad SDK callbacks handed to mirabexHttpUtils with the handler, so their thread depends
     * on that helper.
     */
    public interface Listener {

        void onStarted();

        void onInterrupted();

        void onError();

        void onComplete();

        void onSplashImageLoaded(ImageLoader.ImageLoaderResult imageLoaderResult, String displayName);

        void onSliderLoaded(SliderMaster sliderMaster);

        void onNavigationLoaded(NavigationControl navigationControl);

        void onCurrentMasterLoaded(CurrentMaster currentMaster);

        /**
         * Called after the chosen profile has been stored in dataManager, styled by uiManager and
         * backed up, and just before the state moves to the matching continue-load step.
         */
        void onStationProfileSelected(boolean isMaster);

        /**
         * Called with the state already set to WAIT; the loop keeps sleeping until
         * userSelectMultistationContinueLoad supplies a station or interrupt() is called.
         */
        void askMultistation();

        /**
         * Called with the state at WAIT after the interstitial and traffic settings are stored;
         * the answer must come back through versionCheckedContinueRun with the same flag,
         * otherwise the worker stays parked.
         */
        void checkAppVersion(boolean isMasterStation);

        /**
         * Called with the state at WAIT; continueAfterRegistration with the same flag resumes the
         * flow at the profile-selection step.
         */
        void onNeedToShowRegistration(boolean isMasterStation);
    }

    /**
     * Every injected field is filled by RoboGuice in the constructor before the worker thread is
     * created, so doWork runs only after they are set.
     */
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private Config config;
    @Inject
    private AdSyncController adSyncController;
    @Inject
    private InterstitialController interstitialController;
    @Inject
    private OmnitureHelper omnitureHelper;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private AdManager adManager;
    @Inject
    private AnalyticsHelper analyticsHelper;
    @Inject
    private TrafficHelper trafficHelper;
    @Inject
    private DataManager dataManager;
    @Inject
    private UiManager uiManager;
    @Inject
    private AdIdProviderHelper adIdProviderHelper;
    @Inject
    private ImageDecoder imageDecoder;

    private Context context;
    private Listener listener;
    /**
     * Written through setState from the worker and from the listener-driven public methods, and
     * read by doWork on each pass; starting at NONE keeps the worker idle until start() is called.
     */
    private int state = States.NONE;
    /**
     * The only worker thread; interrupt() targets it.
     */
    private Thread workingThread = null;
    /**
     * Passed to every mirabexHttpUtils request and used to post the app-start analytics call.
     */
    private HandlerWrapper handler;

    /**
     * The station whose profile is loaded in multistation mode: set from the list's last selected
     * item in loadMultistationMaster or by the user through userSelectMultistationContinueLoad;
     * its id is written back as last played once its profile loads.
     */
    private MultistationItem selectedStation;
    /**
     * Cached or freshly downloaded station list; null until loadMultistationMaster succeeds, and
     * reset to null when that load fails.
     */
    private MultistationMaster multistationMaster;

    /**
     * Set from config in prepareAndStartLoad; decides whether the version-check answer leads to
     * the station list or straight to the master images.
     */
    private boolean isMultistation = false;

    /**
     * Default SharedPreferences of the context, opened once in the constructor and used for the
     * flags and cache keys read and written below.
     */
    private SharedPreferences preferences;

    /**
     * Filled by getStationProfile(true, ...); stays null until the master profile loads from cache
     * or network, and later steps read this field rather than the testingHelper result.
     */
    private StationProfile masterStationProfile;
    /**
     * Filled by getStationProfile(false, ...) for the station chosen from the multistation list.
     */
    private StationProfile multistationStationProfile;

    /**
     * These getters return null until the matching load has succeeded.
     */
    public StationProfile getMasterStationProfile() {
        return masterStationProfile;
    }

    public MultistationMaster getMultistationMaster() {
        return multistationMaster;
    }

    public StationProfile getMultistationStationProfile() {
        return multistationStationProfile;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    /**
     * Preferences are opened and members injected before the worker thread starts, since every
     * step uses them; the thread starts at once but idles in NONE, sleeping a second per pass,
     * until start() is called.
     */
    public StartHelper(Context context, HandlerWrapper handler, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);

        workingThread = new Thread(new Runnable() {

            public void run() {
                StartHelper.this.doWork();
            }
        }, "StartHelperThread");
        workingThread.start();
    }

    /**
     * The loop notices the interrupt through Thread.sleep, which throws at once when the flag is
     * already set, so an interrupt during a running step normally takes effect at the next pass
     * that sleeps in NONE or WAIT, ending in WORK_INTERRUPTED and onInterrupted, unless code
     * inside the step reacts to it first.
     */
    public void interrupt() {
        workingThread.interrupt();
    }

    /**
     * Writes under the instance lock; doWork's own catch blocks assign the field directly.
     */
    private void setState(int result) {
        synchronized (this) {
            state = result;
        }
    }

    /**
     * Single-station trace: START, then LOAD_MASTER_STATION_PROFILE, WAIT for checkAppVersion,
     * LOAD_MASTER_STATION_IMAGES, MASTER_REGISTRATION_COMPLETE (after a WAIT if registration is
     * shown), WAIT for the ad SDK, MASTER_CONTINUE_LOAD and finally WORK_COMPLETE. In multistation
     * mode the first version answer leads to CHECK_AND_LOAD_MULTISTATION_LIST, then
     * LOAD_MULTISTATION_PROFILE, a second version check, and the multistation image, registration
     * and continue-load states.
     */
    private void doWork() {
        while (state != States.WORK_COMPLETE && state != States.WORK_ERROR
                && state != States.WORK_INTERRUPTED) {
            try {
                switch (state) {
                    case States.START:
                        LogFactory.get().i(StartHelper.class, "work : start");
                        prepareAndStartLoad();
                        break;
                    // An empty URL selects the master profile request, and "StationProfile_Master"
                    // is its file cache key.
                    case States.LOAD_MASTER_STATION_PROFILE:
                        LogFactory.get().i(StartHelper.class, "work : load master station profile");
                        getStationProfile(true, "", "StationProfile_Master");
                        break;
                    // Images are loaded before the registration check, so onSplashImageLoaded can
                    // fire before onNeedToShowRegistration.
                    case States.LOAD_MASTER_STATION_IMAGES:
                        LogFactory.get().i(StartHelper.class,
                                "work : load master station profile images");
                        loadImagesForStationProfile(masterStationProfile);
                        checkNeedToShowUserRegistration(true);
                        break;
                    case States.MASTER_CONTINUE_LOAD:
                        LogFactory.get().i(StartHelper.class, "work : master - continue load");
                        loadStationData(masterStationProfile);
                        break;

                    // Reached only in multistation mode after the master profile's version check;
                    // the master profile is needed here for its station list URL.
                    case States.CHECK_AND_LOAD_MULTISTATION_LIST:
                        LogFactory
                                .get().i(StartHelper.class,
                                "work : check and load multistation list");
                        loadMultistationMaster(masterStationProfile);
                        break;
                    case States.LOAD_MULTISTATION_PROFILE:
                        LogFactory.get().i(StartHelper.class,
                                "work : load multistation profile");
                        getMultistatiomProfile();
                        break;
                    // The chosen station's profile supplies splash and button images here; the
                    // multistation path does not pass through LOAD_MASTER_STATION_IMAGES.
                    case States.LOAD_MULTISTAION_MASTER_STATION_IMAGES:
                        LogFactory.get().i(StartHelper.class,
                                "work : load multistation master station images");
                        loadImagesForStationProfile(multistationStationProfile);
                        checkNeedToShowUserRegistration(false);
                        break;
                    case States.MULTISTATION_REGISTRATION_COMPLETE:
                        LogFactory.get().i(StartHelper.class,
                                "work : multistation registration complete");
                        useSelectedStationProfile(false);
                        break;
                    case States.MULTISTATION_CONTINUE_LOAD:
                        LogFactory.get().i(StartHelper.class,
                                "work : multistation - continue load");
                        loadStationData(multistationStationProfile);
                        break;
                    // Reached from the registration check or from continueAfterRegistration(true);
                    // applies the master profile and parks in WAIT for the ad SDK.
                    case States.MASTER_REGISTRATION_COMPLETE:
                        LogFactory.get().i(StartHelper.class, "work : registration complete");
                        useSelectedStationProfile(true);
                        break;
                    default:
                        break;
                }

                // Only idle states sleep; a working state that leaves the state unchanged would
                // repeat its step immediately on the next pass.
                if (state == States.NONE || state == States.WAIT) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                LogFactory.get().e(StartHelper.class,
                        "Work interrupted. State = " + state, e);
                state = States.WORK_INTERRUPTED;
            } catch (Throwable throwable) {
                LogFactory.get().e(StartHelper.class,
                        "Work error. State = " + state, throwable);
                state = States.WORK_ERROR;
            }
        }

        // A single terminal callback is made, on the worker thread.
        if (state == States.WORK_COMPLETE) {
            LogFactory.get().i(StartHelper.class, "work : complete success");
            listener.onComplete();
        } else if (state == States.WORK_ERROR) {
            LogFactory.get().i(StartHelper.class, "work : work error");
            listener.onError();
        } else if (state == States.WORK_INTERRUPTED) {
            LogFactory.get().i(StartHelper.class, "work : interrupted");
            listener.onInterrupted();
        }
    }

    /**
     * onStarted is called before the state changes, so it returns before any step starts on the
     * worker.
     */
    public void start() {
        LogFactory.get().i(StartHelper.class, "start");
        listener.onStarted();
        setState(States.START);
    }

    /**
     * Answer to Listener.checkAppVersion. With multistation on, a true masterStation moves to the
     * station list and false goes to the chosen station's images; single-station goes to the
     * master images whatever the flag; isVersionCor false ends the run as WORK_INTERRUPTED,
     * reported through onInterrupted rather than onError.
     */
    public void versionCheckedContinueRun(boolean isVersionCor, boolean masterStation) {
        if (isVersionCor) {
            if (isMultistation) {
                if (masterStation) {
                    setState(States.CHECK_AND_LOAD_MULTISTATION_LIST);
                } else {
                    setState(States.LOAD_MULTISTAION_MASTER_STATION_IMAGES);
                }
            } else {
                setState(States.LOAD_MASTER_STATION_IMAGES);
            }
        } else {
            setState(States.WORK_INTERRUPTED);
        }
    }

    /**
     * Registration is offered only when SHARED_REGISTRATION_WAS_SHOWN is false or absent and the
     * config property supportUserRegistration parses as true. Boolean.parseBoolean accepts "true"
     * in any case, so "TRUE" asks while "1" or "yes" skip. A config lookup failure is logged and
     * treated as no registration.
     */
    private void checkNeedToShowUserRegistration(boolean isMaster) {
        boolean needToShowRegistration = false;

        if (!preferences.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false)) {
            try {
                String supportUserRegistration = config.getProperty("supportUserRegistration");
                if (!TextUtils.isEmpty(supportUserRegistration)) {
                    needToShowRegistration = Boolean.parseBoolean(supportUserRegistration);
                }
            } catch (Exception e) {
                LogFactory.get().e(SplashActivity.class,
                        "Check user registration: fail to parse string from config", e);
            }
        }

        // WAIT is set before the listener call so an answer given synchronously inside
        // onNeedToShowRegistration is not overwritten.
        if (needToShowRegistration) {
            setState(States.WAIT);
            listener.onNeedToShowRegistration(isMaster);
        } else {
            setState(isMaster ? States.MASTER_REGISTRATION_COMPLETE
                    : States.MULTISTATION_REGISTRATION_COMPLETE);
        }
    }

    /**
     * Answer to onNeedToShowRegistration; sets the same state the no-registration path would.
     */
    public void continueAfterRegistration(boolean isMaster) {
        setState(isMaster ? States.MASTER_REGISTRATION_COMPLETE
                : States.MULTISTATION_REGISTRATION_COMPLETE);
    }

    /**
     * Last step of a run. It fetches slider (station type 3 only), navigation, current master and
     * page master in that order, each only if the previous succeeded; the first failure logs, sets
     * WORK_ERROR and skips the rest, while listener callbacks for earlier parts have already
     * fired. WORK_COMPLETE is set only when every part loaded.
     */
    public void loadStationData(final StationProfile stationProfile) {
        boolean error = false;
        // Only station type 3 needs a slider, so for any other type an empty slider URL is
        // accepted.
        boolean isSliderExist = stationProfile.getStationType() == 3;


        // ==========================
        // Prepare data
        // ==========================
        boolean isDataOk = !TextUtils.isEmpty(stationProfile.getNavigationControlUrl())
                && !TextUtils.isEmpty(stationProfile.getCurrentUrl())
                && !TextUtils.isEmpty(stationProfile.getRssUrl())
                && !TextUtils.isEmpty(stationProfile.getPageMasterUrl())
                && ((isSliderExist && !TextUtils.isEmpty(stationProfile.getSliderUrl()))
                    || !isSliderExist);

        // Navigation, current, RSS and page master URLs must all be non-empty; the RSS URL is
        // required here although this method does not fetch it.
        if (isDataOk) {

            // ==========================
            // Parse slider if exist
            // ==========================
            if (isSliderExist) {
                String sliderUrl = stationProfile.getSliderUrl();
                // Common dynamic parameters are added to each URL before its synchronous fetch; a
                // null result from getDataSync counts as failure.
                sliderUrl = mirabexHttpUtils.setCommonDynamicParameters(sliderUrl);
                SliderMaster sliderMaster = mirabexHttpUtils.getDataSync(sliderUrl, SliderMaster.class, handler);

                if (sliderMaster != null) {
                    // The slider returned by testingHelper is the object both backed up and handed
                    // to the listener.
                    sliderMaster = testingHelper.prepareTestData(5600, sliderMaster, context);
                    storageDAO.backupData(SliderMaster.class, sliderMaster);
                    listener.onSliderLoaded(sliderMaster);
                } else {
                    LogFactory.get().e(StartHelper.class, "fail to load slider, url: " + sliderUrl);
                    setState(States.WORK_ERROR);
                    error = true;
                }
            }


            // ==========================
            // Parse navigation
            // ==========================
            if (!error) {
                String navigationControlUrl = stationProfile.getNavigationControlUrl();
                navigationControlUrl = mirabexHttpUtils.setCommonDynamicParameters(navigationControlUrl);
                // The navigation URL also passes through testingHelper before the fetch, unlike
                // the slider and page master URLs.
                navigationControlUrl = testingHelper.prepareTestData(1132, navigationControlUrl);
                NavigationControl navigationControl = mirabexHttpUtils.getDataSync(navigationControlUrl,
                                                                                   NavigationControl.class,
                                                                                   handler);
                if (navigationControl != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Parce NavigationControl finished");
                    navigationControl = testingHelper.prepareTestData(5600, navigationControl, context);
                    storageDAO.backupData(NavigationControl.class, navigationControl);

                    // The count excluding ad items is only logged.
                    int navigationSlides = 0;
                    navigationSlides = navigationSlides + navigationControl.getSizeWithoutAd();
                    LogFactory.get().i(StationLoaderHelper.class,
                                       "NavigationControl counting = " + navigationSlides);
                    // An empty menu is logged but does not fail the load.
                    if (navigationControl.getSize() == 0) {
                        LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
                    }

                    // ==========================
                    // Load menu images
                    // ==========================
                    if (testingHelper.prepareTestData(5610, navigationControl, context, stationProfile, handler) != null) {
                        downloadMenuImagesAndSliderMaster(navigationControl);
                    }

                    listener.onNavigationLoaded(navigationControl);
                } else {
                    LogFactory.get().e(StartHelper.class, "fail to load navigation, url: "
                            + navigationControlUrl);
                    setState(States.WORK_ERROR);
                    error = true;
                }
            }

            // ==========================
            // Parse current master
            // ==========================
            if (!error) {
                // Same URL preparation as navigation, including the testingHelper pass.
                String currentUrl = stationProfile.getCurrentUrl();
                currentUrl = mirabexHttpUtils.setCommonDynamicParameters(currentUrl);
                currentUrl = testingHelper.prepareTestData(1131, currentUrl);
                CurrentMaster currentMaster = mirabexHttpUtils.getDataSync(currentUrl, CurrentMaster.class, handler);

                if (currentMaster != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Current master parse finished");
                    storageDAO.backupData(CurrentMaster.class, currentMaster);
                    
                    // Image interstitial settings come from the current master and are flagged
                    // load-complete; the poll value is stored in its own preference before the
                    // settings object is saved.
                    AdInterstitialData interstitialData = new AdInterstitialData();
                    interstitialData.setLoadComplete(true);
                    interstitialData.setParameters(currentMaster.getAdInterstitialImageParameters());
                    interstitialData.setPartnerId(currentMaster.getAdInterstitialImagePartnerId());
                    interstitialData.setSiteId(currentMaster.getAdInterstitialImageSiteId());
                    interstitialData.setAdLibType(currentMaster.getAdInterstitialImageLibType());
                    interstitialController.prefs().adInterstitialPool().set(currentMaster.getAdInterstitialPoll());
                    interstitialController.prefs().saveAdInterstitialData(interstitialData);

                    listener.onCurrentMasterLoaded(currentMaster);
                } else {
                    LogFactory.get().e(StartHelper.class, "fail to load current master, url: "
                            + currentUrl);
                    setState(States.WORK_ERROR);
                    error = true;
                }
            }

            // The page master is fetched last; when it succeeds the method sets WORK_COMPLETE
            // below.
            if (!error) {
                // ==========================
                // Parse page master
                // ==========================
                String pageMasterUrl = stationProfile.getPageMasterUrl();
                pageMasterUrl = mirabexHttpUtils.setCommonDynamicParameters(pageMasterUrl);
                PageMaster pageMaster = mirabexHttpUtils.getDataSync(pageMasterUrl, PageMaster.class, handler);

                if (pageMaster != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Page master parse finished");
                    storageDAO.backupData(PageMaster.class, pageMaster);


                    // save page master ad properties
                    AdRequestProperties properties = new AdRequestProperties();
                    // Banner ad size, poll time, parameters and ids are saved through
                    // JSONSharedPreferencesStorage into the default preferences, tagged
                    // SHARED_PAGE_MASTER_AD_PROPERTIES.
                    properties.setWidthFromString(pageMaster.getAdWidth());
                    properties.setHeightFromString(pageMaster.getAdHeight());
                    properties.setPollTime(pageMaster.getAdPoll());
                    properties.setAdParameters(pageMaster.getAdParamaters());
                    properties.setSiteId(pageMaster.getAdSiteId());
                    properties.setPartnerId(pageMaster.getAdPartnerId());
                    properties.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");
                    JSONSharedPreferencesStorage.save(properties, PreferenceManager.getDefaultSharedPreferences(context));

                    // save page master ad video interstitial properties
                    AdInterstitialData settings = new AdInterstitialData();
                    // Video interstitial settings come from the page master's video fields, kept
                    // apart from the image interstitial saved from the current master.
                    settings.setSiteId(pageMaster.getAdVideoSiteId());
                    settings.setPartnerId(pageMaster.getAdVideoPartnerId());
                    settings.setParameters(pageMaster.getAdVideoParameters());
                    settings.setAdLibType(pageMaster.getAdVideoLibType());
                    settings.setLoadComplete(true);
                    interstitialController.prefs().savePageMasterAdVideoData(settings);

                } else {
                    LogFactory.get().e(StartHelper.class, "fail to load page master, url: "
                            + pageMasterUrl);
                    setState(States.WORK_ERROR);
                    error = true;
                }
            }


            if (!error) {
                setState(States.WORK_COMPLETE);
            }

        } else {
            // Names each empty URL among navigation, current master, RSS and slider (slider only
            // for type 3), then appends the profile's string form; the run ends as WORK_ERROR.
            String errMsg = "";
            if (TextUtils.isEmpty(stationProfile.getNavigationControlUrl())) {
                errMsg += " Navigation url is null.";
            }
            if (TextUtils.isEmpty(stationProfile.getCurrentUrl())) {
                errMsg += " Current master url is null.";
            }
            if (TextUtils.isEmpty(stationProfile.getRssUrl())) {
                errMsg += " Tiker url is null.";
            }
            if (isSliderExist && TextUtils.isEmpty(stationProfile.getSliderUrl())) {
                errMsg += " Slider url is empty.";
            }
            errMsg += " stationProfile:" + stationProfile;
            LogFactory.get().e(StartHelper.class, "Error : " + errMsg);
            setState(States.WORK_ERROR);
        }
    }

    /**
     * Walks the menu by index and, for every item not named "ad", loads its enabled image under
     * the key name plus "_enabled", for example "news_enabled" for an item named news. Items
     * lacking a URL or MD5 are skipped with a warning and a null drawable only logs, so those
     * cases leave the state alone; a null item name would throw and end the run as WORK_ERROR
     * through doWork.
     */
    private void downloadMenuImagesAndSliderMaster(NavigationControl menuControl) {
        for (int i = 0; i < menuControl.getSize(); i++) {
            MenuItem slide = menuControl.getMenuItems()
                                        .get(i);
            if (!slide.getName()
                      .equals("ad")) {
                String key = slide.getName() + "_enabled";

                if (!StringUtils.isEmpty(slide.getEnableUrl())
                        && !StringUtils.isEmpty(slide.getEnableMd5())) {
                    SimpleTrimDrawable drawable = SimpleTrimDrawable.loadSimpleTrimDrawable(context, slide.getEnableUrl(), key, slide.getEnableMd5(), imageLoader, imageDecoder);
                    if (drawable != null) {
                        LogFactory.get().i(StationLoaderHelper.class, "Image : " + key + " url : " + slide.getEnableUrl());
                    } else {
                        LogFactory.get().w(StationLoaderHelper.class, "Fail to load: " + key + " url : " + slide.getEnableUrl());
                    }
                } else {
                    LogFactory.get().w(StationLoaderHelper.class, "fail to load Enabled menu image, url is empty!");
                }
            }
        }
    }

    /**
     * Applies a loaded profile: a null profile for the requested slot ends the run as WORK_ERROR;
     * otherwise it parks in WAIT, fetches the ad SDK master from the profile's ad SDK URL, and the
     * callback stores audio format, logo, interstitial, ad sync, traffic, station identity and
     * style settings before moving to the continue-load state.
     */
    public void useSelectedStationProfile(boolean isMaster) {
        StationProfile profile = null;

        if (isMaster) {
            profile = masterStationProfile;
        } else {
            profile = multistationStationProfile;
        }

        if (profile == null) {
            LogFactory.get().i(StationLoaderHelper.class,
                    "useSelectedStationProfile: profile == null");
            setState(States.WORK_ERROR);
        } else {
            // The callback applies testingHelper's result; the masterStationProfile or
            // multistationStationProfile field keeps the object it held, and the later
            // loadStationData step reads that field.
            profile = testingHelper.prepareTestData(1102, profile, context);
            LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");

            // ==========================
            // Parse ad sdk
            // ==========================
            setState(States.WAIT);
            // WAIT is set before the request so that a callback that runs immediately and sets the
            // continue-load state is not overwritten; the final copies let the anonymous callback
            // read the profile and flag.
            final StationProfile finalProfile = profile;
            final boolean isMasterTmp = isMaster;
            mirabexHttpUtils.getAdSdkMaster(profile.getAdSdkUrl(), handler,
                    new SimpleDataCallback<AdMaster>() {

                        @Override
                        public void run() {
                            // The AdMaster parameter may be null and is stored on adManager either
                            // way.
                            AdMaster adSdkMaster = getParam();
                            adManager.setAdMaster(adSdkMaster);

                            SharedPreferences.Editor ed =
                                    PreferenceManager.getDefaultSharedPreferences(context)
                                            .edit();
                            // Sample rate, channel count and logo URL and MD5 are committed
                            // synchronously at the start of the callback.
                            ed.putInt("SampleRateFromService",
                                    finalProfile.getSampleRate());
                            ed.putInt("ChannelsCountFromService",
                                    finalProfile.getChannelCount());
                            ed.putString("MASTER_STATION_ICON_URL", finalProfile.getLogoUrl());
                            ed.putString("MASTER_STATION_ICON_MD5", finalProfile.getLogoMd5());
                            ed.commit();

                            if (adSdkMaster != null) {
                                AdMaster.AdType intrstitialAd = adSdkMaster.byName("interstitial");
                                if (intrstitialAd != null && intrstitialAd.getData() != null) {
                                    // delay falls back to 0 when absent or not convertible to an
                                    // int and is widened to long for the preference. skip and
                                    // bg_skip fall back to "false"; "1" or "true" in any case
                                    // counts as yes, so "TRUE" skips but "yes" does not.
                                    int delay = intrstitialAd.getData().optInt("delay", 0);
                                    interstitialController.prefs().adInterstitialShowDelay().set(delay * 1L);

                                    String skip = intrstitialAd.getData().optString("skip", "false");
                                    final boolean isSkip = "1".equalsIgnoreCase(skip) || "true".equalsIgnoreCase(skip);
                                    interstitialController.prefs().skipInterstitialAfterVideo().set(isSkip);

                                    String bgSkip = intrstitialAd.getData().optString("bg_skip", "false");
                                    boolean isBgSkip = "1".equalsIgnoreCase(bgSkip) || "true".equalsIgnoreCase(bgSkip);
                                    interstitialController.prefs().skipInterstitialAfterBackground().set(isBgSkip);
                                }

                                // setPrerollAudioUrl is called only when the AdMaster carries
                                // preroll parameters.
                                if (adSdkMaster.getPrerollAudioParameters() != null) {
                                    StationLoaderHelper.setPrerollAudioUrl(context, adSdkMaster.getPrerollAudioParameters().getPreRollAudioUrl());
                                }
                            } else {
                                // Everything after this branch is applied whether or not the
                                // AdMaster loaded.
                                LogFactory.get().e("AdMaster is null");
                            }

                            // Ad sync URL, poll and enabled flag come from the profile's ad sync
                            // block, not from the AdMaster.
                            adSyncController.prefs().adSyncUrl().set(finalProfile.getAdSync().adSyncUrl);
                            adSyncController.prefs().adSyncPool().set(finalProfile.getAdSync().adSyncPoll);
                            adSyncController.prefs().adSyncEnabled().set(finalProfile.getAdSync().adSync);

                            interstitialController.prefs().adVideoRestartDelay().set(finalProfile.getAdPrerollVideoRestartInBackground());

                            trafficHelper.setTrafficUrl(finalProfile.getTrafficUrl());

                            final StationProfile profile = finalProfile;

                            // dataManager receives the profile before uiManager prepares styles
                            // from it.
                            dataManager.setStationProfile(profile);

                            uiManager.prepareStyles(profile);

                            // Station identity values go through StationLoaderHelper's static
                            // setters, keyed by the context.
                            StationLoaderHelper.setCallSign(context, profile.getCallSign());
                            StationLoaderHelper.setMultistationCallSign(context, profile.getMultistationCallSign());
                            StationLoaderHelper.setStationGroupName(context, profile.getGroupName());
                            StationLoaderHelper.setStationStreamUrlSrc(context, profile.getStreamUrlSrc());
                            StationLoaderHelper.setAlarmIntroUrl(context, profile.getAlarmIntro());

                            // reset analytics session
                            analyticsHelper.resetSession(context);

                            // preload no avalable image
                            if (imageDecoder instanceof TunekastImageDecoder) {
                                ((TunekastImageDecoder)imageDecoder).preloadNotAvalableImage(context);
                            }

                            // The profile is backed up and the listener told before the state
                            // changes, so onStationProfileSelected returns before the
                            // continue-load step can start.
                            storageDAO.backupData(StationProfile.class, profile);
                            listener.onStationProfileSelected(isMasterTmp);

                            setState(isMasterTmp ? States.MASTER_CONTINUE_LOAD
                                    : States.MULTISTATION_CONTINUE_LOAD);
                        }
                    });
        }
    }

    /**
     * Answer to askMultistation; replaces any station picked from the list.
     */
    public void userSelectMultistationContinueLoad(MultistationItem selected) {
        selectedStation = selected;
        setState(States.LOAD_MULTISTATION_PROFILE);
    }

    /**
     * Needs a selected station with a non-empty profile URL; otherwise WORK_ERROR. The cache key
     * is "StationProfile_id" plus the station id, so id 42 gives "StationProfile_id42", and that
     * key and URL are remembered as the last profile before loading.
     */
    private void getMultistatiomProfile() {
        if (selectedStation != null && !TextUtils.isEmpty(selectedStation.getNxtSrnUrl())) {
            String profileKey = "StationProfile_id"
                    + selectedStation
                            .getStationId();
            preferences.edit()
                    .putString("SHARED_LAST_STATION_PROFILE_KEY", profileKey)
                    .putString("SHARED_LAST_STATION_PROFILE_URL",
                            selectedStation.getNxtSrnUrl()).commit();
            getStationProfile(false, selectedStation.getNxtSrnUrl(), profileKey);
        } else {
            LogFactory
                    .get().e(StartHelper.class,
                    "Selected multistation is nul or station profile url is null");
            setState(States.WORK_ERROR);
        }
    }

    /**
     * Gets the station list, then picks the station to load. On first start (SHARED_IS_FITST_START
     * true or absent) any cached list is ignored and the list must be downloaded. Otherwise a
     * restored list is checked against the server's list MD5 and reused when they match ignoring
     * case; a missing cache, a missing cached MD5 or a mismatch forces a download. A missing list
     * URL or any failed request ends the run as WORK_ERROR.
     */
    private void loadMultistationMaster(final StationProfile masterStationProfile) {
        boolean needLoadFromNetwork = true;
        boolean isErrorOccured = false;

        // This method only reads the first-start flag; it does not clear it.
        if (preferences.getBoolean("SHARED_IS_FITST_START", true)) {
            multistationMaster = null;

            if (TextUtils.isEmpty(masterStationProfile.getStationListUrl())) {
                LogFactory
                        .get().e(
                        StartHelper.class,
                        "loadMultistationMaster: first start but... getStationListUrl() is null. "
                                + "StationProfile: "
                                + masterStationProfile);
                multistationMaster = null;
                setState(States.WORK_ERROR);
                isErrorOccured = true;
            }
        } else {
            multistationMaster = (MultistationMaster) storageDAO
                    .restoreData(MultistationMaster.class);
            if (multistationMaster != null) {
                needLoadFromNetwork = false;
            }
        }

        // Reached only with a restored list; for example, cached MD5 "abc" and server "ABC" match,
        // so the list is kept, its update time refreshed and re-backed up, with no full download.
        if (!needLoadFromNetwork) {
            if (TextUtils.isEmpty(masterStationProfile.getStationListUrl())) {
                LogFactory
                        .get().e(
                        StartHelper.class,
                        "loadMultistationMaster: get md5, getStationListUrl() is null. "
                                + "StationProfile: "
                                + masterStationProfile);
                multistationMaster = null;
                setState(States.WORK_ERROR);
                needLoadFromNetwork = true;
                isErrorOccured = true;
            } else {

                String md5CheckUrl = mirabexHttpUtils
                        .setCommonDynamicParameters(masterStationProfile.getStationListUrl());
                // The checksum request reuses the list URL, passed through
                // MirabexHttpUtils.replaceParameter with "data" and "md5", and its response is
                // parsed as a MultistationMaster whose getListMd5 is compared with the cached one.
                md5CheckUrl = MirabexHttpUtils.replaceParameter(md5CheckUrl, "data", "md5");
                MultistationMaster mst = mirabexHttpUtils.getDataSync(md5CheckUrl,
                        MultistationMaster.class, handler);
                if (mst != null) {
                    if (multistationMaster == null || multistationMaster.getListMd5() == null
                            || !multistationMaster.getListMd5().equalsIgnoreCase(
                            mst.getListMd5())) {
                        needLoadFromNetwork = true;
                    } else {
                        multistationMaster.setLastUpdateTime(Calendar.getInstance()
                                .getTimeInMillis());
                        storageDAO.backupData(MultistationMaster.class, multistationMaster);
                        needLoadFromNetwork = false;
                    }
                } else {
                    LogFactory.get().e(StartHelper.class,
                            "loadMultistationMaster: get md5, fail to get data");
                    // A failed checksum request counts as an error even though a cached list
                    // exists.
                    setState(States.WORK_ERROR);
                    needLoadFromNetwork = true;
                    isErrorOccured = true;
                }
            }
        }

        // A fresh list keeps the last played station id from the previous list when one was
        // loaded, and gets the current time as its update time before being backed up.
        if (!isErrorOccured) {
            if (needLoadFromNetwork) {
                String downloadUrl = masterStationProfile.getStationListUrl();
                String url = mirabexHttpUtils.setCommonDynamicParameters(downloadUrl);
                MultistationMaster mst = mirabexHttpUtils.getDataSync(url,
                        MultistationMaster.class, handler);
                if (mst != null) {
                    if (multistationMaster != null) {
                        mst.setLastPlayedStationId(multistationMaster.getLastPlayedStationId());
                    } else {
                        mst.setLastPlayedStationId(null);
                    }
                    mst.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                    multistationMaster = mst;
                    storageDAO.backupData(MultistationMaster.class, multistationMaster);

                    // preload icons
                    for (MultistationItem item : multistationMaster.getStations()) {
                        if (!StringUtils.isEmpty(item.getIcon())
                                && !StringUtils.isEmpty(item.getIconMd5())) {

                            // The URL-encoded icon URL serves as the image cache key; the result
                            // of each icon load is not checked.
                            String safeKey = URLEncoder.encode(item.getIcon());
                            imageLoader.loadImage(item.getIcon(), safeKey, item.getIconMd5(), true);
                        } else {
                            LogFactory
                                    .get().w(StationLoaderHelper.class,
                                    "preloadMultistationIcons: empty url or md5 station: "
                                            + item);
                        }
                    }

                } else {
                    multistationMaster = null;
                    LogFactory.get().e(StartHelper.class,
                            "fail to load multistation");
                    setState(States.WORK_ERROR);
                    isErrorOccured = true;
                }
            }
        }

        // A remembered selection skips the prompt and loads that station's profile; with none, the
        // worker parks in WAIT before asking the listener, whose answer arrives through
        // userSelectMultistationContinueLoad.
        if (!isErrorOccured) {
            selectedStation = multistationMaster.getLastSelectedMultistationItem();
            if (selectedStation != null) {
                setState(States.LOAD_MULTISTATION_PROFILE);
            } else {
                // ask select multistation
                setState(States.WAIT);
                listener.askMultistation();
            }
        }

    }

    /**
     * The splash is cached under "splash.png" and needs both URL and MD5. On success the listener
     * gets it with the display name and its MD5 is remembered under
     * SHARED_RESUME_ACTIVITY_BACKGROUND_MD5; a null result or missing data removes that key.
     * No-cover and weather and traffic images load only when the splash URL and MD5 are present.
     */
    private void loadImagesForStationProfile(final StationProfile stationProfile) {
        if (!TextUtils.isEmpty(stationProfile.getSplashScreenUlr())
                && !TextUtils.isEmpty(stationProfile.getSplashScreenMd5())) {
            ImageLoader.ImageLoaderResult bitamp = imageLoader.loadImage(
                    stationProfile.getSplashScreenUlr(), "splash.png",
                    stationProfile.getSplashScreenMd5(), true);
            if (bitamp == null) {
                preferences.edit()
                        .remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
            } else {
                listener.onSplashImageLoaded(bitamp, stationProfile.getDisplayStationName());
                preferences
                        .edit()
                        .putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5",
                                stationProfile.getSplashScreenMd5()).commit();
            }

            loadNoCoverImageForStationProfle(stationProfile);
            loadWeatherAndTrafficMenuImages(stationProfile);
        } else {
            LogFactory
                    .get().e(StationLoaderHelper.class,
                    "Load station profile images: Splash screen url is null");
            preferences.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5")
                    .commit();
        }

    }

    /**
     * An absent flag counts as first start.
     */
    private boolean isFirstStart() {
        boolean isFirstStart = preferences.getBoolean("SHARED_IS_FITST_START", true);
        return isFirstStart;
    }

    /**
     * Resets the buffer preferences to the resource defaults on first start, or after an app
     * update when the marker SHARED_DROP_AUDIO_BIFFER_SIZE is not 1, then sets the marker to 1.
     * Example: an update with marker 0 resets the buffer settings once; the next update finds 1
     * and keeps them, while a first start resets them regardless.
     */
    private void checkBufferSizeVersion(Context context, boolean isFirstStart,
                                        boolean isVersionCodeChanged) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // set buffer size default values

        int currentVersion = pref.getInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 0);

        if (isFirstStart || (isVersionCodeChanged && currentVersion != 1)) {
            String total = context.getResources().getString(R.string.total_buffer_size_default);
            String start = context.getResources().getString(R.string.buffer_start_play_default);
            String resume = context.getResources().getString(R.string.buffer_resume_download_default);

            pref.edit()
                    .putInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 1)
                    .putString(context.getString(R.string.pref_total_buffer_size), total)
                    .putString(context.getString(R.string.pref_buffer_start_play), start)
                    .putString(context.getString(R.string.pref_buffer_resume_download), resume)
                    .putInt(context.getString(R.string.pref_buffer_size_mode), 1)
                    .commit();
        }
    }

    /**
     * Compares the package versionCode with SHARED_APP_VERSION_CODE, whose default -1 makes a
     * first run count as changed, and stores the new code when they differ. If package info cannot
     * be read the method returns true and stores nothing, so the profile cache is bypassed.
     */
    private boolean checkVersionCode(Context context) {

        boolean isVersionCodeChanged = true;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            int packageVersionCode = pInfo.versionCode;
            int lastVersionCode = preferences.getInt("SHARED_APP_VERSION_CODE", -1);
            if (packageVersionCode != lastVersionCode) {
                isVersionCodeChanged = true;
                preferences.edit()
                        .putInt("SHARED_APP_VERSION_CODE", packageVersionCode)
                        .commit();
            } else {
                isVersionCodeChanged = false;
            }
        } catch (Exception e) {
            LogFactory.get().e(StationLoaderHelper.class, "Load station profile: can`t get App version information", e);
        }

        return isVersionCodeChanged;
    }

    private void getStationProfile(final boolean isMaster, String url, final String key) {

        StationProfile result = null;

        // checkVersionCode stores the new code on its first call, so in multistation mode the
        // second call in the same run, for the chosen station, sees no change and may read that
        // station's profile from the file cache.
        boolean isVersionCodeChanged = checkVersionCode(context);

        boolean isFirstStart = isFirstStart();

        checkBufferSizeVersion(context, isFirstStart, isVersionCodeChanged);

        // restore from app files
        if (!isVersionCodeChanged && !storageDAO.hasEmptyRestoreInFiles(key)) {
            // The file cache is used only when the app version is unchanged and storageDAO holds
            // data for this key; a null restore falls through to the network.
            LogFactory.get().i(StationLoaderHelper.class, "Load station profile: use cached, for: " + key);
            result = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, false);
        }

        if (result == null) {
            LogFactory.get().i(StationLoaderHelper.class, "Load station profile: Load, for: " + key);
            SharedPreferences.Editor ed = preferences.edit();
            // The request URL is stored before loading; an empty URL selects the master profile
            // request, and any other URL loads that station's profile directly.
            ed.putString("SHARED_GET_STATION_PROFILE_URL", url);
            ed.commit();
            if (TextUtils.isEmpty(url)) {
                result = mirabexHttpUtils.getStationProfileSync(handler);
            } else {
                result = mirabexHttpUtils.getStationProfileNoInitMasterSync(url, handler);
            }
        }

        if (result != null) {

            if (isMaster) {
                // Later steps read the field set here; the multistation branch needs
                // multistationMaster and selectedStation to be set, as they are when reached
                // through getMultistatiomProfile.
                masterStationProfile = result;
            } else {
                multistationStationProfile = result;
                // Records the chosen station as last played in the list and backs the list up.
                multistationMaster.setLastPlayedStationId(selectedStation.getStationId());
                storageDAO.backupData(MultistationMaster.class, multistationMaster);
            }


            if (result.getStreamUrls() == null) {
                LogFactory
                        .get().i(StationLoaderHelper.class,
                        "loadStationProfile: localStationProfile.getStreamUrls() == null");
            } else {
                LogFactory
                        .get().i(StationLoaderHelper.class,
                        "loadStationProfile: localStationProfile.getStreamUrls().size() = "
                                + result
                                .getStreamUrls().size());
            }

            LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saving stationProfile");
            // Each profile that loads or restores is written back to files under its key,
            // including one just read from that cache.
            storageDAO.backupDataToFiles(key, result);
            LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saved stationProfile");

            final StationProfile localStationProfile = result;
            // The app-start analytics call is posted to the handler with the call sign instead of
            // running on the worker.
            handler.post(new RunnableWithParams<String>(result.getCallSign()) {

                @Override
                public void run() {
                    omnitureHelper.onAppStart(context, getParam());
                }
            });

            // testingHelper's result drives the ad SDK request and its callback; the field set
            // above keeps the object loaded earlier.
            final StationProfile finalProfile = testingHelper.prepareTestData(1102, localStationProfile, context);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("SHARED_LAST_STATION_PROFILE_KEY", key);
            ed.commit();

            // WAIT is set before the request for the same reason as in useSelectedStationProfile:
            // a callback that answers immediately must not be overwritten.
            setState(States.WAIT);

            mirabexHttpUtils.getAdSdkMaster(finalProfile.getAdSdkUrl(), handler,
                    new SimpleDataCallback<AdMaster>() {

                        @Override
                        public void run() {
                            // This callback sets only the AdMaster, interstitial, preroll, traffic
                            // and alarm-intro values; the full profile is applied later by
                            // useSelectedStationProfile.
                            adManager.setAdMaster(getParam());

                            AdMaster adSdkMaster = adManager.getAdMaster();

                            if (adSdkMaster != null) {
                                AdMaster.AdType intrstitialAd = getParam().byName("interstitial");
                                if (intrstitialAd != null && intrstitialAd.getData() != null) {
                                    int delay = intrstitialAd.getData().optInt("delay", 0);
                                    interstitialController.prefs().adInterstitialShowDelay().set(delay * 1L);

                                    String skip = intrstitialAd.getData().optString("skip", "false");
                                    final boolean isSkip = "1".equalsIgnoreCase(skip) || "true".equalsIgnoreCase(skip);
                                    interstitialController.prefs().skipInterstitialAfterVideo().set(isSkip);

                                    String bgSkip = intrstitialAd.getData().optString("bg_skip", "false");
                                    boolean isBgSkip = "1".equalsIgnoreCase(bgSkip) || "true".equalsIgnoreCase(bgSkip);
                                    interstitialController.prefs().skipInterstitialAfterBackground().set(isBgSkip);
                                }

                                if (getParam().getPrerollAudioParameters() != null) {
                                    StationLoaderHelper.setPrerollAudioUrl(context, getParam().getPrerollAudioParameters().getPreRollAudioUrl());
                                }
                            } else {
                                LogFactory.get().e("AdMaster is null");
                            }

                            trafficHelper.setTrafficUrl(finalProfile.getTrafficUrl());

                            StationLoaderHelper.setAlarmIntroUrl(context, finalProfile.getAlarmIntro());

                            // The worker stays parked while the listener decides the version
                            // question; the answer goes to versionCheckedContinueRun.
                            setState(States.WAIT);

                            listener.checkAppVersion(isMaster);
                        }
                    });
        } else {
            LogFactory.get().e(StationLoaderHelper.class,
                    "load station profile error");
            setState(States.WORK_ERROR);
        }
    }

    /**
     * The no-cover image is cached under the key "nocover". If the loader reports a cached file
     * its path is remembered; otherwise the raw bytes are written to noCover.png in the app files
     * directory, replacing any old copy, and that path is remembered, in both cases together with
     * the MD5. An empty URL, a null result or a write failure removes both preference keys.
     */
    private void loadNoCoverImageForStationProfle(StationProfile stationProfile) {
        String noCoverUrl = stationProfile.getNoCoverUrl();
        String noCoverMd5 = stationProfile.getNoCoverMd5();

        if (!TextUtils.isEmpty(noCoverUrl)) {
            ImageLoader.ImageLoaderResult bitap = imageLoader.loadImage(noCoverUrl, "nocover", noCoverMd5, true);
            if (bitap != null) {
                if (bitap.hasCachedFile() && bitap.getCachedFile() != null) {
                    String path = bitap.getCachedFile().getAbsolutePath();
                    preferences
                            .edit()
                            .putString("SHARED_NO_COVER_FILE_NAME",
                                    path)
                            .putString("SHARED_NO_COVER_FILE_MD5",
                                    noCoverMd5).commit();
                } else {
                    try {
                        File dst = new File(context.getFilesDir(), "noCover.png");
                        if (dst.exists()) {
                            dst.delete();
                        }
                        FileOutputStream fos;
                        fos = new FileOutputStream(dst);
                        fos.write(bitap.getRawImage());
                        fos.close();
                        String path = dst.getAbsolutePath();
                        preferences
                                .edit()
                                .putString("SHARED_NO_COVER_FILE_NAME",
                                        path)
                                .putString("SHARED_NO_COVER_FILE_MD5",
                                        noCoverMd5).commit();
                    } catch (Exception e) {
                        preferences.edit()
                                .remove("SHARED_NO_COVER_FILE_NAME")
                                .remove("SHARED_NO_COVER_FILE_MD5").commit();
                        LogFactory.get().e(StationLoaderHelper.class,
                                "fail to store noCover.png", e);
                    }
                }
            } else {
                preferences
                        .edit()
                        .remove("SHARED_NO_COVER_FILE_NAME")
                        .remove("SHARED_NO_COVER_FILE_MD5")
                        .commit();
            }
        } else {
            preferences
                    .edit()
                    .remove("SHARED_NO_COVER_FILE_NAME")
                    .remove("SHARED_NO_COVER_FILE_MD5")
                    .commit();
        }
    }

    /**
     * Weather needs a weather audio URL and an enabled image URL; traffic needs a traffic URL and
     * an enabled image URL; pressed images are optional for both. When neither button qualifies
     * the method returns without touching the preferences, so button data from an earlier run
     * stays.
     */
    private void loadWeatherAndTrafficMenuImages(StationProfile profile) {

        boolean trafficExists = false;
        boolean weatherExists = false;

        ButtonDrawableData weatherData = null;
        if (!TextUtils.isEmpty(profile.getWeatherAudioUrl())
                && !TextUtils.isEmpty(profile.getWeatherAlertEnabledImgUrl())) {
            weatherData = new ButtonDrawableData();
            weatherData.setEnabled(new ButtonDrawableData.Data(
                    "WeatherButtonEnabled",
                    profile.getWeatherAlertEnabledImgUrl(),
                    profile.getWeatherAlertEnabledImgMd5(), ""));
            if (!TextUtils.isEmpty(profile.getWeatherAlertPressedImgUrl())) {
                weatherData.setPressed(new ButtonDrawableData.Data(
                        "WeatherButtonPressed",
                        profile.getWeatherAlertPressedImgUrl(),
                        profile.getWeatherAlertPressedImgMd5(), ""));
            }
            weatherExists = true;
        }

        ButtonDrawableData trafficData = null;
        if (!TextUtils.isEmpty(profile.getTrafficUrl())
                && !TextUtils.isEmpty(profile.getTrafficAlertEnabledImgUrl())) {
            trafficData = new ButtonDrawableData();
            trafficData.setEnabled(new ButtonDrawableData.Data(
                    "TrafficButtonEnabled",
                    profile.getTrafficAlertEnabledImgUrl(),
                    profile.getTrafficAlertEnabledImgMd5(), ""));
            if (!TextUtils.isEmpty(profile.getTrafficAlertPressedImgUrl())) {
                trafficData.setPressed(new ButtonDrawableData.Data(
                        "TrafficButtonEnabledPressed",
                        profile.getTrafficAlertPressedImgUrl(),
                        profile.getTrafficAlertPressedImgMd5(), ""));
            }
            trafficExists = true;
        }

        // Each image is loaded by calling LoadDataImageRunnable.loadImage directly, enabled image
        // first and then the pressed one if present.
        if (weatherExists || trafficExists) {

            if (weatherData != null) {
                StationLoaderHelper.LoadDataImageRunnable weather = //
                new StationLoaderHelper.LoadDataImageRunnable(weatherData.getEnabled(), imageLoader, context);
                weather.loadImage();
                if (weatherData.getPressed() != null) {
                    weather = new StationLoaderHelper.LoadDataImageRunnable(weatherData.getPressed(), imageLoader, context);
                    weather.loadImage();
                }
            }

            if (trafficData != null) {
                StationLoaderHelper.LoadDataImageRunnable traffic = //
                    new StationLoaderHelper.LoadDataImageRunnable(trafficData.getEnabled(), imageLoader, context);
                traffic.loadImage();
                if (trafficData.getPressed() != null) {
                    traffic = new StationLoaderHelper.LoadDataImageRunnable(trafficData.getPressed(), imageLoader, context);
                    traffic.loadImage();
                }
            }

            // A button is serialized only when hasFile() is true; a serializer result of null
            // leaves its string null, which removes its preference key below.
            com.mirabex.tunekast3.models.ButtonDrawableData.Serelizer serelizer = new ButtonDrawableData.Serelizer();

            String weatherSerelizedData = null;
            String trafficSerelizedData = null;

            if (weatherData != null && weatherData.hasFile()) {
                JSONObject object = serelizer.serialize(weatherData, null);
                if (object != null) {
                    weatherSerelizedData = object.toString();
                }
            }

            if (trafficData != null && trafficData.hasFile()) {
                JSONObject object = serelizer.serialize(trafficData, null);
                if (object != null) {
                    trafficSerelizedData = object.toString();
                }
            }

            // Both keys are updated in one editor and committed together.
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (TextUtils.isEmpty(weatherSerelizedData)) {
                ed.remove("SHARED_WEATHER_BUTTON_DATA");
            } else {
                ed.putString("SHARED_WEATHER_BUTTON_DATA", weatherSerelizedData);
            }

            if (TextUtils.isEmpty(trafficSerelizedData)) {
                ed.remove("SHARED_TRAFFIC_BUTTON_DATA");
            } else {
                ed.putString("SHARED_TRAFFIC_BUTTON_DATA", trafficSerelizedData);
            }

            ed.commit();

        }
    }

    /**
     * First step of a run. Multistation mode is on only when the config property multistation is
     * exactly "1", so "true" means single-station. The HTTP helper is flagged for the first
     * requests and an ad id update is requested. In single-station mode the last profile key is
     * fixed to "StationProfile_Master" with an empty URL, matching the key and URL used by the
     * master profile load.
     */
    private void prepareAndStartLoad() {
        isMultistation = "1".equals(config.getProperty("multistation"));

        if (isMultistation) {
            mirabexHttpUtils.setFirstRequestForMultistation(true);
        } else {
            mirabexHttpUtils.setFirstRequestForMultistation(false);
        }

        mirabexHttpUtils.setFirstRequestForAdId(true);
        adIdProviderHelper.requestUpdate();

        if (!isMultistation) {
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("SHARED_LAST_STATION_PROFILE_KEY",
                    "StationProfile_Master");
            ed.putString("SHARED_LAST_STATION_PROFILE_URL", "");
            ed.commit();
        }

        setState(States.LOAD_MASTER_STATION_PROFILE);

    }

    /**
     * Removes the stored StationProfile data and every key in files and in temp that storageDAO
     * returns for the pattern "StationProfile.*", the prefix shared by "StationProfile_Master" and
     * per-station keys like "StationProfile_id42"; the files list is cleared before the temp keys
     * are fetched.
     */
    public void clearStatinProfilesCache() {
        // Remove saved station profile and other
        storageDAO.removeData(StationProfile.class);
        ArrayList<String> keys = storageDAO.getKeysInFiles("StationProfile.*", 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from files");
        for (String key : keys) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from files");
            storageDAO.removeKeyInFiles(key);
        }
        keys.clear();
        keys = storageDAO.getKeysInTemp("StationProfile.*", 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from temp");
        for (String key : keys) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key+ " from temp");
            storageDAO.removeKeyInTemp(key);
        }
    }

    /**
     * Exposes the injected ad manager, whose AdMaster the ad SDK callbacks set.
     */
    public AdManager getAdManager() {
        return adManager;
    }
}
