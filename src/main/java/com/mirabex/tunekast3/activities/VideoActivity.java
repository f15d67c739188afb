/*
 * Shows a full-screen video from the "uri" extra and can show an interstitial ad before it.
 * onCreate broadcasts VIDEO_START_ACTION locally and queues checkAndShowPreRollVideo through
 * addAdRequest. That method either requests an interstitial or goes straight to startVideo, and
 * adStatusListener calls startVideo later, once the ad flow reaches status 9 or 6. startVideo sets
 * isStarted, which unlocks the back button, and connects the VideoView to this activity's
 * completion and prepared callbacks. onPause and onResume share pausedPosition and wasPlaying so
 * that playback continues where it stopped, and a pause that ends the activity broadcasts
 * VIDEO_STOP_ACTION locally.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener {
    /**
     * The broadcast action strings are the same as VideoPrerollActivity's, so a receiver
     * registered for one of them hears both activities.
     */
    public static final String VIDEO_START_ACTION = "com.mirabex.WSOXFM.VideoActivity.StartAction";
    public static final String VIDEO_STOP_ACTION = "com.mirabex.WSOXFM.VideoActivity.StopAction";
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

    public static final String URI_PARAMETER = "uri";
    /**
     * Intent extra keys. PREROLL_VIDEO_TYPE and PREROLL_VIDEO_RESET_TIMEOUT are read as ints in
     * onCreate, and URI_PARAMETER and FINISH_ON_COMPLETION_PARAMETER are read in startVideo.
     */
    public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
    public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
    public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";

    public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";

    @InjectView(R.id.video_view)
    private VideoView videoView;
    @InjectView(R.id.video_textview)
    private TextView progressTextView;
    @InjectView(R.id.video_progressbar)
    private View progressBar;
    @InjectView(R.id.video_close)
    private View closeButton;

    @Inject
    private ParserFactory parserFactory;

    private Uri mUri;
    private boolean isStarted;
    /**
     * -1 means no type was passed, and checkAndShowPreRollVideo then always requests the ad.
     */
    private int prerollVideoType = -1;
    /**
     * The minimum gap, in seconds, between pre-roll ads for types 0 and 1. It is multiplied by
     * 1000 so it can be compared with millisecond times.
     */
    private long prerollVideoRestartDelay = 0;
    /**
     * Set by requestPreRollVideo and reused by the listener, which retries on the same place.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;
    private boolean finishOnCompletion;
    /**
     * Saved in onPause before stopPlayback and used once in onResume.
     */
    private int pausedPosition;
    private boolean wasPlaying;

    /**
     * Drives the pre-roll flow. Codes 2 and 4 call createInterstitial again on the same place, and
     * codes 9 and 6 go on to the video, with 6 also stamping the play time. Code 5 and any other
     * code only log. The method returns 100 for every code except 1, which returns 101.
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {

        @Override
        public int onStatusChanged(int statusCode, Object... arguments) {
            int result = 100;
            String statusName = Status.print(statusCode);
            switch (statusCode) {
                case 1:
                    LogFactory.get().i(InterstitialController.class, statusName + ": " + "Video Interstitial " + getMyName() + " received, display");
                    result = 101;
                    break;
                case 2:
                    LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
                    // Retries with the same place and listener instead of giving up, so the video
                    // starts only through status 9 or 6.
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    break;
                case 9:
                    LogFactory.get().i(InterstitialController.class, statusName + ": " + "No more ad providers - show video at " + getMyName());
                    startVideo();
                    break;
                case 4:
                    LogFactory.get().i(InterstitialController.class, statusName + ": " + "Fail to show Video Interstitial at " + getMyName());
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    break;
                case 6:
                    LogFactory.get().i(InterstitialController.class, statusName + ": " + "Ad Video Interstitial closed at " + getMyName());
                    // The time is stamped before startVideo, so the throttle window in
                    // checkAndShowPreRollVideo counts from the moment this ad closed.
                    saveStartPreRollTimeIfNeeded();
                    startVideo();
                    break;
                case 5:
                    LogFactory.get().i(InterstitialController.class, statusName + ": " + "Ad Video Interstitial started at " + getMyName());
                    break;
                default:
                    LogFactory.get().i(InterstitialController.class, statusName + ": " + "Video Interstitial " + getMyName() + ", status does not processed");
                    break;
            }
            return result;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_activity);

        isStarted = false;

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

        closeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        LogFactory.get().i(VideoActivity.class, "show ad video");

        // A missing type defaults to -1 and a missing timeout to 0. The int timeout widens into
        // the long field.
        prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
        prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);

        // The pre-roll decision is deferred through addAdRequest instead of running inline.
        addAdRequest(new Runnable() {
            @Override
            public void run() {
                checkAndShowPreRollVideo();
            }
        });

    }

    /**
     * Example: type 1 with timeout 600 gives a 600000 ms window. If the last stamped play was
     * 300000 ms ago, the difference is not greater than the window, so the ad is skipped and the
     * video starts. With timeout 0, any positive difference requests the ad. Types other than -1,
     * 0 and 1 never request it.
     */
    private void checkAndShowPreRollVideo() {
        if (prerollVideoType == -1) {
            requestPreRollVideo();
        } else if (prerollVideoType == 1
                || prerollVideoType == 0) {
            long lastStartPlayTime = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long timeDifference = currentTime - lastStartPlayTime;
            // The multiplication is done in long arithmetic because the field is a long, so large
            // timeouts do not overflow an int.
            if (timeDifference > prerollVideoRestartDelay * 1000) {
                requestPreRollVideo();
            } else {
                startVideo();
            }
        } else {
            startVideo();
        }
    }

    private void saveStartPreRollTimeIfNeeded() {
        if (prerollVideoType == 1
                || prerollVideoType == 0) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(currentTime);
        }
    }

    private void requestPreRollVideo() {
        prerollVideoPlace = interstitialController.createAdInterstitialPlace("ad_before_video", "video", VideoActivity.this);
        interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
    }

    /**
     * Reached from the throttle check or from the ad listener. isStarted and the close button are
     * set before the URI check, so back presses work again even on the empty-URI path that
     * finishes the activity.
     */
    private void startVideo() {
        isStarted = true;
        closeButton.setVisibility(View.VISIBLE);
        String uriString = "";
        // With no extras, uriString stays empty and the activity finishes. getString can also
        // return null, which TextUtils.isEmpty treats as empty.
        if (getIntent().getExtras() != null) {
            uriString = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }
        if (TextUtils.isEmpty(uriString)) {
            LogFactory.get().i(VideoActivity.class, "video url is empty - finish");
            finish();
        } else {
            LogFactory.get().i(VideoActivity.class, "video url=" + uriString);

            // Keep-screen-on is set on all three views, so the screen stays on while any of them
            // is attached and shown.
            videoView.setKeepScreenOn(true);
            progressBar.setKeepScreenOn(true);
            closeButton.setKeepScreenOn(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mUri = Uri.parse(uriString);

            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setVideoURI(mUri);
            videoView.setMediaController(new MediaController(this));
            videoView.requestFocus();
            // start() is called right away, and the VideoView begins playing once preparation
            // finishes. onPrepared only hides the progress views.
            videoView.start();
        }
    }

    /**
     * Ignore the back button until the video has been started
     */
    @Override
    public void onBackPressed() {
        // Back presses are dropped until startVideo runs, which covers the whole ad request.
        if (isStarted) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isPlayerStopped() {
        // Reports stopped only when the audio service's raw state is 0 or 3 and the VideoView is
        // not playing.
        int rawState = audioServiceController.getRawAudioServiceState();
        boolean isModuleStopped = rawState == 0
                || rawState == 3;
        boolean isPlayerStopped = !videoView.isPlaying();
        return isModuleStopped && isPlayerStopped;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The playing flag and position are captured before stopPlayback, because stopPlayback
        // releases the player and loses them.
        wasPlaying = videoView.isPlaying();
        pausedPosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        if (isFinishing()) {
            videoView.stopPlayback();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume() reopens the video after the stopPlayback in onPause. The seek and start follow
        // only if the video was playing, and wasPlaying is cleared so a later resume does not
        // repeat them.
        videoView.resume();
        if (wasPlaying) {
            wasPlaying = false;
            videoView.seekTo(pausedPosition);
            videoView.start();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogFactory.get().i(VideoActivity.class, "Error");
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // RESULT_OK is set on every completion. The activity closes itself only when the
        // finish_on_completion extra was true; otherwise it stays open until the close button or
        // back is pressed.
        setResult(RESULT_OK);
        if (finishOnCompletion) {
            finish();
        }
    }

    @Override
    public void onPrepared (MediaPlayer mp) {
        LogFactory.get().i(VideoActivity.class, "Prepared");
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
    }

    @Override
    protected String getMyName() {
        return "VideoActivity";
    }
}
