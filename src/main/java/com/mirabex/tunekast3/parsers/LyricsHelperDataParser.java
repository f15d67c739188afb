/*
 * Copies ad placement settings (site, partner, parameters and size) from a JSON object into
 * LyricsHelperData, using camel-case keys and empty-string defaults. Malformed text is logged and
 * yields a model with unset fields.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.LyricsHelperData;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsHelperDataParser implements Parser<LyricsHelperData> {
    @Override
    public LyricsHelperData parse(final String src) {
        LyricsHelperData model = new LyricsHelperData();
        try {
            // With no empty-input check, empty text reaches the constructor and ends in the catch
            // below.
            JSONObject jsonObject = new JSONObject(src);
            model.setAdSiteId(jsonObject.optString("adSiteId", ""));
            model.setAdPartnerId(jsonObject.optString("adPartnerId", ""));
            model.setAdParameters(jsonObject.optString("adParameters", ""));
            model.setAdWidth(jsonObject.optString("adWidth", ""));
            model.setAdHeight(jsonObject.optString("adHeight", ""));
        } catch (JSONException e) {
            LogFactory.get().e(PodcastParser.class, "LyricsHelperData Parser error ", e);
        }
        System.gc();
        return model;
    }
}
