/* Stand-in for the axhive utils library's CustomToast (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a short toast on the main thread; shows nothing while the car-mode provider says the car UI is on. */
public class CustomToast {

    public interface CarModeInformationProvider {
        boolean isCarMode(Context context);
    }

    public static CarModeInformationProvider carModeInformationProvider;

    public static void showToast(Context context, int textId) {
        showToast(context, context.getString(textId));
    }

    public static void showToast(final Context context, final CharSequence text) {
        CarModeInformationProvider provider = carModeInformationProvider;
        if (provider != null && provider.isCarMode(context)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
