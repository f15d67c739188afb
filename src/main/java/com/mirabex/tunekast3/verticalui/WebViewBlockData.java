/*
 * Keeps a vertical-UI block of web view cells up to date by polling a layout URL. The constructor
 * builds a metadata-driven polling controller with two adapters: a model adapter that loads
 * WebViewCellMaster data and reports changes, and a UI adapter that refreshes the block's rows on
 * the handler thread. startPolling starts the controller after construction. The state moves from
 * not initialized to load data there, and to ready once content is loaded or the UI is updated.
 * resume restarts a stream paused from a cell only when the block is ready.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class WebViewBlockData extends VereticalUiBlockData {

	protected String metadata = "";
	protected boolean hasMetadata = false;
	//** Streams paused by a tap on a web view cell, played again when the block resumes
	private boolean radioWasPaused = false;
	private boolean episodeWasPaused = false;

	public WebViewBlockData(BlockItemController controller, PageMasterItem pageItem) {
		super(controller, pageItem);
		pollingController = new MetaDataDrivenPollingController<WebViewCellMaster>();
		// RoboGuice fills the controller's injected fields, which creating it with new leaves
		// unset.
		RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
		uiAdapter = createUiAdapter();
		modelAdapter = createModelAdapter();
		state = STATE_NOT_INITIALIZED;
	}

	private MetadataDrivenModelAdapter<WebViewCellMaster> createModelAdapter() {
		return new MetadataDrivenModelAdapter<WebViewCellMaster>() {

			@Override
			public int getPollingTime(WebViewCellMaster data) {
				// layout poll interval is given in seconds
				return pageItem.getLayoutPoll() * 1000;
			}

			@Override
			public boolean isUpdated(WebViewCellMaster oldData, WebViewCellMaster newData) {
				// A first load (old data null) counts as updated only when data arrived; otherwise
				// the cells' equals decides whether the UI refreshes.
				return oldData == null ? newData != null : !oldData.equals(newData);
			}

			@Override
			public String getPollingUrl(WebViewCellMaster data) {
				return pageItem.getLayoutPollUrl();
			}

			@Override
			public void load(String url, int reason, final DataCallback<WebViewCellMaster> callback) {
				// Results come back through the factory's handler and are passed on unchanged to
				// the polling controller's callback.
				controller.getFactory().getMirabexHttpUtils().getWebViewCells(url,
						controller.getFactory().getHandler(), new DataCallback<WebViewCellMaster>() {

					@Override
					public void onTimeout(SocketTimeoutException e) {
						callback.onTimeout(e);
					}

					@Override
					public void onReady(WebViewCellMaster data) {
						callback.onReady(data);
					}

					@Override
					public void onError(Exception e) {
						callback.onError(e);
					}
				});
			}

			@Override
			public void loadAdditionalContent(WebViewCellMaster data, int reason, Runnable callback) {
				// Only the first load changes the state here; a later poll leaves it as it is.
				if (state == STATE_NOT_INITIALIZED) {
					state = STATE_READY;
				}
				callback.run();
			}

			@Override
			public void setMetadata(String metadata) {
				WebViewBlockData.this.metadata = metadata;
			}

			@Override
			public boolean hasMetadata() {
				return WebViewBlockData.this.hasMetadata;
			}

			@Override
			public void setHasMetadata(boolean hasMetadata) {
				WebViewBlockData.this.hasMetadata = hasMetadata;
			}

			@Override
			public String getMetadata() {
				return WebViewBlockData.this.metadata;
			}
		};
	}

	private UIAdapter<WebViewCellMaster> createUiAdapter() {
		return new UIAdapter<WebViewCellMaster>() {
			@Override
			public void updateUI(WebViewCellMaster data, final Runnable callback) {
				controller.getFactory().getHandler().post(new Runnable() {
					@Override
					public void run() {
						// The posted run happens later, so the controller is checked when it runs.
						if (controller == null) {
							return;
						}
						state = STATE_READY;
						// When the first row is bound, only this block's rows are redrawn,
						// starting at its first position and covering lines.size() items;
						// otherwise the whole list is refreshed.
						if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
							controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
						} else {
							controller.getFactory().notifyAdapterDataChanged();
						}
						// The polling controller's callback runs only after the refresh, and not
						// at all when the controller is null.
						callback.run();
					}
				});
			}
		};
	}

	public void setEpisodeWasPaused(boolean episodeWasPaused) {
		this.episodeWasPaused = episodeWasPaused;
	}

	public void setRadioWasPaused(boolean radioWasPaused) {
		this.radioWasPaused = radioWasPaused;
	}

	public void startPolling() {
		pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
		// Only a block not yet initialized moves to loading; a block already ready keeps its
		// state.
		if (state == STATE_NOT_INITIALIZED) {
			state = STATE_LOAD_DATA;
		}
	}

	@Override
	public void resume() {
		if (state == STATE_READY) {
			// The radio wins over the episode, so only one stream plays, and its flag is cleared
			// first so a second resume does not play it again.
			if (radioWasPaused) {
				radioWasPaused = false;
				controller.getFactory().verticalUi().getMainActivity().getAudioServiceController().playRadio();
			} else if (episodeWasPaused) {
				episodeWasPaused = false;
				controller.getFactory().verticalUi().getMainActivity().getAudioServiceController().playEpisode(false);
			}
		}
		super.resume();
	}
}
