/*
 * Coordinates full-screen ad requests across AdMarvel, Google DoubleClick, WideOrbit and
 * Chocolate, and runs a repeating timer that periodically asks the current activity to request an
 * interstitial. Each create method first checks the global showing-ad flag. It then builds a
 * holder for the request, appends it to a request queue and posts the actual SDK load through the
 * current activity's addAdRequest. Library callbacks and broadcast receivers pop the oldest holder
 * of their library, send status codes to its AdStatusListener and, once an ad is on screen, move
 * it to a close queue that reportClosed drains. createAdInterstitialPlace and createInterstitial
 * try one provider per call, so callers retry with the next provider after a failure. initialize
 * must run before requests, since it injects the configuration and creates the logger.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.mirabex.tunekast3.activities.ChocolatePrerollActivity;
import com.mirabex.tunekast3.activities.DoubleClickAdInterstitialActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.RunnableWithParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.elmelia.ads.lw.Chocolate;
import com.elmelia.ads.lw.InitCallback;
import com.elmelia.ads.lw.LVDOAdRequest;
import com.elmelia.ads.lw.PreRollVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * Takes part in the ObjectManager lifecycle: configure does nothing, initialize sets everything up
 * on stage 2 or 3, and dispose stops polling and empties both queues.
 */
@Singleton
public class InterstitialController implements ObjectManager.ManagedObject {

    public static final int TESTING_AD_LIB_AD_MARVEL = 0;
    public static final int TESTING_AD_LIB_MILLENIAL = 1;

    /**
     * Integer library ids are stored in InterstitialAdHolder.adLibType and matched by the two pop
     * methods. ANY (-1) makes a pop take the head of a queue whatever its library. The NAME_
     * strings are compared case-insensitively with provider names in createInterstitial, so a
     * provider named "Google" selects the DoubleClick path.
     */
    public static class AdLibType {
        public static final int ANY = -1;
        public static final int DEFAULT = AdLibType.AD_MARVEL;
        public static final int TRITON = 4;
        public static final int AD_MARVEL = 2;
        public static final int DOUBLE_CLICK = 3;
        public static final int WIDE_ORBIT = 5;
        public static final int CHOCOLATE = 6;
        public static final int TEST = 255;
        public static final String NAME_AD_MARVEL = "admarvel";
        public static final String NAME_DOUBLE_CLICK = "google";
        public static final String NAME_WIDE_ORBIT = "wideorbit";
        public static final String NAME_CHOCOLATE = "chocolate";
    }

    /**
     * Describes one pending or on-screen ad request. The holder's caller receives every posted
     * status callback. Its key identifies the place and, in reportClosed, decides which close
     * status is sent. adLibType routes pops and display. The two flags are set by the load
     * callbacks once the request has finished.
     */
    public static class InterstitialAdHolder {

        public WithInterstitialRequest caller;
        public String key;
        public int adLibType;
        public AdStatusListener onRequestComplete;
        public boolean isRequestComplete;
        public boolean isRequestSuccess;

    }

    /**
     * adNetwork and ad are filled by onReceiveInterstitialAd and handed back to
     * displayInterstitial when the ad is shown; adKey records the SDK object that raised the
     * callback.
     */
    public static class AdMarvelInterstitialAdHolder extends InterstitialAdHolder {
        public AdMarvelInterstitialAds interstitial;
        public AdMarvelInterstitialAds adKey;
        public AdMarvelUtils.SDKAdNetwork adNetwork;
        public AdMarvelAd ad;

    }

    /**
     * interstitial is set only on the preroll path. The activity-based path leaves it null and
     * completes the request through DoubleClickInterstitialBroadcast instead.
     */
    public static class DoubleClickInterstitialAdHolder extends InterstitialAdHolder {
        public WithInterstitialRequest activity;
        public PublisherInterstitialAd interstitial;
        public String adUnitId;
    }

    /**
     * sid and source are the provider parameters that are passed to getPrerollData. interstitial
     * is assigned explicitly in createWideOrbitInterstitial.
     */
    public static class WideOrbitInterstitialAdHolder extends InterstitialAdHolder {

        @Inject
        public WideOrbitInterstitialAd interstitial;

        public String sid;

        public String source;
    }

    /**
     * Keeps the receiver that was registered for this request alongside the preroll ad object and
     * the provider's api key.
     */
    public static class ChocolateInterstitialAdHolder extends InterstitialAdHolder {

        public PreRollVideoAd interstitial;
        public String apiKey;
        public ChocolateInterstitialBroadcast receiver;
    }

    /**
     * Delay in milliseconds (45 s) before the fallback in startAdditionalInterstitialTimer reports
     * a close and uploads recent logs, unless an ad-opened callback cancels it first.
     */
    private static final int ADDITONAL_TIMER_DELAY = 45 * 1000;

    /**
     * In POLL_NOT_STARTED, the next tick either reloads the pool interval or stops the poll. In
     * POLL_WAIT_AND_REQUEST, each tick counts pollDelay down and requests an interstitial when the
     * countdown runs out.
     */
    private static final int POLL_NOT_STARTED = 0;
    private static final int POLL_WAIT_AND_REQUEST = 1;

    /**
     * Created only in initialize, so log() returns null until the first stage 2 or 3 call.
     */
    private AdLoggerHelper logger;

    @Inject
    private Config config;

    @Inject
    private LocationProvider locationProvider;

    @Inject
    private AdManager adManager;

    @Inject
    private DataManager dataManager;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Holds requests whose SDK load is in flight, in insertion order. Load callbacks remove the
     * first entry of their own library.
     */
    private ArrayList<InterstitialAdHolder> intersititalRequestQueue = new ArrayList<InterstitialAdHolder>();
    /**
     * Holds ads currently on screen. reportClosed removes at most one entry per call.
     */
    private ArrayList<InterstitialAdHolder> intersititalCloseQueue = new ArrayList<InterstitialAdHolder>();

    /**
     * Application context captured in initialize. Listeners, the WideOrbit ad object and the
     * WideOrbit close receiver use it.
     */
    private Context appContext;

    private boolean initialized = false;

    /**
     * One-shot fallback timer from startAdditionalInterstitialTimer; it is null when no fallback
     * is pending.
     */
    private Timer autoCloseTimer = null;

    @Inject
    private InterstitialPreferences interstitialPreferences;

    /**
     * The current foreground screen, set by setCurrentActivity. Every SDK load and every polled
     * request is posted through it, so while it is null, requests are queued but never started.
     */
    private WithInterstitialRequest activity;

    /**
     * The repeating poll timer. A null value means no poll is running, which is what
     * startPollIfNotRun checks.
     */
    private Timer pollTimer = null;
    /**
     * Milliseconds left before the next polled request. Each tick lowers it by 2000.
     */
    private long pollDelay;
    private int pollState;
    /**
     * When true, the next countdown expiry is used up without requesting an ad, and the flag is
     * then cleared.
     */
    private boolean skipNextInterstitialCall;

    @Inject
    private StateController stateController;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private AdBannerRequestController adBannerRequestController;

    /**
     * Non-null once Chocolate init has been started. It is reset to null on init error so that a
     * later call can retry.
     */
    private LVDOAdRequest chocolateRequest = null;

    public AdLoggerHelper log() {
        return logger;
    }

    @Override
    public void configure(Context context, Object compoment) {
        // nothing to do
    }

    @Override
    public void initialize(Context context, int stage) {
        // Only stages 2 and 3 do anything. Whichever arrives first performs the setup; the other
        // only reports to the testing helper.
        if (stage == 2 || stage == 3) {
            if (!initialized) {
                initialized = true;
                appContext = context.getApplicationContext();
                logger = new AdLoggerHelper(InterstitialController.class);
                // Fills the @Inject fields. config, testingHelper and the other injected members
                // are null until this runs, so it must come before the library checks below.
                RoboGuice.injectMembers(appContext, this);
                // Starts from empty queues so that holders left from an earlier disposed run are
                // not matched by new callbacks.
                intersititalRequestQueue.clear();
                intersititalCloseQueue.clear();
                testingHelper.test(302, stage, false, this);
                logger.i("Initialize AdMarvel");
                // AdMarvel initializes only when the passed context is an Activity; with an
                // application context, only the config is read.
                checkAndInitializeAdMarvel(context);
                checkAndInitializeDoubleClick(context);
                checkAndInitializeWideOrbit(context);
                adBannerRequestController.initialize();
                initialized = true;
            } else {
                testingHelper.test(302, stage, true);
            }
        }
    }

    @Override
    public int getName() {
        return 1;
    }

    /**
     * Calls MobileAds.initialize with the configured app id, but only when doubleClickEnabled is
     * set.
     */
    private void checkAndInitializeDoubleClick(Context context) {
        if (config.isEnabled("doubleClickEnabled")) {
            String appIdHandset = config.getProperty("doubleClickInterstitialAppId");
            logger.i("Initialize DoubleClick interstitial with : " + appIdHandset);
            MobileAds.initialize(context, appIdHandset);
        }
    }

