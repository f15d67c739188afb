/*
 * Supplies the SimpleJsonParserSerializer hooks for UserInfo: four string fields stored under
 * camelCase keys.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see {@link SimpleJsonParserSerializer}
 * 
 */
public class UserInfoParser extends SimpleJsonParserSerializer<UserInfo> {

	@Override
	protected UserInfo newModel() {
		return new UserInfo();
	}

	@Override
	protected void doSerialize(JSONObject jsonData, UserInfo userInfo)
			throws JSONException {
		// These keys must match the ones doDeserialize reads for a round trip to preserve the
		// values.
		jsonData.put("email", userInfo.getEmail());
		jsonData.put("firstName", userInfo.getFirstName());
		jsonData.put("lastName", userInfo.getLastName());
		jsonData.put("telephone", userInfo.getTelephone());
	}

	@Override
	protected void doDeserialize(UserInfo userInfo, JSONObject jsonData) {
		userInfo.setEmail(jsonData.optString("email", ""));
		userInfo.setFirstName(jsonData.optString("firstName", ""));
		userInfo.setLastName(jsonData.optString("lastName", ""));
		userInfo.setTelephone(jsonData.optString("telephone", ""));
		// Missing keys become "", and the item is marked load-complete every time this method
		// runs.
		userInfo.setLoadComplete(true);
	}

}
