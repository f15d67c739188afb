/*
 * Describes one ad slot request (its size, partner and site ids, poll interval and parameter
 * string) and stores itself as JSON under its tag name in shared-preferences storage. The raw
 * parameter string and its parsed map are kept together: setAdParameters and fromJson both
 * reparse, so the map follows the string. The tag name is not written to the JSON because it
 * serves as the storage key, so it must be set separately around saving and loading.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.axhive.logging.LogFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestProperties implements JSONSharedPreferencesStorage.StorableToJson {
    private String tagName;
    private int width;
    private int height;
    private String adParameters;
    private Map<String, Object> parsedAdParameters;
    private String partnerId;
    private String siteId;
    private long pollTime;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public long getPollTime() {
        return pollTime;
    }

    public void setPollTime(long pollTime) {
        this.pollTime = pollTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
        // Reparsing here keeps parsedAdParameters in step with the raw string for callers that
        // only read the map.
        parsedAdParameters = MirabexAppUtils.createMapFromAdParameters(adParameters);
    }

    public Map<String, Object> getParsedAdParameters() {
        return parsedAdParameters;
    }

    public void setParsedAdParameters(Map<String, Object> parsedAdParameters) {
        // Replaces only the map and leaves the raw adParameters string as it was, so toJson still
        // writes the old string.
        this.parsedAdParameters = parsedAdParameters;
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
    public String toString() {
        return "AdRequestProperties [tag = " + tagName + ", width=" + width + ", height=" + height
                + ", adParameters=" + adParameters + ", partnerId=" + partnerId + ", siteId="
                + siteId + ", pollTime = " + pollTime + "]";
    }

    @Override
    public void fromJson(JSONObject json) {
        // Missing keys fall back to -1 for width and height, empty strings for the ids and
        // parameters, and 0 for pollTime; tagName is not read.
        width = json.optInt("width", -1);
        height = json.optInt("height", -1);
        adParameters = json.optString("adParameters", "");
        partnerId = json.optString("partnerId", "");
        siteId = json.optString("siteId", "");
        pollTime = json.optLong("pollTime", 0);

        // The map is rebuilt from the loaded string because the map itself is never written to
        // JSON.
        parsedAdParameters = MirabexAppUtils.createMapFromAdParameters(adParameters);

    }

    @Override
    public String getJsonKey() {
        // The tag name is the storage key, so two instances with the same tag overwrite each
        // other.
        return getTagName();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("width", width);
            json.put("height", height);
            json.put("adParameters", adParameters);
            json.put("partnerId", partnerId);
            json.put("siteId", siteId);
            json.put("pollTime", pollTime);
        } catch (JSONException e) {
            // On failure the object built so far is returned, and it may lack the later keys.
            LogFactory.get().e(AdRequestProperties.class, "fail to generate json", e);
        }
        return json;
    }

    public void setWidthFromString(String sWidth) {
        int width = -1;
        try {
            // A null or non-numeric string such as "auto" throws NumberFormatException, which
            // leaves width at -1.
            width = Integer.parseInt(sWidth);
        } catch (NumberFormatException e) {

        }
        this.width = width;
    }

    public void setHeightFromString(String sHeight) {
        int height = -1;
        try {
            height = Integer.parseInt(sHeight);
        } catch (NumberFormatException e) {

        }
        this.height = height;
    }

    public void setPollTimeFromString(String sPollTime) {

        // Falls back to -1 here, whereas fromJson turns a missing value into 0.
        long pollTime = -1;
        try {
            pollTime = Long.parseLong(sPollTime);
        } catch (NumberFormatException e) {

        }
        this.pollTime = pollTime;
    }
}
