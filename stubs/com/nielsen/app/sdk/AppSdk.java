/* Stand-in for the Nielsen App SDK's AppSdk (not served by the registry): only the members
   TuneKast3 calls. Measures nothing and sends nothing: it is valid when made with an appId and
   knows no opt-out page (userOptOutURLString is null). */
package com.nielsen.app.sdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class AppSdk {
    private final boolean valid;

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        valid = context != null && appInfo != null && !TextUtils.isEmpty(appInfo.optString("appId"));
    }

    public boolean isValid() {
        return valid;
    }

    public boolean userOptOut(String optOut) {
        return valid;
    }

    public String userOptOutURLString() {
        return null;
    }

    public void play(JSONObject channelInfo) {
    }

    public void loadMetadata(JSONObject contentMetadata) {
    }

    public void setPlayheadPosition(long position) {
    }

    public void stop() {
    }
}
