/*
 * Supplies the app's current location, taken either from system location readings or from
 * coordinates saved in SharedPreferences, and runs the user consent flow that decides whether
 * readings may be taken at all. initialize sets the context, loads the saved coordinates and
 * starts a Timer that requests a one-shot reading every thirty minutes while the location
 * preference and the fine-location permission both hold. getLastLocation walks through the stored
 * preference, the runtime permission request or consent dialog, and the provider check. It reports
 * a RequestResult code through onComplete: 0 with a location, 1 when refused, 2 when no provider
 * is on, and 3 when the permission callback reports 2. The timer, the cached manager,
 * currentLocation and lastSavedLocation are shared between the main thread, the timer thread and
 * the waiting thread, mostly under synchronized(this).
 */
package com.mirabex.tunekast3.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MirabexLocationProvider implements LocationProvider.LocationProviderInterface {
    /**
     * In milliseconds: the WaitLocation thread waits at most 30 seconds for the first reading
     * before removing the listener.
     */
    private static final long GET_LOCATION_TIMEOUT = 30000;

    /**
     * The first timer run comes one second after scheduling, and later runs follow every 1800000
     * ms, which is 30 minutes.
     */
    protected static final long TIMER_DELAY = 1000;
    protected static final long TIMER_STEP = 1800000;

    /**
     * Injected, but initialize replaces it with the context it is given.
     */
    @Inject
    private Context context;

    @Inject
    private Config config;

    /**
     * Cached manager, set and cleared only by getManager under the lock, and null while location
     * is not allowed in settings.
     */
    private LocationManager manager;

    /**
     * Created lazily by getPreferences, so context must already be set.
     */
    private SharedPreferences preferences;

    /**
     * Location from the system(GPS)
     */
    private Location rawLocation = null;

    /**
     * Location derived from the system or from the saved one.
     */
    private LocationPair currentLocation = null;

    /**
     * Last location saved to preferences.
     */
    private LocationPair lastSavedLocation = null;

    /**
     * Non-null only while periodic updates are scheduled; startUpdate creates it and stopUpdate
     * cancels and clears it.
     */
    private Timer timer = null;

    /**
     * Keeps initialize from running twice until dispose resets it.
     */
    private boolean initialized = false;

    /**
     * This restarts rather than only starting: any running timer is cancelled first, so every call
     * pushes the next request to one second from now. doItAfter runs right away on the caller's
     * thread, not after a location arrives.
     */
    public void startUpdateIfNotStarted(Runnable doItAfter) {
        stopUpdate();
        startUpdate();

        if (doItAfter != null) {
            doItAfter.run();
        }
    }

    public void stopUpdate() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Creates a timer only when none exists, under the same lock as stopUpdate, so the two cannot
     * interleave on the field.
     */
    private void startUpdate() {
        synchronized (this) {
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick re-checks the preference and the permission. Once either is
                        // gone the timer cancels itself, and only startUpdateIfNotStarted
                        // schedules it again.
                        if (isAllowedInSettings()) {
                            requestLocation(null);
                        } else {
                            stopUpdate();
                        }
                    }
                }, TIMER_DELAY, TIMER_STEP);
            }
        }
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * Fills currentLocation once, lazily: the newest system last-known reading if there is one,
     * otherwise the saved location. The result can be null when neither exists, and after that
     * only useLocation replaces it.
     */
    public LocationPair location() {
        synchronized (this) {
            if (currentLocation == null) {
                Location lastLocation = getLastKnownLocation();
                if (lastLocation == null) {
                    currentLocation = lastSavedLocation;
                } else {
                    currentLocation = new LocationPair(lastLocation);
                }
            }
            return currentLocation;
        }
    }

    /**
     * Does not wait: the callback runs immediately on the caller's thread with location(), which
     * may be null.
     */
    public void getCurrentLocationOrWaitLastKnown(RunnableWithParams<LocationPair> doItWithLocation) {
        doItWithLocation.setAndRun(location());
    }

    /**
     * The last reading passed to useLocation, or null before any reading or after
     * useLocation(null); read here without the lock.
     */
    public Location getRawLocation() {
        return rawLocation;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Last step of the consent flow. With GPS or network enabled it restarts updates and posts
     * result 0 with location(), which may still be null. Every other path stops updates and posts
     * result 2.
     */
    private void checkHasProviders(BaseActivity activity, final RunnableWithParams<LocationProvider.RequestResult> onComplete, final HandlerWrapper handler) {
        if (isAnyLocationProviderEnabled()) {
            startUpdateIfNotStarted(null);

            final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
            result.result = 0;
            result.location = location();

            onComplete.setParam(result);
            handler.post(onComplete);
        } else {
            boolean showDialog = true;

            // On the "amazon" store, the first time no provider is on, the flag is set to false
            // and committed and result 2 is posted without a dialog. Later calls show the dialog
            // as usual.
            String store = config.getProperty("store");
            if (!TextUtils.isEmpty(store) && "amazon".equalsIgnoreCase(store)) {
                if (getPreferences().getBoolean("SHARED_FIRST_GPS_REQUEST_IN_AMAZON", true)) {
                    SharedPreferences.Editor editor = getPreferences().edit();
                    editor.putBoolean("SHARED_FIRST_GPS_REQUEST_IN_AMAZON", false);
                    editor.commit();
                    stopUpdate();

                    final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                    result.result = 2;

                    onComplete.setParam(result);
                    handler.post(onComplete);

                    showDialog = false;
                }
            }

            if (showDialog) {
                // Both buttons end in result 2. The settings button also tries to open location
                // settings, and if that fails, the result is posted only after the failure message
                // is dismissed.
                DialogUtils.showOkCancelMessageBox(activity, null, context.getString(R.string.gps_disabled_all_providers),
                        context.getString(R.string.gps_open_settings_button), context.getString(R.string.cancel_button),
                        true, new Runnable() {
                            public void run() {
                                if (!launchGPSOptions()) {
                                    DialogUtils.showMessageBox(context, context.getString(R.string.gps_fail_to_open_settings), new Runnable() {
                                        public void run() {
                                            stopUpdate();

                                            final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                                            result.result = 2;

                                            onComplete.setParam(result);
                                            handler.post(onComplete);
                                        }
                                    });
                                } else {
                                    // Still 2 even when settings opened, because providers are off
                                    // at this moment; a new provider state is seen only on a later
                                    // request.
                                    stopUpdate();

                                    final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                                    result.result = 2;

                                    onComplete.setParam(result);
                                    handler.post(onComplete);
                                }
                            }
                        }, new Runnable() {

                            public void run() {
                                stopUpdate();

                                final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                                result.result = 2;

                                onComplete.setParam(result);
                                handler.post(onComplete);

                            }
                        }, handler).show();
            }
        }
    }

    /**
     * Requests ACCESS_FINE_LOCATION through the activity, passing whether a request was already
     * made before. The callback's param is the outcome, and it is stored under the location
     * preference so that a later getLastLocation sees the user's choice.
     */
    @SuppressLint("ApplySharedPref")
    private void checkPermissionForAndroidM(final BaseActivity activity, final String allowDialogTitle,
                                            final String allowDialogText,
                                            final RunnableWithParams<LocationProvider.RequestResult> onComplete,
                                            final SharedPreferences preferences,
                                            final String sharedPreference) {
        final boolean requested = preferences.getBoolean("SMS_PERMISSION_REQUESTED", false);

        activity.permission(requested, Manifest.permission.ACCESS_FINE_LOCATION, allowDialogTitle, allowDialogText,
                new RunnableWithParams<Integer>() {
            @Override
            public void run() {
                if (!requested) {
                    // On the first request the flag is set as well, so later calls pass
                    // requested=true.
                    preferences.edit().putBoolean("SMS_PERMISSION_REQUESTED", true)
                                      .putBoolean(sharedPreference, getParam() == PackageManager.PERMISSION_GRANTED)
                                      .commit();
                } else {
                    preferences.edit().putBoolean(sharedPreference, getParam() == PackageManager.PERMISSION_GRANTED).commit();
                }

                // Granted goes on to the provider check. Otherwise updates stop and the result is
                // 3 when the param is 2, else 1; for example, PERMISSION_DENIED (-1) gives 1.
                if (getParam() == PackageManager.PERMISSION_GRANTED) {
                    checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
                } else {
                    stopUpdate();

                    final LocationProvider.RequestResult result = new LocationProvider.RequestResult();

                    if (getParam() == 2) {
                        result.result = 3;
                    } else {
                        result.result = 1;
                    }

                    onComplete.setParam(result);
                    activity.getHandlerWrapper().post(onComplete);
                }
            }
        });
    }

    /**
     * Consent dialog used below Android M. The first button stores false, stops updates and
     * reports 1 by running onComplete directly on the current thread. The second stores true and
     * continues to the provider check.
     */
    private void showAllowDisallowDialog(final BaseActivity activity, final String allowDialogTitle, final String allowDialogText,
                                         final RunnableWithParams<LocationProvider.RequestResult> onComplete,
                                         final SharedPreferences preferences,
                                         final String sharedPreference) {
        DialogUtils.showOkCancelMessageBox(activity, allowDialogTitle, allowDialogText, context.getString(R.string.use_your_current_location_dont_allow_button),
                                                                 context.getString(R.string.use_your_current_location_ok_button), false, new Runnable() {
            @Override
            public void run() {
                stopUpdate();

                final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                preferences.edit().putBoolean(sharedPreference, false).commit();
                result.result = 1;
                onComplete.setParam(result);
                onComplete.run();
            }
        }, new Runnable() {
            @Override
            public void run() {
                preferences.edit().putBoolean(sharedPreference, true).commit();
                checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
            }
        }, activity.getHandlerWrapper()).show();
    }

    /**
     * Entry point of the consent flow. A stored true goes to the permission check on M and later,
     * or straight to the provider check. A stored false asks again only when allowDialogNeed is
     * set, and otherwise reports 1 at once. No stored value always asks. Results 1 may arrive
     * synchronously; the others are posted to the activity's handler.
     */
    public void getLastLocation(final BaseActivity activity, final String allowDialogTitle, final String allowDialogText,
                                final boolean allowDialogNeed,
                                final RunnableWithParams<LocationProvider.RequestResult> onComplete) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String sharedPreference = context.getString(R.string.pref_location_service);

        if (preferences.contains(sharedPreference)) {
            if (preferences.getBoolean(sharedPreference, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissionForAndroidM(activity, allowDialogTitle, allowDialogText, onComplete, preferences, sharedPreference);
                } else {
                    checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
                }
            } else {
                if (allowDialogNeed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissionForAndroidM(activity, allowDialogTitle, allowDialogText, onComplete, preferences,
                                                                                                            sharedPreference);
                    } else {
                        showAllowDisallowDialog(activity, allowDialogTitle, allowDialogText, onComplete, preferences,
                                                                                                          sharedPreference);
                    }
                } else {
                    // The caller chose not to ask, so the result is 1 synchronously and the update
                    // timer is left alone.
                    final LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                    result.result = 1;
                    onComplete.setParam(result);
                    onComplete.run();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissionForAndroidM(activity, allowDialogTitle, allowDialogText, onComplete, preferences,
                                                                                                    sharedPreference);
            } else {
                showAllowDisallowDialog(activity, allowDialogTitle, allowDialogText, onComplete, preferences,
                                                                                                  sharedPreference);
            }
        }
    }

    /**
     * Unlike isAllowedInSettings, this does not check the runtime permission itself, though
     * isAnyLocationProviderEnabled returns false when getManager finds location not allowed. The
     * callback runs synchronously.
     */
    public void requestAbilityToGetLocation(RunnableWithParams<Boolean> result) {
        boolean canGetLocation = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_location_service), false);

        result.setAndRun(canGetLocation && isAnyLocationProviderEnabled());
    }

    @Override
    public boolean isAllowedInSettings() {
        boolean isAllowedBySettings = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_location_service), false);
        boolean permission = hasPermission();
        return isAllowedBySettings && permission;
    }

    /**
     * Only GPS and network count; passive does not. The result is false whenever getManager
     * returns null.
     */
    private boolean isAnyLocationProviderEnabled() {
        LocationManager manager = getManager();
        if (manager != null) {
            boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isGpsEnabled || isNetworkEnabled;
        }
        return false;
    }

    /**
     * Opens the system location settings as a new task, since context need not be an activity.
     * Returns false only when no activity handles the intent.
     */
    private boolean launchGPSOptions() {
        boolean isLaunched = true;

        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(LocationProvider.class, "can't open GPS settings", e);
            isLaunched = false;
        }

        return isLaunched;
    }

    /**
     * Gathers last-known readings from the GPS, network and passive providers and returns the one
     * with the greatest getTime; for example, GPS at 1000 and network at 5000 gives network. On a
     * tie the earlier entry wins because of the strict comparison. Reads the field, not
     * getManager, so the result is null until getManager has cached a manager.
     */
    private Location getLastKnownLocation() {
        ArrayList<Location> locations = new ArrayList<Location>();

        Location result = null;

        LocationManager manager = this.manager;
        if (manager != null) {

            Location lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                locations.add(lastLocation);
            }

            lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
                locations.add(lastLocation);
            }

            lastLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (lastLocation != null) {
                locations.add(lastLocation);
            }

            if (locations.size() != 0) {
                if (locations.size() == 1) {
                    result = locations.get(0);
                } else {
                    // pick the most recent fix
                    long maxTime = Long.MIN_VALUE;
                    // Starting maxTime at Long.MIN_VALUE lets the first reading always win the
                    // first comparison.
                    for (int i = 0; i < locations.size(); i++) {
                        if (locations.get(i).getTime() > maxTime) {
                            result = locations.get(i);
                            maxTime = result.getTime();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * One-shot request: listeners go on GPS and network where those providers exist, and a
     * WaitLocation thread waits up to 30 seconds for the first reading. The thread then removes
     * the listener and runs the callback, also on timeout or interrupt. When location is not
     * allowed or no provider is on, nothing runs, not even the callback.
     */
    public void requestLocation(final Runnable doItAfterReceiveLocationOrTimeout) {
        if (isAllowedInSettings() && isAnyLocationProviderEnabled()) {
            LogFactory.get().i(LocationProvider.class, "updating current location");
            // Zero permits, so tryAcquire blocks until onLocationChanged releases one. Readings
            // that arrive before removeUpdates each still pass through useLocation.
            final Semaphore waitLocationSemaphore = new Semaphore(0);

            final LocationListener locationListener = new LocationListener() {
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }

                public void onLocationChanged(Location location) {
                    useLocation(location);
                    waitLocationSemaphore.release();
                }
            };

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        waitLocationSemaphore.tryAcquire(GET_LOCATION_TIMEOUT, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        LogFactory.get().e(LocationProvider.class, "Try to get location - interrupted", e);
                    }

                    // Takes the service directly instead of through getManager, so the listener is
                    // removed even if permission was revoked meanwhile, when getManager would
                    // return null.
                    LocationManager temp = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (temp != null) {
                        temp.removeUpdates(locationListener);
                    }

                    if (doItAfterReceiveLocationOrTimeout != null) {
                        doItAfterReceiveLocationOrTimeout.run();
                    }
                }
            }, "WaitLocation");

            thread.start();

            LocationManager manager = getManager();
            if (manager != null) {
                if (manager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    // Zero time and distance deliver every reading. The main looper runs the
                    // callbacks on the main thread, since the timer thread that may call this has
                    // no looper.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                }
                if (manager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                }
            }
        }
    }

    /**
     * Drops the cached manager whenever location is not allowed, so callers read null as location
     * being off. This also makes getLastKnownLocation return null until the next allowed call.
     */
    private LocationManager getManager() {
        synchronized (this) {
            if (isAllowedInSettings()) {
                if (manager == null) {
                    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
            } else {
                manager = null;
            }

            return manager;
        }
    }

    /**
     * Only states 3 and 2 initialize; other states are ignored. Runs once until dispose: it sets
     * context, loads the saved coordinates and starts the timer.
     */
    public void initialize(Context context, int state) {
        if (state == 3 || state == 2) {
            if (!initialized) {
                this.context = context;
                loadLocation();
                startUpdateIfNotStarted(null);

                initialized = true;
            }
        }
    }

    /**
     * Leaves the held locations in place; the next initialize reloads the saved ones.
     */
    public void dispose() {
        stopUpdate();

        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stores coordinates as floats, so precision drops to float. commit writes synchronously, and
     * the reentrant lock allows the call from inside useLocation.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLocation() {
        synchronized (this) {
            if (lastSavedLocation != null) {
                getPreferences().edit().putFloat("SHARED_LAST_USED_LOCATION_LATITUDE", (float) lastSavedLocation.latitude())
                                                            .putFloat("SHARED_LAST_USED_LOCATION_LONGITUDE", (float) lastSavedLocation.longitude()).commit();
            }
        }
    }

    /**
     * Replaces lastSavedLocation only when the checked key exists; otherwise the held value stays.
     */
    private void loadLocation() {
        synchronized (this) {
            if (getPreferences().contains("SHARED_LAST_USED_LOCATION_LONGITUDE") &&
                    getPreferences().contains("SHARED_LAST_USED_LOCATION_LONGITUDE")) {
                lastSavedLocation = new LocationPair(getPreferences().getFloat("SHARED_LAST_USED_LOCATION_LATITUDE", 0),
                                                               getPreferences().getFloat("SHARED_LAST_USED_LOCATION_LONGITUDE", 0));
            }
        }
    }

    /**
     * Called by the request listener on the main thread. Null reloads the saved coordinates and
     * copies them into currentLocation, which is left unchanged if none are saved. A reading
     * becomes currentLocation and is persisted only when compareLocations says it differs from the
     * last saved one, so identical readings do not rewrite preferences.
     */
    public void useLocation(Location location) {
        synchronized (this) {
            rawLocation = location;

            if (rawLocation == null) {
                loadLocation();
                if (lastSavedLocation != null) {
                    // A fresh copy, so currentLocation and lastSavedLocation never share one
                    // instance.
                    currentLocation = new LocationPair(lastSavedLocation.latitude(), lastSavedLocation.longitude());
                }
            } else {
                currentLocation = new LocationPair(rawLocation);

                if (!LocationProvider.compareLocations(currentLocation, lastSavedLocation)) {
                    lastSavedLocation = new LocationPair(currentLocation);
                    saveLocation();
                }
            }
        }
    }
}
