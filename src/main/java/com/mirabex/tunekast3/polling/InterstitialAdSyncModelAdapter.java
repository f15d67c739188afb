/*
 * Model adapter for polling ad sync data. The URL, and the fallback interval, come from
 * AdSyncPreferences; the request goes through MirabexHttpUtils with the given handler wrapper;
 * results are compared with equals. Debug logging runs only when TestingHelper reports debugging.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.axhive.logging.LogFactory;

public class InterstitialAdSyncModelAdapter implements ModelAdapter<AdSyncData>{
	private MirabexHttpUtils mirabexHttpUtils;
	private HandlerWrapper handlerWrapper;
	private AdSyncPreferences adSyncPreferences;
	private TestingHelper testingHelper;	
	
	public InterstitialAdSyncModelAdapter(MirabexHttpUtils mirabexHttpUtils, HandlerWrapper handlerWrapper, AdSyncPreferences adSyncPreferences, TestingHelper testingHelper) { 
		super();
		this.mirabexHttpUtils  = mirabexHttpUtils;
		this.handlerWrapper = handlerWrapper;
		this.adSyncPreferences = adSyncPreferences;
		this.testingHelper = testingHelper;
	}

	/**
	 * There is no extra content to load, so the completion runnable runs at once on the calling
	 * thread.
	 */
	@Override
	public void loadAdditionalContent(AdSyncData data, int viewX, Runnable onContentLoadingComplete) {
		if (testingHelper.isDebuging()) {
			LogFactory.get().i(AdSyncData.class, "ModelAdapter : load additional contrnt, SyncId = " + data);
		}
		onContentLoadingComplete.run();
	}

	@Override
	public void load(String url, int viewX, DataCallback<AdSyncData> dataCallback) {
			
		if (testingHelper.isDebuging()) {
			LogFactory.get().i(AdSyncData.class, "ModelAdapter : load url=" + url);
		}
		
		mirabexHttpUtils.getAdSync(url, handlerWrapper, dataCallback);		
	}

	/**
	 * Both values null means no update, and any value after a null old value counts as one;
	 * otherwise the result is the negation of equals.
	 */
	@Override
	public boolean isUpdated(AdSyncData oldVal, AdSyncData newVal) {
		boolean is = true;
		if (oldVal == null) {
			if (newVal == null) {
				is = false;
			}
		} else {
			is = !oldVal.equals(newVal);
		}
		if (testingHelper.isDebuging()) {
			LogFactory.get().i(AdSyncData.class, "ModelAdapter : isUpdated (" + is + ") " + "old = " + (oldVal == null ? "<null>" : oldVal.toString())+ ", new = " + (newVal == null ? "<null>" : newVal.toString()));
		}
		return is;
	}

	@Override
	public String getPollingUrl(AdSyncData data) {
		// The data is ignored; the URL is read from preferences on every poll.
		return adSyncPreferences.adSyncUrl().get();
	}

	@Override
	public int getPollingTime(AdSyncData data) {
		int pollingTime = 0;
		// without data or with a negative interval, take the interval from local settings
		if (data == null || data.getAdSyncPool() < 0) {
			pollingTime = adSyncPreferences.adSyncPool().get().intValue();
		} else {
			pollingTime = data.getAdSyncPool();
		}
		// The interval is in seconds and is returned in milliseconds: an adSyncPool of 30 gives
		// 30000, and 0, not being negative, gives 0.
		return pollingTime * 1000;
	}

}
