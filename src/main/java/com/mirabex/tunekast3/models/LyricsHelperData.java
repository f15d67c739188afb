package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad settings stored as JSON under the keys adSiteId, adPartnerId, adParameters, adWidth and
 * adHeight.
 */
public class LyricsHelperData implements JsonStorable{
	
	/** The ad AdSiteId. */
	private String adSiteId;
	
	/** The ad PartnerId. */
	private String adPartnerId;
	
	/** The ad parameters. */
	private String adParameters;	
	
	/** The ad width. */
	private String adWidth;
	
	/** The ad height. */
	private String adHeight;

	@Override
	public String getJsonData(Context context) {
		JSONObject json = null;
		try {
			// The object exists before any put can throw, so the toString below never runs on
			// null. Null fields are dropped from the output by org.json.
			json = new JSONObject();
			json.put("adSiteId", adSiteId);
			json.put("adPartnerId", adPartnerId);
			json.put("adParameters", adParameters);
			json.put("adWidth", adWidth);
			json.put("adHeight", adHeight);
		} catch (JSONException e) {
			LogFactory.get().e(Playlist.class, "fail to get json", e);
		}
		return json.toString();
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
	 * getter with param adPartnerId.
	 *
	 * @return the ad partner id
	 */
	public String getAdPartnerId() {
		return adPartnerId;
	}

	/**
	 * setter with param adPartnerId.
	 *
	 * @param adPartnerId the new ad partner id
	 */
	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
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
	 * getter with param adWidth.
	 *
	 * @return the adWidth
	 */
	public String getAdWidth() {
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
	 * Always reports complete, and setJsonData ignores its input, so these values only go out as
	 * JSON and are never restored from it here.
	 */
	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean isComplete) {
	}

	@Override
	public void setJsonData(String json) {
	}

}
