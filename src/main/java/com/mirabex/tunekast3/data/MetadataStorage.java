/*
 * Keeps the latest metadata text that the media player service sends over local broadcasts, for
 * other code to read through get(). It joins the ObjectManager lifecycle: initialize registers a
 * receiver with LocalBroadcastManager and dispose unregisters it. The receiver stores the text or
 * clears it, depending on the intent type.
 */
package com.mirabex.tunekast3.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

/**
 * Storage for last playable item metadata
 */

@Singleton
public class MetadataStorage implements ObjectManager.ManagedObject{

    private Context context;
    private boolean initialized = false;
    private String metadata;

    /**
     * Reads and writes both lock on this instance, so a value set by the receiver is seen by
     * readers on other threads.
     */
    public String get() {
        synchronized (this) {
            return metadata;
        }
    }

    public void set(String metadata) {
        synchronized (this) {
            this.metadata = metadata;
        }
    }


    @Override
    public void initialize(Context context, int lifetimeScope) {
        // Member injection happens once, on the first call with scope 2 or 3. The application
        // context is stored and the receiver is registered on every call, whatever the scope.
        if ((lifetimeScope == 2 || lifetimeScope == 3) && !initialized) {
            initialized = true;
            RoboGuice.injectMembers(context.getApplicationContext(), this);
        }
        this.context = context.getApplicationContext();

        LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(this.context);
        localBM.registerReceiver(metadataBroadcastReceiver,
                new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
    }

    @Override
    public void configure(Context context, Object config) {

    }

    @Override
    public void dispose() {
        // Unregisters only while the flag is set, so a second dispose does nothing.
        if (initialized) {
            LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(this.context);
            localBM.unregisterReceiver(metadataBroadcastReceiver);
            initialized = false;
        }

    }

    @Override
    public int getName() {
        return 10;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    private BroadcastReceiver metadataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the type extra count as INTENT_DEFAULT. A missing metadata extra is
            // stored as an empty string, while breaking-news start and finish store null, so the
            // two cases stay apart. Any other type leaves the value as it is.
            int intentType = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
            if (intentType == CurrentMasterFactory.INTENT_DEFAULT) {
                String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
                if (metadata == null) {
                    metadata = "";
                }
                set(metadata);
            } else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
                set(null);
            } else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
                set (null);
            }
        }
    };

}
