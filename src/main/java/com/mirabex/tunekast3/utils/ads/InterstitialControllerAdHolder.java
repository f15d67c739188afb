/*
 * Mutable record of one AdMarvel interstitial request: its key, completion and success flags, the
 * loaded ad and interstitial objects, the calling activity, the ad network and a completion
 * listener.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;

public class InterstitialControllerAdHolder {
	
	public String key;
	public boolean isRequestComplete;
	public boolean isRequestSuccess;
	public AdMarvelAd ad;
	public AdMarvelInterstitialAds interstitial;
	public AdMarvelInterstitialAds adKey;
	public Activity caller;
	public AdMarvelUtils.SDKAdNetwork adNetwork;
	public AdStatusListener onRequestComplete;
	
	/**
	 * The printed text leaves out caller and onRequestComplete.
	 */
	@Override
	public String toString() {
		return "AdHolder [key=" + key + ", isRequestComplete="
				+ isRequestComplete + ", isRequestSuccess=" + isRequestSuccess
				+ ", adNetwork=" + adNetwork
				+ ", adKey=" + adKey + ", ad=" + ad + ", interstitial="
				+ interstitial + "]";
	}

}
