/*
 * A shared Runnable that does nothing, created on the first get() call, for places that need a
 * non-null callback.
 */
package com.mirabex.tunekast3.utils;

public class EmptyRunnable implements Runnable {
    private static EmptyRunnable instance;

    private EmptyRunnable() {
    }

    public static EmptyRunnable get() {
        if (instance == null) instance = new EmptyRunnable();
        return instance;
    }

    public void run() {

    }
}