    /**
     * Builds the per-network app id map for AdMarvel. With AdColony enabled, its entry is
     * "version|appId|zoneId", for example "1.0|app1|zone1". Missing parts are only logged, and the
     * entry is added anyway.
     */
    private void checkAndInitializeAdMarvel(Context context) {
        if ((config.isEnabled("adMarvelEnabled"))) {
            Map<AdMarvelUtils.SDKAdNetwork, String> AppIdMap = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            boolean adColonyEnabled = config.isEnabled("adColonyEnabled");

            if (adColonyEnabled) {
                String adColonyAppVersion = config.getProperty("adColonyAppVersion");
                String adColonyAppID = config.getProperty("adColonyAppId");
                String adColonyZoneID = config.getProperty("adColonyZoneId");
                if (TextUtils.isEmpty(adColonyAppVersion) || TextUtils.isEmpty(adColonyAppID) || TextUtils.isEmpty(adColonyZoneID)) {
                    logger.e("AdColonyParamsIsEmpty!");
                }
                String adColonyAppIdDescription = adColonyAppVersion + "|" + adColonyAppID + "|" + adColonyZoneID;
                logger.i("Params to start adColony:" + adColonyAppIdDescription);
                AppIdMap.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, adColonyAppIdDescription);
            }
            if (context instanceof Activity) {
                AdMarvelUtils.enableLogging(true);
                AdMarvelUtils.enableLogDump();
                AdMarvelUtils.initialize((Activity) context, AppIdMap);
            }
        }
    }

    private void checkAndInitializeWideOrbit(Context context) {
        boolean wideOrbitEnabled = config.isEnabled("wideOrbitEnabled");
    }

    /**
     * On Android 13 and later, a receiver registered at runtime must declare its export state.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions use the
     * two-argument overload.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }


    /**
     * Starts the Chocolate SDK at most once per controller, when chocolateEnabled is set and the
     * context is an Activity; initialize does not call it. chocolateRequest is assigned before
     * init, so a second call while init is pending does nothing. onError clears it so that the
     * next call tries again.
     */
    public void  checkAndInitializeChocolate(Context context, String siteId){

        if ((config.isEnabled("chocolateEnabled")) && context instanceof Activity) {
        if (chocolateRequest == null) {
            chocolateRequest = new LVDOAdRequest(context);
            Chocolate.init((Activity) context, siteId, chocolateRequest, new InitCallback() {
                @Override
                public void onSuccess() {
                    Log.i("Chocolate", "Chocolate SDK successfully initialized");
                }

                @Override
                public void onError(String message) {
                    chocolateRequest = null;
                    Log.i("Chocolate", message);
                }
            });
        }
        }

    }

    /**
     * Removes and returns the oldest queued request of the given library, or the head of the queue
     * for ANY, and returns null when nothing matches. Example: with the queue [AD_MARVEL a,
     * DOUBLE_CLICK b, AD_MARVEL c], DOUBLE_CLICK returns b and leaves [a, c], while ANY returns a.
     * The lock on the controller keeps this from interleaving with its synchronized members.
     */
    private InterstitialAdHolder popInterstitalRequestForLibrary(int adLibType) {
        InterstitialAdHolder result = null;
        synchronized (this) {
            if (intersititalRequestQueue.size() > 0) {
                if (adLibType == AdLibType.ANY) {
                    result = intersititalRequestQueue.remove(0);
                } else {
                    for (int i = 0; i < intersititalRequestQueue.size(); i++) {
                        if (intersititalRequestQueue.get(i).adLibType == adLibType) {
                            result = intersititalRequestQueue.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same selection rule as popInterstitalRequestForLibrary, applied to the close queue.
     * reportClosed calls it to find the on-screen ad that has just ended.
     */
    private InterstitialAdHolder popCloseRequestForLibrary(int adLibType) {
        InterstitialAdHolder result = null;
        synchronized (this) {
            if (intersititalCloseQueue.size() > 0) {
                if (adLibType == AdLibType.ANY) {
                    result = intersititalCloseQueue.remove(0); // get only first interstitial
                } else {
                    for (int i = 0; i < intersititalCloseQueue.size(); i++) {
                        if (intersititalCloseQueue.get(i).adLibType == adLibType) {
                            result = intersititalCloseQueue.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Requests a Google Publisher interstitial directly from this class, for video places. Load
     * results arrive at DoubleClickInterstitialListener.
     */
    public void createDoubleClickAdVideoPreroll(final String name, final WithInterstitialRequest activity, final String adUnitId,
                                                final Map<String, String> params, final AdStatusListener onRequestComplete) {

        testingHelper.test(
                300,
                MirabexAppUtils.isShowingAd(),
                AdLibType.DOUBLE_CLICK,
                activity,
                name,
                adUnitId
        );

        // While another ad is on screen, no request is made. Status 2 is posted to the caller, the
        // same code the listeners send on load failure.
        if (MirabexAppUtils.isShowingAd()) {
            logger.i("Already showing ad " + name);
            activity.addAdRequest(
                    new Runnable() {
                        @Override
                        public void run() {
                            onRequestComplete.onStatusChanged(2);
                        }
                    }
            );
        } else {

            logger.i("Creating ad request for : " + name);
            final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(activity.asActivity());

            interstitial.setAdUnitId(adUnitId);

            final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            // Each entry of params becomes one custom targeting key/value pair on the request.
            for (String key : params.keySet()) {
                adRequestBuilder.addCustomTargeting(key, params.get(key));
            }

            logger.i("Request interstitial. Name : " + name + ", adUnitId : " + adUnitId);

            // Location is attached only when a system fix is available; otherwise the request goes
            // out without one.
            if (locationProvider != null) {
                Location systemLocation = locationProvider.getSystemLocation();
                if (systemLocation != null) {
                    adRequestBuilder.setLocation(systemLocation);
                }
            }

            // Each request gets a fresh listener, but its callbacks pop by library type. They
            // therefore complete the oldest pending DoubleClick holder, not necessarily this one.
            interstitial.setAdListener(getDoublecClickInterstitialListener());

            DoubleClickInterstitialAdHolder holder = new DoubleClickInterstitialAdHolder();
            holder.interstitial = interstitial;
            holder.caller = activity;
            holder.adUnitId = adUnitId;
            holder.key = name;
            holder.adLibType = AdLibType.DOUBLE_CLICK;
            holder.onRequestComplete = onRequestComplete;

            // The holder is queued before the load is posted, so it is already present when a load
            // callback pops it.
            intersititalRequestQueue.add(holder);

            testingHelper.test(
                    301,
                    holder
            );

            // The load runs through the current activity, not through the caller. If no activity
            // is set, the holder stays queued with no load started until a pop or a clear removes
            // it.
            if (this.activity != null) {
                this.activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.loadAd(adRequestBuilder.build());
                    }
                });
            }

        }
    }

    /**
     * Handles DoubleClick interstitials for non-video places by launching
     * DoubleClickAdInterstitialActivity and learning the outcome through a broadcast receiver. The
     * holder's interstitial therefore stays null, and displayInterstitial is not used on this
     * path.
     */
    public void createDoubleClickAdInterstitial(final String name, final WithInterstitialRequest activity, final String adUnitId,
                                                final Map<String, String> params, final ArrayList<String> validSizes, final AdStatusListener onRequestComplete) {

        if (MirabexAppUtils.isShowingAd()) {
            logger.i("Already showing ad " + name);
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    onRequestComplete.onStatusChanged(2);
                }
            });
        } else {

            // Registered on the caller's activity for "doubleClickBroadcastAction". The receiver
            // unregisters itself on failure or close, but not after a successful load.
            DoubleClickInterstitialBroadcast mBC = new DoubleClickInterstitialBroadcast(appContext, this);
            IntentFilter intFilt = new IntentFilter("doubleClickBroadcastAction");
            registerAppReceiver(activity.asActivity(), mBC, intFilt);

            DoubleClickInterstitialAdHolder holder = new DoubleClickInterstitialAdHolder();

            holder.caller = activity;
            holder.adUnitId = adUnitId;
            holder.key = name;
            holder.adLibType = AdLibType.DOUBLE_CLICK;
            holder.onRequestComplete = onRequestComplete;
            holder.activity = activity;

            intersititalRequestQueue.add(holder);

            // Keys and values are filled into two parallel lists in one pass, so index i of each
            // list forms one targeting pair. For example, {genre=rock} yields ["genre"] and
            // ["rock"].
            final ArrayList<String> targetParamsKeys = new ArrayList<String>();
            final ArrayList<String> targetParamsValues = new ArrayList<String>();

            for (String key : params.keySet()) {
                targetParamsValues.add(params.get(key));
                targetParamsKeys.add(key);
            }
            if (this.activity != null) {
                this.activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity.asActivity(), DoubleClickAdInterstitialActivity.class);
                        intent.putExtra("valid_sizes", validSizes);
                        intent.putExtra("customTargetingKeys", targetParamsKeys);
                        intent.putExtra("customTargetingValues", targetParamsValues);
                        activity.asActivity().startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Synchronized on the controller, so the queue append cannot interleave with the synchronized
     * pop methods.
     */
    public synchronized void createAdMarvelInterstitial(final String key, final WithInterstitialRequest activity, final Map<String, Object> targetParams, String partnerId, String siteId,
                                                        final AdStatusListener onRequestComplete) {

        testingHelper.test(
                300,
                MirabexAppUtils.isShowingAd(),
                AdLibType.AD_MARVEL,
                activity,
                key,
                partnerId,
                siteId,
                targetParams
        );

        if (MirabexAppUtils.isShowingAd()) {
            logger.i("Already showing ad " + key);
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    onRequestComplete.onStatusChanged(2);
                }
            });
        } else {
            logger.i("Creating ad request for : " + key);
            final AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds(activity.asActivity(), -1, 0, 0xFF000000, 0);

            // Bundles key, target params and ids so that the posted request below reads them from
            // one object.
            final InterstitialRequestInfo info = new InterstitialRequestInfo(key, targetParams, partnerId, siteId);

            AdMarvelInterstitialAdHolder holder = new AdMarvelInterstitialAdHolder();
            interstitial.setEnableClickRedirect(true);
            interstitial.setEnableAutoScaling(true);
            holder.interstitial = interstitial;
            holder.caller = activity;
            holder.key = info.key;
            holder.onRequestComplete = onRequestComplete;
            holder.adLibType = AdLibType.AD_MARVEL;

            // Queued before the listener is set and the load is posted, so an early callback still
            // finds the holder.
            intersititalRequestQueue.add(holder);

            interstitial.setListener(getAdMarvelInterstitialListener());

            logger.i("Request interstitial. Name : " + key + ", partnerId : " + info.partnerId + ", siteId : " + info.siteId + " params : " + info.targetParams);

            // Adds the location to the target params as GEOLOCATION "lat,lon", plus the
            // LocationPair itself under LOCATION_OBJECT. Locale.US keeps the decimal separator a
            // dot, so 40.7128, -74.006 gives "40.712800,-74.006000".
            LocationPair pair = locationProvider.location();
            if (pair != null) {
                info.targetParams.put("GEOLOCATION", String.format(Locale.US, "%f,%f", pair.latitude(), pair.longitude()));
                info.targetParams.put("LOCATION_OBJECT", pair);
            }

            testingHelper.test(
                    301,
                    holder
            );

            // The SDK request is posted through the current activity. Results come back to the
            // AdMarvelInterstitialListener set above.
            if (this.activity != null) {
                this.activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.requestNewInterstitialAd(activity.asActivity(), info.targetParams, info.partnerId,
                                info.siteId);
                    }
                });
            }
        }
    }

    /**
     * Builds the WideOrbit ad with the application context and binds it to the caller's activity.
     * Its ClosableEntity always reports "not closed".
     */
    public void createWideOrbitInterstitial(final String key, final WithInterstitialRequest activity, final String sid, final String source,
                                            final AdStatusListener onRequestComplete) {

        if (MirabexAppUtils.isShowingAd()) {
            logger.i("Already showing ad " + key);
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    onRequestComplete.onStatusChanged(2);
                }
            });
        } else {
            logger.i("Creating ad request for " + key);
            final WideOrbitInterstitialAd interstitial = new WideOrbitInterstitialAd(appContext);
            interstitial.initialize(activity.asActivity(), new ClosableEntity() {

                @Override
                public boolean isClosed() {
                    return false;
                }

            });

            WideOrbitInterstitialAdHolder holder = new WideOrbitInterstitialAdHolder();

            holder.key = key;
            holder.onRequestComplete = onRequestComplete;
            holder.caller = activity;
            holder.adLibType = AdLibType.WIDE_ORBIT;
            holder.interstitial = interstitial;
            holder.sid = sid;
            holder.source = source;

            // The listener is set before the holder is queued and the load is posted, so every
            // callback is routed to WideOrbitInterstitialListener.
            holder.interstitial.setListener(getWideOrbitInterstitialListener());

            intersititalRequestQueue.add(holder);

            logger.i("Request interstitial. Name: " + key);

            testingHelper.test(
                    301,
                    holder
            );

            // getPrerollData runs through the current activity, using the provider's sid and
            // source; the load outcome arrives through the listener.
            if (this.activity != null) {
                this.activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.getPrerollData(appContext, sid, source);
                    }
                });
            }
        }
    }

    /**
     * Chocolate ads are shown by ChocolatePrerollActivity. This method registers
     * ChocolateInterstitialBroadcast for "tunekast5.preroll.BroadcastAction", queues the holder
     * and starts that activity. The apiKey is only stored on the holder; load, show, completion
     * and failure then arrive as broadcasts.
     */
    public void createChocolateInterstitial(final String key, final WithInterstitialRequest activity, String apiKey, final AdStatusListener onRequestComplete) {
        if (MirabexAppUtils.isShowingAd()) {
            logger.i("Already showing ad " + key);
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    onRequestComplete.onStatusChanged(2);
                }
            });
        } else {
            logger.i("Creating ad request for " + key);

            ChocolateInterstitialBroadcast mBC = new ChocolateInterstitialBroadcast(appContext, this);
            IntentFilter intFilt = new IntentFilter("tunekast5.preroll.BroadcastAction");
            registerAppReceiver(activity.asActivity(), mBC, intFilt);
            final PreRollVideoAd interstitial = new PreRollVideoAd(activity.asActivity());

            ChocolateInterstitialAdHolder holder = new ChocolateInterstitialAdHolder();

            holder.key = key;
            holder.caller = activity;
            holder.onRequestComplete = onRequestComplete;
            holder.adLibType = AdLibType.CHOCOLATE;
            holder.apiKey = apiKey;
            holder.interstitial = interstitial;
            holder.receiver = mBC;

            logger.i("Request interstitial. Name: " + key);

            testingHelper.test(
                    301,
                    holder
            );

            intersititalRequestQueue.add(holder);

            if (this.activity != null) {
                this.activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        activity.asActivity().startActivity(new Intent(activity.asActivity(), ChocolatePrerollActivity.class));
                    }
                });
            }
        }
    }

    /**
     * Each factory call returns a new listener bound to the application context and to this
     * controller.
     */
    private AdMarvelInterstitialAds.AdMarvelInterstitialAdListener getAdMarvelInterstitialListener() {
        return new AdMarvelInterstitialListener(appContext, this);
    }

    private AdListener getDoublecClickInterstitialListener() {
        return new DoubleClickInterstitialListener(appContext, this);
    }

    private WideOrbitInterstitialListener getWideOrbitInterstitialListener() {
        return new WideOrbitInterstitialListener(appContext, this);
    }

    /**
     * Lets a listener report its AdLibType id.
     */
    public static interface AdInterstitialListener {
        public int getType();
    }

    /**
     * Static listener for AdMarvel events. It reaches controller state only through the manager
     * reference passed in.
     */
    public static class AdMarvelInterstitialListener implements
            AdInterstitialListener, AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

        private Context context;
        private InterstitialController manager;
        private AdMarvelActivity interstitialActivity;

        public AdMarvelInterstitialListener(Context context, InterstitialController manager) {
            this.context = context;
            this.manager = manager;
        }

        /**
         * AdMarvel's own activity has opened, so the 45 s fallback is cancelled. The activity is
         * kept so that onCloseInterstitialAd can finish it.
         */
        @Override
        public void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads) {
            manager.log().i("onAdmarvelActivityLaunched activity = " + activity.getClass().getName());

            synchronized (manager) {
                manager.cancelAdditionalInterstitialTimer();
            }

            manager.getTestingHelper().test(
                    304,
                    activity
            );

            this.interstitialActivity = activity;
        }

        @Override
        public void onClickInterstitialAd(String url, AdMarvelInterstitialAds ads) {
            manager.getTestingHelper().test(
                    305,
                    url
            );
            manager.log().i("onClickInterstitialAd, url = " + url);
        }

        /**
         * Finishes the recorded AdMarvel activity, if there is one. reportClosed then pops the
         * oldest AD_MARVEL holder from the close queue and notifies its caller.
         */
        @Override
        public void onCloseInterstitialAd(AdMarvelInterstitialAds ads) {
            final String reason = "Close listener";

            manager.getTestingHelper().test(
                    306
            );

            manager.log().i("onCloseInterstitialAd activity : "
                    + (interstitialActivity == null ? "<ad activity is null>" : interstitialActivity.getClass().getName()));

            if (this.interstitialActivity != null) {
                this.interstitialActivity.finish();
                this.interstitialActivity = null;
            }

            manager.reportClosed(AdLibType.AD_MARVEL, reason, context);
        }

        /**
         * Pops the oldest pending AD_MARVEL request, marks it finished and unsuccessful, and posts
         * status 2 to its caller. When no matching holder is queued, it only logs.
         */
        @Override
        public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk, AdMarvelInterstitialAds ads, int code,
                                                    AdMarvelUtils.ErrorReason reason) {

            InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.AD_MARVEL);

            if (tempHolder != null && tempHolder instanceof AdMarvelInterstitialAdHolder) {
                final AdMarvelInterstitialAdHolder holder = (AdMarvelInterstitialAdHolder) tempHolder;

                holder.adNetwork = sdk;
                holder.adKey = ads;
                holder.isRequestComplete = true;
                holder.isRequestSuccess = false;

                manager.log().w("Fail to receive ad: name = " + holder.key + ", sdk = " + sdk + ", ads = " + ads + ", code = "
                        + code + ", reason = " + reason);

                manager.getTestingHelper().test(
                        307,
                        manager,
                        holder,
                        sdk,
                        ads,
                        code,
                        reason
                );

                if (holder != null && holder.onRequestComplete != null) {
                    manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holder.key);
                    // The status is delivered through the caller's addAdRequest rather than being
                    // called directly from the SDK callback.
                    holder.caller.addAdRequest(new Runnable() {

                        @Override
                        public void run() {
                            holder.onRequestComplete.onStatusChanged(2);
                        }
                    });
                }
            } else {
                manager.getTestingHelper().test(
                        307,
                        manager,
                        null,
                        sdk,
                        ads,
                        code,
                        reason
                );
                manager.log().w("Fail to receive ad: Request queue for AdMarvel is Empty!!! sdk = " + sdk + ", ads = " + ads
                        + ", code = " + code + ", reason" + reason);
            }
        }

        /**
         * Stores the network, the SDK object and the ad, which displayAdMarvelInterstitial later
         * needs to show it.
         */
        @Override
        public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk, AdMarvelInterstitialAds ads, AdMarvelAd ad) {

            InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.AD_MARVEL);

            if (tempHolder != null && tempHolder instanceof AdMarvelInterstitialAdHolder) {
                final AdMarvelInterstitialAdHolder holder = (AdMarvelInterstitialAdHolder) tempHolder;
                holder.adNetwork = sdk;
                holder.adKey = ads;
                holder.isRequestComplete = true;
                holder.isRequestSuccess = true;
                holder.ad = ad;

                manager.log().i("Received ad:  name = " + holder.key + ", sdk = " + sdk + ", ads = " + ads + ", ad = " + ad);
                manager.getTestingHelper().test(
                        308,
                        holder,
                        sdk,
                        ads,
                        ad
                );
                if (holder != null) {
                    holder.caller.addAdRequest(

                            new Runnable() {

                                @Override
                                public void run() {
                                    // The listener answers status 1, and only a return of 101
                                    // shows the ad now. Any other answer leaves the holder in
                                    // neither queue, so nothing in this class displays it
                                    // afterwards.
                                    if (holder.onRequestComplete.onStatusChanged(1) == 101) {
                                        manager.getTestingHelper().test(
                                                310,
                                                holder.key,
                                                holder.caller,
                                                holder
                                        );
                                        manager.displayInterstitial(holder);
                                    } else {
                                        manager.log().i("Ad was received but not displayed (maybe later?): " + holder.key);
                                    }
                                }
                            }
                    );
                }
            } else {
                manager.getTestingHelper().test(
                        308,
                        null,
                        sdk,
                        ads,
                        ad
                );

                manager.log().i("Received ad:  Request queue is Empty!!! sdk = " + sdk + ", ads = " + ads +
                        ", ad = " + ad);
            }
        }

        @Override
        public void onRequestInterstitialAd(AdMarvelInterstitialAds ads) {
            manager.getTestingHelper().test(
                    309
            );
            manager.log().i("onRequestInterstitialAd : " + ads);
        }

        @Override
        public int getType() {
            return AdLibType.AD_MARVEL;
        }

        @Override
        public void onInterstitialDisplayed(AdMarvelInterstitialAds ads) {
            manager.log().i("onInterstitialDisplayed : " + ads);
            // The complete state, see onCloseInterstitialAd
        }

        @Override
        public void onInterstitialAdUnloaded(AdMarvelInterstitialAds ads) {
            manager.log().i("onInterstitialAdUnloaded : " + ads);
        }
    }


    /**
     * Google AdListener for preroll requests. It mirrors the AdMarvel listener, except that closes
     * go to DOUBLE_CLICK and there is no ad activity to finish.
     */
    public class DoubleClickInterstitialListener extends AdListener implements AdInterstitialListener {

        private Context context;
        private InterstitialController manager;

        public DoubleClickInterstitialListener(Context context, InterstitialController manager) {
            this.context = context;
            this.manager = manager;
        }

        @Override
        public void onAdClosed() {
            final String reason = "Close listener";

            manager.getTestingHelper().test(
                    306
            );

            manager.log().i("onAdClosed");

            // Pops the oldest on-screen DOUBLE_CLICK holder and sends its close status.
            manager.reportClosed(AdLibType.DOUBLE_CLICK, reason, context);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // Load failure: the oldest pending DOUBLE_CLICK holder is marked unsuccessful, and its
            // caller gets status 2. errorCode is only logged and passed to the testing helper.
            InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.DOUBLE_CLICK);

            if (tempHolder != null && tempHolder instanceof DoubleClickInterstitialAdHolder) {
                final DoubleClickInterstitialAdHolder holder = (DoubleClickInterstitialAdHolder) tempHolder;

                holder.isRequestComplete = true;
                holder.isRequestSuccess = false;

                manager.log().w("Fail to receive ad: name = " + holder.key + " adUnitId = " + holder.adUnitId + ", reason = " + errorCode);

                manager.getTestingHelper().test(
                        307,
                        manager,
                        holder,
                        errorCode
                );

                if (holder != null && holder.onRequestComplete != null) {
                    manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holder.key);
                    holder.caller.addAdRequest(new Runnable() {

                        @Override
                        public void run() {
                            holder.onRequestComplete.onStatusChanged(2);
                        }
                    });
                }
            } else {
                manager.getTestingHelper().test(
                        307,
                        manager,
                        null,
                        errorCode
                );
                manager.log().w("Fail to receive ad: Request queue for AdMarvel is Empty!!!, reason: " + errorCode);
            }

        }

        @Override
        public void onAdLeftApplication() {
            manager.getTestingHelper().test(
                    305,
                    "DoubleClickAd-onAdLeftApplication"
            );
            manager.log().i("onAdLeftApplication");
        }

        @Override
        public void onAdOpened() {

            // Reads manager.activity, the current screen set by setCurrentActivity, to log its
            // class name.
            manager.log().i("onAdmarvelActivityLaunched activity = " + manager.activity.getClass().getName());

            synchronized (manager) {
                // The ad is visible now, so the 45 s fallback close is no longer needed.
                manager.cancelAdditionalInterstitialTimer();
            }

            manager.getTestingHelper().test(
                    304,
                    manager.activity
            );

            manager.log().i("onAdOpened DoubliClick InterstitialAd");

        }

        @Override
        public void onAdLoaded() {
            // On load, it pops the oldest pending DOUBLE_CLICK holder and posts status 1. A 101
            // answer displays the ad now; any other answer drops the holder.
            InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.DOUBLE_CLICK);

            if (tempHolder != null && tempHolder instanceof DoubleClickInterstitialAdHolder) {
                final DoubleClickInterstitialAdHolder holder = (DoubleClickInterstitialAdHolder) tempHolder;

                holder.isRequestComplete = true;
                holder.isRequestSuccess = true;

                manager.log().i("Received ad:  name = " + holder.key + ", adUnitId" + holder.adUnitId);
                manager.getTestingHelper().test(
                        308,
                        holder
                );
                holder.caller.addAdRequest(

                        new Runnable() {

                            @Override
                            public void run() {
                                if (holder.onRequestComplete.onStatusChanged(1) == 101) {
                                    manager.getTestingHelper().test(
                                            310,
                                            holder.key,
                                            holder.caller,
                                            holder
                                    );
                                    manager.displayInterstitial(holder);
                                } else {
                                    manager.log().i("Ad was received but not displayed (maybe later?): " + holder.key);
                                }
                            }
                        }
                );
            } else {
                manager.getTestingHelper().test(
                        308,
                        this
                );
                manager.log().i("Received ad:  Request queue is Empty!!!");
            }

        }

        @Override
        public int getType() {
            return AdLibType.DOUBLE_CLICK;
        }

    }


    /**
     * Extends the Google AdListener type so that WideOrbitInterstitialAd can report through the
     * same callback names. Handling mirrors the DoubleClick listener, but with WIDE_ORBIT.
     */
    public class WideOrbitInterstitialListener extends AdListener implements AdInterstitialListener {

        private Context context;
        private InterstitialController manager;

        public WideOrbitInterstitialListener(Context context, InterstitialController manager) {
            this.context = context;
            this.manager = manager;
        }

        @Override
        public void onAdClosed() {
            final String reason = "Close listener";

            manager.getTestingHelper().test(
                    306
            );

            manager.log().i("onAdClosed");

            // Pops the oldest on-screen WIDE_ORBIT holder and sends its close status.
            manager.reportClosed(AdLibType.WIDE_ORBIT, reason, context);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // Load failure: the oldest pending WIDE_ORBIT holder is marked unsuccessful, and
            // status 2 is posted to its caller.
            InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.WIDE_ORBIT);

            if (tempHolder != null && tempHolder instanceof WideOrbitInterstitialAdHolder) {
                final WideOrbitInterstitialAdHolder holder = (WideOrbitInterstitialAdHolder) tempHolder;

                holder.isRequestComplete = true;
                holder.isRequestSuccess = false;

                manager.log().w("Fail to receive ad: name = " + holder.key + ", reason = " + errorCode);

                manager.getTestingHelper().test(
                        307,
                        manager,
                        holder,
                        errorCode
                );

                if (holder != null && holder.onRequestComplete != null) {
                    manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holder.key);
                    holder.caller.addAdRequest(new Runnable() {

                        @Override
                        public void run() {
                            holder.onRequestComplete.onStatusChanged(2);
                        }
                    });
                }
            } else {
                manager.getTestingHelper().test(
                        307,
                        manager,
                        null,
                        errorCode
                );
                manager.log().w("Fail to receive ad: Request queue for WideOrbit is Empty!!!, reason: " + errorCode);
            }

        }

        @Override
        public void onAdLeftApplication() {
            manager.getTestingHelper().test(
                    305,
                    "WideOrbitAd-onAdLeftApplication"
            );
            manager.log().i("onAdLeftApplication");
        }

        @Override
        public void onAdOpened() {

            manager.log().i("onWideOrbitActivityLaunched activity = " + manager.activity.getClass().getName());

            synchronized (manager) {
                // The ad has opened, so the fallback started by startAdditionalInterstitialTimer
                // is cancelled.
                manager.cancelAdditionalInterstitialTimer();
            }

            manager.getTestingHelper().test(
                    304,
                    manager.activity
            );

            manager.log().i("onAdOpened WideOrbit InterstitialAd");

        }

        @Override
        public void onAdLoaded() {

            // On load, it pops the oldest pending WIDE_ORBIT holder and posts status 1. Only a 101
            // answer leads to displayWideOrbitInterstitial.
            InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.WIDE_ORBIT);

            if (tempHolder != null && tempHolder instanceof WideOrbitInterstitialAdHolder) {
                final WideOrbitInterstitialAdHolder holder = (WideOrbitInterstitialAdHolder) tempHolder;

                holder.isRequestComplete = true;
                holder.isRequestSuccess = true;

                manager.log().i("Received ad:  name = " + holder.key);

                manager.getTestingHelper().test(
                        308,
                        holder
                );

                holder.caller.addAdRequest(

                        new Runnable() {

                            @Override
                            public void run() {
                                if (holder.onRequestComplete.onStatusChanged(1) == 101) {
                                    manager.getTestingHelper().test(
                                            310,
                                            holder.key,
                                            holder.caller,
                                            holder
                                    );
                                    manager.displayInterstitial(holder);
                                } else {
                                    manager.log().i("Ad was received but not displayed (maybe later?): " + holder.key);
                                }
                            }
                        }
                );
            } else {
                manager.getTestingHelper().test(
                        308,
                        this
                );
                manager.log().i("Received ad:  Request queue is Empty!!!");
            }

        }

        @Override
        public int getType() {
            return AdLibType.WIDE_ORBIT;
        }

    }

    /**
     * Arms a one-shot 45 s fallback, replacing any pending one. If no ad-opened callback cancels
     * it first, the task reads the last buffered logs and posts reportClosed(ANY) to the given
     * handler. It then uploads the logs when the station profile supplies a log URL.
     */
    public void startAdditionalInterstitialTimer(final Context context, final HandlerWrapper handler) {
        synchronized (this) {
            // Cancelling first keeps at most one fallback pending.
            cancelAdditionalInterstitialTimer();

            autoCloseTimer = new Timer();

            autoCloseTimer.schedule(
                    new TimerTask() {

                        @Override
                        public void run() {
                            Log.i(InterstitialController.class.getSimpleName(), "Run additonal autoCloseTimer");

                            String logUrl = null;
                            String logs = null;

                            try {
                                // Failures while collecting logs are caught, so the close report
                                // below still runs.
                                final com.axhive.logging.Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                                if (log != null && log instanceof SaveLastLogger) {
                                    logs = ((SaveLastLogger) log).getLastLogs();
                                }
                            } catch (Throwable e) {
                                logger.e("Get last logs from additional autoCloseTimer", e);
                            }

                            // reportClosed is posted to the handler rather than being called on
                            // the timer's background thread.
                            handler.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            reportClosed(AdLibType.ANY, "resune", context);
                                        }
                                    }
                            );

                            if (dataManager.getStationProfile() != null) {
                                logUrl = dataManager.getStationProfile().getAppLogUrl();
                            }

                            // The upload happens only when both the URL and the logs are
                            // non-empty. The logs are sent base64-encoded without line breaks,
                            // with log_type=app and the name "log_file". The result or failure is
                            // only logged.
                            if (!TextUtils.isEmpty(logUrl) && !TextUtils.isEmpty(logs)) {

                                ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                                params.add(new Pair<String, String>("log_type", "app"));

                                String base64Data = Base64.encodeToString(logs.getBytes(), Base64.NO_WRAP);
                                mirabexHttpUtils
                                        .uploadAudio(
                                                logUrl,
                                                params,
                                                base64Data,
                                                "log_file",
                                                handler,
                                                new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {

                                                    @Override
                                                    public void run() {
                                                        logger.i("Send logs result : ("
                                                                + getParam().getResultCode()
                                                                + ") "
                                                                + getParam().getResultDescription());
                                                    }
                                                },
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        logger.i("Fail to send last logs");
                                                    }
                                                }
                                        );
                            }
                        }
                    },
                    ADDITONAL_TIMER_DELAY
            );
        }
    }

    /**
     * Not synchronized itself. Inside this class, it is called under the controller lock, either
     * in startAdditionalInterstitialTimer or inside synchronized(manager) blocks.
     */
    public void cancelAdditionalInterstitialTimer() {
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        }
    }

    /**
     * Treats a return to the app as the end of the oldest on-screen ad of any library. One call
     * closes at most one holder.
     */
    public void resume(Context context) {
        reportClosed(AdLibType.ANY, "resume", context);
    }

    /**
     * Replaces the screen through which SDK loads and polled requests are posted. With null, new
     * loads are queued but not started.
     */
    public void setCurrentActivity(WithInterstitialRequest activity) {
        testingHelper.test(
                317,
                this.activity,
                activity
        );
        this.activity = activity;

    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public InterstitialPreferences prefs() {
        return interstitialPreferences;
    }

    public WithInterstitialRequest getActivity() {
        return activity;
    }

    /**
     * Starts a first-start poll only when no poll timer exists, so repeated calls keep the
     * countdown that is already running.
     */
    public void startPollIfNotRun() {
        testingHelper.test(
                325,
                pollTimer,
                pollState,
                pollDelay,
                false,
                true,
                prefs()
        );
        if (pollTimer == null) {
            startPollTimer(false, true);
        }
    }

    /**
     * Restarts the interstitial countdown. Any running poll is stopped first. The skip flag and
     * the first delay are then chosen from preferences, and a repeating 2 s timer counts the delay
     * down.
     */
    public void startPollTimer(final boolean startFromBackground, final boolean firstStartCall) {
        logger.i("Maybe start pooling? from background : " + startFromBackground + ", force : " + firstStartCall);
        testingHelper.test(
                324,
                pollTimer,
                pollState,
                pollDelay,
                startFromBackground,
                firstStartCall,
                prefs()
        );
        stopPollTimer();

        String description = "";

        final boolean afterBackgroundSkip = prefs().skipInterstitialAfterBackground().isIt();
        final boolean afterVideoSkip = prefs().skipInterstitialAfterVideo().isIt();
        final boolean wasShowVideo = prefs().showAdVideo().isIt();
        final boolean isInterstitialOnceDisplayed = prefs().adInterstitialOnceDisplayed().get();
        final boolean usePool;

        // A start from background uses the background-skip preference and the pool interval.
        // Otherwise, the first expiry is skipped only if a video was shown and the video-skip
        // preference is set.
        if (startFromBackground) {
            skipNextInterstitialCall = afterBackgroundSkip;
            usePool = true;
            description += "will " + (afterBackgroundSkip ? "skip" : "show") + " next Ad after background. ";
        } else {
            skipNextInterstitialCall = wasShowVideo && afterVideoSkip;
            description += wasShowVideo ? "Was video. " : "No video. ";
            description += afterVideoSkip ? "Skip first start. " : "Not first start - play";
            usePool = false;
        }

        // adInterstitialPool is used as milliseconds as read, while adInterstitialShowDelay is
        // multiplied by 1000. A show delay of 30 therefore gives 30000.
        if (firstStartCall || usePool) {
            pollDelay = prefs().adInterstitialPool().get();
        } else {
            pollDelay = prefs().adInterstitialShowDelay().get() * 1000;
        }

        // If the chosen delay is zero or negative and no interstitial has been requested yet, the
        // show delay is used instead, so that a first ad is still requested.
        if (pollDelay <= 0 && !isInterstitialOnceDisplayed) {
            pollDelay = prefs().adInterstitialShowDelay().get() * 1000;
        }

        testingHelper.test(
                326,
                pollState,
                pollDelay,
                startFromBackground,
                firstStartCall,
                prefs()
        );

        // A timer is skipped only when the delay is non-positive and an interstitial was already
        // requested once. Example: pool 0, show delay 0, never requested. pollDelay stays 0, the
        // timer starts, and the first tick at 2 s brings it to -2000 and requests at once.
        if (pollDelay > 0 || !isInterstitialOnceDisplayed) {

            description += usePool ? "Use poll = " : "Use delay =";
            description += pollDelay;
            logger.i("Timer: Start autoCloseTimer For : " + description);

            pollState = POLL_WAIT_AND_REQUEST;

            testingHelper.test(
                    327,
                    pollState,
                    pollDelay,
                    startFromBackground,
                    firstStartCall,
                    prefs()
            );

            // Tick period in milliseconds; it is also the amount subtracted from pollDelay on each
            // tick.
            final int POLL_TIMER_TIME = 2 * 1000;

            pollTimer = new Timer("InterstitialPollTimer");
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer's own background thread, not on the thread that called
                    // startPollTimer.
                    switch (pollState) {
                        // Entered after each expiry. A positive pool interval restarts the
                        // countdown with that value; otherwise the poll stops until startPollTimer
                        // runs again.
                        case POLL_NOT_STARTED:
                            logger.i("Start pooling");
                            long pool = prefs().adInterstitialPool().get();
                            if (pool <= 0) {
                                testingHelper.test(
                                        328,
                                        pool,
                                        pollState,
                                        pollDelay,
                                        prefs()
                                );
                                stopPollTimer();
                            } else {
                                pollState = POLL_WAIT_AND_REQUEST;
                                pollDelay = pool;
                                testingHelper.test(
                                        328,
                                        pool,
                                        pollState,
                                        pollDelay,
                                        prefs()
                                );
                            }
                            break;

                        case POLL_WAIT_AND_REQUEST:

                            // Example: a pollDelay of 10000 becomes 8000, 6000, 4000, 2000, 0. The
                            // fifth tick, 10 s after start, passes the threshold below.
                            pollDelay -= POLL_TIMER_TIME;

                            logger.i("Timer: " + pollDelay + " before call!");
                            testingHelper.test(
                                    328,
                                    pollState,
                                    pollDelay,
                                    prefs()
                            );
                            // A threshold of 500 instead of 0 lets a remainder smaller than one
                            // tick, such as 400, fire on this tick.
                            if (pollDelay <= 500) {

                                boolean skipCall = false;
                                final boolean wasSkipNextCall = skipNextInterstitialCall;

                                // The skip flag is consumed once. An alarm start also suppresses
                                // the request, but leaves the flag untouched.
                                if (skipNextInterstitialCall) {
                                    skipNextInterstitialCall = false;
                                    logger.i("Timer: skip interstitial calling!");
                                    skipCall = true;
                                }

                                if (stateController.isStartedForAlarm()) {
                                    logger.i("Timer: skip next interstitial, beacuse : alarm.");
                                    skipCall = true;
                                }

                                testingHelper.test(
                                        329,
                                        pollState,
                                        0,
                                        pollDelay,
                                        prefs(),
                                        skipCall,
                                        wasSkipNextCall,
                                        stateController.isStartedForAlarm()
                                );

                                if (!skipCall) {
                                    logger.i("Timer: Time  to CALL Interstitial!!!");
                                    requestAdInterstitial(null, "InterstitialController, by polling");
                                }

                                // The state always returns to NOT_STARTED, so the next tick
                                // decides whether polling continues.
                                pollState = POLL_NOT_STARTED;
                            }
                            break;

                        default:
                            break;
                    }

                }

            };
            // The first tick comes after 2 s, then one every 2 s until stopPollTimer cancels the
            // timer.
            pollTimer.schedule(timerTask, POLL_TIMER_TIME, POLL_TIMER_TIME);
        }
    }

    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    /**
     * Marks that an interstitial has been requested, which changes how startPollTimer picks its
     * delay. It then asks the current activity to request one; the poll always passes a null
     * adSync.
     */
    private void requestAdInterstitial(final String adSync, final String tag) {
        prefs().adInterstitialOnceDisplayed().set(true);
        testingHelper.test(
                330,
                activity,
                prefs()
        );
        if (activity != null) {
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    activity.requestAdInterstitial(adSync, tag);
                }
            });
        }
    }

    /**
     * Cancels the timer and resets pollState to NOT_STARTED, even when no timer existed.
     */
    public void stopPollTimer() {
        testingHelper.test(
                323,
                pollTimer,
                pollState,
                0
        );
        if (pollTimer != null) {
            logger.i("Timer : Pool autoCloseTimer was stopped.");
            pollTimer.cancel();
            pollTimer = null;
        }
        pollState = POLL_NOT_STARTED;
    }

    /**
     * Stops polling in every case. The queues are cleared and initialized is reset only if
     * initialize had run, so a later stage 2 or 3 call sets everything up again.
     */
    @Override
    public synchronized void dispose() {
        testingHelper.test(
                318,
                initialized
        );
        stopPollTimer();
        if (initialized) {
            intersititalRequestQueue.clear();
            intersititalCloseQueue.clear();
            initialized = false;
        }
    }

    /**
     * The reason parameter is an AdLibType id, where ANY closes the oldest on-screen ad, and
     * closeType is text used only in the log. When a holder is found, the global showing-ad flag
     * is cleared so new requests are allowed, and the caller is notified. With no holder, nothing
     * changes.
     */
    public void reportClosed(final int reason, String closeType, final Context context) {

        final InterstitialAdHolder holder = popCloseRequestForLibrary(reason);

        if (holder != null) {
            logger.i("Close (" + closeType + ") name : " + holder.key);
        } else {
            logger.i("Close (" + closeType + "), but there is no ads.");
        }

        if (holder != null) {
            MirabexAppUtils.setShowingAd(false, context);
            logger.i("Close (" + closeType + "): do on ad closed.");
            holder.caller.addAdRequest(new Runnable() {

                @Override
                public void run() {
                    // A key containing "interstitial", such as "main_interstitial", gets status
                    // 10. Any other key, such as "main_video", gets 6. The match is
                    // case-sensitive.
                    if (holder.key.contains("interstitial")) {
                        holder.onRequestComplete.onStatusChanged(10);
                    } else {
                        holder.onRequestComplete.onStatusChanged(6);
                    }


                }
            });
        }
    }

    /**
     * Shows a received AdMarvel ad on the caller's activity. Only a true result from
     * displayInterstitial sets the showing flag and moves the holder to the close queue before
     * status 5. An unavailable or refused ad gets status 4 and is dropped.
     */
    private void displayAdMarvelInterstitial(AdMarvelInterstitialAdHolder holder) {
        if (holder.interstitial.isInterstitialAdAvailable()) {
            logger.i("Try to show interstitial for :" + holder.key + ", key : "
                    + holder.adKey + ", adNetwork : " + holder.adNetwork + ", ad : " + holder.ad);
            testingHelper.test(
                    311,
                    holder.key,
                    activity,
                    holder
            );
            boolean displayResult = holder.interstitial.displayInterstitial(holder.caller.asActivity(), holder.adNetwork, holder.ad);

            if (displayResult) {
                logger.i("Interstitial should be displayed : " + holder.key);
                MirabexAppUtils.setShowingAd(true, holder.caller.asActivity().getApplicationContext());
                synchronized (this) {
                    intersititalCloseQueue.add(holder);
                }
                holder.onRequestComplete.onStatusChanged(5);
            } else {
                logger.w("Interstitial does not displayed, for : " + holder.key);
                holder.onRequestComplete.onStatusChanged(4);
            }
        } else {
            logger.w("fail to display, interstitial is not available for name : " + holder.key);
            holder.onRequestComplete.onStatusChanged(4);
        }
    }

    /**
     * Valid only for preroll holders, whose interstitial is set. show() returns no result, so a
     * loaded ad is treated as shown: the flag is set, the holder is queued for close and status 5
     * is sent. An unloaded ad gets status 4.
     */
    private void displayDoubleClickInterstitial(DoubleClickInterstitialAdHolder holder) {
        if (holder.interstitial.isLoaded()) {

            logger.i("Try to show DoubleClick interstitial for :" + holder.key + ", ad unit id: " + holder.adUnitId);
            testingHelper.test(
                    311,
                    holder.key,
                    activity,
                    holder
            );
            holder.interstitial.show();

            logger.i("Interstitial should be displayed : " + holder.key);
            MirabexAppUtils.setShowingAd(true, holder.caller.asActivity().getApplicationContext());
            synchronized (this) {
                intersititalCloseQueue.add(holder);
            }
            holder.onRequestComplete.onStatusChanged(5);
        } else {
            logger.w("fail to display, DoubleClick interstitial is not loaded, for name : " + holder.key);
            holder.onRequestComplete.onStatusChanged(4);
        }
    }

    /**
     * Unlike the other display methods, status 5 or 4 is sent only when the video activity
     * broadcasts its stop action, based on its "displayed" extra. By then, the holder is already
     * in the close queue.
     */
    private void displayWideOrbitInterstitial(final WideOrbitInterstitialAdHolder holder) {

        if (holder.interstitial.isAdLoaded()) {

            logger.i("Try to show WideOrbit interstitial for :" + holder.key);
            holder.interstitial.show();

            logger.i("Interstitial should be displayed : " + holder.key);
            MirabexAppUtils.setShowingAd(true, holder.caller.asActivity().getApplicationContext());
            synchronized (this) {
                intersititalCloseQueue.add(holder);
            }

            BroadcastReceiver brCloseAd = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final boolean displayed = intent.getBooleanExtra("displayed", false);
                    // The receiver unregisters on its first delivery, so each display waits for
                    // exactly one stop broadcast.
                    appContext.unregisterReceiver(this);
                    if (displayed) {
                        holder.onRequestComplete.onStatusChanged(5);
                    } else {
                        holder.onRequestComplete.onStatusChanged(4);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mirabex.WSOXFM.VideoActivity.StopAction");

            registerAppReceiver(appContext, brCloseAd, intentFilter);
        } else {
            logger.w("fail to display, interstitial is not loaded, for name : " + holder.key);
            holder.onRequestComplete.onStatusChanged(4);
        }
    }

    /**
     * Dispatches on adLibType. CHOCOLATE and any other id fall through with no action and no
     * status; Chocolate ads are marked shown by their broadcast receiver instead.
     */
    public void displayInterstitial(final InterstitialAdHolder extHolder) {
        switch (extHolder.adLibType) {
            case AdLibType.AD_MARVEL:
                displayAdMarvelInterstitial((AdMarvelInterstitialAdHolder) extHolder);
                break;
            case AdLibType.DOUBLE_CLICK:
                displayDoubleClickInterstitial((DoubleClickInterstitialAdHolder) extHolder);
                break;
            case AdLibType.WIDE_ORBIT:
                displayWideOrbitInterstitial((WideOrbitInterstitialAdHolder) extHolder);
                break;
        }
    }

    /**
     * Drops pending and on-screen holders. Later callbacks for them find nothing and only log, and
     * the showing-ad flag is not reset here.
     */
    public void clearRequestsQueue() {
        synchronized (this) {
            intersititalRequestQueue.clear();
            intersititalCloseQueue.clear();
        }
    }

    /**
     * A provider index of -1 means no provider has been tried yet. The key is built from the
     * activity class and the place name, and the ad type is looked up by name in the ad master
     * config.
     */
    public AdManager.AdInterstitialPlace createAdInterstitialPlace(String adPlaceName, String adType, WithInterstitialRequest activity) {
        AdManager.AdInterstitialPlace place = new AdManager.AdInterstitialPlace();
        place.setProviderIndex(-1);
        place.setCurrentProvider(null);
        place.setActivity(activity);
        place.setKey(AdBannerRequestController.placeKeyFrom(activity.getClass(), adPlaceName));
        place.setAdTypeName(adType);
        place.setAdType(adManager.getAdMaster().byName(adType));
        return place;
    }

    /**
     * Advances the place to its next provider and starts a request with it; each call tries
     * exactly one provider. Example with providers [admarvel, google]: the first call moves the
     * index from -1 to 0 (AdMarvel), and after a failure the next call moves it to 1 (Google). A
     * third call finds 2 >= 2, sets the index back to -1 and reports status 9, so the following
     * call starts over at 0.
     */
    public void createInterstitial(final AdManager.AdInterstitialPlace place, final AdStatusListener onRequestComplete) {
        // Only MainActivity hosts ads; any other activity gets status 9 at once.
        if (place.getActivity().asActivity() instanceof MainActivity) {
            if (adManager
                    .getAdMaster() != null) {
                if (place != null && place.getAdType() != null && place.getAdType().hasProviders()) {

                    int nextProviderIndex = (place.getProviderIndex() < 0) ? 0 : place.getProviderIndex() + 1;

                    AdMaster.AdProvider currentProvider = null;

                    if (nextProviderIndex >= place.getAdType().getProviders().size()) {
                        // No more providers -> exit
                        nextProviderIndex = -1;

                        onRequestComplete.onStatusChanged(9);
                    } else {
                        // Take the next provider
                        currentProvider = (AdMaster.AdProvider) place.getAdType().getProviders().get(nextProviderIndex);
                    }

                    place.setProviderIndex(nextProviderIndex);
                    place.setCurrentProvider(currentProvider);

                    if (currentProvider != null) {
                        // Provider names are matched case-insensitively against the
                        // AdLibType.NAME_ constants, in order: AdMarvel, DoubleClick, WideOrbit,
                        // then Chocolate.
                        if (AdLibType.NAME_AD_MARVEL.equalsIgnoreCase(currentProvider.getName())) {

                            String partnerId = currentProvider.getParams().optString("partner_id");
                            String siteId = currentProvider.getParams().optString("site_id");

                            final HashMap<String, Object> params = MirabexAppUtils.createMapFromAdParameters(currentProvider.getParams()
                                    .optString("ad_parameters"));

                            // Create new interstitial request
                            createAdMarvelInterstitial(place.getKey(), place.getActivity(), params, partnerId, siteId, onRequestComplete);
                        } else if (InterstitialController.AdLibType.NAME_DOUBLE_CLICK.equalsIgnoreCase(currentProvider.getName())) {
                            String interstitialId = currentProvider.getParams().optString("interstitial_id");
                            // Places of type "video" use the direct Publisher preroll request. All
                            // others go through DoubleClickAdInterstitialActivity, with the
                            // interstitial sizes taken from the provider params.
                            if (place.getAdTypeName().equals("video")) {
                                createDoubleClickAdVideoPreroll(place.getKey(), place.getActivity(), interstitialId,
                                        DoubleClickUtils.filterOutParams(currentProvider.getParams(), "interstitial_id"),
                                        onRequestComplete);
                            } else {
                                createDoubleClickAdInterstitial(place.getKey(), place.getActivity(), interstitialId,
                                        DoubleClickUtils.filterOutParams(currentProvider.getParams(), "interstitial_id"),
                                        DoubleClickUtils.getInterstitialSizes(currentProvider.getParams()),
                                        onRequestComplete);
                            }

                        } else if (InterstitialController.AdLibType.NAME_WIDE_ORBIT.equalsIgnoreCase(currentProvider.getName())) {
                            String sid = currentProvider.getParams().optString("sid");
                            String source = currentProvider.getParams().optString("source");
                            createWideOrbitInterstitial(place.getKey(), place.getActivity(), sid, source, onRequestComplete);
                        } else if (AdLibType.NAME_CHOCOLATE.equalsIgnoreCase(currentProvider.getName())) {
                            String chocolateApiKey = currentProvider.getParams().optString("api_key");
                            createChocolateInterstitial(place.getKey(), place.getActivity(), chocolateApiKey, onRequestComplete);
                        } else {
                            // If there is unsupported type - skip
                            place.getAdType().getProviders().remove(currentProvider);
                            // The unknown provider is removed from the place's shared provider
                            // list, and status 2 lets the caller move on.
                            onRequestComplete.onStatusChanged(2);
                        }
                    }

                } else {
                    // No ad type, or a type with no providers: status 9 tells the caller there is
                    // nothing to try.
                    LogFactory.get().e("Create interstitial fail, problems with place=" + place);
                    onRequestComplete.onStatusChanged(9);
                }
            } else {
                LogFactory.get().e("Create interstitial fail, adMaster is null" + place);
                onRequestComplete.onStatusChanged(9);
            }
        } else {
            LogFactory.i("Ads enabled only on MainActivity");
            onRequestComplete.onStatusChanged(9);
        }
    }

    /**
     * Receives Chocolate events relayed as "tunekast5.preroll.BroadcastAction" broadcasts, each
     * with a methodType extra. The extra is first mapped to an action number; unknown names leave
     * -1 and are ignored.
     */
    public class ChocolateInterstitialBroadcast extends BroadcastReceiver {

        private Context context;
        private InterstitialController manager;

        public ChocolateInterstitialBroadcast(Context context, InterstitialController manager) {
            this.context = context;
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("tunekast5.preroll.BroadcastAction")) {

                String methodType = intent.getStringExtra("methodType");
                if (methodType == null) {
                    return;
                }

                int action = -1;

                switch (methodType) {
                    case "onAdLoaded":
                        action = 0;
                        break;
                    case "onAdCompleted":
                        action = 1;
                        break;
                    case "onAdFailed":
                        action = 2;
                        break;
                    case "onAdShown":
                        action = 3;
                        break;
                    case "onAdClicked":
                        action = 4;
                        break;
                    case "onAdShownError":
                        action = 5;
                        break;
                }

                switch (action) {
                    // A Chocolate load is treated as the ad being shown. The holder goes straight
                    // to the close queue with status 5, skipping the status 1 / 101 step used by
                    // the other libraries.
                    case 0:
                        manager.log().i("onAdLoaded");

                        InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.CHOCOLATE);
                        if (tempHolder != null && tempHolder instanceof ChocolateInterstitialAdHolder) {
                            final ChocolateInterstitialAdHolder holder = (ChocolateInterstitialAdHolder) tempHolder;

                            tempHolder.isRequestComplete = true;
                            tempHolder.isRequestSuccess = true;

                            manager.log().i("Received ad:  name = " + holder.key);

                            MirabexAppUtils.setShowingAd(true, tempHolder.caller.asActivity().getApplicationContext());
                            synchronized (this) {
                                intersititalCloseQueue.add(tempHolder);
                            }
                            tempHolder.onRequestComplete.onStatusChanged(5);
                        } else {
                            manager.getTestingHelper().test(
                                    308,
                                    this
                            );
                            manager.log().i("Received ad:  Request queue is Empty!!!");
                        }

                        break;
                    // Completion unregisters this receiver and closes the oldest on-screen
                    // CHOCOLATE holder.
                    case 1:
                        manager.getTestingHelper().test(
                                306
                        );

                        manager.log().i("onAdComplete");

                        context.unregisterReceiver(this);

                        synchronized (manager) {
                            manager.reportClosed(AdLibType.CHOCOLATE, "Complete listener", context);
                        }
                        break;
                    // Failure unregisters this receiver, marks the oldest pending CHOCOLATE
                    // request unsuccessful and posts status 2 to its caller.
                    case 2:
                        manager.log().i("onAdFailed");

                        context.unregisterReceiver(this);

                        InterstitialAdHolder tempHolderFailed = manager.popInterstitalRequestForLibrary(AdLibType.CHOCOLATE);

                        if (tempHolderFailed != null && tempHolderFailed instanceof ChocolateInterstitialAdHolder) {
                            final ChocolateInterstitialAdHolder holderFailed = (ChocolateInterstitialAdHolder) tempHolderFailed;

                            tempHolderFailed.isRequestComplete = true;
                            tempHolderFailed.isRequestSuccess = false;

                            manager.log().w("Fail to receive ad: name = " + holderFailed.key);

                            manager.getTestingHelper().test(
                                    307,
                                    manager,
                                    holderFailed
                            );

                            if (holderFailed != null && holderFailed.onRequestComplete != null) {
                                manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holderFailed.key);
                                holderFailed.caller.addAdRequest(new Runnable() {

                                    @Override
                                    public void run() {
                                        holderFailed.onRequestComplete.onStatusChanged(2);
                                    }
                                });
                            }
                        } else {
                            manager.getTestingHelper().test(
                                    307,
                                    manager,
                                    null
                            );
                            manager.log().w("Fail to receive ad: Request queue for Chocolate is Empty!!!");
                        }

                        break;
                    // Shown: cancels the 45 s fallback. Here, activity is the controller's current
                    // screen.
                    case 3:
                        manager.log().i("onChocolateActivityLaunched activity = " + activity.getClass().getName());

                        synchronized (manager) {
                            manager.cancelAdditionalInterstitialTimer();
                        }

                        manager.getTestingHelper().test(
                                304,
                                activity
                        );

                        manager.log().i("onAdOpened Chocolate InterstitialAd");

                        break;
                    // Clicks and display errors are only logged; no status is sent and neither
                    // queue changes.
                    case 4:
                        manager.log().i("onClickInterstitialAdClicked");

                        break;
                    case 5:
                        manager.log().i("onAdShownError");

                        break;
                }
            }
        }
    }

    /**
     * Completes requests made by createDoubleClickAdInterstitial, keyed by the
     * "doubleClickBroadcastMethodType" extra. The receiver stays registered after a successful
     * load so that it also gets the close event; failure and close unregister it.
     */
    public class DoubleClickInterstitialBroadcast extends BroadcastReceiver {

        private Context context;
        private InterstitialController manager;

        public DoubleClickInterstitialBroadcast(Context context, InterstitialController manager) {
            this.context = context;
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("doubleClickBroadcastAction")) {

                String methodType = intent.getStringExtra("doubleClickBroadcastMethodType");
                if (methodType == null) {
                    return;
                }

                int action = -1;

                switch (methodType) {
                    case "doubleClickOnReceiveAd":
                        action = 0;
                        break;
                    case "doubleClickOnFailToReceiveAd":
                        action = 1;
                        break;
                    case "doubleClickOnCloseAd":
                        action = 2;
                        break;
                }

                switch (action) {
                    // A load from DoubleClickAdInterstitialActivity counts as shown. The showing
                    // flag is set, the holder is moved to the close queue and status 5 is sent
                    // directly.
                    case 0:
                        manager.log().i("onAdLoaded");

                        InterstitialAdHolder tempHolder = manager.popInterstitalRequestForLibrary(AdLibType.DOUBLE_CLICK);
                        if (tempHolder != null && tempHolder instanceof DoubleClickInterstitialAdHolder) {
                            final DoubleClickInterstitialAdHolder holder = (DoubleClickInterstitialAdHolder) tempHolder;

                            tempHolder.isRequestComplete = true;
                            tempHolder.isRequestSuccess = true;

                            manager.log().i("Received ad:  name = " + holder.key);

                            MirabexAppUtils.setShowingAd(true, tempHolder.caller.asActivity().getApplicationContext());
                            synchronized (this) {
                                intersititalCloseQueue.add(tempHolder);
                            }
                            tempHolder.onRequestComplete.onStatusChanged(5);
                        } else {
                            manager.getTestingHelper().test(
                                    308,
                                    this
                            );
                            manager.log().i("Received ad:  Request queue is Empty!!!");
                        }

                        break;
                    // Failure unregisters the receiver, marks the oldest pending DOUBLE_CLICK
                    // request unsuccessful and posts status 2 to its caller.
                    case 1:
                        manager.log().i("onAdFailed");

                        context.unregisterReceiver(this);

                        InterstitialAdHolder tempHolderFailed = manager.popInterstitalRequestForLibrary(AdLibType.DOUBLE_CLICK);

                        if (tempHolderFailed != null && tempHolderFailed instanceof DoubleClickInterstitialAdHolder) {
                            final DoubleClickInterstitialAdHolder holderFailed = (DoubleClickInterstitialAdHolder) tempHolderFailed;

                            holderFailed.isRequestComplete = true;
                            holderFailed.isRequestSuccess = false;

                            manager.log().w("Fail to receive ad: name = " + holderFailed.key);

                            manager.getTestingHelper().test(
                                    307,
                                    manager,
                                    holderFailed
                            );

                            if (holderFailed.onRequestComplete != null) {
                                manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holderFailed.key);
                                holderFailed.caller.addAdRequest(new Runnable() {

                                    @Override
                                    public void run() {
                                        holderFailed.onRequestComplete.onStatusChanged(2);
                                    }
                                });
                            }
                        } else {
                            manager.getTestingHelper().test(
                                    307,
                                    manager,
                                    null
                            );
                            manager.log().w("Fail to receive ad: Request queue for Chocolate is Empty!!!");
                        }

                        break;
                    // Close unregisters the receiver and pops the oldest on-screen DOUBLE_CLICK
                    // holder through reportClosed.
                    case 2:
                        manager.getTestingHelper().test(
                                306
                        );

                        manager.log().i("onAdComplete");

                        context.unregisterReceiver(this);

                        synchronized (manager) {
                            manager.reportClosed(AdLibType.DOUBLE_CLICK, "Complete listener", context);
                        }
                        break;
                }
            }
        }
    }

}
