/*
 * Reloads content when media-player metadata broadcasts arrive, and uses the base class's timed
 * polling only when the model adapter reports no metadata at start. start casts the adapter to
 * MetadataDrivenModelAdapter, requires a BroadcastGroupAdapter as privateData, clears stored
 * metadata and registers two receivers in that group. It then either starts the base timer or,
 * with metadata present and a forced refresh requested, schedules a single load 500 ms later.
 * onReceiveMetadata reloads only when the incoming metadata string differs from the stored one,
 * and finish unregisters both receivers before the base finish runs.
 */
package com.mirabex.tunekast3.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.security.InvalidParameterException;
import java.util.Timer;
import java.util.TimerTask;

public class MetaDataDrivenPollingController<T extends MetadataDrivenModel> extends PollingController<T> {

    /**
     * Reason code passed to ModelAdapter.load for metadata-triggered loads; it differs from the
     * base REASON_TIMEOUT (1) and REASON_FORCE (2).
     */
    public static final int REASON_METADATA = 10;

    /**
     * Built with a reference to this controller and registered for METADATA_ENABLED in start.
     */
    private BroadcastReceiver metadataEnabledReceiver = new MetadataEnabledReceiver(this);

    private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveMetadata(context, intent);
        }
    };

    protected MetadataDrivenModelAdapter<T> modelAdapter;

    protected boolean oldValueHasMetadata;

    protected boolean oldValueHasPollTime;

    protected UIAdapter<T> uiAdapter;

    @Inject
    protected BroadcastManager broadcastManager;

    protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;

    /**
     * Stops the base-class timer through superFinish, which skips this class's finish override, so
     * both broadcast receivers stay registered.
     */
    static void stopPollingTimer(MetaDataDrivenPollingController controller) {
        controller.superFinish();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean forceRefreshOnStart, Object privateData) {

        this.modelAdapter = (MetadataDrivenModelAdapter<T>) modelAdapter;
        this.uiAdapter = uiAdapter;
        this.forceRefreshOnStart = forceRefreshOnStart;

        // The receivers are registered under this group, and finish unregisters them from the same
        // group, so any other privateData is rejected.
        if (privateData == null || !(privateData instanceof BroadcastManager.BroadcastGroupAdapter))
            throw new InvalidParameterException("wait BroadcastManager.BroadcastGroupAdapter object, but have : " + privateData);

        broadcastGroupAdapter = (BroadcastManager.BroadcastGroupAdapter) privateData;

        if (modelAdapter != null)
        {
            LogFactory.get().i(logName, "start pooling controller - reseting metadata");
            // Drops metadata kept from an earlier run before the receivers are registered.
            this.modelAdapter.setMetadata(null);
        }
        else
            LogFactory.get().i(logName, "modelAdapter = null #2");

        // Models set later get the same flag through setModel while forceRefreshOnStart is still
        // true.
        if (getModel() != null && forceRefreshOnStart) {
            getModel().setNeedRefresh(true);
        }

        broadcastManager.getAndRegister(broadcastGroupAdapter,
                metadataEnabledReceiver,
                new IntentFilter(MediaPlayerService.METADATA_ENABLED));

        broadcastManager.getAndRegister(broadcastGroupAdapter,
                metadataReceiver,
                new IntentFilter(MediaPlayerService.METADATA_RECEIVED));

        this.oldValueHasMetadata = this.modelAdapter.hasMetadata();
        // True only when metadata exists and the adapter gives a positive polling time for the
        // current model.
        this.oldValueHasPollTime = this.oldValueHasMetadata && modelAdapter.getPollingTime(getModel()) > 0;

        if (!this.modelAdapter.hasMetadata()) {
            LogFactory.get().i(logName, "start polling");
            // Runs the base start with the default 2000 ms step; the base ignores the call if it
            // is already started.
            super.start(modelAdapter, uiAdapter, forceRefreshOnStart, privateData);
        } else {
            // with metadata available, a forced refresh is done once after a short delay
            if (forceRefreshOnStart) {
                // The load runs once after 500 ms on its own timer thread, and clearing
                // forceRefreshOnStart afterwards stops setModel from marking new models for
                // refresh.
                new Timer("forceRefreshOnStart-" + logName).schedule(new TimerTask() {

                    @Override
                    public void run() {
                        LogFactory.get().i(logName, "load content on start");
                        loadContentAndUpdateUI(REASON_FORCE);
                        MetaDataDrivenPollingController.this.forceRefreshOnStart = false;
                    }
                }, 500);
            }

            LogFactory.get().i(logName, "start with metadata");
        }
    }

    @Override
    public void setModel(T model) {
        // The base setModel bumps the model version, so any load still in flight discards its
        // result.
        super.setModel(model);

        if (forceRefreshOnStart && model != null) {
            ((MetadataDrivenModel) model).setNeedRefresh(true);
        }
    }

    @Override
    public void finish() {

        LogFactory.get().i(logName, "finish polling");

        // Receivers are removed before the base finish so that no broadcast can start a load after
        // polling has stopped.
        broadcastManager.unregisterIfExist(broadcastGroupAdapter, metadataEnabledReceiver);
        broadcastManager.unregisterIfExist(broadcastGroupAdapter, metadataReceiver);

        if (modelAdapter != null && modelAdapter.hasMetadata()) {
            LogFactory.get().i(logName, "finish with metadata");
        }

        super.finish();
    }

    protected void onReceiveMetadata(Context context, Intent intent) {

        // A missing type extra counts as INTENT_DEFAULT; only that type carries metadata here, and
        // any other type is just logged.
        final int type = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);

        if (type == CurrentMasterFactory.INTENT_DEFAULT) {

            String newMetadata = intent.getStringExtra(MediaPlayerService.METADATA);
            if (newMetadata == null) {
                // A null extra becomes "", which keeps the equals call below from failing and
                // stores a non-null value.
                newMetadata = "";
            }

            LogFactory.get().i(logName, "newMetadata = " + newMetadata + " currentMetadata = "
                    + (modelAdapter == null ? "<modelAdapter = null>" : (modelAdapter.getMetadata() == null ? "<null>" : modelAdapter.getMetadata())));
            // A load happens only on a change: the same metadata sent twice triggers one load, not
            // two.
            if (!newMetadata.equals(modelAdapter.getMetadata())) {
                LogFactory.get().i(logName, "Receive new metadata : load content and update UI");
                modelAdapter.setMetadata(newMetadata);
                loadContentAndUpdateUI(MetaDataDrivenPollingController.REASON_METADATA);
            }
        } else {
            LogFactory.get().i(logName, "Metadata receiver, receive message, type = " + type + " intent: " + intent);
        }

    }

    /**
     * Loads immediately with REASON_METADATA, whatever state the polling timer is in.
     */
    public void refresh() {
        loadContentAndUpdateUI(MetaDataDrivenPollingController.REASON_METADATA);
    }

    private void superFinish() {
        super.finish();
    }

}
