/* Stand-in for the LVDO/Chocolate ad SDK's TrackingPayloadBuilder (missing from the first
   commit): the JSON body TrackingManager posts with a tracking URL: which app, SDK key, user and
   device sends it. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackingPayloadBuilder {

    private TrackingPayloadBuilder() {
    }

    static JSONObject build(Context context) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("api_key", Chocolate.getApiKey());
        payload.put("app_package", context.getPackageName());
        try {
            payload.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            payload.put("app_version", JSONObject.NULL);
        }
        payload.put("user_id", Chocolate.getUserId(context));
        payload.put("test_mode", Chocolate.isTestModeEnabled());
        payload.put("os", "android");
        payload.put("os_version", Build.VERSION.RELEASE);
        payload.put("sdk_int", Build.VERSION.SDK_INT);
        payload.put("device_make", Build.MANUFACTURER);
        payload.put("device_model", Build.MODEL);
        payload.put("timestamp", System.currentTimeMillis());
        return payload;
    }
}
