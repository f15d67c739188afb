/*
 * Holds one page's settings (id, name, banner and video ad parameters, an items md5) along with
 * its page items, plus the raw JSON text and the load-complete flag that JsonStorable requires.
 * getJsonData returns the stored text unchanged and ignores the context, and the flag only changes
 * through setLoadComplete. The alignment and auto-scroll constants are not read within this class.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageMaster implements Serializable, JsonStorable {
	
	/**
	 * String values for text alignment.
	 */
	public static final String TEXT_ALIGN_LEFT = "left";
	public static final String TEXT_ALIGN_RIGHT = "right";
	public static final String TEXT_ALIGN_CENTER = "center";
	
	/**
	 * Integer layout alignment codes, with 0 meaning unknown.
	 */
	public static final int LAYOUT_ALIGN_UNKNOWN = 0;
	public static final int LAYOUT_ALIGN_LEFT = 1;
	public static final int LAYOUT_ALIGN_CENTER = 2;
	public static final int LAYOUT_ALIGN_RIGHT = 3;
	public static final int AUTO_SCROLL_PERIOD = 5000;
	
	private static final long serialVersionUID = 4829385779373097415L;
	
	private String pageId;
	private String pageName;
	private String adSiteId;
	private String adPartnerId;
	private String adParamaters;
	private String adWidth;
	private String adHeight;
	private String adVideoSiteId;
	private String adVideoPartnerId;
	private String adVideoParameters;
	/**
	 * Defaults to 2 until setAdVideoLibType is called.
	 */
	private int adVideoLibType = 2;
	private int adPoll;
	private String itemsMd5;
    /**
     * False until setLoadComplete(true) is called.
     */
    private boolean isLoadComplete;
    
    /**
     * Starts empty; addPageItem appends in call order, and getPageItems returns this same list.
     */
    private List<PageMasterItem> pageItems = new ArrayList<PageMasterItem>();
    
    /**
     * Returned as-is by getJsonData, and null until setJsonData is called.
     */
    private String jsonData;
    
	
	public String getPageId() {
		return pageId;
	}
	
	public List<PageMasterItem> getPageItems() {
		return pageItems;
	}
	
	public void addPageItem( PageMasterItem pageItem ) 
	{
		pageItems.add( pageItem );
	}
	
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	public String getPageName() {
		return pageName;
	}
	
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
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
	
	public String getAdParamaters() {
		return adParamaters;
	}
	
	public void setAdParamaters(String adParamaters) {
		this.adParamaters = adParamaters;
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
	
	public int getAdPoll() {
		return adPoll;
	}
	
	public void setAdPoll(int adPoll) {
		this.adPoll = adPoll;
	}

    public String getItemsMd5() {
        return itemsMd5;
    }

    public void setItemsMd5(String itemsMd5) {
        this.itemsMd5 = itemsMd5;
    }
	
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
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean value) {
        isLoadComplete = value;
    }

    /**
     * Leaves out the video ad fields, the items md5 and the load flag, and labels the partner id
     * as "adParthnerId".
     */
    @Override
	public String toString() {
		return "PageMaster [pageId=" + pageId + ", pageName=" + pageName
				+ ", adSiteId=" + adSiteId + ", adParthnerId=" + adPartnerId
				+ ", adParamaters=" + adParamaters + ", adWidth=" + adWidth
				+ ", adHeight=" + adHeight + ", adPoll=" + adPoll
				+ ", pageItems=" + pageItems + "]";
	}
	
	public String getAdVideoParameters() {
		return adVideoParameters;
	}
	public void setAdVideoParameters(String videoParameters) {
		this.adVideoParameters = videoParameters;
	}
	public String getAdVideoPartnerId() {
		return adVideoPartnerId;
	}
	public void setAdVideoPartnerId(String videoParthnerId) {
		this.adVideoPartnerId = videoParthnerId;
	}
	public int getAdVideoLibType() {
		return adVideoLibType;
	}
	public void setAdVideoLibType(int videoLibType) {
		this.adVideoLibType = videoLibType;
	}
	public String getAdVideoSiteId() {
		return adVideoSiteId;
	}
	public void setAdVideoSiteId(String videoSiteId) {
		this.adVideoSiteId = videoSiteId;
	}
}
