/*
 * Builds an Episode from JSON text, keeping the raw text on the model and copying ten string
 * fields through parseJson. DownloadItemParser also calls parseJson for nested episode objects.
 * After parsing, the model is passed through the injected TestingHelper, and its return value
 * replaces the model, so callers receive whatever that helper returns. Empty or malformed input is
 * logged and leaves a blank episode without the loaded flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeParser implements Parser<Episode> {
    @Inject
    private TestingHelper testingHelper;

    @Override
    public Episode parse(final String data) {
        Episode model = new Episode();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                model.setJsonData(data);
                parseJson(model, jsonObject);
                model.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(EpisodeParser.class, "Episode Parser error ", e);
            }
        } else {
            LogFactory.get().e(EpisodeParser.class, "Episode Parser error: Input data is empty!");
        }
        // Runs even when parsing failed or the input was empty, and it receives the raw text along
        // with the model.
        model = testingHelper.prepareTestData(2060, model, data);

        System.gc();
        return model;
    }

    /**
     * Fills the given model in place and sets neither the raw text nor the loaded flag; callers
     * such as parse set those themselves.
     */
    public void parseJson(Episode model, JSONObject jsonObject) {
        // A null object leaves the model untouched.
        if (jsonObject != null) {
            model.setId(jsonObject.optString("podcast_episode_id", ""));
            model.setVpodcastEpisodeId(jsonObject
                    .optString("vpodcast_episode_id", ""));
            model.setVpodcastId(jsonObject.optString("vpodcast_id", ""));
            model.setNxtScrnUrl(jsonObject.optString("nxt_scrn_url", ""));
            // The line1 and line2 keys fill the episode title and description.
            model.setEpisodeTitle(jsonObject.optString("line1", ""));
            model.setEpisodeDescription(jsonObject.optString("line2", ""));
            model.setAudioUrl(jsonObject.optString("audio_url", ""));
            model.setDuration(jsonObject.optString("duration", ""));
            model.setPremiumId(jsonObject.optString("premium_id", ""));
            model.setSearchIndex(jsonObject.optString("search_index", ""));
        }
    }

}
