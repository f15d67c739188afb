/*
 * Car-mode control that passes its controller and id to UiControl and adds no behaviour of its
 * own.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

public class CarModeExitButton extends UiControl {

    private View exitView;

    public CarModeExitButton(UiController player, int uiId) {
        super(player, uiId);
    }
}
