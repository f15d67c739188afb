/*
 * Wraps the analytics SDK in one static facade that fans each hit out to one tracker per
 * configured tracking ID. The usual order is: fill GA_TRACKING_IDS, call initialize, then call
 * start and the send methods, and finally stop. initialize creates the SDK instance and the
 * trackers, and chooses between periodic dispatch and manual dispatch, where every send flushes at
 * once. start and stop bracket a session with session-control hits and flip the started flag. That
 * flag gates the live ping that startPingTimer fires from a background Timer thread every three
 * minutes.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleAnalytics {

    /**
     * initialize reads this list once to create the trackers, so IDs must be added before that
     * call; an ID added later never gets a tracker.
     */
    public static ArrayList<String> GA_TRACKING_IDS = new ArrayList<String>();
    /**
     * Category put on every event hit built by send and sendEventNew.
     */
    private static final String CATEGORY = "TuneKast3.0_android";

    public static final String VIDEOS = "videos_android";
    public static final String PODCASTS = "podcasts_android";
    public static final String LOCAL = "local_android";
    public static final String FACEBOOK = "facebook_android";
    public static final String TWITTER = "twitter_android";

    public static final String PODCAST_PLAY = "Podcast_Play";

    public static final String HELP = "help_android";

    public static final String TEXT_STATION = "textStation_android";
    public static final String SMS_STATION = "smsStation_android";
    public static final String SCHEDULE_STATION = "scheduleStation_android";
    public static final String SCHEDULE_LOCAL = "scheduleLocal_android";

    public static final String APP_START = "appStart_android";
    public static final String APP_START_FG_2 = "appStartFg2";
    public static final String APP_IN_BACKGROUND = "appInBackground_android";
    public static final String APP_IN_FOREGROUND = "appInForeground_android";

    public static final String ALARM_ACTIVATED = "alarmActivated_android";

    public static final String RADIO_ON = "radioOn_android";
    public static final String RADIO_OFF = "radioOff_android";

    public static final String LIVE_PING = "livePing";

    public static final String PLAYLIST_RECENTLY_PLAYED = "playlistRecentlyPlayed_android";
    public static final String PLAYLIST_MOST_POPULAR = "playlistMostPopular_android";

    /**
     * Keyed by tracking ID, so a duplicated ID in the list keeps only the tracker created last;
     * with an empty map every send method queues nothing.
     */
    private static HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
    /**
     * Assigned only in initialize; start and the manual-dispatch branches call into it, so they
     * need initialize to have run first.
     */
    private static com.google.android.gms.analytics.GoogleAnalytics analytics;
    public static boolean isSessionStarted = false;
    /**
     * When true, each send method calls dispatchLocalHits right after queuing, instead of waiting
     * for the periodic dispatch.
     */
    private static boolean sendManually = false;

    public static final String APP_SESSION_START = "session start";
    public static final String APP_SESSION_END = "session end";

    /**
     * Passed to Tracker.setSessionTimeout, which takes seconds: 4*60*60 = 14400.
     */
    public static final long SESSION_TIMEOUT = 4 * 60 * 60; // 4 hours

    /**
     * Milliseconds, as java.util.Timer expects: 3*60*1000 = 180000. It is used both as the first
     * delay and as the repeat period of the ping.
     */
    public static final long LIVE_PING_TIMEOUT = 3 * 60 * 1000;

    private static Timer pingTimer = null;

    /**
     * Set by start and cleared by stop; sendPing reads it, so a running ping timer stops producing
     * hits once stop is called.
     */
    private static boolean started = false;

    /**
     * Builds one event hit per tracker with the shared category and the given action. A non-empty
     * dimention is set as a raw parameter key, so "&sc" with "start" or "end" becomes the
     * Measurement Protocol session-control field. updateScreen stamps the caller's canonical class
     * name as the tracker's screen name; that name stays on the tracker for later hits.
     */
    public static void send(Context context, String action, String dimention, String value
            , String demeLogMessage, boolean updateScreen) {

        if (!TextUtils.isEmpty(demeLogMessage))
            LogFactory.get().i(GoogleAnalytics.class, demeLogMessage);

        for (Tracker tracker : trackers.values()) {

            if (updateScreen)
                tracker.setScreenName(context.getClass().getCanonicalName());

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(CATEGORY, action);
            if (!TextUtils.isEmpty(dimention))
                builder.set(dimention, value);
            tracker.send(builder.build());
        }
        // Flushing once after the loop sends the hits queued for every tracker in one dispatch.
        if (sendManually) {
            analytics.dispatchLocalHits();
        }
    }

    /**
     * Closes the previous session with an end hit only when isSessionStarted is true, then always
     * opens a new one.
     */
    public static void restartSession(Context context) {
        if(isSessionStarted)
            send(context, APP_SESSION_END, "&sc", "end", "end session", true);
        send(context, APP_SESSION_START, "&sc", "start", "start session", true);
    }

    /**
     * Does not cancel the ping timer (that is cancelPingTimer); clearing started only makes later
     * pings log an error instead of sending.
     */
    public static void stop(Context context) {
        send(context, APP_SESSION_END, "&sc", "end", "end session", true);
        started = false;
    }

    /**
     * The stored "opt_out" value 1 opts the whole SDK instance out, and any other or missing value
     * opts in. This is applied before the start hit so that hit already respects the choice.
     */
    public static void start(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        analytics.setAppOptOut(prefs.getInt("opt_out", 0) == 1);
        send(context, APP_SESSION_START, "&sc", "start", "start session", true);
        started = true;
    }

    /**
     * params are positional: [0] Context, [1] Boolean manual flag, [2] Integer dispatch period in
     * seconds. Fewer than three entries or the wrong types throw. Example: (ctx, null, 30) sets a
     * 30-second periodic dispatch, and (ctx, true, 30) sets period 0 with manual flushing,
     * ignoring the 30.
     */
    public static void initialize(Object... params) {

        Context context = (Context) params[0];
        Boolean manually = (Boolean)params[1];
        Integer autoSendPeriod = (Integer) params[2];

        analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        LogFactory.get().i(GoogleAnalytics.class, "Initialize Google Analytics.");
        if (manually != null && manually) {
            GoogleAnalytics.sendManually = manually;
            analytics.setLocalDispatchPeriod(0);
            LogFactory.get().i(GoogleAnalytics.class, "Set send manually.");
        } else {
            GoogleAnalytics.sendManually = false;
            // A null period leaves the SDK's default dispatch period untouched; zero or a negative
            // value is only logged.
            if(autoSendPeriod != null) {
                int period = autoSendPeriod;
                if(period > 0) {
                    LogFactory.get().i(GoogleAnalytics.class, "Set auto send period = " + period);
                    analytics.setLocalDispatchPeriod(period);
                } else {
                    LogFactory.get().e(GoogleAnalytics.class, "Fail to set autoSendPeriod, perion < 0 :" + period);
                }
            }
        }

        LogFactory.get().i(GoogleAnalytics.class, "Setup trackers.");
        // Each tracker gets the four-hour session timeout before it is stored under its ID.
        for (int i = 0; i < GA_TRACKING_IDS.size(); i++) {

            String message = "Initialize tracker for : " + GA_TRACKING_IDS.get(i);

            Tracker tracker = analytics.newTracker(GA_TRACKING_IDS.get(i));
            tracker.enableAdvertisingIdCollection(true);
            if(tracker != null) {
                message += ", success";
                tracker.setSessionTimeout(SESSION_TIMEOUT);
                trackers.put(GA_TRACKING_IDS.get(i), tracker);
            }
            else
                message += ", fail, tracker is null";

            LogFactory.get().i(GoogleAnalytics.class, message);
        }
    }

    /**
     * Cancelling first keeps at most one ping timer alive. The task holds the given context until
     * the timer is cancelled.
     */
    public static void startPingTimer(final Context context) {
        cancelPingTimer();
        pingTimer = new Timer("ping-ga-timer");
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPing(context);
            }
        }, LIVE_PING_TIMEOUT , LIVE_PING_TIMEOUT);
    }

    /**
     * Calling this with no timer running does nothing.
     */
    public static void cancelPingTimer() {
        if(pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Runs on the Timer thread when fired by startPingTimer; the ping has no dimension and leaves
     * the screen name as it is.
     */
    public static void sendPing(Context context) {

        if(started) {
            send(context, LIVE_PING, null, null, "Ping", false);
        } else {
            LogFactory.get().e(GoogleAnalytics.class, "Ping is not sent because stop session was called before.");
        }
    }

    public static void sendEvent(Context context, String action) {
    }

    /**
     * Same fan-out as send without a dimension or screen update, and it needs no Context.
     */
    public static void sendEventNew(String action) {

        for (Tracker tracker : trackers.values()) {
            tracker.send(new HitBuilders.EventBuilder(CATEGORY, action).build());
        }
        LogFactory.get().i(GoogleAnalytics.class, action);
        if (sendManually) {
            analytics.dispatchLocalHits();
        }
    }

    /**
     * The screen name is set on the tracker before the screen-view hit is built and sent, and it
     * then persists for later event hits on that tracker. A null or empty name logs a warning and
     * sends nothing.
     */
    public static void sendScreenName(Context context, String screenName) {
        if (!TextUtils.isEmpty(screenName)) {

            LogFactory.get().i(GoogleAnalytics.class, "GA, send screen name=" + screenName);
            for (Tracker tracker : trackers.values()) {
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                tracker.setScreenName(screenName);
                tracker.send(builder.build());
            }
            if (sendManually) {
                analytics.dispatchLocalHits();
            }
        } else {
            LogFactory.get().w(GoogleAnalytics.class, "GA, screen name is empty");
        }
    }

}
