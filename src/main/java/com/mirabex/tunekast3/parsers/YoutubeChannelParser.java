/*
 * Turns JSON response text into a YoutubeChannel holding paging fields, one YoutubeVideoEpisode
 * per entry of the items array, and any error block. parse builds the JSON object from the text
 * and hands it to parseJson, which passes each item to the injected YoutubeVideoEpisodeParser and
 * appends the result to the channel.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeChannelParser implements Parser<YoutubeChannel>{
	
	@Inject
	private YoutubeVideoEpisodeParser youtubeVideoEpisodeParser;
	
	/**
	 * Fills the given channel in place; a null object leaves it untouched. Every read uses an opt
	 * method, so a missing key falls back to a default (an empty string or a zero count) instead
	 * of throwing.
	 */
	public void parseJson(YoutubeChannel youtubeChannel, JSONObject jsonObject) {
		if (jsonObject == null) return;
		youtubeChannel.setKind(jsonObject.optString("kind",""));
		youtubeChannel.setEtag(jsonObject.optString("etag",""));
		youtubeChannel.setNextPageToken(jsonObject.optString("nextPageToken",""));
		JSONObject pageInfoJsonObject = jsonObject.optJSONObject("pageInfo");
		if (pageInfoJsonObject != null) {
			youtubeChannel.setPageInfoTotalResults(pageInfoJsonObject.optInt("totalResults",0));
			youtubeChannel.setPageInfoResultsPerPage(pageInfoJsonObject.optInt("resultsPerPage",0));
		}
		JSONArray itemsArray = jsonObject.optJSONArray("items");
		if (itemsArray != null) {
			for (int index = 0; index < itemsArray.length(); index++) {
				// An entry that is not an object gives null here, and the episode parser then
				// returns at once, so an empty episode is still added and the episode count
				// matches the array length.
				JSONObject videoItemJsonObject = itemsArray.optJSONObject(index);
				YoutubeVideoEpisode videoEpisode = new YoutubeVideoEpisode();
				youtubeVideoEpisodeParser.parseJson(videoEpisode, videoItemJsonObject);
				youtubeChannel.addEpisode(videoEpisode);
			}
		}
		
		// The error block is read after the items, so a response that has both keeps its episodes
		// and is also flagged as an error.
		JSONObject errorJsonObject = jsonObject.optJSONObject("error");
		if (errorJsonObject != null) {
			youtubeChannel.setHasError(true);
			youtubeChannel.setErrorCode(errorJsonObject.optString("code"));
			youtubeChannel.setErrorMessage(errorJsonObject.optString("message"));
		}
	}

	@Override
	public YoutubeChannel parse(String data) {
		YoutubeChannel youtubeChannel = new YoutubeChannel();
		if (!TextUtils.isEmpty(data)) {
			try {
				// Malformed text throws here, before setJsonData, so neither the raw data nor
				// loadComplete is set; a channel object is returned even on failure.
				JSONObject jsonObject = new JSONObject(data);
				youtubeChannel.setJsonData(data);
				parseJson(youtubeChannel, jsonObject);
				youtubeChannel.setLoadComplete(true);
			} catch (JSONException e) {
				LogFactory.get().e(YoutubeChannelParser.class, "Youtube channel Parser error ", e);
			}
		} else {
			LogFactory.get().e(YoutubeChannelParser.class, "Youtube channel Parser error: Input data is empty!");
		}
		
		System.gc();
		return youtubeChannel;
	}
}
