package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.axhive.logging.LogFactory;

/**
 * Message recorder of a player screen, the base of PodcastPlayerAudioRecorderControl: subclasses give
 * its views, their sizes and the screen. NewRadioPlayer asks whether the recorder is shown, cancels it
 * on back, and hands it the photo and video results of the screen. The main screen's recorder, with
 * the recording and upload, is NewRecordAudioControl.
 */
public abstract class AudioRecorderControl extends UiControl {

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
        audioRecorderControlsLayout.setVisibility(View.GONE);
        setupViewSizes(uiCalculations);
    }

    public boolean isRecorderVisible() {
        return audioRecorderControlsLayout != null && audioRecorderControlsLayout.getVisibility() == View.VISIBLE;
    }

    /** Back / tap on the recorder: closes it */
    public void cancelRecordAudio() {
        if (isRecorderVisible()) {
            audioRecorderControlsLayout.setVisibility(View.GONE);
            onRecorderShowHide(false);
        }
    }

    /** A photo or video result of the screen: this recorder sends only audio, so it closes */
    public void handleMedia(int requestCode, Intent data) {
        LogFactory.get().w(AudioRecorderControl.class, "Media result " + requestCode + " not sent by " + getName());
        cancelRecordAudio();
    }

    public void cancelHandleMedia(int type) {
        cancelRecordAudio();
    }
}
