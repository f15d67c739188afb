/*
 * Holds one podcast episode's fields and turns them into a JSON object for storage through the
 * JsonStorable methods. getJsonData calls getJson. If raw text was given to setJsonData, getJson
 * parses it and overwrites its line1 and audio_url keys with the current title and audio URL. If
 * no raw text is held, getGeneratedJson builds a fresh object from the fields. Identity for equals
 * and hashCode rests on the three id fields only.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Episode implements Serializable, JsonStorable {
	private static final long serialVersionUID = 5838391001824518848L;
	private String vpodcastEpisodeId;
	private String vpodcastId;
	private String id;
	private String episodeTitle;
	private String episodeDescription;
	private String audioUrl;
	private String duration;
	private String premiumId;
	private String searchIndex;
	private String nxtScrnUrl;
	/**
	 * Raw JSON text last passed to setJsonData; when it is null or empty, getJson builds the
	 * object from the fields instead.
	 */
	private String jsonData;
	/**
	 * Load flag read and written only through the JsonStorable methods; it starts false and
	 * nothing in this class changes it on its own.
	 */
	private boolean isLoadComplete; 

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isComplete) {
		this.isLoadComplete = isComplete;
	}

	@Override
	public String getJsonData(Context context) {
		JSONObject json = getJson();
		// Passes null on to the caller rather than throwing when getJson could not parse the
		// stored text.
		return json == null ? null : json.toString();
	}
	
    public JSONObject getJson() {
		JSONObject json = null;
    	if(TextUtils.isEmpty(jsonData)) {
    		//no stored json - generate it
    		json = getGeneratedJson();
    	} else {
    		//there is JsonData - create JSON object basing on it
    		try {
				// A parse failure leaves json null. A successful parse keeps every stored key but
				// replaces line1 and audio_url, so later setter changes to title and URL show up
				// in the output.
				json = new JSONObject(jsonData);
				json.put("line1", episodeTitle);
	    		json.put("audio_url", audioUrl);
			} catch (JSONException e) {
				LogFactory.get().e(Playlist.class, "fail to get Json", e);
			}
    	}
    	return json;
	}
    
    /**
     * Maps each field to its wire key, for example episodeTitle to line1 and episodeDescription to
     * line2. With org.json a null field leaves its key out rather than writing a JSON null.
     */
    public JSONObject getGeneratedJson() {
		//we don't have original json - generate it
		JSONObject json = new JSONObject();
		try {
			json.put("podcast_episode_id", getId());
			json.put("vpodcast_episode_id", getVpodcastEpisodeId());
			json.put("vpodcast_id", getVpodcastId());
			json.put("nxt_scrn_url", getNxtScrnUrl());
			json.put("line1", getEpisodeTitle());
			json.put("line2", getEpisodeDescription());
			json.put("audio_url", getAudioUrl());
			json.put("duration", getDuration());
			json.put("premium_id", getPremiumId());
			json.put("search_index", getSearchIndex());
    		json.put("audio_url", audioUrl);
			
		} catch (Exception e) {
			LogFactory.get().e(Playlist.class, "fail to generate Json", e);
		}
		return json;
	}
	
	@Override
	public void setJsonData(String json) {
		jsonData = json;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	public String getEpisodeDescription() {
		return episodeDescription;
	}

	public void setEpisodeDescription(String episodeDescription) {
		this.episodeDescription = episodeDescription;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getPremiumId() {
		return premiumId;
	}

	public void setPremiumId(String premiumId) {
		this.premiumId = premiumId;
	}

	public String getSearchIndex() {
		return searchIndex;
	}

	public void setSearchIndex(String searchIndex) {
		this.searchIndex = searchIndex;
	}

	public String getVpodcastEpisodeId() {
		return vpodcastEpisodeId;
	}

	public void setVpodcastEpisodeId(String vpodcastEpisodeId) {
		this.vpodcastEpisodeId = vpodcastEpisodeId;
	}

	public String getVpodcastId() {
		return vpodcastId;
	}

	public void setVpodcastId(String vpodcastId) {
		this.vpodcastId = vpodcastId;
	}

	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl) {
		this.nxtScrnUrl = nxtScrnUrl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines id, vpodcastEpisodeId and vpodcastId in that order with multiplier 31, a null
		// counting as 0. With all three null the result is 31*(31*(31*1+0)+0)+0 = 29791. It must
		// keep using the same fields as equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime
				* result
				+ ((vpodcastEpisodeId == null) ? 0 : vpodcastEpisodeId
						.hashCode());
		result = prime * result
				+ ((vpodcastId == null) ? 0 : vpodcastId.hashCode());
		return result;
	}

	/**
	 * Two episodes are equal when id, vpodcastEpisodeId and vpodcastId each match, a null matching
	 * only a null. An episode with the same ids but a different title still counts as equal. The
	 * getClass check keeps subclass instances from equalling a plain Episode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Episode other = (Episode) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (vpodcastEpisodeId == null) {
			if (other.vpodcastEpisodeId != null)
				return false;
		} else if (!vpodcastEpisodeId.equals(other.vpodcastEpisodeId))
			return false;
		if (vpodcastId == null) {
			if (other.vpodcastId != null)
				return false;
		} else if (!vpodcastId.equals(other.vpodcastId))
			return false;
		return true;
	}

	/**
	 * Labels the title and description line1 and line2, the same keys the JSON uses; jsonData and
	 * the load flag are left out.
	 */
	@Override
	public String toString() {
		return "Episode [vpodcastEpisodeId=" + vpodcastEpisodeId
				+ ", vpodcastId=" + vpodcastId + ", id=" + id + ", line1="
				+ episodeTitle + ", line2=" + episodeDescription
				+ ", audioUrl=" + audioUrl + ", duration=" + duration
				+ ", premiumId=" + premiumId + ", searchIndex=" + searchIndex 
				+ ", nxtScrnUrl=" + nxtScrnUrl + "]";
	}

}
