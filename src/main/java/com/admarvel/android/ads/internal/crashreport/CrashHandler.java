/*
 * Captures uncaught exceptions whose stack trace mentions admarvel, saves a device snapshot to
 * disk, and uploads it later. getInstance makes one shared handler bound to the first context it
 * is given, and install must then run so the handler sits in front of the previous default
 * handler. On a crash, uncaughtException hands the work to a ReportWorker thread, which writes a
 * CrashData through CrashFileStore and then passes the crash on or exits. uploadReports later
 * reads one stored report, turns it into JSON with ReportBuilder and posts it with MetricsUploader
 * on its own thread.
 */
package com.admarvel.android.ads.internal.crashreport;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.admarvel.android.ads.internal.DeviceInfo;
import com.admarvel.android.ads.internal.Version;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance ;
    public static CrashData lastReport;
	private Context context;
    private boolean installed = false;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private File crashDir;
    public static String sdkVersion = "NA";
    public static String deviceUniqueId;

    private CrashHandler(Context appContext) {
        if (appContext == null)
        	return;

        this.context = appContext;
    }
    
	/**
	 * Only the first call's context is kept and later contexts are ignored; a null first context
	 * leaves install and the worker doing nothing.
	 */
	public static CrashHandler getInstance(Context context){
		if (instance == null){
			synchronized (CrashHandler.class){
				if (instance == null){
					instance = new CrashHandler(context);
				}
			}
		}
		return  instance;
	}

    /**
     * The installed flag stops repeated calls from saving this handler as its own predecessor,
     * which would make delegation loop back here.
     */
    public synchronized void install() {
        if (context == null) {
            return;
        }

        if (!installed) {
            installed = true;

            // Install crash handling
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);

            // Installing crash reporter.
            sdkVersion = Version.getSDKSupported(true);

            if("".equals(sdkVersion))
                sdkVersion = "NA";

            // Locate the directory for crash reports.
            File baseDir = context.getDir("adm_assets", Context.MODE_PRIVATE);
            try {
                crashDir = new File(baseDir.getAbsoluteFile(), "admarvel_crashes");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call uploads at most one stored report on a new thread. The file is deleted when it is
     * read, so a failed post drops that report, and the returned status is not checked.
     */
    public void uploadReports() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Read a stored crash report.
                CrashData data = CrashFileStore.readCrashReport(context);
                // Returns null when no report was stored, which ends the thread below.
                JSONObject json = ReportBuilder.buildCrashReport(context, data);

                // Nothing stored or JSON formatting failed, bail out.
                if(json == null)
                    return;

                // Attempt to upload the crash report.
                URL url = null;
                try {
                    url = new URL("https://crash-metrics.example/metrics");
                    MetricsUploader uploader = new MetricsUploader(url);
                    uploader.send(json.toString());
                } catch(Exception e) {}
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * If the worker thread cannot be created or started, the crash goes straight to the previous
     * handler, or the process exits with status 1 when there is none.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            ReportWorker worker = new ReportWorker(thread, throwable, this);
            Thread t = new Thread(worker);
            t.start();
        } catch(Exception e) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
        }
    }

    private static class ReportWorker implements Runnable {
        private final CrashHandler handler;
        private final Throwable throwable;
        private final Thread thread;

        public ReportWorker(Thread thread, final Throwable throwable, final CrashHandler handler) {
            this.handler = handler;
            this.thread = thread;
            this.throwable = throwable;
        }

        /**
         * Returns the full printStackTrace output with causes included; null input or a failure
         * while printing gives null.
         */
        private String buildStackTrace(Throwable throwable) {
            String result = null;
            if(throwable == null)
                return result;

            try {
                StringWriter writer = new StringWriter();
                throwable.printStackTrace(new PrintWriter(writer));
                result = "" + writer.toString();

            } catch (Exception e1) {
                return result;
            }

            return result;
        }

        /**
         * This is a case-sensitive substring test, so only lowercase "admarvel" in the trace
         * counts.
         */
        private boolean containsAdmarvel(String trace) {
            if(trace == null)
                return false;
            else if(trace.indexOf("admarvel") != -1)
                return true;
            else
                return false;
        }

        @Override
        public void run() {
            try {
                if (handler == null) {
                    return;
                }

                Context context = handler.context;
                if (context == null) {
                	return;
                }
                CrashData info;
                // Reusing the static lastReport keeps any fields set on it before the crash; a
                // fresh CrashData starts with every field set to "NA".
                if (lastReport != null){
                    info = lastReport;
                }else{
                    info = new CrashData();
                }

                // Build stack trace and check if admarvel is anywhere in it.
                final String trace = buildStackTrace(throwable);
                // Crashes unrelated to admarvel are not recorded and go straight to the delegation
                // step below.
                if(trace != null && containsAdmarvel(trace)) {
                    info.stackTrace = trace;

                    try {
                        int[] batteryData = DeviceInfo.getBatteryInfo(context);
                        // Joins the first two battery values, so {80, 2} gives "80_2"; a shorter
                        // array leaves "NA".
                        info.deviceBatteryStatus = String.valueOf(batteryData[0]+ "_" + batteryData[1]);
                    }catch (IndexOutOfBoundsException exception){

                    }

                    info.deviceNetworkType = DeviceInfo.getNetworkType(context);
                    info.deviceUserAgent = DeviceInfo.getUserAgent(context);

                    // Copied only when set; otherwise the report keeps "NA".
                    if(handler.deviceUniqueId != null) {
                        info.deviceUniqueId = handler.deviceUniqueId;
                    }
                    info.deviceScreenHeight = String.valueOf(DeviceInfo.getScreenHeight(context));
                    info.deviceScreenWidth = String.valueOf(DeviceInfo.getScreenWidth(context));
                    if (DeviceInfo.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                        info.currentOrientation = "landscape";
                    } else {
                        info.currentOrientation = "portrait";
                    }

                    if (context != null){
                        info.bundleIdentifier = context.getPackageName();
                    }
                    info.supportedAdNetworks = sdkVersion;
                    if(context instanceof Activity){
                        // Order matters: "-90" and "-180" are replaced before "90" and "180", and
                        // "0" last, so "-90" becomes "reverselandscape" and not "-landscape". Only
                        // an Activity context sets this field.
                        info.supportedOrientations = DeviceInfo.getSupportedOrientations((Activity)context).replace("-90", "reverselandscape").replace("90", "landscape").
                                replace("-180", "portrait").replace("180", "reverseportrait").replace("0", "portrait");
                    }

                    // Write this crash report to disk only if the stacktrace has something about admarvel.
                    CrashFileStore.writeCrashReport(info, context);
                }

                // Past the early returns, the crash reaches the previous handler or the process
                // exits with status 1, so the app still terminates.
                if (handler.defaultHandler != null) {
                    handler.defaultHandler.uncaughtException(thread, throwable);
                } else {
                    System.exit(1);
                }
            } catch (Exception e) {
                // A failure while collecting or writing still hands the crash on in the same way.
                if (handler.defaultHandler != null) {
                    handler.defaultHandler.uncaughtException(thread, throwable);
                } else {
                    System.exit(1);
                }
            }
        }
    }
}
