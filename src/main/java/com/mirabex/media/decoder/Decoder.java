package com.mirabex.media.decoder;

/**
 * In the shown implementations, init takes -1 as the target rate to accept any rate, and prepare
 * feeds the first stream bytes as codec config.
 */
public interface Decoder {
    boolean init(int targetSamplerate, boolean additionalLogs);
    boolean prepare(byte[] input, int readed);
    // Will try to read more than compressed buffer
    // If contains less - will supply less data than asked (number of bytes
    // supplied returned). Data left in inputBuffer after fail of decode
    int decode(byte[] compressed, int inputSize, short[] audiodata);
    int getInputBufferSize();
    int getResultBufferSize();
    int getSamplerate();
    int getChannelsCount();
    // Decoder consumed less data than asked
    boolean isNeedRefillBufferAfterLastDecode();
    int getLeftBytesAfterLastDecode();
    void release();
    boolean checkIfSupported();
}
