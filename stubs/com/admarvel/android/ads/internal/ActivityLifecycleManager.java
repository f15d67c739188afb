/* Stand-in for the AdMarvel SDK's ActivityLifecycleManager (not served by the registry): only the
   members the first commit's AdMarvel code calls. Listeners are registered by an interstitial's
   GUID; AdMarvelActivity passes on its pause, resume and destroy. */
package com.admarvel.android.ads.internal;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityLifecycleManager {

    public interface ActivityLifecycleListener {
        void onInternalDestroy(Activity activity);

        void onInternalPause(Activity activity);

        void onInternalResume(Activity activity);
    }

    private static ActivityLifecycleManager instance;

    private final Map<String, ActivityLifecycleListener> listeners = new LinkedHashMap<String, ActivityLifecycleListener>();

    public static synchronized ActivityLifecycleManager getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycleManager();
        }
        return instance;
    }

    public synchronized void register(String guid, ActivityLifecycleListener listener) {
        listeners.put(guid, listener);
    }

    public synchronized void unregister(String guid) {
        listeners.remove(guid);
    }

    public void onPause(Activity activity) {
        for (ActivityLifecycleListener listener : current()) {
            listener.onInternalPause(activity);
        }
    }

    public void onResume(Activity activity) {
        for (ActivityLifecycleListener listener : current()) {
            listener.onInternalResume(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (ActivityLifecycleListener listener : current()) {
            listener.onInternalDestroy(activity);
        }
    }

    private synchronized List<ActivityLifecycleListener> current() {
        return new ArrayList<ActivityLifecycleListener>(listeners.values());
    }
}
