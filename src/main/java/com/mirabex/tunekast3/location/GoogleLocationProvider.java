/*
 * Tracks the device location through the fused location provider of Google Play services. It keeps
 * the newest fix in memory and the last distinct one in default shared preferences. initialize
 * builds a high-accuracy request and registers a broadcast PendingIntent. Periodic fixes then
 * reach GoogleLocationUpdatesBroadcastReceiver, which passes them back through LocationProvider
 * into useLocation. Reads such as location() return the cached pair at once and, when it is empty,
 * start an asynchronous last-known lookup whose result also lands in useLocation. getLastLocation
 * runs the user-facing consent flow and ends by handing a RequestResult to the caller's callback;
 * its steps are the stored consent flag, the runtime permission on Android M and later, location
 * availability, and dialogs.
 */
package com.mirabex.tunekast3.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.inject.Inject;

public class GoogleLocationProvider implements LocationProvider.LocationProviderInterface
{
	/**
	 * Timings are in milliseconds: a fix is requested every 30 s, is accepted as often as every 15
	 * s, and may be held back for batching up to 90 s, so one delivery can carry several fixes.
	 */
	private static final long	UPDATE_INTERVAL			= 30000;
	private static final long	FASTEST_UPDATE_INTERVAL	= 15000;
	private static final long	MAX_WAIT_TIME			= 90000;

	/**
	 * Pair handed to callers; it stays null until useLocation has applied a fix, a last-known
	 * location or a saved pair.
	 */
	private LocationPair		currentLocationPair		= null;
	/**
	 * Last pair written to preferences; each new fix is compared with it so an unchanged position
	 * is not written again.
	 */
	private LocationPair		lastSavedLocationPair	= null;

	/**
	 * Android Location last passed to useLocation, including null when a lookup found nothing.
	 */
	private Location			rawLocation;

	private SharedPreferences	preferences;

	@Inject
	private Config				config;

	@Inject
	private Context				context;

	private GoogleApiClient		googleApiClient;
	private LocationRequest		locationRequest;
	/**
	 * Set before the asynchronous start finishes, so repeated startUpdateIfNotStarted calls in
	 * that window do not register twice; cleared by stopUpdate or when registration throws
	 * SecurityException.
	 */
	private boolean				updateStarted			= false;

	/**
	 * Makes initialize run once until dispose clears it.
	 */
	private boolean				initialized				= false;

