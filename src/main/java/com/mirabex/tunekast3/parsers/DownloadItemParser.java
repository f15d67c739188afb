/*
 * Converts DownloadItem objects to and from JSON for storage. serialize and deserialize use the
 * same key names, so a saved item reads back into the same fields. A nested episode object is
 * rebuilt through the injected EpisodeParser. Nested pre-roll video parameters go through the
 * injected AdInterstitialDataParser in both directions. parse wraps deserialize for raw text and
 * logs empty or malformed input, returning a blank item in that case.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItemParser implements Parser<DownloadItem>, Serializer<DownloadItem, JSONObject> {
    
    /**
     * Only its parseJson is used here, to fill the Episode that deserialize creates.
     */
    @Inject
    private EpisodeParser episodeParser;
    /**
     * Handles the podcastPreRollVideoParameters sub-object both when reading and when writing.
     */
    @Inject
    private AdInterstitialDataParser adInterstitialDataParser;

    @Override
    public DownloadItem parse(final String data) {
        DownloadItem model = new DownloadItem();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // On success, deserialize returns this same model with the loaded flag set; on
                // failure, the blank model created above is returned.
                model = deserialize(jsonObject, model);
            } catch (JSONException e) {
                LogFactory.get().e(DownloadItemParser.class, "DownloadItem Parser error ", e);
            }
        } else {
            LogFactory.get().e(DownloadItemParser.class, "DownloadItem Parser error: Input data is empty!");
        }

        System.gc();
        return model;
    }

    @Override
    public DownloadItem deserialize(JSONObject jsonObject, DownloadItem model) {
        // Callers such as DownloadMasterParser pass null here to get a new item for each entry.
        if (model == null) {
            model = new DownloadItem();
        }
        // Unlike the other fields, the episode is set to null when the key is missing, so a model
        // passed in loses its previous episode.
        JSONObject episodeJson = jsonObject.optJSONObject("episode");
        Episode episode = null;
        if (episodeJson != null) {
            episode = new Episode();
            // The nested object's own text is stored as the episode's JSON data, just as
            // EpisodeParser.parse keeps the text of a top-level episode.
            episode.setJsonData(episodeJson.toString());
            episodeParser.parseJson(episode, episodeJson);
            episode.setLoadComplete(true);
        }
        model.setEpisode(episode);
        model.setDownloadComplete(jsonObject.optBoolean("isDownloadComplete", false));
        model.setErrorCode(jsonObject.optInt("errorCode", 0));
        model.setFileMd5(jsonObject.optString("fileMd5", ""));
        model.setFilePath(jsonObject.optString("filePath", ""));
        // Byte counts are read with optInt, so they are limited to the int range on the way in.
        model.setTotalBytes(jsonObject.optInt("totalBytes", 0));
        model.setDownloadedBytes(jsonObject.optInt("downloadedBytes", 0));
        model.setPodcastId(jsonObject.optString("podcast_id", ""));
        model.setPodcastImgUrl(jsonObject.optString("podcastImgUrl", ""));
        model.setPodcastImgMd5(jsonObject.optString("podcastImgMd5", ""));
        model.setPodcastImgWidth(jsonObject.optString("podcastImgWidth", ""));
        model.setPodcastImgHeight(jsonObject.optString("podcastImgHeight", ""));
        // The podcastLine1 and podcastLine2 keys hold the podcast name and description, and
        // serialize writes them back under the same keys.
        model.setPodcastName(jsonObject.optString("podcastLine1", ""));
        model.setPodcastDescription(jsonObject.optString("podcastLine2", ""));
        model.setTrackName(jsonObject.optString("trackName", ""));
        JSONObject podcastPreRollVideoParametersJson = jsonObject
                .optJSONObject("podcastPreRollVideoParameters");
        // Set only when present, so a model passed in keeps its existing ad data if the key is
        // absent.
        if (podcastPreRollVideoParametersJson != null) {
            model.setAdInterstitialData(adInterstitialDataParser.deserialize(
                    podcastPreRollVideoParametersJson, null));
        }
        model.setPodcastPreRollAudioUrl(jsonObject.optString("podcastPreRollAudioUrl"));
        model.setPodcastPreRollAudioVideoState(jsonObject.optInt("podcastPreRollAudioVideoState",
                -1));
        model.setPodcastPreRollVideoPeriod(jsonObject.optInt("podcastPreRollVideoPeriod", 0));
        model.setLoadComplete(true);

        return model;
    }

    @Override
    public JSONObject serialize(DownloadItem model, JSONObject jsonObject) {
        if (jsonObject == null) {
            // An object supplied by the caller is filled in place and returned, so any keys not
            // written here are kept.
            jsonObject = new JSONObject();
        }
        try {
            if (model.getEpisode() != null) {
                // Left out entirely when the item has no episode; deserialize reads that back as a
                // null episode.
                jsonObject.put("episode", model.getEpisode().getJson());
            }
            jsonObject.put("isDownloadComplete", model.isDownloadComplete());
            jsonObject.put("errorCode", model.getErrorCode());
            jsonObject.put("fileMd5", model.getFileMd5());
            jsonObject.put("filePath", model.getFilePath());
            jsonObject.put("totalBytes", model.getTotalBytes());
            jsonObject.put("downloadedBytes", model.getDownloadedBytes());
            jsonObject.put("podcast_id", model.getPodcastId());
            jsonObject.put("podcastImgUrl", model.getPodcastImgUrl());
            jsonObject.put("podcastImgMd5", model.getPodcastImgMd5());
            jsonObject.put("podcastImgWidth", model.getPodcastImgWidth());
            jsonObject.put("podcastImgHeight", model.getPodcastImgHeight());
            jsonObject.put("podcastLine1", model.getPodcastName());
            jsonObject.put("podcastLine2", model.getPodcastDescription());
            jsonObject.put("trackName", model.getTrackName());
            if (model.getAdInterstitialData() != null) {
                JSONObject podcastPreRollVideoParametersJson = adInterstitialDataParser.serialize(
                        model.getAdInterstitialData(), null);
                // A null result from the ad data serializer leaves the key out instead of storing
                // a null.
                if (podcastPreRollVideoParametersJson != null) {
                    jsonObject.put("podcastPreRollVideoParameters",
                            podcastPreRollVideoParametersJson);
                }
            }
            jsonObject.put("podcastPreRollAudioUrl", model.getPodcastPreRollAudioUrl());
            jsonObject.put("podcastPreRollAudioVideoState",
                    model.getPodcastPreRollAudioVideoState());
            jsonObject.put("podcastPreRollVideoPeriod", model.getPodcastPreRollVideoPeriod());
        } catch (JSONException e) {
            LogFactory.get().e(DownloadItemParser.class,
                    "Fail to serialize to json. DownloadItem : " + model);
            // Any failure makes the method return null in place of a partly filled object. An
            // object supplied by the caller may still have been partly written before the failure.
            jsonObject = null;
        }

        return jsonObject;
    }
}
