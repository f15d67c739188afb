/*
 * Collects the views used on the player screen. These are the root view and two layouts, plus
 * every other control's listUsedViews entries, each renamed to "ui-<control name>-<key>".
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

import java.util.HashMap;
import java.util.Map;

public class PlayerDebugControl extends UiControl {

    public PlayerDebugControl(UiController uiController, int radioButtonType) {
        super(uiController, radioButtonType);
    }

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		View rootView = player.getView();

		views.put("Player root", rootView);
		views.put("Text controls layout", rootView.findViewById(R.id.player_text_controls_layout));
		views.put("Player controls layout", rootView.findViewById(R.id.player_play_controls_layout));

		for (UiControl control : player.getControls().values()) {
			// Skipping itself keeps this method from calling itself endlessly.
			if (control != this) {
				HashMap<String, View> controlViews = control.listUsedViews();
				if (controlViews != null) {
					for (Map.Entry<String, View> entry : controlViews.entrySet()) {
						// Two controls with the same getName and key share one map key, and the
						// later entry replaces the earlier one.
						views.put("ui-" + control.getName() + "-" + entry.getKey(), entry.getValue());
					}
				}
			}
		}

		return views;
	}

	@Override
	public String getName() {
		return "Test control, can give all used view";
	}
}
