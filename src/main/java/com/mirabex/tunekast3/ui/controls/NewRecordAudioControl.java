/*
 * Drives an on-screen recorder that captures a voice clip, plays it back, encodes it and uploads
 * it with user details. It also starts photo, picture and video capture through other apps and
 * uploads those files the same way. Clicks move a three-value state field between idle, recording
 * and playback. Two helper objects share one WAV path: one records into it and one plays from it,
 * and both report through status listeners that post work to the player's handler. A stop request
 * stores a follow-up runnable that runs once the recorder reports the stop, and submitting the
 * user-info form runs whichever upload runnable was queued last, while a Timer and a
 * self-reposting runnable refresh labels and visualizer.
 */
package com.mirabex.tunekast3.ui.controls;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.mirabex.media.encoder.AudioRecorderHelper;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.animation.RecordToCircleAnimatedDrawable;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.mirabex.tunekast3.views.UserInfoDialogController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A UiControl whose setupView must run before any other method here, since it finds every view,
 * builds both audio helpers and creates the user-info dialog controller that the encode and media
 * callbacks use.
 */
public class NewRecordAudioControl extends UiControl {

    /**
     * Period in milliseconds of the Timer in startTextTimer, used both while recording and during
     * playback, so the time labels step about every 0.7 seconds.
     */
    public static final int PLAY_AUDIO_UPDATE_DELAY = 700;
    /**
     * Length in milliseconds of both record-button morph animations, circle to square and square
     * to circle.
     */
    public static final int ANIMATION_DURATION = 500;
    private static final boolean USE_SHARE_UPLOAD_LAYOUT = false;


    /**
     * Delay in milliseconds between visualizer redraws scheduled by CustomInvalidateRunnable.
     */
    private static final int VISUALIZER_UPDATE_DELAY = 30;
    /**
     * Step through each sample buffer from the helpers: only every tenth sample reaches the
     * visualizer.
     */
    public static final int SKIP_AMPLITUDE_RATE = 10;
    /**
     * File name under the app's external files dir; the camera writes here and a picked gallery
     * image is copied here, so both photo routes upload this same file.
     */
    public static final String TAKE_PHOTO_TEMP_FILE_PATH = "takePhotoTemp.jpg";
    /**
     * File name under the external files dir that the video capture app writes into and the video
     * upload reads from.
     */
    public static final String RECORD_VIDEO_TEMP_FILE_PATH = "recordVideoTemp.mpg";
    /**
     * Record-method menu views, found in setViews from the activity and shown or hidden by
     * openRecordMethodLayout and closeRecordMethodLayout.
     */
    protected View recordMethodLayout;
    protected View recordMethodLayoutParent;
    protected ViewGroup recordMethodRecordVideo;
    protected ViewGroup recordMethodSelectPicture;
    protected ViewGroup recordMethodTakePhoto;
    protected ViewGroup recordMethodRecordAudio;
    protected View recordMethodCancel;
    protected View recordMethodTitle;
    protected View recordMethodSubtitle;

    /**
     * Follow-up to run once the recorder helper reports that it stopped. requestStopRecord sets it
     * only when none is pending, and each follow-up clears it, so the first stop reason wins until
     * then. Accessed under this object's lock.
     */
    private Runnable onStopped;
    protected UserInfoDialogController userInfoDialogController;

    /**
     * Set in setupView under the external cache dir: the WAV file is written by the recorder and
     * read by the player helper, the AAC file is the recorder's encode target, and the base64 path
     * is passed to the audio upload.
     */
    private String pathWave;
    private String pathAac;
    private String pathAacBase64;

    /**
     * MainActivity's touch listener, saved while the recorder shows and put back on hide; null
     * until the first show.
     */
    private MainActivity.MotionEventListener savedActiveTouchListener = null;

    private View openRecorderLayout;
    private View openRecorderButton;
    private View openShareLayout;
    private View openShareButton;

    /**
     * recorder controls
     */
    private ViewGroup audioRecorderRoot;
    /**
     * Panel holding the recorder controls; setupViewSizes gives it a translucent background and
     * its size.
     */
    private ViewGroup controlsRoot;
    private View recordingButtonsLayout;
    private ImageView startRecordButton;
    private ImageView stopRecordButton;
    private View animatedRecordButtonView;
    private ImageView startPlayButton;
    private ImageView stopPlayButton;
    private View sendRecordButton;
    private TextView sendRecordButtonText;
    private View exitRecordButton;
    private TextView exitRecordButtonText;
    private TextView startTextView;
    private TextView endTextView;
    /**
     * Generation number for visualizer redraw loops. Each start or stop bumps it, and a running
     * CustomInvalidateRunnable ends once the number it captured no longer matches. Read and
     * written under this object's lock.
     */
    private volatile int invalidateVisualizerCounter = 0;
    private AudioRecorderVisualizerView recorderVisualizerView;

    /**
     * True between showRecorder and hideRecorder. It guards both methods against repeat calls and
     * blocks the open-recorder and share buttons while the panel shows.
     */
    private boolean recorderIsVisible;


    /**
     * Recording limit, set through setMaxRecordTime. The display code divides it by 10 before
     * printTime, which takes hundredths of a second, so it is read as milliseconds. Stays 0 until
     * set.
     */
    private int maxRecordTime;
    /**
     * When false, the share button does not open the record-method menu.
     */
    private boolean useRecordMethodMenu = true;
    /**
     * Server address passed to the audio upload; set through setUploadUrl.
     */
    private String uploadUrl;
    private String stationName;

    /**
     * Audio Play/Record States
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PLAY_AUDIO = 2;

    /**
     * Current mode, one of the STATE_ constants. It drives updateEnabledButtonsState, the record
     * area's start/stop toggle and what the label timer shows. It is also written from helper
     * listeners and the playback thread.
     */
    private int state = STATE_IDLE;

    /**
     * Timer updates for Recorder
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 500;
    private static final int PROGRESS_MAX_VALUE_MULTIPLAYER = 500;

    /**
     * Timer behind the time labels, null when none runs; startTextTimer cancels any existing one
     * before making a new one.
     */
    private Timer textUpdateTimer = null;
    /**
     * Wall-clock milliseconds when the current label timer started, the base for elapsed time.
     */
    private long startTime;

    /**
     * Label texts computed on the timer thread or the handler and applied by invalidateTexts.
     */
    private String startTextToDisplay;
    private String endTextToDisplay;

    /**
     * Applies both texts under the same lock the timer holds while writing them, so the two labels
     * show a pair from the same tick.
     */
    private Runnable invalidateTexts = new Runnable() {
        @Override
        public void run() {
            synchronized (NewRecordAudioControl.this) {
                startTextView.setText(startTextToDisplay);
                endTextView.setText(endTextToDisplay);
            }
        }
    };

    private volatile long recordStartedTime;
    /**
     * Whether a finished clip exists in the WAV file; it enables play and send and decides whether
     * encodeAndUploadAudio encodes.
     */
    private boolean hasRecordedAudio;
    /**
     * Length of the last clip from calculateDuration, capped at maxRecordTime and divided by 10
     * for display like the limit.
     */
    private int recordedAudioLength;


    /**
     * Both helpers use the same WAV path: audioRecorderHelper records and encodes to AAC, and
     * audioPlayerHelper, built with no AAC path, plays the file back.
     */
    protected AudioRecorderHelper audioPlayerHelper;
    protected AudioRecorderHelper audioRecorderHelper;
    private Context context;
    /**
     * Upload helper injected through setFileUploader; it must be set before any upload runnable
     * runs.
     */
    protected FileUploader fileUploader;

    /**
     * Stop follow-up for a user cancel: closes the panel and does not mark the clip as recorded.
     */
    private Runnable stopByUserCancelRunnable = new Runnable() {
        @Override
        public void run() {
            hideRecorder();
            clearOnStoppedRunnable();

        }
    };

