/*
 * Adapts DataCallback to RunnableWithParams: a successful result goes to setAndRun, while errors
 * and timeouts are logged and then run with a null parameter, so subclasses' run must handle null.
 */
package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.net.SocketTimeoutException;

public abstract class SimpleDataCallback<T> extends RunnableWithParams<T> implements DataCallback<T> {
    @Override
    public abstract void run();

    @Override
    public void onReady(T param) {
        setAndRun(param);
    }

    @Override
    public void onError(Exception e) {
        LogFactory.e("Fail to load data, error", e);
        setAndRun(null);
    }

    @Override
    public void onTimeout(SocketTimeoutException e) {
        LogFactory.e("Fail to load data, timeout", e);
        setAndRun(null);
    }
}
