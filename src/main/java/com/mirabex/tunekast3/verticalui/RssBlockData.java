/*
 * Holds the polling state for one RSS block. The constructor creates a metadata-driven polling
 * controller, injects it through RoboGuice, and builds model and UI adapters as anonymous classes
 * that share this object's fields. startPolling starts the controller and moves the state from 0
 * to 1. The model adapter joins the page item's poll URLs into one newline-separated string, loads
 * one link at a time and reports a change when equals fails. The UI adapter posts to the factory
 * handler, sets the state to 2 and refreshes the recycler.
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

public class RssBlockData extends VereticalUiBlockData {
    protected String metadata = "";
    protected boolean hasMetadata = false;
    /**
     * This index persists across loads, so it remembers which of several poll links was fetched
     * last.
     */
    private int lastLoadedRssIndex = 0;

    public RssBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        pollingController = new MetaDataDrivenPollingController<>();
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();

        // States: 0 - not started, 1 - waiting for data, 2 - loaded.
        state = 0;
    }

    private MetadataDrivenModelAdapter<RssChannel> createModelAdapter() {
        return new MetadataDrivenModelAdapter<RssChannel>() {
            @Override
            public int getPollingTime(RssChannel model) {
                // The poll setting is in seconds and converted to milliseconds; for example, 30
                // becomes 30000.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(RssChannel model) {
                // Joins the single poll URL and the list entries with newlines and skips empty
                // ones, giving for example "a\nb\n". The trailing newline is dropped by split in
                // load, which sees ["a", "b"].
                StringBuilder sb = new StringBuilder();

                if (!TextUtils.isEmpty(pageItem.getLayoutPollUrl())) {
                    sb.append(pageItem.getLayoutPollUrl());
                    sb.append('\n');
                }

                for (int i = 0; i < pageItem.getLayoutPollUrls().size(); i++) {
                    if (!TextUtils.isEmpty(pageItem.getLayoutPollUrls().get(i))) {
                        sb.append(pageItem.getLayoutPollUrls().get(i));
                        sb.append('\n');
                    }
                }

                return sb.toString();
            }

            @Override
            public void load(String url, int loadType, final DataCallback<RssChannel> callback) {

                // Check url for multiple links.
                String processedUrl = url;
                String[] links = url.split("\n");

                // With a single link, the URL is used as it is and the index is left unchanged.
                if (links != null && links.length > 1) {
                    // Load type 1 moves on to the next link.
                    if (loadType == 1) {
                        // Load type 1 advances the index and wraps it, so with 3 links index 2
                        // becomes 0. Other load types fetch the current link again.
                        ++lastLoadedRssIndex;

                        if (lastLoadedRssIndex >= links.length) {
                            lastLoadedRssIndex = 0;
                        }
                    }

                    processedUrl = links[lastLoadedRssIndex];
                }


                // The HTTP utility's timeout, ready and error results are forwarded unchanged to
                // the polling callback.
                controller.getFactory().getMirabexHttpUtils().getRssChannel(processedUrl, controller.getFactory().getHandler(),
                        new DataCallback<RssChannel>() {
                            @Override
                            public void onTimeout(SocketTimeoutException ex) {
                                callback.onTimeout(ex);
                            }

                            @Override
                            public void onReady(RssChannel data) {
                                callback.onReady(data);
                            }

                            @Override
                            public void onError(Exception ex) {
                                callback.onError(ex);
                            }
                        }, controller.getFactory().verticalUi().getRssHeadlines());
            }

            @Override
            public boolean isUpdated(RssChannel oldModelData, RssChannel newModelData) {
                // A null old model counts as updated only when the new one is non-null.
                return oldModelData == null ? newModelData != null : !oldModelData.equals(newModelData);
            }

            @Override
            public void loadAdditionalContent(RssChannel model, int loadType, Runnable callback) {
                // Only a block still at state 0 is marked loaded here; one already waiting at
                // state 1 becomes loaded in updateUI.
                if (state == 0) {
                    state = 2;
                }

                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                RssBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                RssBlockData.this.hasMetadata = hasMetadata;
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
            // Background thread here.
            public void updateUI(RssChannel model, final Runnable uiUpdateFinishedCallback) {

                // Posting moves the state change and the adapter notification onto the handler's
                // thread.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) {
                            return;
                        }
                        state = 2;
                        // Init main block ui.

                        if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                            controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                        } else {
                            controller.getFactory().notifyAdapterDataChanged();
                        }

                        // The finished callback runs only after the recycler has been notified.
                        uiUpdateFinishedCallback.run();
                    }
                });
            }
        };
    }

    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        // Only state 0 moves to 1, so starting again after loading keeps state 2.
        if (state == 0) {
            state = 1;
        }
    }
}
