/*
 * Test hook that overrides station behaviour from a JSON configuration kept in default shared
 * preferences. It can force a station type, renew the multistation list MD5, set seek-bar
 * visibility and add a menu item to a downloaded navigation document. getConfiguration loads the
 * configuration lazily, setConfiguration copies it into boolean fields and saves it, and the
 * configuration is applied again whenever a SplashActivity is created. Point 1132 stores the real
 * navigation URL and swaps in the test URI for point 3002. When that URI is requested, point 3002
 * downloads the stored URL, so 1132 must run first.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class SliderOrPodcastAppTetser extends SimpleTester {
	private boolean enabled = false;
	private boolean forcePodcastApp = true;
	private boolean forceLive = true;
	private boolean showSeekBar = false;
	private boolean renewMultistaionMd5 = false;
	private String lastNavigationUrl;
	private Context context;

	public SliderOrPodcastAppTetser(TestingHelper testingModule, Context context) {
		super(testingModule);
		RoboGuice.injectMembers(context, this);
		this.context = context;
		// Loads the stored or default configuration and passes it back through setConfiguration,
		// which fills the fields and rewrites the preference.
		setConfiguration(getConfiguration());
	}

	String getMultistationMasterMd5() {
		// The suffix is the current time in milliseconds, so each call returns a different value
		// and the list always appears changed.
		return "test_md5_" + Calendar.getInstance().getTimeInMillis();
	}

	@Override
	public void setConfiguration(Object value) {
		// Only a JSONObject or a JSON string is handled here; null or any other type goes to the
		// superclass.
		if (value != null && (value instanceof JSONObject || value instanceof String)) {
			JSONObject config = null;
			if (value instanceof String) {
				try {
					config = new JSONObject((String) value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				config = (JSONObject) value;
			}
			// A missing key falls back to the default given here, not to the field's current
			// value; for example, an empty object sets forceLive to false even though the field
			// starts true.
			enabled = config.optBoolean("Enabled", true);
			forcePodcastApp = config.optBoolean("Podcast_App", true);
			forceLive = config.optBoolean("Live", false);
			showSeekBar = config.optBoolean("Show_seek_bar", false);
			renewMultistaionMd5 = config.optBoolean("Renew_multistation_master_md5", true);
			// The JSON is saved with commit so that a later instance's getConfiguration reads it
			// back instead of building defaults.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("SLIDER_PODCAST_TESTER_CONFIG", config.toString()).commit();
			configuration = config;
		} else {
			super.setConfiguration(value);
		}
	}

	@Override
	public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
		final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(activity);
		builder.fromJson((JSONObject) getConfiguration());
		// When editing finishes, the edited JSON is applied and saved first, and only then is the
		// caller's callback run.
		builder.compile(new Runnable() {
			@Override
			public void run() {
				setConfiguration(builder.getResult());
				onConfigurationComplete.run();
			}
		});
		return builder.getView();
	}

	@Override
	public Object getConfiguration() {
		// The configuration is cached after the first load. A stored string wins over the field
		// defaults, and defaults are only written when no non-empty string is stored.
		if (configuration == null) {
			String value = PreferenceManager.getDefaultSharedPreferences(context).getString("SLIDER_PODCAST_TESTER_CONFIG", null);
			try {
				if (TextUtils.isEmpty(value)) {
					configuration = new JSONObject().put("Enabled", enabled).put("Podcast_App", forcePodcastApp).put("Live", forceLive)
							.put("Show_seek_bar", showSeekBar).put("Renew_multistation_master_md5", renewMultistaionMd5);
				} else {
					configuration = new JSONObject(value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// If the stored string does not parse, null is returned and the next call tries
				// again.
				configuration = null;
			}
		}
		return configuration;
	}

	@Override
	public void executeTest(int testPointId, Object... args) {
		if (testPointId == 100) {
			// On a SplashActivity, the configuration is applied again so that the fields match the
			// stored values.
			if (args[0] instanceof SplashActivity) {
				setConfiguration(getConfiguration());
			}
		}
	}

	@Override
	public Object prepareTestData(int testPointId, Object inputData, Object... args) {
		switch (testPointId) {

		case 1132: {
			// redirect the navigation url to the test point that adds the menu item
			lastNavigationUrl = (String)inputData;
			// The app will now request the test URI for point 3002, which brings that request back
			// to this tester.
			inputData = testingHelper.testUriForPoint(3002);
			LogFactory.get().i(SliderOrPodcastAppTetser.class, "update url from " + lastNavigationUrl + "to :" + inputData);
		}
			break;
		case 2050: {
			if (enabled) {
				StationProfile profile = (StationProfile) inputData;
				// If both flags are set, the type ends as 0 (live), because the live override is
				// applied second and replaces 3.
				if (forcePodcastApp) {
					profile.setStationType(3);
					LogFactory.get().i(SliderOrPodcastAppTetser.class, "Set station type to: PODCAST APP");
				}
				if (forceLive) {
					profile.setStationType(0);
					LogFactory.get().i(SliderOrPodcastAppTetser.class, "Set station type to: LIVE");
				}
			}
		}
			break;
		case 2090: {
			// The MD5 is renewed only when the tester and the renew flag are both on.
			if (enabled && renewMultistaionMd5) {
				MultistationMaster multistationMaster = (MultistationMaster) inputData;
				multistationMaster.setListMd5(getMultistationMasterMd5());
				LogFactory.get().i(SliderOrPodcastAppTetser.class, "Renew multistation md5");
			}
		}
			break;
		case 3002:{
			LogFactory.get().i(SliderOrPodcastAppTetser.class, "Add test menu item");
			// lastNavigationUrl holds the URL stored at point 1132.
			String downloaded = MirabexHttpUtils.downloadString(lastNavigationUrl);
			try {
				JSONObject node = new JSONObject(downloaded);
				JSONObject item = new JSONObject();
				item.put("name", "Test Settings Item");
				item.put("event_name", MenuActions.EVENT_SETTINGS);
				item.put("enabled_url", "http://static.cdn.example/stations/st_grp_88888/st_88888/img/as/80x128/st_88888_icon.png");
				item.put("enabled_md5", "5b24c4537475644f3b70fc85a48ff323");
				JSONObject taskbar = node.optJSONObject("htaskbar");
				// The item is appended to htaskbar's items and count is raised by one so that they
				// stay in step, for example 4 becoming 5.
				taskbar.optJSONArray("items").put(item);
				taskbar.put("count", taskbar.optInt("count")+1);
				((StringBuilder) inputData).append(node.toString());
			}catch (Exception e) {
				// Any failure, such as bad JSON or a missing htaskbar, is printed, and the
				// StringBuilder gets nothing appended.
				e.printStackTrace();
			}
		}
		break;
		case 10010: {
			inputData = (Boolean) inputData;
			// When the tester is on, the returned Boolean is showSeekBar; otherwise the app's own
			// value goes back unchanged.
			if (enabled) {
				inputData = (Boolean) showSeekBar;
				LogFactory.get().i(SliderOrPodcastAppTetser.class, "Show seek bar " + String.valueOf(showSeekBar));
			}
		}
			break;
		}
		return inputData;
	}

	@Override
	public String getName() {
		return "Podcast app and slider tester";
	}

}
