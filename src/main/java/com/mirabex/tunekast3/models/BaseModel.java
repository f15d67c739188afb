/*
 * Base JSON-storable model that keeps a raw JSON string and a loaded flag exactly as they are set.
 * It also groups three standalone holders. AnalyticsEventSupport holds an event name. AdProperties
 * keeps ad settings as strings and can copy itself or convert to AdRequestProperties.
 * IterationLoadingItems holds one page of items together with the link to the next page and an end
 * marker.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseModel implements Serializable, JsonStorable{

	protected boolean loadComplete;

	/**
	 * Returned unchanged by getJsonData, whatever context is passed.
	 */
	protected String jsonData;
	
	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
		
	}
	
	@Override
	public boolean getLoadComplete() {
		return this.loadComplete;
	}  

	@Override
	public void setLoadComplete(boolean complete) {
		loadComplete = complete;
	}

	public static class AnalyticsEventSupport {

		protected String analyticsEventName;

		public AnalyticsEventSupport() {

		}

		public String getAnalyticsEventName() {
			return analyticsEventName;
		}

		public void setAnalyticsEventName(String analyticsEventName) {
			this.analyticsEventName = analyticsEventName;
		}

		/**
		 * TextUtils.isEmpty treats null as empty, so both an unset name and "" report unsupported.
		 */
		public boolean supported() {
			return !TextUtils.isEmpty(this.analyticsEventName);
		}

		@Override
		public String toString() {
			return "EventName='" + analyticsEventName + '\'';
		}
	}

	public static class AdProperties {

		/**
		 * All values are kept as strings; width, height and poll time are converted only in
		 * toAdRequestProperties.
		 */
		protected String adSiteId;
		protected String adPartnerId;
		protected String adParameters;
		protected String adPollTime;
		protected String adWidth;
		protected String adHeight;

		public String getAdSiteId() {
			return adSiteId;
		}

		public void setAdSiteId(String adSiteId) {
			this.adSiteId = adSiteId;
		}

		public String getAdPartnerId() {
			return adPartnerId;
		}

		public void setAdPartnerId(String adPartnerId) {
			this.adPartnerId = adPartnerId;
		}

		public String getAdParameters() {
			return adParameters;
		}

		/**
		 * Returns a new empty HashMap when adParameters is null or empty; otherwise it returns the
		 * map built by MirabexAppUtils.createMapFromAdParameters.
		 */
		public Map<String, Object> getAdParametersAsMap()
		{
			Map<String, Object> params = new HashMap<String, Object>();
			if (StringUtils.isNotEmpty(this.adParameters))
				params = MirabexAppUtils.createMapFromAdParameters(adParameters);

			return params;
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

		public String getAdPollTime() {
			return adPollTime;
		}

		public void setAdPollTime(String adPollTime) {
			this.adPollTime = adPollTime;
		}

		@Override
		public String toString() {
			return "AdProperties{" +
					"siteId='" + adSiteId + '\'' +
					", partnerId='" + adPartnerId + '\'' +
					", parameters='" + adParameters + '\'' +
					", pollTime='" + adPollTime + '\'' +
					", width='" + adWidth + '\'' +
					", height='" + adHeight + '\'' +
					'}';
		}

		/**
		 * A null argument leaves this object unchanged; otherwise all six fields are overwritten,
		 * including with nulls.
		 */
		public void copyFrom(AdProperties adProperties) {
			if (adProperties != null) {
				this.setAdSiteId(adProperties.getAdSiteId());
				this.setAdPartnerId(adProperties.getAdPartnerId());
				this.setAdParameters(adProperties.getAdParameters());
				this.setAdWidth(adProperties.getAdWidth());
				this.setAdHeight(adProperties.getAdHeight());
				this.setAdPollTime(adProperties.getAdPollTime());
			}
		}

		/**
		 * Site id, partner id and parameters are copied as they are, while height, width and poll
		 * time go through the FromString setters that convert the string values.
		 */
		public AdRequestProperties toAdRequestProperties() {
			AdRequestProperties adRequestProperties = new AdRequestProperties();

			adRequestProperties.setSiteId(this.getAdSiteId());
			adRequestProperties.setPartnerId(this.getAdPartnerId());
			adRequestProperties.setAdParameters(this.getAdParameters());
			adRequestProperties.setHeightFromString(this.getAdHeight());
			adRequestProperties.setWidthFromString(this.getAdWidth());
			adRequestProperties.setPollTimeFromString(this.getAdPollTime());

			return adRequestProperties;
		}
	}

	public static class IterationLoadingItems<T> {
		
		/**
		 * Starts empty; get and size call it directly, so it must not be set to null.
		 */
		protected ArrayList<T> items = new ArrayList<T>(); 
		protected String nextItemsUrl; 
		protected String eol;
		
		public IterationLoadingItems() {
			
		}
		
		public ArrayList<T> getItems() {
			return items;
		}
		
		public void setItems(ArrayList<T> items) {
			this.items = items;
		}
		
		public String getNextItemsUrl() {
			return nextItemsUrl;
		}
		
		public void setNextItemsUrl(String nextItemsUrl) {
			this.nextItemsUrl = nextItemsUrl;
		}
		
		public String getEol() {
			return eol;
		}
		
		public void setEol(String eol) {
			this.eol = eol;
		}
		
		/**
		 * Out-of-range indexes throw from ArrayList.get.
		 */
		public T get(int i) {
			return this.items.get(i);
		}
		
		public int size() {
			return this.items.size(); 
		}
		
		public boolean isEol() {
			// The page is last when there is no next URL or when eol is exactly "1". For example,
			// url "p2" with eol "0" gives false, url "p2" with eol "1" gives true, and a null url
			// gives true whatever eol holds.
			return TextUtils.isEmpty(nextItemsUrl) || (!TextUtils.isEmpty(eol) && "1".equals(eol));
		}
		
		public String toString() {
			return "LoadedItems{" +
					"items=" + items +
					", nextItemsUrl='" + nextItemsUrl + '\'' +
					", eol='" + eol + '\'' +
					'}';
		}
	}
}
