/* Stand-in for the AppLovin SDK's AppLovinAdService (not served by the registry): only the
   members the LVDO SDK's AppLovinMediator calls. Loads nothing from the net: a request for a
   zone answers adReceived on the main thread, a request without a zone failedToReceiveAd with
   INVALID_ZONE. */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class AppLovinAdService {
    public static final int INVALID_ZONE = -900;

    private final Handler handler = new Handler(Looper.getMainLooper());

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(zoneId)) {
                    listener.failedToReceiveAd(INVALID_ZONE);
                } else {
                    // Always succeeds here; AppLovin can also fail when it has no ad to serve.
                    listener.adReceived(new AppLovinAd() {
                    });
                }
            }
        });
    }
}
