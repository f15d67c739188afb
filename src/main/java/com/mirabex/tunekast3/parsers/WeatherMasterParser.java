/*
 * Maps a WeatherMaster to and from JSON: header strings at the top level plus an "items" array.
 * Each array element is handled by the injected WeatherItemParser. The injected fields are filled
 * only when the instance is created through the injector.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherMasterParser extends SimpleJsonParserSerializer<WeatherMaster> {

	/**
	 * Left null if this parser is constructed without the injector. Any non-empty items array then
	 * fails when it reaches itemParser.
	 */
	@Inject
	private WeatherItemParser itemParser;
	@Inject
	private TestingHelper testingHelper;

	@Override
	protected WeatherMaster newModel() {
		return new WeatherMaster();
	}

	@Override
	protected void doDeserialize(WeatherMaster model, JSONObject json) {
		// JSON "lead" and "forecast" hold the audio URLs, and "line_1"/"line_2" hold the title and
		// subtitle.
		model.setLeadAudioUrl(json.optString("lead", ""));
		model.setForecastAudioUrl(json.optString("forecast", ""));
		model.setTitle(json.optString("line_1", ""));
		model.setSubtitle(json.optString("line_2", ""));
		model.setError(json.optString("error", ""));

		JSONArray jsonItems = json.optJSONArray("items");
		if (jsonItems != null) {
			for (int idx = 0; idx < jsonItems.length(); idx++) {
				WeatherItem item = new WeatherItem();
				itemParser.doDeserialize(item, jsonItems.optJSONObject(idx));
				// Items are appended to the list the model returns, keeping array order, rather
				// than replacing that list.
				model.getWeatherItems().add(item);
			}
		}
	}

	@Override
	protected void doSerialize(JSONObject json, WeatherMaster model)
			throws JSONException {
		json.put("lead", model.getLeadAudioUrl());
		json.put("forecast", model.getForecastAudioUrl());
		json.put("line_1", model.getTitle());
		json.put("line_2", model.getSubtitle());
		json.put("error", model.getError());

		// "items" is always written, as an empty array when the model has no items.
		JSONArray jsonItems = new JSONArray();
		for (WeatherItem item : model.getWeatherItems()) {
			JSONObject jsonItem = new JSONObject();
			itemParser.doSerialize(jsonItem, item);
			jsonItems.put(jsonItem);
		}

		json.put("items", jsonItems);
	}

}
