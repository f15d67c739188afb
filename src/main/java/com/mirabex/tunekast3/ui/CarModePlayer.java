/*
 * Builds and runs a full-screen car-mode player screen. createView inflates the layout, and
 * setupView creates four controls, stores them in the inherited controls map and wires a gesture
 * detector to the background. On that background, horizontal scrolls change the volume, a double
 * tap plays weather audio for the current location, and a confirmed single tap toggles playback.
 * While the screen is active it clears MainActivity's active touch listener; finalize puts the
 * saved listener back and removes the view. setMainActivity and createView must run before
 * setupView, and setupView before finalize, because each later step reads fields the earlier ones
 * set.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.ui.controls.CarModeAdPannelControl;
import com.mirabex.tunekast3.ui.controls.CarModeExitButton;
import com.mirabex.tunekast3.ui.controls.CarModeIconsControl;
import com.mirabex.tunekast3.ui.controls.CarModeStateControl;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CarModePlayer extends UiController {
    /**
     * Selects the mode used by getCategory and by single taps; only 0 and 3 have behaviour in this
     * class, and any other value reports category 10 and makes single taps do nothing.
     */
    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    /**
     * Defaults to 0, so an instance that never gets setStationType acts on radio playback.
     */
    private int stationType = 0;

    @Override
    public void initialize() {
        super.initialize();
    }

    private RelativeLayout parentView;
    private RelativeLayout playerView;

    private SharedPreferences preferences;

    @Override
    public View getView() {
        return playerView;
    }

    private MainActivity mainActivity;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void setView(View view) {
        // Throws ClassCastException if the view is not a RelativeLayout, since playerView is typed
        // as one.
        playerView = (RelativeLayout) view;
    }

    @Override
    public int getCategory() {
        // Type 3 reports category 25; every other station type, including the default 0, reports
        // 10. Both values also appear in the registerListener call in setupView.
        if (stationType == 3) {
            return 25;
        }

        return 10;
    }

    @Override
    public View createView(View padder) {
        // Kept so finalize can later remove playerView from this parent and hide it.
        parentView = (RelativeLayout) padder;
        LayoutInflater lInflater = (LayoutInflater) padder.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's own root layout params are not applied;
        // setupView replaces them with MATCH_PARENT params.
        playerView = (RelativeLayout) lInflater.inflate(
                R.layout.car_mode_activity, null);

        uiManager.setDefaultFontForView(playerView);

        return playerView;
    }

    @Override
    public void setupView() {
        super.setupView();

        preferences = PreferenceManager.getDefaultSharedPreferences(getView().getContext());

        // Each control is initialized, then set up against playerView, then stored in controls
        // under its Controls id; playerView must already be set by createView or setView.
        UiControl control = new CarModeExitButton(this, Controls.EXIT_BUTTON);
        control.initialize();
        control.setupView(uiCalculations, playerView);
        controls.put(control.getId(), control);

        control = new CarModeAdPannelControl(this, Controls.AD_PANEL);
        control.initialize();
        control.setupView(uiCalculations, playerView);
        controls.put(control.getId(), control);

        control = new CarModeIconsControl(this, Controls.ICONS);
        control.initialize();
        control.setupView(uiCalculations, playerView);
        controls.put(control.getId(), control);

        CarModeStateControl stateControl = new CarModeStateControl(this, Controls.STATUS_LABEL);
        stateControl.initialize();
        stateControl.setupView(uiCalculations, playerView);
        // Unlike the other three controls, the status control is also registered as a listener for
        // the listed numbers.
        registerListener(stateControl, 10, 30, 20, 50, 40, 25);
        controls.put(stateControl.getId(), stateControl);

        playerView.setVisibility(View.VISIBLE);

        // The touch listener reads gestureDetector only when a touch arrives, so assigning it a
        // few lines below works as long as no touch comes before setupView returns; the detector's
        // handled flag is returned as the touch result.
        playerView.findViewById(R.id.car_mode_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(param);

        // One CustomGestureDetector is created per setupView, so the scroll remainder it holds
        // carries over between gestures on this screen.
        gestureDetector = new GestureDetectorCompat(context(), new CustomGestureDetector());

        // Saves MainActivity's current touch listener and clears it while car mode is shown;
        // finalize restores exactly this saved value.
        mainActivityMotionEventListener = mainActivity.getActiveTouchListener();
        mainActivity.setActiveTouchListener(null);
    }

    @Override
    public void finalize() {
        // Restores the touch listener saved in setupView, then detaches playerView from the parent
        // given to createView and hides that parent; mainActivity and parentView must be non-null
        // here.
        super.finalize();
        mainActivity.setActiveTouchListener(mainActivityMotionEventListener);

        parentView.removeView(playerView);
        parentView.setVisibility(View.GONE);
    }

    private GestureDetectorCompat gestureDetector;
    private MainActivity.MotionEventListener mainActivityMotionEventListener;

    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Fraction of a volume step not yet applied; keeping it lets slow scrolls, whose per-event
         * change is below one step, still add up to a change.
         */
        private float volumeRemainder;

        // Horizontal scroll changes the volume in proportion to the distance relative to the screen width
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous X minus the current X, so moving right gives a positive
            // percent. Example: width 1000 and max volume 15; two events each moving 50 px right
            // add 0.75 each, the first applies step 0 and keeps 0.75, the second reaches 1.5,
            // applies step 1 and keeps 0.5.
            float percent = -distanceX / uiCalculations.getScreenWidth();
            volumeRemainder += audioController.getMaxVolume() * percent;
            // The cast truncates toward zero, so negative sums keep their fraction too, e.g. -1.4
            // applies -1 and leaves -0.4.
            int volumeStep = (int) volumeRemainder;
            volumeRemainder -= volumeStep;
            // No range check is made here; newVolume can fall below zero or above getMaxVolume
            // before setVolume receives it.
            int newVolume = audioController.getVolume() + volumeStep;
            LogFactory.get().i(CarModePlayer.class, "Volume changed, on: " + percent + ", now:" + newVolume);

            audioController.setVolume(newVolume);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        // Double tap requests the current location and starts the weather audio for it
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Asks the location provider for the last location with a prompt message and a
            // callback; the callback acts on the result code: 1 does nothing, 0 uses the location,
            // 3 shows a location problem message, and any other code is ignored.
            mainActivity.getLocationProvider().getLastLocation(mainActivity, null, mainActivity.getString(R.string.use_your_current_location_message), true,
                    new RunnableWithParams<LocationProvider.RequestResult>() {
                        @Override
                        public void run() {

                            switch (getParam().result) {
                                case 1:
                                    break;

                                case 0:
                                    // Result 0 without a location is handled like result 3 and
                                    // shows the same message.
                                    if (getParam().location == null) {
                                        DialogUtils.showMessageBox(context(), context().getString(R.string.gps_get_location_problems));
                                        return;
                                    }
                                    // A double tap while weather audio is already playing is
                                    // ignored rather than starting it again.
                                    if (audioController.isWeatherAudioPlay()) {
                                        return;
                                    }
                                    audioController.startWeatherAudio(null, new WeatherAudioListener() {
                                        // Holds the object passed to setStoredAudioServiceState so
                                        // onAudioStopped can hand the same object to
                                        // restoreCurrent; it stays null if that setter is never
                                        // called.
                                        private Object audioServiceStoreData;

                                        @Override
                                        public void setStoredAudioServiceState(Object data) {
                                            audioServiceStoreData = data;
                                        }

                                        @Override
                                        public void onAudioStarted() {

                                        }

                                        @Override
                                        public void onAudioStopped() {
                                            audioController.restoreCurrent(audioServiceStoreData);
                                        }

                                        @Override
                                        public void onFailReceiveWeather() {
                                            // The weather audio failure messages are posted
                                            // through handler rather than shown directly, unlike
                                            // the location result messages above.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogUtils.showMessageBox(context(), context().getString(R.string.weather_service_unavalable));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onErrorFromService(final String errorMessage) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogUtils.showMessageBox(context(), context().getString(R.string.weather_incorrect_location));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailReceiveLocation(final int categoryFail) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only categories 0 and 1 produce a message; any
                                                    // other value is dropped silently.
                                                    if (categoryFail == 0) {
                                                        DialogUtils.showMessageBox(context(), context().getString(R.string.gps_disallowed));
                                                    } else if (categoryFail == 1) {
                                                        DialogUtils.showMessageBox(context(), context().getString(R.string.gps_get_location_problems));
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    break;
                                case 3:
                                    DialogUtils.showMessageBox(context(), context().getString(R.string.gps_get_location_problems));
                                    break;
                            }
                        }
                    });
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Runs only once the detector has ruled out a double tap. Station type 0 toggles radio
            // playback, type 3 pauses a playing episode or otherwise calls runNextPlay, and any
            // other type does nothing.
            if (stationType == 0) {
                if (audioController.isRadioPlaying()) {
                    audioController.pauseRadio();
                    LogFactory.get().i(CarModePlayer.class, "Pause");
                } else {
                    audioController.playRadio();
                    LogFactory.get().i(CarModePlayer.class, "Play");
                }
            } else if (stationType == 3) {
                if (audioController.isEpisodePlaying()) {
                    audioController.pauseEpisode();
                    LogFactory.get().i(CarModePlayer.class, "Pause");
                } else {
                    audioController.runNextPlay();
                    LogFactory.get().i(CarModePlayer.class, "Play");
                }
            }

            return false;
        }
    }

    /**
     * Derives the context from playerView, so it is only usable after createView or setView has
     * set that view.
     */
    private Context context() {
        return getView().getContext();
    }


    @Override
    public boolean isMyContext(int category) {
        // True for categories 0, 2, 4 and 9 and false for any other; the non-short-circuit | gives
        // the same result as || here because each operand is a plain comparison.
        return category == 0 | category == 2
                | category == 4
                | category == 9;
    }

    /**
     * Ids of the four controls created in setupView; they are the keys in the controls map, so
     * each must stay distinct.
     */
    public static class Controls {
        public static final int EXIT_BUTTON = 8001;
        public static final int STATUS_LABEL = 8002;
        public static final int ICONS = 8003;
        public static final int AD_PANEL = 8004;
    }
}
