/*
 * Holds one traffic report as plain values set by callers, with hasSameId as its only logic:
 * reports are matched by id, the same rule TrafficMaster uses to find them in its list.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;

/** A traffic report: its texts, images, road condition and audio. */
public class TrafficItem implements Serializable {
	private static final long serialVersionUID = 1843025077920263410L;

	private String id;
	private String line1;
	private String line2;
	private String imageUrl;
	private String imageMd5;
	/**
	 * An int, so 0 until set; TrafficLegendItem keeps the same kind of int for each legend entry.
	 */
	private int roadCondition;
	private String roadConditionImageUrl;
	private String roadConditionImageMd5;
	private String audioUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageMd5() {
		return imageMd5;
	}

	public void setImageMd5(String imageMd5) {
		this.imageMd5 = imageMd5;
	}

	public int getRoadCondition() {
		return roadCondition;
	}

	public void setRoadCondition(int roadCondition) {
		this.roadCondition = roadCondition;
	}

	public String getRoadConditionImageUrl() {
		return roadConditionImageUrl;
	}

	public void setRoadConditionImageUrl(String roadConditionImageUrl) {
		this.roadConditionImageUrl = roadConditionImageUrl;
	}

	public String getRoadConditionImageMd5() {
		return roadConditionImageMd5;
	}

	public void setRoadConditionImageMd5(String roadConditionImageMd5) {
		this.roadConditionImageMd5 = roadConditionImageMd5;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	/**
	 * A null other gives false, while TextUtils.equals makes two null ids equal, so two reports
	 * without ids count as the same. Example: ids "12" and "12" match, "12" and null do not.
	 */
	public boolean hasSameId(TrafficItem other) {
		return other != null && TextUtils.equals(id, other.getId());
	}
}
