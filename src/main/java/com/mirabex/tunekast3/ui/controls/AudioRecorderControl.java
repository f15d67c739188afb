package com.mirabex.tunekast3.ui.controls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.encoder.AudioRecorderHelper;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.mirabex.tunekast3.views.UserInfoDialogController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * Message recorder of a player screen: the microphone button opens the recorder and records (up
 * to the station's audio message duration, shown by the progress bar); restart records again,
 * send encodes the recording and, after the user's name and e-mail, uploads it to the station;
 * a tap on the recorder cancels. Photos and videos taken for the station (activity results 400
 * photo, 401 picked picture, 402 video) are uploaded the same way. Subclasses give the views and
 * the screen.
 */
public abstract class AudioRecorderControl extends UiControl {

    public static final int PROGRESS_UPDATE_DELAY = 100;
    public static final int VISUALIZER_UPDATE_DELAY = 30;
    public static final int SKIP_AMPLITUDE_RATE = 10;
    public static final String TAKE_PHOTO_TEMP_FILE_PATH = "takePhotoTemp.jpg";
    public static final String RECORD_VIDEO_TEMP_FILE_PATH = "recordVideoTemp.mpg";
    private static final String SHARED_PERMISSION_REQUESTED = "RECORD_AUDIO_PERMISSION_REQUESTED";

    /*
     * views, set by setViews
     */
    protected RelativeLayout microphoneLayout;
    protected View microphoneButton;
    protected RelativeLayout audioRecorderControlsLayout;
    protected View restartRecordButton;
    protected View sendRecordButton;
    protected AudioRecorderVisualizerView recorderVisualizerView;
    protected SeekBar recordAudioProgressBar;
    protected TextView tapToCancelTextView;
    protected TextView maxTimeTextView;

    protected AudioRecorderHelper audioRecorderHelper;
    protected FileUploader fileUploader;
    protected UserInfoDialogController userInfoDialogController;
    protected ProgressDialog waitAlertDialog;

    private Context context;
    private String pathWave;
    private String pathAacBase64;
    private String uploadUrl;
    private int maxRecordTime;

    private boolean recorderVisible;
    private volatile boolean recording;
    private boolean hasRecordedAudio;
    private long recordStartTime;
    private Runnable onStopped;
    private Timer progressTimer;
    private int visualizerGeneration;
    private Upload pendingUpload;

    public AudioRecorderControl(UiController player, int id) {
        super(player, id);
    }

    protected abstract void setViews(View playerView);

    protected abstract void setupViewSizes(UiCalculations uiCalculations);

    protected abstract BaseActivity getPlayerActivity();

    /** Where the user name and e-mail dialog is shown */
    protected abstract ViewGroup getUserInterfaceViewGroup();

    protected abstract void onRecorderShowHide(boolean showing);

    public abstract String getTagTime();

    public abstract String getTag();

    public abstract String getTagType();

    @Override
    public void setupView(UiCalculations uiCalculations, View playerView) {
        super.setupView(uiCalculations, playerView);
        setViews(playerView);
        context = playerView.getContext();

        StationProfile profile = getPlayerActivity().getDataManager().getStationProfile();
        if (profile != null) {
            uploadUrl = profile.getAudioMessageUrl();
            maxRecordTime = (int) profile.getAudioMessageDuration();
        }
        fileUploader = RoboGuice.getInjector(context).getInstance(FileUploader.class);

        String cache = context.getExternalCacheDir().getAbsolutePath();
        pathWave = cache + "/player_record.wav";
        pathAacBase64 = cache + "/player_record.aac_base_64";
        audioRecorderHelper = new AudioRecorderHelper(pathWave, cache + "/player_record.aac", new RecorderStatusListener());

        audioRecorderControlsLayout.setVisibility(View.GONE);
        recordAudioProgressBar.setMax(Math.max(1, maxRecordTime));
        recordAudioProgressBar.setEnabled(false);
        maxTimeTextView.setText(printTime(maxRecordTime / 10));

        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recorderVisible) {
                    onRecordClick();
                }
            }
        });
        restartRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecordAudio(new Runnable() {
                        @Override
                        public void run() {
                            startRecordAudio();
                        }
                    });
                } else {
                    startRecordAudio();
                }
            }
        });
        sendRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAudio();
            }
        });
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecordAudio();
            }
        };
        tapToCancelTextView.setOnClickListener(cancel);
        audioRecorderControlsLayout.setOnClickListener(cancel);

        setupViewSizes(uiCalculations);
        initUserInfoDialog(getUserInterfaceViewGroup());
    }

    public boolean isRecorderVisible() {
        return recorderVisible;
    }

    /**
     * Back / tap on the recorder: closes the user info dialog if open, otherwise stops recording
     * and closes the recorder
     */
    public void cancelRecordAudio() {
        if (userInfoDialogController != null && userInfoDialogController.processBackPressing()) {
            return;
        }
        if (recording) {
            stopRecordAudio(new Runnable() {
                @Override
                public void run() {
                    hideRecorder();
                }
            });
        } else {
            hideRecorder();
        }
    }

    @Override
    public void onMessage(int category, int message, Bundle data) {
        super.onMessage(category, message, data);
        // screen paused: stop recording, keep what was recorded
        if (category == 0 && message == 300 && recording) {
            stopRecordAudio(null);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        return new HashMap<String, View>();
    }

    /*
     * Recording
     */

    private void onRecordClick() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean requested = preferences.getBoolean(SHARED_PERMISSION_REQUESTED, false);
        final BaseActivity activity = getPlayerActivity();
        activity.permission(requested, Manifest.permission.RECORD_AUDIO,
                context.getString(R.string.permission_record_audio_title),
                context.getString(R.string.permission_record_audio_message),
                new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {
                        if (!requested) {
                            preferences.edit().putBoolean(SHARED_PERMISSION_REQUESTED, true).commit();
                        }
                        switch (getParam()) {
                            case BaseActivity.PERMISSION_ALLOWED:
                                showRecorder();
                                startRecordAudio();
                                break;
                            case BaseActivity.PERMISSION_DISABLED:
                                DialogUtils.showOkCancelMessageBox(context,
                                        context.getString(R.string.permission_record_audio_disabled_title),
                                        context.getString(R.string.permission_record_audio_disabled_message),
                                        context.getString(R.string.permission_disabled_ok),
                                        context.getString(R.string.permission_disabled_settings),
                                        false,
                                        null,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        },
                                        activity.getHandlerWrapper()).show();
                                break;
                        }
                    }
                });
    }

    private void showRecorder() {
        if (!recorderVisible) {
            recorderVisible = true;
            hasRecordedAudio = false;
            recorderVisualizerView.clearAmplitudes();
            recorderVisualizerView.invalidate();
            recordAudioProgressBar.setProgress(0);
            audioRecorderControlsLayout.setVisibility(View.VISIBLE);
            microphoneLayout.setVisibility(View.GONE);
            updateButtons();
            onRecorderShowHide(true);
        }
    }

    private void hideRecorder() {
        if (recorderVisible) {
            recorderVisible = false;
            audioRecorderControlsLayout.setVisibility(View.GONE);
            microphoneLayout.setVisibility(View.VISIBLE);
            onRecorderShowHide(false);
        }
    }

    private void startRecordAudio() {
        if (recording) {
            return;
        }
        player.getAudioController().stopAnyAudio();
        hasRecordedAudio = false;
        recorderVisualizerView.clearAmplitudes();
        recordAudioProgressBar.setProgress(0);
        if (audioRecorderHelper.startRecord()) {
            recording = true;
            recordStartTime = System.currentTimeMillis();
            startProgressTimer();
            startInvalidateVisualizer();
        } else {
            showMessage(R.string.audio_recorder_media_recorder_error);
        }
        updateButtons();
    }

    /**
     * Stops recording; afterStopped runs (on the UI) once the recording is closed
     */
    private void stopRecordAudio(Runnable afterStopped) {
        synchronized (this) {
            if (!recording) {
                return;
            }
            onStopped = afterStopped;
        }
        stopProgressTimer();
        audioRecorderHelper.stopRecordAudio();
    }

    private void sendAudio() {
        if (recording) {
            stopRecordAudio(new Runnable() {
                @Override
                public void run() {
                    encodeAndUploadAudio();
                }
            });
        } else {
            encodeAndUploadAudio();
        }
    }

    private void encodeAndUploadAudio() {
        if (hasRecordedAudio) {
            displayWaitDialog(R.string.audio_recorder_encode_message);
            audioRecorderHelper.encode();
        } else {
            showMessage(R.string.audio_recorder_audio_file_not_found);
        }
    }

    private void updateButtons() {
        sendRecordButton.setEnabled(hasRecordedAudio || recording);
        restartRecordButton.setEnabled(recorderVisible);
    }

    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer("AudioRecorderProgress");
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final int elapsed = (int) (System.currentTimeMillis() - recordStartTime);
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!recording) {
                            return;
                        }
                        recordAudioProgressBar.setProgress(Math.min(elapsed, maxRecordTime));
                        if (maxRecordTime > 0 && elapsed >= maxRecordTime) {
                            stopRecordAudio(null);
                        }
                    }
                });
            }
        }, PROGRESS_UPDATE_DELAY, PROGRESS_UPDATE_DELAY);
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void startInvalidateVisualizer() {
        final int generation = ++visualizerGeneration;
        player.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (generation == visualizerGeneration && recording) {
                    recorderVisualizerView.invalidate();
                    player.getHandler().postDelayed(this, VISUALIZER_UPDATE_DELAY);
                }
            }
        });
    }

    private class RecorderStatusListener implements AudioRecorderHelper.StatusListener {
        @Override
        public void onReceiveData(short[] data, int count) {
            for (int i = 0; i < count; i += SKIP_AMPLITUDE_RATE) {
                recorderVisualizerView.updateVisualizer(data[i]);
            }
        }

        @Override
        public void onStopRecord(final boolean success) {
            final Runnable after;
            synchronized (AudioRecorderControl.this) {
                recording = false;
                after = onStopped;
                onStopped = null;
            }
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    stopProgressTimer();
                    visualizerGeneration++;
                    if (success) {
                        hasRecordedAudio = true;
                        updateButtons();
                        if (after != null) {
                            after.run();
                        }
                    } else {
                        updateButtons();
                        showMessage(R.string.audio_recorder_media_recorder_error);
                    }
                }
            });
        }

        @Override
        public void onEncoded(final boolean success) {
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideWaitDialog();
                    if (success) {
                        askUserInfoAndUpload(new Upload(pathWave, pathAacBase64, ".m4a",
                                context.getExternalCacheDir().getAbsolutePath(), "/media/audio/", 10));
                    } else {
                        showMessage(R.string.audio_recorder_result_fail);
                    }
                }
            });
        }
    }

    /*
     * Photos and videos
     */

    public void handleMedia(int requestCode, Intent data) {
        final String filesDir = context.getExternalFilesDir(null).getAbsolutePath();
        if (requestCode == 400) {
            hideWaitDialog();
            askUserInfoAndUpload(new Upload(filesDir + "/" + TAKE_PHOTO_TEMP_FILE_PATH, null, ".jpg", filesDir, "/media/photo/", 12));
        } else if (requestCode == 402) {
            hideWaitDialog();
            askUserInfoAndUpload(new Upload(filesDir + "/" + RECORD_VIDEO_TEMP_FILE_PATH, null, ".mp4", filesDir, "/media/video/", 11));
        } else if (requestCode == 401 && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        InputStream is = context.getContentResolver().openInputStream(uri);
                        FileOutputStream os = new FileOutputStream(filesDir + "/" + TAKE_PHOTO_TEMP_FILE_PATH);
                        try {
                            FileUploader.streamCopy(is, os, 4096);
                            success = true;
                        } finally {
                            is.close();
                            os.close();
                        }
                    } catch (Exception e) {
                        LogFactory.get().e(AudioRecorderControl.class, "Fail to copy selected image, uri : " + uri, e);
                    }
                    final boolean copied = success;
                    player.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            if (copied) {
                                askUserInfoAndUpload(new Upload(filesDir + "/" + TAKE_PHOTO_TEMP_FILE_PATH, null, ".jpg", filesDir, "/media/photo/", 12));
                            } else {
                                showMessage(R.string.audio_recorder_result_fail);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public void cancelHandleMedia(int type) {
        hideWaitDialog();
    }

    /*
     * Upload
     */

    private static class Upload {
        final String path;
        final String base64Path;
        final String extension;
        final String folder;
        final String remoteFolder;
        final int type;

        Upload(String path, String base64Path, String extension, String folder, String remoteFolder, int type) {
            this.path = path;
            this.base64Path = base64Path;
            this.extension = extension;
            this.folder = folder;
            this.remoteFolder = remoteFolder;
            this.type = type;
        }
    }

    private void askUserInfoAndUpload(Upload upload) {
        pendingUpload = upload;
        UserInfo userInfo = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
        showUserInfoLayout(true);
        userInfoDialogController.setUserInfo(userInfo != null ? userInfo : new UserInfo());
        userInfoDialogController.showDialog();
    }

    private void initUserInfoDialog(ViewGroup rootLayout) {
        UserInfo userInfo = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
        userInfoDialogController = new UserInfoDialogController(getPlayerActivity(), rootLayout,
                new Runnable() {
                    @Override
                    public void run() {
                        UserInfo info = userInfoDialogController.getUserInfo();
                        getPlayerActivity().getStorageDAO().backupData(UserInfo.class, info);
                        info.setTagTime(getTagTime());
                        info.setTagType(getTagType());
                        info.setTag(getTag());
                        if (pendingUpload != null) {
                            upload(pendingUpload, info);
                        }
                        pendingUpload = null;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        pendingUpload = null;
                        showUserInfoLayout(false);
                        hideRecorder();
                    }
                },
                getPlayerActivity().getString(R.string.auth_button_label),
                userInfo != null ? userInfo : new UserInfo());
        userInfoDialogController.initialize();
    }

    private void upload(Upload upload, UserInfo userInfo) {
        displayWaitDialog(R.string.audio_recorder_upload_message);
        FileUploader.Uploader uploader = fileUploader.createUploader()
                .set(50, userInfo)
                .set(100, upload.path)
                .set(102, upload.extension)
                .set(103, upload.folder)
                .set(151, upload.remoteFolder)
                .set(200, new Runnable() {
                    @Override
                    public void run() {
                        finishUpload();
                        String stationName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                        DialogUtils.showMessageBox(getPlayerActivity(),
                                String.format(getPlayerActivity().getString(R.string.audio_recorder_result_success), stationName));
                    }
                })
                .set(201, new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {
                        finishUpload();
                        boolean serverRefused = getParam() != null && getParam() == 501;
                        showMessage(serverRefused ? R.string.audio_recorder_result_fail : R.string.audio_recorder_network_error);
                    }
                });
        if (upload.base64Path != null) {
            uploader.set(101, upload.base64Path).set(150, uploadUrl);
        }
        uploader.uploadRecordedAudio(player.getHandler(), upload.type);
    }

    private void finishUpload() {
        showUserInfoLayout(false);
        hideWaitDialog();
        hideRecorder();
    }

    private void showUserInfoLayout(boolean show) {
        ViewGroup viewGroup = getUserInterfaceViewGroup();
        viewGroup.setVisibility(show ? View.VISIBLE : View.GONE);
        viewGroup.setBackgroundDrawable(show ? new ColorDrawable(Color.WHITE) : null);
    }

    /*
     * Messages
     */

    private void displayWaitDialog(int messageId) {
        hideWaitDialog();
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
        waitAlertDialog.setMessage(context.getString(messageId));
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }

    private void hideWaitDialog() {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
            waitAlertDialog = null;
        }
    }

    private void showMessage(int messageId) {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text), context.getString(messageId));
    }

    /**
     * time in hundredths of a second as mm:ss
     */
    private static String printTime(int time) {
        int minutes = time / (60 * 100);
        int seconds = (time - minutes * 60 * 100) / 100;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
