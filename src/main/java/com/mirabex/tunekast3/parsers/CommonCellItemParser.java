/*
 * Turns a JSON object text into a CommonCellItem by copying nine string fields, and each field
 * defaults to an empty string when its key is missing. parse builds the JSON object and passes it,
 * along with a model from getNew, to deserialize, which copies the fields. Errors are logged, and
 * the starting model is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json parser.
 * 
 */
public class CommonCellItemParser implements Parser<CommonCellItem>, Serializer<CommonCellItem, JSONObject> {

	@Override
	public CommonCellItem parse(final String data) {
		// Starting from getNew means empty input or malformed JSON still yields a non-null blank
		// item, not null.
		CommonCellItem model = getNew();
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				model = deserialize(jsonObject, model);
			} catch (JSONException e) {
			    LogFactory.get().e(getClass(), "Parser error ", e);
			}
		} else {
		    LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
		}

		System.gc();
		return model;
	}

	/**
	 * Overridable factory for the model that parse starts from; deserialize does not use it and
	 * creates a plain CommonCellItem when it is given null.
	 */
	protected CommonCellItem getNew() {
		return new CommonCellItem();
	}

	@Override
	public CommonCellItem deserialize(JSONObject jsonObject, CommonCellItem model) {
		if (jsonObject != null) {
			if (model == null) {
				model = new CommonCellItem();
			}
			model.setCellId(jsonObject.optString("cell_id", ""));
			model.setCellImg(jsonObject.optString("cell_img", ""));
			model.setCellImgMd5(jsonObject.optString("cell_img_md5", ""));
			model.setCellText(jsonObject.optString("cell_text", ""));
			// The cell_line_1 and cell_line_2 keys fill the title and subtitle.
			model.setCellTitle(jsonObject.optString("cell_line_1", ""));
			model.setCellSubtitle(jsonObject.optString("cell_line_2", ""));
			model.setAudioUrl(jsonObject.optString("audio_url", ""));
			model.setCellAtnUrl(jsonObject.optString("cell_atn_url", ""));
			model.setCellAtnDest(jsonObject.optString("cell_atn_dest", ""));
		} else {
			// A null JSON object yields null, whatever model was passed in.
			model = null;
		}
		
		return model;
	}

	@Override
	public JSONObject serialize(CommonCellItem entity, JSONObject data) {
		return null;
	}
}
