/* Stand-in for the comScore Analytics SDK's Analytics (the registry serves only comScore 6.x,
   which lacks the PublisherConfiguration members TuneKast3 calls and runs native code): only
   the members TuneKast3 calls. Measures nothing and sends nothing. */
package com.comscore;

import android.content.Context;

public class Analytics {
    private static final Configuration configuration = new Configuration();

    public static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Empty here; comScore's own start begins measuring.
     */
    public static void start(Context context) {
    }

    public static void notifyEnterForeground() {
    }

    public static void notifyExitForeground() {
    }

    public static void notifyUxActive() {
    }

    public static void notifyUxInactive() {
    }
}
