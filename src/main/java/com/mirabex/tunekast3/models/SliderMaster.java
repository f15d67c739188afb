/*
 * Holds one slider as a plain data object: callers fill it through the setters and
 * addSliderMenuItem, and readers take the cells back as a list or by position. The header fields
 * are kept as the strings received, except pollingTime, an int that stays 0 until set. The
 * JsonStorable methods store and return the received text and a completion flag as given, with no
 * parsing or checks.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The slider of a podcast-app station (station type 3), from the profile's slider_url. */
public class SliderMaster implements Serializable, JsonStorable {
	private static final long serialVersionUID = -3146587224017396211L;

	private String sliderId;
	private String city;
	private String state;
	private String dateTime;
	private String sliderType;
	private String secondContent;
	private String viewType;
	private String pauseDuration;
	private String contOnInteract;
	private String pauseOnInteract;
	private String pollingUrl;
	private String itemsMD5;
	private int pollingTime;
	/**
	 * Cells in the order they were added; getSliderMasterItems hands out this same list, so
	 * changes made through it show here.
	 */
	private List<SliderMasterItem> sliderMasterItems = new ArrayList<SliderMasterItem>();

	private String jsonData;
	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/**
	 * The context is not used; the text set by setJsonData comes back unchanged, or null if none
	 * was set.
	 */
	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public List<SliderMasterItem> getSliderMasterItems() {
		return sliderMasterItems;
	}

	/**
	 * Out-of-range positions, negatives included, give null instead of an exception: with 3 cells,
	 * position 3 or -1 returns null.
	 */
	public SliderMasterItem getSliderMasterItem(int position) {
		if (position >= 0 && position < sliderMasterItems.size()) {
			return sliderMasterItems.get(position);
		}
		return null;
	}

	public void addSliderMenuItem(SliderMasterItem item) {
		sliderMasterItems.add(item);
	}

	public void setSliderId(String sliderId) {
		this.sliderId = sliderId;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setSliderType(String sliderType) {
		this.sliderType = sliderType;
	}

	public void setSecondContent(String secondContent) {
		this.secondContent = secondContent;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public void setPauseDuration(String pauseDuration) {
		this.pauseDuration = pauseDuration;
	}

	public void setContOnInteract(String contOnInteract) {
		this.contOnInteract = contOnInteract;
	}

	public void setPauseOnInteract(String pauseOnInteract) {
		this.pauseOnInteract = pauseOnInteract;
	}

	public void setPollingUrl(String pollingUrl) {
		this.pollingUrl = pollingUrl;
	}

	public void setItemsMD5(String itemsMD5) {
		this.itemsMD5 = itemsMD5;
	}

	public void setPollingTime(int pollingTime) {
		this.pollingTime = pollingTime;
	}
}
