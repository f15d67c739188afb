/*
 * Wraps one lazily created MediaServiceAccessor behind synchronized play, stop, pause, seek and
 * query methods, and drives automatic reconnection when the player reports a stream error.
 * prepareStream and the list form of play store the caller's URL list and copy it into a working
 * list. A local broadcast receiver registered in initialize consumes that working list on each
 * error broadcast, dropping the head URL and retrying the next one on a short-lived "reconnect"
 * thread. When the list runs out it broadcasts a stop action and schedules one delayed full
 * restart, which the stop, pause, resume and native play calls cancel by clearing tryToReconnect.
 * initialize must run first, since context and handler are only set there, and onDestroy
 * unregisters the receiver and releases the accessor.
 */
package com.mirabex.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerInterface;
import com.axhive.utils.HandlerWithDelayInterface;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade for the media player service; holds the instance of MediaServiceAccessor
 * and reconnects to the stream urls after stream errors.
 */
@Singleton
public class MediaServiceFacade {

    /**
     * Delay of 15 000 ms between giving up on the whole URL list and the single restart attempt
     * posted through handler.postDelayed.
     */
    private static final long RECONNECTION_BY_ERROR_TIMEOUT = 15 * 1_000;

    /**
     * Action the receiver listens for; the ERROR_NOTIFY_CONTEXT, ERROR_NOTIFY_SHOW_NOTIFY and
     * ERROR_NOTIFY_PLAY_CONTEXT extras of that intent are read back to parameterise each retry.
     */
    public static final String ERROR_NOTIFY_ACTION = "com.mirabex.tunekast3.errornotify";
    /**
     * Sent when playback is given up, when a retry thread is cancelled, or when a play request has
     * an empty list; the receiver's copy adds a SHOW_ERROR_MESSAGE boolean extra.
     */
    public static final String ERROR_NOTIFY_STOP_ACTION = "com.mirabex.tunekast3.errorNotifyStop";

    /**
     * When missing from the error intent, the context extra defaults to 0, show-notify defaults to
     * false and play context is null.
     */
    public static final String ERROR_NOTIFY_CONTEXT = "error context";
    public static final String ERROR_NOTIFY_URL = "error url";
    public static final String ERROR_NOTIFY_SHOW_NOTIFY = "error show notify";
    public static final String ERROR_NOTIFY_PLAY_CONTEXT = "error play context";

    private Context context;
    /**
     * Posts the delayed restart and is handed to the accessor for readiness callbacks and
     * notification reset.
     */
    private HandlerWithDelayInterface handler;

    private BroadcastReceiver broadcastReceiver;
    private boolean isBroadcastRegistered = false;

    /**
     * Working copy that is consumed from its head as URLs fail; allUrlList keeps the caller's full
     * list by reference and is only read, to refill the working copy.
     */
    private List<String> currentUrlList;
    private List<String> allUrlList;

    /**
     * Reference to service accessor.
     */
    private MediaServiceAccessor serviceAccessor;

    /**
     * Thread that retries the head URL after RECONNECT_WAIT_PERIOD; it is created and torn down
     * under reconnectThreadLockObject.
     */
    protected Thread reconnectThread = null;

    private Object reconnectThreadLockObject = new Object();

    @Inject
    private IMediaNotifications mediaNotifications;

    @Inject
    private IMediaPreferences mediaPreferences;

    /**
     * Milliseconds a retry thread sleeps before it calls internalPlay.
     */
    private static final int RECONNECT_WAIT_PERIOD = 200;
    /**
     * Both counters start at 0, so the first error on a URL drops it, and an empty working list is
     * never refilled. For example, with [a, b] the first error removes a and retries b; the second
     * removes b, and the receiver goes straight to the stop broadcast and delayed restart.
     */
    private static final int LIST_ATTEMPTS = 0;
    private static final int ATTEMPTS = 0;

    private int attempts = ATTEMPTS;
    private int listAttempts = LIST_ATTEMPTS;

    /**
     * Guarded by its own lock rather than this, so the retry thread's finally block can clear it
     * while a synchronized facade method is blocked joining that thread.
     */
    private boolean reconnectThreadActive = false;
    private Object reconnectThreadActiveLockObject = new Object();
    private boolean useTritonPlayer = false;

