/*
 * Weather shortcut button for the radio player. setupView shows the layout, binds the button and
 * the alert image, sizes both images with the top-bar control size, and attaches a single listener
 * to all three views. A click posts requestWeatherRunnable onto the player's handler. That
 * runnable reads the station profile and sends an in-process broadcast asking for the weather menu
 * item, including the weather title and the profile's weather URL. The injected collaborators are
 * filled in only when initialize runs RoboGuice injection with the context from setContext, so
 * that setter must come first. The static hideWeather hides the layout in any given view tree.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

public class NewRadioWeatherButton extends UiControl {
    private RelativeLayout layout;
    private View button;
    private View alertButton;
    /**
     * The injected fields stay null until initialize has run.
     */
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private DataManager dataManager;
    @Inject
    private WeatherHelper weatherHelper;
    private Context context;

    public NewRadioWeatherButton(UiController uiController, int radioButtonType) {
        super(uiController, radioButtonType);
    }

    /**
     * Call this before initialize, because injection and the broadcast both use the context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable drawable) {
        if (button != null) {
            ((ImageView) button).setImageDrawable(drawable);
        }
        if (alertButton != null) {
            ((ImageView) alertButton).setImageDrawable(drawable);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Fills the @Inject fields using the context supplied through setContext.
        RoboGuice.injectMembers(context, this);
    }

    @Override
    public void setupView(UiCalculations uiCal, View playerView) {
        super.setupView(uiCal, playerView);

        layout = (RelativeLayout) playerView.findViewById(R.id.weather_button_layout);
        layout.setVisibility(View.VISIBLE);
        button = playerView.findViewById(R.id.weather_button);
        alertButton = playerView.findViewById(R.id.weather_alert_button);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is posted rather than run directly, so the profile read and
                // broadcast happen on the player handler's thread.
                player.getHandler().post(requestWeatherRunnable);
            }
        };
        button.setOnClickListener(listener);
        alertButton.setOnClickListener(listener);
        layout.setOnClickListener(listener);

        uiCal.setup(R.id.ui_top_bar_controls_size, button);
        uiCal.setup(R.id.ui_top_bar_controls_size, alertButton);

    }

    /**
     * A single Runnable instance is created when the object is built and reused for every click.
     * Each post queues one more run.
     */
    private Runnable requestWeatherRunnable = new Runnable() {
        @Override
        public void run() {
            requestWeather();
        }
    };

    private void requestWeather() {
        StationProfile stationProfile = dataManager.getStationProfile();
        // With no station profile, the click sends nothing.
        if (stationProfile != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mirabex.WSOXFM.menuItemClicked");
            broadcastIntent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
            broadcastIntent
                    .putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);

            broadcastIntent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME",
                    MenuActions.EVENT_WEATHER);

            broadcastIntent.putExtra("nxt_scrn_title", context.getString(R.string.weather_title));
            // The URL comes from the station profile. The title comes from string resources
            // through the context.
            broadcastIntent.putExtra("nxt_scrn_url", stationProfile.getWeatherUrl());
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        // Unlike the traffic button, the alert image is listed too, under "alert_button".
        views.put("alert_button", alertButton);
        return views;
    }

    /**
     * Does nothing when no view with the weather layout id exists under the given group.
     */
    public static void hideWeather(ViewGroup playersView) {
        View weatherLayout = playersView.findViewById(R.id.weather_button_layout);
        if (weatherLayout != null) {
            weatherLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public String getName() {
        return "New Weather controller";
    }
}
