/*
 * Looks up the car-mode background images for play, volume and weather, then registers each one
 * with UiCalculations so the shared sizing rules apply to it. The control keeps no state beyond
 * those three views.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class CarModeIconsControl extends UiControl {

    private ImageView playImage;
    private ImageView volumeImage;
    private ImageView weatherImage;

    public CarModeIconsControl(UiController player, int uiId) {
        super(player, uiId);
    }

    @Override
    public void setupView(UiCalculations calculations, View root) {
        super.setupView(calculations, root);

        playImage = (ImageView)root.findViewById(R.id.car_mode_background_play);
        volumeImage = (ImageView)root.findViewById(R.id.car_mode_background_volume);
        weatherImage = (ImageView)root.findViewById(R.id.car_mode_background_weather);

        // Each view is registered under the same resource id that was used to find it.
        calculations.setup(R.id.car_mode_background_play, playImage);
        calculations.setup(R.id.car_mode_background_volume, volumeImage);
        calculations.setup(R.id.car_mode_background_weather, weatherImage);
    }
}