    /**
     * Set when the receiver gives up; the delayed restart runs only if it is still true. Every
     * stop, pause, resume and native play call clears it.
     */
    private boolean tryToReconnect;

    /**
     * Repeated calls replace context and handler, but the accessor is created only once and the
     * receiver is registered only once.
     */
    public void initialize(Context argContext, HandlerWithDelayInterface handler) {
        this.context = argContext;
        this.handler = handler;

            // create service accessor through which he will communicate with service
        if (serviceAccessor == null) {

            serviceAccessor = new MediaServiceAccessor(context);

            // Preferences and notifications reach the accessor only inside this readiness
            // callback, and only if it reports ready when the callback runs.
            isServiceReadyAsync(new Runnable() {
                @Override
                public void run() {
                    if (serviceAccessor.isReady()) {
                        serviceAccessor.setMediaPreferences(mediaPreferences);
                        serviceAccessor.setMediaNotifications(mediaNotifications);
                    }
                }
            }, handler);
        }
        registerReceiver();
    }

    private void registerReceiver() {
        // The flag prevents a second registration of the same receiver; onDestroy clears it so a
        // later initialize registers again.
        if (!isBroadcastRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver((getBroadcastReceiver()), new IntentFilter(ERROR_NOTIFY_ACTION));
            isBroadcastRegistered = true;
        }
    }

    /**
     * Builds the receiver once and returns that same instance afterwards, so onDestroy unregisters
     * exactly the object that was registered.
     */
    private BroadcastReceiver getBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    LogFactory.get().e(MediaServiceFacade.class, "Receive stream error, try to reconnect");

                    // These two flags select one of three outcomes: retry the next URL (tryToPlay
                    // only), give up with a stop broadcast and delayed restart
                    // (tryToShowNotification), or neither.
                    boolean tryToShowNotification = false;
                    boolean tryToPlay = true;

                    if (allUrlList != null && allUrlList.size() > 0) {
                        // attempts counts the retries left for the head URL. Once it is exhausted
                        // the head is removed and the counter reset for the new head.
                        if (attempts <= 0) {
                            LogFactory.get().e(MediaServiceFacade.class, "To many attempt to connect to url(" + ATTEMPTS + "), connect to next url, list=" + currentUrlList);
                            if (currentUrlList.size() > 0) {
                                currentUrlList.remove(0);
                                attempts = ATTEMPTS;
                            }

                        } else {
                            LogFactory.get().e(MediaServiceFacade.class, "Try to reconnect to url(" + ATTEMPTS + "), list=" + currentUrlList);
                            attempts--;
                        }

                        // An empty working list is refilled from allUrlList while listAttempts
                        // remains; otherwise playback is given up.
                        if (currentUrlList == null || currentUrlList.size() == 0) {
                            if (listAttempts <= 0) {
                                LogFactory.get().e(MediaServiceFacade.class, "Too many atempts. Looks like can`t start playig");
                                tryToPlay = false;
                                tryToShowNotification = true;

                            } else {
                                listAttempts--;
                                currentUrlList = new ArrayList<String>(allUrlList.size());
                                currentUrlList.addAll(allUrlList);
                                attempts = ATTEMPTS;
                                LogFactory.get().e(MediaServiceFacade.class, "Reset stream urls sequence, listAttempts=" + listAttempts);
                            }
                        }

                    } else {
                        LogFactory.get().e(MediaServiceFacade.class, "Urls is empty :(, problems with list of urls.");
                        tryToPlay = false;
                        tryToShowNotification = true;
                    }

