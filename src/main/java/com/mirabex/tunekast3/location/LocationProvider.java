/*
 * Singleton entry point the app uses for location. At construction it picks one implementation by
 * the config property store and forwards the location calls to it. It also defines the shared
 * preference keys, the RequestResult codes given to consent callbacks, and the comparison that
 * decides whether a fix is new.
 */
package com.mirabex.tunekast3.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class LocationProvider implements ObjectManager.ManagedObject
{
	/**
	 * Preference keys shared by the implementations; the coordinates are stored as floats.
	 */
	public static final String	SHARED_LAST_USED_LOCATION_LATITUDE	= "SHARED_LAST_USED_LOCATION_LATITUDE";
	public static final String	SHARED_LAST_USED_LOCATION_LONGITUDE	= "SHARED_LAST_USED_LOCATION_LONGITUDE";
	public static final String	SHARED_FIRST_GPS_REQUEST_IN_AMAZON	= "SHARED_FIRST_GPS_REQUEST_IN_AMAZON";

	public interface LocationProviderInterface
	{
		boolean isAllowedInSettings();
		void getLastLocation(BaseActivity activity,
							 String dialogTitle,
							 String dialogMessage,
							 boolean allowToAsk,
							 RunnableWithParams<RequestResult> onComplete);

		void stopUpdate();
		void initialize(Context c, int v);

		void dispose();
		boolean isInitialized();
		void useLocation(Location v);

		Location getRawLocation();
		LocationPair location();
		void requestAbilityToGetLocation(RunnableWithParams<Boolean> requetsReault);

		void startUpdateIfNotStarted(Runnable doItAfterUpdateWasStarted);

		void getCurrentLocationOrWaitLastKnown(RunnableWithParams<LocationPair> onReceiveLocation);
	}

	/**
	 * Outcome of getLastLocation; in GoogleLocationProvider, only ALLOWED results carry a
	 * location.
	 */
	public static class RequestResult
	{
		public final static int	ALLOWED					= 0;
		public final static int	DISALLOWED				= 1;
		public final static int	CANCELED				= 2;
		public final static int	DISALLOWED_NO_DIALOG	= 3;
		public int				result;
		public LocationPair		location;
	}

	/**
	 * A null on either side counts as different, so a first fix compared with no saved pair is
	 * treated as new.
	 */
	public static boolean compareLocations(LocationPair a, LocationPair b)
	{
		boolean result = false;
		if (a != null && b != null)
		{
			result = compareLocations(a.latitude(), a.longitude(), b.latitude(), b.longitude());
		}
		return result;
	}

	/**
	 * Both coordinates must differ by less than 1e-8 degrees; 10.0 and 10.00000002 differ by 2e-8
	 * and are not equal.
	 */
	public static boolean compareLocations(double alat, double alon, double blat, double blon)
	{
		return (Math.abs(alat - blat) < 0.00000001 && Math.abs(alon - blon) < 0.00000001);
	}

	private LocationProviderInterface impl;

	@Inject
	public LocationProvider(Context c)
	{
		Config config = RoboGuice.getInjector(c)
			.getInstance(Config.class);

		String store = config.getProperty("store", "google");
		if (!TextUtils.isEmpty(store)
			&& store.equalsIgnoreCase("amazon"))
		{

			impl = new MirabexLocationProvider();
		}
		else
		{
			impl = new GoogleLocationProvider();
		}
		RoboGuice.injectMembers(c, impl);
	}

	public boolean isAllowedInSettings()
	{
		return impl.isAllowedInSettings();
	}

	public void getLastLocation(BaseActivity activity,
								String dialogTitle,
								String dialogMessage,
								boolean allowToAsk,
								RunnableWithParams<RequestResult> onComplete)
	{
		impl.getLastLocation(activity, dialogTitle, dialogMessage, allowToAsk, onComplete);
	}

	public void stopUpdate()
	{
		impl.stopUpdate();
	}

	@Override
	public void initialize(Context c, int v)
	{
		impl.initialize(c, v);
	}

	@Override
	public void dispose()
	{
		impl.dispose();
	}

	@Override
	public boolean isInitialized()
	{
		return impl.isInitialized();
	}

	public void useLocation(Location l)
	{
		impl.useLocation(l);
	}

	/**
	 * Returns the raw Android Location kept by the implementation, not a LocationPair.
	 */
	public Location getSystemLocation()
	{
		return impl.getRawLocation();
	}

	public LocationPair location()
	{
		return impl.location();
	}

	public void requestAbilityToGetLocation(RunnableWithParams<Boolean> requetsReault)
	{
		impl.requestAbilityToGetLocation(requetsReault);
	}

	public void startUpdateIfNotStarted(Runnable doItAfterUpdateWasStarted)
	{
		impl.startUpdateIfNotStarted(doItAfterUpdateWasStarted);
	}

	@Override
	public int getName()
	{
		return 9;
	}

	@Override
	public void configure(Context c, Object d)
	{
	}

	public void getCurrentLocationOrWaitLastKnown(RunnableWithParams<LocationPair> onReceiveLocation)
	{
		impl.getCurrentLocationOrWaitLastKnown(onReceiveLocation);
	}
}
