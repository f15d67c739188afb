/*
 * Binder IPC contract with four calls that read and write two boolean flags, debug and
 * save-stream. A caller turns an IBinder into this interface with Stub.asInterface. In the same
 * process it gets the Stub implementation itself; otherwise it gets a Proxy that writes the
 * interface token and arguments into a Parcel and calls transact with a numeric code. On the
 * serving side, Stub.onTransact checks the token, decodes the arguments, calls the matching
 * abstract method and writes the reply. Booleans cross the boundary as ints, and Proxy and Stub
 * must agree on every transaction code.
 */
package com.mirabex.tkapptester;

public interface TKTesterServiceInterface extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.mirabex.tkapptester.TKTesterServiceInterface
	{
		/**
		 * Every request starts with this token and is checked by enforceInterface, so both sides
		 * must use the same string or the call is rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "com.mirabex.tkapptester.TKTesterServiceInterface";

		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
			// this object to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.mirabex.tkapptester.TKTesterServiceInterface interface,
		 * generating a proxy if needed.
		 */
		public static com.mirabex.tkapptester.TKTesterServiceInterface asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// This is non-null only when obj belongs to this process, so local callers skip
			// parceling entirely.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.mirabex.tkapptester.TKTesterServiceInterface)))
			{
				return ((com.mirabex.tkapptester.TKTesterServiceInterface)iin);
			}
			// A remote binder gets a new Proxy wrapper on each call to asInterface.
			return new com.mirabex.tkapptester.TKTesterServiceInterface.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// The framework's descriptor query is answered with DESCRIPTOR alone, without a
				// token check.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_isDebug:
				{
					// A request whose leading token differs from DESCRIPTOR is rejected before any
					// argument is read.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isDebug();
					// The no-exception marker must precede the result, because the Proxy calls
					// readException before readInt.
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_setDebug:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					// Any nonzero int decodes as true, which matches the Proxy's encoding of 1 for
					// true and 0 for false.
					_arg0 = (0 != data.readInt());
					this.setDebug(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isSaveStream:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isSaveStream();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_setSaveStream:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					_arg0 = (0 != data.readInt());
					this.setSaveStream(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes shared by Stub and Proxy; each must stay unique and identical on both ends of the
		 * connection.
		 */
		static final int							TRANSACTION_isDebug			= 1;

		static final int							TRANSACTION_setDebug		= 2;

		static final int							TRANSACTION_isSaveStream	= 3;

		static final int							TRANSACTION_setSaveStream	= 4;

		private static class Proxy implements com.mirabex.tkapptester.TKTesterServiceInterface
		{
			/**
			 * Binder of the remote object; every proxied call goes through its transact.
			 */
			private android.os.IBinder	mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public boolean isDebug() throws android.os.RemoteException
			{
				// Both parcels come from the Parcel pool and are recycled in finally, even when
				// transact or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// With flags 0 this is a blocking two-way call, so the reply is filled by the
					// time transact returns.
					mRemote.transact(Stub.TRANSACTION_isDebug, _data, _reply, 0);
					// Rethrows here any exception the server wrote into the reply, before the
					// result is read.
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setDebug(boolean debug) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// The flag travels as an int: true as 1, false as 0.
					_data.writeInt(((debug) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setDebug, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isSaveStream() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSaveStream, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setSaveStream(boolean saveStream) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((saveStream) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setSaveStream, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

	}

	/**
	 * The implementation is a Stub subclass on the service side; other processes reach it through
	 * the Proxy, and each call can throw RemoteException.
	 */
	public boolean isDebug() throws android.os.RemoteException;

	public void setDebug(boolean debug) throws android.os.RemoteException;

	public boolean isSaveStream() throws android.os.RemoteException;

	public void setSaveStream(boolean saveStream) throws android.os.RemoteException;
}
