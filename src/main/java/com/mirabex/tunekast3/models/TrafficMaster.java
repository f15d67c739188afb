/*
 * Holds the traffic page: title, city, ad list settings, a play-all url, page name, legend entries
 * and the list of reports. Lookups by position or id read the live list. getJsonData builds the
 * stored text anew from the current fields through TrafficMasterParser.generate, so a reordered
 * list is what gets stored; the text given to setJsonData serves only as a fallback.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.TrafficMasterParser;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The traffic service's data: legend and reports, which the traffic screen lets the user reorder. */
public class TrafficMaster implements Serializable, JsonStorable {
	private static final long serialVersionUID = -5532390471238823709L;

	private String pageTitle;
	private String city;
	private String adListSiteId;
	private String adListPartnerId;
	private String adListParameters;
	private int adListWidth;
	private int adListHeight;
	private String playAllUrl;
	private String pageName;
	/**
	 * getLegendItems and getItems return these lists themselves, and setLegendItems and setItems
	 * replace them by reference, so a list passed in or handed out is shared with the caller.
	 */
	private ArrayList<TrafficLegendItem> legendItems = new ArrayList<TrafficLegendItem>();
	private ArrayList<TrafficItem> items = new ArrayList<TrafficItem>();

	private String jsonData;
	// made only by the parser from received data, or by code that fills it: complete from the start
	private boolean isLoadComplete = true;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/** The stored form follows the current fields (and the order of the items). */
	@Override
	public String getJsonData(Context context) {
		// A new parser is made per call; when generate returns null, the text last passed to
		// setJsonData is returned instead, which may itself be null.
		JSONObject json = new TrafficMasterParser().generate(this);
		return json != null ? json.toString() : jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	/**
	 * Static: works on any list passed in, not only this object's. A null list gives false; a null
	 * id matches a report whose id is null, because TextUtils.equals treats two nulls as equal.
	 */
	public static boolean hasItemWithId(List<TrafficItem> items, String id) {
		if (items != null) {
			for (TrafficItem item : items) {
				if (TextUtils.equals(id, item.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Positions outside 0 to size - 1 give null, so callers must handle null rather than catch an
	 * exception.
	 */
	public TrafficItem getTrafficItem(int position) {
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	/**
	 * Returns the first report with a matching id; when ids repeat, later ones are never found
	 * this way, and no match gives null.
	 */
	public TrafficItem getTrafficItem(String id) {
		for (TrafficItem item : items) {
			if (TextUtils.equals(id, item.getId())) {
				return item;
			}
		}
		return null;
	}

	/** The url of the reports to play one after another. */
	public String generatePlayAllUrl() {
		// Nothing is generated: the stored playAllUrl comes back as set, the same value
		// getPlayAllUrl() returns.
		return playAllUrl;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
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

	public int getAdListWidth() {
		return adListWidth;
	}

	public void setAdListWidth(int adListWidth) {
		this.adListWidth = adListWidth;
	}

	public int getAdListHeight() {
		return adListHeight;
	}

	public void setAdListHeight(int adListHeight) {
		this.adListHeight = adListHeight;
	}

	public String getPlayAllUrl() {
		return playAllUrl;
	}

	public void setPlayAllUrl(String playAllUrl) {
		this.playAllUrl = playAllUrl;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public ArrayList<TrafficLegendItem> getLegendItems() {
		return legendItems;
	}

	public void setLegendItems(ArrayList<TrafficLegendItem> legendItems) {
		this.legendItems = legendItems;
	}

	public ArrayList<TrafficItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<TrafficItem> items) {
		this.items = items;
	}
}
