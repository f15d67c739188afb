/*
 * Reads lyrics and their ad settings from JSON that may be wrapped in a named root object. The
 * wrapper is looked up under get_lyrics_srv first, then under root; if neither key exists, the
 * fields are read from the top level.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Lyrics;

import org.json.JSONObject;

public class LyricsParser implements Parser<Lyrics> {
    private static final String LONG_ROOT = "get_lyrics_srv";
    private static final String ROOT = "root";

    @Override
    public Lyrics parse(final String src) {
        Lyrics model = new Lyrics();
        try {
            JSONObject jsonObject = new JSONObject(src);
            // For example, {"root":{"lyrics":"x"}} is read from the inner object, while a bare
            // {"lyrics":"x"} is read as it is; if both keys exist, get_lyrics_srv wins.
            if (jsonObject.has(LONG_ROOT)) {
                jsonObject = jsonObject.getJSONObject(LONG_ROOT);
            } else if (jsonObject.has(ROOT)) {
                jsonObject = jsonObject.getJSONObject(ROOT);
            }
            model.setLyrics(jsonObject.optString("lyrics", ""));
            model.setSongId(jsonObject.optString("sond_id", ""));
            model.setAdSiteId(jsonObject.optString("ad_site_id", ""));
            model.setAdPartnerId(jsonObject.optString("ad_partner_id", ""));
            model.setAdParameters(jsonObject.optString("ad_parameters", ""));
            model.setAdHeight(jsonObject.optString("ad_height", ""));
            model.setAdWidth(jsonObject.optString("ad_width", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return model;
    }
}
