/*
 * Wraps a media playback service behind an AIDL-style IMediaService interface, so callers can
 * play, stop, pause, seek and query playback without handling RemoteException themselves. Nearly
 * every forwarding method first checks isReady, which only tests that getService() is non-null,
 * then calls the matching remote method; a RemoteException is logged and swallowed. Query methods
 * fall back to -1, 0, false or an empty string when the service is missing or the call fails. The
 * base class obtains the service through the two hooks getServiceClass and createServiceStub. Two
 * async helpers poll every 500 ms on a new thread until the service, and for one of them also its
 * preferences, is ready, then run a callback. onDestroy stops playback, waits up to ten polls for
 * the state to leave 1 or 2, then hands teardown to the base class.
 */
package com.mirabex.media;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerInterface;
import com.axhive.utils.HandlerWithDelayInterface;

public class MediaServiceAccessor extends BaseServiceAccessor<IMediaService> {

    public MediaServiceAccessor(Context context) {
        super(context);
    }

    /**
     * Hook for the base accessor, naming MediaPlayerService as the service class it works with.
     */
    protected Class<?> getServiceClass(){
        return MediaPlayerService.class;
    }

	/**
	 * Turns the raw binder into a typed IMediaService using the generated Stub.asInterface, which
	 * returns the local object when the binder lives in the same process and a proxy otherwise.
	 */
	protected IMediaService createServiceStub(IBinder service){
		return IMediaService.Stub.asInterface(service);
	}

