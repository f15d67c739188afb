/*
 * Holds one page of a podcast list response: the items, the paging fields nextListUrl and eol, and
 * ad settings for the list and for an interstitial image, all as strings. PodcastActivity reads it
 * through the list-provider interface: listGetItems gives the items, listIsEol decides whether
 * another page is fetched from listGetNextListUrl, and listGetAdProperties turns the list-ad
 * strings into an AdRequestProperties. listCopy merges a freshly loaded page into this object,
 * appending items and taking over the newer paging and ad values. Raw JSON text and a
 * load-complete flag are only stored and returned for JsonStorable.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds data for list of podcasts.
 */
public class PodcastSearchResult implements Serializable, JsonStorable,
        PodcastActivity.PodcastListItemProvider {

    private boolean isLoadComplete;
    private String jsonData;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * The context argument is ignored; returns the stored JSON text, which is null until
     * setJsonData is called.
     */
    @Override
    public String getJsonData(Context context) {
        return this.jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * List-ad settings kept as strings; listGetAdProperties hands them to AdRequestProperties,
     * which converts width, height and poll time through its FromString setters.
     */
    private String adListSiteId;

    private String adListPartnerId;

    private String adListParameters;

    private String adListWidth;

    private String adListHeight;

    private String adListPollTime;

    /**
     * Interstitial-ad settings; in this class they are only set, read back and printed by
     * toString, and neither listGetAdProperties nor listCopy touches them.
     */
    private String adInterstitialImageSiteId;

    private String adInterstitialImagePartnerId;

    private String adInterstitialImageParameters;

    private String adInterstitialImageWidth;

    private String adInterstitialImageHeight;

    /**
     * End-of-list marker; when a next URL exists, listIsEol treats only the exact string "1" as
     * the end.
     */
    private String eol;

    private String nextListUrl;

    private String pageName;

    /**
     * Starts as an empty list and is never reassigned, so listCopy can append to it and clear it
     * without a null check.
     */
    private List<PodcastSearchResultItem> podcastItems = new ArrayList<PodcastSearchResultItem>();

    public String getAdListSiteId() {
        return this.adListSiteId;
    }

    public void setAdListSiteId(final String adListSiteId) {
        this.adListSiteId = adListSiteId;
    }

    public String getAdListPartnerId() {
        return this.adListPartnerId;
    }

    public void setAdListPartnerId(final String adListPartnerId) {
        this.adListPartnerId = adListPartnerId;
    }

    public String getAdListParameters() {
        return this.adListParameters;
    }

    public void setAdListParameters(final String adParameters) {
        this.adListParameters = adParameters;
    }

    public String getAdListWidth() {
        return this.adListWidth;
    }

    public void setAdListWidth(final String adListWidth) {
        this.adListWidth = adListWidth;
    }

    public String getAdListHeight() {
        return this.adListHeight;
    }

    public void setAdListHeight(final String adListHeight) {
        this.adListHeight = adListHeight;
    }

    public String getAdListPollTime() {
        return this.adListPollTime;
    }

    public void setAdListPollTime(String adListPollTime) {
        this.adListPollTime = adListPollTime;
    }

    /**
     * @return the adInterstitialImageSiteId
     */
    public String getAdInterstitialImageSiteId() {
        return this.adInterstitialImageSiteId;
    }

    /**
     * @param adInterstitialImageSiteId the adInterstitialImageSiteId to set
     */
    public void setAdInterstitialImageSiteId(final String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    /**
     * @return the adInterstitialImagePartnerId
     */
    public String getAdInterstitialImagePartnerId() {
        return this.adInterstitialImagePartnerId;
    }

    /**
     * @param adInterstitialImagePartnerId the adInterstitialImagePartnerId to set
     */
    public void setAdInterstitialImagePartnerId(final String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    /**
     * @return the adInterstitialImageParameters
     */
    public String getAdInterstitialImageParameters() {
        return this.adInterstitialImageParameters;
    }

    /**
     * @param adInterstitialImageParameters the adInterstitialImageParameters to set
     */
    public void setAdInterstitialImageParameters(final String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    /**
     * @return the adInterstitialImageWidth
     */
    public String getAdInterstitialImageWidth() {
        return this.adInterstitialImageWidth;
    }

    /**
     * @param adInterstitialImageWidth the adInterstitialImageWidth to set
     */
    public void setAdInterstitialImageWidth(final String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    /**
     * @return the adInterstitialImageHeight
     */
    public String getAdInterstitialImageHeight() {
        return this.adInterstitialImageHeight;
    }

    /**
     * @param adInterstitialImageHeight the adInterstitialImageHeight to set
     */
    public void setAdInterstitialImageHeight(final String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public String getEol() {
        return this.eol;
    }

    public void setEol(final String eol) {
        this.eol = eol;
    }

    public String getNextListUrl() {
        return this.nextListUrl;
    }

    public void setNextListUrl(final String nextListUrl) {
        this.nextListUrl = nextListUrl;
    }

    public String getPageName() {
        return this.pageName;
    }

    public void setPageName(final String pageName) {
        this.pageName = pageName;
    }

    /**
     * Returns the live list, not a copy, so callers that add to it change this result directly.
     */
    public List<PodcastSearchResultItem> getPodcastItems() {
        return this.podcastItems;
    }

    /**
     * Omits pageName and the JSON text.
     */
    @Override
    public String toString() {
        return "PodcastSearchResult{" +
                "adListSiteId='" + adListSiteId + '\'' +
                ", adListPartnerId='" + adListPartnerId + '\'' +
                ", adListParameters='" + adListParameters + '\'' +
                ", adListWidth='" + adListWidth + '\'' +
                ", adListHeight='" + adListHeight + '\'' +
                ", adListPollTime='" + adListPollTime + '\'' +
                ", adInterstitialImageSiteId='" + adInterstitialImageSiteId + '\'' +
                ", adInterstitialImagePartnerId='" + adInterstitialImagePartnerId + '\'' +
                ", adInterstitialImageParameters='" + adInterstitialImageParameters + '\'' +
                ", adInterstitialImageWidth='" + adInterstitialImageWidth + '\'' +
                ", adInterstitialImageHeight='" + adInterstitialImageHeight + '\'' +
                ", eol='" + eol + '\'' +
                ", nextListUrl='" + nextListUrl + '\'' +
                ", podcastItems=" + podcastItems +
                ", isLoadComplete=" + isLoadComplete +
                '}';
    }

    /**
     * Same list object as getPodcastItems; the wildcard type stops callers adding items through
     * this method.
     */
    @Override
    public List<? extends PodcastActivity.PodcastListItem> listGetItems() {
        return this.podcastItems;
    }

    /**
     * && binds tighter than ||, so the end is reached when nextListUrl is null or empty, or
     * otherwise when eol equals "1". For example, nextListUrl "u" with eol "1" gives true, "u"
     * with eol "0" or null gives false, and a null nextListUrl gives true whatever eol holds.
     */
    @Override
    public boolean listIsEol() {
        return TextUtils.isEmpty(nextListUrl) || ! TextUtils.isEmpty(eol) && "1".equals(eol);
    }

    @Override
    public String listGetNextListUrl() {
        return getNextListUrl();
    }

    /**
     * Builds a new object on every call from the list-ad fields only; the interstitial fields are
     * not included.
     */
    @Override
    public AdRequestProperties listGetAdProperties() {
        AdRequestProperties adProperties = new AdRequestProperties();
        adProperties.setPartnerId(getAdListPartnerId());
        adProperties.setSiteId(getAdListSiteId());
        adProperties.setAdParameters(getAdListParameters());
        adProperties.setHeightFromString(getAdListHeight());
        adProperties.setWidthFromString(getAdListWidth());
        adProperties.setPollTimeFromString(getAdListPollTime());

        return adProperties;
    }

    @Override
    public void listCopy(PodcastActivity.PodcastListItemProvider provider) {
        // The same-type branch merges a following page: items are appended after the ones already
        // held, and the paging and ad values are overwritten by the newer page so listIsEol and
        // the next URL follow the latest response. Ad width and height are not copied, so they
        // keep this object's values.
        if (provider instanceof PodcastSearchResult) {
            final PodcastSearchResult other = (PodcastSearchResult) provider;
            // addAll copies the item references, so both results then share the same item objects.
            this.podcastItems.addAll(other.getPodcastItems());
            this.setNextListUrl(other.getNextListUrl());
            this.setEol(other.getEol());
            this.setAdListPartnerId(other.getAdListPartnerId());
            this.setAdListParameters(other.getAdListParameters());
            this.setAdListSiteId(other.getAdListSiteId());
            this.setAdListPollTime(other.getAdListPollTime());
        } else {
            // For any other provider type, existing items are dropped and none of the provider's
            // items are copied; only ad values are taken, while nextListUrl, eol and ad size stay
            // unchanged. A null provider reaches this branch and throws NullPointerException at
            // listGetAdProperties.
            this.podcastItems.clear();

            final AdRequestProperties adProperties = provider.listGetAdProperties();
            this.setAdListPartnerId(adProperties.getPartnerId());
            this.setAdListParameters(adProperties.getAdParameters());
            this.setAdListSiteId(adProperties.getSiteId());
            // The poll time comes back as a number and is stored as its decimal string, so 30
            // becomes "30".
            this.setAdListPollTime(Long.toString(adProperties.getPollTime()));
        }
    }

    /**
     * Returns null on every call, so this provider never supplies a page name.
     */
    @Override
    public String listPageName() {
        return null;
    }
}
