/* Stand-in for the AdMarvel SDK's AdMarvelUtils (not served by the registry): only the members
   TuneKast3 and the first commit's AdMarvel code call. No mediated network SDK is bundled, so
   initialize starts nothing. */
package com.admarvel.android.ads;

import android.app.Activity;

import com.admarvel.android.ads.internal.logging.Logger;

import java.util.Map;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADCOLONY
    }

    public enum ErrorReason {
        NO_AD_FOUND
    }

    public static void enableLogging(boolean enable) {
        Logger.setEnabled(enable);
    }

    // Logs the SDK's private (internal) messages too.
    public static void enableLogDump() {
        Logger.setDumpEnabled(true);
    }

    public static void initialize(Activity activity, Map<SDKAdNetwork, String> networkAppIds) {
        Logger.log("AdMarvelUtils: initialize, network app ids: " + networkAppIds, Logger.LogLevel.LEVEL_1);
    }

    // The app never names a user to the SDK.
    public static String getUserId() {
        return null;
    }
}
