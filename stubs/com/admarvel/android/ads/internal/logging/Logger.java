/* Stand-in for the AdMarvel SDK's logging Logger (not served by the registry): only the members
   the first commit's AdMarvel code and AdMarvelUtils call. LEVEL_1 messages go to the Android log
   once logging is enabled; LEVEL_PRIVATE (internal) ones also need the log dump. */
package com.admarvel.android.ads.internal.logging;

import android.util.Log;

public class Logger {

    public enum LogLevel {
        LEVEL_1, LEVEL_PRIVATE
    }

    private static final String TAG = "AdMarvel";
    private static volatile boolean enabled;
    private static volatile boolean dumpEnabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setDumpEnabled(boolean enable) {
        dumpEnabled = enable;
    }

    public static void log(String message, LogLevel level) {
        if (enabled && (level == LogLevel.LEVEL_1 || dumpEnabled)) {
            Log.i(TAG, message);
        }
    }
}
