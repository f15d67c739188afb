/* Stand-in for the Amazon Mobile Ads SDK's AdRegistration (not served by the registry): only the
   members TuneKast3 calls. Registers nothing with any server. */
package com.amazon.device.ads;

import android.text.TextUtils;

public final class AdRegistration {
    private static String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableTesting(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }

    /** Null when a request may go ahead, else why it can't. */
    static String checkRequest() {
        return TextUtils.isEmpty(appKey) ? "The application key has not been set" : null;
    }
}
