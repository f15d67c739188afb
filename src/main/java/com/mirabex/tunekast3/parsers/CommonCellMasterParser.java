/*
 * Builds a CommonCellMaster from JSON whose items array holds cell objects, and passes each
 * element to the injected CommonCellItemParser.deserialize. parse converts the text, runs
 * deserialize, and then keeps the raw text on the model. deserialize appends the items and marks
 * the model loaded.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json parser.
 * 
 */
public class CommonCellMasterParser implements Parser<CommonCellMaster>, Serializer<CommonCellMaster, JSONObject> {

	/**
	 * Set by field injection after construction, so it stays null for an instance made with plain
	 * new; deserialize needs it as soon as there is an items array.
	 */
	@Inject
	private CommonCellItemParser itemParser;
	
	public CommonCellMasterParser() {
	}
	
	public CommonCellItemParser getItemParser() {
		return itemParser;
	}

	@Override
	public CommonCellMaster parse(final String data) {
		CommonCellMaster model = getNew();
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				model = deserialize(jsonObject, model);
				// Reached only after the text parsed as a JSON object, so the stored text is
				// always valid JSON.
				model.setJsonData(data);
			} catch (JSONException e) {
			    LogFactory.get().e(getClass(), "Parser error ", e);
			}
		} else {
		    LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
		}

		System.gc();
		return model;
	}

	@Override
	public CommonCellMaster deserialize(JSONObject jsonObject, CommonCellMaster model) {
		if (jsonObject != null) {
			if (model == null) {
				model = new CommonCellMaster();
			}
			// A missing or non-array items key skips the loop, but the model is still marked
			// loaded.
			JSONArray itemsArray = jsonObject.optJSONArray("items");
			CommonCellItemParser itemParser = getItemParser();
			if (itemsArray != null) {
				// Items are appended to what the model already holds; a model passed in is not
				// cleared first.
				for (int i = 0; i < itemsArray.length(); i++) {
					CommonCellItem cellItem = itemParser.deserialize(itemsArray.optJSONObject(i), null);
					model.addItem(cellItem);
				}
			}
			model.setLoadComplete(true);
		} else {
			model = null;
		}

		return model;
	}

	protected CommonCellMaster getNew() {
		return new CommonCellMaster();
	}

	@Override
	public JSONObject serialize(CommonCellMaster entity, JSONObject data) {
		return null;
	}
}
