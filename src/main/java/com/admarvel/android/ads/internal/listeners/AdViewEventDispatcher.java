/*
 * Forwards ad-view events to whichever of two host listeners is set. The basic listener gets
 * request, receive, failure, click, expand, close and unload events, and the extended listener
 * gets only fetch and display. Each notify method reads its listener at call time, so a listener
 * set later through the setters applies to later events. With no listener, the event is dropped
 * and two messages are logged, one at the public level and one at the private level. No state is
 * kept beyond the two listener references.
 */
package com.admarvel.android.ads.internal.listeners;

import android.content.Context;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.logging.Logger;
import com.admarvel.android.ads.internal.DeviceInfo;

import java.util.Map;

public class AdViewEventDispatcher {
	

	/**
	 * Receives most events. When it is null, those events are only logged.
	 */
	private AdMarvelView.AdMarvelViewListener viewListener;
	/**
	 * Kept apart from viewListener. A host that sets only the basic listener never sees fetch or
	 * display events, and a host that sets only this one sees nothing else.
	 */
	private AdMarvelView.AdMarvelViewExtendedListener extendedListener;

	/**
	 * notifies the listener if the ad fails to receive
	 */
	public void notifyFailedToReceive (Context context, AdMarvelView adMarvelViewLocal,
			int eventID, AdMarvelUtils.ErrorReason errorReason, String event,
			int adPosition, Map<String, Object> metaData, String adType) {
		// Context, event, position, metadata and ad type are accepted so the signature matches the
		// other dispatchers. Only the view, the error code and the reason reach the listener.
		if (viewListener != null) {
			// Turns the numeric code into readable text for the log only. The listener gets the
			// raw eventID together with errorReason.
			Logger.log("Ad failed to receive. Error Code-"+eventID+" error reason-"+DeviceInfo.getErrorMessage(eventID), Logger.LogLevel.LEVEL_1);
			viewListener.onFailedToReceiveAd(adMarvelViewLocal, eventID, errorReason);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onFailedToReceiveAd: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}
	
	/**
	 * notifies the listener if the ad is received
	 */
	public void notifyReceived (Context context, AdMarvelView adMarvelViewLocal,
			String event, int adPosition, Map<String, Object> metaData, String adType) {
		if (viewListener != null) {
			Logger.log("Ad received.", Logger.LogLevel.LEVEL_1);
			// Only the view is passed. Success details such as the ad type are not forwarded.
			viewListener.onReceiveAd(adMarvelViewLocal);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onReceiveAd: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}

	/**
	 * notifies the listener if the ad is clicked
	 */
	public void notifyClicked (Context context, AdMarvelView adMarvelViewLocal,
			String event, String adCommand, int adAdMarvelEventPosition,
			Map<String, Object> metaData, String adType) {
		if (viewListener != null) {
			Logger.log("Clicked on the ad.", Logger.LogLevel.LEVEL_1);
			// The event string given by the caller is passed through unchanged as the click
			// detail.
			viewListener.onClickAd(adMarvelViewLocal, event);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onClickAd: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}

	/**
	 * Replaces any earlier extended listener. Passing null turns off fetch and display
	 * notifications.
	 */
	public void setExtendedListener(
			AdMarvelView.AdMarvelViewExtendedListener extendedListener) {
		this.extendedListener = extendedListener;
	}
	
	/**
	 * Replaces any earlier basic listener. Passing null makes every other notify method only log.
	 */
	public void setViewListener(AdMarvelView.AdMarvelViewListener viewListener) {
		this.viewListener = viewListener;
	}
	
	/**
	 * notifies the listener if the ad is requested
	 */
	public void notifyRequested (AdMarvelView adMarvelViewLocal) {
		if (viewListener != null) {
			Logger.log("Requested for the ad.", Logger.LogLevel.LEVEL_1);
			viewListener.onRequestAd(adMarvelViewLocal);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onRequestAd: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}
	
	/**
	 * notifies the listener if the ad is fetched
	 */
	public void notifyFetched (AdMarvelView adMarvelViewLocal, AdMarvelAd ad) {
		// Fetch goes to the extended listener, which also gets the parsed AdMarvelAd. The basic
		// listener has no matching callback.
		if (extendedListener != null) {
			Logger.log("Ad is fetched.", Logger.LogLevel.LEVEL_1);
			extendedListener.onAdFetched(adMarvelViewLocal, ad);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onFetchedAd: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}
	
	/**
	 * notifies the listener if the ad is displayed
	 */
	public void notifyDisplayed (Context context, AdMarvelView adMarvelViewLocal,
			String event, int adPosition, Map<String, Object> metaData, String adType) {
		// Display also goes only to the extended listener. This differs from the interstitial
		// dispatcher, where display goes to the main listener.
		if (extendedListener != null) {
			Logger.log("Ad is displayed.", Logger.LogLevel.LEVEL_1);
			extendedListener.onAdDisplayed(adMarvelViewLocal);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onDisplayedAd: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}
	
	/**
	 * notifies the listener if the ad is expanded
	 */
	public void notifyExpanded (AdMarvelView adMarvelViewLocal) {
		if (viewListener != null) {
			Logger.log("Ad is expanded.", Logger.LogLevel.LEVEL_1);
			// Expand, close and unload pass only the view, so the listener must look up any
			// further state itself.
			viewListener.onExpand(adMarvelViewLocal);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onExpand: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}
	
	/**
	 * notifies the listener if the ad is closed
	 */
	public void notifyClosed (AdMarvelView adMarvelViewLocal) {
		if (viewListener != null) {
			Logger.log("Ad is closed.", Logger.LogLevel.LEVEL_1);
			viewListener.onClose(adMarvelViewLocal);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onClose: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}

	/**
	 * notifies the listener if the ad is unloaded
	 */
	public void notifyUnloaded (AdMarvelView adMarvelViewLocal) {
		if (viewListener != null) {
			Logger.log("Ad is unloaded.", Logger.LogLevel.LEVEL_1);
			viewListener.onAdUnloaded(adMarvelViewLocal);
		} else {
			Logger.log("error- No listener found.", Logger.LogLevel.LEVEL_1);
			Logger.log("AdMarvelViewListenerImpl:onAdUnloaded: error- No listener found.", Logger.LogLevel.LEVEL_PRIVATE);
		}
	}

}
