/*
 * Turns one CrashData into the JSON payload the uploader sends. The report fields go into an inner
 * object, which becomes the single entry of a "crash_report" metric under fixed index, environment
 * and version keys. Returns null when either argument is null or any JSON step throws, and the
 * caller treats null as nothing to send.
 */
package com.admarvel.android.ads.internal.crashreport;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.admarvel.android.ads.internal.Version;
import com.admarvel.android.ads.internal.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class ReportBuilder {
    public static JSONObject buildCrashReport(Context context, CrashData crashData) {
        Logger.log("CrashReportBuilder:buildCrashReport - building the crash report data in Json.", Logger.LogLevel.LEVEL_PRIVATE);
        if (context == null || crashData == null)
            return null;

        JSONObject jsonObject = new JSONObject();
        JSONObject fullReport = new JSONObject();
        try {
        	if (crashData != null) {
        		try {
        			String timeStamp = crashData.timestamp;
        			if (timeStamp!= null){
        				// The timestamp is read as epoch milliseconds and formatted in the
        				// device's default time zone, so "0" gives 1970-01-01 00:00:00 at UTC. A
        				// non-numeric value such as the default "NA" throws NumberFormatException,
        				// which is caught below, so the field becomes "NA".
        				long timelong = Long.parseLong(timeStamp);
        				Date date = new Date(timelong);
        				jsonObject.put("timestamp", new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").format(date));
        			}else{
        				jsonObject.put("timestamp", "NA");
        			}
				} catch (Exception e) {
					jsonObject.put("timestamp", "NA");
				} 	
                jsonObject.put("partner_id", crashData.partnerId);
                jsonObject.put("site_id", crashData.siteId);
                // The SDK version is a fixed literal here, separate from supported_adnetworks,
                // which carries the handler's sdkVersion.
                jsonObject.put("sdk_version", "4.1.0");
                jsonObject.put("supported_adnetworks", crashData.supportedAdNetworks);
                // Model and OS version come from the device running this code at build time, not
                // from the stored report, so they describe the device doing the upload.
                jsonObject.put("device_model", android.os.Build.MODEL);
                jsonObject.put("device_os", "Android");
                jsonObject.put("device_os_version", String.valueOf(Version.getAndroidSDKVersion()));
                jsonObject.put("device_network_type", crashData.deviceNetworkType);
                jsonObject.put("device_screen_width", crashData.deviceScreenWidth);
                jsonObject.put("device_screen_height", crashData.deviceScreenHeight);
                jsonObject.put("device_battery_status", (crashData.deviceBatteryStatus));
                jsonObject.put("bundle_identifier", crashData.bundleIdentifier);
                jsonObject.put("supported_interface_orientations", crashData.supportedOrientations);
                jsonObject.put("current_interface_orientation", crashData.currentOrientation);
                jsonObject.put("device_useragent", crashData.deviceUserAgent);
                jsonObject.put("ad_request_type", crashData.adRequestType);
                jsonObject.put("device_unique_id", crashData.deviceUniqueId);
                jsonObject.put("stack_trace", crashData.stackTrace);
                jsonObject.put("adresponse", crashData.adResponse);
            }

            fullReport.put("index", "admarvel_android_sdk");
            fullReport.put("environment", "production");
            fullReport.put("version", "4.1.0");

            final JSONArray values = new JSONArray();
            values.put(jsonObject);

            JSONArray array = new JSONArray();
            JSONObject wrapper = new JSONObject();
            wrapper.put("type", "crash_report");
            wrapper.put("values", values);
            array.put(wrapper);

            // The resulting shape is {"index":..., "environment":"production", "version":"4.1.0",
            // "metrics":[{"type":"crash_report","values":[report]}]}.
            fullReport.put("metrics", array);

        } catch (Exception e) {
            Logger.log("CrashReportBuilder:buildCrashReport - " + Log.getStackTraceString(e), Logger.LogLevel.LEVEL_PRIVATE);
            return null;
        }

        return fullReport;
    }
}
