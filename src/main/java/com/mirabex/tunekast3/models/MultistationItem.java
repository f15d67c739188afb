/*
 * Describes one row of a multi-station list: a radio station, a podcast or a divider. Station rows
 * fill the station, genre, place and icon fields. isPodcast treats any row with an empty station
 * id as a podcast, whose display data sits in the separate _podcast fields. The JsonStorable
 * methods only store and return raw JSON text and a load flag that callers set, with no parsing
 * here.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * The model of multistation item.
 */
public class MultistationItem implements Serializable, JsonStorable {
	
	private String stationId;
	private String displayStationName;
	private String stationName;
	private String genreNameSpa;
	private String genreName;
	private String city;
	private String state;
	private String icon;
	private String iconMd5;
	private String text1;
	private String text2;
	private String nxtSrnUrl;
	/**
	 * Raw JSON text kept as given; getJsonData returns it unchanged and ignores the context
	 * argument.
	 */
	private String jsonData;
	/**
	 * Stays false until a caller sets it through setLoadComplete.
	 */
	private boolean isLoadComplete = false;
	/**
	 * A divider row is marked only by this flag; nothing here requires its other fields to be
	 * filled.
	 */
	private boolean isDivider = false;
	
	//data for podcasts
	private String _podcastId;
	private String _podcastLine1;
	private String _podcastLine2;
	private String _podcastLine3;
	private String _podcastImgUrl;
	private String _podcastImgMd5;
	private String _podcastNextScreenUrl;
	
	public boolean isDivider() {
		return isDivider;
	}
	
	public void setDivider(boolean isDivider) {
		this.isDivider = isDivider;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getStationName() {
		return stationName;
	}
	
	/**
	 * Builds the address from city and state. With city "Austin" and state "TX" it returns
	 * "Austin, TX". With no state it returns just "Austin", and with neither it returns an empty
	 * string. The state check comes first, so any non-empty state selects the comma form, whatever
	 * city holds.
	 */
	public String getAddress() {
		if(!TextUtils.isEmpty(state))
			return city + ", " + state;
		else if (!TextUtils.isEmpty(city))
			return city;
		else
			return "";
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getGenreNameSpa() {
		return genreNameSpa;
	}

	/**
	 * Despite the parameter name, this stores into genreNameSpa. setGenreName below likewise
	 * stores its genreNameSpa parameter into genreName.
	 */
	public void setGenreNameSpa(String genreName) {
		this.genreNameSpa = genreName;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String genreNameSpa) {
		this.genreName = genreNameSpa;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String iconMd5) {
		this.iconMd5 = iconMd5;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	/**
	 * Kept apart from _podcastNextScreenUrl; the two are set independently and neither falls back
	 * to the other.
	 */
	public String getNxtSrnUrl() {
		return nxtSrnUrl;
	}

	public void setNxtSrnUrl(String nxtSrnUrl) {
		this.nxtSrnUrl = nxtSrnUrl;
	}
	
	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String json) {
		this.jsonData = json;
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isComplete) {
		this.isLoadComplete = isComplete;
	}

	/**
	 * Lists the station fields, the raw JSON and the load flag; the divider flag and all _podcast
	 * fields are not printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MultistationItem [stationId=");
		builder.append(stationId);
		builder.append(", displayStationName=");
		builder.append(displayStationName);
		builder.append(", stationName=");
		builder.append(stationName);
		builder.append(", genreNameSpa=");
		builder.append(genreNameSpa);
		builder.append(", genreName=");
		builder.append(genreName);
		builder.append(", city=");
		builder.append(city);
		builder.append(", state=");
		builder.append(state);
		builder.append(", icon=");
		builder.append(icon);
		builder.append(", iconMd5=");
		builder.append(iconMd5);
		builder.append(", text1=");
		builder.append(text1);
		builder.append(", text2=");
		builder.append(text2);
		builder.append(", nxtSrnUrl=");
		builder.append(nxtSrnUrl);
		builder.append(", jsonData=");
		builder.append(jsonData);
		builder.append(", isLoadComplete=");
		builder.append(isLoadComplete);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Decided only by the station id. A null or "" stationId gives true and "123" gives false. A
	 * divider row without a station id also reports true.
	 */
	public boolean isPodcast() {
		return TextUtils.isEmpty(stationId);
	}

	public String get_podcastId() {
		return _podcastId;
	}

	public void set_podcastId(String _podcastId) {
		this._podcastId = _podcastId;
	}

	public String get_podcastLine1() {
		return _podcastLine1;
	}

	public void set_podcastLine1(String _podcastLine1) {
		this._podcastLine1 = _podcastLine1;
	}

	public String get_podcastLine2() {
		return _podcastLine2;
	}

	public void set_podcastLine2(String _podcastLine2) {
		this._podcastLine2 = _podcastLine2;
	}

	public String get_podcastLine3() {
		return _podcastLine3;
	}

	public void set_podcastLine3(String _podcastLine3) {
		this._podcastLine3 = _podcastLine3;
	}

	public String get_podcastImgUrl() {
		return _podcastImgUrl;
	}

	public void set_podcastImgUrl(String _podcastImgUrl) {
		this._podcastImgUrl = _podcastImgUrl;
	}

	public String get_podcastImgMd5() {
		return _podcastImgMd5;
	}

	public void set_podcastImgMd5(String _podcastImgMd5) {
		this._podcastImgMd5 = _podcastImgMd5;
	}

	public String get_podcastNextScreenUrl() {
		return _podcastNextScreenUrl;
	}

	public void set_podcastNextScreenUrl(String _podcastNextScreenUrl) {
		this._podcastNextScreenUrl = _podcastNextScreenUrl;
	}
	
}
