package com.mirabex.tunekast3.models;

/**
 * Lyrics text for one song, plus the settings for the ad shown with it.
 */
public class Lyrics {
	
	/** The ad width. */
	private String adWidth;
	
	/** The ad height. */
	private String adHeight;
	
	/** The songId. */
	private String songId;
	
	/** The lyrics. */
	private String lyrics;
	
	/** The ad partner id. */
	private String adPartnerId;
	
	/** The ad site id. */
	private String adSiteId;	
	
	/** The ad parameters. */
	private String adParameters;
	
	/**
	 * getter with param adWidth.
	 *
	 * @return the ad width
	 */
	public String getAdWidth() {
		// Width and height are kept as the strings given; nothing here parses or checks them, so a
		// non-numeric value passes through.
		return adWidth;
	}

	/**
	 * setter with param adWidth.
	 *
	 * @param adWidth the new ad width
	 */
	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}

	/**
	 * getter with param adHeight.
	 *
	 * @return the ad height
	 */
	public String getAdHeight() {
		return adHeight;
	}

	/**
	 * setter with param adHeight.
	 *
	 * @param adHeight the new ad height
	 */
	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * getter with param songId.
	 *
	 * @return the song id
	 */
	public String getSongId() {
		// Null until setSongId is called; nothing here ties the lyrics text to this id.
		return songId;
	}

	/**
	 * getter with param lyrics.
	 *
	 * @return the lyrics text
	 */
	public String getLyrics() {
		return lyrics;
	}

	/**
	 * getter with param adPartnerId.
	 *
	 * @return the ad partner id
	 */
	public String getAdPartnerId() {
		return adPartnerId;
	}

	/**
	 * setter with param adPartnerId .
	 *
	 * @param adPartnerId the new ad partner id
	 */
	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}

	/**
	 * getter with param adSiteId.
	 *
	 * @return the ad site id
	 */
	public String getAdSiteId() {
		return adSiteId;
	}

	/**
	 * setter with param adSiteId.
	 *
	 * @param adSiteId the new ad site id
	 */
	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}

	/**
	 * getter with param adParameters.
	 *
	 * @return the ad parameters
	 */
	public String getAdParameters() {
		return adParameters;
	}

	/**
	 * setter with param adParameters.
	 *
	 * @param adParameters the new ad parameters
	 */
	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	/**
	 * setter with param songId.
	 *
	 * @param songId the new song id
	 */
	public void setSongId(String songId) {
		this.songId = songId;
	}

	/**
	 * setter with param lyrics.
	 *
	 * @param lyrics the new lyrics text
	 */
	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	

}
