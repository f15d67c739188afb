/*
 * Converts pre-roll audio data between JSON and the PrerollAudio model: parse reads a raw string
 * through deserialize and keeps the raw text, and serialize writes the model back under the same
 * keys. After parsing, the result always goes through the injected testing helper, whose return
 * value replaces the model. Malformed JSON yields null before that hand-off, while blank input
 * yields an empty model.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollAudioParser implements Parser<PrerollAudio>, Serializer<PrerollAudio, JSONObject> {

	@Inject
	private TestingHelper testingHelper;
	
    @Override
    public PrerollAudio parse(String resultParam) {
    	PrerollAudio model = new PrerollAudio();

        if (!TextUtils.isEmpty(resultParam)) {
            try {
                JSONObject obj = new JSONObject(resultParam);
                model = deserialize(obj, model);
                model.setJsonData(resultParam);
            } catch (JSONException ex) {
                LogFactory.get().e(PrerollAudioParser.class, "PrerollAudioParser error ", ex);
                model = null;
            }
        } else {
        	LogFactory.get().e(PrerollAudioParser.class, "PrerollAudioParser error: " +
        			"Input data is empty!");
        }

        // Runs for every input, including a null model and a blank string, and whatever it returns
        // is what parse returns.
        model = testingHelper.prepareTestData(2055, model, resultParam);
        
        System.gc();
        return model;
    }

	@Override
	public JSONObject serialize(PrerollAudio source, JSONObject obj) {
		if (source == null) {
			return null;
		} else if (obj == null) {
			obj = new JSONObject();
		}
		try {
			obj.put("pre_roll_audio_id", source.getAudioId());
			obj.put("pre_roll_audio_url", source.getAudioUrl());
			obj.put("pre_roll_audio_md5", source.getAudioMd5());
			source.setAudioMd5(obj.optString("pre_roll_audio_md5", ""));
			// The tracking key is written only for a non-empty list, so an empty or null list
			// leaves any existing pre_roll_audio_tracking in a passed-in object as it was.
			if (source.getAudioTrackingUrls() != null && source.getAudioTrackingUrls().size() > 0) {
				JSONArray array = new JSONArray();
				for (String itm : source.getAudioTrackingUrls()) {
					array.put(itm);
				}
				obj.put("pre_roll_audio_tracking", array);
			}
			obj.put("pre_roll_audio_interval", source.getAudioInterval());
		} catch (Exception ex) {
			// Errors are logged and the partly filled object is still returned, not null.
			LogFactory.get().e(PrerollAudioParser.class, "PrerollAudioParser serialization error", ex);
		}
		return obj;
	}

	@Override
	public PrerollAudio deserialize(JSONObject source, PrerollAudio model) {
		if (model == null) {
			model = new PrerollAudio();
		}

		model.setAudioId(source.optString("pre_roll_audio_id", ""));
		model.setAudioUrl(source.optString("pre_roll_audio_url", ""));
		model.setAudioMd5(source.optString("pre_roll_audio_md5", ""));
		JSONArray array = source.optJSONArray("pre_roll_audio_tracking");
		if (array != null) {
			for(int indx=0; indx < array.length(); indx++) {
				// Each tracking entry is appended in array order.
				model.addTrackingUrl(array.optString(indx, ""));
			}
		}
		// Read as a long, defaulting to 0 when absent or not numeric.
		model.setAudioInterval(source.optLong("pre_roll_audio_interval", 0));

		return model;
	}
}
