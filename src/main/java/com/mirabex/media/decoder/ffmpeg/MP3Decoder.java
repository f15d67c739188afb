package com.mirabex.media.decoder.ffmpeg;

import com.mirabex.media.LibraryLoader;
import com.mirabex.media.decoder.Decoder;

/**
 * JNI binding for MP3: every Decoder method except checkIfSupported is native, so the behaviour
 * described in the comments below comes from the loaded library.
 */
public class MP3Decoder implements Decoder {

    /**
     * Initialize mp3 decoder
     * @param streamType type of audio stream
     * @param isADTS
     * @return if success returns true
     */
    @Override
    public native boolean init(int streamType, boolean isADTS);

    /**
     * Prepare data to decoding
     * @param buffer buffer to decode
     * @param len  length of buffer
     * @return is success prepare to next round of decoding
     */
    @Override
    public native boolean prepare(byte[] buffer, int len);

    /**
     * Checks does the last decoding operation needs to additional data in input buffer
     * @return true if needs
     */
    @Override
    public native boolean isNeedRefillBufferAfterLastDecode();

    /**
     * Decode input buffer to pcm
     * @param buffer buffer to decode
     * @param offset offset in buffer
     * @param result buffer where to save result
     * @return size of pcm data saved to result buffer
     */
    @Override
    public native int decode(byte[] buffer, int offset, short[] result);

    /**
     * Checks if something left in internal buffers
     * @return length of data left in buffers
     */
    @Override
    public native int getLeftBytesAfterLastDecode();

    /**
     * Release all allocated resources
     */
    @Override
    public native void release();

    /**
     * Get number of channels of decoded data
     * @return number of channels
     */
    @Override
    public native int getChannelsCount();

    /**
     * Get samplerate of decoded data
     * @return samplerate
     */
    @Override
    public native int getSamplerate();

    /**
     * Get size of data needed to decode to fill result buffer
     * @return size of data needed
     */
    @Override
    public native int getInputBufferSize();

    /**
     * Get size of data what decoder can produce
     * @return size of data
     */
    @Override
    public native int getResultBufferSize();

    public MP3Decoder() {
        // Loading here means no native method on this instance can be reached before the library
        // is loaded.
        LibraryLoader.loadLibrary();
    }

    @Override
    public boolean checkIfSupported() {
        // Always reports support; nothing is queried on the native side.
        return true;
    }
}
