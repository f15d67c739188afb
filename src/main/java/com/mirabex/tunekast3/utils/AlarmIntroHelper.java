/*
 * Instance wrapper delegating the alarm intro URL to StationLoaderHelper; declares
 * completion/error callbacks.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

public class AlarmIntroHelper {

	public interface AlarmIntroListener
	{
		void onComplete();
		void onError();
	}

	public AlarmIntroHelper()
	{
	}

	public String getAlarmIntroUrl(Context context) {
		return StationLoaderHelper.getAlarmIntroUrl(context);
	}
}
