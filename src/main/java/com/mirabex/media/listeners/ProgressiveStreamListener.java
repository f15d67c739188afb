package com.mirabex.media.listeners;

import java.io.InputStream;

/**
 * Listener, which receives alerts about progressive stream buffering.
 *
 */
public interface ProgressiveStreamListener {

    /**
     * Buffer changed.
     */
    void bufferStateChanged(InputStream wrapInputStream, long bytesBuffered, long bytesTotal);
}
