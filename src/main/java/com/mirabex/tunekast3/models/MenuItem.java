/*
 * Holds one menu entry: its display and navigation settings as plain strings, plus ad settings and
 * an analytics event object it owns. The ad getters and setters forward to the embedded
 * BaseModel.AdProperties, so the item itself keeps no ad values in its own fields. isAd and
 * toSimpleString look at the name to decide whether an entry is an ad slot.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

public class MenuItem implements Serializable {
	/**
	 * Key strings exposed for code that reads or writes menu data; nothing in this class uses them
	 * itself.
	 */
	public static final String SRC_URL = "src_url";
	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	public static final String EXTENDED_DATA = "EXTENDED_DATA";
	public static final String NXT_SCRN_TITLE = "nxt_scrn_title";
    public static final String VIEW_TYPE = "view_type";
    public static final String ENABLED = "_enabled";
	private static final long serialVersionUID = -1348797788517235517L;

	private String appRefName;
	private String baseMenuPosition;
	private String srcUrl;
	private String enableUrl;
	private String viewType;
	private String viewScreen;
	private String enableMd5;
	private String nextScreenUrl;
	private String nextScreenTitle;
	private String name;
    /**
     * Created with the item and never replaced, since there is no setter. getAdProperties hands
     * out this same live object, so edits made through it show up in the forwarding ad getters.
     */
    private BaseModel.AdProperties adProperties = new BaseModel.AdProperties();
    /**
     * Also created with the item and never replaced; getEventName returns this same instance every
     * time.
     */
    private BaseModel.AnalyticsEventSupport eventName = new BaseModel.AnalyticsEventSupport();

	public String getAppRefName() {
		return appRefName;
	}

	public void setAppRefName(String appRefName) {
		this.appRefName = appRefName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getBaseMenuPosition() {
		return baseMenuPosition;
	}

	public void setBaseMenuPosition(String baseMenuPosition) {
		this.baseMenuPosition = baseMenuPosition;
	}

	public void setSrcUrl(String url) {
		srcUrl = url;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public String getEnableUrl() {
		return enableUrl;
	}

	public void setEnableUrl(String url) {
		enableUrl = url;
	}

    public String getEnableMd5() {
        return enableMd5;
    }

    public void setEnableMd5(String md5) {
        this.enableMd5 = md5;
    }

    public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewScreen() {
		return viewScreen;
	}

	public void setViewScreen(String viewScreen) {
		this.viewScreen = viewScreen;
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}	

	public boolean isAd() {
		// The comparison ignores case, so "Ad" and "AD" count as ads; a null or empty name gives
		// false.
		return !TextUtils.isEmpty(name) && "ad".equalsIgnoreCase(name);
	}

	public String getAdSiteId() {
		return adProperties.getAdSiteId();
	}

	public void setAdSiteId(String adSiteId) {
		adProperties.setAdSiteId(adSiteId);
	}

	public String getAdPartnerId() {
		return adProperties.getAdPartnerId();
	}

	public void setAdPartnerId(String adPartnerId) {
		adProperties.setAdPartnerId(adPartnerId);
	}

	public String getAdParameters() {
		return adProperties.getAdParameters();
	}

	public void setAdParameters(String adParameters) {
		adProperties.setAdParameters(adParameters);
	}

	public String getAdWidth() {
		return adProperties.getAdWidth();
	}

	public void setAdWidth(String adWidth) {
		adProperties.setAdWidth(adWidth);
	}

	public String getAdHeight() {
		return adProperties.getAdHeight();
	}

	public void setAdHeight(String adHeight) {
		adProperties.setAdHeight(adHeight);
	}

    public BaseModel.AdProperties getAdProperties() {
        return adProperties;
    }

    /**
     * The conversion of the parameter string into a map happens inside AdProperties; this method
     * only forwards the call.
     */
    public Map<String, Object> getAdParamatersMap() {
        return adProperties.getAdParametersAsMap();
    }

    public BaseModel.AnalyticsEventSupport getEventName() {
        return eventName;
    }

    public String toSimpleString(){
		// Picks the ad branch only for the exact lowercase "ad", unlike isAd. Because equals is
		// called on name, name must be non-null here. An ad entry prints height, width,
		// parameters, site id and partner id separated by spaces; any other entry prints its
		// navigation and view fields.
		if(name.equals("ad")){
			return name + " " + adProperties.getAdHeight() + " " + adProperties.getAdWidth() + " " + adProperties.getAdParameters() + " " + adProperties.getAdSiteId() + " " + adProperties.getAdPartnerId();
		}
		else{
            return name+" "+nextScreenTitle+" "+nextScreenTitle+" "+enableMd5+" "+enableUrl+" "+viewType+" "+viewScreen;
		}
	}
}
