/*
 * Fills an AdMaster from JSON through the SimpleJsonParserSerializer base class, whose newModel
 * and doDeserialize hooks this class supplies. doDeserialize keeps the whole JSON object on the
 * model and then reads three groups of data. These are the preroll audio settings, the ad library
 * init parameters stored under fixed map keys, and the ad types with their providers. Each ad type
 * goes both into an ordered list and into a map keyed by its lower-cased name.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdMaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMasterParser extends SimpleJsonParserSerializer<AdMaster> {


    @Override
    protected AdMaster newModel() {
        return new AdMaster();
    }

    @Override
    protected void doDeserialize(AdMaster res, JSONObject jobj) {
        res.setData(jobj);

        parsePrerollAudio(res, jobj);
        parseInitParams(res, jobj);
        parseAds(res, jobj);
    }

    private void parseInitParams(AdMaster res, JSONObject jobj) {
        parseAdmarvelInitParams(res, jobj);
        parseOathInitParams(res, jobj);
    }

    /**
     * An entry is stored under admarvel even when ad_marvel is absent, in which case optJSONObject
     * gives null and that null becomes the params. The oath entry below works the same way.
     */
    private void parseAdmarvelInitParams(AdMaster res, JSONObject jobj) {
        JSONObject jinit = jobj.optJSONObject("ad_marvel");
        AdMaster.AdInitParams init = new AdMaster.AdInitParams();
        init.setParams(jinit);
        res.getIntiParams().put("admarvel", init);
    }

    private void parseOathInitParams(AdMaster res, JSONObject jobj) {
        JSONObject jinit = jobj.optJSONObject("oath_init");
        AdMaster.AdInitParams init = new AdMaster.AdInitParams();
        init.setParams(jinit);
        res.getIntiParams().put("oath", init);
    }

    private void parsePrerollAudio(AdMaster res, JSONObject jobj) {

        AdMaster.PrerollAudioParameters prerollAudioParameters = new AdMaster.PrerollAudioParameters();

        JSONObject jprerollAudio = jobj.optJSONObject("preroll_audio");
        // Without a preroll_audio object the model still gets a parameters object, which keeps
        // whatever values its constructor gives.
        if (jprerollAudio != null) {
            prerollAudioParameters.setPreRollVideoPreRollAudio(jprerollAudio.optInt("pre_roll_video_pre_roll_audio", 0));
            prerollAudioParameters.setPreRollAudioUrl(jprerollAudio.optString("pre_roll_audio_url", ""));
        }
        res.setPrerollAudioParameters(prerollAudioParameters);
    }

    private void parseAds(AdMaster res, JSONObject jobj) {
        JSONArray jads = jobj.optJSONArray("ad");
        if (jads == null) {
            return;
        }

        for (int i = 0; i < jads.length(); ++i) {
            JSONObject jad = (JSONObject) jads.opt(i);
            AdMaster.AdType adType = new AdMaster.AdType();

            parseAdTypeItem(jad, adType);

            res.getAdTypes().add(adType);
            // Two types whose names differ only in case share one map key. For example, types
            // Video and video both stay in the list, but the map holds one entry under video that
            // points at the second.
            res.getAdTypesByName().put(adType.getType().toLowerCase(), adType);
        }
    }

    private void parseAdTypeItem(JSONObject jad, AdMaster.AdType adType) {
        adType.setType(jad.optString("type"));
        adType.setData(jad);

        JSONArray jproviders = jad.optJSONArray("providers");
        if (jproviders == null) {
            return;
        }

        for (int i = 0; i < jproviders.length(); ++i) {
            JSONObject jprovider = jproviders.optJSONObject(i);

            AdMaster.AdProvider provider = new AdMaster.AdProvider();

            provider.setData(jprovider);
            provider.setName(jprovider.optString("provider"));
            provider.setParams(jprovider.optJSONObject("params"));

            adType.getProviders().add(provider);
        }
    }

}
