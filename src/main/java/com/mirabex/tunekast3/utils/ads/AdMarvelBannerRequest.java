/*
 * Banner request backed by an AdMarvel view, carrying the targeting parameters, partner and site
 * ids and the view listener. Hiding and showing pause and resume that view with the hosting
 * screen's activity. Two requests match only when they wrap the very same view instance.
 */
package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelView;

import java.util.Map;

public class AdMarvelBannerRequest extends AdBannerRequest {

	private AdMarvelView adMarvelView;

	private Map<String, Object> adParameters;

	private boolean enableAutoScaling;

	private boolean enableFitToScreenForTablets;

	private String partnerId;
	
	private String siteId;

	private AdMarvelView.AdMarvelViewListener listener;

	public AdMarvelBannerRequest(String name,
			Map<String, Object> adParameters, String partnerId, String siteId,
			WithInterstitialRequest activity,
			AdMarvelView.AdMarvelViewListener listener, AdMarvelView adMarvelView) {
		super(name, activity);
		this.adParameters = adParameters;
		this.partnerId = partnerId;
		this.siteId = siteId;
		this.listener = listener;
		this.adMarvelView = adMarvelView;
		// Library type 2 marks requests of this kind; DoubleClickBannerRequest uses 3.
		setLibType(2);
	}

	public AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	public void setAdMarvelView(AdMarvelView adMarvelView) {
		this.adMarvelView = adMarvelView;
	}

	public Map<String, Object> getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(Map<String, Object> adParameters) {
		this.adParameters = adParameters;
	}

	public boolean isEnableAutoScaling() {
		return enableAutoScaling;
	}

	public void setEnableAutoScaling(boolean enableAutoScaling) {
		this.enableAutoScaling = enableAutoScaling;
	}

	public boolean isEnableFitToScreenForTablets() {
		return enableFitToScreenForTablets;
	}

	public void setEnableFitToScreenForTablets(
			boolean enableFitToScreenForTablets) {
		this.enableFitToScreenForTablets = enableFitToScreenForTablets;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public AdMarvelView.AdMarvelViewListener getListener() {
		return listener;
	}

	public void setListener(AdMarvelView.AdMarvelViewListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void hideBanner() {
		super.hideBanner();
		if (adMarvelView != null) {
			// getActivity() must be non-null whenever a view is set, because the host is
			// dereferenced here; the same holds in showBanner.
			adMarvelView.pause(getActivity().asActivity());
		}
	}

	@Override
	public void showBanner() {
		super.showBanner();
		if (adMarvelView != null) {
			adMarvelView.resume(getActivity().asActivity());
		}
	}

	@Override
	public boolean isSameAdBanner(AdBannerRequest other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof AdMarvelBannerRequest)) {
			return false;
		}
		AdMarvelBannerRequest otherAmv = (AdMarvelBannerRequest) other;
		// This is a reference comparison, so requests with different views never match, even if
		// the views look equal, while two requests whose views are both null do match.
		return otherAmv.adMarvelView == adMarvelView;
	}

	@Override
	public String toString() {
		String ak;
		if (adParameters != null) {
			// The "ak" entry is the ad-sync value that AdSyncController puts into target maps; it
			// must be a String or the cast throws.
			Object akObj = adParameters.get("ak");
			ak = (String) akObj;
			if (ak == null) {
				ak = "<no adSync>";
			}
		}else{
			// For example, null parameters print "adSync: <no adParameters>", and a map without
			// "ak" prints "adSync: <no adSync>".
			ak = "<no adParameters>";
		}
		return super.toString() + ", adSync: " + ak + ", site=" + siteId
				+ ", partner=" + partnerId + ", params = " + getAdParameters();
	}

}
