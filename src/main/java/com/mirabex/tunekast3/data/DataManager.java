/*
 * Singleton holder for the current StationProfile, injected with storage and a context, that takes
 * part in the ObjectManager lifecycle. The profile is loaded from storage on first request and
 * cached until setStationProfile replaces it.
 */
package com.mirabex.tunekast3.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DataManager implements ObjectManager.ManagedObject {

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private Context context;

    private StationProfile stationProfile;

    private SharedPreferences preferences;

    private boolean initialized;


    public void setStationProfile(StationProfile stationProfile) {
        this.stationProfile = stationProfile;
    }

    public StationProfile getStationProfile() {
        if (stationProfile == null) {
            // First looks up a per-station file using the key from StationLoaderHelper, then falls
            // back to the type's stored entry. If both give null, null is returned and the next
            // call tries storage again.
            stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class, StationLoaderHelper.getLastStationProfileKey(context), false);
            if (stationProfile == null) {
                stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, false);
            }
        }
        return stationProfile;
    }

    @Override
    public void initialize(Context context, int lifetimeScope) {
        // Only scopes 2 and 3 take effect; any other scope leaves the context, preferences and
        // initialized flag untouched.
        switch (lifetimeScope) {
            case 3:
            case 2:
                this.context = context;
                this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                this.initialized = true;
                break;
        }
    }

    @Override
    public void configure(Context context, Object config) {

    }

    @Override
    public void dispose() {
        // Only the flag is cleared; the cached profile and context are kept.
        this.initialized = false;
    }

    @Override
    public int getName() {
        return 8;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    public Context getContext() {
        return this.context;
    }

}
