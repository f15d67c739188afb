/* Stand-in for the AdMarvel SDK's Version (not served by the registry): only the members the first
   commit's AdMarvel code calls. No mediated network SDK is bundled, so none is listed. */
package com.admarvel.android.ads.internal;

import android.os.Build;

public class Version {

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSDKSupported(boolean withVersions) {
        return "";
    }
}
