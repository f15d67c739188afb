/*
 * Tracks the current ad-sync value, a short code kept in preferences and copied as "ak" into ad
 * targeting maps. Depending on the adSyncEnabled setting, it learns new values from stream
 * metadata broadcasts (setting 1) or from a polling controller (setting 2). Both paths end in
 * onNewAdSync, which stores a changed value and notifies every registered AdMetadataReceiver.
 * initialize must run before the other calls, since it creates the logger, injects members and
 * builds the polling adapter. Commercial metadata broadcasts take a separate path and open a timed
 * web content screen instead.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.WebContentTimerActivity;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.InterstitialAdSyncModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

import roboguice.RoboGuice;

@Singleton
public class AdSyncController implements ObjectManager.ManagedObject {
	
	/**
	 * Set once by initialize and cleared by dispose; it also backs entity.isClosed, which ties
	 * handlerWrapper's work to this controller's lifetime.
	 */
	private boolean initialized = false;
	@Inject
	private BroadcastManager broadcastManager;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private AdSyncPreferences adSyncPreferences;
	@Inject
	private PollingController<AdSyncData> adSyncPollingController;
	@Inject
	private TestingHelper testingHelper;
	private Context context;
	private HandlerWrapper handlerWrapper;
	public static final String SHARED_AD_SYNC_ID = "SHARED_AD_SYNC_ID";

	private InterstitialAdSyncModelAdapter adSyncModelAdapter;

	/**
	 * Receivers notified on each ad-sync change; null and duplicate receivers are refused when
	 * they register.
	 */
	private ArrayList<AdMetadataReceiver> adMetadataReceiveds = new ArrayList<AdMetadataReceiver>();

	private IntentFilter metadataIntentFilter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED);
	private IntentFilter commercialMetadataIntentFilter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED_COMMERCIAL);

	private InterstitialAdSyncUIAdapter adSyncUIAdapter = new InterstitialAdSyncUIAdapter();

	private ClosableEntity entity = new ClosableEntity() {

		@Override
		public boolean isClosed() {
			//when entity is closed the data processing is canceled.
			return !initialized;
		}

	};
	private AdLoggerHelper logger;

	private BroadcastReceiver commercialMetadataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BaseActivity.isAppInBackground()) {
				//when app is background we don't need show any info
				return;
			}
			String url = intent.getStringExtra(MediaPlayerService.METADATA);
			// A missing METADATA extra is passed on as an empty content_url rather than null.
			if (url== null){
				url= "";
			}
			Intent int2 = new Intent(context, WebContentTimerActivity.class);

			// Android requires the new-task flag when an activity is started from a context that
			// is not an Activity.
			int2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int2.putExtra("content_url", url);
			context.startActivity(int2);
		}
	};

	private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			testingHelper.test(322, intent);
			// Only default-type messages carry track metadata to parse. Breaking-news start and
			// finish messages are ignored on purpose, and any other type is only logged.
			int msgType = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
			if (msgType == CurrentMasterFactory.INTENT_DEFAULT) {
				String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
				updateNewMetadata(metadata);
			}else if(msgType == CurrentMasterFactory.INTENT_BREAKING_NEWS ||
					msgType == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH){
				//ignore, nothing
			}else{
				logAdSync("Metadata receiver, receive message, type = "+msgType+" intent: "+intent);
			}
		}
	};

	/**
	 * Receives each polled AdSyncData from the polling controller and feeds its ak parameter into
	 * the same onNewAdSync path that broadcast metadata uses.
	 */
	private class InterstitialAdSyncUIAdapter implements UIAdapter<AdSyncData> {

		@Override
		public void updateUI(AdSyncData data, Runnable runnable) {
			testingHelper.test(321,data);
			if (data != null) {
				logAdSync("UpdateUI to : " + data.getAdSyncId());
				onNewAdSync(data.getAdSyncIdParam());
			}
			// When step UI is finished we must call this method to proceed poll
			// AdSync update data.
			runnable.run();
		}

	}

	@Override
	public void initialize(final Context context, int step) {
		// only the steps that set up the application part
		if ((step == 2 || step == 3) && !initialized) {
			this.initialized = true;
			// Keeps the application context so that the long-lived singleton does not hold on to
			// an Activity.
			this.context = context.getApplicationContext();
			logger = new AdLoggerHelper(AdSyncController.class);
			RoboGuice.injectMembers(this.context, this);
			handlerWrapper = new HandlerWrapper(this.context,
					new Handler(Looper.getMainLooper()), entity);

			// The model adapter needs the injected HTTP helper, preferences and testing helper, so
			// it must be built after injectMembers.
			adSyncModelAdapter = new InterstitialAdSyncModelAdapter(mirabexHttpUtils, handlerWrapper, adSyncPreferences, testingHelper);			
			logAdSync("initialize");
		}
	}

	public AdSyncPreferences getAdSyncPreferences() {
		return adSyncPreferences;
	}

	/**
	 * Synchronized with setAdSync so that a read never interleaves with the read, log and write
	 * sequence there.
	 */
	public synchronized String getAdSync() {
		return (String) adSyncPreferences.adSyncId().get();
	}

	public synchronized void setAdSync(String newAdSync) {
		String current = (String) adSyncPreferences.adSyncId().get();
		logAdSync("set adSync from "
				+ (current == null ? "<null>" : current) + ", to "
				+ (newAdSync == null ? "<null>" : newAdSync));
		adSyncPreferences.adSyncId().set(newAdSync);
	}

	public AdSyncPreferences prefs() {
		return adSyncPreferences;
	}

	public void updateTargetParameters(Map<String, Object> targetParams, String checkAdSync) {
		updateTargetParametersWihAdSync(targetParams, getAdSync(), checkAdSync);
	}

	/**
	 * A null or empty adSync removes any old "ak" key instead of leaving a stale value, so
	 * targetParams must be mutable. For example, adSync "123" stores ak=123.
	 */
	public void updateTargetParametersWihAdSync(Map<String, Object> targetParams, String adSync, String checkAdSync) {
		logAdSync("use adSync : "+adSync+", current : "+getAdSync());
		if(!TextUtils.isEmpty(adSync)){
			targetParams.put("ak", adSync);
		}else{
			targetParams.remove("ak");
		}		
	}

	/**
	 * Metadata is split on hyphens, and only the first two pieces are searched for "ak=";
	 * everything after the marker up to the end of that piece is taken. Example: "Artist - Title
	 * ak=123" gives the pieces "Artist " and " Title ak=123". The first piece has no marker, the
	 * second trims to "Title ak=123" with the marker at index 6, so ak is "123".
	 */
	private void updateNewMetadata(String strMetadata) {
		String ak = null;
		logAdSync("receive metadata =" + strMetadata);
		String[] split = strMetadata.split("[-]");
		if (split.length > 0) {
			String str = split[0];
			str = str.trim();
			int akIndex = str.indexOf("ak=");
			if (akIndex != -1) {
				ak = str.substring((akIndex + 3));
			} else if (split.length > 1) {
				// second line
				str = split[1];
				str = str.trim();
				akIndex = str.indexOf("ak=");
				if (akIndex != -1) {
					ak = str.substring((akIndex + 3));
				}
			}
		}
		if (ak != null) {
			onNewAdSync(ak);
		} else {
			logAdSync("metadata is not adSync, metadata = " + strMetadata);
		}
	}

	/**
	 * Ignores null and any value equal to the stored one ignoring case, so receivers are notified
	 * only once for repeated metadata; for example, "ABC" arriving after "abc" is dropped.
	 */
	private void onNewAdSync(String newAk) {
		if (AdSyncPreferences.AdSyncEnabled.enabled(adSyncPreferences)) {
			String oldAk = getAdSync();
			if (newAk == null || newAk.equalsIgnoreCase(oldAk)) {
				return;
			}
			logAdSync("receive New AdSync = " + newAk + ", old AdSync = "
					+ (oldAk == null ? "<null>" : oldAk));
			setAdSync(newAk);
			fireMetadataReceived();
		}
	}

	private void fireMetadataReceived() {
		logger.i("fireMetadataReceived");
		String adSync = getAdSync();
		// The stored value first passes through testingHelper.prepareTestData, and receivers are
		// notified only when that result is non-null.
		String ak = (String) testingHelper.prepareTestData(312, adSync, AdSyncController.this);
		if (ak != null) {
			logger.i("adSync!=null");
			for (AdMetadataReceiver adMetadataReceived : adMetadataReceiveds) {
				logger.i("receiver.onAdMetadata()");
				adMetadataReceived.onAdMetadata();
			}
		}
	}

	
	/**
	 * Only adds to the receiver list; unlike startMetadataReceiver, it does not start polling.
	 */
	public void registerAdMetadataReceiver(AdMetadataReceiver adMetadataReceiver, String reason) {
		logAdSync("register adSync listener, for : " + reason);
			if (adMetadataReceiver != null && !adMetadataReceiveds.contains(adMetadataReceiver)) {
				adMetadataReceiveds.add(adMetadataReceiver);
			}
		}
		
	/**
	 * Broadcast metadata is used only when adSyncEnabled is 1; when it is 2, startAdSync uses the
	 * polling path instead.
	 */
	public void registerMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter) {
		if (((Integer) adSyncPreferences.adSyncEnabled().get()).intValue() == 1) {
			broadcastManager.getAndRegister(broadcastGroupAdapter, metadataReceiver, metadataIntentFilter);
		}		
	}

	public void registerCommercialMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter) {
		broadcastManager.getAndRegister(broadcastGroupAdapter, commercialMetadataReceiver, commercialMetadataIntentFilter);
	}
	
	/**
	 * Registers the receiver and then starts polling, which runs only when adSyncEnabled is 2 and
	 * both a positive interval and a non-empty URL are stored.
	 */
	public void startMetadataReceiver(BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter, AdMetadataReceiver adMetadataReceiver, String reason) {
		logAdSync("start metadata receiver, for : " + reason);
		if (adMetadataReceiver != null && !adMetadataReceiveds.contains(adMetadataReceiver)) {
			adMetadataReceiveds.add(adMetadataReceiver);
		}

		testingHelper.test(313, adMetadataReceiver);

		startAdSync(broadcastGroupAdapter);
	}

	private void logAdSync(String msg) {
		if (testingHelper.isDebuging()) {
			logger.i("Controller: "+msg);
		}
	}

	/**
	 * Polling is stopped before the receiver is removed, and it is stopped whichever receiver is
	 * passed, even null.
	 */
	public void stopMetadataReceier(AdMetadataReceiver adMetadataReceiver) {
		logAdSync("stop metadata receiver");
		testingHelper.test(314, adMetadataReceiver);

		stopAdSync();
		if (adMetadataReceiver != null) {
			adMetadataReceiveds.remove(adMetadataReceiver);
		}
	}

	private void startAdSync(BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter) {
		if (((Integer) adSyncPreferences.adSyncEnabled().get()).intValue() == 2) {
			long time = (Long) adSyncPreferences.adSyncPool().get();
			String url = (String) adSyncPreferences.adSyncUrl().get();
			// For example, an interval of 0 or an empty URL logs "Do not Start" and leaves polling
			// off.
			if (!TextUtils.isEmpty(url) && time > 0) {
				logger.e("AdSync : Start. pool=" + time + ", url=" + url);
				testingHelper.test(319, true, time, url);
				adSyncPollingController.start(adSyncModelAdapter, adSyncUIAdapter,
						true, 200, broadcastGroupAdapter);
			}else{
				testingHelper.test(319, false, time, url);
				logger.e("AdSync : Do not Start. pool=" + time + ", url=" + url);
			}
		}
	}

	private void stopAdSync() {
		if (((Integer) adSyncPreferences.adSyncEnabled().get()).intValue() == 2) {
			logger.e("AdSync : Stop");
			testingHelper.test(320);
			adSyncPollingController.finish();
		}
	}

	@Override
	public void dispose() {
		// The flag is cleared first, so entity reports itself closed and queued handler work stops
		// before polling is finished and receivers are dropped.
		initialized = false;
		stopAdSync();
		if (adMetadataReceiveds != null){
			adMetadataReceiveds.clear();
		}
		logAdSync("dispose adSyncController");
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public int getName() {
		return 6;
	}

	@Override
	public void configure(Context context, Object extraInfo) {}

}
