/*
 * Wraps the comScore Analytics SDK as a pluggable module. initialize stores the context and
 * publisher settings without contacting the SDK. start builds the publisher configuration and
 * starts Analytics. Foreground and UX activity notifications reach the SDK only after a successful
 * start; before that they are logged and dropped.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ComScoreModule extends ApplicationModule implements ComScoreHelper.ComScoreExtention {

    private Context context;

    private String publisherId;
    private String publisherSecret;
    private String appName;
    /**
     * Set by start, and cleared when start fails or initialize runs again; every SDK notification
     * checks it.
     */
    private boolean initialized;

    @Override
    public void initialize(Object... params) {
        // Expects params at indexes 0 to 3 to be Context, publisher id, publisher secret and
        // application name; fewer or differently typed arguments throw here.
        context = (Context) params[0];
        MirabexHttpUtils.updateUserAgent(context, null);

        // Resets the flag so a re-initialised module waits for a new start.
        initialized = false;
        publisherId = (String) params[1];
        publisherSecret = (String) params[2];
        appName = (String) params[3];

        LogFactory.get().i(ComScoreModule.class, "comScore: Initialize");
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        if(initialized) {
            Analytics.notifyExitForeground();
            LogFactory.get().i(ComScoreModule.class, "comScore: Pause");
        } else {
            LogFactory.get().i(ComScoreModule.class, "comScore: ignore onPause, not initialized");
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        if(initialized) {
            Analytics.notifyEnterForeground();
            LogFactory.get().i(ComScoreModule.class, "comScore: resume");
        } else {
            LogFactory.get().i(ComScoreModule.class, "comScore: ignore onResume, not initialized");
        }
    }

    @Override
    public void onUxInactive() {
        if(initialized) {
            Analytics.notifyUxInactive();
            LogFactory.get().i(ComScoreModule.class, "comScore: uxInactive");
        } else {
            LogFactory.get().i(ComScoreModule.class, "comScore: ignore onUxInactive, not initialized");
        }
    }

    @Override
    public void onUxActive() {
        if(initialized) {
            Analytics.notifyUxActive();
            LogFactory.get().i(ComScoreModule.class, "comScore: uxActive");
        } else {
            LogFactory.get().i(ComScoreModule.class, "comScore: ignore onUxActive, not initialized");
        }
    }

    @Override
    public void start(boolean canUseReporting) {
        // Set before the SDK calls so that a failure inside the try can clear it; any Throwable
        // leaves the module uninitialised and is only logged.
        initialized = true;
        try {
            Map<String, String> p = new HashMap<String, String>();
            // The persistent label cs_ucfr carries reporting consent: true becomes "1" and false
            // becomes "0".
            p.put("cs_ucfr", canUseReporting ? "1" : "0");

            PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
                    .publisherId(publisherId)
                    .publisherSecret(publisherSecret)
                    .persistentLabels(p)
                    .applicationName(appName)
                    .usagePropertiesAutoUpdateMode(20501)
                    .usagePropertiesAutoUpdateInterval(60)
                    .build();
            // Requires initialize to have run first, since context and the publisher fields come
            // from it.
            Analytics.getConfiguration().addClient(publisherConfiguration);
            Analytics.start(context);
        } catch (Throwable e) { // catch all errors
            LogFactory.get().e(ComScoreModule.class, "comScore: start fail, error:", e);
            initialized = false;
        }
    }

    @Override
    public String getName() {
        return MODULE_COM_SCORE;
    }
}
