/*
 * Forwards interstitial events to one listener and, while the interstitial is on screen, reports
 * the ad's tracking event again and again on a single background thread. notifyReceived stores the
 * ad and context that the repeated reports use. notifyDisplayed records the webview GUID,
 * registers for activity lifecycle callbacks and starts the reports. Pausing an AdMarvelActivity
 * stops them and resuming starts them again, and notifyClosed stops them and unregisters. Reports
 * and registration start only if a listener is set when the ad is displayed. refreshEnabled is
 * static, so it pauses reporting for every instance at once.
 */
package com.admarvel.android.ads.internal.listeners;

import android.app.Activity;
import android.content.Context;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelReward;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.ActivityLifecycleManager;
import com.admarvel.android.ads.internal.AdEvent;
import com.admarvel.android.ads.internal.AdEventReporter;
import com.admarvel.android.ads.internal.DeviceInfo;
import com.admarvel.android.ads.internal.Version;
import com.admarvel.android.ads.internal.logging.Logger;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InterstitialEventDispatcher implements ActivityLifecycleManager.ActivityLifecycleListener  {
	
	/**
	 * Set by notifyReceived. The scheduled task reads it on the scheduler thread.
	 */
	private AdMarvelAd ad;
	private Context context;
	private String webviewGuid;
	private ScheduledThreadPoolExecutor scheduler;
	private ActivityLifecycleManager lifecycleManager;
	private AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener;
	private Runnable refreshTask;
	/**
	 * True between a successful startRefresh and the next stopRefresh. stopRefresh does nothing
	 * while this is false.
	 */
	private boolean scheduled = false;
	/**
	 * Cleared after the first schedule, so only the first display reports at once.
	 */
	private boolean firstRun = true;
	/**
	 * Guards against registering twice. unregisterLifecycle acts only when this is true.
	 */
	private boolean registered = false;
	/**
	 * Checked on every tick. When false, ticks keep running but report nothing.
	 */
	public static boolean refreshEnabled = true;
	/**
	 * Passed unchanged to AdEventReporter.report on every tick.
	 */
	private static int defaultDelay = 100;
	
	
	private void startRefresh() {
		// Does not start when there is no event or the event already reports finished.
		if (ad != null && ad.getAdMarvelEvent() != null && !ad.getAdMarvelEvent().isFinished()) {
			if (refreshTask == null) {
				// Created lazily and reused until stopRefresh clears it. The same instance must be
				// passed to scheduler.remove.
				refreshTask = new Runnable() {
					public void run () {
						if (refreshEnabled) {
							reportEvent();
						}
					}
				};
			}
			if (scheduler == null) {
				// A single thread, so two reports never run at the same time.
				scheduler = new ScheduledThreadPoolExecutor(1);
			}
			// the first schedule reports immediately, later ones wait one interval
			if (firstRun) {
				firstRun = false;
				scheduler.scheduleWithFixedDelay(refreshTask, 0, ad.getAdMarvelEvent().getRefreshInterval(), TimeUnit.MILLISECONDS);
			} else {
				// Example: with an interval of 30000 ms, the first display reports at 0 ms and
				// every 30000 ms after that. After a pause and resume, the first report waits
				// 30000 ms.
				scheduler.scheduleWithFixedDelay(refreshTask, ad.getAdMarvelEvent().getRefreshInterval(), ad.getAdMarvelEvent().getRefreshInterval(), TimeUnit.MILLISECONDS);
			}
			scheduled = true;
		}
	}
	
	private void stopRefresh() {
		if (scheduler != null && scheduled) {
			scheduler.remove(refreshTask);
			refreshTask = null;
			// A shut-down executor accepts no new tasks. The field is therefore nulled so the next
			// startRefresh builds a fresh one.
			scheduler.shutdown();
			scheduler.purge();
			scheduler = null;
			scheduled = false;
		}
		
	}
	
	private void reportEvent() {
		
		// Reads the field once, so one tick works on a single ad even if notifyReceived replaces
		// it meanwhile.
		AdMarvelAd ad = this.ad;
		if (ad != null) {
			if (ad.getAdMarvelEvent() != null) {
				AdEvent adMarvelEvent = ad.getAdMarvelEvent();
				AdEventReporter.report(adMarvelEvent, context, defaultDelay);
				// Checked after reporting, so the final report is still sent before the schedule
				// stops itself from its own thread.
				if (adMarvelEvent.isFinished()) {
					stopRefresh();
				}
			}
		}
	}
	
	private void registerLifecycle() {
		// Registration needs SDK level 14 or higher and the GUID set by notifyDisplayed. Without a
		// GUID the ad is never registered.
		if (Version.getAndroidSDKVersion() >= 14 &&  webviewGuid != null && !registered) {
			if (lifecycleManager == null) {
				lifecycleManager = ActivityLifecycleManager.getInstance();
			}
			lifecycleManager.register(webviewGuid, this);
			registered = true;
		}
	}
	
	private void unregisterLifecycle() {
		if (Version.getAndroidSDKVersion() >= 14 &&  registered) {
			if (lifecycleManager == null) {
				lifecycleManager = ActivityLifecycleManager.getInstance();
			}
			// Unregisters under the current webviewGuid. That is the key used at registration
			// unless a later display changed it.
			lifecycleManager.unregister(webviewGuid);
			registered = false;
		}
	}
	
	/**
	 * notifies the listener if the interstitial ad failed to receive
	 */
	public void notifyFailedToReceive (Context context,
			AdMarvelUtils.SDKAdNetwork sdkAdNetwork, int eventID, AdMarvelUtils.ErrorReason errorReason,
			String event, int adAdMarvelEventPosition,
			Map<String, Object> metaData, String adWebID,
			AdMarvelInterstitialAds ads) {
		// Unlike the view dispatcher, nothing is logged when there is no listener.
		if (listener != null) {
			Logger.log("Interstitial ad failed to receive. Error code-"+eventID+" error reason-"+DeviceInfo.getErrorMessage(eventID) , Logger.LogLevel.LEVEL_1);
			listener.onFailedToReceiveInterstitialAd(sdkAdNetwork,ads, eventID, errorReason);
		}
	}

	/**
	 * notifies the listener if the interstitial ad is received
	 */
	public void notifyReceived (Context context,
			AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String event, AdMarvelAd ad,
			String data, int adPosition, Map<String, Object> metaData,
			String adWebID, AdMarvelInterstitialAds ads) {
		// The ad and context are stored even when no listener is set. They are what a later
		// startRefresh and reportEvent use.
		this.ad = ad;
		this.context = context;
		if (listener != null) {
			Logger.log("Interstitial ad received." ,Logger.LogLevel.LEVEL_1);
			listener.onReceiveInterstitialAd(sdkAdNetwork, ads, ad);
		}
	}

	
	/**
	 * notifies the listener if the interstitial ad is clicked
	 */
	public void notifyClicked (Context context,
			String event, String adCategory, int adPosition,
			Map<String, Object> metaData, String adWebID,
			AdMarvelInterstitialAds ads) {
		if (listener != null) {
			Logger.log("Interstitial ad clicked." ,Logger.LogLevel.LEVEL_1);
			listener.onClickInterstitialAd(event, ads);
		}
	}

	
	/**
	 * notifies the listener if interstitial's activity is launched
	 */
	public void notifyActivityLaunched (AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds ads) {
		if (listener != null) {
			Logger.log("AdMarvelActivity launched." ,Logger.LogLevel.LEVEL_1);
			listener.onAdmarvelActivityLaunched(adMarvelActivity, ads);
		}
	}
	
	/**
	 * set the listener for the interstitial events
	 * @param listener the listener implementation for the interstitial ads
	 */
	public void setListener(AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener) {
		this.listener = listener;
	}

	
	/**
	 * notifies the listener if the interstitial ad is requested
	 */
	public void notifyRequested (AdMarvelInterstitialAds ads) {
		if (listener != null) {
			Logger.log("Interstitial ad requested." , Logger.LogLevel.LEVEL_1);
			listener.onRequestInterstitialAd(ads);
		}
	}


	/**
	 * notifies the listener if the interstitial ad is closed
	 */
	public boolean notifyClosed (AdMarvelAd ad, AdMarvelInterstitialAds ads) {
		try {
			if (ad != null) {
				boolean fireRewardEvent = ad.isRewardInterstitial();
				if (fireRewardEvent) {
					AdEvent adMarvelEvent = ad.getAdMarvelEvent();
					// closing before the reward fired reports an unsuccessful reward
					if (adMarvelEvent != null && adMarvelEvent.isRewardPending() && ads != null && !ads.isRewardFired()) {
						adMarvelEvent.setRewardPending(false);
						ads.setRewardFired(false);
						AdMarvelReward reward = new AdMarvelReward();
						reward.setSuccess(false);
						// The reward listener is static and separate from this instance's
						// listener, so this runs even when listener is null.
						if (AdMarvelInterstitialAds.getRewardListener() != null) {
							Logger.log("Interstitial reward ad's reward event received." , Logger.LogLevel.LEVEL_1);
							AdMarvelInterstitialAds.getRewardListener().onReward(reward);	
						}
					}
				}
			}
			// Release, refresh stop and unregistering all happen only when a listener is set, and
			// before its callback runs. Without a listener the method returns false and leaves the
			// scheduler and registration in place.
			if (listener != null) {
				if (ads != null && ads.adMarvelInterstitialAdsPrivate !=null){
					ads.adMarvelInterstitialAdsPrivate.release(ads.WEBVIEW_GUID);
				}
				Logger.log("Interstitial ad closed." , Logger.LogLevel.LEVEL_1);
				stopRefresh();
				unregisterLifecycle();
				listener.onCloseInterstitialAd(ads);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * notifies the listener if the interstitial ad is displayed
	 */
	public void notifyDisplayed (AdMarvelInterstitialAds ads) {
		if (ads != null) {
			// Must be set before registerLifecycle, which needs the GUID to register.
			webviewGuid = ads.WEBVIEW_GUID;
		}
		if (listener != null) {
			Logger.log("Interstitial ad displayed." , Logger.LogLevel.LEVEL_1);
			registerLifecycle();
			startRefresh();
			listener.onInterstitialDisplayed(ads);
		}
	}

	public boolean notifyUnloaded (AdMarvelAd ad, AdMarvelInterstitialAds ads) {
		try {
			// Returns true only when a listener exists and its callback did not throw.
			if (listener != null) {
				Logger.log("Interstitial ad unloaded." , Logger.LogLevel.LEVEL_1);
				listener.onInterstitialAdUnloaded(ads);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public void onInternalDestroy(Activity activity) {
		
	}

	@Override
	public void onInternalPause(Activity activity) {
		// Lifecycle callbacks can arrive for other activities, and only the ad's own activity
		// pauses the reports.
		if (activity instanceof AdMarvelActivity ) {
			stopRefresh();
		}
	}

	@Override
	public void onInternalResume(Activity activity) {
		if (activity instanceof AdMarvelActivity ) {
			// Restarts after the full interval, because firstRun was cleared on the first display.
			// It does nothing if the event has finished meanwhile.
			startRefresh();
		}
	}
}
