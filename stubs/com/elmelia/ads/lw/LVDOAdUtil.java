/* Stand-in for the LVDO/Chocolate ad SDK's LVDOAdUtil (missing from the first commit): only the
   helpers the SDK's files call. */
package com.elmelia.ads.lw;

import android.os.Handler;
import android.os.Looper;

final class LVDOAdUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LVDOAdUtil() {
    }

    static void log(String tag, String message) {
        ChocolateLogger.d(tag, message);
    }

    /** The sound played under display pre-rolls. */
    static int getAdSoundResource() {
        return R.raw.ad_bg_sound;
    }

    static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
