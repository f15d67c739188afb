/*
 * Restyles the station menu from a saved JSON configuration and adds diagnostic buttons to its
 * editor. setConfiguration reads enabled, the menu colours, menu type and logo scale into fields
 * and stores the JSON under UI_V6_TESTER_CONFIG. prepareTestData copies those fields onto a
 * StationProfile at stage 2050. executeTest keeps the MainActivity at stage 100 and turns on the
 * test URI scheme feature at stage 502. At stage 3003, prepareTestData downloads the menu document
 * named by a base64 query parameter and appends it to the given StringBuilder.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.NavigationControlParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.SaveLastLoggerNoEncrypt;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class UiVersion6Test extends SimpleTester {

    private MainActivity mainActivity;

    /**
     * The initial colours are six hex digits without '#'; prepareTestData adds one before
     * Color.parseColor.
     */
    private String menuBgColor = "006699";
    private String menuTextColor = "FFFFFF";
    private float menuLogoScale = 1.0f;
    /**
     * These fields hold the last applied configuration and also seed the default JSON in
     * getConfiguration when nothing is stored.
     */
    private int menuType = 3;
    private boolean enabled = true;

    private Context context;

    public UiVersion6Test(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        // Field injection runs before context is stored and the configuration is loaded.
        RoboGuice.injectMembers(context, this);
        this.context = context;
        setConfiguration(getConfiguration());
    }

    @Override
    public void executeTest(int stage, Object... arguments) {
        switch (stage) {
            case 100:
                // arguments[0] must be an Activity. Only a MainActivity is kept; any other leaves
                // mainActivity unchanged.
                Activity activity = (Activity) arguments[0];

                if (activity instanceof MainActivity) {
                    mainActivity = (MainActivity) activity;
                }

                break;
            case 502:
                testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
                break;
        }

    }

    @Override
    public Object prepareTestData(int stage, Object data, Object... args) {
        switch (stage) {
            case 2050:
                // data must be a StationProfile. Both the string and the parsed int form of each
                // colour are set; for example, 006699 becomes #006699 before parsing.
                StationProfile profile = (StationProfile) data;
                data = profile;
                profile.setMenuBgColorString(menuBgColor);
                profile.setMenuBgColor(Color.parseColor("#"+menuBgColor));
                profile.setMenuTextColorString(menuTextColor);
                profile.setMenuTextColor(Color.parseColor("#"+menuTextColor));
                profile.setMenuLogoScale(menuLogoScale);
                profile.setMenuType(menuType);
                break;
            case 3003:
                // data must be a StringBuilder and args[0] a URI string carrying an "original"
                // parameter. The caller gets the downloaded text through the same builder, which
                // is returned as data.
                StringBuilder builder = (StringBuilder) data;
                Uri uri = Uri.parse(((String) args[0]));
                // the original menu url is passed base64-encoded in the query
                final String origUrl = new String(Base64.decode(uri.getQueryParameter("original"), Base64.URL_SAFE | Base64.NO_WRAP));

                String menuData = MirabexHttpUtils.downloadString(origUrl);
                builder.append(menuData);

                // The downloaded menu text is also parsed into a NavigationControl through the
                // injected ParserFactory.
                NavigationControlParser parser = (NavigationControlParser) RoboGuice.getInjector(context).getInstance(ParserFactory.class).getParser(NavigationControl.class);
                NavigationControl menuConfig = parser.parse(menuData);

                MenuItem item = new MenuItem();
                break;
        }
        return data;
    }

    @Override
    public String getDescription() {
        return getName();
    }

    /**
     * Masks off the alpha byte and formats the RGB as '#' plus six uppercase hex digits; for
     * example, Color.WHITE gives #FFFFFF.
     */
    public static String colorToString(int color) {

        return String.format("#%06X", (0xFFFFFF & color));
    }

    @Override
    public void setConfiguration(Object configuration) {
        if (configuration != null && (configuration instanceof JSONObject || configuration instanceof String)) {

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
            // Missing keys fall back to enabled true, a white background, black text, menu type 3
            // and scale 1.0. The colour defaults come from colorToString.
            enabled = json.optBoolean("enabled", true);
            menuBgColor = json.optString("menuBgColor", UiVersion6Test.colorToString(Color.WHITE));
            menuTextColor = json.optString("menuTextColor", UiVersion6Test.colorToString(Color.BLACK));
            menuType = json.optInt("menuType", 3);
            menuLogoScale = (float) json.optDouble("menuLogoScale", 1.0);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit() stores the JSON synchronously; caching it in configuration then lets
            // getConfiguration skip preferences.
            prefs.edit().putString("UI_V6_TESTER_CONFIG", json.toString()).commit();
            this.configuration = json;
        } else {
            super.setConfiguration(configuration);
        }
    }

    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(activity);

        // The buttons are added to the JSON editor, each with a key, a label and the action it
        // runs.
        builder.fromJson((JSONObject) (getConfiguration()))
                .addButton("test_crash", "test crash", new Runnable() {
                    @Override
                    public void run() {
                        int x = 0;
                        // Integer division by zero throws ArithmeticException on the calling
                        // thread, crashing the app at once.
                        int y = 0 / x;
                    }
                })
                .addButton("test_crash_delay", "test crash delay 7 sec", new Runnable() {
                    @Override
                    public void run() {
                        // Throws the same exception on a Timer thread after 7000 ms, so the crash
                        // comes after the editor has been left.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                int x = 0;
                                int y = 0 / x;
                            }
                        }, 7000);
                    }
                })
                .addButton("aes_decrypt", "aes_decrypt", new Runnable() {
                    @Override
                    public void run() {
                        // Reads logs/to_decrypt.log under the app's external files directory and
                        // writes the output of SaveLastLoggerNoEncrypt.decryptFile to
                        // logs/after_decrypt.log next to it.
                        File pathStream = context.getExternalFilesDir(null);
                        String path = pathStream.getAbsolutePath();
                        File encLogDir = new File(path + "/logs/to_decrypt.log");
                        File decLogDir = new File(path + "/logs/after_decrypt.log");
                        SaveLastLoggerNoEncrypt.decryptFile(encLogDir, decLogDir, "DECRYPT_KEY_PLACEHOLDER");
                    }
                })
                .addButton("test_bg_color", "Preview BG Color", new Runnable() {
                    @Override
                    public void run() {
                        // Reads the EditText at child index 1 of the row tagged menuBgColor and
                        // paints that row with its value. The text must be hex digits without '#',
                        // or parseColor throws.
                        LinearLayout item = builder.findLayoutWithTag("menuBgColor");
                        item.setBackgroundColor(Color.parseColor("#" + ((EditText) item.getChildAt(1)).getText().toString()));
                    }
                })
                .addButton("test_text_color", "Preview Text Color", new Runnable() {
                    @Override
                    public void run() {
                        // Same preview for the menuTextColor row; it sets that row's background,
                        // not a text colour.
                        LinearLayout item = builder.findLayoutWithTag("menuTextColor");
                        item.setBackgroundColor(Color.parseColor("#" + ((EditText) item.getChildAt(1)).getText().toString()));
                    }
                });
        // When editing finishes, the result is applied and saved through setConfiguration before
        // the caller's callback runs.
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
        // Lazy load: the stored preference comes first; otherwise JSON is built from the current
        // field values, so the defaults in the fields become the first saved configuration.
        if (configuration == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String configurationStr = prefs.getString("UI_V6_TESTER_CONFIG", null);
            try {
                if (TextUtils.isEmpty(configurationStr)) {
                    configuration = new JSONObject().put("enabled", enabled).put("menuBgColor", menuBgColor).put("menuTextColor", menuTextColor).put("menuLogoScale", menuLogoScale).put("menuType", menuType);
                } else {
                    configuration = new JSONObject(configurationStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A stored value that fails to parse leaves configuration null, so the next call
                // tries again.
                configuration = null;
            }
        }
        return configuration;
    }

    @Override
    public String getName() {
        return "UI test for 6 version";
    }

}
