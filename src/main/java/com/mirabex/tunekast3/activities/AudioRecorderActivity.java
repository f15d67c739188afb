/*
 * Records a short microphone clip into the app's external cache directory, plays it back, and
 * uploads it after the user confirms a user-info dialog. onCreate reads the maximum duration,
 * builds the UI, deletes any leftover clip and runs the record-audio permission flow. Recording
 * goes startRecording, then displayStartRecording, then stopRecord, or releaseByError on failure.
 * Playback goes startPlayRecordedAudio, then the prepared callback, then stopPlaying. One shared
 * progressTimer posts 100 ms ticks that move the seek bar in whole seconds. The flags isRecording,
 * haveRecordToPlay and dragProgressBar decide which buttons respond, and onPause releases
 * everything and deletes the clip only when the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.UserInfoDialogController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Uses members inherited from BaseAdActivity (preferences, storageDAO, handlerWrapper,
 * audioServiceController, mirabexHttpUtils, permission, showIndicator, hideIndicator, resume)
 * without defining them here.
 */
public class AudioRecorderActivity extends BaseAdActivity {
    @InjectView(R.id.recording_play_button)
    private ImageView buttonPlay;
    @InjectView(R.id.recording_record_button)
    private ImageView buttonRecord;
    @InjectView(R.id.recording_upload_button)
    private ImageView buttonUpload;

    @InjectView(R.id.recorder_recording_texview)
    private View recordingLabel;
    @InjectView(R.id.recorder_seekbar)
    private SeekBar recordingBar;
    @InjectView(R.id.recorder_start_time_textview)
    private TextView startTimeTextView;
    @InjectView(R.id.recorder_end_time_textview)
    private TextView endTimeTextView;

    private UserInfo userInfo;
    private UserInfoDialogController userInfoDialogController;

    @InjectView(R.id.microphone_image)
    private View microphoneView;
    @InjectView(R.id.microphone_animated_background)
    private View animatedBackground;

    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    /**
     * True from the end of displayStartRecording until stopRecord or releaseByError; the record
     * and microphone click handlers use it to choose between starting and stopping.
     */
    private boolean isRecording = false;
    /**
     * Becomes true only in stopRecord, after a recorder has stopped cleanly; it gates the play
     * button and the enabled look of play and upload.
     */
    private boolean haveRecordToPlay = false;
    /**
     * Length estimated from the wall clock rather than from the file, capped at
     * maxRecordingDuration; it sizes the seek bar after a recording.
     */
    private int nearlyRecordLength = 0;
    private long startRecordingTime;

    /**
     * Milliseconds; it is both the recorder's hard limit and, divided by 1000, the seek bar's
     * range in seconds.
     */
    private int maxRecordingDuration = DEFAULT_MAX_RECORD_DURATION;

    private Animation recordAnimation;

    /**
     * A single Timer shared by recording and playback; every start method cancels the previous one
     * first, so at most one ticks at a time.
     */
    private Timer progressTimer;
    /**
     * True while the user holds the seek bar thumb, so playback ticks don't move it under their
     * finger.
     */
    private boolean dragProgressBar = false;

    /**
     * Null whenever nothing is playing; stopPlaying and onPause release it inside synchronized
     * (this).
     */
    private MediaPlayer mediaPlayer = null;
    private MediaRecorder mediaRecorder = null;

    /**
     * Kept in getExternalCacheDir(); it is deleted on create, before each new recording and when
     * the activity finishes.
     */
    public static final String RECORD_FILE_NAME = "record_for_upload.m4a";
    public static final String BASE64_ENCODED_FILE_NAME = "record_for_upload.base64";
    public static final int DEFAULT_MAX_RECORD_DURATION = 30000;

    /**
     * Intent extra key; its value is read as a long and cast to int milliseconds.
     */
    public static final String SHARED_MAX_RECORD_DURATION = "SHARED_MAX_RECORD_DURATION";

    @Inject
    private DataManager dataManager;

