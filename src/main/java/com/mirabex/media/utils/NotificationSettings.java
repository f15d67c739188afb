package com.mirabex.media.utils;

/**
 * What the player's notification shows: the title, text and icon the app gives through IMediaNotifications.
 */
public class NotificationSettings {
	private String title;
	private String text;
	private int icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
