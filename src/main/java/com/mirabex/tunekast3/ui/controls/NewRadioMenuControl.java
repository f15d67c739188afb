/*
 * Sets up the player's top bar: a menu button, the bar itself as a second click target, and an
 * optional station title. A click on either target sends a local broadcast that asks for the menu
 * to open. The title width is whatever screen width is left after reserving room for the traffic
 * and weather controls, if they are supported, on both sides.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class NewRadioMenuControl extends UiControl {

    private RelativeLayout layout;

    private View button;

    private TextView stationTitle;

    public NewRadioMenuControl(UiController controller, int controlId) {
        super(controller, controlId);
    }

    /**
     * Hides the top bar when the given root contains it; otherwise does nothing.
     */
    public static void hideTopBar(ViewGroup root) {
        View topBar = root.findViewById(R.id.menu_button_layout);
        if (topBar != null)
            topBar.setVisibility(View.GONE);
    }

    @Override
    public void setupView(UiCalculations calc, View parent) {
        super.setupView(calc, parent);
        layout = (RelativeLayout) parent.findViewById(R.id.menu_button_layout);
        layout.setVisibility(View.VISIBLE);
        button = parent.findViewById(R.id.menu_button_view);
        stationTitle = parent.findViewById(R.id.station_title);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Local broadcast carrying OPEN_MENU as the app reference extra; handling it is
                // left to whichever receiver listens for this action.
                Intent localIntent = new Intent();
                localIntent.setAction("com.mirabex.WSOXFM.menuItemClicked");
                localIntent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.OPEN_MENU);
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(localIntent);
            }
        };

        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);
        layout.setVisibility(View.VISIBLE);
        calc.setup(R.id.ui_top_bar_menu_control_size, layout);
        calc.setup(R.id.ui_top_bar_menu_control_size, button);
        if (stationTitle != null) {
            stationTitle.setText(((NewRadioPlayer) player).getStationTitle());
        }

        // Each supported traffic or weather control adds height plus margin, a bar with neither
        // reserves one height, and two margins are then added. The total is reserved on both
        // sides. For example, height 48, margin 8 and both supported give 128, leaving 1080 - 256
        // = 824 on a 1080 px screen.
        int width = 0;
        NewRadioPlayer newRadioPlayer = (NewRadioPlayer) player;
        int height = calc.get(R.id.ui_top_bar_controls_size, CalculationTypes.Height);
        int margin = calc.get(R.id.ui_main_player_button_left_margin, CalculationTypes.Width);
        if (newRadioPlayer.isSupportTraffic()) {
            width += height + margin;
        }
        if (newRadioPlayer.isSupportWeather()) {
            width += height + margin;
        }
        if (width == 0) {
            width += height;
        }
        width += margin * 2;
        width = calc.getScreenWidth() - width * 2;
        if (stationTitle == null)
            return;
        ViewGroup.LayoutParams layoutParams = stationTitle.getLayoutParams();
        layoutParams.width = width;
        stationTitle.setLayoutParams(layoutParams);
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        // Reports only the bar layout and the menu button; the station title is not included.
        HashMap<String, View> result = new HashMap<String, View>();
        result.put("layout", layout);
        result.put("button", button);
        return result;
    }

    @Override
    public String getName() {
        return "Menu controller";
    }
}
