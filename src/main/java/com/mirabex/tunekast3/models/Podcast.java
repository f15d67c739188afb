/*
 * Holds one page of podcast items together with list and interstitial ad settings kept as raw
 * strings, and serves it to PodcastActivity through the PodcastListItemProvider methods. isEol
 * decides from nextListUrl and the eol flag whether more pages remain. listGetAdProperties turns
 * the list ad strings into an AdRequestProperties, and listCopy merges another provider's data
 * into this object. The JSON text is stored and returned exactly as given.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Podcast implements Serializable, JsonStorable, PodcastActivity.PodcastListItemProvider {
	private static final long serialVersionUID = 5504053100898586133L;

	public static final String IS_VIDEO = "isVideo";

	private String adListSiteId;
	private String adListPartnerId;
	private String adListParameters;
	private String adListWidth;
	private String adListHeight;
	private String adListPollTime;

	private String adInterstitialImageSiteId;
	private String adInterstitialImagePartnerId;
	private String adInterstitialImageParameters;
	private String adInterstitialImageWidth;
	private String adInterstitialImageHeight;

	/**
	 * listGetItems hands out this same list, so changes made through it change this object.
	 */
	private List<PodcastItem> podcastItems = new ArrayList<PodcastItem>();
	private String nextListUrl;
	private String pageName;
	private String eol;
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

	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public String getEol() {
		return eol;
	}

	/**
	 * Paging is over whenever nextListUrl is null or empty, whatever eol says. With a next URL
	 * present, it is over only when eol is exactly "1"; "0", null or anything else means another
	 * page can be loaded.
	 */
	public boolean isEol() {
		boolean isEol = true;
		if (!TextUtils.isEmpty(nextListUrl)) {
			if (!TextUtils.isEmpty(eol) && "1".equals(eol)) {
				isEol = true;
			} else {
				isEol = false;
			}
		}
		return isEol;
	}

	public void setEol(String eol) {
		this.eol = eol;
	}

	public String getAdListSiteId() {
		return adListSiteId;
	}

	public void setAdListSiteId(String adListSiteId) {
		this.adListSiteId = adListSiteId;
	}

	public String getAdListPartnerId() {
		return adListPartnerId;
	}

	public void setAdListPartnerId(String adListPartnerId) {
		this.adListPartnerId = adListPartnerId;
	}

	public String getAdListParameters() {
		return adListParameters;
	}

	public void setAdListParameters(String adListParameters) {
		this.adListParameters = adListParameters;
	}

	public String getAdListWidth() {
		return adListWidth;
	}

	public void setAdListWidth(String adListWidth) {
		this.adListWidth = adListWidth;
	}

	public String getAdListHeight() {
		return adListHeight;
	}

	public void setAdListHeight(String adListHeight) {
		this.adListHeight = adListHeight;
	}

	public String getAdListPollTime() {
		return adListPollTime;
	}

	public void setAdListPollTime(String adListPollTime) {
		this.adListPollTime = adListPollTime;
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

	public List<PodcastItem> getPodcastItems() {
		return podcastItems;
	}

	/**
	 * Returns 0 rather than failing if the list is null.
	 */
	public int getSize() {
		if (podcastItems != null) {
			return podcastItems.size();
		} else {
			return 0;
		}
	}

	public String getNextListUrl() {
		return nextListUrl;
	}

	public void setNextListUrl(String nextListUrl) {
		this.nextListUrl = nextListUrl;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * The item is not checked, so null entries can be added.
	 */
	public void addPodcastItem(PodcastItem podcastItem) {
		if (podcastItems != null) {
			podcastItems.add(podcastItem);
		}
	}

	/**
	 * Returns null for an index outside the list instead of throwing.
	 */
	public PodcastItem getPodcastItem(int i) {
		if (podcastItems != null && i >= 0 && i < podcastItems.size()) {
			return podcastItems.get(i);
		} else {
			return null;
		}
	}

	public void clearPodcasts() {
		if (podcastItems != null) {
			podcastItems.clear();
		}
	}

	@Override
	public String toString() {
		return "Podcast [ adListSiteId=" + adListSiteId + ", adListPartnerId=" + adListPartnerId + ", adListParameters=" + adListParameters
				+ ", adListWidth=" + adListWidth + ", adListHeight=" + adListHeight + ", adListPollTime=" + adListPollTime + ", adInterstitialImageSiteId="
				+ adInterstitialImageSiteId + ", adInterstitialImagePartnerId=" + adInterstitialImagePartnerId + ", adInterstitialImageParameters="
				+ adInterstitialImageParameters + ", adInterstitialImageWidth=" + adInterstitialImageWidth + ", adInterstitialImageHeight="
				+ adInterstitialImageHeight + ", podcastItems=" + podcastItems.size() + "]";
	}

	// PodcastListItemProvider implementation
	@Override
	public List<? extends PodcastActivity.PodcastListItem> listGetItems() {
		// Returns the live list, not a copy.
		return podcastItems;
	}

	@Override
	public boolean listIsEol() {
		return this.isEol();
	}

	@Override
	public String listGetNextListUrl() {
		return this.getNextListUrl();
	}

	/**
	 * Builds a new AdRequestProperties on every call, from the list ad fields only. Height, width
	 * and poll time are handed over as strings to the set...FromString methods for conversion. The
	 * interstitial fields play no part here.
	 */
	@Override
	public AdRequestProperties listGetAdProperties() {
		AdRequestProperties adListProperties = new AdRequestProperties();
		adListProperties.setPartnerId(this.getAdListPartnerId());
		adListProperties.setSiteId(this.getAdListSiteId());
		adListProperties.setAdParameters(this.getAdListParameters());
		adListProperties.setHeightFromString(this.getAdListHeight());
		adListProperties.setWidthFromString(this.getAdListWidth());
		adListProperties.setPollTimeFromString(this.getAdListPollTime());

		return adListProperties;
	}

	/**
	 * Merges src into this object. When src is a Podcast, its items are appended after the current
	 * ones, and its next URL, eol flag and list ad partner, parameters, site and poll time replace
	 * this object's values; ad width, height and page name are kept. For any other provider, the
	 * items are cleared and only those four ad values are taken, while nextListUrl and eol stay as
	 * they were.
	 */
	@Override
	public void listCopy(PodcastActivity.PodcastListItemProvider src) {
		if (src instanceof Podcast) {
			Podcast srcPodcast = (Podcast) src;
			// Appending rather than replacing lets this object accumulate every page copied into
			// it.
			podcastItems.addAll(srcPodcast.getPodcastItems());
			this.setNextListUrl(srcPodcast.getNextListUrl());
			this.setEol(srcPodcast.getEol());
			this.setAdListPartnerId(srcPodcast.getAdListPartnerId());
			this.setAdListParameters(srcPodcast.getAdListParameters());
			this.setAdListSiteId(srcPodcast.getAdListSiteId());
			this.setAdListPollTime(srcPodcast.getAdListPollTime());
		} else {
			podcastItems.clear();
			AdRequestProperties adSrcProperties = src.listGetAdProperties();
			this.setAdListPartnerId(adSrcProperties.getPartnerId());
			this.setAdListParameters(adSrcProperties.getAdParameters());
			this.setAdListSiteId(adSrcProperties.getSiteId());
			// The numeric poll time is turned back into the string form that adListPollTime keeps.
			this.setAdListPollTime(Long.toString(adSrcProperties.getPollTime()));
		}
	}

	@Override
	public String listPageName() {
		return this.getPageName();
	}

}
