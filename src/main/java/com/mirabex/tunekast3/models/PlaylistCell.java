/*
 * Holds a pair of playlist items that occupy one cell, reachable by slot index 0 or 1 or by the
 * named accessors. Playlist fills cells through putItemInFirstEmptyCellIfItPossible to keep the
 * pairs packed.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class PlaylistCell implements Serializable {

	private static final long serialVersionUID = 4306984631197856833L;
	private PlaylistItem firstPlaylistItem;
	private PlaylistItem secondPlaylistItem;

	public PlaylistItem getItem(int index) {
		switch (index) {
		case 0:
			return firstPlaylistItem;
		case 1:
			return secondPlaylistItem;
		default:
			return null;
		}
	}

	/**
	 * Indexes other than 0 and 1 are ignored without an error.
	 */
	public void setItem(int index, PlaylistItem item) {
		switch (index) {
		case 0:
			firstPlaylistItem = item;
			break;
		case 1:
			secondPlaylistItem = item;
		}
	}

	public PlaylistItem getFirstPlaylistItem() {
		return firstPlaylistItem;
	}

	public void setFirstPlaylistItem(PlaylistItem firstPlaylistItem) {
		this.firstPlaylistItem = firstPlaylistItem;
	}

	public PlaylistItem getSecondPlaylistItem() {
		return secondPlaylistItem;
	}

	public void setSecondPlaylistItem(PlaylistItem secondPlaylistItem) {
		this.secondPlaylistItem = secondPlaylistItem;
	}

	/**
	 * Fills the first free slot and returns true. Returns false and changes nothing for a null
	 * item or when both slots are already taken.
	 */
	public boolean putItemInFirstEmptyCellIfItPossible(PlaylistItem item) {
		boolean putItemSucceed = false;
		if (item != null) {
			if (firstPlaylistItem == null) {
				firstPlaylistItem = item;
				putItemSucceed = true;
			} else if (secondPlaylistItem == null) {
				secondPlaylistItem = item;
				putItemSucceed = true;
			}
		}
		return putItemSucceed;
	}

	@Override
	public String toString() {
		return "PlaylistCell [firstPlaylistItem=" + firstPlaylistItem + ", secondPlaylistItem=" + secondPlaylistItem + "]";
	}


}
