/*
 * Handles update intents on the IntentService worker thread: for the update action it extracts the
 * LocationResult and passes only its latest fix to the injected GoogleLocationProvider's
 * useLocation, ignoring other intents.
 */
package com.mirabex.tunekast3.location;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.inject.Inject;

import roboguice.service.RoboIntentService;

public class GoogleLocationUpdatesIntentService extends RoboIntentService
{
	/**
	 * The broadcast receiver and the provider's PendingIntent both match on this constant.
	 */
	final static String	ACTION_PROCESS_UPDATES	= "com.mirabex.WSOXFM.LocationUpdates.action.PROCESS_UPDATES";

	@Inject
	private GoogleLocationProvider	provider;

	public GoogleLocationUpdatesIntentService()
	{
		super("AirakstLocationUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i != null)
		{
			final String action = i.getAction();
			if (ACTION_PROCESS_UPDATES.equals(action))
			{
				LocationResult result = LocationResult.extractResult(i);

				if (result != null)
				{
					Location location = result.getLastLocation();
					provider.useLocation(location);
				}
			}
		}
	}
}
