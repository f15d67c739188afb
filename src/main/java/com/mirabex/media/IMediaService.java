/*
 * Defines the binder contract for driving a media playback service in another process, with a Stub
 * that unpacks incoming calls and a Proxy that packs outgoing ones. A client wraps the service's
 * IBinder with Stub.asInterface, which hands back the local object when the binder lives in the
 * same process and a Proxy otherwise. Each Proxy method writes the interface token and its
 * arguments into a Parcel, sends it under a fixed transaction code and reads back any result.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the matching
 * method on the service and writes the result back. Booleans travel as the ints 1 or 0, and
 * callback interfaces travel as binders.
 */
package com.mirabex.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The binder interface of MediaPlayerService, as MediaServiceAccessor uses it. */
public interface IMediaService extends IInterface
{
	/**
	 * The meaning of the returned int is left to the implementing service; across the binder it is
	 * a plain int written by the Stub and read back by the Proxy.
	 */
	public int state() throws RemoteException;
	/**
	 * showNotificationMessage here and on the other play, stop, pause and resume calls is only
	 * carried as 1 or 0; what it changes is up to the implementation.
	 */
	public void stop(boolean showNotificationMessage) throws RemoteException;
	/**
	 * The context id is written before the flag, and onTransact reads them in that same order.
	 */
	public void stopContext(int context, boolean showNotificationMessage) throws RemoteException;
	public void setStartContext(int context) throws RemoteException;
	/**
	 * Arguments go over the wire in declaration order: two strings, then position, context and the
	 * flag as three ints.
	 */
	public void playNativeContext(String playContext, String url, int position, int context, boolean showNotificationMessage) throws RemoteException;
	public void stopNative(boolean showNotificationMessage) throws RemoteException;
	public void stopNativeContext(int stopContext, boolean showNotificationMessage) throws RemoteException;
	/**
	 * tritonPassStreamUrl is an int rather than a boolean, so any value passes through unchanged
	 * rather than being folded to 1 or 0.
	 */
	public void playTritonStream(String playContext, int context, String url, String tritonMount, String tritonBroadcaster, String tritonStationName, int tritonPassStreamUrl, boolean showNotificationMessage) throws RemoteException;
	public void stopTriton(boolean showNotificationMessage) throws RemoteException;
	public void notifySongChanged(String songTitle) throws RemoteException;
	public String getUrl() throws RemoteException;
	public void pause(boolean showNotificationMessage) throws RemoteException;
	public void resume(boolean showNotificationMessage) throws RemoteException;
	public int getNativePosition() throws RemoteException;
	public int getDuration() throws RemoteException;
	public void seek(int position) throws RemoteException;
	public void prepareCLib(String url) throws RemoteException;
	public void playCLib(String playContext, String url, boolean showNotificationMessage) throws RemoteException;
	public void playCLibContext(String playContext, String url, int context, boolean showNotificationMessage) throws RemoteException;
	public void stopCLib(boolean showNotificationMessage) throws RemoteException;
	public void stopCLibContext(int stopContext, boolean showNotificationMessage) throws RemoteException;
	public int getType() throws RemoteException;
	public int getContext() throws RemoteException;
	/**
	 * The preferences object crosses as a binder; null is allowed and arrives on the service side
	 * as null.
	 */
	public void setMediaPreferences(IMediaPreferences preferences) throws RemoteException;
	public void setMediaNotifications(IMediaNotifications notifications) throws RemoteException;
	public boolean isMediaPreferencesReady() throws RemoteException;
	public boolean isWorking() throws RemoteException;
	public String getEpisodeAudioUrl() throws RemoteException;
	public void setEpisodeAudioUrl(String episodeAudioUrl) throws RemoteException;
	public boolean isStreamHasMetadate() throws RemoteException;
	public void requestStreamMetadataEnabled() throws RemoteException;
	public void updateNotification() throws RemoteException;
	public void resetNotification() throws RemoteException;
	public void doNotDisplayNotificationUntilReset() throws RemoteException;

