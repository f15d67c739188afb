/*
 * Debug tester that can replace the app's service language with a configured one. The
 * configuration is a JSON object with enabled, service_lang and system_lang keys. setConfiguration
 * applies it to the fields and saves it under the LOCALE_TESTER_CONFIG preference.
 * getConfiguration lazily reloads that preference, or builds the object from the current fields.
 * createConfigurationView lets the user edit that JSON and feeds the result back through
 * setConfiguration.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.activities.utils.LocaleHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class LocaleTester extends SimpleTester {

    private Context context;

    /**
     * These defaults are used until a configuration is applied. testSystemLanguage is stored and
     * exported in the JSON but is not read by prepareTestData.
     */
    private boolean enabled = true;
    private String testServiceLanguage = LocaleHelper.DEFAULT_SERVICE_LANGUAGE;
    private String testSystemLanguage = LocaleHelper.DEFAULT_SYSTEM_LANGUAGE;

    public LocaleTester(TestingHelper producer, Context context) {
        super(producer);
        RoboGuice.injectMembers(context, this);
        // Keeps the application context, so saving preferences later does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void executeTest(int code, Object... params) {

    }

    @Override
    public Object prepareTestData(int code, Object data, Object... params) {

        // Only hook 10200 is altered. When enabled, whatever value the caller passed is replaced
        // with the configured service language.
        if ((code == 10200) && enabled) {
            data = testServiceLanguage;
        }

        return data;
    }

    @Override
    public void setConfiguration(Object configuration)
    {
        // Accepts a JSONObject or its text form; any other type, and null, goes to the base class
        // unchanged. Missing keys fall back to the defaults, so {"enabled":false} disables the
        // override and restores the default languages.
        if((configuration != null) && ((configuration instanceof JSONObject) || (configuration instanceof  String))) {

            JSONObject jsonConfiguration = null;

            if(configuration instanceof  String) {
                try {
                    jsonConfiguration = new JSONObject((String) configuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
                jsonConfiguration = (JSONObject) configuration;

            enabled = jsonConfiguration.optBoolean("enabled", true);
            testServiceLanguage = jsonConfiguration.optString("service_lang", LocaleHelper.DEFAULT_SERVICE_LANGUAGE);
            testSystemLanguage = jsonConfiguration.optString("system_lang", LocaleHelper.DEFAULT_SYSTEM_LANGUAGE);

            // Persisted with commit so getConfiguration can restore it after a restart.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LOCALE_TESTER_CONFIG", jsonConfiguration.toString()).commit();

            this.configuration = jsonConfiguration;
        }
        else {
            super.setConfiguration(configuration);
        }
    }

    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(activity);

        builder.fromJson((JSONObject) getConfiguration());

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
        // The configuration is built only once. If the saved text cannot be parsed it stays null,
        // and the next call tries again.
        if(configuration == null)
        {
            String config = PreferenceManager.getDefaultSharedPreferences(context).getString("LOCALE_TESTER_CONFIG", null);
            try
            {
                if(TextUtils.isEmpty(config))
                {
                    configuration = new JSONObject()
                            .put("enabled", enabled)
                            .put("system_lang", testSystemLanguage)
                            .put("service_lang", testServiceLanguage);
                }
                else
                {
                    configuration = new JSONObject(config);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                configuration = null;
            }
        }
        return configuration;
    }

    @Override
    public String getName() {
        return "LocaleTester";
    }

    @Override
    public String getDescription() {
        return "Testing app localization";
    }
}
