/* Stand-in for the axhive utils library's RunnableWithParams (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

/** A Runnable that carries one parameter for its run(). */
public abstract class RunnableWithParams<T> implements Runnable {
    private T param;

    public RunnableWithParams() {
    }

    public RunnableWithParams(T param) {
        this.param = param;
    }

    public T getParam() {
        return param;
    }

    public void setParam(T param) {
        this.param = param;
    }

    public void setAndRun(T param) {
        this.param = param;
        run();
    }
}
