/*
 * Parses a station list page from JSON text into a MultistationMaster. It reads cache and timing
 * metadata, the page name and title, and the last played station. Each entry of the "items" array
 * goes to MultistationItemParser, and a pipe-separated tab list is split into an array. Both the
 * parsed JSON object and the final model pass through TestingHelper, under different numeric keys.
 * On a parse error the message is logged and the master is returned without its load-complete
 * flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultistationMasterParser implements Parser<MultistationMaster>{
	@Inject
	private MultistationItemParser multistationItemParser;

    @Inject
    private TestingHelper testingHelper;

	@Override
	public MultistationMaster parse(String string) {
		MultistationMaster multistationMaster = new MultistationMaster();
		if (!TextUtils.isEmpty(string) ) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(string);

                // The helper may substitute the JSON object, so every field below is read from its
                // result, not from the original text.
                jsonObject = testingHelper.prepareTestData(1111, jsonObject);

                // Missing "cache_period" and "time_taken" read as 0, while a missing
                // "last_update_time" reads as -1.
                multistationMaster.setCachePriod(jsonObject.optInt("cache_period", 0));
				multistationMaster.setListMd5(jsonObject
						.optString("list_md5"));
				multistationMaster.setCachePollUrl(jsonObject
						.optString("cache_poll_url"));
				multistationMaster.setTimeTaken(jsonObject.optLong("time_taken"));
				multistationMaster.setPageName(jsonObject
						.optString("page_name", ""));
				multistationMaster.setLastUpdateTime(jsonObject
						.optLong("last_update_time", -1));

				multistationMaster.setLastPlayedStationId(jsonObject
						.optString("last_played_station_id", null));

				multistationMaster.setPageTitle(jsonObject.optString("page_title", null));

				JSONArray jsonArray = jsonObject.optJSONArray("items");
				if (null != jsonArray) {
					JSONObject jsonTempObject;
					for (int i = 0; i < jsonArray.length(); i++) {
						// Every element must be a JSON object. It is turned back into text because
						// MultistationItemParser accepts only strings.
						jsonTempObject = (JSONObject) jsonArray.get(i);
						multistationMaster.addCurrentMasterItem(
                                multistationItemParser.parse(jsonTempObject.toString()));
					}
				}
				String tabString = jsonObject.optString("tabs");
				if(!TextUtils.isEmpty(tabString)){
					// Splits on a literal pipe, so "News|Sports" gives two tabs. An input of just
					// "|" gives a zero-length array, because split drops trailing empty strings,
					// and the tabs then become null.
					String[] tabs = tabString.split("\\|");
					if(tabs != null && tabs.length > 0){
						multistationMaster.setTabs(tabs);
					} else {
						multistationMaster.setTabs(null);
					}
				} else {
					multistationMaster.setTabs(null);
				}
				
				// The raw text is stored only when parsing reached this point.
				multistationMaster.setJsonData(string);

				multistationMaster.setLoadComplete(true);
			} catch (JSONException e) {
				LogFactory.get().e(MultistationMaster.class,
						"MultistationMaster Parser error ", e);
			}
		}
        // Runs even for empty or malformed input, so the helper always sees the original string.
        multistationMaster = testingHelper.prepareTestData(2090, multistationMaster, string);

        System.gc();
		return multistationMaster;
	}
}
