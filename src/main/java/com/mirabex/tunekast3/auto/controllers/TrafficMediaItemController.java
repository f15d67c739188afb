/*
 * Menu controller under the id "traffic"; only player and title id reach the base class, and the
 * other constructor arguments are discarded.
 */
package com.mirabex.tunekast3.auto.controllers;

import com.mirabex.tunekast3.ui.UiController;

/**
 * Implements traffic item controller.
 */

public class TrafficMediaItemController extends MediaItemController {

    public static final String TRAFFIC = "traffic";

    public TrafficMediaItemController(UiController player, int titleId, String subtitle, String OnAirName, String iconUrl) {
        super(player, titleId);
    }
}
