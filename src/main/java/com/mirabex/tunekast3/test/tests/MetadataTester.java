package com.mirabex.tunekast3.test.tests;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.google.inject.Singleton;

/**
 *
 *     +=======================================================================
 *
 *        MetadataTester
 *         Helps to test metadata handling in the app
 *
 *     +=======================================================================
 *
 */
@Singleton
public class MetadataTester {

	/**
	 * Always within 0..metadata.length-1. nextMetadata wraps it back to 0.
	 */
	private int meta_index = 0;
	
	String[] metadata = {"P!Nk - Just Like Fire", "N Sync - Bye Bye Bye", "Maroon 5 - Sugar"};

    /**
     * Return metadata string
     * @return current metadata
     */
    public String getMetadata() {
        return metadata[meta_index];
    }

    /**
     * Increase metadata index
     */
    public void nextMetadata() {
        // With three entries the index cycles 0, 1, 2, 0.
        meta_index++;
        if (meta_index >= metadata.length)
            meta_index = 0;
    }

    /**
     * Build a metadata broadcast and send it over a LocalBroadcastManager
     * @param context - a context to access LocalBroadcastManager
     */
    public void sendMetadataBroadcast(Context context) {
        // Sends the current entry, then advances. Successive calls send the first, second, third,
        // then the first again.
        String currentMetadata = getMetadata();

        Intent localIntent = new Intent(MediaPlayerService.METADATA_RECEIVED);
        localIntent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
        localIntent.putExtra(MediaPlayerService.METADATA, currentMetadata);

        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

        nextMetadata();
    }
}
