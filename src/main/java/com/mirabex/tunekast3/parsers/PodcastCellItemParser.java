/*
 * Reads a PodcastCellItem. The base CommonCellItem fields are filled first, and then the episode
 * fields are read from keys such as podcast_id, line1 to line3 and img_url. getNew lets base-class
 * code create the podcast subtype.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.PodcastCellItem;

import org.json.JSONObject;

public class PodcastCellItemParser extends CommonCellItemParser {

    /**
     * Returns null for null JSON. A null cellItem is replaced by a new PodcastCellItem; any other
     * non-podcast item fails the cast. Missing keys become empty strings, because optString
     * without a default returns "".
     */
    @Override public CommonCellItem deserialize(JSONObject json, CommonCellItem cellItem) {
        PodcastCellItem result = null;
        if (json != null) {
            if (cellItem == null) {
                cellItem = new PodcastCellItem();
            }
            // The common fields are read before the episode fields, so the episode setters run
            // last on the same object.
            result = (PodcastCellItem) super.deserialize(json, (PodcastCellItem) cellItem);
            result.setEpisodePodcastId(json.optString("podcast_id"));
            result.setEpisodeId(json.optString("podcast_episode_id"));
            result.setEpisodeTitle(json.optString("line1"));
            result.setEpisodeDescription(json.optString("line2"));
            result.setEpisodeSubtitle(json.optString("line3"));
            result.setEpisodePodcastShow(json.optString("podcast_show"));
            result.setEpisodeImageUrl(json.optString("img_url"));
            result.setEpisodeImageMd5(json.optString("img_url_md5"));
            result.setEpisodeImageWidth(json.optString("img_width"));
            result.setEpisodeImageHeight(json.optString("img_height"));
            result.setEpisodeTag(json.optString("tag_id"));
            result.setEpisodeCategoryName(json.optString("category_name"));
            result.setEpisodeNextScreemUrl(json.optString("nxt_scrn_url"));
            result.setEpisodePodcastHost(json.optString("podcast_host"));
        }
        return result;
    }

    /**
     * Makes base-class code that creates items produce the podcast subtype.
     */
    @Override protected CommonCellItem getNew() {
        return new PodcastCellItem();
    }

}
