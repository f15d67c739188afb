/* Stand-in for the LVDO/Chocolate ad SDK's Partner (missing from the first commit): one entry of
   the ad configuration's waterfall, read from its JSON form. */
package com.elmelia.ads.lw;

import org.json.JSONObject;

public class Partner {

    private final String partnerName;
    private final String partnerId;
    private final String adNetworkId;
    private final String type;
    private final String adUnitId;
    private final String adURLSecure;
    private final float floor;
    private final boolean autoClose;
    private String sdkKey;
    private String zoneId;

    /**
     * Reads "partner_name" (a LVDOConstants.PARTNER name), "partner_id", "ad_network_id", "type"
     * ("inview", "interstitial", "rewardvideo" or "preroll"), "ad_unit_id", "sdk_key", "zone_id",
     * "ad_url_secure", "floor" (dollars CPM) and "auto_close".
     */
    public Partner(JSONObject json) {
        partnerName = json.optString("partner_name", "");
        partnerId = json.optString("partner_id", "");
        adNetworkId = json.optString("ad_network_id", "");
        type = json.optString("type", "");
        adUnitId = json.optString("ad_unit_id", "");
        sdkKey = json.optString("sdk_key", "");
        zoneId = json.optString("zone_id", "");
        adURLSecure = json.optString("ad_url_secure", "");
        floor = (float) json.optDouble("floor", 0.0);
        autoClose = json.optBoolean("auto_close", false);
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getAdNetworkId() {
        return adNetworkId;
    }

    public String getType() {
        return type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public float getFloor() {
        return floor;
    }

    public String getAdURLSecure() {
        return adURLSecure;
    }

    /** The pre-roll ad tag is only requested over https. */
    public boolean isAdURLSecure() {
        return adURLSecure != null && adURLSecure.toLowerCase(java.util.Locale.US).startsWith("https://");
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    @Override
    public String toString() {
        return partnerName + "/" + type + "/" + adUnitId + " floor=" + floor;
    }
}
