/*
 * Banner request backed by a Google publisher ad view, with the ad parameters, a custom targeting
 * map, an ad unit id and a listener. Hiding and showing pause and resume the view directly and
 * need no activity. Two requests match only when they wrap the same view instance.
 */
package com.mirabex.tunekast3.utils.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Map;

public class DoubleClickBannerRequest extends AdBannerRequest {

	private PublisherAdView adView;

	private Map<String, Object> adParameters;

	private Map<String, String> customTargeting;

	private String unitId;

	private AdListener listener;

	public DoubleClickBannerRequest(String name,
			Map<String, Object> adParameters,
			Map<String, String> customTargeting, String unitId,
			WithInterstitialRequest activity, AdListener listener, PublisherAdView adView) {
		super(name, activity);
		this.customTargeting = customTargeting;
		this.unitId = unitId;
		this.listener = listener;
		this.adView = adView;
		this.adParameters= adParameters;
		// Library type 3 marks requests of this kind; AdMarvelBannerRequest uses 2.
		setLibType(3);
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public AdListener getListener() {
		return listener;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public PublisherAdView getAdView() {
		return adView;
	}

	public void setAdView(PublisherAdView adView) {
		this.adView = adView;
	}

	public Map<String, Object> getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(Map<String, Object> adParameters) {
		this.adParameters = adParameters;
	}

	@Override
	public void hideBanner() {
		super.hideBanner();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void showBanner() {
		super.showBanner();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public boolean isSameAdBanner(AdBannerRequest adBanner) {
		if (adBanner == null) {
			return false;
		}
		if (!(adBanner instanceof DoubleClickBannerRequest)) {
			return false;
		}
		DoubleClickBannerRequest amv = (DoubleClickBannerRequest) adBanner;
		// Views are compared by reference, so an AdMarvelBannerRequest never matches, even if both
		// views are null.
		return amv.adView == adView;
	}

	@Override
	public String toString() {
		String ak;
		if (adParameters != null) {
			// "ak" holds the ad-sync value and must be a String or the cast throws; a map without
			// it prints "<no adSync>".
			Object akObj = adParameters.get("ak");
			ak = (String) akObj;
			if (ak == null) {
				ak = "<no adSync>";
			}
		}else{
			ak = "<no adParameters>";
		}
		// customTargeting is not part of the printed text.
		return super.toString() + ", adSync: " + ak + ", unitId=" + unitId
				+ ", params = " + getAdParameters();
	}

	/**
	 * customTargeting has no setter, so only the constructor sets it.
	 */
	public Map<String, String> getCustomTargeting() {
		return customTargeting;
	}

}
