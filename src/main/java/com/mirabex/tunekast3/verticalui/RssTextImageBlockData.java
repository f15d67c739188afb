/*
 * Holds the polling state behind one RSS text-image block and connects it to a metadata-driven
 * polling controller. The constructor builds that controller, injects its members through
 * RoboGuice, and creates the model and UI adapters; startPolling then starts it. The model adapter
 * turns the page item's poll settings into a URL list, loads a channel and reports changes. The UI
 * adapter refreshes the block's rows on the factory handler. The state field, read by the
 * controller's updateUi, is 0 at construction, becomes 1 once polling starts, and becomes 2 once
 * content has been loaded or shown.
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

public class RssTextImageBlockData extends VereticalUiBlockData{

    /**
     * Metadata text and flag kept for the model adapter, which reads and writes them through its
     * metadata methods.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public RssTextImageBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);

        pollingController = new MetaDataDrivenPollingController<>();
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        // State 0 means nothing is drawn until startPolling raises it.
        state = 0;
    }

    private MetadataDrivenModelAdapter<RssChannel> createModelAdapter() {
        MetadataDrivenModelAdapter<RssChannel> ret = new MetadataDrivenModelAdapter<RssChannel>() {

            @Override
            public int getPollingTime(RssChannel data) {
                // The page item's poll value is taken as seconds, so 30 becomes 30000 ms.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(RssChannel data) {
                // Joins the single poll URL and the URL list into one string, with each non-empty
                // URL followed by a newline, for example "a\nb\n". load splits it back apart.
                StringBuilder buf = new StringBuilder();
                if(!TextUtils.isEmpty(pageItem.getLayoutPollUrl())){
                    buf.append(pageItem.getLayoutPollUrl()).append('\n');
                }
                for (int i = 0; i < pageItem.getLayoutPollUrls().size(); i++) {
                    if(!TextUtils.isEmpty((CharSequence) pageItem.getLayoutPollUrls().get(i))){
                        buf.append((String) pageItem.getLayoutPollUrls().get(i)).append('\n');
                    }
                }
                return buf.toString();
            }

            @Override
            public void load(String url, int pollCounter, final DataCallback<RssChannel> callback) {
                // String.split drops trailing empty strings, so "a\nb\n" gives two URLs.
                String[] urls = url.split("\n");
                if (urls != null && urls.length > 1) {
                    // With more than one URL, a poll counter of 1 moves to the next URL and wraps
                    // to the first, so with 3 URLs index 2 goes to 0. Any other counter value
                    // reuses the current URL.
                    if(pollCounter == 1) {
                        lastLoadedRssIndex++;
                        if (lastLoadedRssIndex >= urls.length) {
                            lastLoadedRssIndex = 0;
                        }
                    }
                    url = urls[lastLoadedRssIndex];

                }

                // The loader's result, timeout or error is passed unchanged to the polling
                // callback.
                controller.getFactory().getMirabexHttpUtils().getRssChannel(
                        url,
                        controller.getFactory().getHandler(),
                        new DataCallback<RssChannel>() {
                            @Override
                            public void onTimeout(SocketTimeoutException e) {
                                callback.onTimeout(e);
                            }

                            @Override
                            public void onReady(RssChannel data) {
                                callback.onReady(data);
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        }
                        , controller.getFactory().verticalUi().getRssHeadlines());
            }

            @Override
            public boolean isUpdated(RssChannel current, RssChannel previous) {
                // Both null counts as unchanged, and a null current with a non-null previous
                // counts as changed. Otherwise equals decides.
                return current == null ? previous != null : !current.equals(previous);
            }

            @Override
            public void loadAdditionalContent(RssChannel data, int pollCount, Runnable callback) {
                // Moves state 0 straight to 2, and leaves state 1 for updateUI to raise. The
                // callback runs in every case.
                if(state == 0){
                    state = 2;
                }
                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                RssTextImageBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return RssTextImageBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean metadata) {
                RssTextImageBlockData.this.hasMetadata = metadata;
            }

            @Override
            public String getMetadata() {
                return RssTextImageBlockData.this.metadata;
            }
        };

        return ret;
    }

    private UIAdapter<RssChannel> createUiAdapter() {
        return new UIAdapter<RssChannel>() {

            @Override
            public void updateUI(RssChannel data, final Runnable onComplete) {
                // Posted to the factory handler, so the state and the adapter notifications change
                // on that handler's thread.
                controller.getFactory().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (controller == null) {
                            return;
                        }
                        state = 2;

                        // When the first line is bound to a holder, only this block's rows from
                        // its position onward are refreshed. Otherwise the whole adapter is
                        // refreshed.
                        if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                            controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                        } else {
                            controller.getFactory().notifyAdapterDataChanged();
                        }
                        // onComplete runs only after the notification, inside the posted task.
                        onComplete.run();
                    }
                });

            }
        };
    }

    /**
     * Index of the URL used last when there are several poll URLs. Only load changes it.
     */
    private int lastLoadedRssIndex = 0;

    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true,
                controller.getFactory().getMainActivity().getBroadcastGroupAdapter());

        // Only raises state 0 to 1, so a block already at 2 is not set back.
        if(state == 0){
            state  = 1;
        }
    }

}
