/*
 * Declares read-only accessors for whether something is stopping and whether it has stopped.
 */
package com.mirabex.media;

public interface StoppedState {

    boolean getStopping();
    boolean getStopped();
}
