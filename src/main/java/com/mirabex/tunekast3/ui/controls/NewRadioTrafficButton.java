/*
 * Traffic shortcut button for the radio player. setupView binds the layout, the button and the
 * alert image. It attaches one listener to the button and the layout; on a click, that listener
 * sends an in-process broadcast asking for the traffic menu item, with the traffic title as the
 * next screen's title. It also makes the layout visible, sizes both images with the top-bar
 * control size, and adds a left margin when a NewRadioPlayer supports weather. setContext must run
 * before initialize, because RoboGuice injection uses the context. Clicks read it again later. The
 * static hideTraffic hides the layout in any given view tree.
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
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

import roboguice.RoboGuice;

public class NewRadioTrafficButton extends UiControl {
    private RelativeLayout layout;
    private View button;
    private View alertButton;

    /**
     * Must be called before initialize and before any click, since both read this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    private Context context;

    public NewRadioTrafficButton(UiController uiController, int radioButtonType) {
        super(uiController, radioButtonType);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Injection uses the context set through setContext, so that setter has to run first.
        RoboGuice.injectMembers(context, this);
    }

    /**
     * Applies the same drawable to both images. The null checks make a call before setupView do
     * nothing.
     */
    public void setBackground(Drawable drawable) {
        if (button != null) {
            ((ImageView) button).setImageDrawable(drawable);
        }
        if (alertButton != null) {
            ((ImageView) alertButton).setImageDrawable(drawable);
        }
    }

    @Override
    public void setupView(UiCalculations uiCal, View playerView) {
        super.setupView(uiCal, playerView);

        layout = (RelativeLayout) playerView.findViewById(R.id.traffic_button_layout);
        button = playerView.findViewById(R.id.traffic_button);
        alertButton = playerView.findViewById(R.id.traffic_alert_button);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // LocalBroadcastManager delivers the intent only to receivers registered in the
                // same process. The extras name the menu item, its event reference and the screen
                // title.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mirabex.WSOXFM.menuItemClicked");
                broadcastIntent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
                broadcastIntent.putExtra("nxt_scrn_title", context.getString(R.string.traffic_title));

                broadcastIntent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                broadcastIntent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);

                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        };
        // One listener instance serves both the button and its surrounding layout.
        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);
        layout.setVisibility(View.VISIBLE);

        uiCal.setup(R.id.ui_top_bar_controls_size, button);
        uiCal.setup(R.id.ui_top_bar_controls_size, alertButton);

        // The left margin is applied only for a NewRadioPlayer whose isSupportWeather returns
        // true.
        if (player instanceof NewRadioPlayer) {
            if (((NewRadioPlayer)player).isSupportWeather()) {
                uiCal.setup(R.id.ui_main_player_button_left_margin, layout);
            }
        }

    }

    @Override
    public HashMap<String, View> listUsedViews() {
        // Lists only the layout and the main button, under the keys "layout" and "button".
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }

    /**
     * Does nothing when no view with the traffic layout id exists under the given group.
     */
    public static void hideTraffic(ViewGroup playersView) {
        View trafficLayout = playersView.findViewById(R.id.traffic_button_layout);
        if (trafficLayout != null) {
            trafficLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getName() {
        return "Traffic controller";
    }
}
