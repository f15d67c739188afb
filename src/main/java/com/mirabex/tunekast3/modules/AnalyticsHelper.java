/*
 * Sends session and event calls to both GoogleAnalytics and the injected FlurryHelper, with one
 * shared instance under Guice.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class AnalyticsHelper {

    @Inject
    private FlurryHelper flurry;

    public void startSession(Context context) {
        // The static isSessionStarted flag keeps GoogleAnalytics from being started twice, while
        // flurry is called every time.
        if (!GoogleAnalytics.isSessionStarted) {
            GoogleAnalytics.isSessionStarted = true;
            GoogleAnalytics.start(context);
        }
        flurry.startSession();
    }

    public void endSession(Context context) {
        if (GoogleAnalytics.isSessionStarted) {
            GoogleAnalytics.isSessionStarted = false;
            GoogleAnalytics.stop(context);
        }
        flurry.endSession();
    }

    public void resetSession(Context context) {
        // A restart leaves isSessionStarted unchanged.
        GoogleAnalytics.restartSession(context);
        flurry.restartSession();
    }

    public void event(String eventName) {
        GoogleAnalytics.sendEventNew(eventName);
        flurry.event(eventName);
    }

}
