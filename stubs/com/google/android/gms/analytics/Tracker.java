/* Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served by the
   registry): only the members TuneKast3 calls. send hands the hit to GoogleAnalytics, which
   keeps it locally and sends nothing. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        params.put("&ate", enabled ? "1" : "0");
    }

    public void setSessionTimeout(long seconds) {
        params.put("&st", String.valueOf(seconds));
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> full = new HashMap<String, String>(params);
        full.putAll(hit);
        analytics.queue(full);
    }
}
