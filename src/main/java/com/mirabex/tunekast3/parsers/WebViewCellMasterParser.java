/*
 * Builds a WebViewCellMaster from a JSON object whose "items" array holds cells. Each cell is
 * parsed by the injected WebViewCellItemParser and added in array order.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCellMasterParser implements Parser<WebViewCellMaster> {

	/**
	 * Injected. It must be set before parseJson meets a non-empty items array.
	 */
	@Inject
	private WebViewCellItemParser webViewCellItemParser;

	public void parseJson(WebViewCellMaster item, JSONObject json) {
		if (json != null) {
			JSONArray array = json.optJSONArray("items");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					WebViewCellItem cellItem = new WebViewCellItem();
					webViewCellItemParser.parseJson(cellItem,
							array.optJSONObject(i));
					item.addItem(cellItem);
				}
			}
			// The flag is set only for a non-null json, so parse leaves it unset for empty or
			// malformed input.
			item.setLoadComplete(true);
		}
	}

	@Override
	public WebViewCellMaster parse(String jsonData) {
		WebViewCellMaster master = new WebViewCellMaster();
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject json = new JSONObject(jsonData);
				// The raw string is stored only after it parses as a JSON object.
				master.setJsonData(jsonData);
				parseJson(master, json);
			} catch (JSONException e) {
				LogFactory
						.get()
						.e(PageMasterParser.class,
								"WebViewMasterItem Parser error ", e);
			}
		} else {
			LogFactory
					.get()
					.e(PageMasterParser.class,
							"WebViewMasterItem Parser error: Input data is empty!");
		}
		System.gc();
		return master;
	}
}
