/*
 * Holds one weather answer; getDataType decides how it is shown from which fields are filled, and
 * hasError is judged on its own.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The weather service's answer: a list of report audios, or a lead and a forecast audio
 * (played with the pre-roll), or an error.
 */
public class WeatherMaster implements Serializable {
	private static final long serialVersionUID = -6651289084925803347L;

	private static final int DATA_TYPE_ITEMS = 0;
	private static final int DATA_TYPE_LEAD_AND_FORECAST = 1;
	private static final int DATA_TYPE_NONE = 2;

	private String leadAudioUrl;
	private String forecastAudioUrl;
	private String title;
	private String subtitle;
	private String error;
	/**
	 * Filled through getWeatherItems, which returns this list itself; its size alone decides
	 * DATA_TYPE_ITEMS.
	 */
	private List<WeatherItem> weatherItems = new ArrayList<WeatherItem>();

	/** 0: item list, 1: lead/forecast with preroll, 2: no weather. */
	public int getDataType() {
		// Items win over audio urls: with 2 items and a lead url set the result is 0, not 1; with
		// no items, either url being non-empty gives 1, and empty strings count as missing.
		if (weatherItems.size() > 0) {
			return DATA_TYPE_ITEMS;
		}
		if (!TextUtils.isEmpty(leadAudioUrl) || !TextUtils.isEmpty(forecastAudioUrl)) {
			return DATA_TYPE_LEAD_AND_FORECAST;
		}
		return DATA_TYPE_NONE;
	}

	/**
	 * Checked apart from getDataType: an error text can sit beside items or urls, and only an
	 * empty or null error counts as none.
	 */
	public boolean hasError() {
		return !TextUtils.isEmpty(error);
	}

	public int size() {
		return weatherItems.size();
	}

	public List<WeatherItem> getWeatherItems() {
		return weatherItems;
	}

	public String getLeadAudioUrl() {
		return leadAudioUrl;
	}

	public void setLeadAudioUrl(String leadAudioUrl) {
		this.leadAudioUrl = leadAudioUrl;
	}

	public String getForecastAudioUrl() {
		return forecastAudioUrl;
	}

	public void setForecastAudioUrl(String forecastAudioUrl) {
		this.forecastAudioUrl = forecastAudioUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
