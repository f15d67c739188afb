/*
 * Notified by AdSyncController, with no arguments, after a changed ad-sync value has been stored.
 */
package com.mirabex.tunekast3.utils.ads;

public interface AdMetadataReceiver {
	
	public void onAdMetadata();

}
