/*
 * Managed singleton that sets up the notification player. The first initialize asks the UI manager
 * for a notification player, registers the player's broadcast receiver on the application context
 * for the media service's notification-player action, and gives the player's remote views to the
 * media service. Later initialize calls only refresh the stored context. dispose unregisters the
 * receiver and clears the flag, so a following initialize repeats the whole setup.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.IntentFilter;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NotificationManager implements ObjectManager.ManagedObject {
    private boolean initialized = false;
    private Context appContext;
    private NotificationPlayer player = null;
    @Inject
    private UiManager uiManager;
    @Inject
    private AudioServiceController audioServiceController;

    @Override
    public int getName() {
        return 12;
    }

    @Override
    public void initialize(Context context, int flags) {
        // Stored on every call because dispose unregisters the receiver through this context,
        // which must be the one it was registered on.
        appContext = context.getApplicationContext();
        if (!initialized) {
            initialized = true;
            player = uiManager.createNotificationPlayer(appContext);
            // Register broadcast reciever
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MediaPlayerService.NOTIFICATION_PLAYER_ACTION);
            appContext.registerReceiver(player.getReceiver(), intentFilter);
            MediaPlayerService.setRemoteViewsForNotificationPlayer(player.getRemoteViews());
        }
    }

    @Override
    public void configure(Context context, Object config) {
    }

    @Override
    public void dispose() {
        if (initialized) {
            initialized = false;
            if (player != null) {
                appContext.unregisterReceiver(player.getReceiver());
            }
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
}
