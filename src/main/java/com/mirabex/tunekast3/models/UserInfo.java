/*
 * Holds a user's email, names and telephone, plus the tag, type and time of a recording they go
 * with. Only the four personal fields make up the stored form: getJsonData builds it from them on
 * each call, and setJsonData keeps nothing.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable, JsonStorable {
	private static final long serialVersionUID = -4716209530921848237L;

	private String email;
	private String firstName;
	private String lastName;
	private String telephone;

	// Tag of the recording the user info goes with (not stored)
	private String tag;
	/**
	 * Like tag, these two are left out of getJsonData, so they are lost when only the stored form
	 * is kept.
	 */
	private String tagType;
	private String tagTime;

	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/** The stored form follows the fields, as {@link com.mirabex.tunekast3.parsers.UserInfoParser} reads it. */
	@Override
	public String getJsonData(Context context) {
		// A fresh object each call: null fields are left out, since org.json drops keys whose
		// value is null, and a user with all four fields null gives "{}".
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("firstName", firstName);
			json.put("lastName", lastName);
			json.put("telephone", telephone);
		} catch (JSONException e) {
			LogFactory.get().e(UserInfo.class, "fail to get json", e);
		}
		// Returned even after a logged failure, holding whatever keys were put before it.
		return json.toString();
	}

	@Override
	public void setJsonData(String jsonData) {
		// nothing to keep: getJsonData() makes the stored form from the fields
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTagType() {
		return tagType;
	}

	public void setTagType(String tagType) {
		this.tagType = tagType;
	}

	public String getTagTime() {
		return tagTime;
	}

	public void setTagTime(String tagTime) {
		this.tagTime = tagTime;
	}
}
