/*
 * Serializable holder of one scheduled show: ids, name, image, URL, start and end times, day of
 * week, an active flag and a view type, all kept as strings exactly as set. Only the show name,
 * times and day of week are read back through getters. Nothing here parses, checks or compares the
 * values.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/** One show of the station's schedule. */
public class ScheduleItem implements Serializable {
	private static final long serialVersionUID = -631757301862155203L;

	private String scheduleId;
	private String stationId;
	private String showName;
	private String imageFile;
	private String showURL;
	/**
	 * Start and end times are free strings; no format or order between them is checked here.
	 */
	private String startTime;
	private String endTime;
	private String lastEditedUserId;
	/**
	 * A string, not a number; its values are not checked here.
	 */
	private String dayOfWeek;
	/**
	 * Kept as a string rather than a boolean, so whatever text was set is stored unchanged.
	 */
	private String active;
	private String typeOfView;

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public void setShowURL(String showURL) {
		this.showURL = showURL;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setLastEditedUserId(String lastEditedUserId) {
		this.lastEditedUserId = lastEditedUserId;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public void setTypeOfView(String typeOfView) {
		this.typeOfView = typeOfView;
	}
}