    /**
     * Stop follow-up when the label timer reaches the limit: keeps the clip, caps its length and
     * enables play and send, without encoding. Example: limit 60000 and a reported 60400 store
     * 60000.
     */
    private Runnable stopByTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hasRecordedAudio = true;
            recordedAudioLength = audioRecorderHelper.calculateDuration();
            if(recordedAudioLength>maxRecordTime){
                recordedAudioLength = maxRecordTime;
            }
            updateEnabledButtonsState();
            clearOnStoppedRunnable();

        }
    };
    /**
     * Restart follow-up: clears the pending stop first so a later stop request is accepted again,
     * then begins a new take.
     */
    private Runnable stopUserRestartRunnable = new Runnable() {
        @Override
        public void run() {
            clearOnStoppedRunnable();
            startRecordAudio();
        }
    };
    /**
     * Upload follow-up: keeps and caps the clip as a timeout does, then starts encoding; the
     * result arrives in CustomStatusListener.onEncoded.
     */
    private Runnable stopUserUploadRunnable = new Runnable() {
        @Override
        public void run() {
            clearOnStoppedRunnable();
            hasRecordedAudio = true;
            recordedAudioLength = audioRecorderHelper.calculateDuration();
            if(recordedAudioLength>maxRecordTime){
                recordedAudioLength = maxRecordTime;
            }
            updateEnabledButtonsState();
            encodeAndUploadAudio();
        }
    };
    /**
     * Follow-up for a stop from the record area or an activity pause: keeps the clip and enables
     * play and send, nothing more.
     */
    private Runnable stopByActivityPauseRunnable = new Runnable() {
        @Override
        public void run() {
            clearOnStoppedRunnable();
            hasRecordedAudio = true;
            recordedAudioLength = audioRecorderHelper.calculateDuration();
            if(recordedAudioLength>maxRecordTime){
                recordedAudioLength = maxRecordTime;
            }
            updateEnabledButtonsState();
        }
    };
    /**
     * Posted when a helper reports a failed stop; shows the media recorder error text.
     */
    private Runnable stopByErrorRunnable = new Runnable() {
        @Override
        public void run() {
            displayStopRecordProblem();
            clearOnStoppedRunnable();
        }
    };

    /**
     * Single slot for the progress dialog. Each display method dismisses the previous one before
     * replacing it, and hideWaitDialog dismisses it and clears the slot.
     */
    protected ProgressDialog waitAlertDialog;
    /**
     * Upload queued for the next submit of the user-info form; set when encoding or a media result
     * finishes and cleared after the submit runs it.
     */
    private RunnableWithParams<UserInfo> startUploadRunnable;
    /**
     * Uploads the encoded audio. The UserInfo given as parameter, the base64 and WAV paths,
     * extension, cache dir, upload URL and folder are passed as numeric-keyed settings that the
     * uploader interprets, followed by a success runnable and a failure runnable taking an
     * Integer.
     */
    private RunnableWithParams<UserInfo> startUploadAudioRunnable = new RunnableWithParams<UserInfo>(){
        @Override
        public void run() {
            fileUploader.createUploader()
                    .set(50, (UserInfo)getParam())
                    .set(101, pathAacBase64)
                    .set(100, pathWave)
                    .set(102, ".m4a")
                    .set(103, context.getExternalCacheDir().getAbsolutePath())
                    .set(150, uploadUrl)
                    .set(151, "/media/audio/")
                    .set(200, new Runnable() {
                        @Override
                        public void run() {
                            // hide user name layout and show success message
                            showUserHideDialogLayout(false);

                            hideWaitDialog();
                            hideRecorder();
                            // The success text uses the display name from the station profile, not
                            // the stationName field.
                            String stationName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                            DialogUtils.showMessageBox(getPlayerActivity(),String.format(getPlayerActivity().getString(R.string.audio_recorder_result_success),stationName));
                        }
                    })
                    .set(201, new RunnableWithParams<Integer>(){
                        @Override
                        public void run() {
                            // Failure codes: a null code or 500 shows the network error text and
                            // 501 the result-fail text, both after closing the form, wait dialog
                            // and panel. Any other code leaves all of them open.
                            if(getParam()==null || getParam().intValue()==500){
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),getPlayerActivity().getString(R.string.audio_recorder_network_error));
                            }else if(getParam().intValue()==501){
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                            }

                        }
                    })
                    .uploadRecordedAudio(player.getHandler(), 10);
        }
    };
    /**
     * Photo upload: same flow and callbacks as the audio upload, reading the temp photo file from
     * the external files dir with a .jpg extension.
     */
    private RunnableWithParams<UserInfo> startUploadPhotoRunnable = new RunnableWithParams<UserInfo>(){
        @Override
        public void run() {
            final String photoPath = context.getExternalFilesDir(null) + "/" + TAKE_PHOTO_TEMP_FILE_PATH;
            fileUploader.createUploader()
                    .set(50, (UserInfo)getParam())
                    .set(100, photoPath)
                    .set(102, ".jpg")
                    .set(103, context.getExternalFilesDir(null).getAbsolutePath())
                    .set(151, "/media/photo/")
                    .set(200, new Runnable(){
                        @Override
                        public void run() {
                            // hide user name layout and show success message
                            showUserHideDialogLayout(false);

                            hideWaitDialog();
                            hideRecorder();
                            String stationName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                            DialogUtils.showMessageBox(getPlayerActivity(), String.format(getPlayerActivity().getString(R.string.audio_recorder_result_success),stationName));
                        }
                    })
                    .set(201,new RunnableWithParams<Integer>(){
                        @Override
                        public void run() {
                            // Same code handling as in the audio failure callback.
                            if(getParam()==null || getParam().intValue()==500){
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),getPlayerActivity().getString(R.string.audio_recorder_network_error));
                            }else if(getParam().intValue()==501){
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                            }

                        }
                    })
                    .uploadRecordedAudio(player.getHandler(), 12);
        }
    };
    /**
     * Video upload: reads the temp video file that the capture app wrote and sends it with an .mp4
     * extension.
     */
    private RunnableWithParams<UserInfo> startUploadVideoRunnable = new RunnableWithParams<UserInfo>(){
        @Override
        public void run() {
            final String videoPath = context.getExternalFilesDir(null) + "/" + RECORD_VIDEO_TEMP_FILE_PATH;
            fileUploader.createUploader()
                    .set(50, (UserInfo)getParam())
                    .set(100, videoPath)
                    .set(102, ".mp4")
                    .set(103, context.getExternalFilesDir(null).getAbsolutePath())
                    .set(151, "/media/video/")
                    .set(200, new Runnable(){
                        @Override
                        public void run() {
                            // hide user name layout and show success message
                            showUserHideDialogLayout(false);

                            hideWaitDialog();
                            hideRecorder();
                            String stationName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                            DialogUtils.showMessageBox(getPlayerActivity(), String.format(getPlayerActivity().getString(R.string.audio_recorder_result_success),stationName));
                        }
                    })
                    .set(201,new RunnableWithParams<Integer>(){
                        @Override
                        public void run() {
                            // Same code handling as in the audio failure callback.
                            if(getParam()==null || getParam().intValue()==500){
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),getPlayerActivity().getString(R.string.audio_recorder_network_error));
                            }else if(getParam().intValue()==501){
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                            }

                        }
                    })
                    .uploadRecordedAudio(player.getHandler(), 11);
        }
    };


    public NewRecordAudioControl(UiController myStateController, int controlId) {
        super(myStateController, controlId);
    }

    /**
     * Looks up every view this control uses: the open-recorder and share buttons in the player
     * layout, and the method menu and recorder panel in the activity. The recorder button starts
     * visible, the share button hidden and the menu gone. Every later setup step reads these
     * fields, so this runs first.
     */
    protected void setViews(View playerLayout) {
        //open recorder view
        openRecorderLayout = playerLayout.findViewById(R.id.recorder_button_layout);
        openRecorderButton = playerLayout.findViewById(R.id.recorder_button);
        /**
         * open share menu
         */
        openShareLayout = playerLayout.findViewById(R.id.upload_button_layout);
        openShareButton = playerLayout.findViewById(R.id.upload_button);

        openRecorderLayout.setVisibility(View.VISIBLE);
        openShareLayout.setVisibility(View.GONE);

        recordMethodLayout = getPlayerActivity().findViewById(R.id.record_method_layout);
        recordMethodLayoutParent = getPlayerActivity().findViewById(R.id.record_method_layout_wrap);
        recordMethodTakePhoto = (ViewGroup) recordMethodLayout.findViewById(R.id.take_photo_layout);
        recordMethodSelectPicture = (ViewGroup) recordMethodLayout.findViewById(R.id.select_picture_layout);
        recordMethodRecordVideo = (ViewGroup) recordMethodLayout.findViewById(R.id.record_video_layout);
        recordMethodRecordAudio = (ViewGroup) recordMethodLayout.findViewById(R.id.record_audio_layout);
        // Finds the item text and icon views itself and sizes them as soon as the four item groups
        // exist.
        checkAndCenterRecordMethodsMenuItems();
        recordMethodCancel = recordMethodLayout.findViewById(R.id.cancel);
        recordMethodTitle = recordMethodLayout.findViewById(R.id.title);
        recordMethodSubtitle = recordMethodLayout.findViewById(R.id.subtitle);

        recordMethodLayout.setVisibility(View.GONE);

        /**
         * recorder controls
         */
        audioRecorderRoot = (ViewGroup) getPlayerActivity().findViewById(R.id.recorder_root);
        // The controls and all buttons below are searched inside the recorder root, so that root
        // must exist in the activity layout.
        controlsRoot = (ViewGroup) audioRecorderRoot.findViewById(R.id.recorder_controls_layout);

        recordingButtonsLayout = audioRecorderRoot.findViewById(R.id.recorder_button_record_layout);
        startRecordButton = (ImageView) audioRecorderRoot.findViewById(R.id.recorder_record_button_view);
        stopRecordButton = (ImageView) audioRecorderRoot.findViewById(R.id.recorder_stop_button_view);
        animatedRecordButtonView = audioRecorderRoot.findViewById(R.id.recorder_record_button_animation);

        startPlayButton = (ImageView) audioRecorderRoot.findViewById(R.id.recorder_play_button_play);
        stopPlayButton = (ImageView) audioRecorderRoot.findViewById(R.id.recorder_play_button_pause);
        sendRecordButton = audioRecorderRoot.findViewById(R.id.recorder_send_button_layout);
        sendRecordButtonText = (TextView) audioRecorderRoot.findViewById(R.id.recorder_send_button_text);
        exitRecordButton = audioRecorderRoot.findViewById(R.id.recorder_exit_button_layout);
        exitRecordButtonText = (TextView) audioRecorderRoot.findViewById(R.id.recorder_exit_button_text);
        startTextView = (TextView) audioRecorderRoot.findViewById(R.id.recorder_text_start);
        endTextView = (TextView) audioRecorderRoot.findViewById(R.id.recorder_text_end);
        recorderVisualizerView = (AudioRecorderVisualizerView) audioRecorderRoot.findViewById(R.id.recorder_visualizer_view);

        TextView middle = (TextView) audioRecorderRoot.findViewById(R.id.recorder_text_middle);
        // Spaces pad both sides of the middle label text.
        middle.setText(" "+player.getAppContext().getString(R.string.recorder_text_middle)+" ");

    }

    /**
     * Lines the four menu icons up in one column. It takes the widest item text, counts icon plus
     * text plus two margins as one item, and gives every icon the same left margin that centres
     * this item in the screen width minus two margins. Example: screen 1080, margin 16, widest
     * text 300 and icon 96 give space 1048, item 428 and a margin of (1048-428)/2 = 310.
     */
    private void checkAndCenterRecordMethodsMenuItems() {

        List<View> itemsLayouts = new ArrayList<>();
        List<View> iconViews = new ArrayList<>();

        itemsLayouts.add(recordMethodLayout.findViewById(R.id.take_photo));
        iconViews.add(recordMethodLayout.findViewById(R.id.take_photo_icon));

        itemsLayouts.add(recordMethodLayout.findViewById(R.id.select_picture));
        iconViews.add(recordMethodLayout.findViewById(R.id.select_picture_icon));

        itemsLayouts.add(recordMethodLayout.findViewById(R.id.record_video));
        iconViews.add(recordMethodLayout.findViewById(R.id.record_video_icon));

        itemsLayouts.add(recordMethodLayout.findViewById(R.id.record_audio));
        iconViews.add(recordMethodLayout.findViewById(R.id.record_audio_icon));

        final int itemIconSize = (int) player.getUiCalculations().scaledHeightDimen(R.dimen.n_recorder_method_item_icon_size);
        int maxTextWidth = 0;
        for (int i = 0; i < itemsLayouts.size(); i++) {
            View textView = itemsLayouts.get(i);
            // measure(0,0) measures with no size limit, so the width read next is the view's
            // natural width.
            textView.measure(0, 0);
            final int textWidth = textView.getMeasuredWidth();
            if (textWidth > maxTextWidth) {
                maxTextWidth = textWidth;
            }
        }


        // place icons

        int defaultMargin = player.getUiCalculations().dimenInPixels(R.dimen.default_margin);
        int emptySpace = player.getUiCalculations().getScreenWidth() - defaultMargin * 2;
        int itemWidth = maxTextWidth + itemIconSize + defaultMargin * 2;
        int iconLeftOffset = (emptySpace - itemWidth) / 2;

        for (int i = 0; i < iconViews.size(); i++) {
            View iconView = iconViews.get(i);
            // Each icon's parent must be a RelativeLayout for this cast; width and height are
            // forced to the scaled icon size.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            layoutParams.width = itemIconSize;
            layoutParams.height = itemIconSize;
            layoutParams.leftMargin = iconLeftOffset;
            iconView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sizes and places the recorder panel from the UI calculations after every view is found. The
     * bottom bar is as tall as the record area is wide, send and exit share one left margin, the
     * play button is centred in the space beside the record area, and the text row sits between
     * the visualizer's middle and the buttons.
     */
    @SuppressWarnings("deprecation")
    protected void setupViewSizes(UiCalculations uiCalculations){
        //color for background
        int alpha = 100;

        // Panel background is the UI manager's colour at alpha 100.
        int color = player.getUiManager().asColor(alpha);
        controlsRoot.setBackgroundDrawable(new ColorDrawable(color));

        UiCalculation playPauseButtonLayoutUICalc = uiCalculations.getCalculation(R.id.play_pause_button_layout);

        playPauseButtonLayoutUICalc.setupView(openShareLayout, uiCalculations);
        playPauseButtonLayoutUICalc.setupView(openShareButton, uiCalculations);
        playPauseButtonLayoutUICalc.setupView(openRecorderLayout, uiCalculations);
        playPauseButtonLayoutUICalc.setupView(openRecorderButton, uiCalculations);

        // The extra left margin for the share layout applies only to a NewRadioPlayer that
        // supports weather or traffic.
        if(player instanceof NewRadioPlayer && (((NewRadioPlayer) player).isSupportWeather()||((NewRadioPlayer) player).isSupportTraffic())){
            uiCalculations.setup(R.id.ui_main_player_button_left_margin,openShareLayout);
        }
        uiCalculations.setup(R.id.recorder_controls_layout, controlsRoot);
        uiCalculations.setup(R.id.recorder_visualizer_view, audioRecorderRoot.findViewById(R.id.recorder_visualizer_layout));
        uiCalculations.setup(R.id.recorder_visualizer_view,recorderVisualizerView);
        uiCalculations.setup(R.id.recorder_button_record_layout, recordingButtonsLayout);
        uiCalculations.setup(R.id.recorder_record_button_animation, animatedRecordButtonView);
        uiCalculations.setup(R.id.recorder_play_button_play, startPlayButton);
        // The pause button takes the play button's calculation, so whichever of the two shows
        // occupies the same box.
        uiCalculations.setup(R.id.recorder_play_button_play, stopPlayButton);

        int buttonsWidth = uiCalculations.get(R.id.recorder_button_record_layout, CalculationTypes.Width);

        View bottomButtonsLayout = audioRecorderRoot.findViewById(R.id.recorder_buttons_layout);
        RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) bottomButtonsLayout.getLayoutParams();
        buttonsLayoutParams.height = buttonsWidth;
        bottomButtonsLayout.setLayoutParams(buttonsLayoutParams);

        // Width of the space on one side of the centred record area. Example: screen 1080 and
        // record area 200 give 540 - 100 = 440.
        int middleLayoutWidth = uiCalculations.getScreenWidth() / 2 - uiCalculations.get(R.id.recorder_button_record_layout, CalculationTypes.Width)/2;
        sendRecordButtonText.measure(0,0);
        int sendTextWidth = sendRecordButtonText.getMeasuredWidth();
        exitRecordButtonText.measure(0,0);
        int exitTextWidth = exitRecordButtonText.getMeasuredWidth();

        // What is left after both button texts is split into three gaps. With 440 and texts of 100
        // and 80 this gives (440-180)/3 = 86 pixels, used as left margin of both buttons.
        int sendExitOffset = (middleLayoutWidth - exitTextWidth - sendTextWidth)/3;
        RelativeLayout.LayoutParams sendButtonLayoutParams = (RelativeLayout.LayoutParams) sendRecordButton.getLayoutParams();
        sendButtonLayoutParams.leftMargin = sendExitOffset;
        sendRecordButton.setLayoutParams(sendButtonLayoutParams);
        RelativeLayout.LayoutParams exitButtonLayoutParams = (RelativeLayout.LayoutParams) exitRecordButton.getLayoutParams();
        exitButtonLayoutParams.leftMargin = sendExitOffset;
        exitRecordButton.setLayoutParams(exitButtonLayoutParams);

        View playButtonLayout = audioRecorderRoot.findViewById(R.id.recorder_button_play_layout);
        RelativeLayout.LayoutParams playLayoutParams = (RelativeLayout.LayoutParams) playButtonLayout.getLayoutParams();
        playLayoutParams.height = uiCalculations.get(R.id.recorder_button_record_layout, CalculationTypes.Width);
        playLayoutParams.width = playLayoutParams.height;
        // Centres the square play button in that side space: (440 - 200)/2 = 120 with the numbers
        // above.
        playLayoutParams.leftMargin = (middleLayoutWidth - playLayoutParams.width)/2;

        playButtonLayout.setLayoutParams(playLayoutParams);


        // place text in vertical middle
        View textLayout = audioRecorderRoot.findViewById(R.id.recorder_text_layout);
        textLayout.measure(0,0);
        int textLayoutHeight = textLayout.getMeasuredHeight();
        View visualizerLayout = audioRecorderRoot.findViewById(R.id.recorder_visualizer_layout);
        visualizerLayout.measure(0,0);
        int visualizerHeight = visualizerLayout.getMeasuredHeight();
        bottomButtonsLayout.measure(0,0);
        int buttonsHeight = bottomButtonsLayout.getMeasuredHeight();
        audioRecorderRoot.measure(0,0);
        // Height above the buttons; the text row is centred in the part below the visualizer's
        // midpoint. Example: root 1000, buttons 200, visualizer 400 and text 60 give 800, an
        // offset of (800-200-60)/2 = 270 and a top margin of 200+270 = 470.
        int height = audioRecorderRoot.getMeasuredHeight() - buttonsHeight;
        int offset = (height - visualizerHeight / 2 - textLayoutHeight)/2;

        UiCalculations.forRelativeLayoutSet(textLayout, visualizerHeight / 2 + offset, CalculationTypes.TopMargin);

    }

    /**
     * Wires the control once the player layout exists. Views are found first and the panel hidden,
     * then paths and helpers are built from the layout's context, and only then come listeners,
     * the camera check, sizes and the user-info form, each of which reads fields set earlier.
     */
    @Override
    public void setupView(UiCalculations uiCalculations, View playerLayout){
        super.setupView(uiCalculations, playerLayout);
        setViews(playerLayout);
        audioRecorderRoot.setVisibility(View.GONE);
        context = playerLayout.getContext();
        // Fixed file names, so each new take overwrites the previous clip and its encoded copies.
        pathWave = context.getExternalCacheDir().getAbsolutePath()+"/main_screen_record.wav";
        pathAac = context.getExternalCacheDir().getAbsolutePath()+"/main_screen_record.aac";
        pathAacBase64 = context.getExternalCacheDir().getAbsolutePath()+"/main_screen_record.aac_base_64";

        // The recorder gets the listener that runs stop follow-ups and encoding; the player gets a
        // variant that only resets the UI when playback ends.
        audioRecorderHelper = new AudioRecorderHelper(pathWave,pathAac,getStatusListener());
        audioPlayerHelper = new AudioRecorderHelper(pathWave,null,getStatusPlayStatusListener());
        /**
         * Visual setup
         */
        final float cornerRadius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
        // Rounded backgrounds built in the share item colour with the same radius; the four
        // boolean flags differ per view, title and audio item taking opposite pairs and cancel
        // taking all four.
        recordMethodTitle.setBackgroundDrawable(
                ColorChanger.buildRoundedDrawable(
                        context,
                        cornerRadius,
                        context.getResources().getColor(R.color.share_item_background),
                        true,
                        true,
                        false,
                        false));
        recordMethodRecordAudio.setBackgroundDrawable(
                ColorChanger.buildRoundedDrawable(
                        context,
                        cornerRadius,
                        context.getResources().getColor(R.color.share_item_background),
                        false,
                        false,
                        true,
                        true));

        recordMethodCancel.setBackgroundDrawable(
                ColorChanger.buildRoundedDrawable(
                        context,
                        cornerRadius,
                        context.getResources().getColor(R.color.share_item_background),
                        true,
                        true,
                        true,
                        true));


        // Starts idle with no clip, so play and send begin disabled.
        state = STATE_IDLE;
        updateEnabledButtonsState();

        setRecordingControlsListeners();

        setRecorderMenuListeners();

        // Runs after setViews and the context assignment because it hides menu items using the
        // package manager.
        checkDeviceFeatures();

        // Both the exit button and a tap on the panel backdrop cancel; cancelRecordAudio first
        // lets the user-info form take the press.
        View.OnClickListener exitClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                cancelRecordAudio();
            }
        };
        exitRecordButton.setOnClickListener(exitClickListener);
        audioRecorderRoot.setOnClickListener(exitClickListener);

        setupViewSizes(uiCalculations);

        // The form goes into the main recorder layout, the same view group that
        // showUserHideDialogLayout shows and hides.
        initUserInfoDialog(getUserInterfaceViewGroup());
    }

    /**
     * The record area toggles. While recording it requests a stop with the ACTIVITY_PAUSE reason,
     * whose follow-up keeps the clip; otherwise it starts a new take, which overwrites the WAV
     * file.
     */
    private void setRecordingControlsListeners() {
        recordingButtonsLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(state==STATE_RECORDING){
                    stopRecordAudio(NewRecordAudioControl.StopReason.ACTIVITY_PAUSE);
                }else{
                    startRecordAudio();
                }
            }
        });

        startPlayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startPlayAudio();
            }
        });

        stopPlayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                stopPlayAudio();
            }
        });

        sendRecordButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendAudio();
            }
        });
    }
    private void setRecorderMenuListeners() {
        openRecorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the panel shows, so a second open cannot stack on the first.
                if (!recorderIsVisible) {
                    onRecordClick();
                }

            }
        });
        openShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method menu opens only when the panel is closed and the menu is enabled.
                if (!recorderIsVisible && useRecordMethodMenu) {
                    openRecordMethodLayout();
                }

            }
        });
        // A tap on the menu backdrop closes it without choosing anything.
        recordMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRecordMethodLayout();

            }
        });

        recordMethodCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRecordMethodLayout();
            }
        });
        recordMethodTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each item starts its action first and then runs the close animation.
                takePhoto();
                closeRecordMethodLayout();

            }
        });

        recordMethodSelectPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPicture();
                closeRecordMethodLayout();
            }
        });

        recordMethodRecordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordVideo();
                closeRecordMethodLayout();
            }
        });

        recordMethodRecordAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecordClick();
                closeRecordMethodLayout();
            }
        });
    }

    /**
     * Menu and wrapper become visible before the open animation starts so the animation is drawn.
     */
    private void openRecordMethodLayout() {
        recordMethodLayout.setVisibility(View.VISIBLE);
        recordMethodLayoutParent.setVisibility(View.VISIBLE);
        Animation open = AnimationUtils.loadAnimation(getPlayerActivity(), R.anim.open_menu);
        open.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        recordMethodLayout.startAnimation(open);

    }

    /**
     * Menu and wrapper are hidden only when the close animation ends, so the animation stays
     * visible; until then the menu still receives clicks.
     */
    private void closeRecordMethodLayout() {
        Animation close = AnimationUtils.loadAnimation(getPlayerActivity(), R.anim.close_menu);
        close.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordMethodLayout.setVisibility(View.GONE);
                recordMethodLayoutParent.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        recordMethodLayout.startAnimation(close);
    }

    /**
     * Without a camera the photo and video items are hidden; picture selection and audio recording
     * stay.
     */
    private void checkDeviceFeatures() {
        PackageManager manager = context.getPackageManager();
        if (!manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            recordMethodTakePhoto.setVisibility(View.GONE);
            recordMethodRecordVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the microphone permission through the activity's permission helper, passing 1 if a
     * stored preference flag says it was asked before and 0 otherwise. The callback stores the
     * flag on first use, then result 0 opens the panel, 1 hides it, and 2 posts a dialog whose
     * buttons either hide the panel or open the system application settings and then hide it.
     */
    private void onRecordClick() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
        final BaseActivity activity = getPlayerActivity();
        activity.permission(
                requested ? 1 : 0
                , android.Manifest.permission.RECORD_AUDIO,
                context.getString(R.string.permission_record_audio_title),
                context.getString(R.string.permission_record_audio_message),
                new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {

                        if (requested == false) {
                            // commit() writes the flag synchronously before the panel changes.
                            preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).commit();
                        }
                        // set layout for audio record
                        switch (getParam()) {
                            case 0:
                                showRecorder();
                                break;
                            case 1:
                                hideRecorder();
                                break;
                            case 2:
                                // The dialog is posted through the activity's handler wrapper
                                // rather than shown inside the permission callback.
                                activity.getHandlerWrapper().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.showOkCancelMessageBox(context,
                                                context.getString(R.string.permission_record_audio_disabled_title),
                                                context.getString(R.string.permission_record_audio_disabled_message),
                                                context.getString(R.string.permission_disabled_ok),
                                                context.getString(R.string.permission_disabled_settings),
                                                false,
                                                new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        hideRecorder();
                                                    }
                                                },
                                                new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                        hideRecorder();
                                                    }
                                                },
                                                activity.getHandlerWrapper()).show();
                                    }
                                });
                                break;
                        }

                    }
                });
    }

    /**
     * While the panel shows, MainActivity's active touch listener is saved and detached so touches
     * are not passed to it; hiding puts the saved listener back. Other activity types are left
     * alone.
     */
    protected void onRecorderShowHide(final boolean show){
        if(show){
            if(getPlayerActivity() instanceof MainActivity){
                final MainActivity mainActivity = (MainActivity)getPlayerActivity();
                savedActiveTouchListener = mainActivity.getActiveTouchListener();
                mainActivity.setActiveTouchListener(null);
            }
        }else{
            if(getPlayerActivity() instanceof MainActivity){
                final MainActivity mainActivity = (MainActivity)getPlayerActivity();
                mainActivity.setActiveTouchListener(savedActiveTouchListener);
            }
        }
    }
    /**
     * Resets a new session: no clip, idle state, cleared visualizer and labels of 00:00 and the
     * limit. Example: limit 60000 becomes 6000 hundredths, printed as 01:00. A second call while
     * visible only logs.
     */
    private void showRecorder() {
        if(recorderIsVisible==false){
            recorderIsVisible = true;
            hasRecordedAudio = false;
            state = STATE_IDLE;
            audioRecorderRoot.setVisibility(View.VISIBLE);
            //reset visualizer
            recorderVisualizerView.clearAmplitudes();
            recorderVisualizerView.invalidate();
            startTextView.setText(printTime(0));
            endTextView.setText(printTime(maxRecordTime / 10));

            onRecorderShowHide(true);
        }else{
            LogFactory.get().e(AudioRecorderControl.class, "Show recorder called Twice!");
        }
    }

    /**
     * Only hides the panel and restores the touch listener; recording or playback are stopped by
     * the callers before this.
     */
    private void hideRecorder() {
        if(recorderIsVisible){
            recorderIsVisible = false;
            audioRecorderRoot.setVisibility(View.GONE);
            onRecorderShowHide(false);
        }else{
            LogFactory.get().e(AudioRecorderControl.class, "Hide recorder called Twice!");
        }
    }

    public boolean isRecorderVisible() {
        return recorderIsVisible;
    }

    /**
     * Acts only when a clip exists. It stops any playback, shows the playing state at once, then
     * starts the helper on a new thread. On success the handler sets the playing state again and
     * starts the visualizer loop and label timer; on failure the state returns to idle and the
     * buttons are refreshed on the handler.
     */
    private void startPlayAudio() {
        if (hasRecordedAudio) {
            stopPlayAudio();
            state = STATE_PLAY_AUDIO;
            updateEnabledButtonsState();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (audioPlayerHelper.startPlay()) {
                            player.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    state = STATE_PLAY_AUDIO;
                                    startInvalidateVisualizer();
                                    updateEnabledButtonsState();
                                    startTextTimer();
                                }
                            });
                        } else {
                            LogFactory.get().e(NewRecordAudioControl.class, "fail to start play audio");
                            state = STATE_IDLE;
                            player.getHandler().post(new Runnable() {
                                public void run() {
                                    updateEnabledButtonsState();
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Acts only during playback. It stops the helper and timer, shows 00:00 and the clip length at
     * once, then after 100 ms shows the limit again. Example: a 12345 ms clip shows 00:12 before
     * switching back.
     */
    private void stopPlayAudio() {
        if (state == STATE_PLAY_AUDIO) {
            audioPlayerHelper.stopPlayAudio();
            stopTextTimer();
            startTextToDisplay = printTime(0);
            endTextToDisplay = printTime(recordedAudioLength  / 10);
            player.getHandler().post(invalidateTexts);
            state = STATE_IDLE;
            updateEnabledButtonsState();
            player.getHandler().postDelayed(new Runnable() {
                public void run() {
                    startTextToDisplay = printTime(0);
                    endTextToDisplay = printTime(maxRecordTime / 10);
                    startTextView.setText(startTextToDisplay);
                    endTextView.setText(endTextToDisplay);
                }
            }, 100);
        }
    }

    /**
     * Does nothing when no timer runs; a cancelled Timer cannot be scheduled again, so the field
     * is cleared and a new one is made next time.
     */
    private void stopTextTimer() {
        if (textUpdateTimer != null) {
            textUpdateTimer.cancel();
            textUpdateTimer = null;
        }
    }

    /**
     * Starts a new Timer that fires at once and then every PLAY_AUDIO_UPDATE_DELAY ms on its own
     * thread. Elapsed time is wall-clock milliseconds divided by 10, the hundredths printTime
     * expects. Playback shows elapsed over the clip length, recording shows elapsed over the
     * limit, and any other state cancels the timer.
     */
    private void startTextTimer() {
        stopTextTimer();
        textUpdateTimer = new Timer();
        startTime = Calendar.getInstance().getTimeInMillis();
        textUpdateTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (NewRecordAudioControl.this) {
                    if (state == STATE_PLAY_AUDIO) {
                        int currentElapsed = (int) ((Calendar.getInstance().getTimeInMillis() - startTime) / 10);

                        // A negative difference is clamped so it prints as 00:00.
                        if (currentElapsed < 0) {
                            currentElapsed = 0;
                        }
                        startTextToDisplay = printTime(currentElapsed);
                        endTextToDisplay = printTime(recordedAudioLength / 10);
                        player.getHandler().post(invalidateTexts);
                    } else if (state == STATE_RECORDING) {
                        int currentElapsed = (int) ((Calendar.getInstance().getTimeInMillis() - startTime) / 10);
                        int recordLimit = maxRecordTime / 10;
                        if (currentElapsed < 0) {
                            currentElapsed = 0;
                        }
                        // Example: limit 60000 gives 6000; a tick at 60.2 s has elapsed 6020, so a
                        // TIMEOUT stop is posted instead of new texts. Later ticks before the stop
                        // lands may post it again, and requestStopRecord keeps only the first
                        // follow-up.
                        if(currentElapsed<recordLimit){
                            synchronized (this){
                                startTextToDisplay = printTime(currentElapsed);
                                endTextToDisplay = printTime(recordLimit);
                            }
                            player.getHandler().post(invalidateTexts);
                        }else{
                            player.getHandler().post(new Runnable(){
                                @Override
                                public void run() {
                                    stopRecordAudio(NewRecordAudioControl.StopReason.TIMEOUT);
                                }
                            });
                        }
                    } else {
                        stopTextTimer();
                    }
                }
            }
        }, 0, PLAY_AUDIO_UPDATE_DELAY);
    }


    /**
     * Ignored while already recording. It stops other audio in the player and any playback, marks
     * recording, disables play and send and starts the morph to the stop square, then starts the
     * helper. If the helper fails, state and buttons return to idle and an error shows; the label
     * timer and visualizer start only on success.
     */
    private void startRecordAudio() {
        if (state != STATE_RECORDING) {
            player.getAudioController().stopAnyAudio();
            stopPlayAudio();
            state = STATE_RECORDING;
            hasRecordedAudio = false;
            updateEnabledButtonsState();
            startCircleToRectAnimation();
            synchronized (this) {
                if (audioRecorderHelper.startRecord()) {
                    displayRecordAudioStarted();
                } else {
                    state = STATE_IDLE;
                    hasRecordedAudio = false;
                    updateEnabledButtonsState();
                    displayRecordAudioStartProblem();
                }
            }
        }
    }

    /**
     * Morphs the round record button into the stop square: the animated view replaces both
     * buttons, and its corner radius and size shrink together from max to min over
     * ANIMATION_DURATION. The animators set the cornerRadius and size properties by name, so those
     * setters must exist. At the end only the stop button shows.
     */
    private void startCircleToRectAnimation() {
        startRecordButton.setVisibility(View.GONE);
        stopRecordButton.setVisibility(View.GONE);
        animatedRecordButtonView.setVisibility(View.VISIBLE);
        UiCalculations calculations = player.getUiCalculations();
        int maxButtonSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size);
        int minButtonSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_button_min_size);
        int maxCornerSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_corner_max_size);
        int minCornerSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_corner_min_size);
        RecordToCircleAnimatedDrawable backgroundDrawable =
                new RecordToCircleAnimatedDrawable(context.getResources().getColor(R.color.color_main_red), maxCornerSize);
        animatedRecordButtonView.setBackgroundDrawable(backgroundDrawable);
        final ObjectAnimator cornerAnimator = ObjectAnimator.ofInt(backgroundDrawable, "cornerRadius", maxCornerSize, minCornerSize);
        // LayoutWrapper writes each animated size into the view's width and height.
        final ObjectAnimator sizeAnimator = ObjectAnimator.ofInt(new LayoutWrapper(animatedRecordButtonView,maxButtonSize), "size", maxButtonSize,minButtonSize);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.playTogether(cornerAnimator, sizeAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatedRecordButtonView.setVisibility(View.GONE);
                stopRecordButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }
    /**
     * Dismisses the wait dialog left by takePhoto and clears the visible flag; no view is hidden
     * here.
     */
    public void cancelHandleMedia(int type){
        hideWaitDialog();
        recorderIsVisible = false;
    }
    /**
     * Reverse morph from the stop square to the round button. The view first jumps to the min size
     * and corner, then both grow to max; at the end the start button shows. Runs once for each
     * stop that requestStopRecord accepts.
     */
    private void startRectToCircleAnimation() {
        startRecordButton.setVisibility(View.GONE);
        stopRecordButton.setVisibility(View.GONE);
        animatedRecordButtonView.setVisibility(View.VISIBLE);
        UiCalculations calculations = player.getUiCalculations();
        int minButtonSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_button_min_size);
        int maxButtonSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size);
        int minCornerSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_corner_min_size);
        int maxCornerSize = (int) calculations.scaledHeightDimen(R.dimen.n_recorder_animation_corner_max_size);

        ViewGroup.LayoutParams layoutParams = animatedRecordButtonView.getLayoutParams();
        layoutParams.width = minButtonSize;
        layoutParams.height = minButtonSize;

        animatedRecordButtonView.setLayoutParams(layoutParams);

        RecordToCircleAnimatedDrawable backgroundDrawable = new RecordToCircleAnimatedDrawable(context.getResources().getColor(R.color.color_main_red), minCornerSize);
        animatedRecordButtonView.setBackgroundDrawable(backgroundDrawable);
        final ObjectAnimator cornerAnimator = ObjectAnimator.ofInt(backgroundDrawable, "cornerRadius", minCornerSize, maxCornerSize);
        final ObjectAnimator sizeAnimator = ObjectAnimator.ofInt(new LayoutWrapper(animatedRecordButtonView,minButtonSize), "size", minButtonSize,maxButtonSize);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.playTogether(cornerAnimator, sizeAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatedRecordButtonView.setVisibility(View.GONE);
                startRecordButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**
     * Ends recording with the upload follow-up, or ends playback, and then calls
     * encodeAndUploadAudio, which encodes only if hasRecordedAudio is already true at that moment.
     */
    private void sendAudio() {
        if (state == STATE_RECORDING) {
            stopRecordAudio(NewRecordAudioControl.StopReason.USER_UPLOAD);
        } else if (state == STATE_PLAY_AUDIO) {
            stopPlayAudio();
        }
        encodeAndUploadAudio();

    }

    /**
     * Back or exit handling: if the user-info form consumes the press, nothing else happens;
     * otherwise recording or playback is stopped and the panel hidden. The cancel follow-up calls
     * hideRecorder again later, which then only logs.
     */
    public void cancelRecordAudio() {
        boolean processed = userInfoDialogController!=null && userInfoDialogController.processBackPressing();
        if(processed==false){
            if(state == STATE_RECORDING){
                stopRecordAudio(NewRecordAudioControl.StopReason.USER_CANCEL);
            }else if(state == STATE_PLAY_AUDIO){
                stopPlayAudio();
            }
            hideRecorder();
        }
    }

    /**
     * Maps a StopReason to its follow-up and asks the helper to stop. Reasons outside the five
     * handled cases, such as ERROR, only produce the log line.
     */
    private void stopRecordAudio(int stopReason) {
        LogFactory.get().i(AudioRecorderControl.class,"request stop record, reason :"+StopReason.asString(stopReason));
        switch(stopReason){
            case StopReason.USER_CANCEL:
                requestStopRecord(stopByUserCancelRunnable);
                break;
            case StopReason.TIMEOUT:
                requestStopRecord(stopByTimeoutRunnable);
                break;
            case StopReason.USER_RESTART:
                requestStopRecord(stopUserRestartRunnable);
                break;
            case StopReason.USER_UPLOAD:
                requestStopRecord(stopUserUploadRunnable);
                break;
            case StopReason.ACTIVITY_PAUSE:
                requestStopRecord(stopByActivityPauseRunnable);
                break;
        }
    }

    private void clearOnStoppedRunnable(){
        synchronized (this){
            onStopped = null;
        }
    }
    /**
     * Stores the follow-up and plays the reverse morph only on the first request while recording;
     * the helper's stop is called on every request, even when idle. The follow-up runs later, when
     * the recorder listener's onStopRecord posts onStopped.
     */
    private void requestStopRecord(Runnable stopRecordRunnable) {
        synchronized (this) {
            if (state == STATE_RECORDING && onStopped==null) {
                onStopped = stopRecordRunnable;
                startRectToCircleAnimation();
            }
            audioRecorderHelper.stopRecordAudio();
        }
    }


    /**
     * Shows the encoding dialog and starts helper encoding only if a clip exists, else a no-audio
     * message. Completion arrives in CustomStatusListener.onEncoded, which dismisses the dialog.
     */
    private void encodeAndUploadAudio() {
        synchronized (this) {
            if (hasRecordedAudio) {
                displayStartEncode();
                audioRecorderHelper.encode();
            } else {
                displayNoRecordedAudioProblem();
            }
        }
    }

    private void displayRecordAudioStarted() {
        startTextTimer();
        startInvalidateVisualizer();
    }

    /**
     * Posted from onStopRecord: stops the label timer and ends the visualizer loop by bumping its
     * counter.
     */
    private void displayStopRecord() {
        synchronized (this) {
            stopTextTimer();
        }
        stopInvalidateVisualizer();
    }

    private void hideWaitDialog() {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
            waitAlertDialog = null;
        }
    }

    /**
     * Replaces any open wait dialog with one the user cannot cancel, so it stays until
     * hideWaitDialog or the next replacement.
     */
    private void displayWaitDialog(String title, String message) {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
        }
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(title);
        waitAlertDialog.setMessage(message);
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }

    /**
     * Same non-cancellable dialog with the encoding text; it stays until onEncoded posts
     * hideWaitDialog.
     */
    private void displayStartEncode() {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
        }
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
        waitAlertDialog.setMessage(context.getString(R.string.audio_recorder_encode_message));
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }

    /**
     * Shown when the form is submitted; the upload success or failure callback dismisses it.
     */
    private void displayUploadDialog() {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
        }
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
        waitAlertDialog.setMessage(context.getString(R.string.audio_recorder_upload_message));
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }

    /**
     * Formats the success text with the stationName field from setStationName.
     */
    private void displayUploadSuccess() {
        DialogUtils.showMessageBox(
                context,
                context.getString(R.string.audio_recorder_title_text),
                String.format(context.getString(R.string.audio_recorder_result_success),
                        stationName));
    }

    private void displayNoRecordedAudioProblem() {
        DialogUtils.showMessageBox(
                context,
                context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_audio_file_not_found));
    }
    /**
     * Shown when the recorder helper fails to start; failed stops below use the same text.
     */
    private void displayRecordAudioStartProblem() {
        DialogUtils.showMessageBox(
                context,
                context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_media_recorder_error));
    }
    private void displayStopRecordProblem() {
        DialogUtils.showMessageBox(
                context,
                context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_media_recorder_error));
    }
    /**
     * Used for a failed encode and for a failed copy of a picked image.
     */
    private void displayEncodeRecordProblem() {
        DialogUtils.showMessageBox(
                context,
                context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_result_fail));
    }

    private void displayUploadRecordProblem() {
        DialogUtils.showMessageBox(
                context,
                context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_network_error));
    }

    /**
     * Sets button looks for the state. Idle shows play and enables play and send only with a clip;
     * recording shows a disabled play and disables send; playback swaps play for pause and enables
     * send. Send's text is white bold custom font when enabled and visualizer colour with the
     * default font otherwise. The record buttons are not touched.
     */
    private void updateEnabledButtonsState() {
        switch (state) {
            case STATE_IDLE:
                if (hasRecordedAudio) {
                    startPlayButton.setVisibility(View.VISIBLE);
                    startPlayButton.setEnabled(true);
                    stopPlayButton.setVisibility(View.GONE);
                    sendRecordButton.setEnabled(true);
                    sendRecordButtonText.setTextColor(context.getResources().getColor(R.color.color_white));
                    sendRecordButtonText.setTypeface(player.getUiManager().getCustomFont(1).getTypeface(), Typeface.BOLD);
                } else {
                    startPlayButton.setVisibility(View.VISIBLE);
                    startPlayButton.setEnabled(false);
                    stopPlayButton.setVisibility(View.GONE);
                    sendRecordButton.setEnabled(false);
                    sendRecordButtonText.setTextColor(context.getResources().getColor(R.color.color_recorder_visualizer));
                    sendRecordButtonText.setTypeface(player.getUiManager().getDefaultFont().getTypeface(), Typeface.NORMAL);
                }
                break;
            case STATE_RECORDING:
                startPlayButton.setVisibility(View.VISIBLE);
                startPlayButton.setEnabled(false);
                stopPlayButton.setVisibility(View.GONE);
                sendRecordButton.setEnabled(false);
                sendRecordButtonText.setTextColor(context.getResources().getColor(R.color.color_recorder_visualizer));
                sendRecordButtonText.setTypeface(player.getUiManager().getDefaultFont().getTypeface(), Typeface.NORMAL);
                break;
            case STATE_PLAY_AUDIO:
                startPlayButton.setVisibility(View.GONE);
                stopPlayButton.setEnabled(true);
                stopPlayButton.setVisibility(View.VISIBLE);
                sendRecordButton.setEnabled(true);
                sendRecordButtonText.setTextColor(context.getResources().getColor(R.color.color_white));
                sendRecordButtonText.setTypeface(player.getUiManager().getCustomFont(1).getTypeface(), Typeface.BOLD);
                break;
        }

    }

    /**
     * A stop request while not recording stores no follow-up but still calls the helper's stop.
     */
    @Override
    public void onMessage(int messageSourceType, int messageId, Bundle data) {
        super.onMessage(messageSourceType, messageId, data);
        // main activity paused
        if (messageSourceType == 0 && messageId == 300) {
            stopRecordAudio(NewRecordAudioControl.StopReason.ACTIVITY_PAUSE);
        }
    }

    /**
     * Bumps the generation and posts a new loop that captures it, so any older loop ends on its
     * next run.
     */
    private void startInvalidateVisualizer() {
        synchronized (this) {
            invalidateVisualizerCounter++;
            player.getHandler().post(new CustomInvalidateRunnable());
        }
    }

    /**
     * Bumping alone ends the running loop; its last run clears the visualizer.
     */
    private void stopInvalidateVisualizer() {
        synchronized (this) {
            invalidateVisualizerCounter++;
        }
    }
    /**
     * Launches the camera app to write into the temp photo file through a FileProvider content
     * URI, with request code 400 that handleMedia checks. The empty wait dialog stays until
     * handleMedia or cancelHandleMedia dismisses it. Nothing happens if no app can handle the
     * intent.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String photoPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + TAKE_PHOTO_TEMP_FILE_PATH;
        Uri photoURI = FileProvider.getUriForFile(context, "com.mirabex.WSOXFM.provider", new File(photoPath));

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
            getPlayerActivity().startActivityForResult(takePictureIntent, 400);
            displayWaitDialog("", "");
        }
    }

    /**
     * Opens a chooser for any image with request code 401; handleMedia then copies the picked
     * content into the temp photo file.
     */
    private void selectPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Ensure that there's an activity to handle the intent
        if (intent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
            getPlayerActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), 401);
        }
    }

    /**
     * Video capture into the temp video file with request code 402; EXTRA_DURATION_LIMIT is in
     * seconds, so capture stops at 10 s.
     */
    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String photoPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + RECORD_VIDEO_TEMP_FILE_PATH;
        Uri photoURI = FileProvider.getUriForFile(context, "com.mirabex.WSOXFM.provider", new File(photoPath));
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // limit to 10 sec
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        if(takeVideoIntent.resolveActivity(getPlayerActivity().getPackageManager())!=null){
            getPlayerActivity().startActivityForResult(takeVideoIntent, 402);
        }
    }

    public void setFileUploader(FileUploader fileUploader) {
        this.fileUploader = fileUploader;
    }

    /**
     * Entry point for activity results. Codes 400 and 402 show the user-info form with the photo
     * or video upload queued; 401 with data copies the picked image on a new thread and then does
     * the same as 400. Stored UserInfo is read before posting, with an empty one when none is
     * stored. Other codes, or 401 without data, are ignored.
     */
    public void handleMedia(int requestCode, Intent data) {
        if (requestCode == 400) {
            final UserInfo userInfo = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideWaitDialog();
                    showUserHideDialogLayout(true);
                    startUploadRunnable = startUploadPhotoRunnable;

                    userInfoDialogController.setUserInfo(userInfo != null? userInfo : new UserInfo());

                    userInfoDialogController.showDialog();
                }
            });
        } else if (requestCode == 402) {
            final UserInfo userInfo = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideWaitDialog();
                    showUserHideDialogLayout(true);
                    startUploadRunnable = startUploadVideoRunnable;

                    userInfoDialogController.setUserInfo(userInfo != null? userInfo : new UserInfo());
                    userInfoDialogController.showDialog();
                }
            });
        } else if (requestCode == 401 && data != null && data.getData() != null) {

            final Uri uri = data.getData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        InputStream is = context.getContentResolver().openInputStream(uri);
                        // Overwrites the temp photo file through a 4096-byte buffered copy, so the
                        // photo upload sends the picked image.
                        FileOutputStream outputStream = new FileOutputStream(context.getExternalFilesDir(null) + "/" + TAKE_PHOTO_TEMP_FILE_PATH);
                        try {
                            FileUploader.streamCopy(is, outputStream, 4096);
                            is.close();
                            outputStream.close();
                            success = true;
                        } catch (IOException e) {
                            LogFactory.get().e(AudioRecorderControl.class, "Fail to copy data from Selected image to Temp, uri : " + uri);
                            is.close();
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        LogFactory.get().e(AudioRecorderControl.class, "Fail to copy Selected image to Temp, uri : " + uri);
                        success = false;
                    }
                    if(success){
                        final UserInfo userInfo  = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
                        player.getHandler().post(new Runnable() {
                            public void run() {
                                hideWaitDialog();
                                showUserHideDialogLayout(true);
                                startUploadRunnable = startUploadPhotoRunnable;

                                userInfoDialogController.setUserInfo(userInfo != null? userInfo : new UserInfo());
                                userInfoDialogController.showDialog();
                            }
                        });
                    }else{
                        // A failed copy dismisses the wait dialog and shows the encode-problem
                        // text.
                        player.getHandler().post(new Runnable() {
                            public void run() {
                                hideWaitDialog();
                                displayEncodeRecordProblem();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Formats hundredths of a second as mm:ss, dropping the hundredths. Example: 12345 gives
     * minutes 12345/6000 = 2, remainder 345 and seconds 3, so 02:03. Minutes do not wrap at 60;
     * 6000 hundredths print as 01:00 and 600000 as 100:00.
     */
    private String printTime(int time) {
        final int minutes = time / (60*100);
        final int time2 = time - minutes*100*60;
        final int seconds = time2 / 100;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Shows the form's container on a white background, or hides it and removes the background;
     * the SDK 16 check uses setBackground where it exists.
     */
    private void showUserHideDialogLayout(boolean show) {
        ViewGroup viewGroup = getUserInterfaceViewGroup();

        if (show) {
            viewGroup.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 16) {
                viewGroup.setBackground(new ColorDrawable(Color.WHITE));
            } else {
                viewGroup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        } else {
            viewGroup.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 16) {
                viewGroup.setBackground(null);
            } else {
                viewGroup.setBackgroundDrawable(null);
            }
        }

    }

    /**
     * Returns null for any player other than NewRadioPlayer.
     */
    private BaseActivity getPlayerActivity() {
        if (player instanceof NewRadioPlayer) {
            return ((NewRadioPlayer) player).getActivity();
        }
        return null;
    }

    private ViewGroup getUserInterfaceViewGroup() {
        return (ViewGroup) getPlayerActivity().findViewById(R.id.main_recorder_layout);
    }


    /**
     * Time tag for uploads: the current episode position for a NewRadioPlayer, otherwise
     * wall-clock milliseconds.
     */
    public String getTagTime() {
        String result;
        if (player instanceof NewRadioPlayer) {
            result = Integer.toString(player.getAudioController().getEpisodePosition());
        } else {
            result = Long.toString(Calendar.getInstance().getTimeInMillis());
        }
        return result;
    }

    /**
     * Tag is the podcast name followed directly by its description with no separator; empty when
     * there is no current episode or the player is another type.
     */
    public String getTag() {
        String result = "";
        if (player instanceof NewRadioPlayer) {
            DownloadItem episodeInfo = player.getAudioController().getCurrentEpisode();

            result = episodeInfo != null ? episodeInfo.getPodcastName() + episodeInfo.getPodcastDescription() : "";
        }
        return result;
    }
    /**
     * Integer stop reasons given to stopRecordAudio; asString names them for the stop log and
     * returns Unknown for any other value.
     */
    public static class StopReason{
        public static final int ERROR = 0;
        public static final int USER_CANCEL = 1;
        public static final int TIMEOUT = 2;
        public static final int USER_RESTART = 3;
        public static final int USER_UPLOAD = 4;
        public static final int ACTIVITY_PAUSE = 5;

        public static String asString(int stopReason){
            String result = "Unknown";
            switch (stopReason){
                case ERROR:
                    result = "Stop by Error";
                    break;
                case USER_CANCEL:
                    result = "Canceled by User";
                    break;
                case TIMEOUT:
                    result = "Timeout";
                    break;
                case USER_RESTART:
                    result = "Restart by User";
                    break;
                case USER_UPLOAD:
                    result = "User press Upload";
                    break;
                case ACTIVITY_PAUSE:
                    result = "Activity Pause";
                    break;
            }
            return result;
        }
    }
    /**
     * One visualizer redraw loop. It keeps the generation number it saw when built; while that
     * still matches, it redraws and reposts itself every VISUALIZER_UPDATE_DELAY ms, and on the
     * first mismatch it posts a clear and stops reposting.
     */
    private class CustomInvalidateRunnable implements Runnable {
        private int invalidateRequestNumber;

        public CustomInvalidateRunnable() {
            synchronized (NewRecordAudioControl.this) {
                invalidateRequestNumber = invalidateVisualizerCounter;
            }
        }

        public void run() {
            synchronized (NewRecordAudioControl.this) {
                if (invalidateVisualizerCounter == invalidateRequestNumber) {
                    recorderVisualizerView.invalidate();
                    player.getHandler().postDelayed(this, VISUALIZER_UPDATE_DELAY);
                } else {
                    player.getHandler().post(new Runnable() {
                        public void run() {
                            recorderVisualizerView.clearAmplitudes();
                            recorderVisualizerView.invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the form controller with the stored UserInfo. Submit shows the upload dialog, stores
     * the entered info, adds time, type and tag, then runs the queued upload once and clears it;
     * with nothing queued it only stores the info. Cancel hides the form and the panel.
     */
    private void initUserInfoDialog(ViewGroup rootLayout) {
        UserInfo userInfo = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
        userInfoDialogController = new UserInfoDialogController(getPlayerActivity(), rootLayout,
                new Runnable() {
                    @Override
                    public void run() {
                        displayUploadDialog();
                        getPlayerActivity().getStorageDAO().backupData(UserInfo.class, userInfoDialogController.getUserInfo());

                        UserInfo userInfo = userInfoDialogController.getUserInfo();
                                        userInfo.setTagTime(getTagTime());
                                        userInfo.setTagType(getTagType());
                                        userInfo.setTag(getTag());
                        if (startUploadRunnable != null) {
                            startUploadRunnable.setAndRun(userInfo);
                        }
                        startUploadRunnable = null;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showUserHideDialogLayout(false);
                        hideRecorder();
                    }
                },
                getPlayerActivity().getString(R.string.auth_button_label),
                userInfo != null ? userInfo : new UserInfo());
        userInfoDialogController.initialize();
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        // Reports no views to the controller.
        return new HashMap<String, View>();
    }

    @Override
    public String getName() {
        return "MainScreen AudioRecorderController";
    }

    /**
     * Listener for the recording helper. Samples feed the visualizer; a stop moves to idle, stops
     * labels and visualizer on the handler and, if successful, stores the capped length and posts
     * the follow-up held in onStopped, while a failed stop posts the error runnable. onEncoded
     * opens the form with the audio upload queued or shows a failure.
     */
    private class CustomStatusListener implements AudioRecorderHelper.StatusListener{
        @Override
        public void onReceiveData(short[] data, int count) {
            // Example: count 1024 with a step of 10 reads indices 0, 10 up to 1020, so 103 values.
            for (int i = 0; i < count; i += SKIP_AMPLITUDE_RATE) {
                recorderVisualizerView.updateVisualizer(data[i]);
            }
        }

        @Override
        public void onStopRecord(boolean success) {
            synchronized (this){
                state = STATE_IDLE;

                player.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        displayStopRecord();
                    }
                });

                if(success){
                    hasRecordedAudio = true;
                    // Same capping as in the follow-ups: a reported length above maxRecordTime is
                    // cut to it.
                    recordedAudioLength = audioRecorderHelper.calculateDuration();
                    if(recordedAudioLength>maxRecordTime){
                        recordedAudioLength = maxRecordTime;
                    }
                    // Posts the follow-up that requestStopRecord stored for this stop.
                    player.getHandler().post(onStopped);
                }else{
                    player.getHandler().post(stopByErrorRunnable);
                }
            }
        }

        @Override
        public void onEncoded(boolean success) {
            // Stored UserInfo is read on the calling thread; all UI work is posted to the handler.
            if(success){
                final UserInfo userInfo  = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
                player.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        hideWaitDialog();
                        showUserHideDialogLayout(true);
                        startUploadRunnable = startUploadAudioRunnable;
                        userInfoDialogController.setUserInfo(userInfo != null ? userInfo : new UserInfo());
                        userInfoDialogController.showDialog();
                    }
                });
            }else{
                player.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        hideWaitDialog();
                        displayEncodeRecordProblem();
                    }
                });
            }
        }
    }
    public AudioRecorderHelper.StatusListener getStatusListener() {
        return new CustomStatusListener();
    }

    /**
     * Playback variant. Samples still feed the visualizer; a successful end stops the visualizer
     * loop, refreshes buttons, clears any pending stop follow-up and resets the labels to 00:00
     * and the limit, while a failure posts the error runnable. onEncoded does nothing.
     */
    public AudioRecorderHelper.StatusListener getStatusPlayStatusListener() {
        return new CustomStatusListener(){
            @Override
            public void onReceiveData(short[] data, int count) {
                for (int i = 0; i < count; i += SKIP_AMPLITUDE_RATE) {
                    recorderVisualizerView.updateVisualizer(data[i]);
                }
            }

            @Override
            public void onStopRecord(boolean success) {
                synchronized (this){
                    state = STATE_IDLE;

                    if(success){
                        player.getHandler().post(new Runnable(){
                            @Override
                            public void run() {
                                stopInvalidateVisualizer();

                                updateEnabledButtonsState();
                                clearOnStoppedRunnable();

                                startTextToDisplay = printTime(0);
                                endTextToDisplay = printTime(maxRecordTime / 10);

                                startTextView.setText(startTextToDisplay);
                                endTextView.setText(endTextToDisplay);

                            }
                        });
                    }else{
                        player.getHandler().post(stopByErrorRunnable);
                    }
                }
            }

            @Override
            public void onEncoded(boolean success) {
            }
        };
    }

    public void setUseRecordMethodMenu(boolean useRecordMethodMenu) {
        this.useRecordMethodMenu = useRecordMethodMenu;
    }

    /**
     * Limit the display code reads as milliseconds; see maxRecordTime.
     */
    public void setMaxRecordTime(int maxRecordTime) {
        this.maxRecordTime = maxRecordTime;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }
    /**
     * Animation target for the size animators: setSize writes the value into the view's width and
     * height, and the constructor applies the start size at once.
     */
    private static class LayoutWrapper {
        private View view;
        private int size;

        public LayoutWrapper(View view, int size) {
            this.view = view;
            setSize(size);
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            view.setLayoutParams(layoutParams);
        }
    }
    /**
     * Tag type set on every upload's user info; always live.
     */
    public String getTagType() {
        return "live";
    }
}
