/* Stand-in for Google Analytics' Logger (play-services-analytics-impl, which holds the
   Google Analytics API, is not served by the registry): only the members TuneKast3 calls. */
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
    }
}
