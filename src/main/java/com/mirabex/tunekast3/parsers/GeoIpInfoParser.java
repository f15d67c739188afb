/*
 * Reads a geolocation lookup result into a GeoIpInfo; every field is kept as a string except the
 * region code, which is an int. parse turns the text into a JSON object and passes it to
 * parseJson. Empty or malformed input is logged, and the blank model is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.GeoIpInfo;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoIpInfoParser implements Parser<GeoIpInfo> {

    @Override
    public GeoIpInfo parse(String data) {
        GeoIpInfo model = new GeoIpInfo();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                parseJson(model, jsonObject);
            } catch (JSONException e) {
                LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error ", e);
            }
        } else {
            LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error: Input data is empty!");
        }
        System.gc();
        return model;
    }

    /**
     * Fills the model in place, and a null model is ignored.
     */
    public void parseJson(GeoIpInfo model, JSONObject jsonObject) {
        if (model != null) {
            model.setIp(jsonObject.optString("ip", ""));
            model.setCountryCode(jsonObject.optString("country_code", ""));
            model.setCountryName(jsonObject.optString("country_name", ""));
            model.setLatitude(jsonObject.optString("latitude", ""));
            model.setLongitude(jsonObject.optString("longitude", ""));
            // A missing region code becomes -1, while missing text fields become empty strings.
            // Latitude and longitude stay strings and are not converted to numbers.
            model.setRegionCode(jsonObject.optInt("region_code", -1));
            model.setRegionName(jsonObject.optString("region_name", ""));
        }
    }
}
