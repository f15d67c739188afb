/*
 * Model adapter for the current-master polling. It fetches the current master from a URL, adding
 * the stream's current metadata as a query parameter when hasMetadata is on, and saves the
 * interstitial ad settings that arrive with each result. It then preloads every item's cell image
 * on a small thread pool and runs the completion runnable once the last load finishes. It also
 * keeps the JSON of the breaking news currently shown, which CurrentPlayingPollingController reads
 * and resets.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;

import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CurrentMasterModelAdapter implements MetadataDrivenModelAdapter<CurrentMaster> {
	
	private static final int THREAD_POOL_SIZE = 4;
	@Inject
	private Context context;
	@Inject
	private ImageLoader imageLoader;
	
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private MetadataStorage metadataStorage;
	@Inject
	StorageDAO storageDAO;
	@Inject
	private InterstitialController interstitialController;

	private String metadata = "";

	private boolean hasMetadata = false;

	/**
	 * Number of images still loading in the current loadAdditionalContent call; pool threads
	 * change it only while holding this adapter's lock.
	 */
	private int counterImages;

	private int mainLayoutWidth;

	private Executor executor;
	
	/**
	 * Raw JSON of the breaking news last shown, compared by CurrentPlayingPollingController to
	 * skip a repeat of the same notification; set to null when a breaking news ends.
	 */
	private String currentBreakingNewsJSON = "";
	
	public CurrentMasterModelAdapter() {
	}

	@Override
	public int getPollingTime(CurrentMaster model) {
		return model.getPollingTime();
	}


	public String getCurrentBreakingNewsJSON() {
		return currentBreakingNewsJSON;
	}

	public void setCurrentBreakingNewsJSON(String currentBreakingNewsJSON) {
		this.currentBreakingNewsJSON = currentBreakingNewsJSON;
	}

	@Override
	public String getPollingUrl(CurrentMaster model) {
		return model.getPollingURL();
	}

	@Override
	public void load(String url, int viewX, final DataCallback<CurrentMaster> callback) {
		
		if (hasMetadata ) {
			
			// The metadata is read from MetadataStorage, not from this adapter's metadata field.
			String metaData = metadataStorage.get();
			
			// For stored metadata Artist - Song this gives StreamTitle='Artist - Song'; which is
			// URL-encoded and set as stream_meta; null metadata gives StreamTitle=''; instead.
			String streamTitle = "StreamTitle='" + (metaData == null ? "" : metaData) + "';";
			LogFactory.get().i(CurrentMasterModelAdapter.class, "load " + streamTitle + " url = " + url);
			try {
				url = MirabexHttpUtils.replaceParameter(url, "stream_meta", URLEncoder.encode(streamTitle, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				LogFactory.get().e(CurrentMasterModelAdapter.class, "Encoding error!", e);
			}
		} 
		
		final DataCallback<CurrentMaster> localCallback = callback;
		// Wraps the caller's callback so the ad settings are saved before the caller sees the
		// model; timeouts and errors pass straight through.
		DataCallback<CurrentMaster> localDataCallback = new DataCallback<CurrentMaster>() {

			@Override
			public void onTimeout(SocketTimeoutException e) {
				localCallback.onTimeout(e);
			}

			@Override
			public void onReady(CurrentMaster model) {
				// store the interstitial ad settings delivered with the current master
				if (model != null) {
					AdInterstitialData adInterstitialData = new AdInterstitialData();
					adInterstitialData.setLoadComplete(true);			
					adInterstitialData.setParameters(model.getAdInterstitialImageParameters());
					adInterstitialData.setPartnerId(model.getAdInterstitialImagePartnerId());
					adInterstitialData.setSiteId(model.getAdInterstitialImageSiteId());
					adInterstitialData.setAdLibType(model.getAdInterstitialImageLibType());
					interstitialController.prefs().saveAdInterstitialData(adInterstitialData);
					interstitialController.prefs().adInterstitialPool().set(model.getAdInterstitialPoll());
				}
				
				// A null model skips the ad save but is still forwarded.
				localCallback.onReady(model);
			}

			@Override
			public void onError(Exception e) {
				localCallback.onError(e);
			}

		};
		mirabexHttpUtils.getCurrentMaster(url, null, localDataCallback);
	}

	@Override
	public boolean isUpdated(CurrentMaster oldVal, CurrentMaster newVal) {
		// A null new value never counts as an update. With hasMetadata on, any non-null result
		// counts, so each poll refreshes; otherwise equal old and new values mean no update.
		boolean isUpdated = true;
		if (newVal == null) {
			LogFactory.get().i(CurrentMasterModelAdapter.class, "New value is null, No need to udpate, wait next pooling time");
			isUpdated = false;
		} else {
			if (!hasMetadata) {
				isUpdated = !oldVal.equals(newVal);
				if (isUpdated) {
					LogFactory.get().i(CurrentMasterModelAdapter.class, "Need to udpate");
				} else {
					LogFactory.get().i(CurrentMasterModelAdapter.class, "No need to udpate");
				}
			}
		}
		return isUpdated;
	}

	@Override
	public void loadAdditionalContent(final CurrentMaster data, int viewX, final Runnable runnable) {
		// Example: with three items the counter starts at 3, each finished image load lowers it by
		// one, and the task that brings it to 0 runs the runnable on a pool thread.
		counterImages = data.getCurrentMasterItems().size();
		LogFactory.get().i(CurrentMasterModelAdapter.class, "count of images = " + counterImages);
		final int count = counterImages;
		// Covers an empty item list, where no task would ever bring the counter to zero; the
		// runnable then runs at once on the calling thread.
		checkLoadFinish(runnable);
		for (int index = 0; index < count; index++) {
			final int finalIndex = index;
			getExecutor().execute(new Runnable() {	
				@Override
				public void run() {
					imageLoader.loadImage(data.getCurrentMasterItem(finalIndex).getCellImageUrl(), MirabexAppUtils.encodeParameter(data.getCurrentMasterItem(finalIndex).getCellImageUrl()),
							data.getCurrentMasterItem(finalIndex).getCellImageMd5(), true);
					// The decrement and the check share one lock, so two tasks cannot both see the
					// counter reach zero.
					synchronized (CurrentMasterModelAdapter.this) {
						counterImages--;			
						LogFactory.get().i(CurrentPlayingPollingController.class, "Additional loaded");
						checkLoadFinish(runnable);
					}
				}
			});			
		}
	}

	private void checkLoadFinish(Runnable runnable) {
		if (counterImages == 0){
			runnable.run();
		}
	}

	@Override
	public boolean hasMetadata() {
		return hasMetadata;
	}

	@Override
	public void setHasMetadata(boolean hasMetadata) {
		this.hasMetadata = hasMetadata;
	}

	@Override
	public String getMetadata() {
		return metadata;
	}

	@Override
	public void setMetadata(String metadate) {
		this.metadata = metadate;
	}
	
	public void setMainLayoutWidth(int viewX){
		this.mainLayoutWidth = viewX;
	}
	
	/**
	 * Created on first use and then reused, so at most four image loads run at once across all
	 * calls on this adapter.
	 */
	private Executor getExecutor(){
		if (executor == null ){
			executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		}
		return executor;
	}


}
