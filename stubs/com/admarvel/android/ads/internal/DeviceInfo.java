/* Stand-in for the AdMarvel SDK's DeviceInfo (not served by the registry): device facts and error
   texts, with only the members the first commit's AdMarvel code calls. */
package com.admarvel.android.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.admarvel.android.ads.AdMarvelUtils;

public class DeviceInfo {

    public static AdMarvelUtils.ErrorReason getErrorReason(int code) {
        return code == 205 ? AdMarvelUtils.ErrorReason.NO_AD_FOUND : null;
    }

    public static String getErrorMessage(int code) {
        return code == 205 ? "No ad found" : "Unknown error";
    }

    // SDK settings looked up by name.
    public static String getString(String key) {
        return "adm_tracker_dir".equals(key) ? "adm_tracker" : "";
    }

    // {level in percent, BatteryManager status}, or empty when the battery state is unknown.
    public static int[] getBatteryInfo(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return new int[0];
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int percent = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        return new int[]{percent, battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)};
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : info.getTypeName().toLowerCase();
        } catch (SecurityException e) {
            return "NA";
        }
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent", "NA");
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    // Rotations the activity allows, in degrees: 0 portrait, 90 landscape, -90 reverse landscape,
    // 180 reverse portrait.
    public static String getSupportedOrientations(Activity activity) {
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "0";
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "90";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return "-90";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return "180";
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                return "0,180";
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                return "90,-90";
            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                return "0,90,-90,180";
            default:
                return "0,90,-90";
        }
    }
}
