/*
 * Binds the car-mode ad panel and its close-banner view from the inflated root, and starts with
 * the panel hidden; nothing in this class makes the panel visible again.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class CarModeAdPannelControl extends UiControl {

    private RelativeLayout adLayout;
    private View closeButton;

    public CarModeAdPannelControl(UiController player, int uiId) {
        super(player, uiId);
    }

    @Override
    public void setupView(UiCalculations calculations, View root) {
        super.setupView(calculations, root);

        adLayout = (RelativeLayout)root.findViewById(R.id.car_mode_ad_panel);
        closeButton = (View)root.findViewById(R.id.car_mode_close_banner);

        // GONE removes the panel from layout as well as from drawing, so it takes up no space.
        adLayout.setVisibility(View.GONE);
    }
}
