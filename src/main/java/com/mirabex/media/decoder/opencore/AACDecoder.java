/*
 * Wraps a native AAC decoder behind the Decoder interface. All methods apart from the constructor
 * and checkIfSupported are native, so initialisation, decoding into 16-bit PCM and reporting of
 * channels, sample rate and buffer sizes all happen in native code. The constructor calls
 * LibraryLoader.loadLibrary first, so that call comes before any native method runs.
 */
package com.mirabex.media.decoder.opencore;

import com.mirabex.media.LibraryLoader;
import com.mirabex.media.decoder.Decoder;

public class AACDecoder implements Decoder {

    @Override
    public native boolean init(int streamType, boolean isADTS);

    @Override
    public native boolean prepare(byte[] data, int len);

    @Override
    public native void release();

    @Override
    public native int decode(byte[] aacBuffer, int offset, short[] pcmBuffer);

    @Override
    public native boolean isNeedRefillBufferAfterLastDecode();

    @Override
    public native int getLeftBytesAfterLastDecode();

    @Override
    public native int getChannelsCount();

    @Override
    public native int getSamplerate();

    @Override
    public native int getInputBufferSize();

    @Override
    public native int getResultBufferSize();

    public AACDecoder() {
        // Called for each new decoder, so it always runs before the caller can reach a native
        // method on it.
        LibraryLoader.loadLibrary();
    }

    @Override
    public boolean checkIfSupported() {
        //TODO: check if library supported
        return true;
    }
}
