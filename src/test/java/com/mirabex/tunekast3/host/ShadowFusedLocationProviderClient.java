package com.mirabex.tunekast3.host;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part (robolectric.properties): a device answers the fused location client through Google Play
 * services, which Robolectric lacks. This one answers as a device with location on and no fix yet:
 * location is available, there is no last location unless the host gives the device a fix, and update
 * requests are taken.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    /** The device's last fix (StationHost.prepareApp gives one); null: none yet. */
    public static Location lastLocation;

    @Resetter
    public static void reset() {
        // Robolectric calls this between tests, so a fix from one test never reaches the next.
        lastLocation = null;
    }

    @Implementation
    protected Task<LocationAvailability> getLocationAvailability() throws Exception {
        // LocationAvailability has no public constructor, so it is built through its declared
        // constructor. This class is the element type of its last parameter, given here as an
        // empty array.
        Class<?> status = Class.forName("com.google.android.gms.location.zzaj");
        Constructor<LocationAvailability> available = LocationAvailability.class.getDeclaredConstructor(
                int.class, int.class, int.class, long.class, java.lang.reflect.Array.newInstance(status, 0).getClass());
        available.setAccessible(true);
        return Tasks.forResult(available.newInstance(0, 1, 1, 0L, java.lang.reflect.Array.newInstance(status, 0)));
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        // Null until a fix is set, which the client reports as no last location.
        return Tasks.forResult(lastLocation);
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        // The request is taken, but no updates are ever delivered.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(PendingIntent intent) {
        return Tasks.forResult(null);
    }
}
