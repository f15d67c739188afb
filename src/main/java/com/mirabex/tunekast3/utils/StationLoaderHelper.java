/*
 * Drives the startup data chain for a station. It asks adIdProviderHelper for an update, then gets
 * a station profile from the file cache or the network and applies its ad settings. Next it
 * downloads the splash, no-cover and weather/traffic button images, optionally loads and
 * reconciles the multistation list, and finally fetches the navigation, current, page and, for
 * station type 3, slider data before running openMainActivity. Nearly every stage is posted
 * through handlerWrapper onto the main looper, while storage and image work runs on new threads or
 * executors and hands results back through the handlerPost overloads. Collaborators and callbacks
 * arrive through setters and must be set before start(), because each stage reads them as fields.
 * Shared fields such as stationProfile, multistationMaster and adMaster are overwritten as stages
 * finish, failures funnel into showError, and static helpers keep related values in default
 * SharedPreferences under the keys declared at the end.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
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
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Suppresses the warnings raised by the raw DataCallback built in loadStationProfile and by
 * casting restored storage objects to their model types.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class StationLoaderHelper {
    // Profile in use. It is set by the load callbacks in start, loadStationProfile and
    // useSelectedMultiStation, and read later by useSelectedStationProfile,
    // continueLoadSelectedStationProfile and the loaders that method starts, which all dereference
    // it without a null check.
    private StationProfile          stationProfile;
    // Current multistation list. It is replaced from a background thread in loadMultiStations and
    // by loadMultistationMaster, and set to null on first start, which makes
    // loadMultistationMaster store a null last played station id in the freshly downloaded list.
    private MultistationMaster      multistationMaster;
    private CurrentMaster           currentMaster;
    private PageMaster              pageMaster;
    // Ad configuration from the most recent loadAdManage reply. It may be null when that reply
    // carries no data, which the profile callbacks check before reading ad types.
    private AdMaster                adMaster;
    private MirabexHttpUtils        mirabexHttpUtils;
    private ImageLoader             imageLoader;
    private ImageDecoder            imageDecoder;

    // Bitmap cache cleared each time the no-cover image step runs; a null cache is simply skipped.
    private AtlasCache              currentMasterAtlasCache;
    private InterstitialController  interstitialController;
    private AdSyncController        adSyncController;
    private AdIdProviderHelper      adIdProviderHelper;

    private Config                  config;
    private BaseActivity            context;
    private StorageDAO              storageDAO;
    private DataManager             dataManager;
    private UiManager               uiManager;
    private AnalyticsHelper         analyticsHelper;
    private OmnitureHelper          omnitureHelper;
    private TrafficHelper           trafficHelper;
    private TestingHelper           testingHelper;

    // Runs the long synchronous image loops for multistation icons and menu images; injected
    // through setExecutor and set to null by dispose.
    private Executor                executor;

    // The only field set by the constructor. It posts work to the main looper and reports through
    // getIsClosed whether the parent has been closed, which the background loops check between
    // items.
    private HandlerWrapper          handlerWrapper;

    // Listener given the multistation list when no remembered station can be reopened, and the
    // completion target of loadMultistationMaster on first start.
    private LoadCompleteListener    afterStationsFirstLoaded;
    // Per-image callback passed into loadStationProfile; it is told the name of each profile
    // image, such as "splash.png", together with the loaded result or null.
    private LoadImageComplete       stationProfileImageLoaded;
    // Optional callback handed the selected profile after it has been backed up; skipped while
    // null.
    private RunnableWithParams<StationProfile> onStationProfileSelected  = null;
    // Receives {stationProfile, slider master or null, adMaster} after every slider reply.
    // loadSlider calls setParam on it directly, so it has to be set before a station of type 3 is
    // loaded.
    private RunnableWithParams<Object[]>       onSliderMasterLoaded      = null;

    // Final step, posted once continueLoadSelectedStationProfile has counted every part as loaded;
    // skipped when null or when the wrapper is already closed.
    private Runnable                openMainActivity;
    // The setters cross over here: setContinueStartMultistation fills continueStartMaster and
    // setContinueStartMaster fills continueStartMultistation, and each getter returns the other
    // field. afterRegistrationCompleteRunnable runs continueStartMaster in multistation mode, and
    // useSelectedStationProfile runs continueStartMultistation in non-multistation mode, so wiring
    // must follow this pairing.
    private Runnable                continueStartMaster;
    private Runnable                continueStartMultistation;

    // Registration check supplied through setOnCheckUserRegistration. Right after run() its
    // Boolean param is read; false lets loading resume at once, while true leaves resumption to a
    // later call of coninueLoadingAfterBreakForUserRegistration.
    public RunnableWithParams<Boolean> checkRegistrationRunnable;
    // Built by setOnCheckUserRegistration. In multistation mode it runs continueStartMaster,
    // otherwise it applies the already loaded stationProfile through useSelectedStationProfile.
    public Runnable afterRegistrationCompleteRunnable;

    private Runnable                onShowErrorMessage;
    private GigyaHelper             gigyaHelper;
    private AdManager               adManager;

    private int                     menuButtonHeight;
    // Menu images still outstanding for the current navigation load. It starts at getSizeWithoutAd
    // and is decremented on the main looper once per image result; the result that brings it to 0
    // posts completion.
    private int                     navigationControllCounter;

    // Parts of the final load still outstanding: 3, plus 1 for station type 3. It is decremented
    // by the single shared listener built in continueLoadSelectedStationProfile.
    private int                     loadObjectsCounter;

    // Lazily cached answer of isMultistation; stays null until the first call reads config.
    private Boolean cachedIsMultistation = null;

    // Only the handler wrapper is built here; every other collaborator arrives through setters, so
    // start() must run after those are set. The Handler is bound to the main looper, so posted
    // work runs on the UI thread whichever thread posts it.
    public StationLoaderHelper(final Context context, final ClosableEntity parent) {
        this.handlerWrapper = new HandlerWrapper(
                context,
                new Handler(Looper.getMainLooper()),
                parent);
    }

    // //////////////////////////////////////////////////////////////////
    // Load Station Profile
    // //////////////////////////////////////////////////////////////////

    public void start() {
        // Entry point. Before any request is made, the next multistation request is flagged as
        // first according to config, and the next ad id request is flagged as first
        // unconditionally.
        if (this.isMultistation()) {
            this.mirabexHttpUtils.setFirstRequestForMultistation(true);
        }
        else {
            this.mirabexHttpUtils.setFirstRequestForMultistation(false);
        }
        this.mirabexHttpUtils.setFirstRequestForAdId(true);
        // //
        LoadCompleteListener onStationProfileLoaded = new LoadCompleteListener() {

            @Override
            public void onComplete(Object loadedStationProfile) {
                // Callback for the master profile: a null result ends in showError; otherwise the
                // profile becomes current and, on the main looper, gigyaHelper is checked before
                // the registration check runs.
                if (loadedStationProfile == null) {
                    showError("Load station profile: data is null");
                }
                else {
                    stationProfile = (StationProfile) loadedStationProfile;
                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {
                            checkGigya(new Runnable() {

                                @Override
                                public void run() {
                                    // The registration runnable is run synchronously and its param
                                    // read straight afterwards; false means there is no
                                    // registration pause, so loading continues through
                                    // afterRegistrationCompleteRunnable.
                                    checkRegistrationRunnable.run();
                                    if (!checkRegistrationRunnable.getParam().booleanValue()) {
                                        coninueLoadingAfterBreakForUserRegistration();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        };
        // A plain thread asks adIdProviderHelper for an update and passes a completion runnable
        // that starts the profile load, so the profile request is issued only once that update
        // reports back.
        new Thread(new Runnable() {

            @Override
            public void run() {
                adIdProviderHelper.requestUpdate(new Runnable() {

                    @Override
                    public void run() {
                        // Both branches load the master key with an empty url, which later selects
                        // getStationProfile. The non-multistation branch also records the master
                        // key and an empty url as the last station, so getLastStationProfileKey
                        // then returns the master key.
                        if (isMultistation()) {
                            loadStationProfile(MASTER_STATION_KEY, "", true, stationProfileImageLoaded, onStationProfileLoaded);
                        }
                        else { // MASTER
                            setLastStationProfileKey(context, MASTER_STATION_KEY);
                            setLastStationProfileUrl(context, "");
                            loadStationProfile(MASTER_STATION_KEY, "", true, stationProfileImageLoaded, onStationProfileLoaded);
                        }
                    }
                }, handlerWrapper);
            }
        }).start();
    }

    // Asks gigyaHelper to start and maps the returned code to continue or stop; continuing posts
    // onComplete on the main looper, stopping finishes the activity.
    private void checkGigya(final Runnable onComplete) {
        // 0 - not used
        // 1 - can continue
        // 10 - gigya is not initialized
        // 11 - registration error or cancel
        this.gigyaHelper.start(this.context, new RunnableWithParams<Integer>() {

            @Override
            public void run() {
                boolean canContinue = true;
                // A null result is logged as an error but still continues, as do codes 0, 1, 10
                // and any unrecognised code; only 11 stops. For example a code of 7 logs "unknown
                // result code = 7" and continues.
                if (this.getParam() == null) {
                    canContinue = true;
                    LogFactory.get().e(StationLoaderHelper.class, "Gigya: returned result is null, continue");
                }
                else {
                    switch (this.getParam().intValue()) {
                    case 0:
                        canContinue = true;
                        LogFactory.get().i(StationLoaderHelper.class, "Gigya: not used");
                        break;
                    case 1:
                        canContinue = true;
                        LogFactory.get().i(StationLoaderHelper.class, "Gigya: can continue");
                        break;
                    case 10:
                        canContinue = true;
                        LogFactory.get().w(StationLoaderHelper.class, "Gigya: not initialized");
                        break;
                    case 11:
                        canContinue = false;
                        LogFactory.get().w(StationLoaderHelper.class, "Gigya: error or canceled");
                        break;
                    default:
                        canContinue = true;
                        LogFactory.get().e(StationLoaderHelper.class, "Gigya: unknown result code = " + this.getParam().intValue());
                        break;
                    }
                }
                if (canContinue) {
                    handlerWrapper.post(onComplete);
                }
                else {
                    // On stop the finish is deferred through context.doItAfterResume, and
                    // onComplete is not posted, so nothing after the gigya check runs.
                    context.doItAfterResume(new Runnable() {

                        @Override
                        public void run() {
                            context.finish();
                        }
                    });
                }
            }
        });

    }

    // Resumes loading after a registration pause by posting afterRegistrationCompleteRunnable;
    // setOnCheckUserRegistration must have run first, since it builds that runnable.
    public void coninueLoadingAfterBreakForUserRegistration() {
        this.handlerWrapper.post(this.afterRegistrationCompleteRunnable);
    }

    // Fetches the ad master from the profile's ad SDK url, stores it both in adMaster and in
    // adManager, then runs doItAfter. doItAfter runs only from this callback and after both
    // assignments, so it can read adMaster, which may still be null.
    private void loadAdManage(final StationProfile stationProfile, final Runnable doItAfter) {
        final String url = stationProfile.getAdSdkUrl();
        this.mirabexHttpUtils.getAdSdkMaster(url, this.handlerWrapper, new SimpleDataCallback<AdMaster>() {

            @Override
            public void run() {
                adMaster = getParam();
                adManager.setAdMaster(adMaster);

                doItAfter.run();
            }
        });
    }

    // Stores the registration check and builds the runnable that continues afterwards; that
    // runnable reads isMultistation and stationProfile when it runs, not when it is built.
    public void setOnCheckUserRegistration(RunnableWithParams<Boolean> runnable) {
        this.afterRegistrationCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                if (isMultistation()) {
                    continueStartMaster.run();
                }
                else {
                    useSelectedStationProfile(stationProfile);
                }
            }
        };
        this.checkRegistrationRunnable = runnable;
    }

    /** Clear cached station profile templates and data */
    public static void clearStatinProfilesCache(StorageDAO storage) {
        // Removes the stored StationProfile entry, then each key that getKeysInFiles and
        // getKeysInTemp return for "StationProfile.*", which covers the master key and per-station
        // keys such as "StationProfile_id42".
        storage.removeData(StationProfile.class);

        // Master and other stations in files
        ArrayList<String> keys = storage.getKeysInFiles(REG_EXP_STATION_PROFILE, 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from files");

        for (String masterKey : keys) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + masterKey + " from files");
            storage.removeKeyInFiles(masterKey);
        }
        // The file key list is emptied before the variable is rebound to the temp store's keys,
        // and the second loop repeats the first one for temp storage.
        keys.clear();
        keys = storage.getKeysInTemp(REG_EXP_STATION_PROFILE, 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from temp");

        for (String masterKey : keys) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + masterKey + " from temp");
            storage.removeKeyInTemp(masterKey);
        }
    }

    // Returns true when the installed versionCode differs from the stored one and records the new
    // code. Example: stored 41, installed 42 gives true and stores 42, so the next call gives
    // false; on a fresh install the default -1 never matches. If the package lookup throws, the
    // result stays true and nothing is stored.
    public static boolean checkVersionCode(Context context) {
        boolean result = true;
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = (versionCode != prefs.getInt(SHARED_APP_VERSION_CODE, -1));
            if (result) {
                prefs.edit()
                        .putInt(SHARED_APP_VERSION_CODE, versionCode)
                        .commit();
            }
        }
        catch (Exception e) {
            LogFactory.get().e(StationLoaderHelper.class, "Load station profile: can`t get App version information", e);
        }
        return result;
    }

    // Resets the three buffer preferences to their resource defaults and the buffer size mode to 1
    // on first start, or when the app version changed and the stored buffer version is not
    // AUDIO_BIFFER_SIZE_VERSION. Example: an update with stored version 0 resets and writes 1; a
    // later update with 1 stored leaves the user's values alone.
    public static void checkBufferSizeVersion(Context context, boolean firstStart, boolean appVersionChanged) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int version = prefs.getInt(SHARED_AUDIO_BIFFER_SIZE_VERSION, AUDIO_BIFFER_SIZE_VERSION_UNKNOWN);
        if ((firstStart)
                || (appVersionChanged && version != AUDIO_BIFFER_SIZE_VERSION)) {
            String bufferSizeDefault = context.getResources().getString(R.string.total_buffer_size_default);
            String bufferStartPlayDefault = context.getResources().getString(R.string.buffer_start_play_default);
            String bufferResumeDownloadDefault = context.getResources().getString(R.string.buffer_resume_download_default);
            prefs.edit()
                    .putInt(SHARED_AUDIO_BIFFER_SIZE_VERSION, AUDIO_BIFFER_SIZE_VERSION)
                    .putString(context.getString(R.string.pref_total_buffer_size), bufferSizeDefault)
                    .putString(context.getString(R.string.pref_buffer_start_play), bufferStartPlayDefault)
                    .putString(context.getString(R.string.pref_buffer_resume_download), bufferResumeDownloadDefault)
                    .putInt(context.getString(R.string.pref_buffer_size_mode), 1)
                    .commit();
        }
    }

    // Loads the profile stored under key, from files when the app version is unchanged and a
    // cached copy exists, otherwise from the network, where an empty url means the default
    // request. On success it saves key, applies ad settings, then loads the profile images or just
    // notifies. afterComplete receives the profile, or null after a network timeout, error or
    // empty reply.
    public void loadStationProfile(
            final String key,
            final String url,
            final boolean needLoadImages,
            final LoadImageComplete storeLoadedImageName,
            final LoadCompleteListener afterComplete) {
        this.handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                final LoadCompleteListener onStationProfileLoaded = new LoadCompleteListener() {

                    @Override
                    public void onComplete(Object loadedStationProfile) {
                        // /////////////////////
                        // Testing helper
                        final Object preparedProfile = testingHelper.prepareTestData(1102, loadedStationProfile, context);
                        // /////////end/////////

                        if (preparedProfile == null) {
                            // Reached when a cached restore returns null or prepareTestData
                            // returns null; unlike the network failures below, afterComplete is
                            // not called here, so the caller sees only the error callback.
                            showError("Load station profile: Station proile is null");
                        }
                        else {
                            // The prepared profile becomes current before the key is saved, so
                            // SHARED_LAST_STATION_PROFILE_KEY only ever names a profile that
                            // loaded.
                            stationProfile = (StationProfile) preparedProfile;
                            // if successfully loaded save key
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putString(SHARED_LAST_STATION_PROFILE_KEY, key)
                                    .commit();
                            // load ads sdk provider
                            loadAdManage(stationProfile, new Runnable() {

                                @Override
                                public void run() {
                                    // Copies interstitial settings from the ad master into
                                    // interstitialController prefs; missing fields fall back to a
                                    // delay of 0 and both skip flags false.
                                    if (adMaster != null) {
                                        AdMaster.AdType interstitial = adMaster.byName("interstitial");
                                        if (interstitial != null && interstitial.getData() != null) {
                                            int interstitialDelay = interstitial.getData().optInt("delay", 0);
                                            interstitialController.prefs().adInterstitialShowDelay().set(Long.valueOf(interstitialDelay));

                                            // skip interstitial after video
                                            String value = interstitial.getData().optString("skip", "false");
                                            // Only "1" or "true", case ignored, enable a skip:
                                            // "TRUE" gives true, while "yes" or "0" give false.
                                            boolean skipInterstitialAfterVideo = "1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                                            interstitialController.prefs().skipInterstitialAfterVideo().set(Boolean.valueOf(skipInterstitialAfterVideo));

                                            // skip ad interstitial after background
                                            value = interstitial.getData().optString("bg_skip", "false");
                                            boolean skipAdInterstitialAfterBackground = "1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                                            interstitialController.prefs().skipInterstitialAfterBackground().set(Boolean.valueOf(skipAdInterstitialAfterBackground));
                                        }
                                        // preroll audio
                                        if (adManager.getAdMaster().getPrerollAudioParameters() != null) {
                                            // The preroll url is read from adManager's master,
                                            // which loadAdManage set to this same adMaster just
                                            // before this callback ran.
                                            setPrerollAudioUrl(context, adManager.getAdMaster().getPrerollAudioParameters().getPreRollAudioUrl());
                                        }
                                        // chocolate video provider
                                        AdMaster.AdType videoAd = adMaster.byName("video");
                                        if (videoAd != null) {
                                            for (AdMaster.AdProvider provider : videoAd.getProviders()) {
                                                if ("chocolate".equalsIgnoreCase(provider.getName())) {
                                                    // Each video provider named "chocolate", case
                                                    // ignored, initialises the interstitial controller
                                                    // with its "api_key" param.
                                                    interstitialController.checkAndInitializeChocolate(context, provider.getParams().optString("api_key"));
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        LogFactory.get().e("Admaster is null");
                                    }
                                    // traffic url
                                    trafficHelper.setTrafficUrl(stationProfile.getTrafficUrl());

                                    // store alarm intro url
                                    setAlarmIntroUrl(context, stationProfile.getAlarmIntro());

                                    // With images requested, afterComplete is handed on to the
                                    // image chain and fires when the last image step finishes.
                                    if (needLoadImages) {
                                        loadStationProfileImages((StationProfile) preparedProfile, storeLoadedImageName, afterComplete);
                                    }
                                    else {
                                        // Without image loading the splash callback still receives
                                        // a null image under "splash.png", and afterComplete
                                        // receives the profile; both are posted in that order.
                                        handlerPost(null, "splash.png", storeLoadedImageName);
                                        handlerPost(preparedProfile, afterComplete);
                                    }
                                }
                            });
                        }
                    }
                };
                StorageDAO storage = storageDAO;
                // checkVersionCode writes the new code as a side effect, so within one run only
                // the first profile load after an update sees newVersion true and goes to the
                // network; later loads may use the cache.
                boolean newVersion = checkVersionCode(context);
                boolean firstStart = isFirstStart(context);
                checkBufferSizeVersion(context, firstStart, newVersion);
                // The cache is used only when the version is unchanged and
                // storage.hasEmptyRestoreInFiles(key) is false.
                if (!newVersion && !storage.hasEmptyRestoreInFiles(key)) {
                    LogFactory.get().i(StationLoaderHelper.class, "Load station profile: use cached, for: " + key);
                    // ////////////////////////////////////////////////////////
                    // In separate thread
                    // ////////////////////////////////////////////////////////
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The restore runs on its own thread; the result, possibly null, goes
                            // to the shared callback on the main looper, without the
                            // omnitureHelper call made on the network path.
                            StationProfile localStationProfile = (StationProfile) storage.restoreDataFromFilesWithParam(StationProfile.class, key, Boolean.valueOf(false));
                            handlerPost(localStationProfile, onStationProfileLoaded);
                        }
                    }).start();
                    // ////////////////////////////////////////////////////////
                    // end: In separate thread
                    // ////////////////////////////////////////////////////////
                }
                else {
                    LogFactory.get().i(StationLoaderHelper.class, "Load station profile: Load, for: " + key);
                    DataCallback callback = new DataCallback<StationProfile>() {

                        @Override
                        public void onTimeout(SocketTimeoutException exception) {
                            LogFactory.get().e(StationLoaderHelper.class, "load station profile: timeout", exception);
                            // Timeout and error skip onStationProfileLoaded and give afterComplete
                            // null directly, so no key is saved and no ad settings change.
                            handlerPost(null, afterComplete);
                        }

                        @Override
                        public void onReady(final StationProfile localStationProfile) {
                            // An empty reply also ends with afterComplete(null); a profile without
                            // stream urls is only logged and carries on.
                            if (localStationProfile == null) {
                                LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile == null");
                                handlerPost(null, afterComplete);
                                return;
                            }
                            else if (localStationProfile.getStreamUrls() == null) {
                                LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile.getStreamUrls() == null");
                            }
                            else {
                                LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile.getStreamUrls().size() = " + localStationProfile.getStreamUrls().size());
                            }
                            // ////////////////////////////////////////////////////////
                            // In separate thread
                            // ////////////////////////////////////////////////////////
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saving stationProfile");
                                    // The download is written to files under key on a worker
                                    // thread before the main looper continues, so the next start
                                    // with the same app version can take the cache path.
                                    storage.backupDataToFiles(key, localStationProfile);
                                    handlerWrapper.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // omnitureHelper is told of the start with the call
                                            // sign before the shared callback processes the
                                            // downloaded profile.
                                            omnitureHelper.onAppStart(context, localStationProfile.getCallSign());
                                            onStationProfileLoaded.onComplete(localStationProfile);

                                        }
                                    });
                                }
                            }).start();
                            // ////////////////////////////////////////////////////////
                            // end: In separate thread
                            // ////////////////////////////////////////////////////////
                        }

                        @Override
                        public void onError(Exception exception) {
                            LogFactory.get().e(StationLoaderHelper.class, "load station profile error: ", exception);
                            handlerPost(null, afterComplete);
                        }

                    };
                    // store requested station profile url
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit()
                            .putString(SHARED_GET_STATION_PROFILE_URL, url).commit();
                    // The requested url is stored before the request, even when empty; an empty
                    // url selects getStationProfile, any other goes to
                    // getStationProfileNoInitMaster with that url.
                    if (TextUtils.isEmpty(url)) {
                        mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
                    }
                    else {
                        mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
                    }
                }
            }
        });
    }

    // Loads the splash image under "splash.png", then chains to the no-cover image and the
    // weather/traffic buttons. afterEveryLoad hears about the splash, and afterAllLoad receives
    // the profile at the end of the chain.
    public void loadStationProfileImages(
            final StationProfile profile,
            final LoadImageComplete afterEveryLoad,
            final LoadCompleteListener afterAllLoad) {
        this.handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A splash is fetched only when both url and md5 are set; the md5 is passed to the
                // loader and, after a successful load, stored under
                // SHARED_RESUME_ACTIVITY_BACKGROUND_MD5.
                if ((!TextUtils.isEmpty(profile.getSplashScreenUlr())) && (!TextUtils.isEmpty(profile.getSplashScreenMd5()))) {
                    final String splashScreenMd5 = profile.getSplashScreenMd5();
                    imageLoader.asyncLoadImage(
                            profile.getSplashScreenUlr(),
                            "splash.png",
                            splashScreenMd5,
                            true,
                            new ImageLoader.LoadedCallback() {

                                @Override
                                public void loaded(final ImageLoader.ImageLoaderResult loadedImage) {
                                    // A failed load removes the stored md5, so no earlier splash
                                    // value stays recorded; either way the chain continues to the
                                    // no-cover image.
                                    if (loadedImage == null) {
                                        handlerPost(null, "splash.png", afterEveryLoad);
                                        prefs.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
                                    }
                                    else {
                                        handlerPost(loadedImage, "splash.png", afterEveryLoad);
                                        prefs.edit().putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5", splashScreenMd5).commit();
                                    }
                                    loadNoCoverImageForStationProfle(profile, afterAllLoad);
                                }
                            },
                            handlerWrapper);
                }
                else {
                    // Without url or md5 the chain stops here: the no-cover and button steps are
                    // skipped, their stored preferences are left untouched, and afterAllLoad gets
                    // the profile directly.
                    LogFactory.get().e(StationLoaderHelper.class, "Load station profile images: Splash screen url is null");
                    prefs.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
                    handlerPost(null, "splash.png", afterEveryLoad);
                    handlerPost(profile, afterAllLoad);
                }
            }
        });
    }

    // Stores a file path and md5 for the no-cover image in prefs, or removes both when the url is
    // empty, the load fails or the file cannot be written, then continues to the button images in
    // each of those cases.
    private void loadNoCoverImageForStationProfle(
            final StationProfile profile,
            final LoadCompleteListener afterAllLoad) {
        String noCoverUrl = profile.getNoCoverUrl();
        final String imageMd5 = profile.getNoCoverMd5();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // clear bitmap cache
        if (this.currentMasterAtlasCache != null) {
            // The bitmap cache is cleared each time this step runs, even when the profile has no
            // no-cover url.
            this.currentMasterAtlasCache.clearCache();
        }
        if (!TextUtils.isEmpty(noCoverUrl)) {
            imageLoader.asyncLoadImage(
                    noCoverUrl,
                    "nocover",
                    imageMd5,
                    true,
                    new ImageLoader.LoadedCallback() {

                        public void loaded(ImageLoader.ImageLoaderResult loadedImage) {
                            if (loadedImage != null) {
                                // A file already cached by the loader is referenced in place;
                                // otherwise the raw bytes are written to noCover.png in the app
                                // files directory, replacing any older copy.
                                if (loadedImage.hasCachedFile() && loadedImage.getCachedFile() != null) {
                                    String filePath = loadedImage.getCachedFile().getAbsolutePath();
                                    prefs
                                            .edit()
                                            .putString(SHARED_NO_COVER_FILE_NAME, filePath)
                                            .putString(SHARED_NO_COVER_FILE_MD5, imageMd5)
                                            .commit();

                                }
                                else {
                                    try {
                                        File destination = new File(context.getFilesDir(), "noCover.png");
                                        if (destination.exists()) {
                                            destination.delete();
                                        }
                                        FileOutputStream fos = new FileOutputStream(destination);
                                        fos.write(loadedImage.getRawImage());
                                        fos.close();
                                        prefs
                                                .edit()
                                                .putString(SHARED_NO_COVER_FILE_NAME, destination.getAbsolutePath())
                                                .putString(SHARED_NO_COVER_FILE_MD5, imageMd5)
                                                .commit();
                                    }
                                    catch (Exception e) {
                                        // ignore exceptions and try load
                                        // station profile;
                                        prefs
                                                .edit()
                                                .remove(SHARED_NO_COVER_FILE_NAME)
                                                .remove(SHARED_NO_COVER_FILE_MD5)
                                                .commit();
                                        LogFactory.get().e(
                                                StationLoaderHelper.class,
                                                "fail to store noCover.png",
                                                e);
                                    }
                                }
                            }
                            else {
                                prefs
                                        .edit()
                                        .remove(SHARED_NO_COVER_FILE_NAME)
                                        .remove(SHARED_NO_COVER_FILE_MD5)
                                        .commit();
                            }
                            // Runs after every outcome above, including a write failure, so the
                            // button step is reached once per no-cover load.
                            loadWeatherAndTrafficMenuImages(profile, afterAllLoad);
                        };
                    },
                    this.handlerWrapper);
        }
        else {
            prefs
                    .edit()
                    .remove(SHARED_NO_COVER_FILE_NAME)
                    .remove(SHARED_NO_COVER_FILE_MD5)
                    .commit();
            loadWeatherAndTrafficMenuImages(profile, afterAllLoad);
        }

    }

    // Collects up to two images per button: weather needs an audio url and an enabled image url,
    // traffic needs a traffic url and an enabled image url, and each adds its pressed image when
    // that url is set. counter ends up holding the number of queued images. Example: weather with
    // both images and traffic with only the enabled one gives 3 downloads, and the task that
    // brings counter to 0 posts onButtonsLoaded.
    private void loadWeatherAndTrafficMenuImages(final StationProfile profile, final LoadCompleteListener afterAllLoad) {
        // need stays 0; it is only the target compared with counter to decide whether any download
        // is queued.
        int need = 0;
        ButtonDrawableData weatherButtonData = null;
        // AtomicInteger because the LoadDataImageRunnable tasks decrement it from the executor
        // thread while this thread has already returned.
        AtomicInteger counter = new AtomicInteger(0);
        if ((!TextUtils.isEmpty(profile.getWeatherAudioUrl()))
                && (!TextUtils.isEmpty(profile.getWeatherAlertEnabledImgUrl()))) {
            weatherButtonData = new ButtonDrawableData();
            weatherButtonData.setEnabled(new ButtonDrawableData.Data("WeatherButtonEnabled", profile.getWeatherAlertEnabledImgUrl(), profile.getWeatherAlertEnabledImgMd5(), ""));
            counter.incrementAndGet();
            if (!TextUtils.isEmpty(profile.getWeatherAlertPressedImgUrl())) {
                weatherButtonData.setPressed(new ButtonDrawableData.Data("WeatherButtonPressed", profile.getWeatherAlertPressedImgUrl(), profile.getWeatherAlertPressedImgMd5(), ""));
                counter.incrementAndGet();
            }
        }
        // ///////////////////////
        // Traffic
        ButtonDrawableData trafficButtonData = null;
        if ((!TextUtils.isEmpty(profile.getTrafficUrl()))
                && (!TextUtils.isEmpty(profile.getTrafficAlertEnabledImgUrl()))) {
            trafficButtonData = new ButtonDrawableData();
            trafficButtonData.setEnabled(new ButtonDrawableData.Data("TrafficButtonEnabled", profile.getTrafficAlertEnabledImgUrl(), profile.getTrafficAlertEnabledImgMd5(), ""));
            counter.incrementAndGet();
            if (!TextUtils.isEmpty(profile.getTrafficAlertPressedImgUrl())) {
                trafficButtonData.setPressed(new ButtonDrawableData.Data("TrafficButtonEnabledPressed", profile.getTrafficAlertPressedImgUrl(), profile.getTrafficAlertPressedImgMd5(), ""));
                counter.incrementAndGet();
            }
        }
        // //////////////
        // Wait downloading...
        if (counter.get() != need) {
            // Final copies for the anonymous runnable; the download tasks fill file paths into
            // these same ButtonDrawableData objects before onButtonsLoaded reads them.
            final ButtonDrawableData weatherButton = weatherButtonData;
            final ButtonDrawableData trafficButton = trafficButtonData;
            Runnable onButtonsLoaded = new Runnable() {

                @Override
                public void run() {
                    String weatherButtonData = null;
                    String trafficButtonData = null;
                    // //////////////////////////////////////////////
                    // Store
                    // //////////////////////////////////////////////
                    // After all button images are loaded, store their data
                    ButtonDrawableData.Serelizer serializer = new ButtonDrawableData.Serelizer();
                    // A button is serialised only when hasFile reports a stored image; a button
                    // without one gets its preference removed rather than keeping an older value.
                    if (weatherButton != null && weatherButton.hasFile()) {
                        JSONObject json = serializer.serialize(weatherButton, null);
                        if (json != null) {
                            weatherButtonData = json.toString();
                        }
                    }
                    if (trafficButton != null && trafficButton.hasFile()) {
                        JSONObject json = serializer.serialize(trafficButton, null);
                        if (json != null) {
                            trafficButtonData = json.toString();
                        }
                    }
                    // Both button keys are written or removed in one commit, and only then is the
                    // profile posted to afterAllLoad.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    if (TextUtils.isEmpty(weatherButtonData)) {
                        editor.remove(SHARED_WEATHER_BUTTON_DATA);
                    }
                    else {
                        editor.putString(SHARED_WEATHER_BUTTON_DATA, weatherButtonData);
                    }
                    if (TextUtils.isEmpty(trafficButtonData)) {
                        editor.remove(SHARED_TRAFFIC_BUTTON_DATA);
                    }
                    else {
                        editor.putString(SHARED_TRAFFIC_BUTTON_DATA, trafficButtonData);
                    }
                    editor.commit();
                    handlerPost(profile, afterAllLoad);
                }
            };
            // A new single-thread executor per call runs the downloads one after another in queue
            // order, so counter is decremented sequentially and the last queued task is the one
            // that reaches 0.
            Executor executor = Executors.newSingleThreadExecutor();
            // /////////
            // Weather
            if (weatherButton != null) {
                // Each task loads one image, records its path in the Data object, decrements
                // counter and, when it reaches 0, posts onButtonsLoaded on the main looper.
                executor.execute(new LoadDataImageRunnable(
                        counter, onButtonsLoaded,
                        weatherButton.getEnabled(), this.imageLoader, this.context, this.handlerWrapper));

                if (weatherButton.getPressed() != null) {
                    executor.execute(new LoadDataImageRunnable(
                            counter, onButtonsLoaded,
                            weatherButton.getPressed(), this.imageLoader, this.context, this.handlerWrapper));
                }
            }
            // /////////
            // Traffic
            if (trafficButton != null) {
                executor.execute(new LoadDataImageRunnable(
                        counter, onButtonsLoaded,
                        trafficButton.getEnabled(), this.imageLoader, this.context, this.handlerWrapper));

                if (trafficButton.getPressed() != null) {
                    executor.execute(new LoadDataImageRunnable(
                            counter, onButtonsLoaded,
                            trafficButton.getPressed(), this.imageLoader, this.context, this.handlerWrapper));
                }
            }
        }
        else {
            // No button images configured: the profile is delivered without touching the stored
            // button data.
            handlerPost(profile, afterAllLoad);
        }

    }

    // //////////////////////////////////////////////////////////////////
    // Load Multistations
    // //////////////////////////////////////////////////////////////////

    /**
     * This method checks if multistation list on the station profile was
     * changed if it has not changed, just loads multistation md5 if it has
     * changed it loads the full list
     */
    public static void restoreOrLoadMultistations(
            final Context context,
            final String multistationsUrl,
            final boolean isFirst,
            final MirabexHttpUtils mirabexHttpUtils,
            final StorageDAO storageDAO,
            final HandlerWrapper handlerWrapper,
            final DataCallback<MultistationMaster> result) {
        // Restores the saved list on a new thread. When it has a positive update time and the url
        // is set, it asks the server for the list md5 and reuses the saved list if both md5 values
        // match, ignoring case; otherwise it downloads the full list. result is called through
        // handlerWrapper.post for reuse, download, timeout and error, and an empty url ends in
        // onError.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final MultistationMaster multistation = (MultistationMaster) storageDAO.restoreData(MultistationMaster.class);
                // A list saved with update time 0 counts as not restored and goes straight to a
                // full download.
                final boolean restoreSuccess = multistation != null && multistation.getLastUpdateTime() > 0L;
                final Runnable loadMultistationMasterRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(multistationsUrl)) {
                            LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster: Url is empty.");
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    result.onError(new Exception("loadMultistationMaster: Url is empty."));
                                }
                            });
                            return;
                        }
                        mirabexHttpUtils.getMultistations(multistationsUrl, handlerWrapper, new DataCallback<MultistationMaster>() {

                            public void onTimeout(final SocketTimeoutException exception) {
                                LogFactory.get().e(StationLoaderHelper.class, "load multistations timeout url=" + multistationsUrl, exception);
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        result.onTimeout(exception);
                                    }
                                });
                            };

                            @Override
                            public void onError(final Exception exception) {
                                LogFactory.get().e(StationLoaderHelper.class, "load multistations error url=" + multistationsUrl, exception);
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        result.onError(exception);
                                    }
                                });
                            }

                            @Override
                            public void onReady(final MultistationMaster data) {
                                // The last played station id is carried from the saved list into
                                // the fresh download, or cleared when nothing was saved.
                                if (multistation != null) {
                                    data.setLastPlayedStationId(multistation.getLastPlayedStationId());
                                }
                                else {
                                    data.setLastPlayedStationId(null);
                                }
                                // isFirst strips podcasts from the downloaded list before it is
                                // saved and returned.
                                if (isFirst) {
                                    data.removePodcasts();
                                }
                                // A fresh update time lets the next call take the md5 path, since
                                // restoreSuccess requires a positive value.
                                data.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        storageDAO.backupData(MultistationMaster.class, data);
                                        handlerWrapper.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                result.onReady(data);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                    }
                };

                if (restoreSuccess) {
                    if (TextUtils.isEmpty(multistationsUrl)) {
                        LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster: get md5, url is empty");
                        loadMultistationMasterRunnable.run();
                        return;
                    }
                    mirabexHttpUtils.getMultistationsMD5(multistationsUrl, handlerWrapper, new DataCallback<MultistationMaster>() {

                        // Any md5 failure, timeout or error, falls back to a full download instead
                        // of being reported to result.
                        public void onTimeout(final SocketTimeoutException exception) {
                            LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster Md5: onTimeout, url = " + multistationsUrl, exception);
                            loadMultistationMasterRunnable.run();
                        };

                        public void onError(final Exception exception) {
                            LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster Md5: onError, url = " + multistationsUrl, exception);
                            loadMultistationMasterRunnable.run();
                        };

                        @Override
                        public void onReady(final MultistationMaster remote) {
                            // Reuse requires both md5 values non-empty and equal ignoring case,
                            // e.g. "AB12" and "ab12"; an empty md5 on either side forces a full
                            // download. On reuse only the in-memory update time is refreshed and
                            // the saved copy is not rewritten.
                            if ((remote != null)
                                    && (multistation != null)
                                    && (!TextUtils.isEmpty(multistation.getListMd5()))
                                    && (!TextUtils.isEmpty(remote.getListMd5()))
                                    && (multistation.getListMd5().equalsIgnoreCase(remote.getListMd5()))) {
                                multistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        result.onReady(multistation);
                                    }
                                });
                            }
                            else {
                                loadMultistationMasterRunnable.run();
                            }
                        }
                    });
                }
                else {
                    loadMultistationMasterRunnable.run();
                }
            }
        }).start();
    }

    /**
     * This method checks if multistation list on the station profile was
     * changed if it has not changed, just loads multistation md5 if it has
     * changed it loads the full list
     */
    public void loadMultiStations() {
        // On first start the held list is dropped and a full download goes to
        // afterStationsFirstLoaded. Otherwise the saved list is restored on a thread and checked
        // by md5; if the resulting list names a last played station that is still present, that
        // station is opened through useSelectedMultiStation, else afterStationsFirstLoaded
        // receives the list.
        final StationProfile localStationProfile = this.stationProfile;
        // clear old multistation menu on first start
        final boolean isFirstStart = isFirstStart(this.context);
        if (isFirstStart) {
            this.multistationMaster = null;
            loadMultistationMaster(false, this.afterStationsFirstLoaded, localStationProfile);
        }
        else {
            final MultistationMaster localMultistation = this.multistationMaster;
            final StorageDAO localStorageDAO = this.storageDAO;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The field is replaced with the restored list on the worker thread before
                    // loadMultistationMaster, posted afterwards, reads it for the md5 comparison.
                    final MultistationMaster multistation = (MultistationMaster) localStorageDAO.restoreData(MultistationMaster.class);
                    multistationMaster = multistation;
                    // Any restored list with an update time of 0 or more triggers the md5 check,
                    // unlike the static helper, which requires a positive time.
                    final boolean needCheckMd5 = multistation != null && multistation.getLastUpdateTime() >= 0L;
                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {
                            loadMultistationMaster(needCheckMd5,
                                    new LoadCompleteListener() {

                                        @Override
                                        public void onComplete(Object loadedMultistation) {
                                            if (loadedMultistation == null) {
                                                showError("Loaded multistation data is null");
                                            }
                                            else {
                                                final MultistationMaster newMultistation = (MultistationMaster) loadedMultistation;
                                                // When a list was held before this call, its last
                                                // played id overrides whatever the loaded list
                                                // carries; otherwise the loaded list keeps its own.
                                                if (localMultistation != null) {
                                                    newMultistation.setLastPlayedStationId(localMultistation.getLastPlayedStationId());
                                                }
                                                // Without a last played id, or when that id is no
                                                // longer in the list, the list goes to
                                                // afterStationsFirstLoaded; e.g. a stored id "17"
                                                // missing from the new list falls back here.
                                                if ((TextUtils.isEmpty(newMultistation.getLastPlayedStationId()))
                                                        || (newMultistation.getStationByStationId(newMultistation.getLastPlayedStationId()) == null)) {
                                                    handlerPost(newMultistation, afterStationsFirstLoaded);
                                                }
                                                else {
                                                    // use stored station id
                                                    new Thread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // The remembered station is reused: the list becomes
                                                            // current, gets a fresh update time and is saved,
                                                            // then the item is looked up again before it is
                                                            // opened.
                                                            multistationMaster = newMultistation;
                                                            newMultistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                                            localStorageDAO.backupData(MultistationMaster.class, newMultistation);
                                                            final MultistationItem item = newMultistation.getStationByStationId(newMultistation.getLastPlayedStationId());
                                                            if (item == null) {
                                                                handlerPost(newMultistation, afterStationsFirstLoaded);
                                                            }
                                                            else {
                                                                handlerWrapper.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        useSelectedMultiStation(item);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }
                                        }

                                    },
                                    localStationProfile);
                        }
                    });
                }
            }).start();
        }
    }

    // With needCheckMd5 it first fetches the list md5 and reuses the held list when it matches;
    // otherwise, or on a mismatch, it downloads the full list, saves it, preloads station icons
    // and then calls afterLoadMasterCheckListener with the list. Md5 timeouts and errors go to
    // showError, while full-download timeouts and errors give the listener null.
    public void loadMultistationMaster(boolean needCheckMd5, final LoadCompleteListener afterLoadMasterCheckListener, final StationProfile profile) {
        final MultistationMaster localMultistation = this.multistationMaster;
        final StorageDAO localStorageDAO = this.storageDAO;
        final MirabexHttpUtils localUtils = this.mirabexHttpUtils;
        // Full download step, posted on the main looper from both branches below; an empty station
        // list url stops it with showError.
        final Runnable postTest = new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(profile.getStationListUrl())) {
                    showError("loadMultistationMaster: getStationListUrl() is null. StationProfile: " + profile);
                    return;
                }
                localUtils.getMultistations(profile.getStationListUrl(), handlerWrapper, new DataCallback<MultistationMaster>() {

                    public void onTimeout(final SocketTimeoutException exception) {
                        LogFactory.get().e(StationLoaderHelper.class, "load multistations timeout", exception);
                        handlerPost(null, afterLoadMasterCheckListener);
                    };

                    public void onError(final Exception exception) {
                        LogFactory.get().e(StationLoaderHelper.class, "load multistations error", exception);
                        handlerPost(null, afterLoadMasterCheckListener);
                    };

                    // The downloaded list inherits the last played id of the list held when this
                    // method was called, and becomes current before it is saved.
                    public void onReady(final MultistationMaster data) {
                        if (localMultistation != null) {
                            data.setLastPlayedStationId(localMultistation.getLastPlayedStationId());
                        }
                        else {
                            data.setLastPlayedStationId(null);
                        }
                        data.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                        multistationMaster = data;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                localStorageDAO.backupData(MultistationMaster.class, data);
                                // Icons are preloaded after the save, and the listener is called
                                // only from the preload, so it is not called at all if the wrapper
                                // closes partway through.
                                preloadMultistationIcons(afterLoadMasterCheckListener);
                            }
                        }).start();
                    };
                });
            }
        };
        if (needCheckMd5) {
            if (TextUtils.isEmpty(profile.getStationListUrl())) {
                showError("loadMultistationMaster: get md5, getStationListUrl() is null. StationProfile: " + profile);
                return;
            }
            this.mirabexHttpUtils.getMultistationsMD5(profile.getStationListUrl(), this.handlerWrapper, new DataCallback<MultistationMaster>() {

                public void onTimeout(final SocketTimeoutException exception) {
                    showError("loadMultistationMaster: onTimeout", exception);
                };

                @Override
                public void onReady(final MultistationMaster remote) {
                    // A null md5 reply is reported as an error and the listener is not called.
                    if (remote == null) {
                        showError("loadMultistationMaster: get md5, MultistationMaster is null. StationProfile: " + profile);
                        return;
                    }
                    // A match needs the held md5 to be non-null and equal to the remote one
                    // ignoring case; equalsIgnoreCase gives false for a null remote md5, which
                    // leads to the full download.
                    if ((localMultistation != null)
                            && (localMultistation.getListMd5() != null)
                            && (localMultistation.getListMd5().equalsIgnoreCase(remote.getListMd5()))) {
                        // On a match the held list only gets a new in-memory update time and is
                        // passed on without saving or icon preloading.
                        localMultistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                        handlerPost(localMultistation, afterLoadMasterCheckListener);
                    }
                    else {
                        // A mismatch, or a list with no held md5, is posted to the full download
                        // step.
                        handlerWrapper.post(postTest);
                    }
                }

                @Override
                public void onError(final Exception exception) {
                    showError("loadMultistationMaster: onError", exception);
                }
            });
        }
        else {
            this.handlerWrapper.post(postTest);
        }
    }

    public void preloadMultistationIcons(final LoadCompleteListener afterPreload) {
        this.handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                final MultistationMaster localMultistation = multistationMaster;
                final ImageLoader localImageLoader = imageLoader;
                StationLoaderHelper.this.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        boolean interrupted = false;
                        for (MultistationItem item : localMultistation.getStations()) {
                            // Closing the wrapper stops the loop between icons and suppresses
                            // afterPreload.
                            if (handlerWrapper.getIsClosed()) {
                                interrupted = true;
                                break;
                            }
                            if (StringUtils.isEmpty(item.getIcon()) || StringUtils.isEmpty(item.getIconMd5())) {
                                LogFactory.get().w(StationLoaderHelper.class, "preloadMultistationIcons: empty url or md5 station: " + item);
                                // Ignore empty icon
                                continue;
                            }
                            String iconName = URLEncoder.encode(item.getIcon());
                            localImageLoader.loadImage(item.getIcon(), iconName, item.getIconMd5(), true);
                        }
                        if (!interrupted) {
                            handlerPost(localMultistation, afterPreload);
                        }
                    }
                });
            }
        });
    }

    // Records the station as last played and saves the list on a thread, then loads that station's
    // profile from its NxtSrnUrl under a per-station key, fetches its ad master and hands it to
    // useSelectedStationProfile.
    public void useSelectedMultiStation(final MultistationItem selectedStation) {
        this.handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                final MultistationMaster localMultistation = StationLoaderHelper.this.multistationMaster;
                final StorageDAO localStorageDAO = StationLoaderHelper.this.storageDAO;
                final StationProfile localMasterStationProfile = StationLoaderHelper.this.stationProfile;
                // The last played id is set on the main looper before the save thread starts, so
                // the saved list names this station.
                localMultistation.setLastPlayedStationId(selectedStation.getStationId());
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        localStorageDAO.backupData(MultistationMaster.class, localMultistation);
                        LoadCompleteListener profileLoaded = new LoadCompleteListener() {

                            @Override
                            public void onComplete(Object loadedStationProfile) {
                                if (loadedStationProfile == null) {
                                    showError("Use selected multistation: Station proile is null");
                                }
                                else {
                                    // localMasterStationProfile was captured when the selection
                                    // began, so the menu flag comes from the profile current at
                                    // that moment even though stationProfile is replaced next.
                                    StationProfile current = (StationProfile) loadedStationProfile;
                                    // keep multistation menu mode of the master profile
                                    current.setFullMultistationMenu(localMasterStationProfile.isFullMultistationMenu());
                                    stationProfile = current;

                                    // Fetches the ad master for the selected profile, then applies
                                    // the profile once adMaster and adManager hold that result.
                                    loadAdManage(stationProfile,
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    useSelectedStationProfile(stationProfile);
                                                }
                                            });
                                }
                            }
                        };
                        // A station without NxtSrnUrl ends in showError, after the list has
                        // already been saved with it as last played.
                        if (TextUtils.isEmpty(selectedStation.getNxtSrnUrl())) {
                            showError("useSelectedMultiStation: NxtSrnUrl is null");
                        }
                        else {
                            // Per-station cache key: station id "42" gives "StationProfile_id42",
                            // which starts with "StationProfile" like the master key, so
                            // clearStatinProfilesCache's pattern covers it.
                            String stationKey = "StationProfile_id" + selectedStation.getStationId();
                            setLastStationProfileKey(context, stationKey);
                            setLastStationProfileUrl(context, selectedStation.getNxtSrnUrl());
                            // Key and url are recorded as the last station before the load, then
                            // the profile is loaded with images and reported through
                            // stationProfileImageLoaded and profileLoaded.
                            loadStationProfile(stationKey, selectedStation.getNxtSrnUrl(), true, stationProfileImageLoaded, profileLoaded);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Called when user select another station (from list of stations, or from
     * starting settings). After all data has been loaded, open
     * openMainActivity.
     */
    public void useSelectedStationProfile(final StationProfile profile) {
        // The three branches only log the stream url count; none of them stops the method.
        if (profile == null) {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile == null");
        }
        else if ((profile.getStreamUrls() == null)) {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile.getStreamUrls() == null");
        }
        else {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile.getStreamUrls().size() = " + profile.getStreamUrls().size());
        }

        // /////////////////////
        // Testing helper
        StationProfile localProfile = testingHelper.prepareTestData(1102, profile, context);
        // /////////end/////////
        LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");

        // Perform these operations on the handler thread
        this.handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                // Applies the selected profile on the main looper: stream audio parameters and the
                // logo url and md5 go to prefs, ad settings to the interstitial controller, then
                // data, styles, call signs and analytics are updated before the save thread
                // starts.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // save stream audio parameters
                editor.putInt("SampleRateFromService", localProfile.getSampleRate());
                editor.putInt("ChannelsCountFromService", localProfile.getChannelCount());
                // The logo, the styles and the alarm intro come from the stationProfile field,
                // while the other values come from localProfile, the prepareTestData result for
                // the profile argument.
                editor.putString(SHARED_MASTER_STATION_ICON_URL, stationProfile.getLogoUrl());
                editor.putString(SHARED_MASTER_STATION_ICON_MD5, stationProfile.getLogoMd5());
                editor.commit();
                // Same interstitial settings as in loadStationProfile, plus enabledAdAudioVideo
                // from the preroll parameters; with no ad master only an error is logged.
                if (adManager.getAdMaster() != null) {
                    AdMaster.AdType interstitial = adManager.getAdMaster().byName("interstitial");
                    if (interstitial != null && interstitial.getData() != null) {
                        // skip interstitial after video
                        String value = interstitial.getData().optString("skip", "false");
                        boolean skipInterstitialAfterVideo = "1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                        interstitialController.prefs().skipInterstitialAfterVideo().set(Boolean.valueOf(skipInterstitialAfterVideo));

                        // skip ad interstitial after background
                        value = interstitial.getData().optString("bg_skip", "false");
                        boolean skipAdInterstitialAfterBackground = "1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                        interstitialController.prefs().skipInterstitialAfterBackground().set(Boolean.valueOf(skipAdInterstitialAfterBackground));

                        int interstitialDelay = interstitial.getData().optInt("delay", 0);
                        interstitialController.prefs().adInterstitialShowDelay().set(Long.valueOf(interstitialDelay));
                    }
                    if (adManager.getAdMaster().getPrerollAudioParameters() != null) {
                        interstitialController.prefs().enabledAdAudioVideo()
                                .set(adManager.getAdMaster().getPrerollAudioParameters().isPrerollVideoPrerollAudioEnabled());
                        setPrerollAudioUrl(context, adManager.getAdMaster().getPrerollAudioParameters().getPreRollAudioUrl());
                    }
                    // chocolate video provider
                    AdMaster.AdType videoAd = adManager.getAdMaster().byName("video");
                    if (videoAd != null) {
                        for (AdMaster.AdProvider provider : videoAd.getProviders()) {
                            if (provider.nameIs("chocolate")) {
                                interstitialController.checkAndInitializeChocolate(context, provider.getParams().optString("api_key"));
                            }
                        }
                    }
                }
                else {
                    LogFactory.get().e("AdMaster is null");
                }
                // ////////
                // AdSync parameters
                adSyncController.prefs().adSyncUrl().set(localProfile.getAdSync().adSyncUrl);
                // AdSync url, poll and enabled flag are copied from the profile's AdSync object,
                // which is read without a null check.
                adSyncController.prefs().adSyncPool().set(localProfile.getAdSync().adSyncPoll);
                adSyncController.prefs().adSyncEnabled().set(localProfile.getAdSync().adSync);

                // video preroll restart delay
                interstitialController.prefs().adVideoRestartDelay().set(localProfile.getAdPrerollVideoRestartInBackground());

                // traffic url
                trafficHelper.setTrafficUrl(localProfile.getTrafficUrl());

                // dataManager gets the prepared profile while uiManager.prepareStyles gets the
                // stationProfile field; the two can differ when prepareTestData returns another
                // object or a caller passes a profile other than the field.
                dataManager.setStationProfile(localProfile);
                uiManager.prepareStyles(stationProfile);

                // setCallSign also passes the call sign to MirabexHttpUtils.updateUserAgent.
                setCallSign(context, localProfile.getCallSign());

                setMultistationCallSign(context, localProfile.getMultistationCallSign());

                setStationGroupName(context, localProfile.getGroupName());
                setStationStreamUrlSrc(context, localProfile.getStreamUrlSrc());

                // store alarm intro url
                setAlarmIntroUrl(context, stationProfile.getAlarmIntro());

                final StorageDAO localStorageDAO = storageDAO;

                // The analytics session is reset for each profile applied here.
                analyticsHelper.resetSession(context);

                // Blocking work runs on a new thread: the not-available image is preloaded and the
                // profile saved under StationProfile before any listener hears about it.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        preloadNotAvalableImage();

                        if (localProfile == null) {
                            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: localProfile == null");
                        }
                        else if ((localProfile.getStreamUrls() == null)) {
                            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: localProfile.getStreamUrls() == null");
                        }
                        else {
                            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: localProfile.getStreamUrls().size() = " + localProfile.getStreamUrls().size());
                        }
                        localStorageDAO.backupData(StationProfile.class, localProfile);
                        // onStationProfileSelected is posted before the continuation below, so it
                        // is queued on the main looper first.
                        if (onStationProfileSelected != null) {
                            onStationProfileSelected.setParam(localProfile);
                            handlerWrapper.post(onStationProfileSelected);
                        }
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                // Non-multistation apps run continueStartMultistation, the field
                                // filled by setContinueStartMaster; multistation apps go on to the
                                // final data load.
                                if (!isMultistation()) {
                                    continueStartMultistation.run();
                                }
                                else {
                                    continueLoadSelectedStationProfile(localProfile);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    // Acts only when the injected decoder is a TunekastImageDecoder; any other decoder is left
    // alone.
    private void preloadNotAvalableImage() {
        if (this.imageDecoder instanceof TunekastImageDecoder) {
            ((TunekastImageDecoder) this.imageDecoder).preloadNotAvalableImage(this.context);
        }
    }

    /**
     * Called when user next station and after loading station profile info
     */
    public void continueLoadSelectedStationProfile(StationProfile profile) {
        // /////////////////////
        // counter of loading objects
        this.loadObjectsCounter = 3;

        // Counts the parts that must report before openMainActivity: navigation, current and page
        // master, plus the slider for station type 3. Example: type 3 starts at 4 and the fourth
        // completion brings the counter to 0. The counter and the type check read the
        // stationProfile field; the profile argument is used only in the error text.
        if (this.stationProfile.getStationType() == 3) {
            this.loadObjectsCounter++;
        }
        LoadCompleteListener onComplete = new LoadCompleteListener() {

            @Override
            public void onComplete(Object loadedObject) {
                loadObjectsCounter--;

                LogFactory.get().i(StationLoaderHelper.class, "Now loaded:" + loadedObject);
                // ///////////////////////
                // When all data loaded
                // start main activity
                // ///////////////////////
                if (loadObjectsCounter <= 0) {
                    // Clear memory
                    System.gc();
                    // System.gc is requested first; the main activity opens only if it was set and
                    // the wrapper is still open.
                    if ((openMainActivity == null) || (handlerWrapper.getIsClosed())) {
                        LogFactory.get().i(StationLoaderHelper.class, "Nothing to do. Application closed!");
                    }
                    else {
                        LogFactory.get().i(StationLoaderHelper.class, "Load complete Open main actiity!");
                        handlerPost(openMainActivity);
                    }
                }
            }
        };

        // Every part needs a url: navigation, current, ticker and page master, plus the slider url
        // when the type is 3.
        final boolean navigationEnabled = !TextUtils.isEmpty(this.stationProfile.getNavigationControlUrl());
        final boolean currentMasterEnabled = !TextUtils.isEmpty(this.stationProfile.getCurrentUrl());
        final boolean tickerEnabled = !TextUtils.isEmpty(this.stationProfile.getRssUrl());
        final boolean pageMasterEnabled = !TextUtils.isEmpty(this.stationProfile.getPageMasterUrl());
        final boolean events = this.stationProfile.getStationType() == 3;
        final boolean sliderMasterEnabled = !TextUtils.isEmpty(this.stationProfile.getSliderUrl());
        if (navigationEnabled
                && currentMasterEnabled
                && tickerEnabled
                && pageMasterEnabled
                && (events && sliderMasterEnabled || !events)) {
            // The slider is requested first, then the other three; their replies may arrive in any
            // order because each decrements the shared counter.
            if (events) {
                loadSlider(onComplete);
            }
            loadNavigationControll(onComplete);
            loadCurrentMaster(onComplete);
            loadPageMaster(onComplete);
        }
        else {
            // Builds one message naming each missing url, followed by the last stored profile url
            // and the profile, and reports it through showError.
            String errorMsg = "";
            if (!navigationEnabled) {
                errorMsg += " Navigation url is null.";
            }
            if (!currentMasterEnabled) {
                errorMsg += " Current master url is null.";
            }
            if (!tickerEnabled) {
                errorMsg += " Tiker url is null.";
            }
            if (events && !sliderMasterEnabled) {
                errorMsg += " Slider url is empty.";
            }
            errorMsg += " stationProfile url:" + getLastStationProfileUrl(context) + " profile: " + profile;
            showError(errorMsg);
        }
    }

    // Fetches the slider master, saves it and counts it as loaded; onSliderMasterLoaded gets the
    // result, or null on error or timeout. Errors call showError and do not decrement the load
    // counter.
    public void loadSlider(final LoadCompleteListener onSliderLoaded) {
        final StorageDAO localStorageDAO = this.storageDAO;
        this.mirabexHttpUtils.getSliderMaster(this.stationProfile.getSliderUrl(), this.handlerWrapper, new DataCallback<SliderMaster>() {

            @Override
            public void onReady(final SliderMaster loadedMaster) {
                LogFactory.get().i(StationLoaderHelper.class, "Parse Slider finished");
                // /////////////////////
                // Testing helper
                SliderMaster localMaster = testingHelper.prepareTestData(5600, loadedMaster, context);
                if (localMaster != null) {
                    localStorageDAO.backupData(SliderMaster.class, localMaster);
                    // A null slider after prepareTestData shows an error and is not counted, yet
                    // onSliderMasterLoaded still fires below with null.
                    handlerPost("SliderMaster", onSliderLoaded);
                }
                else {
                    // Error
                    showError("Slider is null");
                }
                // onSliderMasterLoaded fires after this reply whatever its content, with
                // stationProfile and adMaster read at that moment.
                onSliderMasterLoaded.setParam(new Object[] { stationProfile, localMaster, adMaster });
                handlerWrapper.post(onSliderMasterLoaded);
            }

            @Override
            public void onError(Exception exception) {
                // Error
                showError("Load Slider Control: error ", exception);
                onSliderMasterLoaded.setParam(new Object[] { stationProfile, null, adMaster });
                handlerWrapper.post(onSliderMasterLoaded);
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                showError("Load Slider Control: timeout " + exception.getMessage(), exception);
                onSliderMasterLoaded.setParam(new Object[] { stationProfile, null, adMaster });
                handlerWrapper.post(onSliderMasterLoaded);
            }
        });
    }

    /**
     * Load navigation controll and its menu images
     *
     * @param complete called after all menu images loaded
     */
    public void loadNavigationControll(final LoadCompleteListener complete) {
        final StorageDAO localStorageDAO = this.storageDAO;
        // Fetches and saves the navigation control, then downloads the images of its menu items;
        // complete fires once the last image result arrives, or at once when there are no non-ad
        // items.
        this.mirabexHttpUtils.getNavigationControlUrl(this.stationProfile.getNavigationControlUrl(), this.handlerWrapper, new DataCallback<NavigationControl>() {

            @Override
            public void onReady(final NavigationControl loadedNavigation) {
                LogFactory.get().i(StationLoaderHelper.class, "Parce NavigationControl finished");
                // /////////////////////
                // Testing helper
                final NavigationControl localNavigationData = testingHelper.prepareTestData(5600, loadedNavigation, context);
                if (localNavigationData != null) {
                    localStorageDAO.backupData(NavigationControl.class, localNavigationData);
                    navigationControllCounter = 0;
                    // how much menu elements loaded
                    navigationControllCounter += localNavigationData.getSizeWithoutAd() * 1;
                    LogFactory.get().i(StationLoaderHelper.class, "NavigationControl counting = " + navigationControllCounter);
                    if (localNavigationData.getSize() == 0) {
                        // We don`t have menu elements
                        LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
                    }

                    // ///////////////
                    // Testing helper may run this itself
                    final Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            downloadMenuImagesAndSliderMaster(localNavigationData, complete);
                        }
                    };
                    // prepareTestData may take over and run runnable itself; a non-null result
                    // means the download starts here.
                    if (testingHelper.prepareTestData(5610, localNavigationData, context, stationProfile, handlerWrapper, runnable) != null) {
                        // use result only if we want continio
                        runnable.run();
                    }
                }
                else {
                    showError("loadNavigationControll: NavigationControl is null");
                }
            }

            @Override
            public void onError(Exception exception) {
                showError("Load Navigation Control: error ", exception);
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                showError("Load Navigation Control: timeout " + exception.getMessage(), exception);
            }
        });
    }

    private void downloadMenuImagesAndSliderMaster(final NavigationControl data, final LoadCompleteListener complete) {
        // With nothing to download, the completion is posted directly through finishLoad.
        if (navigationControllCounter <= 0) {
            finishLoad(navigationControllCounter, complete, "Navigation");
            return;
        }
        final LoadImageComplete imageLoaded = new LoadImageComplete() {

            @Override
            public void onComplete(Object image, String key) {
                if (image != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Load `" + key + "` image finished = " + navigationControllCounter);
                }
                else {
                    LogFactory.get().w(StationLoaderHelper.class, "Load `" + key + "` image fail = " + navigationControllCounter);
                }
                // Each image result, success or failure, decrements the counter on the main
                // looper; the result that reaches 0 posts complete with the text "Navigation".
                navigationControllCounter--;
                finishLoad(navigationControllCounter, complete, "Navigation");
            }
        };
        this.handlerWrapper.post(new Runnable() { // Must in Handler.post
                                                  // as Handler wrapper check
                                                  // it!

                    @Override
                    public void run() {
                        // create loops for downloading all menuitems images
                        final Context localContext = context;
                        final ArrayList<MenuItem> arrayWithMenuItems = data.getMenuItems();
                        final ImageLoader localImageLoader = imageLoader;
                        final ImageDecoder localImageDecoder = imageDecoder;
                        getExecutor().execute(new Runnable() {

                            @Override
                            public void run() {
                                // Walks all getSize items and skips those named "ad", so the
                                // counter reaches 0 only if getSizeWithoutAd counts the same
                                // items. Items without url or md5 still post a null result,
                                // keeping the count in step. A closed wrapper ends the loop,
                                // leaving complete uncalled.
                                for (int i = 0; i < data.getSize(); i++) {
                                    if (handlerWrapper.getIsClosed()) {
                                        // Skip load other later
                                        return;
                                    }
                                    MenuItem item = arrayWithMenuItems.get(i);
                                    if (item.getName().equals("ad")) {
                                        continue;
                                    }

                                    ImageLoader.ImageLoaderResult result = null;
                                    // Load enabled image and create buttons
                                    String enabledName = item.getName() + "_enabled";
                                    if (StringUtils.isEmpty(item.getEnableUrl())
                                            || StringUtils.isEmpty(item.getEnableMd5())) {
                                        LogFactory.get().w(StationLoaderHelper.class, "fail to load Enabled menu image, url is empty!");
                                        handlerPost(null, enabledName, imageLoaded);
                                    }
                                    else {
                                        // The image loads synchronously on the executor thread,
                                        // and SimpleTrimDrawable.loadSimpleTrimDrawable is then
                                        // invoked for the same url, name and md5 with the decoder
                                        // before the result is posted.
                                        result = localImageLoader.loadImage(
                                                item.getEnableUrl(),
                                                enabledName,
                                                item.getEnableMd5(),
                                                true);
                                        // Create SimpleTrimDrawable
                                        // in background and store
                                        SimpleTrimDrawable.loadSimpleTrimDrawable(
                                                localContext,
                                                item.getEnableUrl(),
                                                enabledName,
                                                item.getEnableMd5(),
                                                localImageLoader,
                                                localImageDecoder);
                                        handlerPost(result, enabledName, imageLoaded);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    // Fetches the current master, saves it and stores its interstitial image parameters and poll
    // in interstitialController prefs before counting it as loaded; null, error and timeout go to
    // showError without counting.
    private void loadCurrentMaster(final LoadCompleteListener complete) {
        final StorageDAO localStorageDAO = this.storageDAO;
        this.mirabexHttpUtils.getCurrentMaster(this.stationProfile.getCurrentUrl(), this.handlerWrapper, new DataCallback<CurrentMaster>() {

            @Override
            public void onReady(final CurrentMaster loadedCurrentMaster) {
                if (loadedCurrentMaster != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Current master parse finished");
                    currentMaster = loadedCurrentMaster;
                    localStorageDAO.backupData(CurrentMaster.class, loadedCurrentMaster);
                    // Add adinterstitial ad to general storage
                    AdInterstitialData data = new AdInterstitialData();
                    data.setLoadComplete(true);
                    data.setParameters(loadedCurrentMaster.getAdInterstitialImageParameters());
                    data.setPartnerId(loadedCurrentMaster.getAdInterstitialImagePartnerId());
                    data.setSiteId(loadedCurrentMaster.getAdInterstitialImageSiteId());
                    // The interstitial poll value and data from this current master replace
                    // whatever was stored before.
                    interstitialController.prefs().adInterstitialPool().set(loadedCurrentMaster.getAdInterstitialPoll());
                    interstitialController.prefs().saveAdInterstitialData(data);
                    handlerPost("CurrentMaster", complete);
                }
                else {
                    showError("loadCurrentMaster: current master is null");
                }
            }

            @Override
            public void onError(Exception exception) {
                showError("loadCurrentMaster: onError", exception);
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                showError("loadCurrentMaster: onTimeout", exception);
            }
        });
    }

    // Fetches the page master, saves it, writes its ad size, poll and ids as JSON under
    // SHARED_PAGE_MASTER_AD_PROPERTIES and its video ad data to the interstitial prefs, then
    // counts it as loaded. Null, error and timeout go to showError and are not counted.
    private void loadPageMaster(final LoadCompleteListener complete) {
        final StorageDAO localStorageDAO = this.storageDAO;
        this.mirabexHttpUtils.getPageMaster(this.stationProfile.getPageMasterUrl(), this.handlerWrapper, new DataCallback<PageMaster>() {

            @Override
            public void onReady(final PageMaster loadedPageMaster) {
                if (loadedPageMaster != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Page master parse finished");
                    pageMaster = loadedPageMaster;
                    localStorageDAO.backupData(PageMaster.class, loadedPageMaster);
                    AdRequestProperties adMasterProperties = new AdRequestProperties();
                    // Width and height arrive as strings and are parsed by AdRequestProperties.
                    adMasterProperties.setWidthFromString(loadedPageMaster.getAdWidth());
                    adMasterProperties.setHeightFromString(loadedPageMaster.getAdHeight());
                    adMasterProperties.setPollTime(loadedPageMaster.getAdPoll());
                    adMasterProperties.setAdParameters(loadedPageMaster.getAdParamaters());
                    adMasterProperties.setSiteId(loadedPageMaster.getAdSiteId());
                    adMasterProperties.setPartnerId(loadedPageMaster.getAdPartnerId());
                    adMasterProperties.setTagName(SHARED_PAGE_MASTER_AD_PROPERTIES);
                    JSONSharedPreferencesStorage.save(adMasterProperties, PreferenceManager.getDefaultSharedPreferences(context));

                    // video ad data from page master
                    AdInterstitialData videoData = new AdInterstitialData();
                    videoData.setSiteId(loadedPageMaster.getAdVideoSiteId());
                    videoData.setPartnerId(loadedPageMaster.getAdVideoPartnerId());
                    videoData.setParameters(loadedPageMaster.getAdVideoParameters());
                    videoData.setLoadComplete(true);
                    // Video ad ids and parameters from the page master are stored for the
                    // interstitial controller.
                    interstitialController.prefs().savePageMasterAdVideoData(videoData);
                    handlerPost("PageMaster", complete);
                }
                else {
                    showError("loadCurrentMaster: current master is null");
                }
            }

            @Override
            public void onError(Exception exception) {
                showError("loadCurrentMaster: onError", exception);
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                showError("loadCurrentMaster: onTimeout", exception);
            }
        });
    }

    private void finishLoad(int navigationControllCounter, Object complete, final LoadCompleteListener value) {
        if (navigationControllCounter <= 0) {
            // all items loaded
            handlerPost(complete, value);
        }
    }

    // Posts complete with value when the counter passed in is 0 or below, and skips when the
    // wrapper or listener is null; the counter is the caller's snapshot, so each call that sees 0
    // or less posts once.
    private void finishLoad(int navigationControllCounter, final LoadCompleteListener value, String complete) {
        if (navigationControllCounter <= 0) {
            // all items loaded
            if (this.handlerWrapper != null && value != null) {
                final Object temp = complete;
                this.handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        value.onComplete(temp);
                    }
                });
            }
        }
    }

    // //////////////////////////////////////////////////////////////////
    // Common methods
    // //////////////////////////////////////////////////////////////////

    public void handlerPost(Runnable runable) {
        // Each handlerPost variant does nothing when the wrapper is null and otherwise runs the
        // callback on the main looper; the listener variants also do nothing when the listener is
        // null.
        if (this.handlerWrapper != null) {
            this.handlerWrapper.post(runable);
        }
    }

    // The value is captured now and handed to onComplete when the post runs.
    public void handlerPost(Object complete, final LoadCompleteListener value) {
        if (this.handlerWrapper != null && value != null) {
            final Object temp = complete;
            this.handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    value.onComplete(temp);
                }
            });
        }
    }

    // Image variant: passes the image result and its name, e.g. null and "splash.png" when no
    // splash was loaded.
    public void handlerPost(Object complete, String completeName, final LoadImageComplete value) {
        if (this.handlerWrapper != null && value != null) {
            final Object tempImage = complete;
            final String tempName = completeName;
            this.handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    value.onComplete(tempImage, tempName);
                }
            });
        }
    }

    // //////////////////////////////////////////////////////////////////
    // interface
    // //////////////////////////////////////////////////////////////////

    public interface LoadImageComplete {
        /**
         * Receives an image result, or null when the load failed or was skipped, with the name it
         * was requested under.
         */
        public void onComplete(Object imageObject, String action);
    }

    public interface LoadCompleteListener {
        /**
         * Receives the loaded object or null on failure; some callers pass a label such as
         * "CurrentMaster" instead of the data.
         */
        public void onComplete(Object object);
    }

    // //////////////////////////////////////////////////////////////////////
    // Loads a button image and stores it as a local file
    // //////////////////////////////////////////////////////////////////////
    public static class LoadDataImageRunnable implements Runnable {
        /**
         * Name, url and md5 of one button image; loadImage fills in its file path, or null on
         * failure.
         */
        private ButtonDrawableData.Data data;
        private ImageLoader     imageLoader;
        private Context         context;
        private AtomicInteger   counter;
        private Runnable        onComplete;
        private HandlerWrapper  handlerWrapper;

        // ///////////////////////////////////////////////////
        // ## single init
        public LoadDataImageRunnable(ButtonDrawableData.Data data, ImageLoader imageLoader, Context context) {
            // This constructor leaves counter, onComplete and handlerWrapper null, so only
            // loadImage is usable; run needs the other constructor.
            this.data = data;
            this.imageLoader = imageLoader;
            this.context = context;
        }

        // ## for array
        public LoadDataImageRunnable(
                AtomicInteger counter, Runnable onComplete,
                ButtonDrawableData.Data data, ImageLoader imageLoader, Context context,
                HandlerWrapper handlerWrapper) {
            // A shared counter and completion let several tasks report one joint finish.
            this.counter = counter;
            this.onComplete = onComplete;
            this.data = data;
            this.imageLoader = imageLoader;
            this.context = context;
            this.handlerWrapper = handlerWrapper;
        }

        // ///////////////////////////////////////////////////
        public void loadImage() {
            // Loads synchronously, then points the Data at the loader's cached file or writes the
            // raw bytes to the name plus ".png" in the app files directory; a failed load or write
            // leaves a null path.
            ImageLoader.ImageLoaderResult loadedImage = this.imageLoader.loadImage(
                    this.data.getUrl(),
                    this.data.getName(),
                    this.data.getMd5(),
                    true);
            if (loadedImage != null) {
                if (loadedImage.hasCachedFile() && loadedImage.getCachedFile() != null) {
                    String filePath = loadedImage.getCachedFile().getAbsolutePath();
                    this.data.setFilePath(filePath);
                }
                else {
                    try {
                        // E.g. the name "WeatherButtonPressed" is written as
                        // WeatherButtonPressed.png, replacing any earlier file.
                        File destination = new File(context.getFilesDir(), this.data.getName() + ".png");
                        if (destination.exists()) {
                            destination.delete();
                        }
                        FileOutputStream fos = new FileOutputStream(destination);
                        fos.write(loadedImage.getRawImage());
                        fos.close();
                        this.data.setFilePath(destination.getAbsolutePath());
                    }
                    catch (Exception e) {
                        this.data.setFilePath(null);
                        LogFactory.get().e(
                                StationLoaderHelper.class,
                                "fail to store " + this.data.getName() + ".png",
                                e);
                    }
                }
            }
            else {
                this.data.setFilePath(null);
            }
        }

        @Override
        public void run() {
            loadImage();
            // decrementAndGet makes exactly one task see 0, and that task requests System.gc and
            // posts onComplete.
            int value = this.counter.decrementAndGet();
            if (value == 0) {
                System.gc();
                this.handlerWrapper.post(this.onComplete);
            }
        }
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    // True only when the config property "multistation" is exactly "1"; the first answer is
    // cached, so later config changes are not seen.
    public boolean isMultistation() {
        if (cachedIsMultistation == null) {
            cachedIsMultistation = Boolean.valueOf("1".equals(this.config.getProperty("multistation")));
        }
        return cachedIsMultistation.booleanValue();
    }

    public void setStationProfile(StationProfile stationProfile) {
        this.stationProfile = stationProfile;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils) {
        this.mirabexHttpUtils = mirabexHttpUtils;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public AtlasCache getCurrentMasterAtlasCache() {
        return currentMasterAtlasCache;
    }

    public void setCurrentMasterAtlasCache(AtlasCache currentMasterAtlasCache) {
        this.currentMasterAtlasCache = currentMasterAtlasCache;
    }

    public void setInterstitialController(InterstitialController adInterstitialControllerController) {
        this.interstitialController = adInterstitialControllerController;
    }

    public void setAdSyncController(AdSyncController adSyncController) {
        this.adSyncController = adSyncController;
    }

    public void setAdIdProviderHelper(AdIdProviderHelper adIdProviderHelper) {
        this.adIdProviderHelper = adIdProviderHelper;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    public void setImageDecoder(ImageDecoder imageDecoder) {
        this.imageDecoder = imageDecoder;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(BaseActivity context) {
        this.context = context;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public void setStorageDAO(StorageDAO storageDAO) {
        this.storageDAO = storageDAO;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setUiManager(UiManager uiManager) {
        this.uiManager = uiManager;
    }

    public void setAnalyticsHelper(AnalyticsHelper analyticsHelper) {
        this.analyticsHelper = analyticsHelper;
    }

    public void setOnStationProfileSelected(RunnableWithParams<StationProfile> runnableWithParams) {
        this.onStationProfileSelected = runnableWithParams;
    }

    public void setOnSliderMasterLoaded(RunnableWithParams<Object[]> runnableWithParams) {
        this.onSliderMasterLoaded = runnableWithParams;
    }

    public void setTestingHelper(TestingHelper testingHelper) {
        this.testingHelper = testingHelper;
    }

    public LoadCompleteListener getAfterStationsFirstLoaded() {
        return afterStationsFirstLoaded;
    }

    public void setAfterStationsFirstLoaded(LoadCompleteListener afterStationsFirstLoaded) {
        this.afterStationsFirstLoaded = afterStationsFirstLoaded;
    }

    public Runnable getOpenMainActivity() {
        return openMainActivity;
    }

    public void setOpenMainActivity(Runnable openMainActivity) {
        this.openMainActivity = openMainActivity;
    }

    public Runnable getOnShowErrorMessage() {
        return onShowErrorMessage;
    }

    public void setOnShowErrorMessage(Runnable showErrorMessage) {
        this.onShowErrorMessage = showErrorMessage;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public LoadImageComplete getStationProfileImageLoaded() {
        return stationProfileImageLoaded;
    }

    public void setStationProfileImageLoaded(LoadImageComplete storeLoadedImageName) {
        this.stationProfileImageLoaded = storeLoadedImageName;
    }

    public MultistationMaster getMultistationMaster() {
        return multistationMaster;
    }

    public void setMultistationMaster(MultistationMaster multistationMaster) {
        this.multistationMaster = multistationMaster;
    }

    public Runnable getContinueStartMaster() {
        return continueStartMultistation;
    }

    public void setContinueStartMaster(Runnable continueStartMaster) {
        this.continueStartMultistation = continueStartMaster;
    }

    public Runnable getContinueStartMultistation() {
        return continueStartMaster;
    }

    public void setContinueStartMultistation(Runnable continueStartMultistation) {
        this.continueStartMaster = continueStartMultistation;
    }

    public CurrentMaster getCurrentMaster() {
        return currentMaster;
    }

    public PageMaster getPageMaster() {
        return pageMaster;
    }

    public void setCurrentMaster(CurrentMaster currentMaster) {
        this.currentMaster = currentMaster;
    }

    public void setOmnitureHelper(OmnitureHelper omnitureHelper) {
        this.omnitureHelper = omnitureHelper;
    }

    // Both variants log the text and run onShowErrorMessage directly on the calling thread, so it
    // must have been set.
    private void showError(String text) {
        LogFactory.get().e(StationLoaderHelper.class, text);
        this.onShowErrorMessage.run();
    }

    private void showError(String text, Exception e) {
        LogFactory.get().e(StationLoaderHelper.class, text, e);
        this.onShowErrorMessage.run();
    }

    // Disposes the wrapper and drops the main references; callbacks that arrive later find these
    // fields null. adManager, interstitialController and the listeners are kept.
    public void dispose() {
        this.handlerWrapper.dispoce();
        this.stationProfile = null;
        this.adMaster = null;
        this.mirabexHttpUtils = null;
        this.imageLoader = null;
        this.config = null;
        this.context = null;
        this.multistationMaster = null;
        this.storageDAO = null;
        this.omnitureHelper = null;
        this.executor = null;

    }

    // ///////////////////////
    // Local traffic url
    public void setTrafficHelper(TrafficHelper trafficHelper) {
        this.trafficHelper = trafficHelper;
    }

    // ################################################################
    // SharedPreferences
    // ################################################################
    // ############
    // Last station profile url
    public static String getLastStationProfileKey(final Context context) {
        // Each setter below writes one key with commit, synchronously, and each getter returns the
        // stored value or a default.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_LAST_STATION_PROFILE_KEY, null);
    }

    public static void setLastStationProfileKey(final Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key).commit();
    }

    public static String getLastStationProfileUrl(final Context context) {
        // With nothing stored the url getter returns MASTER_STATION_KEY.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_LAST_STATION_PROFILE_URL, MASTER_STATION_KEY);
    }

    public static void setLastStationProfileUrl(final Context context, String stationProfileUrl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_LAST_STATION_PROFILE_URL, stationProfileUrl).commit();
    }

    // ############
    // Alarm intro url
    public static String getAlarmIntroUrl(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_ALARM_INTRO_URL, "");
    }

    public static void setAlarmIntroUrl(final Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_ALARM_INTRO_URL, url).commit();
    }

    // ############
    // Preroll audio url
    public static String getPrerollAudioUrl(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREROLL_AUDIO_URL, "");
    }

    public static void setPrerollAudioUrl(final Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PREROLL_AUDIO_URL, url).commit();
    }

    // ############
    // Close alarm delay
    public static long getCloseAlarmDelay(final Context context) {
        // Defaults to DEFAULT_CLODE_ALARM_DELAY, 30000, when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(SHARED_CLODE_ALARM_DELAY, DEFAULT_CLODE_ALARM_DELAY);
    }

    public static void setCloseAlarmDelay(final Context context, long delay) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SHARED_CLODE_ALARM_DELAY, delay).commit();
    }

    // ############
    // call sign
    public static String getCallSign(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_STATION_CALLSIGN, "");
    }

    public static void setCallSign(final Context context, String callSign) {
        // After saving, the call sign is also passed to MirabexHttpUtils.updateUserAgent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_CALLSIGN, callSign).commit();
        MirabexHttpUtils.updateUserAgent(context, callSign);
    }

    // ############
    // multistation call sign
    public static String getMultistationCallSign(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_MULTISTATION_CALLSIGN, "");
    }

    public static void setMultistationCallSign(final Context context, String multistationCallSign) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_MULTISTATION_CALLSIGN, multistationCallSign).commit();
    }

    // ############
    // station group name
    public static String getStationGroupName(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_STATION_GROUP_NAME, "");
    }

    public static void setStationGroupName(final Context context, String stationGroupName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_GROUP_NAME, stationGroupName).commit();
    }

    // ############
    // station stream url source
    public static String getStationStreamUrlSrc(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_STATION_STREAM_URL_SRC, "");
    }

    public static void setStationStreamUrlSrc(final Context context, String stationStreamUrlSrc) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_STREAM_URL_SRC, stationStreamUrlSrc).commit();
    }

    // ############
    // First start property
    // (true if application start first time, false, later)
    public static boolean isFirstStart(final Context context) {
        // Defaults to true, so a missing key counts as the first start.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_FITST_START, true);
    }

    // true removes the key, so isFirstStart returns true again. false with the key missing writes
    // true, so the first start is still reported; with the key true it writes false, and false
    // stays false. Example: a fresh install called with false reads true, and the next such call
    // turns it false.
    public static void manageFirstStartValue(final Context context, final boolean isFirstStart) {
        if (isFirstStart) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(SHARED_IS_FITST_START).commit();
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(SHARED_IS_FITST_START)) {
                if (prefs.getBoolean(SHARED_IS_FITST_START, false)) {
                    prefs.edit().putBoolean(SHARED_IS_FITST_START, false).commit();
                }
            }
            else {
                prefs.edit().putBoolean(SHARED_IS_FITST_START, true).commit();
            }
        }
    }

    // ################################################################

    public void setGigyaHelper(GigyaHelper gigyaHelper) {
        this.gigyaHelper = gigyaHelper;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    // Default returned by getCloseAlarmDelay when nothing is stored.
    public static final long DEFAULT_CLODE_ALARM_DELAY = 30000L;

    // Pattern handed to the storage key searches in clearStatinProfilesCache; MASTER_STATION_KEY
    // and the "StationProfile_id" keys both start with "StationProfile".
    public static final String REG_EXP_STATION_PROFILE = "StationProfile.*";
    // Cache key of the master profile, and the default returned by getLastStationProfileUrl.
    public static final String MASTER_STATION_KEY = "StationProfile_Master";

    // ///////
    // Shared preferences
    public static final String SHARED_APP_VERSION_CODE = "SHARED_APP_VERSION_CODE";
    // Read by isFirstStart and maintained by manageFirstStartValue.
    public static final String SHARED_IS_FITST_START = "SHARED_IS_FITST_START";

    // Written by loadStationProfile after a successful load and by setLastStationProfileKey when a
    // station is chosen.
    public static final String SHARED_LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
    public static final String SHARED_LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
    public static final String SHARED_ALARM_INTRO_URL = "SHARED_ALARM_INTRO_URL";
    public static final String SHARED_PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";
    public static final String SHARED_PREROLL_VIDEO_PREROLL_AUDIO_ENABLED = "SHARED_PREROLL_VIDEO_PREROLL_AUDIO_ENABLED";
    public static final String SHARED_CLODE_ALARM_DELAY = "SHARED_CLODE_ALARM_DELAY";
    public static final String SHARED_STATION_CALLSIGN = "SHARED_STATION_CALLSIGN";
    public static final String SHARED_MULTISTATION_CALLSIGN = "SHARED_MULTISTATION_CALLSIGN";
    // The stored key text differs from the constant name: it is "SHARED_STATION_STREAM_URL".
    public static final String SHARED_STATION_STREAM_URL_SRC = "SHARED_STATION_STREAM_URL";
    public static final String SHARED_STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
    // Path and md5 of the stored no-cover image, written and removed together by
    // loadNoCoverImageForStationProfle.
    public static final String SHARED_NO_COVER_FILE_NAME = "SHARED_NO_COVER_FILE_NAME";
    public static final String SHARED_NO_COVER_FILE_MD5 = "SHARED_NO_COVER_FILE_MD5";
    public static final String SHARED_NO_COVER_USED_MD5 = "SHARED_NO_COVER_USED_MD5";

    public static final String SHARED_IS_INTERSTITIAL_REQUESTED = "SHARED_IS_INTERSTITIAL_REQUESTED";
    public static final String SHARED_IS_PREROLL_VIDEO_SHOWN = "SHARED_IS_PREROLL_VIDEO_SHOWN";

    public static final String SHARED_PAGE_MASTER_AD_PROPERTIES = "SHARED_PAGE_MASTER_AD_PROPERTIES";

    // Written by useSelectedStationProfile from the logo url and md5 of stationProfile.
    public static final String SHARED_MASTER_STATION_ICON_URL = "MASTER_STATION_ICON_URL";
    public static final String SHARED_MASTER_STATION_ICON_MD5 = "MASTER_STATION_ICON_MD5";

    // Written together by loadWeatherAndTrafficMenuImages with the serialised button JSON, or
    // removed when a button has no stored image.
    public static final String SHARED_WEATHER_BUTTON_DATA = "SHARED_WEATHER_BUTTON_DATA";
    public static final String SHARED_TRAFFIC_BUTTON_DATA = "SHARED_TRAFFIC_BUTTON_DATA";

    // buffer size
    public static final String SHARED_AUDIO_BIFFER_SIZE_VERSION = "SHARED_DROP_AUDIO_BIFFER_SIZE";

    // Url of the last network profile request, stored even when empty.
    public static final String SHARED_GET_STATION_PROFILE_URL = "SHARED_GET_STATION_PROFILE_URL";

    // Default read when no buffer version is stored; any value other than
    // AUDIO_BIFFER_SIZE_VERSION makes the next app update reset the buffer preferences.
    public static final int AUDIO_BIFFER_SIZE_VERSION_UNKNOWN = 0;
    // Raising this value makes the next app update reset the buffer preferences once, after which
    // the new value is stored.
    public static final int AUDIO_BIFFER_SIZE_VERSION = 1;

}
