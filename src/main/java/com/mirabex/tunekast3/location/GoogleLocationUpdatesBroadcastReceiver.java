/*
 * Receives the broadcasts from the PendingIntent that GoogleLocationProvider registers and passes
 * the newest fix of each delivered batch to the injected LocationProvider. LocationProvider
 * forwards it to its active implementation's useLocation. Intents with another action or without a
 * LocationResult are ignored.
 */
package com.mirabex.tunekast3.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class GoogleLocationUpdatesBroadcastReceiver extends RoboBroadcastReceiver
{
	@Inject
	private LocationProvider	locationProvider;

	@Override
	protected void handleReceive(Context c, Intent i)
	{
		if (i != null)
		{
			final String action = i.getAction();
			if (GoogleLocationUpdatesIntentService.ACTION_PROCESS_UPDATES.equals(action))
			{
				LocationResult result = LocationResult.extractResult(i);

				if (result != null)
				{
					Location location = result.getLastLocation();
					locationProvider.useLocation(location);
				}
			}
		}
	}
}
