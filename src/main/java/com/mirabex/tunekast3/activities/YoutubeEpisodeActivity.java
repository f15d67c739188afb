/*
 * Plays one YouTube video in the embedded player, optionally after a video interstitial ad.
 * onCreate reads the video id, developer key and ad flag, and the first onResume either starts the
 * player or requests a pre-roll ad whose listener starts the player once the ad closes or no
 * provider remains. If the player cannot initialize, the video opens in a full-screen web
 * activity, and this activity finishes when that one returns. The shared paused flag defers video
 * loading and ad requests until the next onResume, and beforeClose releases the player and
 * broadcasts a stop action.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Implements ClosableEntity, which is handed to the HandlerWrapper, and WithInterstitialRequest,
 * whose addAdRequest queues ad work while the activity is paused.
 */
public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity, WithInterstitialRequest {
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * Request code that onActivityResult uses to recognise the return from the full-screen web
     * activity.
     */
    private static final int OPEN_WEB_ACTIVITY_REQUEST_CODE = 100505;
    /**
     * Intent extra; when true, a pre-roll interstitial is requested before the video starts. It
     * defaults to false.
     */
    public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";

    @Inject private TestingHelper testingHelper;
    @Inject private ObjectManagerHelper objectManager;
    @Inject private InterstitialController interstitialController;
    @Inject private StorageDAO storageDAO;

    private String developerKey = null;
    private String videoId = null;
    private boolean showAdBeforeVideo = false;

    private View playerOverlay;

    public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG = "YoutubePreRollVideo";
    private YouTubePlayerView playerView;
    /**
     * Set on the first onResume, so the start decision (finish, ad or player) is made only once
     * per instance.
     */
    private boolean wasVideo;
    /**
     * True from onPause until the next onResume; it is read by the player callback, addAdRequest
     * and onResume.
     */
    private boolean paused;
    /**
     * Set in onPause when not finishing, so the instance counter raised in onCreate is lowered
     * either in onPause while finishing or later in onDestroy.
     */
    private boolean decrementInstanceOnDestroy;
    private YouTubePlayer youtubePlayer;

    /**
     * Set when the player became ready while paused; onResume then loads the video.
     */
    private boolean needLoadVideo;
    private HandlerWrapper handlerWrapper;
    private boolean isClosed = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by the decrement in onPause (when finishing) or in onDestroy.
        BaseActivity.getAppActivityInstancesCounter().incrementAndGet();

        isClosed = false;
        // Callbacks posted through this wrapper run on the main thread, and the wrapper is given
        // this activity as its ClosableEntity.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), (ClosableEntity) this);
        // Injection must come before any use of testingHelper, objectManager,
        // interstitialController or storageDAO below.
        RoboGuice.injectMembers(getApplicationContext(), this);

        setContentView(R.layout.youtube_episode_activity);

        testingHelper.test(100, this, savedInstanceState);

        // Either value may be null here; the first onResume shows a toast and finishes in that
        // case.
        videoId = getIntent().getStringExtra("EXTRA_VIDEO_ID");
        developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);
        showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
        playerOverlay = findViewById(R.id.youtube_player_overlay);
        playerOverlay.setVisibility(View.GONE);

        // A fresh start and a restored instance pass different values to the builder.
        if (savedInstanceState == null) {
            ObjectManagerHelper.Builder.create(this, objectManager, 3)
                    .setStorageDAO(storageDAO)
                    .prepareAll();
        } else {
            ObjectManagerHelper.Builder.create(this, objectManager, 2)
                    .setStorageDAO(storageDAO)
                    .prepareAll();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.WSOXFM.VideoActivity.StartAction"));

        if (showAdBeforeVideo) {
            pageMasterAdVideo = interstitialController.prefs().loadPageMasterAdVideoData();
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.mirabex.WSOXFM.VideoActivity.StartAction"));
    }

    @Override public boolean isClosed() {
        return isClosed;
    }

    /**
     * Called from the first onResume when no ad is wanted, or from adStatusListener after the ad
     * closes or no provider is left.
     */
    private void startYoutubeVideo() {
        LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");

        playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
            @Override public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, final boolean wasRestored) {
                // Work is posted to the main thread. A restored player is kept without reloading;
                // otherwise the video loads now, or through needLoadVideo on the next onResume if
                // the activity is paused.
                handlerWrapper.post(new Runnable() {
                    @Override public void run() {
                        youtubePlayer = player;
                        if (!wasRestored) {
                            youtubePlayer = player;
                            if (!paused) {
                                youtubePlayer.loadVideo(videoId);
                                needLoadVideo = false;
                            } else {
                                needLoadVideo = true;
                            }
                        }
                    }
                });
            }

            @Override public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // When initialization fails, the overlay is shown and the video's watch page opens
                // in the full-screen web activity instead.
                playerOverlay.setVisibility(View.VISIBLE);
                handlerWrapper.post(new Runnable() {
                    @Override public void run() {
                        String webUrl = "http://www.youtube.com/watch?v=" + videoId;
                        openWebViewWithVideo(webUrl);
                    }
                });
            }
        });
    }

    private void openWebViewWithVideo(final String webUrl) {
        Intent intent = new Intent();

        intent.putExtra("content_url", webUrl);
        intent.putExtra("content_title", "");
        intent.setClass(this, FullScreenWebActivity.class);
        intent.setPackage(getPackageName());
        // The result arrives in onActivityResult under OPEN_WEB_ACTIVITY_REQUEST_CODE.
        startActivityForResult(intent, OPEN_WEB_ACTIVITY_REQUEST_CODE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case OPEN_WEB_ACTIVITY_REQUEST_CODE:
                // Any result from the web activity closes this one. beforeClose runs first, so the
                // player is released and the stop broadcast goes out.
                beforeClose();
                finish();
                break;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        testingHelper.test(101, this);

        // Balanced by the decrement in onPause.
        BaseActivity.appActivityResumePauseCounter.incrementAndGet();
        interstitialController.setCurrentActivity(this);

        // Posts the ad requests queued while paused; addAdRequest keeps queuing until paused is
        // cleared below.
        checkAndExecuteAdRequests();
        interstitialController.resume(getApplicationContext());

        paused = false;

        if (!wasVideo) {
            wasVideo = true;
            // Without both a video id and a developer key, nothing can play, so the activity shows
            // a toast and finishes.
            if (videoId == null || developerKey == null) {
                CustomToast.showToast(this, "Fail to get video id or developer key id");
                finish();
            } else {
                if (showAdBeforeVideo) {
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");
                    paused = false;
                    needLoadVideo = false;
                    // Creates the place once and requests the ad. The video itself starts later
                    // from adStatusListener, not here.
                    prerollVideoPlace = interstitialController.createAdInterstitialPlace(YOUTUBE_PRE_ROLL_VIDEO_TAG, "video", this);
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                } else {
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");
                    startYoutubeVideo();
                }
            }
        }
        // Handles the case where the player finished initializing while the activity was paused.
        if (needLoadVideo) {
            needLoadVideo = false;
            if (youtubePlayer != null) {
                youtubePlayer.loadVideo(videoId);
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();

        // If the activity is not finishing now, the instance decrement is deferred to onDestroy.
        decrementInstanceOnDestroy = !isFinishing();
        if (isFinishing()) {
            BaseActivity.getAppActivityInstancesCounter().decrementAndGet();
        }

        BaseActivity.appActivityResumePauseCounter.decrementAndGet();

        paused = true;

        // Playback is paused whenever the activity leaves the foreground.
        if (youtubePlayer != null && youtubePlayer.isPlaying()) {
            youtubePlayer.pause();
        }

        // When finishing, resources are released now rather than waiting for onDestroy.
        if (isFinishing()) {
            beforeClose();
        } else {
            testingHelper.test(103, this);
        }
    }

    /**
     * Marks the entity closed for the HandlerWrapper, releases the player and broadcasts the stop
     * action. A second call skips the release because the player reference is nulled.
     */
    private void beforeClose() {
        testingHelper.test(104, this);

        isClosed = true;
        if (youtubePlayer != null) {
            youtubePlayer.release();
            youtubePlayer = null;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.WSOXFM.VideoActivity.StopAction"));
    }

    @Override protected void onDestroy() {
        testingHelper.test(105, this);
        if (decrementInstanceOnDestroy) {
            decrementInstanceOnDestroy = false;
            BaseActivity.getAppActivityInstancesCounter().decrementAndGet();
        }
        // Drops any ad requests still queued so none run after destruction.
        adRequests.clear();
        super.onDestroy();
    }

    /*
     * Interstitial
     */
    private AdInterstitialData pageMasterAdVideo;
    /**
     * Created on the first onResume and reused for every retry in adStatusListener.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;

    /**
     * Returns 101 only for the received status and 100 for every other status, including unhandled
     * ones.
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {
        @Override public int onStatusChanged(int status, Object... params) {
            final String statusText = Status.print(status);
            String tag = "YoutubePreRollVideo";

            switch (status) {
                case 5: // ad opened
                    LogFactory.get().i(InterstitialController.class, statusText + ": Ad Video Interstitial started at " + tag);
                    return 100;
                case 1: // ad received
                    LogFactory.get().i(InterstitialController.class, statusText + ": Video Interstitial " + tag + " received, display");
                    return 101;
                case 6: // ad closed
                    // Once the ad has closed, the actual video starts.
                    startYoutubeVideo();
                    return 100;
                case 9: // no more providers
                    LogFactory.get().i(InterstitialController.class, statusText + ": No more ad providers " + tag);
                    startYoutubeVideo();
                    return 100;
                case 2: // receive failed
                    LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + tag + ")");
                    // After a receive or show failure, a new interstitial is requested at the same
                    // place with this same listener.
                    interstitialController.createInterstitial(prerollVideoPlace, this);
                    return 100;
                case 4: // show failed
                    LogFactory.get().i(InterstitialController.class, statusText + ": Fail to show Video Interstitial at " + tag);
                    interstitialController.createInterstitial(prerollVideoPlace, this);
                    return 100;
            }
            LogFactory.get().i(InterstitialController.class, statusText + ": Video Interstitial " + tag + ", status does not processed");
            return 100;
        }
    };

    @Override public void requestAdInterstitial(String adPlace, String adKey) {
        // Only logs an error; this activity requests its ad itself in onResume.
        LogFactory.get().e(YoutubeEpisodeActivity.class, "This method should not be called for Youtube!");
    }

    /**
     * Ad runnables queued while paused. Access is guarded by synchronized(this).
     */
    protected ArrayList<Runnable> adRequests = new ArrayList<>();

    /**
     * Posts the request at once while resumed; otherwise it waits in adRequests until
     * checkAndExecuteAdRequests runs on the next onResume.
     */
    @Override public void addAdRequest(Runnable request) {
        synchronized (this) {
            if (!paused) {
                handlerWrapper.post(request);
            } else {
                adRequests.add(request);
            }
        }
    }

    /**
     * Posts the queued requests in insertion order and then clears the list. It holds the same
     * lock as addAdRequest, so no request can be added between the loop and the clear.
     */
    private void checkAndExecuteAdRequests() {
        synchronized (this) {
            for (Runnable request : adRequests) {
                handlerWrapper.post(request);
            }
            adRequests.clear();
        }
    }

    @Override public Activity asActivity() {
        return this;
    }
}
