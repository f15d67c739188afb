/*
 * Holds app startup at an image test screen and keeps its settings as JSON. Point 100 records the
 * splash activity from tags[0] as context, along with its handler, which openTestActivity needs,
 * so point 100 must come before point 3003. Point 1102 rewrites the station profile's
 * navigation-control URL into a point-3003 test URI that carries the original address in an
 * "original" parameter. Point 3003 decodes that address, appends the downloaded text to the
 * response, opens ImagesTestActivity on the splash handler and waits on the semaphore until
 * releaseSemaphore; if setNeedStop came first, the splash activity is finished. Settings live in
 * default shared preferences under IMAGES_TESTER_CONFIG.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.mirabex.tunekast3.activities.ImagesTestActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagesTester extends SimpleTester implements ImagesTestActivity.TestInterface{

	/**
	 * Starts with no permits, so acquire at point 3003 blocks until releaseSemaphore is called. A
	 * release made earlier is kept and lets the next acquire return at once.
	 */
	private Semaphore semaphore = new Semaphore(0);
	
	private boolean needStop = false;
	
	private Context context;
	
	private HandlerWrapper splashActivityHandler;
	
	public ImagesTester(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		this.context = context;
		// context is assigned just before this because both calls go through shared preferences on
		// it; this call loads any saved configuration and writes it back.
		setConfiguration(getConfiguration());
	}

	@Override
	public String getName() {
		return "Images Tester";
	}
	
	public void releaseSemaphore() {
		this.semaphore.release();
	}
	
	private void openTestActivity() {
		splashActivityHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(context, ImagesTestActivity.class);
				context.startActivity(intent);
			}
		});
	}
	@Override
	public void executeTest(int point, Object... tags) {
		switch(point) {
		case 100:
			if (tags[0] instanceof SplashActivity) {
				this.context = (Context) tags[0];
				splashActivityHandler = ((SplashActivity)tags[0]).getHandlerWrapper();
			}
			break;
		}
	}

	@Override
	public Object prepareTestData(int point, Object data, Object... tags) {
		switch(point) {
		case 1102:
			StationProfile profile = (StationProfile) data;
			String url = profile.getNavigationControlUrl();
			// Route the download through the test point, carrying the original URL encoded
			if (!testingHelper.isTestUri(url)) {
				// URL-safe, unwrapped Base64 keeps the value usable as a query parameter; for
				// example, the bytes of "abc" become "YWJj".
				String base64String = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
				profile.setNavigationControlUrl(TestingHelper.testUriForPoint(3003) + "&original=" + base64String);
			}
			data = profile;
			break;
			
		case 3003:
			StringBuilder sb = (StringBuilder)data;
			Uri testUri = Uri.parse((String)tags[0]);
			String base64String = testUri.getQueryParameter("original");
			String original = new String(Base64.decode(base64String, Base64.URL_SAFE | Base64.NO_WRAP));
			sb.append(MirabexHttpUtils.downloadString(original));
			data = sb;

			// Cleared before the activity opens so a stop request from an earlier run cannot
			// finish the splash screen.
			needStop = false;
			openTestActivity();
			
			// Wait until the test activity releases the semaphore
			try {
				// Blocks the thread serving this point until releaseSemaphore is called; an
				// interrupt ends the wait and skips the stop check.
				semaphore.acquire();
				if (needStop) {
					needStop = false;
					if (context instanceof SplashActivity) {
						SplashActivity splashActivity = (SplashActivity) context;
						splashActivity.finish();
					}
				}				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			needStop = false;
			break;
		}
		
		return data;
	}

	@Override
	public void setConfiguration(Object configuration) {
		// Null or any other type goes to the base class unchanged; a String is parsed, and a
		// JSONObject is used as is.
		if (configuration == null || (!(configuration instanceof JSONObject) && !(configuration instanceof String))) {
			super.setConfiguration(configuration);
			return;
		}
		JSONObject json = null;
		if (configuration instanceof String) {
			try {
				json = new JSONObject((String) configuration);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else 
			json = (JSONObject) configuration;
		
		// commit writes synchronously, so the stored copy is in place before the field changes.
		PreferenceManager.getDefaultSharedPreferences(this.context).edit()
							.putString("IMAGES_TESTER_CONFIG", json.toString())
							.commit();
		this.configuration = json;
	}
	
	public View createConfigurationView(final Activity activity, final Runnable onConfigurationComplete) {
		final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(this.context);
		builder.fromJson((JSONObject) getConfiguration());
		// When editing finishes, the result is stored and persisted through setConfiguration
		// before the caller's callback runs.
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
		// Loaded lazily once. A missing or empty stored string yields an empty JSONObject, which
		// is then cached.
		if (this.configuration == null) {
			String configStr = PreferenceManager.getDefaultSharedPreferences(this.context)
							.getString("IMAGES_TESTER_CONFIG", null);
			JSONObject json = null;
			try {
				if (TextUtils.isEmpty(configStr)) {
					json = new JSONObject();
				}
				else {
					json = new JSONObject(configStr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			this.configuration = json;
		}
		return this.configuration;
	}

	@Override
	public void setNeedStop() {
		needStop = true;
	}
}
