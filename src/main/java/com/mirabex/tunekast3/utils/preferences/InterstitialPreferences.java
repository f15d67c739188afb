/*
 * Gathers the interstitial and video-ad settings into one injected object. Boolean flags are
 * ShowState wrappers, and delays, times and the once-displayed flag are StoredValue wrappers;
 * three ad data records are kept through StorageDAO. Every wrapper is built in the constructor
 * over the same default SharedPreferences instance and stores only its key, so reads always see
 * the latest committed value. The background time uses a key of its own, with a static writer for
 * callers that hold only a SharedPreferences. The data records depend on the injected storageDAO,
 * which is only set after construction.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

import java.util.Calendar;

public class InterstitialPreferences {

    /**
     * These strings are the keys under which values persist, and several differ from their
     * constant names; changing a string leaves values already saved under the old key unread.
     */
    private static final String SHARED_IS_AD_VIDEO_SHOWN = "SHARED_IS_INTERSTITIAL_SHOWN";
    private static final String SHARED_AD_VIDEO_AD_AUDIO_ENABLED = "SHARED_AD_VIDEO_AD_AUDIO_ENABLED";
    private static final String SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND = "SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND";
    private static final String SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO = "SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO";
    private static final String SHARED_IS_INTERSTITIAL_WAS_SHOWN = "SHARED_IS_INTERSTITIAL_WAS_SHOWN";
    private static final String SHARED_SHOW_INTERSTITIAL_DELAY = "SHARED_SHOW_INTERSTITIAL_DELAY";
    private static final String SHARED_INTERSTITIAL_ONCE_DISPLAYED = "SHARED_INTERSTITIAL_ONCE_DISPLAYED";
    private static final String SHARED_INTERSTITIAL_POOL_TIME = "SHARED_INTERSTITIAL_POOL_TIME";
    private static final String SHARED_AD_VIDEO_RESTART_DELAY = "SHARED_AD_VIDEO_RESTART_DELAY";
    private static final String SHARED_EPISODE_PREORLL_VIDEO_LAST_PLAY_TIME = "SHARED_EPISODE_PREORLL_VIDEO_LAST_PLAY_TIME";
    private static final String SHARED_VIDEO_EPISODE_PREORLL_VIDEO_LAST_PLAY_TIME = "SHARED_VIDEO_EPISODE_PREORLL_VIDEO_LAST_PLAY_TIME";
    private static final String SHARED_GO_BACKGROUND_TIME = "SHARED_GO_BACKGROUND_TIME";
    private static final String SHARED_AD_INTERSTITAL_PROPERTIES = "SHARED_CURRENT_MASTER_AD_INTERSTITAL";
    private static final String SHARED_AD_VIDEO_PROPERTIES = "SHARED_AD_VIDEO_PROPERTIES";
    private static final String SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES = "SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES";

    private SharedPreferences preferences;

    private ShowState adVideoState;
    private ShowState skipInterstitialAfterBackgroundState;
    private ShowState enabledAdAudioVideoState;
    private ShowState skipInterstitialAfterVideoState;
    private ShowState isInterstitialWasShownState;

    private StoredValue<Long> adInterstitialShowDelayValue;
    private StoredValue<Boolean> adInterstitialOnceDisplayed;
    private StoredValue<Long> adInterstitialPoolValue;
    private StoredValue<Long> adVideoRestartDelayValue;
    private StoredValue<Long> episodePreRollVideoLastPlayTimeValue;
    private StoredValue<Long> videoEpisodePreRollVideoLastPlayTimeValue;

    /**
     * Guice fills this field after the constructor returns, so the constructor must not use it;
     * only the load and save methods below do.
     */
    @Inject
    private StorageDAO storageDAO;

    @Inject
    private InterstitialPreferences(Context context) {
        // The application context keeps this long-lived object from holding on to the caller's
        // context.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        adVideoState = new ShowStateSimpleAdapter(SHARED_IS_AD_VIDEO_SHOWN, preferences);

        // Overrides the default so an unset key reads as true; clear() therefore yields false,
        // while remove() brings back true.
        enabledAdAudioVideoState = new ShowStateSimpleAdapter(SHARED_AD_VIDEO_AD_AUDIO_ENABLED,
                preferences) {
            @Override
            public boolean isIt() {
                return preferences.getBoolean(this.sharedPreferencesConstant, true);
            }
        };

        skipInterstitialAfterBackgroundState = new ShowStateSimpleAdapter(
                SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND, preferences);
        skipInterstitialAfterVideoState = new ShowStateSimpleAdapter(
                SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO, preferences);
        isInterstitialWasShownState = new ShowStateSimpleAdapter(
                SHARED_IS_INTERSTITIAL_WAS_SHOWN, preferences);

        // These wrappers read 0 or false while their keys are absent.
        adInterstitialShowDelayValue = new CommonNumberStoredValue(SHARED_SHOW_INTERSTITIAL_DELAY,
                preferences);
        adInterstitialOnceDisplayed = new BooleanStoredValue(SHARED_INTERSTITIAL_ONCE_DISPLAYED,
                preferences);
        adInterstitialPoolValue = new CommonNumberStoredValue(SHARED_INTERSTITIAL_POOL_TIME,
                preferences);
        adVideoRestartDelayValue = new CommonNumberStoredValue(SHARED_AD_VIDEO_RESTART_DELAY,
                preferences);
        episodePreRollVideoLastPlayTimeValue = new CommonNumberStoredValue(SHARED_EPISODE_PREORLL_VIDEO_LAST_PLAY_TIME,
                preferences);
        videoEpisodePreRollVideoLastPlayTimeValue = new CommonNumberStoredValue(
                SHARED_VIDEO_EPISODE_PREORLL_VIDEO_LAST_PLAY_TIME,
                preferences);

    }

    public ShowState showAdVideo() {
        return adVideoState;
    }

    public ShowState enabledAdAudioVideo() {
        return enabledAdAudioVideoState;
    }

    public ShowState skipInterstitialAfterBackground() {
        return skipInterstitialAfterBackgroundState;
    }

    public ShowState skipInterstitialAfterVideo() {
        return skipInterstitialAfterVideoState;
    }

    public ShowState isInterstitialWasShown() {
        return isInterstitialWasShownState;
    }

    public StoredValue<Long> adInterstitialShowDelay() {
        return adInterstitialShowDelayValue;
    }

    public StoredValue<Boolean> adInterstitialOnceDisplayed() {
        return adInterstitialOnceDisplayed;
    }

    public StoredValue<Long> adInterstitialPool() {
        return adInterstitialPoolValue;
    }

    public StoredValue<Long> adVideoRestartDelay() {
        return adVideoRestartDelayValue;
    }

    public StoredValue<Long> videoEpisodePreRollVideoLastPlayTime() {
        return videoEpisodePreRollVideoLastPlayTimeValue;
    }

    public StoredValue<Long> episodePreRollVideoLastPlayTime() {
        return episodePreRollVideoLastPlayTimeValue;
    }

    /**
     * Static so code without an instance can record the time. getGoBackgroundTimeAndRemove reads
     * only the default preferences, so it finds the time only when those same preferences are
     * passed in here.
     */
    public static void saveGoBackgroundTime(SharedPreferences sharedPreferences) {
        // getTimeInMillis gives epoch milliseconds, which do not depend on the default time zone
        // that Calendar.getInstance() picks up.
        long time = Calendar.getInstance().getTimeInMillis();
        sharedPreferences.edit().putLong(SHARED_GO_BACKGROUND_TIME, time).commit();
    }

    public void saveGoBackgroundTime() {
        saveGoBackgroundTime(preferences);
    }

    /**
     * Returns the saved time, or the current time when none was saved, so its difference from the
     * current time is about zero in that case. The stored entry stays in place, so repeated calls
     * return the same time until saveGoBackgroundTime overwrites it.
     */
    public long getGoBackgroundTimeAndRemove() {
        return preferences.getLong(SHARED_GO_BACKGROUND_TIME,
                Calendar.getInstance().getTimeInMillis());
    }

    /*
        restore Ad interstitial data
         */
    public AdInterstitialData loadAdInterstitialData() {
        // Reads through the injected storageDAO under the interstitial key, so it must not run
        // before injection completes.
        return storageDAO.restoreDataFromPersistence(AdInterstitialData.class,
                SHARED_AD_INTERSTITAL_PROPERTIES);
    }

    /*
    save Ad interstitial data
     */
    public void saveAdInterstitialData(AdInterstitialData adInterstitialObject) {
        // Uses the same key that loadAdInterstitialData reads, so the pair round-trips through one
        // entry.
        storageDAO.backupDataToPersistence(SHARED_AD_INTERSTITAL_PROPERTIES, adInterstitialObject);
    }

    /*
    restore Ad video data
     */
    public AdInterstitialData loadAdVideoData() {
        // Uses the AdInterstitialData type for video data too, but under its own key, so video and
        // interstitial records are kept apart.
        return storageDAO.restoreDataFromPersistence(AdInterstitialData.class,
                SHARED_AD_VIDEO_PROPERTIES);
    }

    /*
    save Ad video data
     */
    public void saveAdVideoData(AdInterstitialData adVideoData) {
        storageDAO.backupDataToPersistence(SHARED_AD_VIDEO_PROPERTIES, adVideoData);
    }

    /*
    restore Ad video data
     */
    public AdInterstitialData loadPageMasterAdVideoData() {
        // A third key keeps the page-master video record separate from the plain video record
        // written by saveAdVideoData.
        return storageDAO.restoreDataFromPersistence(AdInterstitialData.class,
                SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES);
    }

    /*
    save Ad video data
     */
    public void savePageMasterAdVideoData(AdInterstitialData adVideoData) {
        storageDAO.backupDataToPersistence(SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES, adVideoData);
    }
}
