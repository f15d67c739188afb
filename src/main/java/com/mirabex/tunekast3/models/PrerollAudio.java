/*
 * Models one pre-roll audio entry: its id, URL, checksum, interval and a list of tracking URLs. It
 * can produce a JSON form of itself, which getJsonData builds on first use and caches as a string.
 * The tracking helpers tolerate a null list and out-of-range indexes instead of throwing.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollAudio implements Serializable, JsonStorable {

	private static final long serialVersionUID = -2934115384522013463L;
	private String audioId;
	private String audioUrl;
	private String audioMd5;
	/**
	 * Starts as an empty list, but setAudioTrackingUrls can replace it with any list, including
	 * null.
	 */
	private List<String> audioTrackingUrls = new ArrayList<String>();
	private long audioInterval;
	private String jsonData;
	private boolean isLoadComplete;
	
	/**
	 * @return audioId
	 */
	public String getAudioId() {
		return audioId;
	}
	/**
	 * @param audioId 
     */
	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}
	
	/**
	 * @return audioUrl
	 */
	public String getAudioUrl() {
		return audioUrl;
	}
	/**
	 * @param audioUrl 
     */
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	
	/**
	 * @return audioMd5
	 */
	public String getAudioMd5() {
		return audioMd5;
	}
	/**
	 * @param audioMd5 
     */
	public void setAudioMd5(String audioMd5) {
		this.audioMd5 = audioMd5;
	}
	
	/**
	 * @return audioTrackingUrls
	 */
	public List<String> getAudioTrackingUrls() {
		return audioTrackingUrls;
	}
	/**
	 * @param audioTrackingUrls
     */
	public void setAudioTrackingUrls(List<String> audioTrackingUrls) {
		this.audioTrackingUrls = audioTrackingUrls;
	}
	
	public void addTrackingUrl(String trackingUrl) {
		// With a null list the URL is silently dropped rather than creating a new list.
		if (audioTrackingUrls != null) audioTrackingUrls.add(trackingUrl);
	}
	
	/**
	 * @return tracking url at the given index, or an empty string if there is none
	 */
	public String getTrackingUrl(int i) {
		// Unlike getFirstNotEmptyTrackingUrl, this returns an empty string, not null, when the
		// index is negative, past the end, or the list is null.
		String result = "";
		if (audioTrackingUrls != null) {
			if (i >= 0 && i < audioTrackingUrls.size()) {
				result = audioTrackingUrls.get(i);
			}
		}
		
		return result;
	}
	
	public String getFirstNotEmptyTrackingUrl() {
        // Skips null and empty entries. For a list of an empty string followed by a URL, it
        // returns that URL, and it returns null if no entry qualifies.
        String result = null;
        if (audioTrackingUrls != null && audioTrackingUrls.size() > 0) {
        	for (String sTmp : audioTrackingUrls) {
        		if (!TextUtils.isEmpty(sTmp)) {
        			result = sTmp;
        			break;
        		}
        	}
        }
        
        return result;
    }
	
	/**
	 * @return audioInterval
	 */
	public long getAudioInterval() {
		return audioInterval;
	}
	/**
	 * @param audioInterval 
     */
	public void setAudioInterval(long audioInterval) {
		this.audioInterval = audioInterval;
	}
	
	public String getJsonData(Context ctx) {
        // The JSON string is built from the fields only when none is cached, so later field
        // changes do not show up until setJsonData clears or replaces it.
        if (TextUtils.isEmpty(jsonData)) {
			JSONObject json = getJsonObject();
			jsonData = json.toString();
		}
        return jsonData;
    }
	
	public boolean getLoadComplete() {
        return isLoadComplete;
    }
    
    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
	
    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }
    
	@Override
	public String toString() {
		return "PrerollAudio [audioId=" + audioId + ", audioUrl=" + audioUrl
				+ ", audioMd5=" + audioMd5 + ", audioTrackingUrls="
				+ audioTrackingUrls + ", audioInterval=" + audioInterval + "]";
	}
	
	public JSONObject getJsonObject() {

        JSONObject json = new JSONObject();
        try {
            json.put("pre_roll_audio_id"       , getAudioId());
            json.put("pre_roll_audio_url"      , getAudioUrl());
            json.put("pre_roll_audio_md5"      , getAudioMd5());
            json.put("pre_roll_audio_interval" , getAudioInterval());
            final JSONArray audioTrackingArr = new JSONArray();
			for (String sTmp : audioTrackingUrls) {
				audioTrackingArr.put(sTmp);
			}
			
			json.put("pre_roll_audio_tracking", audioTrackingArr);
        } catch (JSONException e) {
            LogFactory.get().e(PrerollAudio.class, "Fail to generate json data", e);
        }

        return json;
    }

}
