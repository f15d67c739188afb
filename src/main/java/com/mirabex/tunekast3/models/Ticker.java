/*
 * Collects RSS items in the order addRssItem receives them, beside the received text and a
 * completion flag that the JsonStorable methods store and return unchanged.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** News ticker: the items of one or more RSS feeds. */
public class Ticker implements Serializable, JsonStorable {
	private static final long serialVersionUID = -7209152870353645118L;

	private List<RssItem> rssItems = new ArrayList<RssItem>();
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
	 * The context is ignored; the result is exactly what setJsonData stored, null before the first
	 * call.
	 */
	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void addRssItem(RssItem item) {
		rssItems.add(item);
	}
}
