/*
 * Reads a PodcastCellMaster. The base CommonCellMaster logic runs first, using
 * PodcastCellItemParser for the items through getItemParser and PodcastCellMaster objects through
 * getNew. The pre-roll ad settings are then read on top.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.google.inject.Inject;

import org.json.JSONObject;

public class PodcastCellMasterParser extends CommonCellMasterParser {

    /**
     * Injected by RoboGuice when the factory registers this parser; getItemParser returns it.
     */
    @Inject private PodcastCellItemParser podcastItemParser;

    @Override public CommonCellItemParser getItemParser() {
        return podcastItemParser;
    }

    @Override protected CommonCellMaster getNew() {
        return new PodcastCellMaster();
    }

    /**
     * Returns null for null JSON, and creates a PodcastCellMaster when master is null. A master of
     * any other subtype fails the cast.
     */
    @Override public CommonCellMaster deserialize(JSONObject json, CommonCellMaster master) {
        PodcastCellMaster result = null;
        if (json != null) {
            if (master == null) {
                master = new PodcastCellMaster();
            }
            result = (PodcastCellMaster) super.deserialize(json, (PodcastCellMaster) master);
            result.setAdPreRollVideoSiteId(json.optString("ad_pre_roll_video_site_id"));
            result.setAdPreRollVideoPartnerId(json.optString("ad_pre_roll_video_partner_id"));
            result.setAdPreRollVideoParameters(json.optString("ad_pre_roll_video_parameters"));
            // The numeric fields fall back to 2 for the library type, -1 for the audio/video
            // choice and 0 for the restart timeout when their keys are absent.
            result.setAdPrerollVideoLibType(json.optInt("ad_pre_roll_video_type", 2));
            result.setPreRollAudioVideo(json.optInt("pre_roll_video_pre_roll_audio", -1));
            result.setPreRollAudioVideoRestartTimeout(json.optInt("ad_pre_roll_video_restart", 0));
            result.setAdPreRollAudioUrl(json.optString("pre_roll_audio_url"));
        }
        return result;
    }
}
