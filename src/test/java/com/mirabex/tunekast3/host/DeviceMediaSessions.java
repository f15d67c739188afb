package com.mirabex.tunekast3.host;

import android.content.Context;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The device's media session service, as far as a session's controllers need it: Robolectric's MediaSessionManager
 * talks to a proxy of the system's service that drops every call, so a controller's transport controls (a car's, a
 * media browser's) never reached a session. Here, as the system's session record does, a controller's {@code play},
 * {@code pause}... reach the session's callback as {@code onPlay}, {@code onPause}...; every other call goes on to
 * Robolectric's proxy.
 */
final class DeviceMediaSessions {

    /**
     * Returns null to pass a call on to the wrapped object (see proxy).
     */
    interface Call {
        Object on(Method method, Object[] args) throws Exception;
    }

    /** Puts this service behind the media session manager of the {@code app} (Robolectric's gives it a proxy of its own). */
    static void install(Context app) throws Exception {
        MediaSessionManager manager = app.getSystemService(MediaSessionManager.class);
        // Robolectric keeps its own session service in this private field. Replacing it reroutes
        // only sessions created after install.
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        ISessionManager robolectric = (ISessionManager) service.get(manager);
        // Only createSession is changed. Every other call returns null here and so reaches
        // Robolectric's proxy unchanged.
        service.set(manager, proxy(ISessionManager.class, robolectric,
                (m, a) -> !m.getName().equals("createSession") ? null : session((ISession) m.invoke(robolectric, a), (ISessionCallback) a[1])));
    }

    private static ISession session(ISession robolectric, ISessionCallback callback) throws Exception {
        // This is the controller that the session hands out; the wrapper below replaces it.
        ISessionController controller = robolectric.getController();
        ISessionController forwarding = proxy(ISessionController.class, controller, (m, a) -> {
            for (Method on : ISessionCallback.class.getMethods()) {
                // A controller call with n arguments matches the callback method named "on" plus
                // its name, with n + 2 parameters. For example, play with 2 arguments matches
                // onPlay with 4.
                if (on.getName().equalsIgnoreCase("on" + m.getName()) && on.getParameterCount() == a.length + 2) {
                    // the calling package, then the caller's pid and uid, then the call's own arguments
                    Object[] args = {a[0], Process.myPid(), Process.myUid()};
                    // For a = {pkg, x}, args becomes {pkg, pid, uid, x}: the array grows to n + 2
                    // and a[1..] goes to index 3 onward.
                    args = java.util.Arrays.copyOf(args, a.length + 2);
                    System.arraycopy(a, 1, args, 3, a.length - 1);
                    // Void callbacks return null, so the call also goes on to Robolectric's
                    // controller, which drops it.
                    return on.invoke(callback, args);
                }
            }
            // Controller calls with no matching callback go on to Robolectric's controller.
            return null;
        });
        // getController is the only ISession call answered here, so every controller handed out is
        // the forwarding one.
        return proxy(ISession.class, robolectric, (m, a) -> m.getName().equals("getController") ? forwarding : null);
    }

    /** A {@code type} that answers through {@code call}, or where that gives null (a call it took or left), through {@code rest}. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, T rest, Call call) {
        // Every interface method reaches the handler, Object's methods included.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // call always gets an array, even when the call has no arguments. rest gets the
            // original array, which may be null.
            Object[] args = a == null ? new Object[0] : a;
            try {
                Object answer = call.on(m, args);
                // Any null answer goes on to rest, so a call that was handled and returned null is
                // also made on rest.
                return answer != null ? answer : m.invoke(rest, a);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so that callers see the exception the target
                // threw.
                throw e.getCause();
            }
        });
    }
}
