/*
 * Holds one playlist block's model and drives its polling. It sets up a polling controller with
 * two adapters. The model adapter supplies the poll interval and URL, loads cells over HTTP and
 * keeps the metadata. The UI adapter marks the block as loaded and refreshes the list. The shared
 * state field goes from 0 (created) to 1 (polling) to 2 (data ready), and
 * PlaylistBlockController.updateUi reads it to decide how to draw.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class PlaylistBlockData extends VereticalUiBlockData {

	public PlaylistBlockData(BlockItemController controller, PageMasterItem pageItem) {
		super(controller, pageItem);

		pollingController = new MetaDataDrivenPollingController<CommonCellMaster>();
		// Injection fills the polling controller's members before startPolling uses it.
		RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);

		uiAdapter = createUiAdapter();
		modelAdapter = createModelAdapter();

		state = 0;
	}

	protected String metadata = "";
	protected boolean hasMetadata = false;

	private MetadataDrivenModelAdapter<CommonCellMaster> createModelAdapter() {
		return new MetadataDrivenModelAdapter<CommonCellMaster>() {

			@Override
			public int getPollingTime(CommonCellMaster model) {
				// layoutPoll is in seconds and is turned into milliseconds; for example, 15
				// becomes 15000.
				return 1000 * pageItem.getLayoutPoll();
			}

			@Override
			public String getPollingUrl(CommonCellMaster model) {
				return pageItem.getLayoutPollUrl();
			}

			@Override
			public void load(String url, int pollingTime, final DataCallback<CommonCellMaster> callback) {
				// Each outcome of the fetch is passed on unchanged to the polling controller's
				// callback.
				controller.getFactory().getMirabexHttpUtils().getCommonCells(url,
						controller.getFactory().getHandler(), new DataCallback<CommonCellMaster>() {

							@Override
							public void onTimeout(SocketTimeoutException ste) {
								callback.onTimeout(ste);
							}

							@Override
							public void onReady(CommonCellMaster result) {
								callback.onReady(result);
							}

							@Override
							public void onError(Exception exception) {
								callback.onError(exception);
							}

						});
			}

			@Override
			public boolean isUpdated(CommonCellMaster currentModel, CommonCellMaster newModel) {
				// A null current model with a non-null new one counts as an update; otherwise
				// equals decides.
				return (currentModel == null ? (newModel != null) : !currentModel.equals(newModel));
			}

			@Override
			public void loadAdditionalContent(CommonCellMaster newModel, int count, Runnable callbackComplete) {

				// Only a block still at state 0 is promoted here; a block at 1 stays there until
				// updateUI sets 2.
				if (state == 0) {
					state = 2;
				}

				callbackComplete.run();
			}

			@Override
			public void setMetadata(String metadata) {
				// The metadata and its flag live on the block itself, so they persist between
				// polling calls.
				PlaylistBlockData.this.metadata = metadata;
			}

			@Override
			public boolean hasMetadata() {
				return PlaylistBlockData.this.hasMetadata;
			}

			@Override
			public void setHasMetadata(boolean hasMetadata) {
				PlaylistBlockData.this.hasMetadata = hasMetadata;
			}

			@Override
			public String getMetadata() {
				return PlaylistBlockData.this.metadata;
			}

		};
	}

	private UIAdapter<CommonCellMaster> createUiAdapter() {
		return new UIAdapter<CommonCellMaster>() {

			@Override
			public void updateUI(CommonCellMaster newModel, final Runnable callbackComplete) {
				// The state change and the adapter notification run on the factory's handler.
				controller.getFactory().getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (controller == null) {
							return;
						}
						PlaylistBlockData.this.state = 2;

						// If the first line is bound to a view holder, only this block's range is
						// refreshed, starting at that line's position and covering all its lines;
						// otherwise the whole adapter is refreshed.
						if (PlaylistBlockData.this.lines.size() > 0 && PlaylistBlockData.this.lines.get(0).getViewHolder() != null) {
							controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
						} else {
							controller.getFactory().notifyAdapterDataChanged();
						}

						callbackComplete.run();
					}
				});
			}
		};
	}

	public void startPolling() {
		pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
		// The state only moves from 0 to 1, so restarting polling never sends a block already at
		// state 2 back to the cleared state.
		if (state == 0) {
			state = 1;
		}
	}

}
