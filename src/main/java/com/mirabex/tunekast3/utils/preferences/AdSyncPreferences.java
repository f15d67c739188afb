/*
 * Exposes four ad-sync settings as typed StoredValue wrappers, each bound to its own key in the
 * application's default SharedPreferences. The wrappers keep no copy of the value, so every get
 * reads the current preference and every set commits at once. The nested AdSyncEnabled holds the
 * integer modes stored under the enabled key and turns them into a yes/no answer.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

public class AdSyncPreferences {

    private static final String SHARED_AD_SYNC_URL = "SHARED_AD_SYNC_URL";
    private static final String SHARED_AD_SYNC_ENABLED = "SHARED_AD_SYNC_ENABLED";
    private static final String SHARED_AD_SYNC_POOL = "SHARED_AD_SYNC_POOL";
    private static final String SHARED_AD_SYNC_ID = "SHARED_AD_SYNC_ID";

    private SharedPreferences preferences;
    private StoredValue<String> adSyncUrlValue;
    private StoredValue<Integer> adSyncEnabledValue;
    private StoredValue<Long> adSyncPoolValue;
    private StoredValue<String> adSyncId;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private AdSyncPreferences(Context context) {
        // The application context is used so this object does not keep the caller's context alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        adSyncUrlValue = new CommonStringStoredValue(SHARED_AD_SYNC_URL, preferences);
        adSyncEnabledValue = new IntegerStoredValue(SHARED_AD_SYNC_ENABLED, preferences);
        adSyncPoolValue = new CommonNumberStoredValue(SHARED_AD_SYNC_POOL, preferences);
        adSyncId = new CommonStringStoredValue(SHARED_AD_SYNC_ID, preferences);
    }

    public StoredValue<String> adSyncUrl() {
        return adSyncUrlValue;
    }

    public StoredValue<Integer> adSyncEnabled() {
        return adSyncEnabledValue;
    }

    public StoredValue<Long> adSyncPool() {
        return adSyncPoolValue;
    }

    public StoredValue<String> adSyncId() {
        return adSyncId;
    }

    public static class AdSyncEnabled {
        public static final int OFF = 0;
        public static final int METADATA = 1;
        public static final int REQUEST = 2;

        /**
         * Reads the mode on each call. An unset key reads as 0 and returns false, as does any
         * number other than 1 or 2: a stored 2 gives true, a stored 3 gives false.
         */
        public static boolean enabled(AdSyncPreferences adSyncPreferences) {
            int adSyncEnabled = adSyncPreferences.adSyncEnabled().get();
            return adSyncEnabled == METADATA || adSyncEnabled == REQUEST;
        }
    }
}
