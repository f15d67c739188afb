/*
 * Holds one weather report audio as plain values: an int audio state that stays 0 until set, the
 * audio type and url, and the ad site, partner and parameter strings for the ad beside it. Callers
 * set and read them with no checks, so any string may be null.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/** One weather report audio, with the ad shown beside it. */
public class WeatherItem implements Serializable {
	private static final long serialVersionUID = 2309837751006620547L;

	private int audioState;
	private String audioType;
	private String audioUrl;
	private String adSiteId;
	private String adPartnerId;
	private String adParameters;

	public int getAudioState() {
		return audioState;
	}

	public void setAudioState(int audioState) {
		this.audioState = audioState;
	}

	public String getAudioType() {
		return audioType;
	}

	public void setAudioType(String audioType) {
		this.audioType = audioType;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}

	public String getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}
}
