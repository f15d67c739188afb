/*
 * Declares read-only media settings queries that can be served across processes through Android
 * Binder. The nested Stub is the service-side base: it registers under the interface descriptor,
 * and onTransact turns each incoming transaction code into a call on the concrete implementation,
 * writing a no-exception header and then the result. The nested Proxy is the client side: each
 * method writes the descriptor token, sends the matching code synchronously, then reads the header
 * and the value. asInterface picks between a local Stub and a new Proxy; both sides share the
 * descriptor and code constants and must write and read values in the same order.
 */
package com.mirabex.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaPreferences extends IInterface
{
	/**
	 * Text-valued settings; over Binder each travels as a Parcel string, so a null returned by the
	 * implementation reaches a remote caller as null.
	 */
	public String getAudioModeDefault() throws RemoteException;
	public String getPrefAudioMode() throws RemoteException;
	public String getDefaultPlayContext() throws RemoteException;
	/**
	 * The only boolean query; it crosses the Binder boundary as an int, 1 for true and 0 for
	 * false.
	 */
	public boolean getPrefExtraBuff() throws RemoteException;
	public String getTextTotalBuffer() throws RemoteException;
	public String getPrefStartBuff() throws RemoteException;
	public String getTextStartDefault() throws RemoteException;
	public String getPrefRestartThreshold() throws RemoteException;
	public String getTextRestartDefault() throws RemoteException;
	public String getPrefPauseThreshold() throws RemoteException;
	public String getTextPauseDefault() throws RemoteException;
	public String getPrefChunkSize() throws RemoteException;
	public String getTextChunkDefault() throws RemoteException;
	
	/**
	 * Integer settings come in pairs of a preferred value and a default, each fetched by its own
	 * transaction, so reading both costs a remote caller two round trips.
	 */
	public int getPrefTotalBufferSize() throws RemoteException;
	public int getDefaultTotalBufferSize() throws RemoteException;
	
	public int getPrefBufferStartPlay() throws RemoteException;
	public int getDefaultBufferStartPlay() throws RemoteException;
	
	public int getPrefBufferResumeDownload() throws RemoteException;
	public int getDefaultBufferResumeDownload() throws RemoteException;

	/**
	 * Abstract because a service must implement all nineteen queries; one instance is both the
	 * local object and the Binder that remote clients talk to.
	 */
	abstract static public class Stub extends Binder implements IMediaPreferences
	{
		/**
		 * Written as the first item of every request and checked by the Stub; a request carrying
		 * any other descriptor string is rejected before the query runs.
		 */
		private static final String DESCRIPTOR = "com.mirabex.media.IMediaPreferences";
		/**
		 * Codes are consecutive offsets 0 to 18 from FIRST_CALL_TRANSACTION, one per query; Stub
		 * and Proxy read the same constants, so any process using a different numbering would have
		 * its requests dispatched to the wrong method.
		 */
		static final int TRANSACTION_getAudioModeDefault = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getPrefAudioMode = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getDefaultPlayContext = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPrefExtraBuff = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getTextTotalBuffer = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getPrefStartBuff = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getTextStartDefault = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getPrefRestartThreshold = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getTextRestartDefault = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getPrefPauseThreshold = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getTextPauseDefault = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_getPrefChunkSize = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_getTextChunkDefault = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_getPrefTotalBufferSize = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_getDefaultTotalBufferSize = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_getPrefBufferStartPlay = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_getDefaultBufferStartPlay = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_getPrefBufferResumeDownload = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_getDefaultBufferResumeDownload  = IBinder.FIRST_CALL_TRANSACTION + 18;
		
		/**
		 * attachInterface records this object with the descriptor so that queryLocalInterface on
		 * the same Binder returns it, which is what lets asInterface skip the Proxy inside one
		 * process.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
         * Cast an IBinder object into an IMediaPreferences interface,
         * generating a proxy if needed.
         */
		public static IMediaPreferences asInterface(IBinder obj)
		{
			// A null Binder yields null rather than a Proxy, so callers must check the result
			// before use.
			if ((obj == null))
			{
				return null;
			}
			// Non-null only when the Binder object lives in this process; calls then go straight
			// to the Stub's Java methods with no parceling, and the instanceof check ensures the
			// cast below cannot fail.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMediaPreferences)))
			{
				return ((IMediaPreferences) iin);
			}
			// Remote Binder: a fresh Proxy is built on each call here, and every method on it
			// becomes a blocking transaction.
			return new IMediaPreferences.Stub.Proxy(obj);
		}
		
		public IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * Runs on a Binder thread when a remote client transacts; each case checks the token,
		 * calls the implementation, then writes the header before the value, matching the Proxy's
		 * readException-then-read order. Returning true marks the code as handled.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code){
			// Answers the framework's descriptor query; the descriptor is written without reading
			// or checking a token first.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getAudioModeDefault:{
				// enforceInterface reads the token the Proxy wrote and throws SecurityException
				// when it does not match DESCRIPTOR, so the query never runs for a mismatched
				// caller.
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getAudioModeDefault();
				// The header must come first because the Proxy calls readException before reading
				// the result; if the implementation throws, this line is never reached.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefAudioMode:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPrefAudioMode();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getDefaultPlayContext:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getDefaultPlayContext();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefExtraBuff:{
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getPrefExtraBuff();
				reply.writeNoException();
				// Encodes true as 1 and false as 0; the Proxy treats any nonzero int as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getTextTotalBuffer:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getTextTotalBuffer();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefStartBuff:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPrefStartBuff();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getTextStartDefault:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getTextStartDefault();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefRestartThreshold:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPrefRestartThreshold();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getTextRestartDefault:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getTextRestartDefault();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefPauseThreshold:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPrefPauseThreshold();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getTextPauseDefault:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getTextPauseDefault();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefChunkSize:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPrefChunkSize();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getTextChunkDefault:{
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getTextChunkDefault();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPrefTotalBufferSize:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPrefTotalBufferSize();
				reply.writeNoException();
				// Integer results travel as a single int after the header and are read back with
				// readInt by the Proxy.
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDefaultTotalBufferSize:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getDefaultTotalBufferSize();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getPrefBufferStartPlay:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPrefBufferStartPlay();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDefaultBufferStartPlay:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getDefaultBufferStartPlay();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getPrefBufferResumeDownload:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPrefBufferResumeDownload();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDefaultBufferResumeDownload:{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getDefaultBufferResumeDownload();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			}
			// Unknown codes go to Binder.onTransact, which handles the framework's own codes and
			// otherwise returns false to report the transaction as unhandled.
			return super.onTransact(code, data, reply, flags);
		}
		/**
		 * Client side used when the service lives in another process; it keeps no state beyond the
		 * remote Binder, and every method follows one sequence: obtain two pooled Parcels, write
		 * the token, transact, read header and value, recycle both.
		 */
		private static class Proxy implements IMediaPreferences
		{
			/**
			 * The remote service's Binder; all queries are sent through it and asBinder hands it
			 * back unchanged.
			 */
			private IBinder mRemote;
			
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			
			public IBinder asBinder()
			{
				return mRemote;
			}
			
			/**
			 * Gives callers the descriptor without a transaction.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			public String getAudioModeDefault() throws RemoteException
			{
				// Parcels come from a shared pool; both are recycled in the finally block, so they
				// go back even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					// The token must be written first, because the Stub's enforceInterface reads
					// it before anything else.
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes the call synchronous: the thread blocks until the service
					// replies, and a dead remote process surfaces as a RemoteException.
					mRemote.transact(Stub.TRANSACTION_getAudioModeDefault, data, reply, 0);
					// Rethrows any exception recorded in the reply header instead of returning a
					// value; the string is read only after a clean header.
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getPrefAudioMode() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefAudioMode, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getDefaultPlayContext() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDefaultPlayContext, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public boolean getPrefExtraBuff() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefExtraBuff, data, reply, 0);
					reply.readException();
					// Decodes the Stub's 1 or 0 back to a boolean; any nonzero value counts as
					// true.
					_result = 0 != reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getTextTotalBuffer() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTextTotalBuffer, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getPrefStartBuff() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefStartBuff, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getTextStartDefault() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTextStartDefault, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getPrefRestartThreshold() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefRestartThreshold, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getTextRestartDefault() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTextRestartDefault, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getPrefPauseThreshold() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefPauseThreshold, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getTextPauseDefault() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTextPauseDefault, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getPrefChunkSize() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefChunkSize, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			public String getTextChunkDefault() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTextChunkDefault, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			/**
			 * Integer queries use the same sequence as the string ones, reading the result with
			 * readInt after the header.
			 */
			public int getPrefTotalBufferSize() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefTotalBufferSize, data, reply, 0);
					reply.readException();
					// Reads the single int the Stub wrote after the no-exception header.
					_result = reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public int getDefaultTotalBufferSize() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDefaultTotalBufferSize, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public int getPrefBufferStartPlay() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefBufferStartPlay, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public int getDefaultBufferStartPlay() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDefaultBufferStartPlay, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public int getPrefBufferResumeDownload() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPrefBufferResumeDownload, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public int getDefaultBufferResumeDownload() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDefaultBufferResumeDownload, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}
	}
}