	/**
	 * Server side of the interface: a service subclasses Stub and implements the methods, and
	 * incoming transactions reach them through onTransact.
	 */
	abstract static public class Stub extends Binder implements IMediaService
	{
		/**
		 * Token written first in every request and checked by enforceInterface; it also keys
		 * attachInterface and queryLocalInterface, so both ends must use the same string.
		 */
		private static final String DESCRIPTOR = "com.mirabex.media.IMediaService";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, one per method, and both Proxy and
		 * Stub use these constants. With FIRST_CALL_TRANSACTION equal to 1, state is code 1 and
		 * doNotDisplayNotificationUntilReset is code 34; inserting or reordering one shifts every
		 * later code, so both ends of a call must agree on the numbering.
		 */
		static final int TRANSACTION_state = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopContext = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setStartContext = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_playNativeContext = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_stopNative = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_stopNativeContext = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_playTritonStream = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_stopTriton = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_notifySongChanged = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getUrl = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_getNativePosition = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_prepareCLib = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_playCLib = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_playCLibContext = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_stopCLib = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_stopCLibContext = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_getType = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_getContext = IBinder.FIRST_CALL_TRANSACTION + 22;
		static final int TRANSACTION_setMediaPreferences = IBinder.FIRST_CALL_TRANSACTION + 23;
		static final int TRANSACTION_setMediaNotifications = IBinder.FIRST_CALL_TRANSACTION + 24;
		static final int TRANSACTION_isMediaPreferencesReady = IBinder.FIRST_CALL_TRANSACTION + 25;
		static final int TRANSACTION_isWorking = IBinder.FIRST_CALL_TRANSACTION + 26;
		static final int TRANSACTION_getEpisodeAudioUrl = IBinder.FIRST_CALL_TRANSACTION + 27;
		static final int TRANSACTION_setEpisodeAudioUrl = IBinder.FIRST_CALL_TRANSACTION + 28;
		static final int TRANSACTION_isStreamHasMetadate = IBinder.FIRST_CALL_TRANSACTION + 29;
		static final int TRANSACTION_requestStreamMetadataEnabled = IBinder.FIRST_CALL_TRANSACTION + 30;
		static final int TRANSACTION_updateNotification = IBinder.FIRST_CALL_TRANSACTION + 31;
		static final int TRANSACTION_resetNotification = IBinder.FIRST_CALL_TRANSACTION + 32;
		static final int TRANSACTION_doNotDisplayNotificationUntilReset = IBinder.FIRST_CALL_TRANSACTION + 33;

		/**
		 * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface on it
		 * returns this and asInterface skips the Proxy within the same process.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMediaService interface,
		 * generating a proxy if needed.
		 */
		public static IMediaService asInterface(IBinder obj)
		{
			// A null binder maps to null rather than to a Proxy around nothing.
			if ((obj == null))
			{
				return null;
			}
			// queryLocalInterface yields an object only for a binder attached in this process; for
			// a binder from another process it yields null.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMediaService)))
			{
				return ((IMediaService) iin);
			}
			// Calls on a binder from another process go through a Proxy that marshals every
			// argument.
			return new IMediaService.Stub.Proxy(obj);
		}

		public IBinder asBinder()
		{
			// The Stub is itself the Binder, so it returns itself.
			return this;
		}