    @Inject
    private UiCalculations uiCalculations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder_layout);
        maxRecordingDuration = (int) getIntent().getLongExtra(SHARED_MAX_RECORD_DURATION,
                DEFAULT_MAX_RECORD_DURATION);
        initializeUi();
        initializeUiSizes();
        // The file is deleted just below, so play and upload must start disabled.
        haveRecordToPlay = false;
        checkPlayAndUploadButtonStates();
        // getExternalCacheDir() returns null when external storage is unavailable; needFinish true
        // closes the activity once the message is dismissed.
        File sdCard = getExternalCacheDir();
        if (sdCard == null) {
            notifyNoSdCard(true, R.string.audio_recorder_sd_card_problem);
        } else {
            // Removing a leftover clip keeps playback from picking up a recording from an earlier
            // session.
            File file = new File(sdCard, RECORD_FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
        }
        // The stored flag is passed to permission() as 1 or 0, and the callback saves it, so later
        // launches pass 1.
        final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
        permission(requested ? 1 : 0, Manifest.permission.RECORD_AUDIO, getString(R.string.permission_record_audio_title), getString(R.string.permission_record_audio_message),
                new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {
                        if (!requested) {
                            preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).commit();
                        }
                        // For callback value 0 nothing happens and 1 closes the screen. For 2 it
                        // posts a dialog whose first button finishes and whose second opens the
                        // system application settings list and then finishes.
                        switch (getParam()) {
                            case 0:
                                // we haven't anything to do.
                                break;
                            case 1:
                                finish();
                                break;
                            case 2:
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.showOkCancelMessageBox(AudioRecorderActivity.this,
                                                getString(R.string.permission_record_audio_disabled_title),
                                                getString(R.string.permission_record_audio_disabled_message),
                                                getString(R.string.permission_disabled_ok),
                                                getString(R.string.permission_disabled_settings), false,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                },
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }, handlerWrapper).show();
                                    }
                                });
                                break;
                        }
                    }
                });
    }

    private void initializeUi() {
        // The same UserInfo instance is given to the dialog controller, so whatever the dialog
        // fills in is what gets backed up and uploaded.
        UserInfo restored = (UserInfo) storageDAO.restoreData(UserInfo.class);
        userInfo = restored != null ? restored : new UserInfo();

        // The first Runnable runs when the dialog confirms. It shows the busy indicator, backs up
        // the user info and starts the upload with three callbacks (success, failure, network
        // error). Each callback hides the indicator before showing its message. The second
        // Runnable does nothing.
        userInfoDialogController = new UserInfoDialogController(this, (ViewGroup) findViewById(R.id.user_info_dialog), new Runnable() {
            @Override
            public void run() {
                indicatorImageLayout.setVisibility(View.VISIBLE);
                showIndicator(indicatorImageView);
                storageDAO.backupData(UserInfo.class, userInfo);
                mirabexHttpUtils.uploadRecordedAudio(handlerWrapper, userInfo, "https://admin.example/ws/setAudioMessageMaster.php", new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator(indicatorImageView);
                        indicatorImageLayout.setVisibility(View.GONE);
                        // The success message is formatted with the station's display name from
                        // DataManager.
                        String stationName = dataManager.getStationProfile().getDisplayStationName();
                        DialogUtils.showMessageBox(AudioRecorderActivity.this, String.format(getString(R.string.audio_recorder_result_success), stationName));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator(indicatorImageView);
                        indicatorImageLayout.setVisibility(View.GONE);
                        DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(R.string.audio_recorder_result_fail));

                    }

                }, new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator(indicatorImageView);
                        indicatorImageLayout.setVisibility(View.GONE);
                        DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(R.string.audio_recorder_network_error));
                    }
                });
            }
        }, new Runnable() {

            @Override
            public void run() {
            }
        },
                getString(R.string.auth_button_label),
                userInfo);

        final TextView titleTextView = (TextView) findViewById(R.id.header_title_textview);

        titleTextView.setText(R.string.audio_recorder_title_text);
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        userInfoDialogController.initialize();

        // A 5-second fade from transparent to opaque that reverses forever; it pulses the
        // microphone background while recording and is cleared in displayStopRecording.
        recordAnimation = new AlphaAnimation(0, 1);
        recordAnimation.setRepeatMode(Animation.REVERSE);
        recordAnimation.setDuration(5000);
        recordAnimation.setRepeatCount(Animation.INFINITE);

        buttonRecord.setBackgroundResource(R.drawable.audio_record_record_enabled);
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before starting, the labels and bar are reset to the full limit; with 30000 ms
                // the bar's max is 30 and the labels read "0s" and "30s".
                if (isRecording) {
                    stopRecord();
                } else {
                    updateTimeLabels(0, maxRecordingDuration);
                    recordingBar.setMax(maxRecordingDuration / 1000);
                    recordingBar.setProgress(0);
                    startRecording();
                }
            }
        });

        // Tapping the microphone can only stop a recording; it never starts one.
        microphoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRecording) {
                    stopRecord();
                }
            }
        });

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until a recording exists. When playing, the timer is cancelled before
                // stopPlaying so no more progress ticks are queued.
                if (haveRecordToPlay) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        cancelProgressTimer();
                        stopPlaying();
                    } else {
                        startPlayRecordedAudio();
                    }
                }
            }
        });

        // The bar starts disabled and is enabled only in the prepared callback, so the user can
        // seek only during playback.
        recordingBar.setMax(maxRecordingDuration / 1000);
        recordingBar.setEnabled(false);
        recordingBar.setProgress(0);
        updateTimeLabels(0, maxRecordingDuration);

        recordingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekBar.getProgress() * 1000);
                }
                dragProgressBar = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragProgressBar = true;
            }

            // Intermediate changes are ignored; seeking happens only when the thumb is released.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        // Upload only opens the user-info dialog; the transfer itself runs from the dialog's
        // confirm Runnable.
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAuthUserDialog();
            }
        });
    }

    private void initializeUiSizes() {

        // All three buttons are sized from the same dimension id so they match.
        uiCalculations.setup(R.id.recording_button_size_id, buttonPlay);
        uiCalculations.setup(R.id.recording_button_size_id, buttonRecord);
        uiCalculations.setup(R.id.recording_button_size_id, buttonUpload);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled and each start
     * method creates a new Timer.
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Measures elapsed wall-clock time since startRecordingTime, capped at the limit. For example,
     * 12,345 ms of a 30,000 ms limit shows "12s" and "17s" and sets the bar to 12.
     */
    private Runnable recordingTimeUpdateRunable = new Runnable() {

        @Override
        public void run() {
            int recordedTime = (int) (Calendar.getInstance().getTimeInMillis() - startRecordingTime);
            if (recordedTime > maxRecordingDuration) {
                recordedTime = maxRecordingDuration;
            }
            updateTimeLabels(recordedTime, maxRecordingDuration);
            recordedTime /= 1000;
            recordingBar.setProgress(recordedTime);
        }
    };

    private void startProgressTimerForRecording() {
        cancelProgressTimer();
        // stopRecord also reads this timestamp to work out nearlyRecordLength.
        startRecordingTime = Calendar.getInstance().getTimeInMillis();
        progressTimer = new Timer();
        // TimerTask runs on the Timer's own thread, so the view update is handed to the UI thread;
        // the first run is immediate, then every 100 ms.
        progressTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(recordingTimeUpdateRunable);
            }
        }, 0, 100);
    }

    private Runnable playProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the player's own position and duration rather than the clock. It is skipped
            // while dragging so the thumb stays where the user holds it.
            if (mediaPlayer != null && mediaPlayer.isPlaying() && !dragProgressBar) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                updateTimeLabels(currentPosition, duration);
                recordingBar.setProgress(currentPosition / 1000);
            }
        }
    };

    public void startProgressTimerForPlaying() {
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(playProgressRunnable);
            }
        }, 0, 100);
    }

    /**
     * Any earlier player is released first. A missing directory or file shows a message but keeps
     * the activity open.
     */
    private void startPlayRecordedAudio() {
        dragProgressBar = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        File sdCard = getExternalCacheDir();
        if (sdCard == null) {
            notifyNoSdCard(false, R.string.audio_recorder_sd_card_problem);
        } else {
            File file = new File(sdCard, RECORD_FILE_NAME);
            if (!file.exists()) {
                notifyNoSdCard(false, R.string.audio_recorder_audio_file_not_found);
            } else {
                mediaPlayer = new MediaPlayer();
                // Plays on the alarm audio stream.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // On natural end, the timer is stopped and stopPlaying puts the buttons back to
                // their idle state.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        cancelProgressTimer();
                        stopPlaying();
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stopPlaying();
                        DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                getString(R.string.audio_recorder_media_player_error));
                        LogFactory.get().e(AudioRecorderActivity.class, "Play recorded audio error, what =" + what + ", extra = " + extra);
                        return true;
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The null check covers a stopPlaying that ran before this posted
                                // Runnable. It swaps play to a stop icon, locks record and upload,
                                // and sizes the bar to the clip length in seconds.
                                if (mediaPlayer != null) {
                                    buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_stop_selector));
                                    recordingBar.setEnabled(true);

                                    buttonRecord.setBackgroundResource(R.drawable.audio_record_record_disabled);

                                    buttonRecord.setEnabled(false);
                                    buttonUpload.setEnabled(false);
                                    buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_upload_disabled));

                                    recordingBar.setMax(mediaPlayer.getDuration() / 1000);
                                    recordingBar.setProgress(0);
                                }
                            }
                        });
                        startProgressTimerForPlaying();
                    }
                });

                // Any failure while loading or starting, such as an unreadable file, resets the UI
                // through stopPlaying, shows an error and logs it.
                try {
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Throwable e) {
                    stopPlaying();
                    DialogUtils
                            .showMessageBox(AudioRecorderActivity.this, getString(R.string.audio_recorder_media_player_error));
                    LogFactory.get().e(AudioRecorderActivity.class, "can`t play recorded audio alarm" + e);
                }

            }
        }
    }

    private void stopPlaying() {
        // Locks the same monitor as onPause's release block, so the two never release the player
        // at the same time.
        synchronized (this) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        // The UI reset is posted to the UI thread so stopPlaying can be called from any thread.
        runOnUiThread(stopPlayingRunnable);
    }

    /**
     * Restores the idle layout. The end label comes from the bar's current max, so a bar left at
     * 12 shows "0s" and "12s".
     */
    private Runnable stopPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            dragProgressBar = false;
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_play_selector));
            recordingBar.setEnabled(false);

            buttonRecord.setBackgroundResource(R.drawable.record_record_selector);

            buttonRecord.setEnabled(true);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.record_upload_selector));
            buttonUpload.setEnabled(true);
            recordingBar.setProgress(0);
            updateTimeLabels(0, recordingBar.getMax() * 1000);
        }
    };

    private void startRecording() {
        // Pauses any episode or radio playback before the microphone takes over.
        if (audioServiceController.isEpisodePlaying()) {
            audioServiceController.pauseEpisode();
        }
        if (audioServiceController.isRadioPlaying()) {
            audioServiceController.pauseRadio();
        }
        File sdCard = getExternalCacheDir();
        // Cleared before anything can fail, so a failed start leaves play and upload disabled.
        haveRecordToPlay = false;
        if (sdCard == null) {
            notifyNoSdCard(false, R.string.audio_recorder_sd_card_problem);
        } else {
            File file = new File(sdCard, RECORD_FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
            // A recorder left from an earlier attempt is released; if that fails, the error is
            // logged and recording continues.
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.release();
                } catch (Throwable e) {
                    LogFactory.get().w(AudioRecorderActivity.class, "Release not null Recorder problem. Continue", e);
                }
            }
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: audio source, then output format, then output
            // file and encoder, all before prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // When the limit is reached, the info listener below receives
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED and calls stopRecord.
            mediaRecorder.setMaxDuration(maxRecordingDuration);
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogFactory.get().e(AudioRecorderActivity.class, "Reeive Recorder error : what=" + what + ", extra = " + extra);
                    releaseByError();
                }
            });
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord();
                    }
                }
            });
            // The UI switches to recording mode only after start() succeeds; any failure goes to
            // releaseByError instead.
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                displayStartRecording();
            } catch (Throwable e) {
                LogFactory.get().e(AudioRecorderActivity.class, "Recorder problem", e);
                releaseByError();
            }
        }
    }

    private void stopRecord() {
        cancelProgressTimer();
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        // haveRecordToPlay and nearlyRecordLength must be set before displayStopRecording, which
        // reads them. For example, 31,200 ms elapsed with a 30,000 limit is capped to 30000, so
        // the bar max becomes 30.
        haveRecordToPlay = true;
        int measureTime = (int) (Calendar.getInstance().getTimeInMillis() - startRecordingTime);
        nearlyRecordLength = measureTime > maxRecordingDuration ? maxRecordingDuration : measureTime;
        displayStopRecording();
        isRecording = false;
    }

    /**
     * Error path: the clip is treated as unusable, so play and upload stay disabled and a message
     * is shown.
     */
    private void releaseByError() {
        mediaRecorder.release();
        mediaRecorder = null;
        haveRecordToPlay = false;
        displayStopRecording();
        isRecording = false;
        DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_recorder_error));
    }

    private void displayStartRecording() {
        // The animation drawable only runs after start() is called on the background just set.
        buttonRecord.setBackgroundResource(R.drawable.recorder_stop_animation);
        ((AnimationDrawable) buttonRecord.getBackground()).start();
        // haveRecordToPlay is false at this point, so this disables play and upload for the whole
        // recording.
        checkPlayAndUploadButtonStates();
        animatedBackground.setVisibility(View.VISIBLE);
        recordingLabel.setVisibility(View.VISIBLE);
        animatedBackground.startAnimation(recordAnimation);
        recordingBar.setProgress(0);
        recordingBar.setEnabled(false);
        startProgressTimerForRecording();
        // Set last, so a failure in the steps above does not leave the activity in recording
        // state.
        isRecording = true;
    }

    /**
     * checkPlayAndUploadButtonStates decides from haveRecordToPlay whether this follows a good
     * stop or an error.
     */
    protected void displayStopRecording() {
        buttonRecord.setBackgroundResource(R.drawable.record_record_selector);

        animatedBackground.setVisibility(View.GONE);
        recordingLabel.setVisibility(View.INVISIBLE);
        animatedBackground.clearAnimation();
        checkPlayAndUploadButtonStates();
    }

    /**
     * Integer division truncates to whole seconds, and the end label shows the time remaining; at
     * 12500 of 30000 it shows "12s" and "17s".
     */
    private void updateTimeLabels(int currenPosition, int duration) {
        startTimeTextView.setText(String.format("%ds", currenPosition / 1000));
        endTimeTextView.setText(String.format("%ds", (duration - currenPosition) / 1000));
    }

    /**
     * With a clip, the labels and bar are sized to nearlyRecordLength; 8,700 ms gives a bar max of
     * 8 and labels "0s" and "8s". Without a clip, the bar is left unchanged.
     */
    private void checkPlayAndUploadButtonStates() {
        if (haveRecordToPlay) {
            buttonPlay.setEnabled(true);
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_play_selector));
            buttonUpload.setEnabled(true);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.record_upload_selector));
            updateTimeLabels(0, nearlyRecordLength);
            recordingBar.setMax(nearlyRecordLength / 1000);
            recordingBar.setProgress(0);
        } else {
            buttonPlay.setEnabled(false);
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_play_disabled));
            buttonUpload.setEnabled(false);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_upload_disabled));
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; needFinish is true only in the
     * onCreate path.
     */
    private void notifyNoSdCard(final boolean needFinish, final int messageResourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(messageResourceId), new Runnable() {
                    @Override
                    public void run() {
                        if (needFinish) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void showAuthUserDialog() {
        userInfoDialogController.showDialog();
    }

    /**
     * Adds nothing to the inherited behaviour.
     */
    @Override
    protected void resume() {
        super.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is finishing; an ordinary pause leaves the recorder,
        // player and timer running.
        if (isFinishing()) {
            cancelProgressTimer();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
            }
            synchronized (this) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            File sdCard = getExternalCacheDir();
            haveRecordToPlay = false;
            if (sdCard != null) {
                File file = new File(sdCard, RECORD_FILE_NAME);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog controller gets the back press first; if it reports that it handled it, the
        // activity stays open.
        if ((userInfoDialogController == null || !userInfoDialogController.processBackPressing())) {
            super.onBackPressed();
        }
    }
}
