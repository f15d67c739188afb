/*
 * Converts registration data between JSON and the RegistrationData model. parse turns a raw string
 * into a new model through deserialize and returns null on blank or malformed input, so callers
 * must handle a null result. serialize writes only non-empty texts and a non-empty field list, and
 * deserialize reads the same keys back, adding each array entry to the model as a string.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.RegistrationData;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDataParser implements Parser<RegistrationData>, 
	Serializer<RegistrationData, JSONObject> {
	
    @Override
    public RegistrationData parse(String resultParam) {
        RegistrationData registrationData = null;

        if (!TextUtils.isEmpty(resultParam)) {
            try {
                JSONObject objet = new JSONObject(resultParam);
                registrationData = deserialize(objet, null);
            } catch (JSONException ex) {
                LogFactory.get().e(getClass(), "Parser error ", ex);
            }
        } else {
        	LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
        }

        System.gc();
        return registrationData;
    }

	@Override
	public JSONObject serialize(RegistrationData source, JSONObject obj) {
		if (source == null) {
			return null;
		} else if (obj == null) {
			obj = new JSONObject();
		}
		try {
			if (!TextUtils.isEmpty(source.getIntroductionText())) {
				obj.put("introduction_text", source.getIntroductionText());
			}
			if (!TextUtils.isEmpty(source.getIntroductionUrl())) {
				// The introduction URL travels under the privacy_url key in both directions.
				obj.put("privacy_url", source.getIntroductionUrl());
			}
			if (source.getFields().size() > 0) {
				JSONArray fieldsArray = new JSONArray();
				for (RegistrationData.RegistrationField field : source.getFields()) {
					// Only each field's value is written; deserialize rebuilds fields from these
					// plain strings.
					fieldsArray.put(field.getValue());
				}
				obj.put("fields_array", fieldsArray);
			}
		} catch (JSONException ex) {
			LogFactory.get().e(getClass(), "Fail to serialize : " + source, ex);
			// On a JSON error the caller gets null, not a half-filled object.
			obj = null;
		}
		return obj;
	}

	@Override
	public RegistrationData deserialize(JSONObject source, RegistrationData model) {
		if (source == null) {
			// A null source yields null even when a model was passed in.
			model = null;
		} else {
			if (model == null) {
				model = new RegistrationData();
			}
			model.setIntroductionText(source.optString("introduction_text"));
			model.setIntroductionUrl(source.optString("privacy_url"));
			JSONArray array = source.optJSONArray("fields_array");
			if (array != null) {
				for (int i=0; i<array.length(); i++) {
					model.add(array.optString(i));
				}
			}
		}

		return model;
	}
	
}
