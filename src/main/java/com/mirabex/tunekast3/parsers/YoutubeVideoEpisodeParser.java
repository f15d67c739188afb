/*
 * Maps one JSON video item onto a YoutubeVideoEpisode: etag from the top level, video id and kind
 * from the nested id object, and channel, title, description and default thumbnail URL from
 * snippet. parseJson fills an existing object and is what YoutubeChannelParser calls for each
 * item; parse wraps it for raw text.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideoEpisodeParser implements Parser<YoutubeVideoEpisode>{

	public void parseJson(YoutubeVideoEpisode youtubeVideoEpisode, JSONObject jsonObject) {
		if (jsonObject == null) return;
		youtubeVideoEpisode.setEtag(jsonObject.optString("etag",""));
		// Each nested object is optional; when id, snippet, thumbnails or default is missing, the
		// fields below it are not set at all rather than set to empty strings.
		JSONObject idJsonObject = jsonObject.optJSONObject("id");
		if (idJsonObject != null) {
			youtubeVideoEpisode.setVideoId(idJsonObject.optString("videoId", ""));
			youtubeVideoEpisode.setKind(idJsonObject.optString("kind", ""));
		}
		JSONObject snippetJsonObject = jsonObject.optJSONObject("snippet");
		if (snippetJsonObject != null) {
			youtubeVideoEpisode.setChannelId(snippetJsonObject.optString("channelId", ""));
			youtubeVideoEpisode.setTitle(snippetJsonObject.optString("title", ""));
			youtubeVideoEpisode.setDescription(snippetJsonObject.optString("description", ""));
			JSONObject thumbnailsJsonObject = snippetJsonObject.optJSONObject("thumbnails");
			if (thumbnailsJsonObject != null) {
				JSONObject defaultJsonObject = thumbnailsJsonObject.optJSONObject("default");
				if (defaultJsonObject != null) {
					youtubeVideoEpisode.setDefaultThumbnailsUrl(defaultJsonObject.optString("url", ""));
				}
			}
		}
	}

	@Override
	public YoutubeVideoEpisode parse(String data) {
		YoutubeVideoEpisode youtubeVideoEpisode = new YoutubeVideoEpisode();
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				youtubeVideoEpisode.setJsonData(data);
				parseJson(youtubeVideoEpisode, jsonObject);
				youtubeVideoEpisode.setLoadComplete(true);
			} catch (JSONException e) {
				LogFactory.get().e(YoutubeVideoEpisodeParser.class, "YoutubeVideoEpisode error ", e);
			}
		} else {
			LogFactory.get().e(YoutubeVideoEpisodeParser.class, "YoutubeVideoEpisode error: Input data is empty!");
		}
		
		System.gc();
		return youtubeVideoEpisode;
	}
}
