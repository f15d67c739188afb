package com.mirabex.tunekast3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
{
	public static final String	APPLICATION_ID	= "com.mirabex.WSOXFM";

	public static final String	BUILD_TYPE		= "release";

	public static final boolean	DEBUG			= false;

	public static final String	FLAVOR			= "WSOXFM";

	public static final int		VERSION_CODE	= 900;

	public static final String	VERSION_NAME	= "6.18.0.38";
}
