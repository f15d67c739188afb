package com.mirabex.tunekast3.utils.ads;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a DoubleClick (Google) ad provider's parameters from the ad configuration.
 */
public class DoubleClickUtils {

	private static final String SIZES = "sizes";

	/**
	 * The provider's parameters as strings, less the given key (the ad unit id) and the sizes.
	 */
	public static Map<String, String> filterOutParams(JSONObject params, String excludedKey) {
		Map<String, String> result = new HashMap<String, String>();
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.equals(excludedKey) && !key.equals(SIZES)) {
					result.put(key, params.optString(key));
				}
			}
		}
		return result;
	}

	/**
	 * The ad sizes the provider allows, each as "WIDTHxHEIGHT": a JSON array or a comma separated list.
	 */
	public static ArrayList<String> getInterstitialSizes(JSONObject params) {
		ArrayList<String> result = new ArrayList<String>();
		if (params != null) {
			JSONArray array = params.optJSONArray(SIZES);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					result.add(array.optString(i).trim());
				}
			} else if (!TextUtils.isEmpty(params.optString(SIZES))) {
				for (String size : params.optString(SIZES).split(",")) {
					result.add(size.trim());
				}
			}
		}
		return result;
	}
}
