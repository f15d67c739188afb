/*
 * Callback contract for code that receives a location both as a raw Android Location and as a
 * LocationPair.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

public interface LocationReceiver
{
	void gotLocation(Location lastLoc, LocationPair currLocPair);
}
