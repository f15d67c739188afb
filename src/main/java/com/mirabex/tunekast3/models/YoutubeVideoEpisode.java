package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/** A video of a YouTube channel search result. */
public class YoutubeVideoEpisode implements Serializable, JsonStorable {
	/**
	 * Kept fixed so that instances serialized before a change to the fields can still be read
	 * back. Change it only when the stored form may no longer match.
	 */
	private static final long serialVersionUID = 3360671925481507269L;

	private String etag;
	private String videoId;
	private String kind;
	private String channelId;
	private String title;
	private String description;
	private String defaultThumbnailsUrl;

	/**
	 * Holds the raw JSON exactly as set. getJsonData does not use its context argument and returns
	 * this value, which is null until setJsonData is called.
	 */
	private String jsonData;
	/**
	 * False until setLoadComplete(true) is called.
	 */
	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultThumbnailsUrl() {
		return defaultThumbnailsUrl;
	}

	public void setDefaultThumbnailsUrl(String defaultThumbnailsUrl) {
		this.defaultThumbnailsUrl = defaultThumbnailsUrl;
	}
}
