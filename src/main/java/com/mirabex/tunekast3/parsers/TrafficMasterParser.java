/*
 * Converts a TrafficMaster to and from JSON. parse builds the JSON object and hands it to
 * parseMasterJson, which fills the header fields and delegates each array entry to parseLegendJson
 * or parseItemJson. generate writes the same keys these methods read, so any key change must be
 * made on both sides. Missing fields read back as "" for strings, 0 for ad sizes and -1 for road
 * conditions.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficLegendItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traffic Master Parser
 */
public class TrafficMasterParser implements Parser<TrafficMaster> {

	/**
	 * Returns null when the input is null or when any put or getter throws. The partly built
	 * object is discarded in that case.
	 */
	public JSONObject generate(TrafficMaster trafficMaster) {
		JSONObject jsonData = null;
		if (trafficMaster != null) {
			try {
				jsonData = new JSONObject();

				jsonData.put("page_title", trafficMaster.getPageTitle());
				jsonData.put("city", trafficMaster.getCity());
				jsonData.put("ad_list_site_id",
						trafficMaster.getAdListSiteId());
				jsonData.put("ad_list_partner_id",
						trafficMaster.getAdListPartnerId());
				jsonData.put("ad_list_parameters",
						trafficMaster.getAdListParameters());
				jsonData.put("ad_list_width", trafficMaster.getAdListWidth());
				jsonData.put("ad_list_height", trafficMaster.getAdListHeight());
				jsonData.put("play_all_url", trafficMaster.getPlayAllUrl());
				// page_name is written only when non-empty. When absent, parseMasterJson reads it
				// back as "".
				if (!TextUtils.isEmpty(trafficMaster.getPageName())) {
					jsonData.put("page_name", trafficMaster.getPageName());
				}

				JSONArray jLegendItems = new JSONArray();
				for (TrafficLegendItem legendItem : trafficMaster
						.getLegendItems()) {
					JSONObject jLegendItem = new JSONObject();
					jLegendItem.put("img_url", legendItem.getImgUrl());
					jLegendItem.put("img_md5", legendItem.getImgMd5());
					jLegendItem.put("road_condition",
							legendItem.getRoadCondition());
					jLegendItem.put("line_1", legendItem.getTitle());

					jLegendItems.put(jLegendItem);
				}
				jsonData.put("legend", jLegendItems);

				JSONArray items = new JSONArray();
				for (TrafficItem item : trafficMaster.getItems()) {
					JSONObject jitem = new JSONObject();
					// The legend item title is written under "line_1", the same key
					// parseLegendJson reads.
					jitem.put("major_id", item.getId());
					jitem.put("line_1", item.getLine1());
					jitem.put("line_2", item.getLine2());
					jitem.put("img_url", item.getImageUrl());
					jitem.put("img_md5", item.getImageMd5());
					jitem.put("road_condition", item.getRoadCondition());
					jitem.put("road_condition_img_url",
							item.getRoadConditionImageUrl());
					jitem.put("road_condition_img_md5",
							item.getRoadConditionImageMd5());
					jitem.put("traffic_audio_url", item.getAudioUrl());
					items.put(jitem);
				}
				jsonData.put("items", items);
			} catch (Exception e) {
				jsonData = null;
				LogFactory.get().e(TrafficMasterParser.class,
						"Fail to generate JsonData");
			}
		}
		return jsonData;
	}

	/**
	 * Missing "legend" or "items" arrays become empty lists, not null. A non-object array entry
	 * yields a default-constructed item, because optJSONObject returns null and the entry parsers
	 * then skip it.
	 */
	public void parseMasterJson(TrafficMaster item, JSONObject json) {
		if (json != null) {
			item.setPageTitle(json.optString("page_title", ""));
			item.setCity(json.optString("city", ""));
			item.setAdListSiteId(json.optString("ad_list_site_id", ""));
			item.setAdListPartnerId(json.optString("ad_list_partner_id", ""));
			item.setAdListParameters(json.optString("ad_list_parameters", ""));
			// Absent or non-numeric sizes become 0.
			item.setAdListWidth(json.optInt("ad_list_width", 0));
			item.setAdListHeight(json.optInt("ad_list_height", 0));
			item.setPlayAllUrl(json.optString("play_all_url", ""));
			item.setPageName(json.optString("page_name", ""));

			JSONArray jLegendItems = json.optJSONArray("legend");
			ArrayList<TrafficLegendItem> legendItems = new ArrayList<TrafficLegendItem>();
			if (jLegendItems != null) {
				for (int j = 0; j < jLegendItems.length(); j++) {
					TrafficLegendItem legendItem = new TrafficLegendItem();
					parseLegendJson(legendItem, jLegendItems.optJSONObject(j));
					legendItems.add(legendItem);
				}
			}
			item.setLegendItems(legendItems);

			JSONArray jItems = json.optJSONArray("items");
			ArrayList<TrafficItem> items = new ArrayList<TrafficItem>();
			if (jItems != null) {
				for (int j = 0; j < jItems.length(); j++) {
					TrafficItem trafficItem = new TrafficItem();
					parseItemJson(trafficItem, jItems.optJSONObject(j));
					items.add(trafficItem);
				}
			}
			item.setItems(items);
		}
	}

	public void parseItemJson(TrafficItem item, JSONObject json) {
		if (json != null) {
			item.setId(json.optString("major_id", ""));
			item.setLine1(json.optString("line_1", ""));
			item.setLine2(json.optString("line_2", ""));
			item.setImageUrl(json.optString("img_url", ""));
			item.setImageMd5(json.optString("img_md5", ""));
			// -1 stands for a missing or non-numeric road condition.
			item.setRoadCondition(json.optInt("road_condition", -1));
			item.setRoadConditionImageUrl(json.optString(
					"road_condition_img_url", ""));
			item.setRoadConditionImageMd5(json.optString(
					"road_condition_img_md5", ""));
			item.setAudioUrl(json.optString("traffic_audio_url", ""));
			// Id fallback: with no major_id but a traffic_audio_url of "x.mp3", the id becomes
			// "x.mp3". When both are empty, the fixed sentinel string is used.
			if (TextUtils.isEmpty(item.getId())) {
				if (TextUtils.isEmpty(item.getAudioUrl())) {
					item.setId("EMPTY_ID_AND_EMPTY_URL");
				} else {
					item.setId(item.getAudioUrl());
				}
			}
		}
	}

	public void parseLegendJson(TrafficLegendItem item, JSONObject json) {
		if (json != null) {
			item.setImgUrl(json.optString("img_url", ""));
			item.setImgMd5(json.optString("img_md5", ""));
			item.setRoadCondition(json.optInt("road_condition", -1));
			item.setTitle(json.optString("line_1", ""));
		}
	}

	@Override
	public TrafficMaster parse(String jsonData) {
		// Returns null for empty or malformed input, so callers must check the result.
		TrafficMaster archiveMaster = null;
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject json = new JSONObject(jsonData);
				archiveMaster = new TrafficMaster();
				parseMasterJson(archiveMaster, json);
			} catch (JSONException e) {
				LogFactory.get().e(TrafficMasterParser.class,
						"TrafficMasterParser error ", e);
			}
		} else {
			LogFactory
					.get()
					.e(TrafficMasterParser.class,
							"TrafficMasterParser error: Input data is empty!");
		}
		System.gc();
		return archiveMaster;
	}
}
