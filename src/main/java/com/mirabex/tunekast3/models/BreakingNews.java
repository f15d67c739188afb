/*
 * Breaking-news container with a refresh interval, raw JSON and a list of items. The item
 * accessors are synchronized on the instance, so adds, clears and reads through them do not
 * interleave. getItems returns the live list, though, so iterating it outside a block synchronized
 * on this object is not covered by that lock.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class BreakingNews implements Serializable, JsonStorable{
	private String jsonData;
	private boolean isLoadComplete;
	private volatile ArrayList<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();
	private int Interval; 

	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	public void setLoadComplete(boolean isComplete) {
		this.isLoadComplete = isComplete;
		
	}
	
	public String getJsonData(Context context) {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public int getInterval() {
		return Interval;
	}

	public void setInterval(int interval) {
		Interval = interval;
	}


	public synchronized ArrayList<BreakingNewsItem> getItems() {
		return items;
	}

	public synchronized void addItem(BreakingNewsItem item) {
		items.add(item);
	}
	
	public synchronized void clearItems() {
		this.items.clear();
	}

	public synchronized int itemsCount() {
		return this.items.size();
	}

	/**
	 * Returns null rather than throwing for an out-of-range index; for example, n equal to the
	 * size gives null.
	 */
	public synchronized BreakingNewsItem itemAt(int n) {
		if(n < 0 || n >= this.items.size()) {
			return null;
		}
		return this.items.get(n);
	}

	@Override
	public String toString() {
		return "BreakingNews [items=" + items + ", Interval=" + Interval + "]";
	}
}
