/*
 * Holds one polled snapshot of playback and advertising settings: a pre-roll audio link and
 * interval, banner ad identifiers and sizes, interstitial image ad settings, a checksum over the
 * items, the polling interval and address, and a list of CurrentMasterItem entries. The raw JSON
 * text and the load and refresh flags sit alongside for the JsonStorable and MetadataDrivenModel
 * roles. The typed equals(CurrentMaster) compares every setting field and then the items in order.
 * It returns false whenever either side has needRefresh set.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CurrentMaster implements Serializable, JsonStorable,
        MetadataDrivenModel {
    private static final long serialVersionUID = -8654501855389730699L;

    private String preRollAudioUrl;
    private String preRollAudioInterval;

    /**
     * A plain int that equals compares with !=; no range is checked here.
     */
    private int adInterstitialImageLibType;

    private String adSiteId;
    private String adPartherId;
    private String adParameters;
    private String adWidth;
    private String adHeight;
    /**
     * adPoll is text, while adInterstitialPoll below is a long; only adPoll takes part in equals.
     */
    private String adPoll;

    // Interstitial Image
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;

    /**
     * Compared as plain text in equals; this class never computes it from the items.
     */
    private String itemsMd5;
    /**
     * Compared numerically in equals; no unit or range is enforced here.
     */
    private int pollingTime;
    private String pollingURL;

    private String jsonData;

    /**
     * When true, equals(CurrentMaster) returns false whatever the fields hold, on either side of
     * the comparison.
     */
    private boolean needRefresh = false;

    private boolean isLoadComplete;

    /**
     * Not included in equals or toString, so a change to this value alone leaves two snapshots
     * equal.
     */
    private long adInterstitialPoll;

    /**
     * Starts empty. After setCurrentMasterItems(null), the add, size and lookup methods fall back
     * to doing nothing, 0 and null. equals, however, throws NullPointerException once it reaches
     * the item-count comparison.
     */
    private List<CurrentMasterItem> currentMasterItems = new ArrayList<>();

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mirabex.tunekast3.utils.JsonStorable#getJsonData(android.content.
     * Context)
     */
    @Override
    public String getJsonData(Context context) {
        return jsonData;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
     */
    @Override
    public void setJsonData(String json) {
        this.jsonData = json;
    }

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPreRollAudioInterval() {
        return preRollAudioInterval;
    }

    public void setPreRollAudioInterval(String preRollAudioInterval) {
        this.preRollAudioInterval = preRollAudioInterval;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartherId() {
        return adPartherId;
    }

    public void setAdPartherId(String adPartherId) {
        this.adPartherId = adPartherId;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public String getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

    public String getAdPoll() {
        return adPoll;
    }

    public void setAdPoll(String adPoll) {
        this.adPoll = adPoll;
    }

    public long getAdInterstitialPoll() {
        return adInterstitialPoll;
    }

    public void setAdInterstitialPoll(long adInterstitialPoll) {
        this.adInterstitialPoll = adInterstitialPoll;
    }

    public int getAdInterstitialImageLibType() {
        return adInterstitialImageLibType;
    }

    public void setAdInterstitialImageLibType(int adInterstitialImageLibType) {
        this.adInterstitialImageLibType = adInterstitialImageLibType;
    }

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(
            String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(
            String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    /**
     * @return the itemsMd5
     */
    public String getItemsMd5() {
        return itemsMd5;
    }

    /**
     * @param itemsMd5 the itemsMd5 to set
     */
    public void setItemsMd5(String itemsMd5) {
        this.itemsMd5 = itemsMd5;
    }

    /**
     * @return the currentMasterItems
     */
    public List<CurrentMasterItem> getCurrentMasterItems() {
        // Returns the live list, not a copy, so changes made by the caller alter this snapshot and
        // its equality.
        return currentMasterItems;
    }

    /**
     * @param currentMasterItems the currentMasterItems to set
     */
    public void setCurrentMasterItems(
            List<CurrentMasterItem> currentMasterItems) {
        // Stores the given list itself, so later changes to that list show up here.
        this.currentMasterItems = currentMasterItems;
    }

    public void addCurrentMasterItem(CurrentMasterItem currentMasterItem) {
        // Silently drops the item when the list has been set to null.
        if (currentMasterItems != null)
            currentMasterItems.add(currentMasterItem);
    }

    /**
     * Returns 0 when the list is null.
     */
    public int getSize() {
        return this.currentMasterItems != null ? this.currentMasterItems.size()
                : 0;
    }

    public CurrentMasterItem getCurrentMasterItem(int pos) {
        // Returns null rather than throwing for a null list or a pos outside 0..size-1; with 3
        // items, pos 3 or -1 gives null.
        if (this.currentMasterItems != null && pos >= 0
                && pos < this.currentMasterItems.size())
            return this.currentMasterItems.get(pos);
        else
            return null;
    }

    /**
     * @return the pollingTime
     */
    public int getPollingTime() {
        return pollingTime;
    }

    /**
     * @param pollingTime the pollingTime to set
     */
    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    /**
     * @return the pollingURL
     */
    public String getPollingURL() {
        return pollingURL;
    }

    /**
     * @param pollingURL the pollingURL to set
     */
    public void setPollingURL(String pollingURL) {
        this.pollingURL = pollingURL;
    }

    @Override
    public String toString() {
        // Leaves out pollingTime, pollingURL, adInterstitialPoll, jsonData and both flags.
        return "CurrentMaster [preRollAudioUrl=" + preRollAudioUrl
                + ", preRollAudioInterval=" + preRollAudioInterval
                + ", adInterstitialImageLibType=" + adInterstitialImageLibType
                + ", adSiteId=" + adSiteId + ", adPartherId=" + adPartherId
                + ", adParameters=" + adParameters + ", adWidth=" + adWidth
                + ", adHeight=" + adHeight + ", adPoll=" + adPoll
                + ", adInterstitialImageSiteId="
                + adInterstitialImageSiteId
                + ", adInterstitialImagePartnerId="
                + adInterstitialImagePartnerId
                + ", adInterstitialImageParameters="
                + adInterstitialImageParameters
                + ", adInterstitialImageWidth=" + adInterstitialImageWidth
                + ", adInterstitialImageHeight="
                + adInterstitialImageHeight + ", itemsMd5=" + itemsMd5
                + ", currentMasterItems=" + currentMasterItems + "]";
    }

    /**
     * @return the needRefresh
     */
    public boolean isNeedRefresh() {
        return needRefresh;
    }

    /**
     * @param needRefresh the needRefresh to set
     */
    @Override
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
     * static type is CurrentMaster. Collections and calls through Object fall back to identity. A
     * null argument throws NullPointerException.
     */
    public boolean equals(CurrentMaster com) {
        boolean b;
        // Any differing setting field, or a different item count, makes the result false without
        // looking at the items. The compared fields cover the ad, interstitial, pre-roll, checksum
        // and polling settings, but not adInterstitialPoll, jsonData or isLoadComplete.
        if (eq(this.preRollAudioUrl, com.getPreRollAudioUrl()) == false
                || eq(this.preRollAudioInterval, com
                .getPreRollAudioInterval()) == false
                || eq(this.adSiteId, com.getAdSiteId()) == false
                || eq(this.adPartherId, com.getAdPartherId()) == false
                || eq(this.adHeight, com.getAdHeight()) == false
                || eq(this.adInterstitialImageHeight, com
                .getAdInterstitialImageHeight()) == false
                || eq(this.adInterstitialImageParameters, com
                .getAdInterstitialImageParameters()) == false
                || eq(this.adInterstitialImagePartnerId, com
                .getAdInterstitialImagePartnerId()) == false
                || eq(this.adInterstitialImageSiteId, com
                .getAdInterstitialImageSiteId()) == false
                || this.adInterstitialImageLibType != com
                .getAdInterstitialImageLibType()
                || eq(this.adInterstitialImageWidth, com
                .getAdInterstitialImageWidth()) == false
                || eq(this.adParameters, com.getAdParameters()) == false
                || eq(this.adPoll, com.getAdPoll()) == false
                || eq(this.adWidth, com.getAdWidth()) == false
                || eq(this.itemsMd5, com.getItemsMd5()) == false
                || this.pollingTime != com.getPollingTime()
                || eq(this.pollingURL, com.getPollingURL()) == false
                || this.currentMasterItems.size() != com
                .getCurrentMasterItems().size()) {
            b = false;
        } else {
            b = true;
            // Items are compared pairwise by index through their toString text, so item equality
            // depends on what CurrentMasterItem prints. The loop keeps going after a mismatch, but
            // the outcome stays false. For example, lists [A,B] and [A,C] give false when B and C
            // print differently.
            for (int nInd = 0; nInd < this.currentMasterItems.size(); nInd++) {
                if (this.currentMasterItems.get(nInd).toString()
                        .equals(com.getCurrentMasterItems().get(nInd)
                                .toString()) == false) {
                    b = false;
                }
            }
        }

        // Checked after the field comparison, so the flags override it: either snapshot marked for
        // refresh makes the result false even when every field matches.
        if (this.needRefresh == true || com.isNeedRefresh()) {
            return false;
        }

        return b;
    }

    private static boolean eq(String a, String b) {
        // Null-aware string comparison: two nulls are equal, and a null against a non-null is not.
        return a == null ? b == null : a.equals(b);
    }
}
