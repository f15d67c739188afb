/*
 * Builds the radio player's on-screen controls inside layouts that already exist in the activity
 * and connects them to numbered UI messages. createView finds the main player layout, and the top
 * bar when it is supported. setupView then colours and sizes those layouts and creates play/pause,
 * current-text, mute, an optional recorder, menu, weather and traffic controls. It registers each
 * control for message numbers and stores it in controls under its Controls id. onMessage can
 * resolve a slider item and post it to episode listeners through the handler, while back presses
 * and media results go to the recording control when it exists. setActivity and setSupportTopBar
 * must be called before createView, and createView before setupView, because setupView uses the
 * views that createView looks up.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.NewRadioCurrentPlayingControl;
import com.mirabex.tunekast3.ui.controls.NewRadioMenuControl;
import com.mirabex.tunekast3.ui.controls.NewRadioMuteControl;
import com.mirabex.tunekast3.ui.controls.NewRadioPlayPauseControl;
import com.mirabex.tunekast3.ui.controls.NewRadioTrafficButton;
import com.mirabex.tunekast3.ui.controls.NewRadioWeatherButton;
import com.mirabex.tunekast3.ui.controls.NewRecordAudioControl;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.HashSet;

public class NewRadioPlayer extends UiController {

    /**
     * Bundle key that carries the slider episode id for message 1000 in context 25, which
     * onMessage reads.
     */
    public static final String EXTRA_SLIDER_ID = "EXTRA_SLIDER_ID";
    public static final boolean DEBUG_USE_NEW_RECORD_UI = true;
    /**
     * Passed to the record control as its record-method-menu flag whenever recording is supported.
     */
    public static final boolean DEBUG_USE_RECORD_MENU = true;

    /**
     * Assigned in createView; topBarView stays null when supportTopBar was false at that point.
     */
    private RelativeLayout mainPlayerView, topBarView;

    /**
     * Decides the category returned by getCategory and which message set the current-text control
     * subscribes to.
     */
    private boolean isForStream = true;

    /**
     * Injected source of the StationProfile that every feature check in this class reads.
     */
    @Inject
    private DataManager dataManager;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    /**
     * Used for view lookups, resources and preferences; it is cast to MainActivity when recording
     * is supported, so it must be one in that case.
     */
    private BaseActivity activity;
    /**
     * Must be settled before createView, because the top bar view is only looked up there when
     * this is true.
     */
    private boolean supportTopBar = true;
    /**
     * Searched by onMessage to turn an episode id into a SliderMasterItem; it may be null.
     */
    private SliderMaster slider;

    private boolean useCurrentPlaying = false;

    private CurrentPlayingManager currentPlayingManager;

    public boolean isStream() {
        return isForStream;
    }

    public void setType(boolean isForStream) {
        this.isForStream = isForStream;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    public boolean isSupportTopBar() {
        return supportTopBar;
    }

    public void setSupportTopBar(boolean supportTopBar) {
        this.supportTopBar = supportTopBar;
    }

    @Override
    public int getCategory() {
        // A stream player reports 10 and any other player reports 25; 25 is the context onMessage
        // checks for episode-change message 1000.
        return isForStream ? 10 : 25;
    }

    public boolean isSupportWeather() {
        // Weather counts as supported only when the profile's weather audio URL is non-null and
        // non-empty.
        return !TextUtils.isEmpty(dataManager.getStationProfile().getWeatherAudioUrl());
    }

    public boolean isSupportTraffic() {
        StationProfile stationProfile = dataManager.getStationProfile();

        return TrafficHelper.isSupportedTraffic(stationProfile);
    }

    public boolean isSupportAudioRecording() {
        StationProfile stationProfile = dataManager.getStationProfile();

        String uploadUrl = stationProfile.getAudioMessageUrl();
        // The duration is cast to int before the check, so any duration that becomes zero or
        // negative after the cast turns recording off.
        int maxRecordTime = (int) stationProfile.getAudioMessageDuration();

        // Both parts are needed: an upload URL with duration 0 gives false, and so does a duration
        // of 30 with an empty URL.
        return !TextUtils.isEmpty(uploadUrl) && maxRecordTime > 0;
    }

    public String getStationTitle() {
        return dataManager.getStationProfile().getDisplayStationName();
    }

    public void setSlider(SliderMaster slide) {
        this.slider = slide;
    }

    public SliderMaster getSlider() {
        return slider;
    }

    private void hidePodcastAppControls() {
    }

    @Override
    public void onMessage(int context, int message, Bundle data) {
        // Messages 300 and 301 are only logged here; the same two numbers are routed to the mute
        // and recorder controls in setupView.
        if (message == 301 || message == 300) {
        	LogFactory.get().e(NewRadioPlayer.class, "pause-resume");
        }
        // Default dispatch runs first, so registered controls see the message before the episode
        // listeners are notified.
        super.onMessage(context, message, data);

        if (context == 25
                && message == 1000) {
        	// data must be non-null for this message; if the key is missing, getString returns
        	// null and the lookup below falls back to the first slider item.
        	String sliderEpisodeId = data.getString(NewRadioPlayer.EXTRA_SLIDER_ID);
        	SliderMasterItem smi = getSliderItemByIdOrFirst(slider, sliderEpisodeId);
        	// smi is null when there is no slider, the list is empty, or the first item is an
        	// audio cell; it is passed on unchanged.
        	fireEpisodeChanged(AudioServiceController.sliderItemToDownloadItem(smi));
        }
    }

    /**
     * The HashSet keeps a listener registered twice only once; every access locks on the set
     * itself.
     */
    private HashSet<RunnableWithParams<DownloadItem>> listeners = new HashSet<RunnableWithParams<DownloadItem>>();

    public void registerEpisodeChangedListener(RunnableWithParams<DownloadItem> runnableWithParams) {
        synchronized (listeners) {
            listeners.add(runnableWithParams);
        }
    }

    public void unregisterEpisodeChangedListener(RunnableWithParams<DownloadItem> runnableWithParams) {
        synchronized (listeners) {
            listeners.remove(runnableWithParams);
        }
    }

    public void fireEpisodeChanged(DownloadItem downloadItem) {
        synchronized (listeners) {
            for (RunnableWithParams<DownloadItem> listener : listeners) {
                // Each listener receives the item as its parameter and is posted to the handler
                // rather than run inline, so listener code runs later and outside this lock.
                listener.setParam(downloadItem);
                handler.post(listener);
            }
        }
    }

    /**
     * Ids used as keys in controls and for getControl; handleBackPressed and handleMedia find the
     * recorder through RECORD_AUDIO.
     */
    public static class Controls {
        public static final int PLAY_PAUSE = 10;
        public static final int CURRENT_TEXT = 11;
        public static final int DOWLOADS = 12;
        public static final int WEATHER = 13;
        public static final int TRAFFIC = 14;
        public static final int MENU = 15;
        public static final int MUTE = 16;
        public static final int SEEK = 17;
        public static final int RECORD_AUDIO = 18;

        public static final int TEST = 1000;
    }

    public StationProfile getStationProfile() {
        return dataManager.getStationProfile();
    }

    @Override
    public void setupView() {
        super.setupView();

        // Colours and sizes are applied to the layouts before any control is attached;
        // setupPlayerSizes widens the buttons layout by one slot for the recorder created further
        // down.
        setupColors();

        setupPlayerSizes();

        hidePodcastAppControls();

        NewRadioPlayPauseControl playPause = new NewRadioPlayPauseControl(this, Controls.PLAY_PAUSE);
        playPause.initialize();

        playPause.setupView(uiCalculations, mainPlayerView);

        // Subscribes play/pause to the listed message numbers, including 300 and 301, and then
        // stores it under its id.
        registerListener(playPause, 10, 30, 20, 50,
                802, 803, 25, 300, 301);

        controls.put(playPause.getId(), playPause);

        NewRadioCurrentPlayingControl playingText = new NewRadioCurrentPlayingControl(this, Controls.CURRENT_TEXT);
        playingText.initialize();

        playingText.setupView(uiCalculations, mainPlayerView);

        playingText.setText("", "");

        // The stream set includes 40 and 50, while the non-stream set includes 20 and 25 instead;
        // both share 10, 30, 100, 200, 300, 301 and 800–803.
        if (isStream()) {
            registerListener(playingText, 200, 40, 10, 30,
                    50, 100, 300, 301,
                    802, 803, 800, 801);
        } else {
            registerListener(playingText, 200, 10, 30, 20, 25,
                    802, 803, 800, 801, 100, 300, 301);
        }

        controls.put(playingText.getId(), playingText);

        NewRadioMuteControl mute = new NewRadioMuteControl(this, Controls.MUTE);
        mute.initialize();

        mute.setupView(uiCalculations, mainPlayerView);

        registerListener(300, mute);
        registerListener(301, mute);

        controls.put(mute.getId(), mute);

        // Profile values are read once here and reused for the recorder's limits and upload
        // target.
        StationProfile profile = dataManager.getStationProfile();

        String weatherUrl = profile.getWeatherAudioUrl();
        String uploadUrl = profile.getAudioMessageUrl();
        int maxRecordTime = (int) profile.getAudioMessageDuration();

        if (!TextUtils.isEmpty(weatherUrl)) {

        }

        if (!TextUtils.isEmpty(uploadUrl)) {

        }

        // Uses the same check as setupPlayerSizes, so the extra button slot and the recorder
        // control appear together.
        if (isSupportAudioRecording()) {
            NewRecordAudioControl newRecordAudio = new NewRecordAudioControl(this, Controls.RECORD_AUDIO);
            newRecordAudio.initialize();

            newRecordAudio.setUseRecordMethodMenu(DEBUG_USE_RECORD_MENU);

            newRecordAudio.setMaxRecordTime(maxRecordTime);
            newRecordAudio.setUploadUrl(uploadUrl);
            // Throws ClassCastException if the activity is not a MainActivity.
            newRecordAudio.setFileUploader(((MainActivity) activity).getFileUploader());

            newRecordAudio.setStationName(profile.getDisplayStationName());

            newRecordAudio.setupView(uiCalculations, mainPlayerView);

            registerListener(300, newRecordAudio);
            registerListener(301, newRecordAudio);

            controls.put(newRecordAudio.getId(), newRecordAudio);

            // Registers this controller so handleBackPressed can cancel a visible recorder instead
            // of letting the back press through.
            uiManager.addControllerToBackPressedStack(activity, this);
        }

        NewRadioMenuControl.hideTopBar(topBarView);

        if (supportTopBar) {
            NewRadioMenuControl menuControl = new NewRadioMenuControl(this, Controls.MENU);
            menuControl.initialize();

            menuControl.setupView(uiCalculations, topBarView);

            controls.put(menuControl.getId(), menuControl);

            // The weather and traffic buttons are hidden first and are built only when the station
            // supports them.
            NewRadioWeatherButton.hideWeather(topBarView);

            if (isSupportWeather()) {
                NewRadioWeatherButton weatherControl = new NewRadioWeatherButton(this, Controls.WEATHER);

                weatherControl.setContext(activity);
                weatherControl.initialize();

                weatherControl.setupView(uiCalculations, topBarView);

                controls.put(weatherControl.getId(), weatherControl);
            }

            NewRadioTrafficButton.hideTraffic(topBarView);

            if (isSupportTraffic()) {
                NewRadioTrafficButton trafficControl = new NewRadioTrafficButton(this, Controls.TRAFFIC);

                trafficControl.setContext(activity);
                trafficControl.initialize();

                trafficControl.setupView(uiCalculations, topBarView);

                controls.put(trafficControl.getId(), trafficControl);
            }

            // Receives the same support checks used above, so loadImages only looks up controls
            // that were just put into controls.
            loadImages(isSupportWeather(), isSupportTraffic());
        } else {
            hideTopBar();
        }
    }

    private void preloadStationLogo() {
    }

    private void setupColors() {
        // Colour 2000 is both the controls background and the first colour handed to the
        // notification player.
        int backColor = uiManager.asColor(2000);

        mainPlayerView.findViewById(R.id.player_controls_layout).setBackgroundDrawable(new ColorDrawable(backColor));

        // The notification player is looked up under category 10, the same value getCategory
        // returns for streams; it may be absent, hence the null check.
        NotificationPlayer helloPlayer = (NotificationPlayer) uiManager.playerOfClass(10, NotificationPlayer.class);

        if (helloPlayer != null) {
            helloPlayer.setColors(backColor, getUiManager().asColor(2101));
        }
    }

    private void hideTopBar() {
        // The top bar view is only looked up when the top bar is supported
        if (topBarView != null) {
            topBarView.setVisibility(View.GONE);
        }
    }

    private void setupPlayerSizes() {
        // The player height is scaled first because later steps derive the controls and text
        // heights from the same dimension.
        uiCalculations.calculateAndSetup(R.dimen.p_new_player_height, CalculationTypes.Height, mainPlayerView);

        if (supportTopBar) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, topBarView);
        }

        // In TV mode the main player is hidden, but sizing continues so the layouts still hold
        // consistent values.
        if (uiManager.isTvMode()) {
            mainPlayerView.setVisibility(View.GONE);
        }

        // The controls layout gets the full scaled player height.
        UiCalculations.forRelativeLayoutSet(mainPlayerView.findViewById(R.id.player_controls_layout), (int) uiCalculations.scaledHeightDimen(R.dimen.p_new_player_height), CalculationTypes.Height);

        //INFO Set up player buttons layout

        View buttonsView = mainPlayerView.findViewById(R.id.player_buttons_layout);

        uiCalculations.calculateAndSetup(new int[]{
                R.dimen.p_new_player_control_button_size,
                R.dimen.p_new_player_controls_right_margin
        }, new CalculationTypes[]{
                CalculationTypes.Height,
                CalculationTypes.RightMargin
        }, buttonsView);

        View textView = mainPlayerView.findViewById(R.id.text_layout);

        RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

        //INFO Set up text_layout(text padding)
        textLayoutParams.height = (int) (uiCalculations.scaledHeightDimen(R.dimen.p_new_player_height) - uiCalculations.scaledHeightDimen(R.dimen.p_new_player_controls_height));

        // The horizontal text padding reuses the station logo top margin dimension, and the
        // vertical padding uses the current-text padding.
        int textPadding = (int) uiCalculations.scaledHeightDimen(R.dimen.p_new_player_station_logo_top_margin);

        int textPaddingCurrent = (int) uiCalculations.scaledHeightDimen(R.dimen.p_new_current_text_padding);
        textView.setPadding(textPadding, textPaddingCurrent, textPadding, textPaddingCurrent);

        textView.setLayoutParams(textLayoutParams);

        //INFO Set up width of buttons layout
        int fixedControlCount;

        //INFO play/pause and mute
        fixedControlCount = 2;

        //INFO Recording audio
        if (isSupportAudioRecording()) {
            fixedControlCount++;
        }

        int paddingRight = (int) uiCalculations.scaledWidthDimen(R.dimen.p_new_player_controls_right_margin);

        // Width is buttons × scaled button width + 2 × right margin; with recording, 3 buttons of
        // 40 px and an 8 px margin give 3*40+16 = 136 px.
        UiCalculations.forRelativeLayoutSet(buttonsView, fixedControlCount * (int) uiCalculations.scaledWidthDimen(R.dimen.p_new_player_control_button_size) + paddingRight * 2, CalculationTypes.Width);
    }

    @SuppressWarnings("deprecation")
    private void loadImages(boolean asOnlineImage, boolean asOnlineControl) {

        // Button image descriptions come from default shared preferences, with one key for weather
        // and one for traffic.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        ButtonDrawableData.Parser parser = new ButtonDrawableData.Parser();

        //INFO Loading weather drawable data
        if (asOnlineImage) {
            String weatherButtonDrawableDataStr = prefs.getString("SHARED_WEATHER_BUTTON_DATA", "");
            // An empty or missing preference is still parsed; the image is only replaced when the
            // parser returns non-null.
            ButtonDrawableData bdd = parser.parse(weatherButtonDrawableDataStr);

            if (bdd != null) {
                StateListDrawable states = new StateListDrawable();

                Resources res = activity.getResources();

                // The pressed state is added before the wildcard because StateListDrawable uses
                // the first matching entry; reversing them would show the normal image while
                // pressed.
                if (bdd.getPressed() != null && !TextUtils.isEmpty(bdd.getPressed().getFilePath())) {
                    BitmapDrawable pressed = new BitmapDrawable(res, bdd.getPressed().getFilePath());
                    states.addState(new int[]{
                            android.R.attr.state_pressed
                    }, pressed);
                } else {
                    states.addState(new int[]{
                            android.R.attr.state_pressed
                    }, res.getDrawable(R.drawable.main_top_bar_weather_pressed));
                }

                if (bdd.getEnabled() != null && !TextUtils.isEmpty(bdd.getEnabled().getFilePath())) {
                    BitmapDrawable enabled = new BitmapDrawable(res, bdd.getEnabled().getFilePath());

                    states.addState(StateSet.WILD_CARD, enabled);
                } else {
                    states.addState(StateSet.WILD_CARD, res.getDrawable(R.drawable.main_top_bar_weather_alert));
                }

                // This control exists only because asOnlineImage is the isSupportWeather result
                // that also decided whether it was created.
                NewRadioWeatherButton weatherControl = (NewRadioWeatherButton) getControl(Controls.WEATHER);

                weatherControl.setBackground(states);
            }
        }

        //INFO Loading traffic drawable data
        if (asOnlineControl) {
            String trafficButtonDrawableDataStr = prefs.getString("SHARED_TRAFFIC_BUTTON_DATA", "");
            ButtonDrawableData bdd = parser.parse(trafficButtonDrawableDataStr);

            // Same pattern as weather: a stored file path is used when present, and the bundled
            // traffic drawables are used otherwise.
            if (bdd != null) {
                StateListDrawable states = new StateListDrawable();

                Resources res = activity.getResources();

                if (bdd.getPressed() != null && !TextUtils.isEmpty(bdd.getPressed().getFilePath())) {
                    BitmapDrawable pressed = new BitmapDrawable(res, bdd.getPressed().getFilePath());
                    states.addState(new int[]{
                            android.R.attr.state_pressed
                    }, pressed);
                } else {
                    states.addState(new int[]{
                            android.R.attr.state_pressed
                    }, res.getDrawable(R.drawable.main_top_bar_traffic_pressed));
                }

                if (bdd.getEnabled() != null && !TextUtils.isEmpty(bdd.getEnabled().getFilePath())) {
                    BitmapDrawable enabled = new BitmapDrawable(res, bdd.getEnabled().getFilePath());

                    states.addState(StateSet.WILD_CARD, enabled);
                } else {
                    states.addState(StateSet.WILD_CARD, res.getDrawable(R.drawable.main_top_bar_traffic_alert));
                }

                // Non-null for the same reason as the weather control: asOnlineControl mirrors
                // isSupportTraffic from setupView.
                NewRadioTrafficButton trafficControl = (NewRadioTrafficButton) getControl(Controls.TRAFFIC);

                trafficControl.setBackground(states);
            }
        }

        // Requests a garbage collection after the bitmaps have been decoded.
        System.gc();
    }

    public CurrentPlayingManager getCurrentPlayingManager() {
        return currentPlayingManager;
    }

    public void setCurrentPlayingManager(CurrentPlayingManager currentPlayingManager) {
        this.currentPlayingManager = currentPlayingManager;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    @Override
    public View createView(View parent) {
        // Reuses layouts already in the activity instead of inflating new ones, so this returns
        // null and only fills the view fields.
        mainPlayerView = (RelativeLayout) ((ViewGroup) activity.findViewById(R.id.mainLayout)).findViewById(R.id.main_player);

        if (supportTopBar) {
            topBarView = (RelativeLayout) ((ViewGroup) activity.findViewById(R.id.top_bar_layout)).findViewById(R.id.top_bar_root);
        }

        return null;
    }

    public boolean whetherAnCurrentEpisodeToPlayer() {
        // True when the raw audio service context is 9, which isMyContext also accepts.
        return audioController.getRawAudioServiceContext() == 9;
    }

    /**
     * Finds the slider item matching the given podcast slider id. Falls back to the
     * first item when nothing matches, unless that item is an audio cell.
     */
    public static SliderMasterItem getSliderItemByIdOrFirst(SliderMaster slider, String id) {
        // Ids are first converted with podcastSliderIdToSliderId and then compared ignoring case.
        // With no match, the first item is used unless its cell type is "audio" in any case, in
        // which case null is returned.
        SliderMasterItem smi = null;
        if (slider != null) {
            if (!TextUtils.isEmpty(id)) {
                String modifiedId = AudioServiceController.podcastSliderIdToSliderId(id);
                for (SliderMasterItem si : slider.getSliderMasterItems()) {
                    if (modifiedId.equalsIgnoreCase(si.getSliderCellId())) {
                        smi = si;
                        break;
                    }
                }
            }
            // if for some reason no items are found, check if the first slider
            // item is correct and use it.
            if (smi == null && slider.getSliderMasterItems().size() > 0) {
                SliderMasterItem firstItem = slider.getSliderMasterItems().get(0);
                if (!"audio".equalsIgnoreCase(firstItem.getCellAtnType())) {
                    smi = firstItem;
                }
            }
        }
        return smi;
    }

    @Override
    public int handleBackPressed(Activity parentActivity) {
        // Only the owning activity's back presses are handled. The result is 3 when a visible
        // recorder was cancelled and 1 in every other case.
        if (parentActivity == getActivity()) {
            UiControl control = getControl(Controls.RECORD_AUDIO);

            if (control != null) {
                if (control instanceof AudioRecorderControl) {
                    AudioRecorderControl recorderControl = (AudioRecorderControl) control;

                    if (recorderControl.isRecorderVisible()) {
                        recorderControl.cancelRecordAudio();

                        return 3;
                    }
                }

                // Both recorder types are checked in turn, so whichever type is stored under
                // RECORD_AUDIO is cancelled if visible.
                if (control instanceof NewRecordAudioControl) {
                    NewRecordAudioControl recorderControl = (NewRecordAudioControl) control;

                    if (recorderControl.isRecorderVisible()) {
                        recorderControl.cancelRecordAudio();

                        return 3;
                    }
                }
            }

            return 1;
        }

        return 1;
    }

    public void handleMedia(int mediaType, Intent data) {
        // Reads the map directly; a null result means recording was not supported when setupView
        // ran, so the media result is ignored.
        UiControl control = controls.get(Controls.RECORD_AUDIO);

        if (control != null) {
            if (control instanceof AudioRecorderControl) {
                AudioRecorderControl recorderControl = (AudioRecorderControl) control;

                recorderControl.handleMedia(mediaType, data);
            } else if (control instanceof NewRecordAudioControl) {
                NewRecordAudioControl recorderControl = (NewRecordAudioControl) control;

                recorderControl.handleMedia(mediaType, data);
            }
        }
    }

    public void cancelHandleMedia(int mediaType) {
        // Mirrors handleMedia, telling whichever recorder type is present that the media request
        // was cancelled.
        UiControl control = controls.get(Controls.RECORD_AUDIO);

        if (control != null) {
            if (control instanceof AudioRecorderControl) {
                AudioRecorderControl recorderControl = (AudioRecorderControl) control;

                recorderControl.cancelHandleMedia(mediaType);
            } else if (control instanceof NewRecordAudioControl) {
                NewRecordAudioControl recorderControl = (NewRecordAudioControl) control;

                recorderControl.cancelHandleMedia(mediaType);
            }
        }
    }

    @Override
    public boolean isMyContext(int context) {
        // Contexts 0, 2, 4 and 9 belong to this controller; 9 is also the value
        // whetherAnCurrentEpisodeToPlayer checks.
        return context == 0 || context == 9 || context == 2
                || context == 4;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }
}
