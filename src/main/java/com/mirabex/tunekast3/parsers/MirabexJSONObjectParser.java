/*
 * Parses a string into a JSONObject, logging the cause and returning null instead of throwing when
 * the input is empty or not valid JSON, so callers must check for null.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MirabexJSONObjectParser implements Parser<JSONObject> {
    @Override
    public JSONObject parse(String data) {
        JSONObject json = null;

        if (!TextUtils.isEmpty(data)) {
            try {
                json = new JSONObject(data);
            } catch (JSONException ex) {
                LogFactory.get().e(getClass(), "Parser error ", ex);
            }
        }
        else {
            LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
        }

        System.gc();
        return json;
    }
}
