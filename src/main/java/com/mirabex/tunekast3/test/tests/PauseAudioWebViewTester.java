/*
 * Hooks into the app through numbered test points: executeTest records the MainActivity seen at
 * point 100 and the last BaseActivity seen at point 101, switches on the test URI scheme at 502,
 * and at 3005 fills a WebView with an HTML page read from assets. Its configuration is a JSON
 * object with an "enabled" flag, kept in default shared preferences under the class's simple name
 * plus "_TESTER_CONFIG". The constructor reads that configuration and writes it back through
 * setConfiguration. The configuration view adds a button that opens WebContentActivity on the test
 * URI for point 3005, and a button that sets a restart flag after a delay using the activity
 * recorded at point 101, so that point must have fired first.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class PauseAudioWebViewTester extends SimpleTester {

    private Context context;
    private boolean enabled = true;
    @SuppressWarnings("unused")
    private MainActivity mainActivity;
    private BaseActivity lastUsedActivity;

    public PauseAudioWebViewTester(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        RoboGuice.injectMembers(context, this);
        this.context = context;
        // Reads the stored JSON, or builds {"enabled": true} when nothing is stored, and passes it
        // to setConfiguration, which sets enabled and rewrites the preference. This must come
        // after the context assignment, because both calls reach preferences through context.
        setConfiguration(getConfiguration());
    }

    @SuppressWarnings("unused")
    @Override
    public void executeTest(int testCode, Object... data) {
    	switch (testCode) {
    	case 100:
    		// Any Activity is accepted here, but only a MainActivity is kept; other activities are
    		// ignored.
    		Activity activity = (Activity) data[0];
    		if (activity instanceof MainActivity) {
                this.mainActivity = (MainActivity) activity;
            }
			break;
    	case 101:
    		// Only a BaseActivity is stored, and a later point 101 replaces the earlier one. The
    		// restart button posts through this activity.
    		if (data[0] instanceof BaseActivity) {
    			lastUsedActivity = (BaseActivity) data[0]; 
    		}
    		break;
    	case 502: 
    		testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
    		break;
    	case 3005:
    		WebView webView = (WebView) data[0];
    		String html = MirabexHttpUtils.loadStringFromFileInAssets(context, "testing/test_pause.html");
    		// The asset HTML is passed inline with the text/html MIME type and utf-8 encoding, so
    		// no URL is fetched for it.
    		webView.loadData(html, "text/html", "utf-8");
    		break;
    	}
    	
    }

    @Override
    public Object prepareTestData(int testCode, Object currentData,
            Object... initialData) {
        switch (testCode) {
        // For point 404 the data is replaced by true; every other point gets currentData back
        // unchanged.
        case 404:
            return true;
        }
        return currentData;
    }

    @Override
    public String getName() {
        return "Test audio on web view";
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public Object getConfiguration() {
        // The configuration is cached once built, so preferences are read only while it is still
        // null.
        if (configuration == null) {
            String jsonString = PreferenceManager
                    .getDefaultSharedPreferences(context).getString(
                            getClass().getSimpleName() + "_TESTER_CONFIG",
                            null);
            try {
                // An empty or missing stored string yields the default {"enabled": true};
                // otherwise the stored text is parsed as JSON.
                configuration = TextUtils.isEmpty(jsonString) ? new JSONObject()
                        .put("enabled", enabled) : new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                // On malformed stored JSON the cache stays null, so the next call tries the
                // preference again. The constructor then hands null to setConfiguration, which
                // passes it to the superclass.
                configuration = null;
            }
        }
        return configuration;
    }
    
    @Override
    public void setConfiguration(Object configuration) {
        // A null value, or any type other than JSONObject or String, goes to the superclass
        // untouched and is not written to preferences.
        if (configuration == null
                || !(configuration instanceof JSONObject || configuration instanceof String)) {
            super.setConfiguration(configuration);
        } else {
            JSONObject json = null;
            if (configuration instanceof String) {
                try {
                    json = new JSONObject((String) configuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                json = (JSONObject) configuration;
            }
            // A missing "enabled" key counts as enabled, because the default passed to optBoolean
            // is true.
            this.enabled = json.optBoolean("enabled", true);
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putString(getClass().getSimpleName() + "_TESTER_CONFIG",
                            json.toString()).commit();
            // The cache is replaced only after the preference write, so getConfiguration returns
            // what was just persisted.
            this.configuration = json;
        }
    }

    @Override
    public View createConfigurationView(final Activity parent,
            final Runnable onConfigurationComplete) {
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(
                parent);
        builder.fromJson((JSONObject) getConfiguration()).addButton(
                "Open web view with test", "Open web view", new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(context, WebContentActivity.class);
                        intent.putExtra("content_url", TestingHelper.testUriForPoint(3005));
                        intent.putExtra("content_title", "Test web view");
                        context.startActivity(intent);
                    }
                }).addButton("Restart app", "Restart app (5 sec)",
                new Runnable() {

                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                try {
                                    // Waits 7 seconds on a background thread before setting the
                                    // flag.
                                    Thread.sleep(7 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The toast and the preference write are posted to the recorded
                                // activity's handler rather than run on the sleeping thread.
                                lastUsedActivity.getHandlerWrapper().post(new Runnable() {
                            
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Restart flag set", Toast.LENGTH_LONG).show();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", true).commit();
                                }
                            });
                        }
                            
                        }).start();
                    }
                });
        builder.compile(new Runnable() {

            @Override
            public void run() {
                // The edited JSON is saved before the caller's callback runs, so the callback sees
                // the new configuration.
                setConfiguration(builder.getResult());
                onConfigurationComplete.run();
            }
        });
        return builder.getView();
    }

}