    public void setMediaPreferences(IMediaPreferences preferences){
        try {
            // A call made before the service is available is dropped, not queued; only the async
            // helpers and resetNotification wait for readiness.
            if (isReady()){
                getService().setMediaPreferences(preferences);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
        }
    }

    public void setServiceStartContext(int startContext){
        try {
            if (isReady()){
                getService().setStartContext(startContext);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
        }
    }

    public void setMediaNotifications(IMediaNotifications notifications){
        try {
            if (isReady()){
                getService().setMediaNotifications(notifications);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
        }
    }

    public void requestMetadataEnabled(){
        try {
            if (isReady()){
                getService().requestStreamMetadataEnabled();
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
        }
    }

	/**
	 * Readiness means only that the base class currently holds a service instance; it says nothing
	 * about preferences, which isPreferencesReady checks separately.
	 */
	public boolean isReady(){
        return getService() != null;
	}
	
	/**
	 * Returns false both when the service is missing and when the remote call fails, so callers
	 * cannot tell these cases apart.
	 */
	public boolean isPreferencesReady(){
        try {
            if (isReady()){
                return getService().isMediaPreferencesReady();
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
        }
        return false;
	}

    /**
     * When the service is already ready, the runnable is posted to the handler or, with a null
     * handler, run at once on the caller's thread. Otherwise a named thread polls until it is
     * ready, with no upper bound on the number of attempts.
     */
    public void isServiceReadyAsync(final Runnable runnable, final HandlerWithDelayInterface handler) {
        if (isReady()) {
            if(handler != null) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            new Thread(new Runnable() {
                public void run() {
                    do {
                        try {
                            // The sleep comes before the first check, so on this path the callback
                            // never runs sooner than about 500 ms after the call. An interrupt is
                            // logged and polling continues.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            LogFactory.get().e(MediaServiceFacade.class, e.getMessage(), e);
                        }
                    } while (!isReady());
                    // With a null handler the runnable runs on the polling thread, not on the
                    // thread that called this method.
                    if(handler != null) {
                        handler.post(runnable);
                    } else {
                        runnable.run();
                    }
                }
            }, "isServiceReadyAsync").start();
        }
    }

    /**
     * Same pattern as isServiceReadyAsync, except it also waits for isPreferencesReady. For
     * example, if the service appears at 700 ms and preferences at 1.2 s, the polls at 500 ms and
     * 1000 ms fail and the callback fires after the poll at about 1.5 s.
     */
    public void isReadyAsync(final Runnable runnable, final HandlerInterface handler) {
        if (isReady() && isPreferencesReady()) {
            if(handler != null) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            new Thread(new Runnable() {
                public void run() {
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            LogFactory.get().e(MediaServiceFacade.class, e.getMessage(), e);
                        }
                    } while (!isReady() || !isPreferencesReady());
                    if(handler != null) {
                        handler.post(runnable);
                    } else {
                        runnable.run();
                    }
                }
            }, "isReadyAsync").start();
        }
    }
	
	public void playNative(String url, String stationName, int NativePlayType,int NativeContext, boolean refresh){
		try {
            if (isReady()){
                // All arguments are forwarded unchanged to playNativeContext.
                getService().playNativeContext(url, stationName, NativePlayType, NativeContext, refresh);
            }
    	} catch (RemoteException e) {
    		LogFactory.get().e(MediaServiceAccessor.class, "Can't play native", e);
    	}
    }
	
	public void playTritonStream(String mountPoint, String partnerId, String stationId, String stationName, Integer clusterId, String tritonURL, int NativeType, boolean isRefresh){
    	try {
            if (isReady()){
                // Argument order differs from this method's own parameters: tritonURL and
                // NativeType are passed first, ahead of mountPoint.
                getService().playTritonStream(tritonURL, NativeType, mountPoint, partnerId, stationId, stationName, clusterId, isRefresh);
            }       
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't play triton");
        }
	}
	
	public void stopTriton(boolean allowClibSS){
		try {
            if (isReady()){
                getService().stopTriton(allowClibSS);
            }                       
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method");
        }
	}
	
	/**
	 * This overload calls the remote stop, while the overload taking a type calls stopContext; the
	 * native and CLib stop and play methods below split the same way.
	 */
	public void stop(boolean allowClibSS){
        try {
            if (isReady()){
                getService().stop(allowClibSS);
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
		
	}

    public void stop(int type,boolean allowClibSS){
        try {
            if (isReady()){
                getService().stopContext(type, allowClibSS);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }

    }

    public void pause(boolean allowClibSS){
        try {
            if (isReady()){
                getService().pause(allowClibSS);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }

    public void resume(boolean allowClibSS){
        try {
            if (isReady()){
                getService().resume(allowClibSS);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }
	
	public void stopNative(boolean allowClibSS){
		try {
            if (isReady()){
                getService().stopNative(allowClibSS);
            }              
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't stop native", e);
        }
	}

    public void stopNative(int type,boolean allowClibSS){
        try {
            if (isReady()){
                getService().stopNativeContext(type, allowClibSS);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class,"Can't stop native", e);
        }
    }
	
	/**
	 * Returns -1 when the service is missing or the call fails. onDestroy relies on this, since -1
	 * is neither 1 nor 2 and so ends its wait loop.
	 */
	public int state(){
        try {
            if (isReady()){
                return getService().state();
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return -1;
	}
	
	public int getType(){
        try {
            if(isReady()){
                return getService().getType();
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return -1;
	}

    public int getContext(){
        try {
            if(isReady()){
                return getService().getContext();
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return -1;
    }

    public void notifySongChanged(String track) {
        try {
            if(isReady()){
                getService().notifySongChanged(track);
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }
	
	/**
	 * An empty string stands for both no service and a failed call.
	 */
	public String getUrl(){
        try {
            if(isReady()){
                return getService().getUrl();
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return "";
	}
	
	public boolean isWorking(){
        try {
            if(isReady()){
                return getService().isWorking();
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return false;
	}
	
	/**
	 * Reads getNativePosition from the service; the fallback 0 looks the same as a position at the
	 * start.
	 */
	public int getPosition(){
        try {
            if(isReady()){
                return getService().getNativePosition();
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return 0;
	}
	
	public int getDuration(){
        try {
            if(isReady()){
                return getService().getDuration();
            }
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return 0;
	}
	
	public void seek(int pos){
        try {
            if(isReady()){
                getService().seek(pos);
            }
                
        } catch (RemoteException e) {
        	LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
	}

    public void stopCLib(boolean allowClibSS){
        try {
            if(isReady()){
                getService().stopCLib(allowClibSS);
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }

    public void stopCLib(int type, boolean allowClibSS){
        try {
            if(isReady()){
                getService().stopCLibContext(type, allowClibSS);
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }

    public void playCLib(String streamName, String headerData, boolean isRefresh){
        try {
            if(isReady()){
                getService().playCLib(streamName, headerData, isRefresh);
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }
    public void playCLib(String streamName, String headerData, int type,boolean isRefresh){
        try {
            if(isReady()){
                getService().playCLibContext(streamName, headerData, type,isRefresh);
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }

    /**
     * Forwards the stream name to the remote prepareCLib.
     */
    public void prepareStream(String streamName){
        try {
            if(isReady()){
                getService().prepareCLib(streamName);
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }
    /**
     * Returns an empty string when the service is missing or the call fails, the same as getUrl.
     */
    public String getEpisodeAudioUrl(){
        try {
            if(isReady()){
                return getService().getEpisodeAudioUrl();
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
        return "";
    }
    public void setEpisodeAudioUrl(String audioUrl)
    {
        try {
            if(isReady()){
                getService().setEpisodeAudioUrl(audioUrl);
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }
    /**
     * Stops native and regular playback for type 2, then blocks the calling thread while it polls
     * the playback state.
     */
    public void onDestroy() {
        stopNative(2, false);
        stop(2, false);
        // The counter caps the wait at ten sleeps of 500 ms, about five seconds, whatever state
        // the service reports.
        int i = 0;
        do {
            LogFactory.get().i(MediaServiceAccessor.class,"stopping audio (" + (i++) +")" );
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogFactory.get().e(MediaServiceAccessor.class,"", e);
            }
        } while ((state() == 2 || state() == 1) && i < 10);
        try {
            // Throwable is caught so that a failure in base-class teardown is logged and not
            // passed to the caller.
            super.onDestroy();
        } catch (Throwable tr) {
            LogFactory.get().e(MediaServiceFacade.class, "", tr);
        }
    }
    /**
     * Asks the service to refresh its notification; this is dropped if the service is not yet
     * available.
     */
    public void updateNotification(){
        try {
            if(isReady()){
                getService().updateNotification();
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }

    /**
     * Unlike the other forwarding methods, this waits for the service through isServiceReadyAsync
     * instead of dropping the call, so the reset is applied once the service appears.
     */
    public void resetNotification(HandlerWithDelayInterface handler){
        isServiceReadyAsync(new Runnable() {
            public void run() {
                try {
                    // There is no isReady check here because isServiceReadyAsync runs this only
                    // after getService() has returned non-null.
                    getService().resetNotification();
                } catch(RemoteException e){
                    LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
                }
            }

        },handler);

    }


    /**
     * Forwarded only when the service is ready; unlike resetNotification it does not wait for the
     * service.
     */
    public void doNotDisplayNotificationUntilReset(){
        try {
            if(isReady()){
                getService().doNotDisplayNotificationUntilReset();
            }
        } catch(RemoteException e){
            LogFactory.get().e(MediaServiceAccessor.class,"Can't execute method", e);
        }
    }


}
