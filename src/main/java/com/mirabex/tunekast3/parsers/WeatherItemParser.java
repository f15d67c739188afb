/*
 * Maps a WeatherItem to and from a flat JSON object. The ad fields use ad_list_* keys, which
 * differ from the model's property names. WeatherMasterParser calls both hooks directly for each
 * nested item.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WeatherItem;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherItemParser extends SimpleJsonParserSerializer<WeatherItem> {

	@Override
	protected WeatherItem newModel() {
		return new WeatherItem();
	}

	@Override
	protected void doDeserialize(WeatherItem model, JSONObject json) {
		// A missing or non-numeric audio_state becomes 0.
		model.setAudioState(json.optInt("audio_state", 0));
		model.setAudioType(json.optString("audio_type", ""));
		model.setAudioUrl(json.optString("audio_url", ""));
		model.setAdSiteId(json.optString("ad_list_site_id", ""));
		model.setAdPartnerId(json.optString("ad_list_partner_id", ""));
		model.setAdParameters(json.optString("ad_list_parameters", ""));
	}

	@Override
	protected void doSerialize(JSONObject json, WeatherItem model)
			throws JSONException {
		json.put("audio_state", model.getAudioState());
		json.put("audio_type", model.getAudioType());
		json.put("audio_url", model.getAudioUrl());
		// The ad keys must match those in doDeserialize for a round trip to preserve the values.
		json.put("ad_list_site_id", model.getAdSiteId());
		json.put("ad_list_partner_id", model.getAdPartnerId());
		json.put("ad_list_parameters", model.getAdParameters());
	}

}
