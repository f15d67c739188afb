/*
 * Carries the settings for an interstitial ad and serializes them to a JSON string for storage.
 * The raw parameter string is kept as given and parsed into a map only when mapParameters is
 * called. The object always reports itself as loaded, so storage code treats it as ready at once.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialData implements Serializable, JsonStorable {
    /**
     * Defaults to 2 until set.
     */
    private int adLibType = 2;
    private String parameters = "";
    private String partnerId = "";
    private String siteId = "";

    public int getAdLibType() {
        return adLibType;
    }

    public void setAdLibType(int adLibType) {
        this.adLibType = adLibType;
    }

    public String getParameters() {
        return parameters;
    }

    public HashMap<String, Object> mapParameters() {
        // Parses on every call, since no parsed copy is cached, so a change made through
        // setParameters shows up in the next call.
        return MirabexAppUtils.createMapFromAdParameters(parameters);
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    @Override
    public String getJsonData(Context context) {
        // Writes four keys, with the partner id stored under the key spelled "parthnerId"; any
        // reader must use that same spelling.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("parameters", parameters);
            jsonObj.put("parthnerId", partnerId);
            jsonObj.put("siteId", siteId);
            jsonObj.put("libType", adLibType);
        } catch (JSONException e) {
            LogFactory.get().e(AdInterstitialData.class, "Save data to json error", e);
            // On a JSON failure the caller gets an empty string rather than partial JSON.
            return "";
        }

        return jsonObj.toString();
    }

    @Override
    public void setJsonData(String jsonData) {

    }

    @Override
    public boolean getLoadComplete() {
        return true;
    }

    @Override
    public void setLoadComplete(boolean val) {

    }

}
