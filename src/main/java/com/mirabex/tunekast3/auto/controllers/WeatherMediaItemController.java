/*
 * Menu controller under the id "weather"; only player and title id reach the base class, and the
 * other constructor arguments are discarded.
 */
package com.mirabex.tunekast3.auto.controllers;

import com.mirabex.tunekast3.ui.UiController;

/**
 * Implements weather menu item controller.
 */

public class WeatherMediaItemController extends MediaItemController {

    public static final String WEATHER = "weather";

    public WeatherMediaItemController(UiController player, int titleId, String subtitle, String OnAirName, String iconUrl) {
        super(player, titleId);
    }
}
