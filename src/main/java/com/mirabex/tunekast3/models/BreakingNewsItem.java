/*
 * One breaking-news entry: lines of text plus audio and image references and a time string.
 * getJsonData writes these under snake_case keys. setJsonData ignores its input, and
 * getLoadComplete always returns true.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakingNewsItem implements Serializable, JsonStorable{
	private ArrayList<String> lines = new ArrayList<String>(); 
	
	/**
	 * These default to "" so an unset field is written as an empty string. If a setter stores
	 * null, org.json's put drops the key instead.
	 */
	private String audioId = ""; 
	private String audioUrl = ""; 
	private String imageUrl = ""; 
	private String imageMd5 = ""; 
	private String time = "";
	
	public String getAudioId() {
		return audioId;
	}
	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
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
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Returns the live list, so changes to it are seen by getLinesAsString and getJsonData.
	 */
	public ArrayList<String> getLines() {
		return lines;
	}

	public String getLinesAsString() {
		return getLinesAsString(0);
	}

	/**
	 * Joins the lines from offset onward with '\n', always ending with the last line and no
	 * trailing newline. For lines [a, b, c], offset 1 gives "b\nc". Offset 2 or any larger offset
	 * gives just "c". An empty list gives "", and a negative offset gives null.
	 */
	public String getLinesAsString(int offset){
		String returnValue = null;
		if(offset >= 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for(int i = offset; i < this.lines.size()-1; i++){
				stringBuilder.append(this.lines.get(i)).append('\n');
			}
			if(this.lines.size() > 0) {
				stringBuilder.append(this.lines.get(this.lines.size()-1));
			}
			returnValue = stringBuilder.toString();
		}
		return returnValue;
	}

	public void addLine(String line) {
		this.lines.add(line);
	}

	public void clearLines() {
		this.lines.clear();
	}

	@Override
	public String toString() {
		return "BreakingNewsItem [lines=" + lines + ", audioUrl=" + audioUrl
				+ ", imageUrl=" + imageUrl + "]";
	}
	
	@Override
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("audio_id", audioId);
			json.put("audio_url", audioUrl);
			json.put("image_url", imageUrl);
			json.put("image_md5", imageMd5);
			json.put("time", time);
			// When there are no lines the "lines" key is left out rather than written as an empty
			// array.
			if (lines != null && lines.size() > 0){
				JSONArray array = new JSONArray();
				for (String line : lines) {
					array.put(line);
				}
				json.put("lines", array);
			}
		}catch(JSONException e) {
			LogFactory.get().e(BreakingNewsItem.class, "Save data to json error", e);
			return "";
		}
		return json.toString();
	}

	@Override
	public void setJsonData(String jsonData) {
	
	}

	@Override
	public boolean getLoadComplete() {
	
		return true;
	}

	@Override
	public void setLoadComplete(boolean complete) {
		
		
	}

}