	/**
	 * Request code 0 and the same action and component make every call yield a matching
	 * PendingIntent, which is how removeLocationUpdates in stopUpdate reaches the registration
	 * made in startUpdate.
	 */
	private PendingIntent getPendingIntent()
	{
		Intent intent = new Intent(context, GoogleLocationUpdatesBroadcastReceiver.class);
		intent.setAction(GoogleLocationUpdatesIntentService.ACTION_PROCESS_UPDATES);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Fetches the last known location first, so a pair can be cached before periodic updates
	 * begin, then registers for updates and runs the callback whether or not registration
	 * succeeded.
	 */
	private void startUpdate(Runnable doItAfterUpdateWasStarted)
	{
		updateStarted = true;
		requestAndSetLastKnownLocation(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					LocationServices.getFusedLocationProviderClient(context)
								.requestLocationUpdates(locationRequest, getPendingIntent());
				}
				catch (SecurityException ex)
				{
					LogFactory.get().w(GoogleLocationProvider.class, "Fail to request location updates", ex);
					updateStarted = false;
				}
				if (doItAfterUpdateWasStarted != null)
				{
					doItAfterUpdateWasStarted.run();
				}
			}
		});
	}

	/**
	 * A null fix reloads the saved pair and copies it into the current pair when one exists;
	 * otherwise the current pair is left as it was. A non-null fix always becomes current. Because
	 * compareLocations returns false against a null saved pair, the first fix is always persisted.
	 */
	@Override
	public void useLocation(Location v)
	{
		synchronized (this)
		{
			rawLocation = v;
			if (v == null)
			{
				loadLocation();
				if (lastSavedLocationPair != null)
					currentLocationPair = new LocationPair(lastSavedLocationPair.latitude(),
														   lastSavedLocationPair.longitude());
			}
			else
			{
				currentLocationPair = new LocationPair(v);
				// Saves only when a coordinate moved by 1e-8 degrees or more; for example, 10.0
				// and 10.000000005 differ by 5e-9, count as the same place and cause no write.
				if (!LocationProvider.compareLocations(currentLocationPair, lastSavedLocationPair))
				{
					lastSavedLocationPair = new LocationPair(currentLocationPair);
					saveLocation();
				}
			}
		}
	}

	/**
	 * When already started, this only runs the callback. Otherwise it first removes any
	 * registration made with the same PendingIntent, so only one registration exists after the
	 * start.
	 */
	@Override
	public void startUpdateIfNotStarted(final Runnable doItAfterUpdateWasStarted)
	{
		if (!updateStarted)
		{
			stopUpdate();
			startUpdate(doItAfterUpdateWasStarted);
		}
		else
		{
			if (doItAfterUpdateWasStarted != null)
			{
				doItAfterUpdateWasStarted.run();
			}
		}
	}

	@Override
	public void stopUpdate()
	{
		LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getPendingIntent());
		updateStarted = false;
	}

	/**
	 * Returns the cached pair. When it is empty, a last-known lookup is started, but that lookup's
	 * useLocation needs this same lock, so the result cannot arrive before this call returns null.
	 */
	@Override
	public LocationPair location()
	{
		synchronized (this)
		{
			if (currentLocationPair == null)
			{
				requestAndSetLastKnownLocation(null);
			}
			return currentLocationPair;
		}
	}

	/**
	 * Delivers at once when a pair is cached. Otherwise it waits for the last-known lookup and
	 * delivers whatever useLocation left, which is null when there was neither a fix nor a saved
	 * pair. The callback always runs while this object's lock is held.
	 */
	@Override
	public void getCurrentLocationOrWaitLastKnown(final RunnableWithParams<LocationPair> onReceiveLocation)
	{
		synchronized (this)
		{
			if (currentLocationPair == null)
			{
				requestAndSetLastKnownLocation(new Runnable()
				{

					@Override
					public void run()
					{
						synchronized (GoogleLocationProvider.this)
						{
							onReceiveLocation.setAndRun(currentLocationPair);
						}
					}
				});
			}
			else
			{
				onReceiveLocation.setAndRun(currentLocationPair);
			}
		}
	}

	/**
	 * Not synchronized, unlike location(); an empty raw location also starts a lookup, and the
	 * field is returned as it stands, usually still null.
	 */
	@Override
	public Location getRawLocation()
	{
		if (rawLocation == null)
		{
			requestAndSetLastKnownLocation(null);
		}
		return rawLocation;
	}

	/**
	 * Lazily caches the default preferences; context must already be set by injection or
	 * initialize.
	 */
	private SharedPreferences getPreferences()
	{
		if (preferences == null)
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		return preferences;
	}

	/**
	 * Only the fine location permission counts; a coarse-only grant makes this false.
	 */
	private boolean hasPermission()
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Final step of the consent flow: it queries location availability, and every path posts a
	 * RequestResult to onComplete through handler. When location is available, updates are started
	 * and ALLOWED is posted with the cached pair, which can be null. Otherwise a dialog offers the
	 * system location settings. Opening them, failing to open them, or cancelling all stop updates
	 * and report CANCELED.
	 */
	private void checkHasProviders(final BaseActivity activity,
								   final RunnableWithParams<LocationProvider.RequestResult> onComplete,
								   final HandlerWrapper handler)
	{
		isAnyLocationProviderEnabled(new RunnableWithParams<Boolean>()
		{
			@Override
			public void run()
			{
				boolean show = true;

				if (getParam() != null && getParam().booleanValue())
				{
					startUpdateIfNotStarted(new Runnable()
					{
						@Override
						public void run()
						{
							LocationProvider.RequestResult result =
									new LocationProvider.RequestResult();
							result.result = LocationProvider.RequestResult.ALLOWED;
							result.location = location();
							onComplete.setParam(result);
							handler.post(onComplete);
						}
					});
					show = false;
				}
				else
				{
					// For the amazon store, the first unavailable result is cancelled without a
					// dialog and the one-time flag is cleared; later attempts show the dialog like
					// other stores.
					String store = config.getProperty("store");
					if (!TextUtils.isEmpty(store) && "amazon".equalsIgnoreCase(store)
								&& getPreferences().getBoolean(LocationProvider.SHARED_FIRST_GPS_REQUEST_IN_AMAZON,
															   true))
					{
						getPreferences().edit()
									.putBoolean(LocationProvider.SHARED_FIRST_GPS_REQUEST_IN_AMAZON, false)
									.commit();
						show = false;
						stopUpdate();
						LocationProvider.RequestResult result = new LocationProvider.RequestResult();
						result.result = LocationProvider.RequestResult.CANCELED;
						onComplete.setParam(result);
						handler.post(onComplete);
					}
				}

				if (show)
				{
					DialogUtils.showOkCancelMessageBox(activity, null, context.getString(R.string.gps_disabled_all_providers),
													   context.getString(R.string.gps_open_settings_button),
													   context.getString(R.string.cancel_button),
													   true, new Runnable()
					{
						@Override
						public void run()
						{
							// Even a successful launch reports CANCELED; on failure an extra
							// message is shown, and CANCELED is posted once it is dismissed.
							if (!launchGPSOptions())
							{
								DialogUtils.showMessageBox(context, context.getString(R.string.gps_fail_to_open_settings),
														   new Runnable()
								{
									@Override
									public void run()
									{
										stopUpdate();
										LocationProvider.RequestResult result = new LocationProvider.RequestResult();
										result.result = LocationProvider.RequestResult.CANCELED;
										onComplete.setParam(result);
										handler.post(onComplete);
									}
								});
							}
							else
							{
								stopUpdate();
								LocationProvider.RequestResult result = new LocationProvider.RequestResult();
								result.result = LocationProvider.RequestResult.CANCELED;
								onComplete.setParam(result);
								handler.post(onComplete);
							}
						}
					}, new Runnable()
					{
						@Override
						public void run()
						{
							stopUpdate();
							LocationProvider.RequestResult result = new LocationProvider.RequestResult();
							result.result = LocationProvider.RequestResult.CANCELED;
							onComplete.setParam(result);
							handler.post(onComplete);
						}
					}, handler)
								.show();
				}
			}
		});
	}

	/**
	 * Runs the runtime permission request through the activity, passing whether it was asked
	 * before. The grant result is written into the consent preference, so a denial turns the
	 * stored flag false. A grant continues to checkHasProviders; any other result stops updates
	 * and reports DISALLOWED or DISALLOWED_NO_DIALOG.
	 */
	private void checkPermissionForAndroidM(final BaseActivity activity,
											String dialogTitle,
											String dialogMessage,
											final RunnableWithParams<LocationProvider.RequestResult> onComplete,
											final SharedPreferences preferences,
											final String sharedPreference)
	{
		final boolean requested = preferences.getBoolean("SMS_PERMISSION_REQUESTED", false);

		activity.permission(requested,
							Manifest.permission.ACCESS_FINE_LOCATION,
							dialogTitle,
							dialogMessage,
							new RunnableWithParams<Integer>()
							{

								@Override
								public void run()
								{
									// The requested marker is written only the first time, so
									// every later call passes requested as true.
									if (!requested)
									{
										preferences.edit()
													.putBoolean("SMS_PERMISSION_REQUESTED",
																true)
													.putBoolean(sharedPreference,
																getParam().intValue() == PackageManager.PERMISSION_GRANTED)
													.commit();
									}
									else
									{
										preferences.edit()
													.putBoolean(sharedPreference,
																getParam().intValue() == PackageManager.PERMISSION_GRANTED)
													.commit();

									}
									if (getParam().intValue() == PackageManager.PERMISSION_GRANTED)
									{
										checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
									}
									else
									{
										stopUpdate();
										LocationProvider.RequestResult result = new LocationProvider.RequestResult();
										// 2 means the user chose not to be asked again
										if (getParam().intValue() == 2)
										{
											result.result = LocationProvider.RequestResult.DISALLOWED_NO_DIALOG;
										}
										else
										{
											result.result = LocationProvider.RequestResult.DISALLOWED;
										}
										onComplete.setParam(result);
										activity.getHandlerWrapper().post(onComplete);
									}
								}
							});
	}

	/**
	 * Consent dialog used before Android M, when there is no runtime permission. Refusal stores
	 * false, stops updates and runs onComplete directly instead of posting it. Acceptance stores
	 * true and continues to checkHasProviders.
	 */
	private void showAllowDisallowDialog(final BaseActivity activity,
										 String dialogTitle,
										 String dialogMessage,
										 final RunnableWithParams<LocationProvider.RequestResult> onComplete,
										 final SharedPreferences preferences,
										 final String sharedPreference)
	{
		DialogUtils.showOkCancelMessageBox(activity, dialogTitle, dialogMessage,
										   context.getString(R.string.use_your_current_location_dont_allow_button),
										   context.getString(R.string.use_your_current_location_ok_button),
										   false,
										   new Runnable()
		{
			@Override
			public void run()
			{
				stopUpdate();
				LocationProvider.RequestResult result = new LocationProvider.RequestResult();
				preferences.edit()
							.putBoolean(sharedPreference, false)
							.commit();

				result.result = LocationProvider.RequestResult.DISALLOWED;
				onComplete.setParam(result);
				onComplete.run();
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				preferences.edit()
							.putBoolean(sharedPreference, true)
							.commit();

				checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
			}
		}, activity.getHandlerWrapper()).show();
	}

	/**
	 * Branches on the consent preference, which is absent, true or false. Absent goes to the
	 * permission step on M and later, or to the consent dialog before M. True goes to the
	 * permission step on M and later, or straight to checkHasProviders before M. False asks again
	 * only when needToAsk is set and otherwise reports DISALLOWED at once. Example: before M, with
	 * false stored and needToAsk set, the result is showAllowDisallowDialog.
	 */
	@Override
	public void getLastLocation(final BaseActivity activity,
								final String dialogTitle,
								String dialogMessage,
								final boolean needToAsk,
								final RunnableWithParams<LocationProvider.RequestResult> onComplete)
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String sharedPreference = context.getString(R.string.pref_location_service);

		if (preferences.contains(sharedPreference))
		{
			if (preferences.getBoolean(sharedPreference, false))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					checkPermissionForAndroidM(activity, dialogTitle, dialogMessage, onComplete, preferences, sharedPreference);
				}
				else
				{
					checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
				}
			}
			else
			{
				if (needToAsk)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						checkPermissionForAndroidM(activity, dialogTitle, dialogMessage, onComplete, preferences, sharedPreference);
					}
					else
					{
						showAllowDisallowDialog(activity, dialogTitle, dialogMessage, onComplete, preferences, sharedPreference);
					}
				}
				else
				{
					LocationProvider.RequestResult result = new LocationProvider.RequestResult();
					result.result = LocationProvider.RequestResult.DISALLOWED;

					onComplete.setParam(result);
					onComplete.run();
				}
			}
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				checkPermissionForAndroidM(activity, dialogTitle, dialogMessage, onComplete, preferences, sharedPreference);
			}
			else
			{
				showAllowDisallowDialog(activity, dialogTitle, dialogMessage, onComplete, preferences, sharedPreference);
			}
		}
	}

	/**
	 * Reports true only when the fine permission is granted, the consent preference is true and
	 * the fused provider reports location available; the first two are checked synchronously,
	 * availability asynchronously.
	 */
	@Override
	public void requestAbilityToGetLocation(final RunnableWithParams<Boolean> requetsReault)
	{
		if (isAllowedInSettings())
		{
			isAnyLocationProviderEnabled(new RunnableWithParams<Boolean>()
			{
				@Override
				public void run()
				{
					boolean appProviderAllowed = PreferenceManager.getDefaultSharedPreferences(context)
																.getBoolean(context.getString(R.string.pref_location_service),
																			false);
					requetsReault.setAndRun(getParam().booleanValue() && appProviderAllowed);
				}
			});
		}
		else
		{
			requetsReault.setAndRun(false);
		}
	}

	@Override
	public boolean isAllowedInSettings()
	{
		boolean appProviderAllowed = PreferenceManager.getDefaultSharedPreferences(context)
															.getBoolean(context.getString(R.string.pref_location_service),
																		false);
		return hasPermission() && appProviderAllowed;
	}

	/**
	 * A failed availability task counts as unavailable; the callback runs once either way.
	 */
	private void isAnyLocationProviderEnabled(final RunnableWithParams<Boolean> onComplete)
	{
		LocationServices.getFusedLocationProviderClient(context).getLocationAvailability().addOnCompleteListener(
				new OnCompleteListener<LocationAvailability>()
		{
			@Override
			public void onComplete(Task<LocationAvailability> task)
			{
				if (task.isSuccessful())
				{
					onComplete.setParam(task.getResult().isLocationAvailable());
				}
				else
				{
					onComplete.setParam(false);
				}

				onComplete.run();
			}
		});
	}

	/**
	 * NEW_TASK is required because context need not be an activity; returns false only when no
	 * activity handles the settings intent.
	 */
	private boolean launchGPSOptions()
	{
		boolean result = true;
		try
		{
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			LogFactory.get().e(LocationProvider.class, "can't open GPS settings", e);
			result = false;
		}
		return result;
	}

	/**
	 * Every outcome goes through useLocation, with null on failure or when no location exists, so
	 * the saved pair becomes the fallback; the follow-up runs afterwards in every case.
	 */
	private void requestAndSetLastKnownLocation(final Runnable doItAfterRequest)
	{
		LocationServices.getFusedLocationProviderClient(context).getLastLocation()
					.addOnCompleteListener(new OnCompleteListener<Location>()
		{
			@Override
			public void onComplete(Task<Location> task)
			{
				Location lastLocation = null;
				if (task.isSuccessful())
				{
					lastLocation = task.getResult();
				}

				useLocation(lastLocation);
				if (doItAfterRequest != null)
				{
					doItAfterRequest.run();
				}
			}
		});
	}

	/**
	 * Acts only for v of 2 or 3, and only once until dispose. It replaces the injected context
	 * with c, builds a GoogleApiClient with empty callbacks, and configures the request from the
	 * interval constants. It then loads the saved pair, removes any old registration and starts
	 * updates.
	 */
	@Override
	public void initialize(Context c, int v)
	{
		if (v == 3 || v == 2)
		{
			if (!initialized)
			{
				context = c;
				initialized = true;
				googleApiClient = new GoogleApiClient.Builder(c)
										.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
				{

					@Override
					public void onConnectionSuspended(int cause)
					{
					}

					@Override
					public void onConnected(Bundle connectionHint)
					{
					}
				})
										.addApi(LocationServices.API)
										.build();

				locationRequest = LocationRequest.create();
				locationRequest.setInterval(UPDATE_INTERVAL);
				locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationRequest.setMaxWaitTime(MAX_WAIT_TIME);

				loadLocation();
				stopUpdate();
				startUpdate(null);
			}
		}
	}

	/**
	 * Stops updates and lets initialize run again; the cached and saved pairs are kept.
	 */
	@Override
	public void dispose()
	{
		stopUpdate();
		initialized = false;
	}

	@Override
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Stores floats, so a value near 51 degrees is kept in steps of about 4e-6 degrees and a
	 * reloaded pair can differ slightly from the fix; commit writes synchronously.
	 */
	private void saveLocation()
	{
		synchronized (this)
		{
			if (lastSavedLocationPair != null)
			{
				getPreferences().edit()
							.putFloat(LocationProvider.SHARED_LAST_USED_LOCATION_LATITUDE,
									  (float) lastSavedLocationPair.latitude())
							.putFloat(LocationProvider.SHARED_LAST_USED_LOCATION_LONGITUDE,
									  (float) lastSavedLocationPair.longitude())
							.commit();
			}
		}
	}

	/**
	 * Restores the saved pair when present and leaves the field untouched otherwise; the stored
	 * floats widen back to doubles.
	 */
	private void loadLocation()
	{
		synchronized (this)
		{
			if (getPreferences().contains(LocationProvider.SHARED_LAST_USED_LOCATION_LONGITUDE) &&
						getPreferences().contains(LocationProvider.SHARED_LAST_USED_LOCATION_LONGITUDE))
			{
				lastSavedLocationPair = new LocationPair(getPreferences().getFloat(LocationProvider.SHARED_LAST_USED_LOCATION_LATITUDE, 0),
														 getPreferences().getFloat(LocationProvider.SHARED_LAST_USED_LOCATION_LONGITUDE, 0));
			}
		}
	}

}
