/*
 * Tells whether the app runs in a car, either through the receiver's static connection flag or
 * through the system UI mode. It also wraps that check in a provider for CustomToast.
 */
package com.mirabex.tunekast3.auto;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.axhive.utils.CustomToast;

public class AutoHelper {

    public static CustomToast.CarModeInformationProvider getCarModeInformationProvider(){
        // Created on the first call and cached; it holds no state and only forwards to isCarMode.
        if ( carModeInformationProvider == null )
            carModeInformationProvider = new CustomToast.CarModeInformationProvider() {
                @Override
                public boolean isCarMode(Context context) {
                    return AutoHelper.isCarMode(context);
                }
            };
        return carModeInformationProvider;
    }

    private static CustomToast.CarModeInformationProvider carModeInformationProvider;

    public static boolean isCarMode(Context context) {

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        boolean isCarMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;

        // Either source is enough: with the flag false and the UI mode set to car, this still
        // returns true.
        return AndroidAutoConnectedReceiver.isAndroidAuto(context) || isCarMode;
    }
}
