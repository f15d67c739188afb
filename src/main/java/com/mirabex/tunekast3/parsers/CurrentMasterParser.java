/*
 * Parses the current-screen feed into a CurrentMaster: top-level ad, pre-roll and polling settings
 * plus a list of items. Each element of the items array is turned back into text and handed to the
 * injected CurrentMasterItemParser, so each child also keeps its own JSON text. Empty input is
 * skipped silently. A JSON syntax error is logged and returns a blank model without the loaded
 * flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json parser.
 * 
 */
public class CurrentMasterParser implements Parser<CurrentMaster> {
	
	/**
	 * Set by injection after construction; the items loop calls it directly, so it must be present
	 * before a feed with items is parsed.
	 */
	@Inject
	private CurrentMasterItemParser currentMasterItemParser;

	public CurrentMasterParser() {
	}

	@Override
	public CurrentMaster parse(final String src) {
		CurrentMaster model = new CurrentMaster();
		if (!TextUtils.isEmpty(src)) {
			try {
				JSONObject jsonObject = new JSONObject(src);
				model.setJsonData(src);
				model.setAdHeight(jsonObject.optString("ad_height", ""));
				model.setAdWidth(jsonObject.optString("ad_width", ""));
				model.setPreRollAudioUrl(jsonObject.optString("pre_roll_audio_url", ""));
				model.setPreRollAudioInterval(jsonObject.optString("pre_roll_audio_interval", ""));
				model.setAdSiteId(jsonObject.optString("ad_site_id", ""));
				model.setAdPartherId(jsonObject.optString("ad_partner_id", ""));
				model.setAdParameters(jsonObject.optString("ad_parameters", ""));
				model.setAdPoll(jsonObject.optString("ad_poll", ""));
				model.setAdInterstitialImageSiteId(jsonObject.optString("ad_interstitial_image_site_id", ""));
				// For example, 30 is stored as 30000; an absent key gives 0.
				model.setAdInterstitialPoll(jsonObject.optLong("ad_interstitial_poll", 0L) * 1000L);//ad_interstitial_poll comes in seconds
				model.setAdInterstitialImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id", ""));
				model.setAdInterstitialImageParameters(jsonObject.optString("ad_interstitial_image_parameters", ""));
				model.setAdInterstitialImageWidth(jsonObject.optString("ad_interstitial_image_width", ""));
				model.setAdInterstitialImageHeight(jsonObject.optString("ad_interstitial_image_height", ""));
				// Defaults to 2 when the key is absent, while the other fields default to empty
				// strings or zero.
				model.setAdInterstitialImageLibType(jsonObject.optInt("ad_interstitial_image_type", 2));
				model.setItemsMd5(jsonObject.optString("items_md5", ""));
				// get_curr_poll is read as whole seconds and scaled to milliseconds, so 15 becomes
				// 15000; a missing key gives 0.
				model.setPollingTime(jsonObject.optInt("get_curr_poll", 0) * 1000);
				model.setPollingURL(jsonObject.optString("get_curr_url", ""));
				JSONArray itemsArray = jsonObject.optJSONArray("items");
				if (itemsArray != null) {
					for (int i = 0; i < itemsArray.length(); i++) {
						JSONObject item = (JSONObject) itemsArray.get(i);
						// Turning the element back into text lets the string-based item parser be
						// reused and gives each item its own copy of its JSON.
						String sourceItem = item.toString();
						model.addCurrentMasterItem(currentMasterItemParser.parse(sourceItem));
					}
				}
				model.setLoadComplete(true);
			} catch (JSONException e) {
			    LogFactory.get().e(CurrentMasterParser.class, "CurrentMaster Parser error ", e);
			}
		}

		System.gc();
		return model;
	}
}
