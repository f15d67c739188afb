/*
 * Serializable holder of one playlist row: playlist and song ids, five text lines, cover art, a
 * next screen URL and a view type. Every field is a string with a plain getter and setter, null
 * until set, and nothing checks or links the values.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class PlaylistItem implements Serializable {
	/**
	 * Fixed, so serialized rows stay readable only while this value is left unchanged.
	 */
	private static final long serialVersionUID = 2815630477145532116L;

	private String playlistId;
	private String songId;
	/**
	 * The five lines are stored as given; nothing here enforces which are filled or in what order.
	 */
	private String line1;
	private String line2;
	private String line3;
	private String line4;
	private String line5;
	private String coverArt;
	private String nextScreenUrl;
	private String viewType;

	public String getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine4() {
		return line4;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public String getLine5() {
		return line5;
	}

	public void setLine5(String line5) {
		this.line5 = line5;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public void setCoverArt(String coverArt) {
		this.coverArt = coverArt;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
}
