/* Stand-in for the AdMarvel SDK's util Logger (not served by the registry): only the members the
   first commit's AdMarvel code calls; passes on to the logging Logger. */
package com.admarvel.android.ads.internal.util;

public class Logger {

    public enum LogLevel {
        LEVEL_PRIVATE
    }

    public static void log(String message, LogLevel level) {
        com.admarvel.android.ads.internal.logging.Logger.log(message,
                com.admarvel.android.ads.internal.logging.Logger.LogLevel.LEVEL_PRIVATE);
    }
}
