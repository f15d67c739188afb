/*
 * Holds one playlist page for a station, with its items stored two per PlaylistCell, so flat item
 * index i lives in cell i / 2, slot i % 2. addCells merges a later page into this one by packing
 * its items into free slots. removeLastCellItem, calculateTotal and getPlayListItemAtIndex all
 * rely on that same pairing. getJsonData enriches the JSON text inherited from BaseModel with the
 * url, station name and title.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist extends BaseModel {
	private static final long serialVersionUID = -4363023394449947818L;
	private String url;
	private String stationName;
	private String title;
	private String pageTitle;
	private AdProperties adImageProperties = new AdProperties();
	private AdProperties adListProperties = new AdProperties();
	private AnalyticsEventSupport analyticsEvent = new AnalyticsEventSupport();

	private IterationLoadingItems<PlaylistCell> cells = new IterationLoadingItems<PlaylistCell>();
	private String pageName;

	@Override
	public String getJsonData(Context context) {
		// If jsonData cannot be parsed as a JSON object, the error is logged and the stored text
		// is returned without the internal_ fields.
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
			json.put("internal_url", url);
			json.put("internal_stationName", stationName);
			json.put("internal_title", title);
		} catch (JSONException e) {
			LogFactory.get().e(Playlist.class, "fail to get json", e);
		}
		return json != null ? json.toString() : jsonData;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public AdProperties getAdImageProperties() {
		return adImageProperties;
	}

	public AdProperties getAdListProperties() {
		return adListProperties;
	}

	public IterationLoadingItems<PlaylistCell> getCells() {
		return cells;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public List<PlaylistCell> getPlaylistCells() {
		return cells.getItems();
	}

	public AnalyticsEventSupport getAnalyticsEvent() {
		return analyticsEvent;
	}

	/**
	 * Removes the newest item. With cells [A,B],[C,D] it clears D's slot, giving [A,B],[C]; a
	 * second call drops that whole cell, giving [A,B].
	 */
	public void removeLastCellItem() {
		if (getPlaylistCells().size() > 0) {
			PlaylistCell playlistCell = getPlaylistCells().get(
					getPlaylistCells().size() - 1);
			if (playlistCell.getSecondPlaylistItem() != null) {
				playlistCell.setSecondPlaylistItem(null);
			} else {
				getPlaylistCells().remove(getPlaylistCells().size() - 1);
			}
		}
	}

	/**
	 * Index 5 maps to cell 2, second slot. Returns null past the last cell or when the slot is
	 * empty, and addCells treats that null as the end of the source.
	 */
	public PlaylistItem getPlayListItemAtIndex(int index) {
		int cellPosition = index / 2;
		int itemPosition = index % 2;
		if (cellPosition < cells.size()) {
			PlaylistCell playlistCell = cells.get(cellPosition);
			if (itemPosition == 0) {
				return playlistCell.getFirstPlaylistItem();
			} else if (itemPosition == 1) {
				return playlistCell.getSecondPlaylistItem();
			}
		}
		return null;
	}

	/**
	 * With no existing cells, the source's cell objects are added as they are. Otherwise each
	 * source item is put into the last cell; when that cell is full, a new empty cell is appended
	 * and the same item is retried. Example: [A,B],[C,_] merged with [D,E],[F,_] gives
	 * [A,B],[C,D],[E,F].
	 */
	public synchronized void addCells(Playlist newCells) {
		if (newCells != null && newCells.getPlaylistCells() != null
				&& newCells.getPlaylistCells().size() > 0) {
			if (cells.size() > 0) {
				int index = 0;
				PlaylistItem newPlaylistItem = newCells
						.getPlayListItemAtIndex(index);
				while (newPlaylistItem != null) {
					boolean isItemPushed = cells
							.get(cells.size() - 1)
							.putItemInFirstEmptyCellIfItPossible(newPlaylistItem);
					if (isItemPushed) {
						index++;
						newPlaylistItem = newCells.getPlayListItemAtIndex(index);
					} else {
						cells.getItems().add(new PlaylistCell());
					}
				}
			} else {
				cells.getItems().addAll(newCells.getPlaylistCells());
			}
		}

	}

	/**
	 * Counts filled slots, so [A,B],[C,_] gives 3.
	 */
	public int calculateTotal() {
		int playlistCount = 0;
		for (PlaylistCell playlistCell : cells.getItems()) {
			if (playlistCell.getFirstPlaylistItem() != null) {
				++playlistCount;
			}
			if (playlistCell.getSecondPlaylistItem() != null) {
				++playlistCount;
			}
		}
		return playlistCount;
	}

	public void setPlaylistCells(ArrayList<PlaylistCell> cells) {
		this.cells.setItems(cells);
	}

	public void addPlaylistItem(PlaylistCell cell) {
		if (cell != null) {
			this.cells.getItems().add(cell);
		}
	}

	public void clearPlaylist() {
		cells.getItems().clear();
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public PlaylistCell getPlaylistCell(int i) {
		if (i >= 0 && i < cells.size()) {
			return cells.get(i);
		}
		return null;
	}

	@Override
	public String toString() {
		return "Playlist{" + "url='" + url + '\'' + ", stationName='"
				+ stationName + '\'' + ", title='" + title + '\''
				+ ", pageTitle='" + pageTitle + '\'' + ", adImageProperties="
				+ adImageProperties + ", adListProperties=" + adListProperties
				+ ", analyticsEvent=" + analyticsEvent + ", cells=" + cells
				+ ", pageName='" + pageName + '\'' + '}';
	}
}
