/*
 * Runs banner and video-interstitial ads for a screen across the activity lifecycle. Subclasses
 * supply the banner through getAdView, getAdBannerContainer and createAdBannerProperties; the
 * defaults return null, which turns the banner logic off. While the screen is resumed, a
 * java.util.Timer and ad-metadata events call createAndRequestAdBanner, and that method moves onto
 * the UI thread before it asks AdBannerRequestController for a banner. Ad work given to
 * addAdRequest runs at once while the activity is active; otherwise it is queued until onResume,
 * and the active flag and the queue are guarded by the lock on this. Interstitial status callbacks
 * come into onAdRequestStatusChanged, which updates the video-ad flags, retries failed requests
 * and restarts radio playback.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdActivity extends BaseActivity implements WithInterstitialRequest {
    public static final int START_VIDEO_AD_DELAY = 2000; // 2 sec

    public static final int SHOW_RESUME_SPLASH_TIME = 3000; // 3 sec
    /**
     * Delay before the first banner refresh after onResume, in milliseconds; later refreshes use
     * the ad type's poll_time.
     */
    public static final int REQUEST_BANNER_ON_RESUME_DELAY = 5000; //5 sec
    public static final String SHARED_LAST_CALLED_INTERSTITIAL_TIMER_FLAG = "LAST_CALLED_INTERSTITIAL_TIMER_FLAG";

    /**
     * Values returned by getPlayingState.
     */
    public static final int IS_RADIO_PLAY = 0;
    public static final int IS_EPISODE_PLAY = 1;
    public static final int IS_STOPPED_PLAY = 2;

    @Inject
    protected AdBannerRequestController adBannerRequestController;

    @Inject
    protected AdSyncController adSyncController;

    @Inject
    protected UiCalculations uiCalculations;

    /**
     * Created in onCreate, so it is null before that; adMetadataReceiver and the banner callbacks
     * log through it.
     */
    protected AdLoggerHelper logger;
    /**
     * Holds at most one running refresh timer, because startAdBannerTimer cancels the old one
     * before it creates another; null while no refresh is scheduled.
     */
    protected Timer adBannerTimer = null;

    /**
     * True from checkAndExecuteAdRequests in onResume until onPause; read and written only inside
     * synchronized(this).
     */
    protected boolean active;
    /**
     * Runnables from addAdRequest that arrived while the activity was inactive; onResume posts
     * them in insertion order, and onDestroy drops them.
     */
    protected ArrayList<Runnable> adRequests = new ArrayList<>();
    /**
     * Filled lazily by getAdBannerProperties(true). A null result is not kept, so with the default
     * createAdBannerProperties it is rebuilt on every call.
     */
    protected AdRequestProperties requestPropertiesCache;
    /**
     * Each metadata event restarts the banner timer with zero delay: one banner request goes out
     * at once, and the rest follow at poll_time intervals. Nothing happens when the subclass has
     * no ad view.
     */
    protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            String sid = adSyncController.getAdSync();
            logger.i(getMyName() + ", AdSync: for metadata=" + sid);
            if (getAdView() != null) {
                startAdBannerTimer(0);
            }
        }
    };
    /**
     * Kept in a field so that every interstitial request and retry passes the same listener
     * instance to interstitialController.
     */
    private AdStatusListener onAdRequestStatusChangedListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int state, Object... data) {
            return onAdRequestStatusChanged(state, data);
        }
    };
    private AdManager.AdInterstitialPlace interstitialPlace;
    private AdManager.AdInterstitialPlace adVideoPlace;
    /**
     * These four flags are shared by the status callbacks and clearAdAudioWasPlayed, and are
     * written only while holding the lock on this.
     */
    private boolean videoAdCalled;
    private boolean videoAdPrepared;
    private boolean videoAdPrepareResult;
    private boolean resumeSplashClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any receiver or callback is registered, since they all log through this
        // logger.
        logger = new AdLoggerHelper(this.getClass());
        adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);
        adSyncController.registerCommercialMetadataReceiverForActivity(broadcastGroupAdapter);
        // Also repeated in onResume, so the controller points at whichever activity was resumed
        // most recently.
        interstitialController.setCurrentActivity(this);
    }

    @Override
    protected void onLoad() {
        stateController.load();
        // The return value is discarded; the call is made only for its effect on the stored
        // go-background time, which onPause writes through saveGoBackgroundTime.
        interstitialController.prefs().getGoBackgroundTimeAndRemove();

        // Posted to the handler so that startSession runs after onLoad has returned, not during
        // it.
        handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                startSession();
            }
        });

    }

    @Override
    protected void onRestore() {
        stateController.load();
        ObjectManagerHelper.Builder.create(this, objectManager, 2)
                .setStorageDAO(storageDAO)
                .prepareAll();
    }

    @Override
    protected void onSave() {
        stateController.save();
    }

    @Override
    public void onGoBackground() {
        super.onGoBackground();

        // start session stop timer
        createStopSessionTimer();

        testingHelper.test(400, this);
    }

    protected AdMetadataReceiver getAdMetadataReceiver() {
        return adMetadataReceiver;
    }

    public void requestAdInterstitial(final String placeKey, final String activityName) {
        // A new place is made on each call and stored, so the retries in onAdRequestStatusChanged
        // ask again at the place that was requested last.
        interstitialPlace = interstitialController.createAdInterstitialPlace("interstitial", "interstitial", this);
        interstitialController.createInterstitial(interstitialPlace, onAdRequestStatusChangedListener);
    }

    /**
     * getAdView is called only for its side effect of building the view, and only when a container
     * exists.
     */
    protected void initializeAdBanner() {
        if (getAdBannerContainer() != null) {
            getAdView();
        }
    }

    /**
     * Only delegates to getOnReceiveAdRunnable, so both runnables share the success path unless a
     * subclass overrides one of them.
     */
    protected Runnable getOnReceiveTritonAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                getOnReceiveAdRunnable().run();
            }
        };
    }


    protected Runnable getOnReceiveAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The success callback may arrive on another thread, and view visibility must
                // change on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getAdBannerContainer() != null) {
                            getAdBannerContainer().setVisibility(View.VISIBLE);
                            logger.i("ADM: Request for ad banner succeeded. Showing.");
                        }
                    }
                });
            }
        };
    }

    protected Runnable getOnFailReceiveAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // With recreate false the place keeps its current provider, so
                // createBannerForPlace continues from it; the log calls this switching to the next
                // provider.
                createAndRequestAdBanner("onFail", false);
            }
        };
    }


    protected Object getAdBannerListener() {
        // Requires a non-null getAdView(). Both callbacks are wrapped in HandlerPostRunnable, so
        // they are posted to handlerWrapper instead of running inside the SDK callback.
        return adBannerRequestController.createListener(getAdView().getPlace(),
                // for success
                new HandlerPostRunnable(getOnReceiveAdRunnable()),
                // for failure
                new HandlerPostRunnable(getOnFailReceiveAdRunnable()));
    }

    protected AdRequestProperties createAdBannerProperties() {
        return null;
    }

    /**
     * fromCache true returns the properties built once and then shared; false builds a new object
     * on every call.
     */
    private AdRequestProperties getAdBannerProperties(boolean fromCache) {
        if (fromCache) {
            if (requestPropertiesCache == null) {
                requestPropertiesCache = createAdBannerProperties();
            }
            return requestPropertiesCache;
        } else {
            return createAdBannerProperties();
        }
    }

    protected AdManager.AdBannerPlace getAdPlace() {
        AdBannerRequestController.AdBannerWrapper bw = getAdView();
        // View is not created
        if (bw == null) {
            return null;
        }

        return bw.getPlace();
    }

    /**
     * Called from the timer thread, from the failure callback and from metadata events, so all
     * work is moved onto the UI thread. Example: the timer passes recreate true, so the current
     * provider is cleared and provider selection starts over; the failure path passes false. The
     * place keyed "doubleclickadinterstitialactivity_block" never gets a banner.
     */
    protected void createAndRequestAdBanner(final String from, final boolean recreate) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean error = true;
                AdManager.AdBannerPlace p = getAdPlace();
                if (p != null && !p.getKey().equals("doubleclickadinterstitialactivity_block")) {
                    if (recreate) {
                        p.clearCurrentProvider();
                    } else {
                        logger.i("ADM: Request for ad banner failed. Switching to next ad provider.");
                    }
                    boolean created = adBannerRequestController.createBannerForPlace(p);
                    if (created) {
                        String logMessage = "requestBanner for:" + getMyName() + ", from : banner " + from + " from/" + p.getKey();
                        adBannerRequestController.createAdBannerRequest(p, getAdBannerListener());
                        error = false;

                    }
                }
                // error is still true when there is no place, when the place is the excluded key,
                // or when createBannerForPlace returned false.
                if (error) {
                    logger.i("ADM: Request for ad banner failed. No more ad providers.");
                    ViewGroup viewGroup = getAdBannerContainer();
                }

            }
        });

    }



    /**
     * Example: with poll_time 30 and initialDelay 5000, the first request goes out after 5 s and
     * then one every 30000 ms. A missing, zero or negative poll_time means no timer runs.
     * TimerTask runs on the Timer's own thread.
     */
    protected void startAdBannerTimer(long initialDelay) {

        // stop first
        stopAdBannerTimer();

        AdManager.AdBannerPlace place = getAdPlace();
        if (place == null || place.getAdType() == null) {
            LogFactory.get().w(this.getClass(), "Fail to start banner timer, no ad place or ad type");
            return;
        }

        // optInt returns -1 when the key is absent or not numeric, and the pollTime > 0 check then
        // turns refresh off.
        int pollTime = place.getAdType().getData().optInt("poll_time", -1);

        if (pollTime > 0) {
            adBannerTimer = new Timer(this.getClass().getSimpleName() + "_AdBannerTimer");
            adBannerTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    createAndRequestAdBanner("timer", true);
                }

            }, initialDelay, pollTime * 1000L);
        } else {
            LogFactory.get().w(this.getClass(), "Fail to start banner timer, no or invalid poll_time for type=" + place);
        }
    }

    protected void stopAdBannerTimer() {
        // clear timer if exist
        if (adBannerTimer != null) {
            adBannerTimer.cancel();
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
            // the next start creates a new one.
            adBannerTimer = null;
        }
    }

    /**
     * Returns all four video-ad flags to false under the same lock that the status callbacks use.
     */
    private synchronized void clearAdAudioWasPlayed() {
        videoAdPrepared = false;
        videoAdPrepareResult = false;
        resumeSplashClosed = false;
        videoAdCalled = false;
    }


    @Override
    public void onGoForaground() {
        boolean isNeedRestart = isNeedToRestartApp();

        if (!isNeedRestart) {
            testingHelper.test(401, this);

            // start session stop timer
            createStopSessionTimer();

            // The ad-video check waits until the audio service reports it is ready, and then runs
            // through handlerWrapper.
            audioServiceController.isReadyAsync(new Runnable() {
                @Override
                public void run() {
                    checkAdVideoAfterBackground();
                }
            }, handlerWrapper);
        }
    }


    private void showResumeSplash() {
        Intent intent = new Intent();
        intent.setClass(this, ResumeSplashActivity.class);
        intent.setPackage(this.getPackageName());
        // Explicit class and package; the result arrives with request code 111.
        startActivityForResult(intent, 111);
    }

    protected String getMyName() {
        return getClass().getSimpleName();
    }

    /**
     * Raw service state 3 or 0 counts as stopped before anything else is checked. Otherwise, a
     * running radio wins over a running episode; for example, radio not stopped gives
     * IS_RADIO_PLAY even if an episode is also active.
     */
    private int getPlayingState() {
        int state = IS_RADIO_PLAY;
        if (audioServiceController.getRawAudioServiceState() == 3
                || audioServiceController.getRawAudioServiceState() == 0) {
            state = IS_STOPPED_PLAY;
        } else if (!audioServiceController.isRadioStopped()) {
            state = IS_RADIO_PLAY;
        } else if (!audioServiceController.isEpisodeStopped()) {
            state = IS_EPISODE_PLAY;
        } else {
            state = IS_STOPPED_PLAY;
        }

        return state;
    }

    /**
     * Returns 101 only for state 1 and 100 for every other state. States 2 and 4 request a new
     * interstitial at the same place with the same listener, so failures keep retrying.
     */
    public int onAdRequestStatusChanged(int state, Object... data) {

        String stateText = Status.print(state);
        int status = 0;
        switch (state) {

            case 1: // received
                LogFactory.get().i(InterstitialController.class, stateText + ": Video Interstitial " + getMyName() + " received, display");
                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = true;

                    // videoAdCalled is set at most once, and only after the resume splash has
                    // closed.
                    if (!videoAdCalled && resumeSplashClosed) {
                        videoAdCalled = true;
                    }
                }
                status = 101;
                break;
            case 2: // fail to receive
                LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
                interstitialController.createInterstitial(interstitialPlace, onAdRequestStatusChangedListener);
                status = 100;
                break;
            case 4: // fail to display
                LogFactory.get().i(InterstitialController.class, stateText + ": Fail to show Video Interstitial at " + getMyName());
                interstitialController.createInterstitial(interstitialPlace, onAdRequestStatusChangedListener);
                status = 100;
                break;
            case 5: // displayed
                LogFactory.get().i(InterstitialController.class, stateText + ": Video Interstitial displayed for :  " + getMyName());
                status = 100;
                break;
            case 10:
                interstitialController.prefs().showAdVideo().set();
                LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
                status = 100;
                break;

            case 6:
                // Same as case 10, but radio playback is also restarted.
                interstitialController.prefs().showAdVideo().set();
                LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
                audioServiceController.playRadio();
                status = 100;
                break;

            case 9:

                // State 9 marks the video as prepared with a false result, clears the
                // audio-ad-played state and resumes radio.
                stateController.setAudioAdPlayed(false);

                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = false;

                    if (!videoAdCalled && resumeSplashClosed) {
                        videoAdCalled = true;
                        // Removes this activity's manual-stop key only on the first such call
                        // after the splash closed; commit writes synchronously.
                        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();

                    }
                }

                audioServiceController.playRadio();
                status = 100;
                break;
            default:
                LogFactory.get().i(InterstitialController.class, stateText + ": Video Interstitial " + getMyName() + ", status does not processed");
                status = 100;
        }

        return status;
    }

    private void createAdVideoRequest() {
        logger.i("Go foreground after long time and Request Video Interstitial (" + getMyName() + ")");
    }

    protected void resumeNotSound() {
        // show banner
        interstitialController.resume(this);
    }

    protected void resumeSound() {


        // The key carries the activity's simple name as a suffix, so each screen keeps its own
        // flag.
        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();

    }

    protected void resume() {
        resumeNotSound();
        resumeSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        interstitialController.setCurrentActivity(this);
        checkAndExecuteAdRequests();
        resume();

        adSyncController.startMetadataReceiver(broadcastGroupAdapter, getAdMetadataReceiver(), getMyName() + ", resume");
        if (getAdView() != null) {
            getAdView().resume(this);
            startAdBannerTimer(REQUEST_BANNER_ON_RESUME_DELAY);
        }
        uiManager.receiveAll(0, 301, null);
    }

    private void checkAndExecuteAdRequests() {
        // Setting active and draining the queue under one lock means addAdRequest cannot add a
        // runnable between them that would then be lost.
        synchronized (this) {
            active = true;

            for (Runnable r : adRequests) {
                handlerWrapper.post(r);
            }
            adRequests.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        interstitialController.prefs().saveGoBackgroundTime();
        synchronized (this) {
            active = false;
        }
        adSyncController.stopMetadataReceier(getAdMetadataReceiver());
        adBannerRequestController.onPause();
        stopAdBannerTimer();
        if (getAdView() != null) {
            getAdView().pause(this);
        }
        uiManager.receiveAll(0, 300, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getAdView() != null) {
            getAdView().start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getAdView() != null) {
            getAdView().stop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued runnables are dropped, so none is posted after the activity is gone.
        adRequests.clear(); // clear requests if was any
        if (getAdView() != null) {
            getAdView().destroy();
        }
    }

    /**
     * Example: called while paused, r waits in adRequests; called while resumed, r is posted to
     * handlerWrapper at once.
     */
    public void addAdRequest(Runnable r) {
        synchronized (this) {
            if (active) {
                handlerWrapper.post(r);
            } else {
                adRequests.add(r);
            }
        }
    }

    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    public Activity asActivity() {
        return this;
    }

    /**
     * Default null; every banner path checks for this and then does nothing.
     */
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return null;
    }

    public ViewGroup getAdBannerContainer() {
        return null;
    }

    /**
     * Defers the wrapped runnable by posting it to handlerWrapper, not by running it directly.
     */
    protected class HandlerPostRunnable implements Runnable {
        private Runnable run;

        public HandlerPostRunnable(Runnable run) {
            this.run = run;
        }

        @Override
        public void run() {
            handlerWrapper.post(run);
        }
    }

    /**
     * Sends the wrapped runnable to runOnUiThread, which runs it at once when the caller is
     * already on the UI thread.
     */
    protected class RunInUiThreadRunnable implements Runnable {
        private Runnable run;

        public RunInUiThreadRunnable(Runnable run) {
            this.run = run;
        }

        @Override
        public void run() {
            runOnUiThread(run);
        }
    }
}
