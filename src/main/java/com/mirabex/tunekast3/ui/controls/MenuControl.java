/*
 * Base class for menu controls that gives typed access to the owning controller. Both helpers cast
 * player to MenuController, so they throw if player is any other kind of controller.
 */
package com.mirabex.tunekast3.ui.controls;

import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

public class MenuControl extends UiControl {

    public MenuControl(UiController player, int uiId) {
        super(player, uiId);
    }

    public MenuController asMenu() {
        return (MenuController) player;
    }

    public MenuController.Controller controller() {
        return ((MenuController)player).getController();
    }

}
