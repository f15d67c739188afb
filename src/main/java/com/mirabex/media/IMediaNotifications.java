/*
 * Declares a Binder interface with four getters for notification data (a layout id, an icon id, a
 * title and a message) and the usual Stub and Proxy pair that carries them between processes. A
 * caller gets an implementation through Stub.asInterface: the local object itself when the binder
 * lives in the same process, otherwise a Proxy that marshals each call into a Parcel. The Proxy
 * writes the interface token, sends the method's transaction code, then reads an exception marker
 * and the result. Stub.onTransact checks the token, calls the matching method on the implementing
 * object, and writes the marker and result back.
 */
package com.mirabex.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaNotifications extends IInterface
{
      /**
       * An implementation extends this class and provides the four getters; attaching it in the
       * constructor lets queryLocalInterface find it in-process.
       */
      static abstract class Stub extends Binder implements IMediaNotifications
      {
            private static final String DESCRIPTOR = "com.mirabex.media.IMediaNotifications";
            /**
             * Codes start at 1, which is IBinder.FIRST_CALL_TRANSACTION; the Proxy and onTransact
             * must use the same number for each method.
             */
            static final int TRANSACTION_getNotificationIconId = 2;
            static final int TRANSACTION_getNotificationMessage = 4;
            static final int TRANSACTION_getNotificationTitle   = 3;
            static final int TRANSACTION_getTargetLayoutId      = 1;

            public Stub()
            {
                  attachInterface(this, "com.mirabex.media.IMediaNotifications");
            }

            public static IMediaNotifications asInterface(IBinder binder)
            {
                  if (binder == null)
                        return null;
                  // queryLocalInterface returns the attached object only in the binder's own
                  // process; other callers go through a Proxy.
                  IInterface iinterface = binder.queryLocalInterface("com.mirabex.media.IMediaNotifications");
                  if (iinterface != null && (iinterface instanceof IMediaNotifications))
                        return (IMediaNotifications)iinterface;
                  else
                        return new Proxy(binder);
            }

            /**
             * Returns true for handled codes; unknown codes go to Binder.onTransact, which handles
             * the system's own transactions.
             */
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                  throws RemoteException
            {
                  boolean flag = true;
                  switch(code)
                  {
                        // Answers a descriptor query with the interface name and no exception
                        // marker.
                        case INTERFACE_TRANSACTION:
                              reply.writeString("com.mirabex.media.IMediaNotifications");
                              break;

                        case TRANSACTION_getTargetLayoutId:
                              // enforceInterface throws SecurityException when the caller's token
                              // does not match this descriptor.
                              data.enforceInterface("com.mirabex.media.IMediaNotifications");
                              // The flags parameter is reused to hold the int result before it is
                              // written.
                              flags = getTargetLayoutId();
                              // writeNoException comes first because the Proxy calls readException
                              // before reading the value.
                              reply.writeNoException();
                              reply.writeInt(flags);
                              break;

                        case TRANSACTION_getNotificationIconId:
                              data.enforceInterface("com.mirabex.media.IMediaNotifications");
                              flags = getNotificationIconId();
                              reply.writeNoException();
                              reply.writeInt(flags);
                              break;

                        case TRANSACTION_getNotificationTitle:
                              data.enforceInterface("com.mirabex.media.IMediaNotifications");
                              String title = getNotificationTitle();
                              reply.writeNoException();
                              reply.writeString(title);
                              break;

                        case TRANSACTION_getNotificationMessage:
                              data.enforceInterface("com.mirabex.media.IMediaNotifications");
                              String message = getNotificationMessage();
                              reply.writeNoException();
                              reply.writeString(message);
                              break;

                        default:
                              flag = super.onTransact(code, data, reply, flags);
                              break;
                  }
                  return flag;
            }

            public IBinder asBinder()
            {
                  return this;
            }

            /**
             * Client side for a binder in another process; each method makes a blocking transact
             * call (flags 0) and may throw RemoteException.
             */
            private static class Proxy implements IMediaNotifications
            {

                  public IBinder asBinder()
                  {
                        return mRemote;
                  }

                  public int getTargetLayoutId()
                        throws RemoteException
                  {
                        Parcel parcel = Parcel.obtain();
                        Parcel parcel1 = Parcel.obtain();
                        int i;
                        try
                        {
                              parcel.writeInterfaceToken("com.mirabex.media.IMediaNotifications");
                              mRemote.transact(TRANSACTION_getTargetLayoutId, parcel, parcel1, 0);
                              // readException rethrows an exception the remote side reported;
                              // otherwise the int follows.
                              parcel1.readException();
                              i = parcel1.readInt();
                        }
                        finally
                        {
                              // Both parcels go back to the pool in finally, including when
                              // transact or readException throws.
                              parcel1.recycle();
                              parcel.recycle();
                        } 
                        return i;
                  }

                  public int getNotificationIconId()
                        throws RemoteException
                  {
                        Parcel parcel = Parcel.obtain();
                        Parcel parcel1 = Parcel.obtain();
                        int i;
                        try
                        {
                              parcel.writeInterfaceToken("com.mirabex.media.IMediaNotifications");
                              mRemote.transact(TRANSACTION_getNotificationIconId, parcel, parcel1, 0);
                              parcel1.readException();
                              i = parcel1.readInt();
                        }
                        finally
                        {
                              parcel1.recycle();
                              parcel.recycle();
                        } 
                        return i;
                  }

                  public String getNotificationTitle()
                        throws RemoteException
                  {
                        Parcel parcel = Parcel.obtain();
                        Parcel parcel1 = Parcel.obtain();
                        String s;
                        try
                        {
                              parcel.writeInterfaceToken("com.mirabex.media.IMediaNotifications");
                              mRemote.transact(TRANSACTION_getNotificationTitle, parcel, parcel1, 0);
                              parcel1.readException();
                              // readString yields null when the service returned a null title.
                              s = parcel1.readString();
                        }
                        finally
                        {
                              parcel1.recycle();
                              parcel.recycle();
                        } 
                        return s;
                  }

                  public String getNotificationMessage()
                        throws RemoteException
                  {
                        Parcel parcel = Parcel.obtain();
                        Parcel parcel1 = Parcel.obtain();
                        String s;
                        try
                        {
                              parcel.writeInterfaceToken("com.mirabex.media.IMediaNotifications");
                              mRemote.transact(TRANSACTION_getNotificationMessage, parcel, parcel1, 0);
                              parcel1.readException();
                              s = parcel1.readString();
                        }
                        finally
                        {
                              parcel1.recycle();
                              parcel.recycle();
                        } 
                        return s;
                  }

                  /**
                   * Not part of IMediaNotifications; the string matches the token written before
                   * each call.
                   */
                  public String getInterfaceDescriptor()
                  {
                        return "com.mirabex.media.IMediaNotifications";
                  }

                  private IBinder mRemote;

                  Proxy(IBinder ibinder)
                  {
                        mRemote = ibinder;
                  }
            }

      }

      /**
       * Implemented by the Stub subclass; through a Proxy each call may throw RemoteException when
       * the remote process is gone.
       */
      public abstract int getTargetLayoutId()
            throws RemoteException;

      public abstract int getNotificationIconId()
            throws RemoteException;

      public abstract String getNotificationTitle()
            throws RemoteException;

      public abstract String getNotificationMessage()
            throws RemoteException;
}
