/*
 * Reacts to the media player's after-notification broadcast by bringing the app's UI back. With no
 * live BaseActivity instance it starts MainActivity in a new task. Otherwise it starts
 * SplashActivity unless the resume counter reads exactly 1, in which case nothing happens.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;

public class AfterNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Case-insensitive match, so any other action is ignored.
		if (intent.getAction().equalsIgnoreCase(
				MediaPlayerService.AFTER_NOTIFICATION_ACTION)) {

			if (BaseActivity.getInstancesCounter() == 0) {
				Intent intent2 = new Intent();
				// NEW_TASK is needed because a receiver's context is not an activity.
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent2.setClass(context, MainActivity.class);

				context.startActivity(intent2);
			} else if (needOpenSplash()) {
				Intent intent2 = new Intent();
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent2.setClass(context, SplashActivity.class);
				// Action and category match the launcher's own start intent.
				intent2.setAction(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(intent2);
			}
		}

	}

	// true unless exactly one app activity is currently resumed
	public static boolean needOpenSplash() {
		boolean res = (BaseActivity.appActivityResumePauseCounter.get() != 1);
		return res;
	}

}
