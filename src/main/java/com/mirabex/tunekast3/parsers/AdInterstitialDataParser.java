/*
 * Converts AdInterstitialData to and from JSON through four keys: parameters, parthnerId, siteId
 * and libType. parse builds a JSONObject from the string and goes through deserialize, so parse
 * reads the same keys that serialize writes. A missing string key comes back as an empty string,
 * and a missing libType comes back as 0 from optInt.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialDataParser implements Parser<AdInterstitialData>,Serializer<AdInterstitialData,JSONObject> {
    @Override
    public AdInterstitialData parse(String data) {
        AdInterstitialData adInterstitialData = new AdInterstitialData();
        try {
            if (!TextUtils.isEmpty(data)) {
               adInterstitialData=deserialize(new JSONObject(data),adInterstitialData);
            }
        } catch (JSONException ex) {
            LogFactory.get().e(AdInterstitialDataParser.class, "Parser error ", ex);
        }

        System.gc();
        return adInterstitialData;
    }

    @Override
    public JSONObject serialize(AdInterstitialData item, JSONObject json) {
        // A null target gets a new object; otherwise the fields are written into the caller's
        // object and that same object is returned. If a put fails, the error is logged and the
        // partly filled object is still returned.
        if(json==null)
            json=new JSONObject();
        try {
            json.put("parameters",item.getParameters());
            json.put("parthnerId",item.getPartnerId());
            json.put("siteId",item.getSiteId());
            json.put("libType",item.getAdLibType());
        }
        catch (Exception ex){
            LogFactory.get().e(AdInterstitialDataParser.class,"fail to serialize " + item,ex);
        }
        return json;
    }

    @Override
    public AdInterstitialData deserialize(JSONObject json, AdInterstitialData item) {
        if(item==null)
            item=new AdInterstitialData();

        item.setParameters(json.optString("parameters", ""));
        item.setPartnerId(json.optString("parthnerId", ""));
        item.setSiteId(json.optString("siteId", ""));
        item.setAdLibType(json.optInt("libType"));
        return item;
    }
}
