/*
 * Looks up the application module registered as "Nielsen" and forwards measurement calls to it
 * when it implements NielsenExtention; otherwise each method logs and does nothing or returns
 * null/false. initializeSdk assembles the SDK's JSON start-up data from the station call sign, the
 * app version, the module's app ID and debug flag, then hands it over with the caller's event
 * listener. play and stop are forwarded only while the stored "opt_out" preference is 0. The
 * module reference is looked up lazily and cached.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONObject;

public class NielsenHelper {

	/**
	 * Receives the SDK's events as the module forwards them.
	 */
	public interface NielsenEventListener {
		void onEvent(long timeMillis, int code, String msg);
	}

	/**
	 * Contract a module must implement for this helper to use it.
	 */
	public interface NielsenExtention {
		boolean isValid();
		void initializeSdk(Context context, JSONObject appInitData, NielsenEventListener listener) ;
		void play();
		void stop();

		boolean isDebug();
		String getOupOutUrl();
		void setOutOut(String value);
		String getAppId();
	}

	@Inject private ApplicationModuleFactory	applicationModuleFactory;
	@Inject private Config						config;
	@Inject private TestingHelper				testingHelper;
	/**
	 * Stays null while lookup fails, so the lookup is retried on every call until a matching
	 * module appears.
	 */
	private NielsenExtention 					moduleExtention;
	/**
	 * null until the first initializeSdk reads the "multistation" config; cached after that, so
	 * later config changes are not seen.
	 */
	private Boolean								cachedIsMultistation	= null;

	/**
	 * Other methods call this only for its side effect of filling moduleExtention, then use the
	 * field directly.
	 */
	public NielsenExtention getExtention() {
		if (moduleExtention == null) {
			ApplicationModule baseModule = applicationModuleFactory.getModule("Nielsen");
			if(baseModule instanceof NielsenExtention)
				moduleExtention = (NielsenExtention) baseModule;
		}
		return moduleExtention;
	}

	public boolean isValid() {
		if(getExtention() != null)
			return moduleExtention.isValid();
		return false;
	}

	public void initializeSdk(Context context, final NielsenEventListener listener) {
		if(getExtention() != null) {

			if(cachedIsMultistation == null) {
				String multistationStatus = config.getProperty("multistation");
				// Only the exact string "1" enables multistation; null or any other value means
				// single station.
				cachedIsMultistation = "1".equals(multistationStatus);
			}

			String assetid;
			if(cachedIsMultistation) {
				// fall back to the station call sign when the multistation one is empty
				assetid = StationLoaderHelper.getMultistationCallSign(context);
				if(TextUtils.isEmpty(assetid)) {
					assetid = StationLoaderHelper.getCallSign(context);
				}
			} else {
				assetid = StationLoaderHelper.getCallSign(context);
			}

			String appId = moduleExtention.getAppId();
			boolean isDebug = moduleExtention.isDebug();

			// version stays "" if the package lookup fails.
			PackageManager pm = context.getPackageManager();
			String version = "";
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionName;
			} catch (NameNotFoundException e) {}

			// The module's debug flag picks the "uat-cert" sfcode, otherwise "drm".
			String sdrm = isDebug ? "uat-cert" : "drm";

			JSONObject info = new JSONObject();
			try {
				// appName carries the call sign chosen above.
				info.put("appName", assetid);
				info.put("appVersion", version);
				info.put("sfcode", sdrm);
				info.put("appId", appId);
			} catch (Exception e) {
				Log.e(NielsenHelper.class.getSimpleName(), "can't make json", e);
			}

			LogFactory.get().i(NielsenHelper.class, "Try to Initizalize Nielsen sdk with : " + info.toString());
			moduleExtention.initializeSdk(context, info, listener);
			// initializeSdk returns nothing, so success is judged by asking the module's isValid
			// afterwards.
			if(moduleExtention.isValid()) {
				LogFactory.get().i(NielsenHelper.class, "Nielsen Initialized");
			} else {
				LogFactory.get().i(NielsenHelper.class, "Fail to initialize Nielsen");
			}
		} else {
			LogFactory.get().i(NielsenHelper.class, "initialize : Nielsen not supported");
		}
	}

	public void play(Context context) {
        // Any stored value other than 0 skips the call and logs the same message as a missing
        // module.
        if(getExtention() != null && PreferenceManager.getDefaultSharedPreferences(context).getInt("opt_out", 0) == 0) {
			moduleExtention.play();
			LogFactory.get().i(NielsenHelper.class, "Call Nielsen Play");
		} else {
			LogFactory.get().i(NielsenHelper.class, "Play: Nielsen not supported");
		}
	}

	public void stop(Context context) {
		// Same opt-out gate as play.
		if(getExtention() != null && PreferenceManager.getDefaultSharedPreferences(context).getInt("opt_out", 0) == 0) {
			moduleExtention.stop();
			LogFactory.get().i(NielsenHelper.class, "Call Nielsen Stop");
		} else {
			LogFactory.get().i(NielsenHelper.class, "Stop: Nielsen not supported");
		}
	}

	/**
	 * Returns the module's URL even when it is empty; returns null only when no module is
	 * available.
	 */
	public String getOupOutUrl() {
		if(getExtention() != null) {
			String url = moduleExtention.getOupOutUrl();
			if(TextUtils.isEmpty(url)) {
				LogFactory.get().i(NielsenHelper.class, "Call Nielsen OptOutUrl, url is empty!");
			} else {
				LogFactory.get().i(NielsenHelper.class, "Call Nielsen OptOutUrl, url = " + url);
			}
			return url;
		} else {
			LogFactory.get().i(NielsenHelper.class, "Get OptOut Url: Nielsen not supported");
			return null;
		}
	}

	public void setOutOut(String value) {
		if(getExtention() != null) {
			LogFactory.get().i(NielsenHelper.class, "Nielsen set optOut = " + value);
			moduleExtention.setOutOut(value);
		} else {
			LogFactory.get().i(NielsenHelper.class, "Set OptOut Url: Nielsen not supported");
		}
	}

}
