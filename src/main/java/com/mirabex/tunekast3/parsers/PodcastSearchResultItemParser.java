/*
 * Turns one podcast search result JSON object into a PodcastSearchResultItem, copying each known
 * key into the model and using a default when the key is absent. parse builds a fresh item from a
 * raw string, while fromJson fills an item the caller already owns, which lets the list parser
 * reuse it for each array element. A blank string or malformed JSON still yields a non-null item,
 * but its fields stay unset and it is not marked load complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastSearchResultItem;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastSearchResultItemParser  implements Parser<PodcastSearchResultItem> {
    
    @Override
    public PodcastSearchResultItem parse(String resultParam) {
        // Created up front so the caller gets an object back even when parsing is skipped or
        // fails.
        PodcastSearchResultItem searchResultItem = new PodcastSearchResultItem();

        if (!TextUtils.isEmpty(resultParam)) {
            try {
                JSONObject jsonObj = new JSONObject(resultParam);
                fromJson(searchResultItem, jsonObj);
            } catch (JSONException ex) {
                                // Only the JSONObject constructor can throw here, so on failure
                                // the item comes back untouched.
                                LogFactory.get().e(PodcastSearchResultItemParser.class, "PodcastSearchResultItemParser Parser error ", ex);
            }
        }

        System.gc();
        return searchResultItem;
    }

    public void fromJson(PodcastSearchResultItem itemInfo, JSONObject json) {
        itemInfo.setPodcastId(json.optString("vpodcast_id", ""));
        // podcast_id wins when present; otherwise vpodcast_id is used, and an empty string when
        // neither key exists.
        itemInfo.setPodcastId(json.optString("podcast_id", json.optString("vpodcast_id", "")));
        itemInfo.setPodcastEpisodeId(json.optString("podcast_episode_id", ""));
        // 2 = episode item, 1 = podcast item
        if (!StringUtils.isEmpty(itemInfo.getPodcastEpisodeId())) {
            itemInfo.setType(2);
        } else {
            itemInfo.setType(1);
        }
        itemInfo.setLineName(json.optString("line1", ""));
        itemInfo.setLineDescription(json.optString("line2", ""));
        itemInfo.setLineAdditionalDescription(json.optString("line3", ""));
        itemInfo.setImageUrl(json.optString("img_url", ""));
        itemInfo.setImageSquareUrl(json.optString("img_sq_url", ""));
        itemInfo.setImageUrlMd5(json.optString("img_url_md5", ""));
        itemInfo.setImageSquareMd5(json.optString("img_sq_url_md5", ""));
        itemInfo.setImageWidth(json.optString("img_width", ""));
        itemInfo.setImageHeight(json.optString("img_height", ""));
        itemInfo.setImageTagId(json.optString("tag_id", ""));
        itemInfo.setCategoryName(json.optString("category_name", ""));
        itemInfo.setNxtScrnUrl(json.optString("nxt_scrn_url", ""));
        // An absent key leaves -1 here, which differs from an explicit 0 in the JSON; the restart
        // timeout and library type below default to 0 and 2 instead.
        itemInfo.setPreRollVideoPreRollAudio(json.optInt("pre_roll_video_pre_roll_audio", -1));
        itemInfo.setPreRollAudioUrl(json.optString("pre_roll_audio_url"));
        itemInfo.setPreRollVideoRestartTimeout(json.optInt("ad_pre_roll_video_restart", 0));
        itemInfo.setPreRollVideoPartnerId(json.optString("ad_pre_roll_video_partner_id"));
        itemInfo.setPreRollVideoSiteId(json.optString("ad_pre_roll_video_site_id"));
        itemInfo.setPreRollVideoParameters(json.optString("ad_pre_roll_video_parameters"));
        itemInfo.setPreRollVideoLibType(json.optInt("ad_pre_roll_video_type", 2));
        itemInfo.setCellImageUrl(json.optString("cell_img", ""));
        itemInfo.setCellImageMd5(json.optString("cell_img_md5", ""));
        itemInfo.setCellText(json.optString("cell_text", ""));
        itemInfo.setCellAtn(json.optString("cell_atn", ""));
        itemInfo.setAudioUrl(json.optString("audio_url", ""));
        itemInfo.setCellDest(json.optString("cell_dest", ""));
        itemInfo.setPodcastHost(json.optString("podcast_host", ""));
        itemInfo.setPodcastShow(json.optString("podcast_show", ""));
        itemInfo.setPodcastEpisodeDescription(json.optString("podcast_episode_description", ""));
        itemInfo.setViewType(json.optString("view_type", ""));
        // Set last, so an item is flagged complete only after every field above has been copied.
        itemInfo.setLoadComplete(true);
    }
}
