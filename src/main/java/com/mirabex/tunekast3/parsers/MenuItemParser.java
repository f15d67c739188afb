/*
 * Converts MenuItem models to and from JSON objects by supplying the newModel, doSerialize and
 * doDeserialize hooks to SimpleJsonParserSerializer. An item named "ad" carries only its name, its
 * analytics event name and ad properties under keys prefixed "ad_". Any other item carries
 * navigation fields such as the next screen title, source and screen URLs and view settings. On
 * reading, a missing enable URL is logged as an error, but the remaining fields are still filled,
 * with empty strings as defaults.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MenuItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemParser extends SimpleJsonParserSerializer<MenuItem> {
    @Override
    protected MenuItem newModel() {
        return new MenuItem();
    }

    @Override
    protected void doSerialize(JSONObject jObject, MenuItem object) throws JSONException {
        jObject.put("name", object.getName());
        jObject.put("event_name", object.getEventName().getAnalyticsEventName());
        // For ads only the prefixed ad properties are written, so none of the navigation keys
        // below appear in an ad's JSON.
        if (object.isAd()) {
            serializeAdProperties(object.getAdProperties(), "ad_", jObject);
        } else {
            jObject.put("nxt_scrn_title", object.getNextScreenTitle());
            jObject.put("enabled_url", object.getEnableUrl());
            jObject.put("enabled_md5", object.getEnableMd5());
            jObject.put("nxt_scrn_url", object.getNextScreenUrl());
            jObject.put("src_url", object.getSrcUrl());
            jObject.put("view_scrn", object.getViewScreen());
            jObject.put("view_type", object.getViewType());
            jObject.put("base_menu_pos", object.getBaseMenuPosition());
            jObject.put("app_ref_name", object.getAppRefName());
        }
    }

    @Override
    protected void doDeserialize(MenuItem object, JSONObject jObject) {
        String name = jObject.optString("name", "");
        object.getEventName().setAnalyticsEventName(jObject.optString("event_name", null));
        // An item counts as an ad only when "name" is exactly "ad", compared case-sensitively, so
        // "Ad" takes the navigation branch.
        if (!TextUtils.isEmpty(name) && name.equals("ad")) {
            object.setName(jObject.optString("name", ""));
            deserializeAdProperties(object.getAdProperties(), "ad_", jObject);
        } else {
            object.setName(name);
            object.setNextScreenTitle(jObject.optString("nxt_scrn_title", ""));
            String enableUrl = "";
            // The URL and its MD5 are set only when "enabled_url" is non-empty; otherwise neither
            // setter runs and the model keeps its earlier values. Resetting enableUrl to "" on
            // success is what suppresses the log below.
            if (!TextUtils.isEmpty(enableUrl = jObject.optString("enabled_url", ""))) {
                object.setEnableUrl(enableUrl);
                object.setEnableMd5(jObject.optString("enabled_md5", ""));
                enableUrl = "";
            } else {
                // collects the names of the missing urls for the log
                enableUrl += "Enabled";
            }

            // Logs only when "enabled_url" was missing or empty; for example, a missing key gives
            // "no urls(Enabled)".
            if (!TextUtils.isEmpty(enableUrl)) {
                LogFactory.get().e(getClass(), "Parse navigation control - no urls(" +
                        enableUrl + "). item=" + jObject);
            }

            object.setAppRefName(jObject.optString("app_ref_name", ""));
            object.setNextScreenUrl(jObject.optString("nxt_scrn_url", ""));
            object.setSrcUrl(jObject.optString("src_url", ""));
            object.setViewScreen(jObject.optString("view_scrn", ""));
            object.setViewType(jObject.optString("view_type", ""));
            object.setBaseMenuPosition(jObject.optString("base_menu_pos", ""));
        }
    }
}
