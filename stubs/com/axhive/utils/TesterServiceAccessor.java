/* Stand-in for the axhive utils library's TesterServiceAccessor (not served by the registry): only the members
 * TuneKast3 calls. Binds the tester app's TKTesterServiceInterface service (package com.mirabex.tkapptester);
 * while no tester answers the bind it reports not connected, debug off and stream saving off. */
package com.axhive.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.mirabex.tkapptester.TKTesterServiceInterface;

public class TesterServiceAccessor {
    static final String TESTER_PACKAGE = "com.mirabex.tkapptester";
    static final String TESTER_ACTION = TKTesterServiceInterface.class.getName();

    private static final TesterServiceAccessor instance = new TesterServiceAccessor();

    private Context appContext;
    private volatile TKTesterServiceInterface service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = TKTesterServiceInterface.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static TesterServiceAccessor get() {
        return instance;
    }

    public synchronized void setAppContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Binds the tester's service (nothing happens when the tester app is not installed). */
    public synchronized void start() {
        if (bound || appContext == null) {
            return;
        }
        try {
            bound = appContext.bindService(new Intent(TESTER_ACTION).setPackage(TESTER_PACKAGE),
                    connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            LogFactory.get().w(TesterServiceAccessor.class, "Fail to bind tester service", e);
            bound = false;
        }
    }

    public synchronized void stop() {
        if (bound) {
            try {
                appContext.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
            bound = false;
        }
        service = null;
    }

    /** Binds again when no tester is connected (the tester may have been installed or started since). */
    public synchronized void checkAndStartService() {
        if (!connected()) {
            stop();
            start();
        }
    }

    public boolean connected() {
        return service != null;
    }

    public boolean isDebugEnabled() {
        TKTesterServiceInterface current = service;
        try {
            return current != null && current.isDebug();
        } catch (RemoteException e) {
            service = null;
            return false;
        }
    }

    public boolean isSaveStreamEnabled() {
        TKTesterServiceInterface current = service;
        try {
            return current != null && current.isSaveStream();
        } catch (RemoteException e) {
            service = null;
            return false;
        }
    }
}
