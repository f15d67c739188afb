/*
 * Reads saved playback history. Each entry of the items array gives an episode id, a play position
 * and a saved time, and these are collected into an EpisodeHistoryMaster that is sorted by time
 * once all entries are added. Missing fields default to an empty id and zeros. Empty input or
 * malformed text returns an empty master.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.EpisodeHistoryItem;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeHistoryMasterParser implements Parser<EpisodeHistoryMaster> {

    @Override
    public EpisodeHistoryMaster parse(final String data) {
        EpisodeHistoryMaster model = new EpisodeHistoryMaster();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray itemsArray = jsonObject.optJSONArray("items");
                if (itemsArray != null) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        // getJSONObject throws on an element that is not an object. That ends the
                        // loop and skips the sort, leaving the entries read so far in place.
                        EpisodeHistoryItem epHistoryItem = parseItem(itemsArray.getJSONObject(i));
                        if (epHistoryItem != null) {
                            model.addItem(epHistoryItem, false);
                        }
                    }
                    // Sorted once after all entries are added, and only when the items array
                    // exists.
                    model.sortByTime();
                }
            } catch (JSONException e) {
                LogFactory.get().e(CurrentMaster.class,
                        "CurrentMaster Parser error ", e);
            }
        }
        System.gc();
        return model;
    }

    private EpisodeHistoryItem parseItem(JSONObject jsonObject) {
        EpisodeHistoryItem resultItem = new EpisodeHistoryItem();
        resultItem.setEpisodeId(jsonObject.optString("episodeId", ""));
        resultItem.setPlayPosition(jsonObject.optInt("position", 0));
        // Read as a long, while the position is an int; a missing value gives 0.
        resultItem.setSavedTime(jsonObject.optLong("time", 0));
        return resultItem;
    }

}
