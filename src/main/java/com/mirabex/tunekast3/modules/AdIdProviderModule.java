/*
 * Looks up an advertising identifier and caches it for cheap reads. When the store is "google" it
 * asks Google Play services for the advertising id; otherwise it reads the secure ANDROID_ID
 * setting. updateId writes the result under this object's lock, which getAdId also takes, so
 * readers see the latest completed value.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdProviderModule extends ApplicationModule implements AdIdProviderHelper.AdIdProviderExtention {

    private String store = "";
    /**
     * Null until the first updateId finishes, and empty when the lookup failed or ad tracking is
     * limited.
     */
    private String cachedAdId;

    @Override
    public void initialize(Object... params) {
        // Expects params[0] to be a String store name; calling with no arguments throws.
        store = (String) params[0]; //google
    }

    @Override
    public String getAdId(Context context) {
        synchronized (this) {
            return cachedAdId;
        }
    }


    @Override
    public void requestAdIdSync(Context context) {
        updateId(context);
    }

    @Override
    public void requestAdId(final HandlerWrapper handler, final Runnable onComplete, final Context context) {
        // Each call runs the blocking lookup on a new thread, then posts onComplete only if both
        // handler and onComplete are non-null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateId(context);
                if (handler != null && onComplete != null) {
                    handler.post(onComplete);
                }
            }
        }, "UpdateAdIdThread").start();

    }

    private void updateId(Context context) {
        String advId = "";
        if (!TextUtils.isEmpty(store) && "google".equalsIgnoreCase(store)) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    // With limited ad tracking the id is replaced by an empty string.
                    advId = adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId();
                }
            } catch (Exception e) {
                LogFactory.get().e(AdIdProviderModule.class, "Fail to get Google Play Service AdId", e);
            }
        } else {
            try {
                advId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                LogFactory.get().e(AdIdProviderModule.class, "Fail to get device id", e);
            }
        }
        synchronized (this) {
            cachedAdId = advId;
        }
    }

    @Override
    public void onResume(Context context) {
        //refresh advert id on resume
        requestAdId(null, null, context);
    }

}
