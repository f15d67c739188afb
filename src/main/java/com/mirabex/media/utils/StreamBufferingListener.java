/*
 * Callback interface that receives buffering progress as an int percent.
 */
package com.mirabex.media.utils;

public interface StreamBufferingListener {

    public void onBuffering(int percent);

}
