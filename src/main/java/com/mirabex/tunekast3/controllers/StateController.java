/*
 * Tracks per-playback flags and timing for breaking news and pre-roll audio, and stores most of
 * them as one JSON string in the default SharedPreferences. Request timestamps are compared with
 * SystemClock.elapsedRealtime against a configurable interval to decide when a new request is due.
 * Some setters write through save() at once, while others only change memory until the next save.
 * load() and loadBreakingNewsLastPlayed() read the stored string back. As an injected singleton it
 * keeps one context and its preferences until setAppContext replaces them.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

@Singleton
public class StateController {

    /**
     * Single preferences key holding the JSON written by save().
     */
    public static final String SHARED_STATE_CONTROLLER_DATA = "SHARED_STATE_CONTROLLER_DATA";

    /**
     * Values for breakingNewsState and preRollAudioState; 5 is not defined.
     */
    public static final int STATE_NOT_REQUESTED = 0;
    public static final int STATE_PROCESS_REQUEST = 1;
    public static final int STATE_RECEIVED = 2;
    public static final int STATE_FAIL_TO_RECEIVE = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_FINISHED = 6;

    /**
     * Neither state is written by save(), so both start as STATE_NOT_REQUESTED in each new
     * instance and return to it in onStart or clearOnResume.
     */
    private int breakingNewsState = STATE_NOT_REQUESTED;
    private int preRollAudioState = STATE_NOT_REQUESTED;

    private long lastRequestTimeOfBreakingNews = 0;
    private long lastRequestTimeOfPreRollAudio = 0;

    /**
     * With -1, any non-negative elapsed delta passes the isItTime checks, so a request is due
     * until a real interval is set.
     */
    private long requestIntervalForBreakingNews = -1;
    private long requestIntervalForPreRollAudio = -1;

    private boolean adVideoDisplayed;
    private boolean breakingNewsPlayed;
    private boolean adAudioPlayed;
    private boolean calledForAlarm;
    private boolean calledForPreAlarm;

    private SharedPreferences preferences;
    private Context appContext;

    @Inject
    public StateController(Context ctx) {
        // Stores the application context rather than the caller's, and takes the default
        // preferences from it.
        appContext = ctx.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Resets the three flags and both states and then persists them; clearOnResume does the same
     * reset without saving.
     */
    public void onStart() {
        adVideoDisplayed = false;
        breakingNewsPlayed = false;
        adAudioPlayed = false;

        setBreakingNewsState(STATE_NOT_REQUESTED);
        setPreRollAudioState(STATE_NOT_REQUESTED);
        save();
    }

    public int getBreakingNewsState() {
        return breakingNewsState;
    }

    public void setBreakingNewsState(int state) {
        breakingNewsState = state;
    }

    public int getPreRollAudioState() {
        return preRollAudioState;
    }

    public void setPreRollAudioState(int state) {
        preRollAudioState = state;
    }

    public void clearOnResume() {
        adVideoDisplayed = false;
        breakingNewsPlayed = false;
        adAudioPlayed = false;

        setBreakingNewsState(STATE_NOT_REQUESTED);
        setPreRollAudioState(STATE_NOT_REQUESTED);
    }

    public void onAdVideoDisplayed() {
        adVideoDisplayed = true;
        save();
    }

    public boolean isAdVideoDisplayed() {
        return adVideoDisplayed;
    }

    /**
     * Any state other than FINISHED or NOT_REQUESTED counts as processing, including RECEIVED,
     * PLAYING and FAIL_TO_RECEIVE.
     */
    public boolean isProcessingBreakingNews() {
        return breakingNewsState != STATE_FINISHED && breakingNewsState != STATE_NOT_REQUESTED;
    }

    public boolean isProcessingPreRollAudio() {
        return preRollAudioState != STATE_FINISHED && preRollAudioState != STATE_NOT_REQUESTED;
    }

    public void setCalledForAlarm(boolean value) {
        calledForAlarm = value;
    }

    public boolean isCalledForAlarm() {
        return calledForAlarm;
    }

    /**
     * True when started for either the alarm or the pre-alarm.
     */
    public boolean isStartedForAlarm() {
        return calledForAlarm || calledForPreAlarm;
    }

    public void setAudioAdPlayed(boolean value) {
        adAudioPlayed = value;
        save();
    }

    public boolean isAdAudioPlayed() {
        return adAudioPlayed;
    }

    public boolean isBreakingNewsPlayed() {
        return breakingNewsPlayed;
    }

    /**
     * Unlike setAudioAdPlayed, this changes memory only; the flag reaches preferences at the next
     * save().
     */
    public void setBreakingNewsPlayed(boolean value) {
        breakingNewsPlayed = value;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Replaces both the context and the preferences source; the context is stored as passed, not
     * converted to its application context.
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(appContext);
    }

    public boolean isCalledForPreAlarm() {
        return calledForPreAlarm;
    }

    public void setCalledForPreAlarm(boolean calledForPreAlarm) {
        this.calledForPreAlarm = calledForPreAlarm;
    }

    public void setLastRequestBreakingNewsTime(long lastRequestTime) {
        this.lastRequestTimeOfBreakingNews = lastRequestTime;
        save();
    }

    public void setLastRequestPreRollAudioTime(long lastRequestTime) {
        this.lastRequestTimeOfPreRollAudio = lastRequestTime;
        save();
    }

    public long getLastRequestBreakingNewsTime() {
        return lastRequestTimeOfBreakingNews;
    }

    /**
     * Returns the value set by setLastRequestPreRollAudioTime.
     */
    public long getLastRequestPreRollVideoTime() {
        return lastRequestTimeOfPreRollAudio;
    }

    public void setUpdateIntervalForBreakingNews(long requestInterval) {
        this.requestIntervalForBreakingNews = requestInterval;
        save();
    }

    public long getRequestIntervalForBreakingNews() {
        return requestIntervalForBreakingNews;
    }

    public long getRequestIntervalForPreRollAudio() {
        return requestIntervalForPreRollAudio;
    }

    public void setUpdateIntervalForPreRollAudio(long requestInterval) {
        this.requestIntervalForPreRollAudio = requestInterval;
        save();
    }

    public boolean isItTimeToBreakingNews() {
        // Uses the since-boot clock. For example, a last request at 10000 with an interval of
        // 60000 gives delta 40000 at time 50000, so it returns false; at 70000 delta is 60000 and
        // it returns true. A timestamp restored after a reboot can exceed the current clock, which
        // gives a negative delta.
        long currentTime = SystemClock.elapsedRealtime();
        long delta = currentTime - lastRequestTimeOfBreakingNews;
        if (delta >= requestIntervalForBreakingNews) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isItTimeToPreRollVIdeo() {
        // Same test as for breaking news, using the pre-roll timestamp and interval.
        long currentTime = SystemClock.elapsedRealtime();
        long delta = currentTime - lastRequestTimeOfPreRollAudio;
        if (delta >= requestIntervalForPreRollAudio) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serializes the five flags, both timestamps and the breaking-news interval; the two states
     * and the pre-roll interval are not written. commit() writes synchronously on the calling
     * thread, and any exception is logged rather than thrown.
     */
    public void save() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("adVideoDisplayed", this.adVideoDisplayed);
            obj.put("adAudioPlayed", this.adAudioPlayed);
            obj.put("breakingNewsPlayed", this.breakingNewsPlayed);
            obj.put("calledForAlarm", this.calledForAlarm);
            obj.put("calledForPreAlarm", this.calledForPreAlarm);
            obj.put("lastBreakingNewsPlay", this.lastRequestTimeOfBreakingNews);
            obj.put("lastPreRollAudioPlay", this.lastRequestTimeOfPreRollAudio);
            obj.put("requestIntervalForBreakingNews", this.requestIntervalForBreakingNews);

            String json = obj.toString();
            LogFactory.get().i(StateController.class, "Saving state controller = " + json);

            preferences.edit().putString(SHARED_STATE_CONTROLLER_DATA, json)
                    .commit();

        } catch (Exception err) {
            LogFactory.get().e(StateController.class, "Save state json error",
                    err);
        }
    }

    public void loadBreakingNewsLastPlayed() {
        try {
            String json = preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
            // An empty or missing entry leaves the fields unchanged and only logs a warning.
            if (!TextUtils.isEmpty(json)) {
                LogFactory.get().i(StateController.class, "Loading breaking news last Played = " + json);
                JSONObject obj = new JSONObject(json);

                // optLong returns 0 for an absent key, so a stored object without these keys sets
                // them to 0, which makes the interval 0 rather than -1.
                this.lastRequestTimeOfBreakingNews = obj.optLong("lastBreakingNewsPlay");
                this.requestIntervalForBreakingNews = obj.optLong("requestIntervalForBreakingNews");
            } else {
                LogFactory.get().w(StateController.class, "Loading breaking news last Played = data is empty");
            }
        } catch (Exception err) {
            LogFactory.get().e(StateController.class, "Load json error", err);
        }
    }

    public void load() {
        try {
            // There is no empty check here, so a missing entry makes the JSONObject constructor
            // throw on the empty string; the exception is logged and every field keeps its value.
            String json = preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
            LogFactory.get().i(StateController.class, "Loading state controller = " + json);
            JSONObject obj = new JSONObject(json);

            this.adVideoDisplayed = obj.optBoolean("adVideoDisplayed", false);
            this.adAudioPlayed = obj.optBoolean("adAudioPlayed", false);
            this.breakingNewsPlayed = obj.optBoolean("breakingNewsPlayed", false);
            this.calledForAlarm = obj.optBoolean("calledForAlarm", false);
            this.calledForPreAlarm = obj.optBoolean("calledForPreAlarm", false);
            // Absent long keys become 0 through optLong; the pre-roll interval is not read and
            // keeps its current value.
            this.lastRequestTimeOfBreakingNews = obj.optLong("lastBreakingNewsPlay");
            this.lastRequestTimeOfPreRollAudio = obj.optLong("lastPreRollAudioPlay");
            this.requestIntervalForBreakingNews = obj.optLong("requestIntervalForBreakingNews");

        } catch (Exception err) {
            LogFactory.get().e(StateController.class, "Load json error", err);
        }
    }
}
