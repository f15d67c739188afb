/*
 * A UiControl that adds no behaviour of its own and only passes the controller and button type to
 * its parent.
 */
package com.mirabex.tunekast3.ui.controls;

import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

public class NewRadioTextControl extends UiControl {


	public NewRadioTextControl(UiController uiController, int radioButtonType) {
		super(uiController, radioButtonType);
	}

}
