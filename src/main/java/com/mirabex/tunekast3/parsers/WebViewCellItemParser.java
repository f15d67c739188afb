/*
 * Reads one web-view cell from JSON into a WebViewCellItem. WebViewCellMasterParser reuses
 * parseJson for every entry of its array.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.WebViewCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCellItemParser implements Parser<WebViewCellItem> {

	/**
	 * A null json leaves the item untouched. Image width and height are kept as strings, with ""
	 * when absent.
	 */
	public void parseJson(WebViewCellItem item, JSONObject json) {
		if (json != null) {
			item.setCellId(json.optString("cell_id", ""));
			item.setCellImg(json.optString("cell_img", ""));
			item.setCellImageWidth(json.optString("cell_img_width", ""));
			item.setCellImageHeight(json.optString("cell_img_height", ""));
			item.setCellImgMd5(json.optString("cell_img_md5", ""));
			item.setCellText(json.optString("cell_text", ""));
			item.setCellAtnUrl(json.optString("cell_atn_url", ""));
			item.setCellAtnDest(json.optString("cell_atn_dest", ""));
		}
	}

	@Override
	public WebViewCellItem parse(String jsonData) {
		// Always returns a non-null item. Empty or malformed input yields a default-constructed
		// item and a log entry.
		WebViewCellItem archiveMaster = new WebViewCellItem();
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject json = new JSONObject(jsonData);
				parseJson(archiveMaster, json);
			} catch (JSONException e) {
				LogFactory.get().e(
						WebViewCellItemParser.class, "WebViewCellItemParser error ",
						e);
			}
		} else {
			LogFactory
					.get()
					.e(WebViewCellItemParser.class,
							"WebViewCellItemParser error: Input data is empty!");
		}
		System.gc();
		return archiveMaster;
	}
}
