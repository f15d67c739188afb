/*
 * Serializable holder for one crash report. The crash handler fills its string fields, the file
 * store writes and reads it with Java object serialization, and the report builder copies it into
 * JSON; "NA" marks any value never set.
 */
package com.admarvel.android.ads.internal.crashreport;

import java.io.Serializable;

public class CrashData implements Serializable {
    public String timestamp = "NA";
    public String partnerId = "NA";
    public String siteId = "NA";
    public String supportedAdNetworks = "NA";
    public String deviceNetworkType = "NA";
    public String deviceScreenWidth = "NA";
    public String deviceScreenHeight = "NA";
    public String deviceBatteryStatus = "NA";
    public String bundleIdentifier = "NA";
    public String supportedOrientations = "NA";
    public String currentOrientation = "NA";
    public String deviceUserAgent = "NA";
    public String adRequestType = "NA";
    public String deviceUniqueId = "NA";
    public String stackTrace = "NA";
    public String adResponse = "NA";
}
