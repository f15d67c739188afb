/*
 * Records in a static flag whether the last broadcast reported the car media connection as
 * "media_connected". Other code reads that flag through isAndroidAuto.
 */
package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidAutoConnectedReceiver extends BroadcastReceiver {
    public static boolean isConnectedToCar = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other status value clears the flag, and so does a missing extra, because
        // getStringExtra then gives null.
        boolean isConnected = "media_connected".equals(intent.getStringExtra("media_connection_status"));
        setAndroidAutoRunning(context, isConnected);
    }

    public static void setAndroidAutoRunning(Context context, boolean yes) {
        isConnectedToCar = yes;
    }

    public static boolean isAndroidAuto(Context context) {
        return isConnectedToCar;
    }
}
