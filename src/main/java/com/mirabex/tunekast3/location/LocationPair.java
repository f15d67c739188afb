/*
 * Mutable latitude/longitude holder in degrees, copied from android.location.Location; the
 * providers cache, persist and compare it.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

import java.util.Locale;

public class LocationPair
{
	private double	lat;
	private double	lon;

	public LocationPair(double lt, double ln)
	{
		lat = lt;
		lon = ln;
	}

	public LocationPair(Location l)
	{
		lat = l.getLatitude();
		lon = l.getLongitude();
	}

	public LocationPair(LocationPair l)
	{
		lat = l.lat;
		lon = l.lon;
	}

	public double latitude()
	{
		return lat;
	}

	public double longitude()
	{
		return lon;
	}

	/**
	 * Locale.US with %f gives six decimals and a dot whatever the device locale, so 51.5 becomes
	 * "51.500000".
	 */
	public String getLat()
	{
		return String.format(Locale.US, "%f", lat);
	}

	public String getLon()
	{
		return String.format(Locale.US, "%f", lon);
	}

	/**
	 * A null Location leaves the pair unchanged; the LocationPair overload below has no such
	 * check.
	 */
	public void from(Location l)
	{
		if (l != null)
		{
			lat = l.getLatitude();
			lon = l.getLongitude();
		}
	}

	public void from(LocationPair l)
	{
		lat = l.lat;
		lon = l.lon;
	}

	public static LocationPair makeCopy(LocationPair location)
	{
		if (location != null)
		{
			return new LocationPair(location);
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "[lat=" + getLat() + ", lon=" + getLon() + "]";
	}
}
