/* Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl is not served by
   the registry): only the members TuneKast3 calls. Hits wait in a local queue; a dispatch empties
   it without sending anything; with the app opted out no hit is kept. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    private final List<Map<String, String>> localHits = new ArrayList<Map<String, String>>();
    private boolean appOptOut;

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
        return new Tracker(this, trackingId);
    }

    public synchronized void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        if (optOut) localHits.clear();
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public synchronized void dispatchLocalHits() {
        localHits.clear();
    }

    synchronized void queue(Map<String, String> hit) {
        if (!appOptOut) localHits.add(hit);
    }
}
