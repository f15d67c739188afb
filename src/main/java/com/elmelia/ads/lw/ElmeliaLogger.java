/*
 * Gates Android logging behind one shared static switch and adds TAG in front of each tag. The
 * switch starts unset, which counts as off. enable(Context) fills it once from a boolean resource,
 * while enable(boolean) overwrites it at any time. Every log method checks isEnabled() first, so
 * nothing is printed until the switch has been set to true.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.util.Log;

@Deprecated
public final class ElmeliaLogger {

    public static final String TAG = "ChocSDK:";

    /**
     * Three states: null means never configured, and isEnabled() treats that as disabled.
     */
    private static Boolean isEnabled;

    private ElmeliaLogger() {
    }

    static void enable(Context context) {
        // The resource is read at most once: after a value is stored, later context calls change
        // nothing, and only enable(boolean) can change it.
        if (isEnabled != null) {
            return;
        }
        try {
            if (context != null && context.getResources() != null) {
                isEnabled = context.getResources().getBoolean(R.bool.enable_elmelia_logs);
            }
        } catch (Exception e) {
            e(TAG, "Could not enable logger: " + e);
        }
    }

    public static void enable(boolean flag) {
        isEnabled = flag;
    }

    public static void d(String tag, String log) {
        if (isEnabled())
            Log.d(TAG + tag, log);
    }

    public static void d(String tag, String log, Throwable t) {
        if (isEnabled())
            Log.d(TAG + tag, log, t);
    }

    public static void v(String tag, String log) {
        if (isEnabled())
            Log.d(TAG + tag, log);
    }

    public static void v(String tag, String log, Throwable t) {
        if (isEnabled())
            Log.d(TAG + tag, log, t);
    }

    public static void i(String tag, String log) {
        if (isEnabled())
            Log.i(TAG + tag, log);
    }

    public static void i(String tag, String log, Throwable t) {
        if (isEnabled())
            Log.i(TAG + tag, log, t);
    }

    public static void w(String tag, String log) {
        if (isEnabled())
            Log.w(TAG + tag, log);
    }

    public static void w(String tag, String log, Throwable t) {
        if (isEnabled())
            Log.w(TAG + tag, log, t);
    }

    public static void e(String tag, String log) {
        if (isEnabled())
            Log.e(TAG + tag, log);
    }

    public static void e(String tag, String log, Throwable t) {
        if (isEnabled())
            Log.e(TAG + tag, log, t);
    }

    public static void info(String tag, Throwable e) {
        if (isEnabled())
            Log.e(tag, "", e);
    }

    /**
     * Splits a long message into Log.d calls of maxLength characters each, using the raw tag
     * without the TAG prefix, and expects a positive maxLength. Example: with length 10 and
     * maxLength 4, it logs characters 0-3 and 4-7, then, with 2 left, the rest from 8.
     */
    static void d(String tag, String log, int maxLength) {
        if (!isEnabled())
            return;

        int start = 0, end = maxLength;
        int logSize = log.length();

        while (logSize > 0) {
            if (maxLength > logSize) {
                Log.d(tag, log.substring(start));
                break;
            }
            Log.d(tag, log.substring(start, end));
            logSize -= (end - start);
            start += (end - start);
            end = start + maxLength;
        }
    }

    private static boolean isEnabled() {
        return isEnabled != null && isEnabled;
    }
}
