/*
 * Checks which location provider the app builds for its store and that a fix reaches that
 * provider's location(). Each test gets the provider from the RoboGuice injector after granting
 * fine location and switching the location preference on. The Google path feeds a fused
 * LocationResult through the broadcast PendingIntent the provider registered. The Amazon path
 * feeds a GPS fix through the shadow LocationManager. tearDown disposes the provider after each
 * test.
 */
package com.mirabex.tunekast3.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationResult;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.StationConfigApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import roboguice.RoboGuice;

/** The location provider the app chooses by store, and location updates reaching it. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    public static class AmazonStore extends StationConfigApplication {
        @Override
        protected String[] keys() {
            return new String[] {"store", "amazon"};
        }
    }

    private Application app;
    private LocationProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes synchronously, so the preference is already on when the provider is
        // fetched and initialized on the next lines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_location_service), true).commit();
        provider = RoboGuice.getInjector(app).getInstance(LocationProvider.class);
        provider.initialize(app, 3);
    }

    @After
    public void tearDown() {
        provider.dispose();
    }

    private static Location fix(String source, double latitude, double longitude) {
        Location location = new Location(source);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void assertLocation(double latitude, double longitude) {
        // Runs what the update queued on the main looper first, so the fix has reached the
        // provider before it is read; coordinates match within 1e-4 degrees.
        shadowOf(Looper.getMainLooper()).idle();
        LocationPair pair = provider.location();
        assertNotNull(pair);
        assertEquals(latitude, pair.latitude(), 1e-4);
        assertEquals(longitude, pair.longitude(), 1e-4);
    }

    @Test
    public void googleStoreTakesPlayServicesUpdatesThroughItsReceiver() throws Exception {
        // the PendingIntent the Google provider gives Play services for its updates
        Intent updates = new Intent(app, GoogleLocationUpdatesBroadcastReceiver.class)
                .setAction(GoogleLocationUpdatesIntentService.ACTION_PROCESS_UPDATES);
        // With FLAG_NO_CREATE this returns null unless an equal PendingIntent (same component and
        // action) already exists, so assertNotNull shows initialize registered it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, updates, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(pendingIntent);
        LocationResult result = LocationResult.create(Collections.singletonList(fix("fused", 40.7128, -74.006)));
        // Puts the result under the extra key that Play services uses for location results, as a
        // real update broadcast carries it.
        pendingIntent.send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", result));
        assertLocation(40.7128, -74.006);
    }

    @Test
    @Config(application = AmazonStore.class)
    public void amazonStoreTakesUpdatesFromTheLocationManager() throws Exception {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // the Mirabex provider asks the location manager for updates a second after it starts
        for (int i = 0; i < 150 && shadowOf(manager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.6062, -122.3321));
        assertLocation(47.6062, -122.3321);
    }
}
