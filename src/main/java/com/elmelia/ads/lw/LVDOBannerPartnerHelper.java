/*
 * Caches one banner View per partner name in a process-wide static Hashtable, so a partner's view
 * can be stored, looked up, taken out or dropped later, with each access logged.
 */
package com.elmelia.ads.lw;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

public class LVDOBannerPartnerHelper {

    public static final String TAG = "InviewCache";
    private static Map<String, View> cache = new Hashtable<String, View>();

    public static void put(String partnerName, View view) {
        // Hashtable throws NullPointerException on null keys or values. A second put for the same
        // partner replaces the old view, which is logged as the previous entry.
        View prevView = cache.put(partnerName, view);
        ChocolateLogger.i(TAG, "put: " + partnerName + " view: " + view + " previous entry: " + prevView);
    }

    public static View remove(String partnerName) {
        View view = cache.remove(partnerName);
        ChocolateLogger.i(TAG, "remove: " + partnerName + " removed entry: " + view);
        return view;
    }

    public static View get(String partnerName) {
        View view = cache.get(partnerName);
        ChocolateLogger.i(TAG, "get: " + partnerName + " entry: " + view);
        return view;
    }

    static int getNumPartners() {
        return cache.size();
    }

    public static void clear() {
        cache.clear();
    }

}
