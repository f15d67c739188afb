/*
 * Polls a page item's layout URL for carousel cell data and refreshes that block's rows in the
 * list when new data arrives. The constructor builds one metadata-driven polling controller and
 * two anonymous adapters: the model adapter fetches cells and says when they changed, and the UI
 * adapter posts a row refresh to the factory's handler. An integer state moves from 0 to 1 when
 * polling starts and to 2 once content is loaded, and resume and pause act only in state 2. The
 * block also holds an auto-scroll timer, which clear cancels.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;
import java.util.Timer;

import roboguice.RoboGuice;

public class CarouselBlockData extends VereticalUiBlockData {
	
	/**
	 * Written and read only through the model adapter's metadata methods, so the polling
	 * controller keeps its metadata on this block between polls.
	 */
	protected String metadata = "";
	protected boolean hasMetadata = false;
	//** This variables will remember that not related to carousel, streams was paused
	private boolean radioWasPaused = false;
	private boolean episodeWasPaused = false;
	private Timer mAutoScrollTimer = null;
	
	public CarouselBlockData(BlockItemController controller, PageMasterItem pageItem) {
		super(controller, pageItem);
		// The controller is injected through the factory's context before the adapters are built,
		// so its injected fields are set before startPolling passes it these adapters.
		pollingController = new MetaDataDrivenPollingController<CarouselCellMaster>();
		RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
		uiAdapter = createUiAdapter();
		modelAdapter = createModelAdapter();
		// 0 means polling has not started, 1 means startPolling has run, and 2 means content is
		// loaded; resume and pause do nothing below 2.
		state = 0;
	}

	private MetadataDrivenModelAdapter<CarouselCellMaster> createModelAdapter() {
		return new MetadataDrivenModelAdapter<CarouselCellMaster>() {
			
			// The layout poll value is multiplied by 1000, so a value of 30 gives a 30000 ms
			// interval.
			@Override
			public int getPollingTime(CarouselCellMaster data) {
				// layout poll interval is given in seconds
				return pageItem.getLayoutPoll() * 1000;
			}
			
			@Override
			public boolean isUpdated(CarouselCellMaster oldData,
					CarouselCellMaster newData) {
				// With no previous data, any non-null result counts as an update; otherwise equals
				// decides, so an equal object from a later poll is not an update.
				return oldData == null ? newData != null : !oldData.equals(newData);
			}
			
			@Override
			public String getPollingUrl(CarouselCellMaster data) {
				return pageItem.getLayoutPollUrl();
			}
			
			@Override
			public void load(String url, int maxCarouselWidth, final DataCallback<CarouselCellMaster> callback) {
				// Each outcome of the HTTP call, whether ready, timeout or error, is passed on
				// unchanged to the caller's callback.
				controller.getFactory().getMirabexHttpUtils().getCarouselCells(url,  
						controller.getFactory().getHandler(), 	new DataCallback<CarouselCellMaster>() {
					
					@Override
					public void onTimeout(SocketTimeoutException e) {
						callback.onTimeout(e);
					}
					
					@Override
					public void onReady(CarouselCellMaster data) {
						callback.onReady(data);
					}
					
					@Override
					public void onError(Exception e) {
						callback.onError(e);
					}
				});
			}

			@Override
			public void loadAdditionalContent(CarouselCellMaster data,
					int maxCarouselWidth, Runnable callback) {
				//** At this poit we have all categories content and may update UI
				if(state == 0){
					// Only state 0 moves to 2 here; a block already at 1 after startPolling keeps
					// its state until updateUI runs.
					state = 2;
				}
				// The callback runs whatever the state was.
				callback.run();
			}

			@Override
			public void setMetadata(String metadata) {
				CarouselBlockData.this.metadata = metadata;
			}

			@Override
			public boolean hasMetadata() {
				return CarouselBlockData.this.hasMetadata;
			}

			@Override
			public void setHasMetadata(boolean hasMetadata) {
				CarouselBlockData.this.hasMetadata = hasMetadata;
			}

			@Override
			public String getMetadata() {
				return CarouselBlockData.this.metadata;
			}
		};
	}
	
	public void setEpisodeWasPaused(boolean episodeWasPaused){
		this.episodeWasPaused = episodeWasPaused;
	}

	public void setRadioWasPaused(boolean radioWasPaused){
		this.radioWasPaused = radioWasPaused;
	}
	
	private UIAdapter<CarouselCellMaster> createUiAdapter() {
		return new UIAdapter<CarouselCellMaster>() {
			@Override
			public void updateUI(CarouselCellMaster carouselCellInfoMaster, final Runnable callback) {
				// The refresh is posted to the factory's handler, and controller is checked when
				// the runnable runs rather than when it is posted.
				controller.getFactory().getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (controller == null) {
							return;
						}
						state = 2;
						//** We need notify only cell that content update
						if(lines.size() > 0 && lines.get(0).getViewHolder() != null) {
							// Refreshes only this block's rows: if the first line is at position 5
							// and there are 3 lines, positions 5 to 7 are notified; with no lines,
							// or an unbound first line, the whole adapter is refreshed.
							controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
						} else {
							controller.getFactory().notifyAdapterDataChanged();
						}
						// The polling callback runs only after the list has been notified.
						callback.run();
					}
				});
			}
		};
	}
	
	public void startPolling(){
		// Polling starts before the state changes, with the same adapters that resume uses.
		pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
		if(state == 0){
			// Only 0 becomes 1, so a block already at 2 is not moved back.
			state = 1;
		}
	}
	
	@Override
	public void resume() {
		if(state == 2) {
			// Radio wins over episode if both flags are set, and each flag is cleared once used so
			// a later resume does not restart playback again.
			if(radioWasPaused) {
				radioWasPaused = false;
				controller.getFactory().verticalUi().getMainActivity().getAudioServiceController().playRadio();
			} else if(episodeWasPaused) {
				episodeWasPaused = false;
				controller.getFactory().verticalUi().getMainActivity().getAudioServiceController().playEpisode(false);
			}
			pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
		}
	}
	
	@Override
	public void pause() {
		if(state == 2) {
			// In states 0 and 1 the polling controller is left running.
			pollingController.finish();
		}		
	}
	
	@Override
	public void clear() {
		// The timer is cancelled before the base class clears the block.
		stopAutoScrollTimer();
		super.clear();
	}
	
	public void setAutoScrollTimer(Timer mAutoScrollTimer) {
		this.mAutoScrollTimer = mAutoScrollTimer;
	}
	
	public void stopAutoScrollTimer() {
		if (mAutoScrollTimer != null) {
			// Setting the field to null makes later calls do nothing and makes
			// isAutoScrollTimerPresent return false.
			mAutoScrollTimer.cancel();
			mAutoScrollTimer = null;
		}
	}
	
	public boolean isAutoScrollTimerPresent() {
		return mAutoScrollTimer != null;
	}
}
