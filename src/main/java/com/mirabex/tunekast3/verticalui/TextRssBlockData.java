/*
 * Holds the state of one text RSS block and connects it to a metadata-driven polling controller.
 * The model adapter builds a newline-separated list of poll URLs from the page item. load picks
 * one URL, moving to the next one on each request made with polling mode 1, fetches the channel
 * and forwards the callbacks. The UI adapter posts to the factory handler, marks the block ready
 * and notifies the list adapter about the block's rows. The constructor creates and injects the
 * polling controller and both adapters, which startPolling then hands to the controller.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class TextRssBlockData extends VereticalUiBlockData {
	protected String		metadata		= "";
	protected boolean		hasMetadata		= false;
	/**
	 * Index into the poll URL list of the feed loaded last. It persists across polls so the
	 * rotation continues from where it stopped.
	 */
	private int				lastLoadedRssIndex	= 0;

	public TextRssBlockData(BlockItemController controller, PageMasterItem pageItem) {
		super(controller, pageItem);
		pollingController = new MetaDataDrivenPollingController<RssChannel>();
		// RoboGuice fills the polling controller's injected members from the context before it is
		// ever started.
		RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
		uiAdapter = createUiAdapter();
		modelAdapter = createModelAdapter();
		state = STATE_NOT_INITIALIZED;
	}

	private MetadataDrivenModelAdapter<RssChannel> createModelAdapter() {
		return new MetadataDrivenModelAdapter<RssChannel>() {

			@Override
			public int getPollingTime(RssChannel model) {
				// The page item gives seconds, converted here to milliseconds; for example, 30
				// becomes 30000.
				return pageItem.getLayoutPoll() * 1000;
			}

			@Override
			public String getPollingUrl(RssChannel model) {
				// The single URL comes first, then each non-empty list entry, each followed by a
				// newline. For example, "a" and ["b", ""] give "a\nb\n". load splits this string
				// back apart.
				StringBuilder result = new StringBuilder();

				if (!TextUtils.isEmpty(pageItem.getLayoutPollUrl())) {
					result.append(pageItem.getLayoutPollUrl());
					result.append('\n');
				}

				for (int i = 0; i < pageItem.getLayoutPollUrls().size(); i++) {
					if (!TextUtils.isEmpty((CharSequence) pageItem.getLayoutPollUrls().get(i))) {
						result.append((String) pageItem.getLayoutPollUrls().get(i));
						result.append('\n');
					}
				}

				return result.toString();
			}

			@Override
			public void load(String url, int pollingMode, final DataCallback<RssChannel> callback) {

                String[] urls = url.split("\n");
                // Rotation only applies with at least two URLs. Example: with three URLs and index
                // 2, a mode-1 load wraps to index 0, while other modes reload the current URL.
                if (urls != null && urls.length > 1) {
                    // rotate through the feeds on each polling request
                    if (pollingMode == 1) {
                        lastLoadedRssIndex++;
                        if (lastLoadedRssIndex >= urls.length) {
                            lastLoadedRssIndex = 0;
                        }
                    }
                    url = urls[lastLoadedRssIndex];
                }


				// Results, timeouts and errors pass straight through to the polling callback. The
				// factory handler and the headline setting go to the HTTP helper.
				controller.getFactory().getMirabexHttpUtils().getRssChannel(url, controller.getFactory().getHandler(), new DataCallback<RssChannel>() {

					@Override
					public void onTimeout(SocketTimeoutException e) {
						callback.onTimeout(e);
					}

					@Override
					public void onReady(RssChannel result) {
						callback.onReady(result);
					}

					@Override
					public void onError(Exception e) {
						callback.onError(e);
					}
				}, controller.getFactory().verticalUi().getRssHeadlines());
			}

			@Override
			public boolean isUpdated(RssChannel oldModel, RssChannel newModel) {
				// When there is no old model, any non-null new model counts as an update;
				// otherwise equals decides.
				return oldModel == null ? newModel != null : !oldModel.equals(newModel);
			}

            @Override
            public void loadAdditionalContent(RssChannel model, int pollingMode, Runnable callback) {
                // A finished load can move a block from not initialized straight to ready.
                if (state == STATE_NOT_INITIALIZED) {
                    state = STATE_READY;
                }
                callback.run();
            }

            @Override
			public void setMetadata(String metadata) {
				TextRssBlockData.this.metadata = metadata;
			}

			@Override
			public boolean hasMetadata() {
				return hasMetadata;
			}

			@Override
			public void setHasMetadata(boolean hasMetadata) {
				TextRssBlockData.this.hasMetadata = hasMetadata;
			}

			@Override
			public String getMetadata() {
				return metadata;
			}
		};
	}

	private UIAdapter<RssChannel> createUiAdapter() {
		return new UIAdapter<RssChannel>() {
			@Override
			public void updateUI(RssChannel newModel, final Runnable callback) {
				// UI work runs on the handler. After clear() the controller is null, so a runnable
				// that arrives late returns without touching anything.
				controller.getFactory().getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (controller == null) {
							return;
						}
						state = STATE_READY;

						// If the first row is bound, only this block's rows are refreshed,
						// starting at its position. Otherwise the whole adapter is notified.
						if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
							controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
						} else {
							controller.getFactory().notifyAdapterDataChanged();
						}
						callback.run();
					}
				});
			}
		};
	}

	public void startPolling() {
		pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        // Only a block that is not yet initialized is raised to loading, so a block already marked
        // ready stays ready.
        if (state == STATE_NOT_INITIALIZED) {
            state = STATE_LOAD_DATA;
        }
	}
}
