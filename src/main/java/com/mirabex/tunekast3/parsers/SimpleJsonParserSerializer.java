/*
 * Template base for parsers that map a model to and from a JSONObject. parse, serialize and
 * deserialize handle null checks, object creation and logging, then call the protected hooks
 * newModel, doSerialize and doDeserialize, which do nothing by default and are meant to be
 * overridden. Models implementing JsonStorable also get the raw text and the load-complete flag on
 * parse. Shared helpers read and write a group of ad settings whose keys share a prefix.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BaseModel;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJsonParserSerializer<M> implements Parser<M>,
	Serializer<M, JSONObject> {

	@Override
	public M parse(String resultParam) {
		M model = null;
		if (!TextUtils.isEmpty(resultParam)) {
			try {
				JSONObject obj = new JSONObject(resultParam);
				model = deserialize(obj, null);
	            // Only JsonStorable models receive the raw text and the flag; other model types
	            // come back without them.
	            if (model != null && model instanceof JsonStorable) {
	                ((JsonStorable) model).setJsonData(resultParam);
	                ((JsonStorable)model).setLoadComplete(true);
	            }
			} catch (JSONException ex) {
	        	LogFactory.get().e(getClass(), "Parser error ", ex);
			}
		} else {
			LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
		}
        System.gc();
        return model;
	}

	@Override
	public JSONObject serialize(M source, JSONObject data) {
		JSONObject result = null;
		if (source != null) {
			if (data == null) {
				data = new JSONObject();
			}
			try {
				// If doSerialize throws, the error is logged and null is returned, although data
				// may already hold some keys.
				doSerialize(data, source);
				result = data;
			} catch (JSONException ex) {
	        	LogFactory.get().e(getClass(), "Fail to serialize : " + source, ex);
			}
			System.gc();
		}
		return result;
	}

	@Override
	public M deserialize(JSONObject data, M model) {
		M result = null;
		if (data == null) {
			result = null;
		} else {
			if (model == null) {
				// The base newModel returns null, so a subclass must override it unless callers
				// always pass a model; otherwise doDeserialize receives null.
				model = newModel();
			}
			doDeserialize(model, data);
			result = model;
			System.gc();
		}
		
		return result;
	}
	
	protected M newModel() {
		return null;
	}
	
	protected void doSerialize(JSONObject data, M source) throws JSONException {
	}
	
	protected void doDeserialize(M destination, JSONObject data) {
	}
	
	protected void deserializeAdProperties(BaseModel.AdProperties ad, String prefix, 
			JSONObject obj) {
		// Keys are the prefix plus a fixed suffix: prefix "ad_list_" reads ad_list_site_id,
		// ad_list_partner_id and so on, each defaulting to empty.
		ad.setAdSiteId(obj.optString(prefix + "site_id", ""));
		ad.setAdPartnerId(obj.optString(prefix + "partner_id", ""));
		ad.setAdParameters(obj.optString(prefix + "parameters", ""));
		ad.setAdWidth(obj.optString(prefix + "width", ""));
		ad.setAdHeight(obj.optString(prefix + "height", ""));
		ad.setAdPollTime(obj.optString(prefix + "poll", ""));
	}
	
	protected void serializeAdProperties(BaseModel.AdProperties ad, String prefix, 
			JSONObject obj) throws JSONException {
		
		// Site id, partner id and parameters are always written, while width, height and poll are
		// written only when non-empty.
		obj.put(prefix + "site_id", ad.getAdSiteId());
		obj.put(prefix + "partner_id", ad.getAdPartnerId());
		obj.put(prefix + "parameters", ad.getAdParameters());
		if (!TextUtils.isEmpty(ad.getAdWidth())) {
			obj.put(prefix + "width", ad.getAdWidth());	
		}
		
		if (!TextUtils.isEmpty(ad.getAdHeight())) {
			obj.put(prefix + "height", ad.getAdHeight());	
		}
		
		if (!TextUtils.isEmpty(ad.getAdPollTime())) {
			obj.put(prefix + "poll", ad.getAdPollTime());	
		}
	}

}
