/*
 * Holds one legend entry as values set by callers: an image url with its md5, an int road
 * condition that is 0 until set, and a title. No checks are made, so any string may be null.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/** A line of the traffic legend: the image for one road condition and its title. */
public class TrafficLegendItem implements Serializable {
	private static final long serialVersionUID = -8004957720391386022L;

	private String imgUrl;
	private String imgMd5;
	private int roadCondition;
	private String title;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public int getRoadCondition() {
		return roadCondition;
	}

	public void setRoadCondition(int roadCondition) {
		this.roadCondition = roadCondition;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
