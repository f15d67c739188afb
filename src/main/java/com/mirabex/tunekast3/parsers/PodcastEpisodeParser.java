/*
 * Builds a PodcastEpisode from a JSON string. parse reads the ad, pre-roll and podcast header
 * fields, hands each element of "items" to the injected EpisodeParser, and works out the
 * end-of-list flag. It then passes the result through TestingHelper and requests garbage
 * collection.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeParser implements Parser<PodcastEpisode> {

    @Inject private EpisodeParser episodeParser;
    @Inject private TestingHelper testingHelper;

    /**
     * Never returns null from its own code. Empty input, or a JSONException, gives an episode that
     * was not marked loadComplete; in the error case fields set before the failure stay filled.
     */
    @Override public PodcastEpisode parse(String jsonString) {
        PodcastEpisode result = new PodcastEpisode();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                // The raw string is stored as soon as it parses as an object, before any field is
                // read.
                result.setJsonData(jsonString);

                result.setAdInterstitialImageSiteId(
                        json.optString("ad_interstitial_image_site_id", ""));
                result.setAdInterstitialImagePartnerId(
                        json.optString("ad_interstitial_image_partner_id", ""));
                result.setAdInterstitialImageParameters(
                        json.optString("ad_interstitial_image_parameters", ""));
                result.setAdInterstitialImageWidth(
                        json.optString("ad_interstitial_image_width", ""));
                result.setAdInterstitialImageHeight(
                        json.optString("ad_interstitial_image_height", ""));
                result.setAdListSiteId(json.optString("ad_list_site_id", ""));
                result.setAdListPartnerId(json.optString("ad_list_partner_id", ""));
                result.setAdListParameters(json.optString("ad_list_parameters", ""));
                result.setAdListWidth(json.optString("ad_list_width", ""));
                result.setAdListHeight(json.optString("ad_list_height", ""));
                result.setAdListPollTime(json.optString("ad_list_poll", ""));
                result.setPreRollVideoPreRollAudio(json.optInt("pre_roll_video_pre_roll_audio", -1));
                result.setPreRollVideoRestartTimeout(json.optInt("ad_pre_roll_video_restart", 0));
                result.setPreRollVideoPartnerId(json.optString("ad_pre_roll_video_partner_id"));
                result.setPreRollVideoSiteId(json.optString("ad_pre_roll_video_site_id"));
                result.setPreRollVideoParameters(json.optString("ad_pre_roll_video_parameters"));
                result.setPreRollVideoLibType(json.optInt("ad_pre_roll_video_type", 2));
                result.setPreRollAudioUrl(json.optString("pre_roll_audio_url"));
                result.setPodcastId(json.optString("podcast_id", ""));
                result.setPodcastName(json.optString("line1", ""));
                result.setPodcastDescription(json.optString("line2", ""));
                result.setImgUrl(json.optString("img_url", ""));
                result.setImgUrlMd5(json.optString("img_md5", ""));
                result.setImgWidth(json.optString("img_width", ""));
                result.setImgHeight(json.optString("img_height", ""));
                result.setPageName(json.optString("page_name", ""));
                result.setNextListUrl(json.optString("nxt_lst_url", ""));
                result.setSearchUrl(json.optString("podcast_epsiode_search_url", ""));
                result.setName(json.optString("internal_name", ""));
                result.setVideo(json.optBoolean("internal_video", false));
                String eol = json.optString("eol", "");
                JSONArray array = json.optJSONArray("items");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // getJSONObject throws when an element is not an object. Control then
                        // jumps to the catch block, leaving the remaining episodes, eol and
                        // loadComplete unset.
                        JSONObject o = array.getJSONObject(i);
                        // Each element is turned back into a string because EpisodeParser takes
                        // text, not a JSONObject.
                        result.addEpisode(episodeParser.parse(o.toString()));
                    }
                }
                // A missing or empty eol is derived from the items: a non-empty array gives "0",
                // and an empty or missing array gives "1".
                if (TextUtils.isEmpty(eol)) {
                    eol = array != null && array.length() > 0 ? "0" : "1";
                }
                result.setEol(eol);

                result.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(PodcastEpisodeParser.class, "PodcastEpisode Parser error ", e);
            }
        }
        // Runs on every path, including empty input and parse errors; its return value replaces
        // result.
        result = testingHelper.prepareTestData(2070, result, jsonString);
        System.gc();
        return result;
    }

}
