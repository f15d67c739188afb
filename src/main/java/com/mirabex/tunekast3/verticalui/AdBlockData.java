/*
 * Holds the state and polling for one ad block. A PollingController fetches an AdCellMaster from
 * the page item's poll URL at the interval returned by getPollingTime. The UI adapter and the load
 * callback then move the block into AD_LOAD_FAIL, the state in which AdBlockController lays out
 * and requests per-cell ads. The same five constants serve as the block state and as the per-cell
 * values in each line's int[] tag. A newly loaded model marks every cell AD_REFRESH so the next
 * bind re-requests all ads.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class AdBlockData extends VereticalUiBlockData {

    /**
     * Passed as an extra argument to pollingController.start when polling is restarted by resume
     * or resetAdPooling.
     */
    public final static int POOL_STEP = 500;

    // DATA STATES
    public final static int AD_LOADING = 0;
    public final static int AD_LOAD_SUCCESS = 1;
    public final static int AD_LOAD_FAIL = 2;
    public final static int AD_NOT_REQUESTED = 3;
    public final static int AD_REFRESH = 4;

    /**
     * Stores the values read and written through the MetadataDrivenModelAdapter below.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public AdBlockData(BlockItemController controller, PageMasterItem itemMaster) {
        super(controller, itemMaster);

        pollingController = new PollingController<>();
        pollingController.setLogName("AdBlockPolling");
        // The polling controller gets its injected members before the adapters are created and
        // before startPolling can use it.
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        this.uiAdapter = createUiAdapter();
        this.modelAdapter = createModelAdapter();

        // The block starts in AD_LOADING, so updateUi draws nothing until startPolling changes the
        // state.
        this.state = AdBlockData.AD_LOADING;
    }

    /**
     * The body is posted rather than run at once. When onReady runs on the handler's own thread,
     * the check therefore sees the AD_LOAD_FAIL state that onReady sets next. The adapter is
     * notified whether or not any cell was reset.
     */
    private void markAllAsNotLoaded() {
        this.controller.getFactory().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (controller == null) {
                    return;
                }
                ((AdBlockController) controller).getLogger().i("Refresh ad cells");
                if (state == AdBlockData.AD_LOAD_FAIL && pollingController.getModel() != null) {
                    synchronized (this) {
                        for (VerticalUiLine adLine : lines) {
                            // refresh every cell
                            int[] cellTag = (int[]) adLine.tag;
                            if (cellTag != null) {
                                for (int i = 0; i < cellTag.length; i++) {
                                    cellTag[i] = AdBlockData.AD_REFRESH;
                                }
                            }
                        }
                    }
                }
                controller.getFactory().notifyAdapterDataChanged();
            }
        });
    }

    private ModelAdapter<AdCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<AdCellMaster>() {

            @Override
            public int getPollingTime(AdCellMaster model) {
                ((AdBlockController) controller).getLogger().i("ad poll time2 = " + pageItem.getLayoutPoll() * 1000);
                // A poll_time in the mrec ad type's data overrides the page item's poll value. The
                // result is multiplied by 1000, so a poll_time of 30 gives 30000.
                AdMaster.AdType mrecAdType = controller.getFactory().getRequestController().getAdManager().getAdMaster().byName("mrec");
                Integer metaPoll = null;
                if (mrecAdType != null && mrecAdType.getData() != null && mrecAdType.getData().has("poll_time")) {
                    metaPoll = mrecAdType.getData().optInt("poll_time");
                }
                int poll = metaPoll != null ? metaPoll : pageItem.getLayoutPoll();
                return poll * 1000;
            }

            @Override
            public String getPollingUrl(AdCellMaster adCellMaster) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(String url, int waitTime, DataCallback<AdCellMaster> callback) {
                ((AdBlockController) controller).getLogger().i("load ad model from : " + url);
                // The HTTP helper is given the block's handler, and onReady runs three steps in
                // order: queue the cell reset, set AD_LOAD_FAIL, then pass the model on to the
                // polling callback.
                controller.getFactory().getMirabexHttpUtils().getAdItemsCells(url, controller.getFactory().getHandler(), new DataCallback<AdCellMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        callback.onTimeout(e);
                    }

                    @Override
                    public void onReady(AdCellMaster adCellMaster) {
                        ((AdBlockController) controller).getLogger().i("load ad success");
                        markAllAsNotLoaded();
                        setState(AD_LOAD_FAIL);
                        callback.onReady(adCellMaster);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public void loadAdditionalContent(AdCellMaster model, int divisor, Runnable callback) {
                ((AdBlockController) controller).getLogger().i("Load additionl content");
                // Only AD_LOADING moves to AD_LOAD_FAIL here; a block already in AD_LOAD_SUCCESS
                // keeps that state.
                if (state == AD_LOADING) {
                    state = AD_LOAD_FAIL;
                }
                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                AdBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return AdBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                AdBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return AdBlockData.this.metadata;
            }

            @Override
            public boolean isUpdated(AdCellMaster oldModel, AdCellMaster newModel) {
                // Every polled model is reported as changed, whatever its content.
                return true;
            }
        };
    }

    private UIAdapter<AdCellMaster> createUiAdapter() {
        return new UIAdapter<AdCellMaster>() {
            @Override
            public void updateUI(AdCellMaster model, Runnable callback) {
                // On the handler, the block is set to AD_LOAD_FAIL and the rows are rebound before
                // the polling callback runs. Nothing happens if the controller is gone.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) {
                            return;
                        }
                        state = AD_LOAD_FAIL;
                        controller.getFactory().notifyAdapterDataChanged();
                        callback.run();
                    }
                });
            }
        };
    }

    public void startPolling() {
        // Right after polling starts, AD_LOADING becomes AD_LOAD_SUCCESS, so rows show
        // placeholders until a model moves the block to AD_LOAD_FAIL.
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        if (state == AD_LOADING) {
            state = AD_LOAD_SUCCESS;
        }
    }

    public void resetAdPooling() {
        // A reset happens only once a model has been loaded. It stops polling, then starts it
        // again with false and POOL_STEP.
        if (state == AD_LOAD_FAIL) {
            LogFactory.get().i("Reset pooling");
            pollingController.finish();
            pollingController.start(modelAdapter, uiAdapter, false, POOL_STEP,
                    controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    @Override
    public void resume() {
        // Resume restarts polling, and pause below stops it, only in AD_LOAD_FAIL; in any other
        // state polling is left as it is.
        if (state == AD_LOAD_FAIL) {
            pollingController.start(modelAdapter, uiAdapter, true, POOL_STEP, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    @Override
    public void pause() {
        if (state == AD_LOAD_FAIL) {
            pollingController.finish();
        }
    }

}
