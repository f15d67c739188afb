package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a podcast item from JSON.
 */

public class PodcastItemParser implements Parser<PodcastItem> {

    /**
     * Always returns a PodcastItem. Empty input or invalid JSON leaves it with default fields and
     * not marked loadComplete.
     */
    @Override
    public PodcastItem parse(String jsonString) {
        PodcastItem result = new PodcastItem();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                fromJson(result, json);
            } catch (JSONException e) {
                LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", e);
            }
        }
        System.gc();
        return result;
    }

    /**
     * Public so that code holding an already parsed JSONObject can fill an item without going back
     * to a string.
     */
    public void fromJson(PodcastItem result, JSONObject json) {
        result.setPodcastId(json.optString("vpodcast_id", ""));
        // This overwrites the previous line. podcast_id wins when present, otherwise vpodcast_id
        // is used: {"vpodcast_id":"7"} gives "7", and having both gives the podcast_id value.
        result.setPodcastId(json.optString("podcast_id", json.optString("vpodcast_id", "")));
        result.setPodcastName(json.optString("line1", ""));
        result.setPodcastDescription(json.optString("line2", ""));
        result.setPodcastAdditionalDescription(json.optString("line3", ""));
        result.setImgUrl(json.optString("img_url", ""));
        result.setImgSquareUrl(json.optString(("img_sq_url"), ""));
        result.setImgUrlMd5(json.optString("img_url_md5", ""));
        result.setImgSquareMd5(json.optString("img_sq_url_md5", ""));
        result.setImgWidth(json.optString("img_width", ""));
        result.setImgHeight(json.optString("img_height", ""));
        result.setTagId(json.optString("tag_id", ""));
        result.setCategoryName(json.optString("category_name", ""));
        result.setNxtScrnUrl(json.optString("nxt_scrn_url", ""));
        // Set only on this path, so an item that failed to parse can be told apart by this flag.
        result.setLoadComplete(true);
    }
}
