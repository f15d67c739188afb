/*
 * Builds a MultistationItem from the text of one JSON object. It copies station, genre, location,
 * icon, text and podcast fields, using empty strings as defaults, and keeps the raw text as the
 * item's JSON data. The finished item then passes through the injected TestingHelper, which may
 * return a different item. Null or empty input gives a blank item whose load-complete flag is
 * never set. Malformed JSON is logged rather than thrown and gives the same blank result.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class MultistationItemParser implements Parser<MultistationItem> {

	/**
	 * Filled by Guice injection, and it must be in place before parse is called, since every
	 * successful parse uses it.
	 */
	@Inject
	private TestingHelper testingHelper;

	@Override
	public MultistationItem parse(String string) {
		MultistationItem multiStationItem = new MultistationItem();
		if (!TextUtils.isEmpty(string)) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(string);
				multiStationItem.setJsonData(string);
				multiStationItem.setStationId(jsonObject.optString("station_id",
						""));
				multiStationItem.setDisplayStationName(jsonObject.optString(
						"display_station_name", ""));
				multiStationItem.setStationName(jsonObject.optString(
						"station_name", ""));
				multiStationItem.setGenreName(jsonObject.optString("genre_name",
						""));
				multiStationItem.setGenreNameSpa(jsonObject.optString(
						"genre_name_spa", ""));
				multiStationItem.setCity(jsonObject.optString("city", ""));
				multiStationItem.setState(jsonObject.optString("state", ""));
				multiStationItem.setIcon(jsonObject.optString("icon", ""));
				multiStationItem.setIconMd5(jsonObject
						.optString("icon_md5", ""));
				multiStationItem.setText1(jsonObject.optString("text1", ""));
				multiStationItem.setText2(jsonObject.optString("text2", ""));
				// Prefers "nxt_srn_url" and falls back to "nxt_scrn_url" when the first is missing
				// or empty; for example, {"nxt_scrn_url":"x"} gives "x".
				String nxtSrnUrl = jsonObject.optString("nxt_srn_url", "");
				multiStationItem.setNxtSrnUrl((TextUtils.isEmpty(nxtSrnUrl)) ? jsonObject.optString("nxt_scrn_url", "") : nxtSrnUrl);
			

				// These calls pass no default, and org.json then returns "" for missing keys. The
				// podcast next-screen URL always reads "nxt_scrn_url", whatever the station
				// fallback above chose.
				multiStationItem.set_podcastId(jsonObject.optString("podcast_id"));
				multiStationItem.set_podcastLine1(jsonObject.optString("line1"));
				multiStationItem.set_podcastLine2(jsonObject.optString("line2"));
				multiStationItem.set_podcastLine3(jsonObject.optString("line3"));
				multiStationItem.set_podcastImgUrl(jsonObject.optString("img_url"));
				multiStationItem.set_podcastImgMd5(jsonObject.optString("img_md5"));
				multiStationItem.set_podcastNextScreenUrl(jsonObject.optString("nxt_scrn_url"));
				multiStationItem.setLoadComplete(true);

				multiStationItem = testingHelper.prepareTestData(2095, multiStationItem, jsonObject);
			} catch (JSONException e) {
				LogFactory.get().e(MultistationItem.class,
						"MultistationItem Parser error ", e);
			}
		}
		// Requests a garbage collection on every call, whether or not anything was parsed.
		System.gc();
		return multiStationItem;
	}
}
