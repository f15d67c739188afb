/* Stand-in for the AdMarvel SDK's AdEventReporter (not served by the registry): the real one sends
   an ad event's tracking reports; the stand-in has no network, sends nothing and marks the event
   finished, so the reporting schedule stops. */
package com.admarvel.android.ads.internal;

import android.content.Context;

public class AdEventReporter {

    public static void report(AdEvent event, Context context, int delay) {
        if (event != null) {
            event.setFinished(true);
        }
    }
}
