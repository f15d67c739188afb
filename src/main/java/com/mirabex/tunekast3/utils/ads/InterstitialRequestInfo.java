/*
 * Plain holder for an interstitial request's key, targeting parameters, partner id and site id,
 * all public and mutable.
 */
package com.mirabex.tunekast3.utils.ads;

import java.util.Map;

public class InterstitialRequestInfo {
	
	public String key;
	public Map<String, Object> targetParams;
	public String partnerId;
	public String siteId;
	
	public InterstitialRequestInfo() {
		super();
	}

	/**
	 * This constructor leaves targetParams and siteId null.
	 */
	public InterstitialRequestInfo(String key, String partnerId) {
		super();
		this.key = key;
		this.partnerId = partnerId;
	}

	public InterstitialRequestInfo(String key,
			Map<String, Object> targetParams, String partnerId, String siteId) {
		super();
		this.key = key;
		this.targetParams = targetParams;
		this.partnerId = partnerId;
		this.siteId = siteId;
	}

	
}
