/* Stand-in for the axhive utils library's NotificationUtils (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NotificationUtils {

    /** Shows the message to the user as a toast, posted on {@code handler} (the main thread when it is null). */
    public static void showMessage(final Context context, Handler handler, final String message) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                CustomToast.showToast(context, message);
            }
        });
    }
}
