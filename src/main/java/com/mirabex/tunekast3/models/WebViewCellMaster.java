/*
 * Collects an ordered list of WebViewCellItem cells together with the raw JSON text they came from
 * and flags for load completion and refresh. getItem and size tolerate a null list and
 * out-of-range positions by returning null or 0, while addItem assumes the list is present.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class WebViewCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {
	private static final long serialVersionUID = -6472051976952944433L;
	private ArrayList<WebViewCellItem> items = new ArrayList<>();
	private String jsonData;
	private boolean isLoadComplete;
	private boolean needRefresh = false;
	
	@Override
	public String getJsonData(Context context) {
		// Returns the stored text as set; nothing is generated here, so it stays null until
		// setJsonData runs.
		return this.jsonData;
	}
	
	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	
	public ArrayList<WebViewCellItem> getItems() {
		return this.items;
	}

	public void setItems(ArrayList<WebViewCellItem> items) {
		this.items = items;
	}
	
	public int size() {
    	return items != null ? items.size() : 0;
    }
	
	public WebViewCellItem getItem(int position) {
    	if (items != null && position >= 0 && position < items.size()) {
    		return items.get(position);
    	}
    	return null;
    }
	
	public void addItem(WebViewCellItem item) {
		items.add(item);
	}

	@Override
	public boolean getLoadComplete() {
		  return isLoadComplete;
	}
	
	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	@Override
	public int hashCode() {
		// Hashes only the item list; the JSON text and both flags play no part.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// A pending refresh on either side makes the comparison false, even against this same
		// instance, so a comparison reports a difference whenever either model is flagged for
		// refresh.
		if (needRefresh) return false;
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WebViewCellMaster other = (WebViewCellMaster) obj;
		if (other.isNeedRefresh()) return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		return true;
	}

	private boolean isNeedRefresh() {
		return needRefresh;
	}
}
