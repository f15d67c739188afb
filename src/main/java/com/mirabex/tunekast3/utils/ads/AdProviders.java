/*
 * Maps ad provider ids and ad placement type ids to short names and back. The static block fills
 * two pairs of hash maps when the class loads and stores every name lowercased. As a result, name
 * lookups ignore case, and id lookups return the lowercased form.
 */
package com.mirabex.tunekast3.utils.ads;

import android.text.TextUtils;

import java.util.HashMap;

public class AdProviders {

	public final static int PROVIDER_UNKNOWN = 1;
	public final static int PROVIDER_GOOGLE_DFP = 10;
	public final static int PROVIDER_MILLENIALL_MEDIA = 20;
	public final static int PROVIDER_OATH = 30;

	public final static int TYPE_UNKNOWN = 1;
	public final static int TYPE_DEFAULT = 100;
	public final static int TYPE_INTERSTITIAL = 20;
	public final static int TYPE_PREROLL= 10;
	public final static int TYPE_PLAYER = 30;
	public final static int TYPE_MAIN_SCREEN = 40;
	public final static int TYPE_PODCAST = 50;

	/**
	 * registerProvider and registerType are private and called only from the static block, so
	 * these maps do not change after class loading.
	 */
	private static HashMap<String, Integer> providersByName = new HashMap<String, Integer>();
	private static HashMap<Integer, String> providerNames = new HashMap<Integer, String>();

	private static HashMap<String, Integer> typesByName = new HashMap<String, Integer>();
	private static HashMap<Integer, String> typeNames = new HashMap<Integer, String>();

	static {
		registerProvider(PROVIDER_UNKNOWN, "unknown");
		registerProvider(PROVIDER_GOOGLE_DFP, "google");
		registerProvider(PROVIDER_MILLENIALL_MEDIA, "mm");
		registerProvider(PROVIDER_OATH, "oath");

		registerType(TYPE_UNKNOWN, "unknown");
		registerType(TYPE_DEFAULT, "default");
		registerType(TYPE_INTERSTITIAL, "interstitial");
		registerType(TYPE_PREROLL, "preroll");
		registerType(TYPE_PLAYER, "player");
		registerType(TYPE_MAIN_SCREEN, "mainScreen");
		registerType(TYPE_PODCAST, "podcast");
	}

	private static void registerProvider(int id, String name) {
		providersByName.put(name.toLowerCase(), id);
		providerNames.put(id, name.toLowerCase());
	}

	private static void registerType(int id, String name) {
		typesByName.put(name.toLowerCase(), id);
		typeNames.put(id, name.toLowerCase());
	}

	public static String getProviderName(int id) {
		String providerName = providerNames.get(id);
		// Unregistered ids give an empty string, not null.
		return providerName == null ? "" : providerName;
	}

	public static int getProviderId(String providerName) {
		Integer pId = null;
		if (!TextUtils.isEmpty(providerName)) {
			pId = providersByName.get(providerName.toLowerCase());
		}
		// Null, empty or unregistered names fall back to PROVIDER_UNKNOWN. For example, "Google"
		// becomes "google" and returns 10, while "admob" returns 1.
		if (pId == null) {
			return AdProviders.PROVIDER_UNKNOWN;
		}
		return pId;
	}

	/**
	 * Because names are lowercased on registration, TYPE_MAIN_SCREEN (40) comes back as
	 * "mainscreen", not "mainScreen".
	 */
	public static String getNameOfType(int id) {
		String typeName = typeNames.get(id);
		return typeName == null ? "" : typeName;
	}

	public static int getIdOfName(String typeName) {
		Integer tId = null;
		if (!TextUtils.isEmpty(typeName)) {
			tId = typesByName.get(typeName.toLowerCase());
		}
		// Same fallback as getProviderId: "MainScreen" maps to 40, and null or an unknown name
		// maps to TYPE_UNKNOWN.
		if (tId == null) {
			return AdProviders.TYPE_UNKNOWN;
		}
		return tId;
	}
}
