/*
 * Plays a full-screen pre-roll video from the "uri" extra and reports the outcome by broadcast.
 * onCreate queues startVideo through addAdRequest, startVideo only loads the URI, and onPrepared
 * starts the player. An error clears hasNoErrors. Completion sets played and sends
 * VIDEO_STOP_ACTION with "success" and "displayed" extras before finishing, and onDestroy sends a
 * failing result if completion never happened. Back presses are ignored.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class VideoPrerollActivity extends BaseAdActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    /**
     * These are the same action strings as in VideoActivity. The local broadcast from onPause
     * carries no extras, while the global broadcasts from onCompletion and onDestroy do.
     */
    public static final String VIDEO_START_ACTION = "com.mirabex.WSOXFM.VideoActivity.StartAction";
    public static final String VIDEO_STOP_ACTION = "com.mirabex.WSOXFM.VideoActivity.StopAction";

    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

    public static final String URI_PARAMETER = "uri";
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

    @Inject
    private ParserFactory parserFactory;

    private Uri mUri;
    private boolean isStarted;
    private boolean finishOnCompletion;
    /**
     * Cleared by either error callback, and feeds both extras of the completion broadcast.
     */
    private boolean hasNoErrors = true;
    /**
     * Set only in onCompletion. onDestroy checks it so that it does not send a second, failing
     * broadcast.
     */
    private boolean played = false;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_preroll_activity);

        isStarted = false;

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

        progressBar.setVisibility(View.VISIBLE);
        LogFactory.get().i(VideoPrerollActivity.class, "show ad video");

        addAdRequest(new Runnable() {
            @Override
            public void run() {
                startVideo();
            }
        });
    }

    private void startVideo() {
        // Unlike VideoActivity, no close button or media controller is attached and start() is not
        // called here; playback begins in onPrepared.
        isStarted = true;
        String uriString = "";
        if (getIntent().getExtras() != null) {
            uriString = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }
        if (TextUtils.isEmpty(uriString)) {
            LogFactory.get().i(VideoPrerollActivity.class, "video url is empty - finish");
            finish();
        } else {
            LogFactory.get().i(VideoPrerollActivity.class, "video url=" + uriString);

            videoView.setKeepScreenOn(true);
            progressBar.setKeepScreenOn(true);

            mUri = Uri.parse(uriString);

            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            // Returning false after clearing the flag leaves VideoView's default error handling in
            // place.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    hasNoErrors = false;
                    return false;
                }
            });
            videoView.setVideoURI(mUri);
            videoView.requestFocus();
        }
    }

    /**
     * Do not execute super#onBackPressed method, because we do not want to close video by back button
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected boolean isPlayerStopped() {
        int rawState = audioServiceController.getRawAudioServiceState();
        boolean isModuleStopped = rawState == 0
                || rawState == 3;
        boolean isPlayerStopped = !videoView.isPlaying();
        return isModuleStopped && isPlayerStopped;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unlike VideoActivity, no position is saved here; onResume only calls resume() to reopen
        // the video.
        videoView.stopPlayback();
        if (isFinishing()) {
            videoView.stopPlayback();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogFactory.get().i(VideoPrerollActivity.class, "Error");
        hasNoErrors = false;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        played = true;
        setResult(RESULT_OK);

        Intent intent = new Intent();
        intent.setAction(VIDEO_STOP_ACTION);
        // Example: an error followed by completion sends success=false and displayed=false, while
        // a run with no errors sends true and true. played is already true at this point, so
        // success always equals hasNoErrors.
        intent.putExtra("success", hasNoErrors && played);
        intent.putExtra("displayed", hasNoErrors);
        // Sent with the context's sendBroadcast rather than LocalBroadcastManager, so only
        // globally registered receivers see these extras.
        sendBroadcast(intent);

        finish();
    }

    @Override
    protected void onDestroy () {
        // Covers exits without completion, such as an empty URI that makes startVideo finish the
        // activity.
        if (!played) {
            Intent intent = new Intent();
            intent.setAction(VIDEO_STOP_ACTION);
            intent.putExtra("success", false);
            intent.putExtra("displayed", false);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }
    @Override
    public void onPrepared (MediaPlayer mp) {
        LogFactory.get().i(VideoPrerollActivity.class, "Prepared");
        mediaPlayer = mp;
        progressTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mp.start();
    }

    /**
     * Reapplies the fullscreen flag when a configuration change is delivered here instead of
     * recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected String getMyName() {
        return "VideoPrerollActivity";
    }

}
