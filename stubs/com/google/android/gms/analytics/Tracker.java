/* Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served by the
   registry): only the members TuneKast3 calls. It sends nothing: the settings and hits it is
   given are dropped. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * The hit is dropped here; the real Tracker sends it.
     */
    public void send(Map<String, String> hit) {
    }
}
