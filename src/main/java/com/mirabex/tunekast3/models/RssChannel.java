/*
 * Serializable feed channel: channel and image texts set once, a mutable item list and the
 * needRefresh flag of MetadataDrivenModel. Equality and hash look only at the items, and a set
 * needRefresh flag makes a channel unequal to everything.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;

import java.io.Serializable;
import java.util.ArrayList;

public class RssChannel implements Serializable, MetadataDrivenModel {
	private static final long serialVersionUID = 8461230998516407245L;

	private String channelTitle;
	private String channelLink;
	private String imageTitle;
	private String imageUrl;
	private ArrayList<RssItem> items = new ArrayList<RssItem>();
	private boolean needRefresh;

	/**
	 * Returns the live list, so callers' changes alter this channel and its equality.
	 */
	public ArrayList<RssItem> getItems() {
		return items;
	}

	public RssItem getItem(int position) {
		// Out of range gives null rather than an exception: with three items, -1 and 3 both return
		// null.
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public void setChannelLink(String channelLink) {
		this.channelLink = channelLink;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	@Override
	public int hashCode() {
		// Titles, link and image are left out, matching equals, which compares only items.
		return 31 + ((items == null) ? 0 : items.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// Checked before the identity test, so a flagged channel is unequal even to itself and any
		// comparison treats it as changed.
		if (needRefresh) return false;
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RssChannel other = (RssChannel) obj;
		if (other.needRefresh) return false;
		return items == null ? other.items == null : items.equals(other.items);
	}
}