		/**
		 * Each method case first calls enforceInterface, which throws SecurityException if the
		 * request's token is not DESCRIPTOR, then reads the arguments, calls the implementation,
		 * writes the no-exception header and finally any result. Returning true tells the binder
		 * layer that the code was handled.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code){
			// Answers the framework's descriptor query; this request carries no token, so nothing
			// is enforced.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_state:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.state();
				// The no-exception header must come before the result because the Proxy's
				// readException consumes it before the value is read.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_stop:{
				data.enforceInterface(DESCRIPTOR);
				// Any nonzero int reads as true, matching the 1 or 0 the Proxy writes.
				this.stop(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopContext:{
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the two reads happen in parameter
				// order: context first, then the flag.
				this.stopContext(data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setStartContext:{
				data.enforceInterface(DESCRIPTOR);
				this.setStartContext(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_playNativeContext:{
				data.enforceInterface(DESCRIPTOR);
				// Five reads in Proxy order: playContext, url, position, context, then the flag.
				this.playNativeContext(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopNative:{
				data.enforceInterface(DESCRIPTOR);
				this.stopNative(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopNativeContext:{
				data.enforceInterface(DESCRIPTOR);
				this.stopNativeContext(data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_playTritonStream:{
				data.enforceInterface(DESCRIPTOR);
				// Eight reads that mirror the Proxy's writes one for one; a mismatch in type or
				// order would shift every later argument.
				this.playTritonStream(data.readString(), data.readInt(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopTriton:{
				data.enforceInterface(DESCRIPTOR);
				this.stopTriton(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifySongChanged:{
				data.enforceInterface(DESCRIPTOR);
				this.notifySongChanged(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getUrl:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getUrl();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_pause:{
				data.enforceInterface(DESCRIPTOR);
				this.pause(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resume:{
				data.enforceInterface(DESCRIPTOR);
				this.resume(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getNativePosition:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getNativePosition();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDuration:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getDuration();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_seek:{
				data.enforceInterface(DESCRIPTOR);
				this.seek(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_prepareCLib:{
				data.enforceInterface(DESCRIPTOR);
				this.prepareCLib(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_playCLib:{
				data.enforceInterface(DESCRIPTOR);
				this.playCLib(data.readString(), data.readString(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_playCLibContext:{
				data.enforceInterface(DESCRIPTOR);
				this.playCLibContext(data.readString(), data.readString(), data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopCLib:{
				data.enforceInterface(DESCRIPTOR);
				this.stopCLib(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopCLibContext:{
				data.enforceInterface(DESCRIPTOR);
				this.stopCLibContext(data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getType:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getType();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getContext:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getContext();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setMediaPreferences:{
				data.enforceInterface(DESCRIPTOR);
				// readStrongBinder returns null when the caller sent null, and asInterface maps
				// that to null; a binder from another process becomes an IMediaPreferences proxy.
				this.setMediaPreferences(IMediaPreferences.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setMediaNotifications:{
				data.enforceInterface(DESCRIPTOR);
				this.setMediaNotifications(IMediaNotifications.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isMediaPreferencesReady:{
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isMediaPreferencesReady();
				reply.writeNoException();
				// Booleans go back as 1 or 0 and the Proxy turns any nonzero int into true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_isWorking:{
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isWorking();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getEpisodeAudioUrl:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getEpisodeAudioUrl();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_setEpisodeAudioUrl:{
				data.enforceInterface(DESCRIPTOR);
				this.setEpisodeAudioUrl(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isStreamHasMetadate:{
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isStreamHasMetadate();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_requestStreamMetadataEnabled:{
				data.enforceInterface(DESCRIPTOR);
				this.requestStreamMetadataEnabled();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateNotification:{
				data.enforceInterface(DESCRIPTOR);
				this.updateNotification();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resetNotification:{
				data.enforceInterface(DESCRIPTOR);
				this.resetNotification();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_doNotDisplayNotificationUntilReset:{
				data.enforceInterface(DESCRIPTOR);
				this.doNotDisplayNotificationUntilReset();
				reply.writeNoException();
				return true;
			}
			}
			// Codes not in the switch go to Binder.onTransact, which handles the framework's own
			// codes and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side: holds the remote binder and turns each method call into one synchronous
		 * transaction.
		 */
		private static class Proxy implements IMediaService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				// Returns the remote binder, so passing this proxy through another call sends the
				// original binder rather than a wrapper.
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			private Parcel obtainData()
			{
				// Every request starts with the token, which the Stub checks with enforceInterface
				// before reading anything else.
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			// Sends the call and returns the reply, which the caller recycles
			private Parcel call(int code, Parcel data) throws RemoteException
			{
				Parcel reply = Parcel.obtain();
				try
				{
					// Flags 0 makes this a two-way call: the thread blocks until the service has
					// run the method and filled the reply.
					mRemote.transact(code, data, reply, 0);
					// Throws here if the service wrote an exception instead of the no-exception
					// header, so callers only ever read results from a clean reply.
					reply.readException();
				} catch (RemoteException e)
				{
					// On failure the reply never reaches the caller, so it is recycled here before
					// the exception propagates.
					reply.recycle();
					throw e;
				} catch (RuntimeException e)
				{
					reply.recycle();
					throw e;
				} finally
				{
					// The request parcel is recycled on every path, success or failure, so callers
					// must not touch it after call.
					data.recycle();
				}
				return reply;
			}

			public int state() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_state, data);
				try
				{
					// The int result follows the header that readException already consumed.
					return reply.readInt();
				} finally
				{
					reply.recycle();
				}
			}

			public void stop(boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(showNotificationMessage ? 1 : 0);
				// Void methods have nothing to read, so the reply is recycled as soon as call
				// returns.
				call(Stub.TRANSACTION_stop, data).recycle();
			}

