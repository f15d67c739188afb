/*
 * Binds to a service when constructed and holds the service's interface while the connection is
 * up. The connection callback converts the binder through createServiceStub, and a disconnect sets
 * the interface back to null. Binding is asynchronous, so getService returns null until
 * onServiceConnected runs. onDestroy unbinds using the same connection object.
 */
package com.mirabex.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

/** App-side accessor that binds to a service and holds its interface while connected */
public abstract class BaseServiceAccessor<T extends IInterface>
{
    protected Context context;

    protected T service;
    protected T getService() { return service; }


    protected abstract Class<?> getServiceClass();

    protected ServiceConnection serviceConnection;

    /**
     * Created once and reused, so unbindService receives the same connection object that
     * bindService was given.
     */
    protected ServiceConnection getServiceConnection()
    {
        if (serviceConnection == null)
        {
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder)
                {
                    service = createServiceStub(binder);
                }

                public void onServiceDisconnected(ComponentName name)
                {
                    service = null;
                }};
        }
        return serviceConnection;
    }

    /**
     * The unchecked cast works only when the binder object itself implements the interface;
     * subclasses can override it to wrap a remote binder, for example with Stub.asInterface.
     */
    protected T createServiceStub(IBinder binder)
    {
        return (T) binder;
    }


    /**
     * onCreate runs inside this constructor, before a subclass's field initializers, so
     * getServiceClass must not rely on subclass fields.
     */
    public BaseServiceAccessor (Context context) {
        this.context = context;
        onCreate();
    }

    public void onCreate()
    {
        context.bindService(new Intent(context, getServiceClass()), getServiceConnection(), Context.BIND_AUTO_CREATE);

        Log log = LogFactory.get();
        log.i(MediaServiceAccessor.class, "Media Service - create");
    }

    public void onDestroy()
    {
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, e.g. on a
            // second onDestroy; the exception is logged instead of thrown.
            context.unbindService(getServiceConnection());
            Log log = LogFactory.get();
            log.i(MediaServiceAccessor.class, "Media Service - destroy");
        } catch (Exception e) {
            Log log = LogFactory.get();
            log.e(BaseServiceAccessor.class, "Cann't unbind service", e);
        }
    }
}
