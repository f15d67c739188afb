/*
 * Drives the Nielsen AppSdk as a pluggable application module. initialize stores the app ID,
 * station type and debug flag. initializeSdk creates the SDK with the helper's start-up JSON,
 * applies the stored opt-out choice and prepares the play and metadata JSON from the current
 * station. play and stop move through a three-value state that drops repeated calls. While
 * playing, a Timer reports the current time as the playhead every two seconds. Every SDK call is
 * skipped while the SDK is missing or not valid.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NielsenModule extends ApplicationModule implements NielsenHelper.NielsenExtention {

    /**
     * Values passed to userOptOut: the first opts out and the second opts in, chosen from the
     * "opt_out" preference.
     */
    private static final String NIELSEN_OPT_OUT = "nielsenappsdk://1";
    private static final String NIELSEN_OPT_IN = "nielsenappsdk://0";

    /**
     * UNKNOWN (after init) accepts either play or stop first, PLAYING blocks a second play, and
     * STOPPED blocks a second stop.
     */
    private static final int UNKNOWN = 0;
    private static final int STOPPED = 1;
    private static final int PLAYING = 2;

    private AppSdk appSdk;
    private int stopState = UNKNOWN;

    private String appId;
    private String stationType;

    /**
     * The notifier reads this field at event time, so each initializeSdk call swaps the listener
     * that receives events.
     */
    private NielsenHelper.NielsenEventListener listener = null;

    private JSONObject metadataJson;
    private JSONObject playJson;

    private Timer timer = null;

    /**
     * Gates all debug logging and is what isDebug reports to the helper.
     */
    private boolean fullDebug = false;

    public NielsenModule() {
        appSdk = null;
        stopState = UNKNOWN;
    }

    /**
     * params: [0] String appId, [1] String stationType, [2] Boolean debug flag. A null [2] throws
     * on unboxing, and super.initialize receives all params first.
     */
    @Override
    public void initialize(Object... params) {
        super.initialize(params);
        appId = (String) params[0];
        stationType = (String) params[1];
        fullDebug = (Boolean) params[2];
        stopState = UNKNOWN;
    }

    private void debug(String step, String line) {
        debug(step, line, false);
    }

    @Override
    public boolean isDebug() {
        return fullDebug;
    }

    /**
     * Nothing is logged unless fullDebug is on; isError only picks the error level over info.
     */
    private void debug(String step, String line, boolean isError) {
        if(fullDebug) {
            if(isError)
                LogFactory.get().e(NielsenModule.class, "Nielsen " + step + " : " + line);
            else
                LogFactory.get().i(NielsenModule.class, "Nielsen " + step + " : " + line);
        }
    }

    /**
     * Each call builds a fresh SDK and resets the state to UNKNOWN, so a play after
     * re-initialisation goes through even if the old state was PLAYING.
     */
    @Override
    public void initializeSdk(Context context
            , final JSONObject info
            , final NielsenHelper.NielsenEventListener listener) {

        this.listener = listener;

        debug("Initialize" ,"start initialization");

        stopState = UNKNOWN;
        appSdk = new AppSdk(context, info, new IAppNotifier() {
            @Override
            public void onAppSdkEvent(long timeMillis, int code, String msg) {
                if(NielsenModule.this.listener != null)
                    NielsenModule.this.listener.onEvent(timeMillis, code, msg);
            }
        });

        if(appSdk == null) {
            debug("Initialize", "Fail to initialize, addSdk == null", true);
            return;
        }

        // The stored choice is pushed into the new SDK on every initialisation: 1 opts out, and
        // anything else opts in.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int optOut = settings.getInt("opt_out", 0);
        if (optOut == 1) {
            appSdk.userOptOut(NIELSEN_OPT_OUT);
        } else {
            appSdk.userOptOut(NIELSEN_OPT_IN);
        }

        debug("Initialize" ,"initialization success, create prepare data");

        String stationStreamUrl = StationLoaderHelper.getStationStreamUrlSrc(context);
        String callSign = StationLoaderHelper.getCallSign(context);
        String groupName = StationLoaderHelper.getStationGroupName(context);

        // Cleared before being rebuilt from the current station's call sign, stream URL and group
        // name.
        metadataJson = null;
        playJson = null;
        try {
            playJson = new JSONObject();
            playJson.put("channelName", callSign);
            playJson.put("mediaURL", stationStreamUrl);

            metadataJson = new JSONObject();
            metadataJson.put("dataSrc", "cms");
            metadataJson.put("type", "radio");
            metadataJson.put("assetid",callSign);
            metadataJson.put("stationType", stationType);
            metadataJson.put("provider", groupName);

        } catch (Exception e) {
            LogFactory.get().w(NielsenModule.class, "fail to create metadata / play json", e);
        }

        debug("Initialize" ,"prepard data, metadata : " + metadataJson.toString());
        debug("Initialize" ,"prepard data, playing : " + playJson.toString());
    }

    /**
     * Replaces any existing timer; the first tick comes after 2000 ms, then one every 2000 ms.
     * Each tick converts wall-clock milliseconds to whole seconds (e.g. 12345678 ms gives 12345)
     * and sends that as the playhead. If the SDK is gone or invalid, the task cancels itself.
     */
    private void startTimer() {
        stopTimer();

        debug("Timer", "Start timer");

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(appSdk != null && appSdk.isValid()) {
                    long now = Calendar.getInstance().getTimeInMillis() / 1000;

                    debug("Timer", "now :" + now);
                    appSdk.setPlayheadPosition(now);
                } else {
                    cancel();
                }
            }
        }, 2000, 2000);
    }

    private void stopTimer() {
        if(timer != null) {
            debug("Timer", "Stopping timre");
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public boolean isValid() {
        return appSdk != null && appSdk.isValid();
    }

    /**
     * Only from STOPPED or UNKNOWN: the state is set to PLAYING, play gets the channel info, then
     * metadata is loaded, and the playhead timer starts last.
     */
    @Override
    public void play() {
        if(appSdk != null && appSdk.isValid()) {
            if(stopState == STOPPED || stopState == UNKNOWN) {

                debug("Play", "play and load metadata");

                stopState = PLAYING;
                appSdk.play(playJson);
                appSdk.loadMetadata(metadataJson);

                startTimer();

            } else {
                debug("Play", "play called twice - ignore this call");
            }
        } else {
            debug("Play", "fail to call play, not (IsValid)");
        }
    }

    /**
     * The timer is stopped before any check, so playhead reports end even when the stop itself is
     * ignored as a repeat.
     */
    @Override
    public void stop() {
        stopTimer();
        if(appSdk != null && appSdk.isValid()) {
            if(stopState == PLAYING || stopState == UNKNOWN) {
                stopState = STOPPED;
                appSdk.stop();
                debug("Stop", "stop was called");
            } else {
                debug("Stop", "stop was called twice - ignore this call");
            }
        } else {
            debug("Stop", "fail to call stop, not (IsValid)");
        }
    }

    /**
     * Returns null whenever the SDK is missing or not valid.
     */
    @Override
    public String getOupOutUrl() {
        String url = null;
        if(appSdk != null && appSdk.isValid()) {
            url = appSdk.userOptOutURLString();
            debug("OptOut", "get opt out, url : " + url);
        } else {
            debug("OptOut", "Fail to Get OptOut Url, not (IsValid)");
        }
        return url;
    }

    @Override
    public void setOutOut(String value) {
        if(appSdk != null && appSdk.isValid()) {
            appSdk.userOptOut(value);
            debug("OptOut", "set opt out, value: " + value);
        } else {
            debug("OptOut", "Fail to Set OptOut Url, not (IsValid)");
        }
    }

    /**
     * The same string NielsenHelper asks the module factory for.
     */
    @Override
    public String getName() {
        return "Nielsen";
    }

}