			public void stopContext(int context, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(context);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_stopContext, data).recycle();
			}

			public void setStartContext(int context) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(context);
				call(Stub.TRANSACTION_setStartContext, data).recycle();
			}

			public void playNativeContext(String playContext, String url, int position, int context, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(playContext);
				data.writeString(url);
				// Write order must match the reads in onTransact: strings, then position, context
				// and the flag.
				data.writeInt(position);
				data.writeInt(context);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_playNativeContext, data).recycle();
			}

			public void stopNative(boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_stopNative, data).recycle();
			}

			public void stopNativeContext(int stopContext, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(stopContext);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_stopNativeContext, data).recycle();
			}

			public void playTritonStream(String playContext, int context, String url, String tritonMount, String tritonBroadcaster, String tritonStationName, int tritonPassStreamUrl, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(playContext);
				data.writeInt(context);
				data.writeString(url);
				data.writeString(tritonMount);
				data.writeString(tritonBroadcaster);
				data.writeString(tritonStationName);
				// tritonPassStreamUrl is written as a raw int, then the flag as 1 or 0, making
				// eight values in all.
				data.writeInt(tritonPassStreamUrl);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_playTritonStream, data).recycle();
			}

			public void stopTriton(boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_stopTriton, data).recycle();
			}

			public void notifySongChanged(String songTitle) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(songTitle);
				call(Stub.TRANSACTION_notifySongChanged, data).recycle();
			}

			public String getUrl() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_getUrl, data);
				try
				{
					return reply.readString();
				} finally
				{
					reply.recycle();
				}
			}

			public void pause(boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_pause, data).recycle();
			}

			public void resume(boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_resume, data).recycle();
			}

			public int getNativePosition() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_getNativePosition, data);
				try
				{
					return reply.readInt();
				} finally
				{
					reply.recycle();
				}
			}

			public int getDuration() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_getDuration, data);
				try
				{
					return reply.readInt();
				} finally
				{
					reply.recycle();
				}
			}

			public void seek(int position) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(position);
				call(Stub.TRANSACTION_seek, data).recycle();
			}

			public void prepareCLib(String url) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(url);
				call(Stub.TRANSACTION_prepareCLib, data).recycle();
			}

			public void playCLib(String playContext, String url, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(playContext);
				data.writeString(url);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_playCLib, data).recycle();
			}

			public void playCLibContext(String playContext, String url, int context, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(playContext);
				data.writeString(url);
				data.writeInt(context);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_playCLibContext, data).recycle();
			}

			public void stopCLib(boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_stopCLib, data).recycle();
			}

			public void stopCLibContext(int stopContext, boolean showNotificationMessage) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeInt(stopContext);
				data.writeInt(showNotificationMessage ? 1 : 0);
				call(Stub.TRANSACTION_stopCLibContext, data).recycle();
			}

			public int getType() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_getType, data);
				try
				{
					return reply.readInt();
				} finally
				{
					reply.recycle();
				}
			}

			public int getContext() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_getContext, data);
				try
				{
					return reply.readInt();
				} finally
				{
					reply.recycle();
				}
			}

			public void setMediaPreferences(IMediaPreferences preferences) throws RemoteException
			{
				Parcel data = obtainData();
				// A null listener is sent as a null binder rather than causing a
				// NullPointerException here.
				data.writeStrongBinder(preferences != null ? preferences.asBinder() : null);
				call(Stub.TRANSACTION_setMediaPreferences, data).recycle();
			}

			public void setMediaNotifications(IMediaNotifications notifications) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeStrongBinder(notifications != null ? notifications.asBinder() : null);
				call(Stub.TRANSACTION_setMediaNotifications, data).recycle();
			}

			public boolean isMediaPreferencesReady() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_isMediaPreferencesReady, data);
				try
				{
					// Any nonzero int the Stub wrote means true.
					return reply.readInt() != 0;
				} finally
				{
					reply.recycle();
				}
			}

			public boolean isWorking() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_isWorking, data);
				try
				{
					return reply.readInt() != 0;
				} finally
				{
					reply.recycle();
				}
			}

			public String getEpisodeAudioUrl() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_getEpisodeAudioUrl, data);
				try
				{
					return reply.readString();
				} finally
				{
					reply.recycle();
				}
			}

			public void setEpisodeAudioUrl(String episodeAudioUrl) throws RemoteException
			{
				Parcel data = obtainData();
				data.writeString(episodeAudioUrl);
				call(Stub.TRANSACTION_setEpisodeAudioUrl, data).recycle();
			}

			public boolean isStreamHasMetadate() throws RemoteException
			{
				Parcel data = obtainData();
				Parcel reply = call(Stub.TRANSACTION_isStreamHasMetadate, data);
				try
				{
					return reply.readInt() != 0;
				} finally
				{
					reply.recycle();
				}
			}

			public void requestStreamMetadataEnabled() throws RemoteException
			{
				Parcel data = obtainData();
				// No arguments, so the request holds only the interface token.
				call(Stub.TRANSACTION_requestStreamMetadataEnabled, data).recycle();
			}

			public void updateNotification() throws RemoteException
			{
				Parcel data = obtainData();
				call(Stub.TRANSACTION_updateNotification, data).recycle();
			}

			public void resetNotification() throws RemoteException
			{
				Parcel data = obtainData();
				call(Stub.TRANSACTION_resetNotification, data).recycle();
			}

			public void doNotDisplayNotificationUntilReset() throws RemoteException
			{
				Parcel data = obtainData();
				call(Stub.TRANSACTION_doNotDisplayNotificationUntilReset, data).recycle();
			}
		}
	}
}
