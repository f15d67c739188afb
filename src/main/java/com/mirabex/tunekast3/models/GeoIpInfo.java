/*
 * Serializable holder of a geolocation lookup: address, country code and name, latitude and
 * longitude kept as strings, a numeric region code and region name. Only the country code is read
 * back through a getter; every field appears in toString.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class GeoIpInfo implements Serializable {
	/**
	 * Changing this value makes instances serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 3920417205339276814L;

	private String ip;
	private String countryCode;
	private String countryName;
	private String latitude;
	private String longitude;
	/**
	 * An int, so it reads 0 when no region code was ever set.
	 */
	private int regionCode;
	private String regionName;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setRegionCode(int regionCode) {
		this.regionCode = regionCode;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	@Override
	public String toString() {
		return "GeoIpInfo [ip=" + ip + ", countryCode=" + countryCode
				+ ", countryName=" + countryName + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", regionCode=" + regionCode
				+ ", regionName=" + regionName + "]";
	}
}
