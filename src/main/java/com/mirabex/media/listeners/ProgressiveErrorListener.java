/*
 * Callback interface through which an Exception is passed to its implementer.
 */
package com.mirabex.media.listeners;

public interface ProgressiveErrorListener {

    void error(Exception e);
}
