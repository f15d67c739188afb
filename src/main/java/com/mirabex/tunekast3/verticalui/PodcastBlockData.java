/*
 * Holds one podcast block's loading state and connects a metadata-driven polling controller to an
 * HTTP loader and to list refreshes. The constructor creates the polling controller, has RoboGuice
 * inject its members, builds both adapters and sets the state to 0. startPolling hands the
 * adapters to the controller and moves the state from 0 to 1. The model adapter's
 * loadAdditionalContent, or the UI adapter's posted refresh, moves it to 2.
 * PodcastBlockController.updateUi reads this state to decide what to draw.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class PodcastBlockData extends VereticalUiBlockData {
    /**
     * The metadata string and its flag are only read and written through the model adapter's
     * accessors, which the polling controller calls.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public PodcastBlockData(BlockItemController controller, PageMasterItem pageItem){
        super(controller, pageItem);
        pollingController = new MetaDataDrivenPollingController<>();
        // Injection happens in the constructor, before startPolling can hand this controller the
        // adapters.
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        state = 0;
    }

    private MetadataDrivenModelAdapter<PodcastCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<PodcastCellMaster>() {
            @Override
            public int getPollingTime(PodcastCellMaster data) {
                // The page item's poll interval is in seconds and is turned into milliseconds, for
                // example 30 becomes 30000.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(PodcastCellMaster data) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(String pollingUrl, int currentTimeSeconds, final DataCallback<PodcastCellMaster> callback) {
                // The request goes through the factory's HTTP helper with the factory's handler;
                // the wrapper passes each of the three outcomes on to the polling callback
                // unchanged.
                controller.getFactory().getMirabexHttpUtils().getPodcastCells(pollingUrl
                        , controller.getFactory().getHandler()
                        , new DataCallback<PodcastCellMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        callback.onTimeout(e);
                    }

                    @Override
                    public void onReady(PodcastCellMaster data) {
                        callback.onReady(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public boolean isUpdated(PodcastCellMaster undated, PodcastCellMaster updated) {
                // With no previous model, any non-null new model counts as an update, and two
                // nulls do not. Otherwise the result depends on PodcastCellMaster.equals.
                return undated == null ? updated != null : !undated.equals(updated);
            }

            @Override
            public void loadAdditionalContent(PodcastCellMaster data, int currentPositionSeconds, Runnable callback) {
                // Only state 0 moves to 2 here; a state of 1 is left as it is. The callback is
                // always run.
                if(state == 0){
                    state = 2;
                }
                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                PodcastBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean value) {
                hasMetadata = value;
            }

            @Override
            public String getMetadata() {
                return metadata;
            }
        };
    }

    private UIAdapter<PodcastCellMaster> createUiAdapter() {
        return new UIAdapter<PodcastCellMaster>() {
            @Override
            public void updateUI(PodcastCellMaster data, final Runnable callback) {
                // The refresh is posted to the factory's handler, so the state change and the
                // adapter notifications run on that handler's thread.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) {
                            return;
                        }
                        state = 2;
                        // When the first row has a view holder, only this block's rows are
                        // refreshed, starting at that row's position and covering lines.size()
                        // items. Otherwise the whole adapter is notified.
                        if(lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                            controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                        }else{
                            controller.getFactory().notifyAdapterDataChanged();
                        }
                        // The polling callback runs only after the notification, inside the posted
                        // runnable.
                        callback.run();
                    }
                });
            }
        };
    }

    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        // The state only becomes 1 if it is still 0, so a state of 2 set during start is not
        // lowered.
        if(state == 0){
            state = 1;
        }
    }
}
