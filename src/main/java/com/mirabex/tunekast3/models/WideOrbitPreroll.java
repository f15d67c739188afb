/*
 * Holds one preroll video URL and an array of tracking URLs, with equality that ignores case in
 * the video URL but compares the tracking URLs exactly and in order.
 */
package com.mirabex.tunekast3.models;

import java.util.Arrays;

public class WideOrbitPreroll {
	private String videoUrl = "";
	private String[] tracingUrl;

	public String getVideoUrl() {
		return videoUrl;
	}

	public String[] getTracingUrl() {
		return tracingUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setTracingUrl(String[] tracingUrl) {
		this.tracingUrl = tracingUrl;
	}

	/**
	 * Joins the tracking URLs with a comma and space, so {"a", "b"} gives "a, b"; a null array
	 * yields an empty string, and null entries appear as the text null.
	 */
	private String getTracingUrlsString() {
		String result = "";
		boolean isFirst = true;
		if (tracingUrl == null)
			return result;
		for (String tracingUrlString : tracingUrl) {
			if (!isFirst)
				result += ", ";
			result += tracingUrlString;
			isFirst = false;
		}
		return result;
	}

	@Override
	public String toString() {
		return "WideOrbitPreroll [videoUrl=" + videoUrl + ", tracingUrl="
				+ "[" + getTracingUrlsString() + "]]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((videoUrl == null) ? 0 : videoUrl.hashCode());
		// Mixes in each tracking URL in array order, so the same URLs in a different order usually
		// hash differently; a null array adds nothing.
		if (tracingUrl != null)
		for (String tracingUrlString : tracingUrl) {
			result = prime * result
					+ ((tracingUrlString == null) ? 0 : tracingUrlString.hashCode());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WideOrbitPreroll other = (WideOrbitPreroll) obj;
		if (videoUrl == null) {
			if (other.videoUrl != null)
				return false;
		} else if (!videoUrl.equalsIgnoreCase(other.videoUrl))
			return false;
		if (!Arrays.equals(tracingUrl, other.tracingUrl))
			return false;
		
		return true;
	}
}
