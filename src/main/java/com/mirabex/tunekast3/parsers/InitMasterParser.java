/*
 * Reads the src and url strings from a JSON object into an InitMaster. Empty text fails in the
 * JSONObject constructor, the error is printed, and a model with unset fields is returned.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.InitMaster;

import org.json.JSONException;
import org.json.JSONObject;

public class InitMasterParser implements Parser<InitMaster> {

	@Override
	public InitMaster parse(final String src) {
		InitMaster model = new InitMaster();
		try {
			JSONObject jsonObject = new JSONObject(src);
			model.setSrc(jsonObject.optString("src", ""));
			model.setUrl(jsonObject.optString("url", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.gc();
		return model;
	}

}
