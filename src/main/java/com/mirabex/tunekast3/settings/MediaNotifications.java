/*
 * Supplies the notification title, icon and target layout from this app's resources; the Context
 * is set by Guice field injection after construction, so getNotificationTitle needs an instance
 * built by the injector.
 */
package com.mirabex.tunekast3.settings;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.mirabex.media.IMediaNotifications;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;

public class MediaNotifications implements IMediaNotifications {

	@Inject
	private Context context;
	
	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public String getNotificationTitle() throws RemoteException {
		return context.getString(R.string.notification_message);
	}

	@Override
	public int getNotificationIconId() throws RemoteException {
		return R.drawable.icon_notifications;
	}

	@Override
	public String getNotificationMessage() throws RemoteException {
		// No message text is supplied, so callers get null rather than an empty string.
		return null;
	}

	@Override
	public int getTargetLayoutId() throws RemoteException {
		return R.layout.main_screen;
	}

}
