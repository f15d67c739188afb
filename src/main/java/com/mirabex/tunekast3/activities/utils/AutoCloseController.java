/*
 * Finishes an activity after a period with no recorded user action. startTimer records the current
 * time and schedules a repeating Timer task that, every updatePeriod ms, calls check to compare
 * the time since the last action with autoCloseDelay, and then calls close when the delay has
 * passed. reset refreshes the action time. The delay, period and enabled flag come from the
 * default shared preferences and are re-read on each startTimer while useSettings is true, which
 * overwrites values set through the setters.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.BaseActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class AutoCloseController {

    public final static String SHARED_CLOSE_DELAY = "AutoClose.SHARED_CLOSE_DELAY";
    public final static String SHARED_UPDATE_PERIOD = "AutoClose.SHARED_UPDATE_PERIOD";
    public final static String SHARED_AUTO_CLOSE_ENABLED = "AutoClose.SHARED_AUTO_CLOSE_ENABLED";

    private long autoCloseDelay;
    private long updatePeriod;
    private boolean enabled;

    private Activity activity;

    private Timer timer;
    private AtomicLong lastActionTime;

    private boolean useSettings = true;

    /**
     * 3 × 60 × 1000 = 180000 ms.
     */
    public final static long DEFAULT_CLOSE_DELAY = 3 * 60 * 1000; // 3 min;
    /**
     * The elapsed time is checked every 2000 ms.
     */
    public final static long DEFAULT_UPDATE_PERIOD = 2 * 1000;

    public AutoCloseController(Activity activity) {
        this.activity = activity;
        fromSettings();
        lastActionTime = new AtomicLong();
    }


    private void fromSettings() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        autoCloseDelay = prefs.getLong(SHARED_CLOSE_DELAY, DEFAULT_CLOSE_DELAY);
        updatePeriod = prefs.getLong(SHARED_UPDATE_PERIOD, DEFAULT_UPDATE_PERIOD);
        enabled = prefs.getBoolean(SHARED_AUTO_CLOSE_ENABLED, true);
    }


    public void setAutoCloseDelay(long autoCloseDelay) {
        this.autoCloseDelay = autoCloseDelay;
    }

    public void setUpdatePeriod(long updatePeriod) {
        this.updatePeriod = updatePeriod;
    }

    public void setUseSettings(boolean useSettings) {
        this.useSettings = useSettings;
    }

    /**
     * Any earlier timer is cancelled first, so only one runs at a time. Example: with a delay of
     * 180000 ms and a period of 2000 ms, the first check runs 2 s after start, and the activity
     * closes on the first check at least 180 s after the last reset, up to about 2 s later than
     * that.
     */
    public void startTimer() {
        Calendar now = Calendar.getInstance();
        lastActionTime.set(now.getTimeInMillis());
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            if (useSettings) {
                fromSettings();
            }
            // When auto-close is disabled, no timer is created at all.
            if (enabled) {
                timer = new Timer("AutoCloseTimer");
                timer.schedule(new TimerTask() {
                    @Override public void run() {
                        if (check()) {
                            close();
                        }
                    }
                }, updatePeriod, updatePeriod);
            }
        }
    }

    /**
     * Cancels the task but keeps the reference; the next startTimer cancels it again and replaces
     * it.
     */
    public void cancelTimer() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * True once the elapsed time reaches the delay; a delay of 0 makes every check true.
     */
    public boolean check() {
        Calendar now = Calendar.getInstance();
        return now.getTimeInMillis() - lastActionTime.get() >= autoCloseDelay;
    }


    public void reset() {
        Calendar now = Calendar.getInstance();
        lastActionTime.set(now.getTimeInMillis());
    }

    /**
     * Runs on the Timer thread, so finish is posted to the UI thread, through BaseActivity's
     * handler wrapper when available and otherwise with runOnUiThread.
     */
    public void close() {
        if (enabled) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).getHandlerWrapper().post(new Runnable() {
                    @Override public void run() {
                        activity.finish();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }

}
