/*
 * Sets up the Flurry agent and implements the session and event calls that FlurryHelper forwards
 * to it.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.axhive.logging.LogFactory;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

public class FlurryModule extends ApplicationModule implements FlurryHelper.FlurryExtension {

	private Context context;

	@Override
	public void initialize(Object... params) {
		// params[0] must be the Context and params[1] the API key. initialize must run before the
		// session methods, which use the stored context.
		this.context = (Context) params[0];
		String key = (String) params[1];

		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withCaptureUncaughtExceptions(false)
				.withIncludeBackgroundSessionsInMetrics(true)
				.withLogLevel(Log.INFO)
				.withPerformanceMetrics(FlurryPerformance.ALL)
				.build(context, key);
		LogFactory.get().i(FlurryModule.class, "flurry: Initialize");
	}

	@Override
	public void startSession() {
		// Reads the int "opt_out" from the default shared preferences before each session start.
		// Only the value 1 opts out, and a missing value counts as 0.
		FlurryAgent.setDataSaleOptOut(PreferenceManager.getDefaultSharedPreferences(context).getInt("opt_out", 0) == 1 ? true : false);
		FlurryAgent.onStartSession(context);
		LogFactory.get().i(FlurryModule.class, "Start session");
	}

	@Override
	public void stopSession() {
		FlurryAgent.onEndSession(context);
		LogFactory.get().i(FlurryModule.class, "Stop session");
	}

	@Override
	public void restartSession() {
		// Ends the session only if one is active, then always starts a new one.
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession(context);
		}
		FlurryAgent.onStartSession(context);
		LogFactory.get().i(FlurryModule.class, "Restart session");
	}

	@Override
	public void event(String eventName) {
		FlurryAgent.logEvent(eventName);
		LogFactory.get().i(FlurryModule.class, "Send event: " + eventName);
	}

	@Override
	public String getName() {
		return "ComScore";
	}
}
