/* Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl is not served by
   the registry): only the members TuneKast3 calls. Its trackers send nothing, so there are no
   hits to keep, dispatch or drop on opt-out. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void setAppOptOut(boolean optOut) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void dispatchLocalHits() {
    }
}
