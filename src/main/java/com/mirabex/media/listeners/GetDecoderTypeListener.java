/*
 * Callback interface that receives a single int decoder type value.
 */
package com.mirabex.media.listeners;

public interface GetDecoderTypeListener {

    void onReceived(int decoderType);
}