                    if (tryToShowNotification) {
                        if (tryToPlay) {
                            LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have ERROR and we need to PLAY!\n\n\n\n");
                        }

                        // SHOW_ERROR_MESSAGE is true only on the first give-up since
                        // tryToReconnect was last cleared. Setting the flag afterwards suppresses
                        // the message if the delayed restart fails again.
                        Intent errorStopIntent = new Intent(ERROR_NOTIFY_STOP_ACTION);
                        errorStopIntent.putExtra("SHOW_ERROR_MESSAGE", !tryToReconnect);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(errorStopIntent);
                        tryToReconnect = true;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The restart goes ahead only if, at that moment, the accessor
                                // reports context 0, 2 or 4 and state 0 or 3, no call has cleared
                                // tryToReconnect, and a list was prepared. With no accessor both
                                // getters return -1, which fails both checks.
                                boolean isStateReady = getContext() == 0 || getContext() == 2 || getContext() == 4;
                                boolean isStatePlaying = getState() == 0 || getState() == 3;

                                if (isStateReady && isStatePlaying && tryToReconnect && allUrlList != null) {
                                    LogFactory.get().i(MediaServiceFacade.class, "Try to restart stream after error");
                                    listAttempts = LIST_ATTEMPTS;
                                    attempts = ATTEMPTS;

                                    // Counters are reset and the working list is refilled in
                                    // place, then its first URL is retried using the extras of the
                                    // original error intent.
                                    currentUrlList.clear();
                                    currentUrlList.addAll(allUrlList);

                                    playFirstUrlFromCurrentList(intent);

                                } else {
                                    LogFactory.get().i(MediaServiceFacade.class, "Restart: play stream or restart was cancel");
                                    // Clearing the flag here means the next give-up shows the
                                    // error message again.
                                    tryToReconnect = false;
                                }
                            }
                        }, RECONNECTION_BY_ERROR_TIMEOUT);

                    } else if (tryToPlay) {
                        playFirstUrlFromCurrentList(intent);

                    } else {
                        LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have NOT errors  and we does NOT need to play!\n\n\n\n");
                    }
                }

                // Reads the retry parameters from the error intent. If a URL remains, it starts a
                // thread that sleeps RECONNECT_WAIT_PERIOD and then plays the head URL unless
                // interrupted; stopReconnectThreadAndNotify interrupts and joins that thread.
                private void playFirstUrlFromCurrentList(final Intent intent) {
                    final int contextForPlay = intent.getIntExtra(ERROR_NOTIFY_CONTEXT, 0);
                    final boolean showNotificationMessage = intent.getBooleanExtra(ERROR_NOTIFY_SHOW_NOTIFY, false);

                    final String playContext = intent.getStringExtra(ERROR_NOTIFY_PLAY_CONTEXT);
                    if (currentUrlList != null && currentUrlList.size() > 0) {
                        final String url = currentUrlList.get(0);

                        LogFactory.get().e(MediaServiceFacade.class, "Stream url " + url + " try start again");

                        synchronized (reconnectThreadLockObject) {
                            // The flag is raised before the thread starts, so a stop arriving now
                            // sees it. The finally block lowers it on every exit, including
                            // interruption during the sleep.
                            setReconnectThreadActive(true);

                            reconnectThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        if (!Thread.interrupted()) {
                                            try {
                                                Thread.sleep(RECONNECT_WAIT_PERIOD);
                                            } catch (InterruptedException e) {
                                                return;
                                            }

                                            // A second interrupt check catches a stop that lands
                                            // between the end of the sleep and the play call.
                                            if (!Thread.interrupted()) {
                                                internalPlay(playContext, url, contextForPlay, showNotificationMessage);
                                            }
                                        }
                                    } finally {
                                        setReconnectThreadActive(false);
                                    }
                                }
                            }, "reconnect");
                            reconnectThread.start();
                        }
                    } else {
                        LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have not urls to play, but playing was started!\n\n\n\n");
                    }
                }
            };
        }

        return broadcastReceiver;
    }

    /**
     * Resets all reconnection state for the new list and asks the accessor to prepare only the
     * first URL. An empty list broadcasts the stop action instead, and a null list throws at
     * size().
     */
    public synchronized void prepareStream(List<String> urls) {
        this.allUrlList = urls;
        currentUrlList = new ArrayList<String>(allUrlList.size());
        currentUrlList.addAll(allUrlList);
        listAttempts = LIST_ATTEMPTS;
        attempts = ATTEMPTS;
        tryToReconnect = false;

        if (allUrlList.size() > 0) {
            if (serviceAccessor != null) {
                serviceAccessor.prepareStream(allUrlList.get(0));
            } else {
                LogFactory.get().w("This method was called when ServiceAccessor == null");
            }
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
            LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\n" +
                    "ERROR there is no urls to play, size == 0" +
                    "!\n\n\n\n");
        }
    }

    /**
     * Retrieve the currently playing URL from CLib player
     * @return the url of the media stream currently playing
     */
    public synchronized String getUrl() {
        if (serviceAccessor != null) {
            return serviceAccessor.getUrl();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return null;
        }
    }

    /**
     * Retrieve the currently stored episode url from CLib player
     * @return the url of the episode media stream currently playing
     */
    public synchronized String getEpisodeAudioUrl() {
        if (serviceAccessor != null) {
            return serviceAccessor.getEpisodeAudioUrl();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return null;
        }
    }

    public synchronized void setEpisodeAudioUrl(final String url) {
        if (serviceAccessor != null) {
            serviceAccessor.setEpisodeAudioUrl(url);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Convenience function to start play of url
     *
     * @param url - the URL to play
     * @param showNotificationMessage - flag to indicate if notification should be shown
     */
    public synchronized void play(final String url, final boolean showNotificationMessage) {
        try {
            // The catch means getDefaultPlayContext can throw RemoteException; in that case the
            // error is logged and nothing is played.
            play(mediaPreferences.getDefaultPlayContext(), url, showNotificationMessage);

        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
        }
    }

    /**
     * Convenience function to start play of url
     *
     * @param url - the URL to play
     * @param type - the type of URL to play
     * @param showNotificationMessage - flag to indicate if notification should be shown
     */
    public synchronized void play(final String url, final int type, final boolean showNotificationMessage) {
        try {
            play(mediaPreferences.getDefaultPlayContext(), url, type, showNotificationMessage);

        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
        }
    }





    /**
     * Starting playing of media stream defined by URL
     * @param url - the URL to play
     * @param showNotificationMessage - flag to indicate if notification should be shown
     */
    public synchronized void play(final String argContext,
                                  final String url,
                                  final boolean showNotificationMessage) {
        // Delegates with type 0.
        play(argContext, url, 0, showNotificationMessage);
    }

    /**
     * Replaces the URL list and resets the counters the way prepareStream does, but leaves
     * tryToReconnect as it was.
     */
    public void play(final List<String> urls, int playerContext, final boolean showNotificationMessage, boolean fromNative, String stationName, String stationId, String stationLogo, int functionality) {
        synchronized (this) {
            try {
                this.allUrlList = urls;
                currentUrlList = new ArrayList<String>(allUrlList.size());
                currentUrlList.addAll(allUrlList);
                listAttempts = LIST_ATTEMPTS;
                attempts = ATTEMPTS;

                // An empty list counts as an error unless the call is fromNative with
                // functionality 0, which goes on with a null URL.
                if ((!(functionality == 0 && fromNative)) && allUrlList.size() <= 0) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
                    LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\n" +
                            "ERROR there is no urls to play, size == 0" +
                            "!\n\n\n\n");
                } else if (serviceAccessor != null) {
                    String url = null;
                    // Only non-native calls and native calls with functionality 1 take the head
                    // URL; other native calls hand the accessor a null URL.
                    if ((fromNative && functionality == 1) || !fromNative) {
                        url = this.allUrlList.get(0);
                    }

                    if (fromNative) {
                        serviceAccessor.playTritonStream(url, stationName, stationId, stationLogo, functionality, mediaPreferences.getDefaultPlayContext(), playerContext, showNotificationMessage);
                    }
                    else {
                        play(mediaPreferences.getDefaultPlayContext(), url, playerContext, showNotificationMessage);
                    }

                }
            } catch (RemoteException e) {
                LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
            }
        }
    }

    /**
     * Starting playing with CLib library.
     *
     * @param argContext - the name of the calling activity.
     * @param url - the URL to play
     * @param showNotificationMessage - flag to indicate if notification should be shown
     */
    public synchronized void play(final String argContext,
                                  final String url,
                                  final int type,
                                  final boolean showNotificationMessage) {

        // The lock is held only while the thread is started; the accessor call runs on that new
        // thread.
        internalPlay(argContext, url, type, showNotificationMessage);
    }

    /**
     * Unsynchronized and returns at once. Each call starts a new "internalPlay" thread that checks
     * the accessor and calls playCLib, so no caller lock is held during the accessor call.
     */
    public void internalPlay(final String playContext,
                                          final String url,
                                          final int type,
                                          final boolean showNotificationMessage) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (serviceAccessor != null) {

                    LogFactory.get().e(MediaServiceFacade.class, "in internal Play");

                    serviceAccessor.playCLib(playContext, url, type, showNotificationMessage);

                } else {
                    LogFactory.get().w("This method was called when ServiceAccessor == null");
                }
            }
        }, "internalPlay");
        thread.start();
    }

    /**
     * Starts playing stream via native android player.
     *
     * @param url - url for playing
     */
    public synchronized void playNative(final String argContext,
                                        final String url,
                                        final int type,
                                        final int urlType,
                                        final boolean showNotificationMessage) {

        if (serviceAccessor != null) {
            // Starting native playback cancels any pending delayed restart.
            tryToReconnect = false;
            serviceAccessor.playNative(argContext, url, type, urlType, showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Check if the class is ready for execution.
     *
     * @return true - if class is ready to invoke methods, false in other case
     */
    public synchronized boolean isReady() {
        // False both before initialize and after onDestroy, since the accessor is null then.
        return serviceAccessor != null && serviceAccessor.isReady();
    }

    /**
     * Stopping the player.
     *
     * @param fromUser - flag to indicate if the stop was from the user or not
     */
    public synchronized void stop(final boolean fromUser) {
        if (serviceAccessor != null) {
            // The pending restart is cancelled first, then any retry thread is stopped, and only
            // then is the player stopped, so a retry cannot restart the stream afterwards.
            tryToReconnect = false;
            stopReconnectThreadAndNotify();
            LogFactory.get().i(MediaServiceFacade.class, "stopping CLib Player");
            serviceAccessor.stopCLib(fromUser);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Acts only when a retry thread is flagged active and still alive: it interrupts the thread,
     * waits for it to end and broadcasts the stop action. The join can finish while callers hold
     * this, because the thread's exit path needs only reconnectThreadActiveLockObject and
     * internalPlay is unsynchronized.
     */
    private void stopReconnectThreadAndNotify() {
        if (isReconnectThreadActive()) {
            synchronized (reconnectThreadLockObject) {
                if (reconnectThread != null && reconnectThread.isAlive()) {
                    LogFactory.get().i(MediaServiceFacade.class, "stopping reconnectThread");
                    reconnectThread.interrupt();
                    try {
                        reconnectThread.join();
                    } catch (InterruptedException e) {
                        LogFactory.get().e(MediaPlayerService.class, "reconnectThread stop is interruped", e);
                    }
                    reconnectThread = null;

                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
                }
            }
        }
    }

    /**
     * Stopping the player.
     *
     * @param fromUser - flag to indicate if the stop was from the user or not
     */
    public synchronized void stop(final int playingType,
                                  final boolean fromUser,
                                  boolean fromNative) {
        // Same cancellation order as the single-argument stop; fromNative selects the accessor's
        // stop call.
        if (serviceAccessor != null) {
            tryToReconnect = false;
            stopReconnectThreadAndNotify();
            LogFactory.get().i(MediaPlayerService.class, "stopping CLib Player");
            if (fromNative) {
                serviceAccessor.stopTriton(fromUser);
            } else {
                serviceAccessor.stopCLib(playingType, fromUser);
            }
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Pause native android player.
     *
     * @param fromUser - flag to indicate if the pause was from the user or not
     */
    public synchronized void pauseNative(final boolean fromUser) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            // Pausing also cancels a pending delayed restart.
            serviceAccessor.pause(fromUser);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Resume from pause native android player.
     *
     * @param fromUser - flag to indicate if the resume was from the user or not
     */
    public synchronized void resumeNative(final boolean fromUser) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            // Resuming cancels a pending restart as well, so an old error cannot restart playback
            // later.
            serviceAccessor.resume(fromUser);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Stopping native android player.
     *
     * @param fromUser - flag to indicate if the stop was from the user or not
     */
    public synchronized void stopNative(final boolean fromUser) {
        // Both stopNative overloads only cancel the delayed restart; neither touches a running
        // retry thread.
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.stopNative(fromUser);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public synchronized void stopNative(final int type,
                                        final boolean fromUser) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.stopNative(type, fromUser);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Retrieve the state of the currently running service
     * @return the state of the currently running service, -1 if there is no service accessor
     */
    public synchronized int getState() {
        // Returns the accessor's state code unchanged; the delayed restart compares it against 0
        // and 3.
        if (serviceAccessor != null) {
            return serviceAccessor.state();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return -1;
        }
    }

    /**
     * Retrieve the type of the currently running service
     * @return the type of the currently running service, -1 if there is no service accessor
     */
    public synchronized int getType() {
        // Returns -1 when there is no accessor, the same sentinel as getState and getContext.
        if (serviceAccessor != null) {
            return serviceAccessor.getType();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return -1;
        }
    }

    /**
     * Retrieve the context of the currently running service
     * @return the context of the currently running service, -1 if there is no service accessor
     */
    public synchronized int getContext() {
        // The delayed restart compares this code against 0, 2 and 4.
        if (serviceAccessor != null) {
            return serviceAccessor.getContext();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return -1;
        }
    }

    public void notifySongChanged(String songName) {
        // Forwards the song name to the accessor without taking the facade lock.
        if (serviceAccessor != null) {
            serviceAccessor.notifySongChanged(songName);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Return true if the service is working.
     */
    public synchronized boolean isWorking() {
        // Returns false when there is no accessor.
        if (serviceAccessor != null) {
            return serviceAccessor.isWorking();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return false;
        }
    }

    public synchronized int getNativePosition() {
        // Returns 0 as position when there is no accessor, so callers cannot tell this case from a
        // real position of 0.
        if (serviceAccessor != null) {
            return serviceAccessor.getPosition();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return 0;
        }
    }

    public synchronized int getNativeDuration() {
        // Returns 0 as duration when there is no accessor, the same fallback as getNativePosition.
        if (serviceAccessor != null) {
            return serviceAccessor.getDuration();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return 0;
        }
    }

    public synchronized void seekNative(int sec) {
        // Forwards the seek target unchanged; the name sec is the only hint of its unit.
        if (serviceAccessor != null) {
            serviceAccessor.seek(sec);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void isReadyAsync(Runnable runnable, HandlerInterface handler) {
        // Without an accessor the runnable is never run, so callers waiting on it get no callback.
        if (serviceAccessor != null) {
            serviceAccessor.isReadyAsync(runnable, handler);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Setting for which context the service was started.
     *
     * @param value - context for which the service was started.
     */
    public void setServiceStartContext(int value) {
        // Without an accessor the value is dropped, so it is not applied to an accessor created by
        // a later initialize.
        if (serviceAccessor != null) {
            serviceAccessor.setServiceStartContext(value);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void isServiceReadyAsync(Runnable runnable, HandlerWithDelayInterface handler) {
        // initialize calls this right after creating the accessor, so the accessor exists on that
        // path.
        if (serviceAccessor != null) {
            serviceAccessor.isServiceReadyAsync(runnable, handler);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void requestMetadataEnabled() {
        if (serviceAccessor != null) {
            serviceAccessor.requestMetadataEnabled();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Unregisters the receiver, cancels a pending restart, then destroys and drops the accessor so
     * that a later initialize builds a new one.
     */
    public void onDestroy() {
        if (isBroadcastRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(getBroadcastReceiver());
            isBroadcastRegistered = false;
        }
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.onDestroy();
            serviceAccessor = null;
        }
    }

    /**
     * Written by the receiver before a retry thread starts and by that thread's finally block;
     * read by stopReconnectThreadAndNotify.
     */
    public void setReconnectThreadActive(boolean reconnectThreadActive) {
        synchronized (reconnectThreadActiveLockObject) {
            this.reconnectThreadActive = reconnectThreadActive;
        }
    }

    public boolean isReconnectThreadActive() {
        synchronized (reconnectThreadActiveLockObject) {
            return reconnectThreadActive;
        }
    }

    public void updateNotification() {
        if (serviceAccessor != null) {
            // Forwards to the accessor; with no accessor, only a warning is logged.
            serviceAccessor.updateNotification();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void resetNotification() {
        if (serviceAccessor != null) {
            // Passes the handler stored by initialize.
            serviceAccessor.resetNotification(handler);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void doNotShowMoreNotifications() {
        //TODO verify logic of notification displaying
        if (serviceAccessor != null) {
            // Forwards to the accessor's suppression call; resetNotification is the other accessor
            // call in this file that deals with notification state.
            serviceAccessor.doNotDisplayNotificationUntilReset();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

}
