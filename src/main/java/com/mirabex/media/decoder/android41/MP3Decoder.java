/*
 * Wraps an Android MediaCodec "audio/mpeg" decoder behind the Decoder interface. init() creates,
 * configures and starts the codec and blocks for an input buffer, and prepare() queues the given
 * bytes as codec config data. It then waits up to five seconds for one output event, grabs the
 * next input buffer and checks the sample rate. prepare() succeeds only if some output event
 * arrived and the rate matches the target; the format queries read the current MediaFormat, and
 * release() frees the codec.
 */
package com.mirabex.media.decoder.android41;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.mirabex.media.decoder.Decoder;
import com.axhive.logging.LogFactory;

import java.nio.ByteBuffer;

public class MP3Decoder implements Decoder {
    private MediaCodec codec;
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Index of an input buffer held between dequeue and queue; negative when the last non-blocking
     * dequeue found none free.
     */
    private int inputBufferIndex;
    /**
     * -1 means any sample rate is accepted.
     */
    private int targetSamplerate;
    private boolean additionalLogs;
    private static final int MAX_BUFFER_SIZE = 8192;

    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        this.targetSamplerate = targetSamplerate;
        this.additionalLogs = additionalLogs;
        try {
            codec = MediaCodec.createDecoderByType("audio/mpeg");
            // -1 falls back to configuring 44100 Hz.
            int sampleRate = (targetSamplerate == -1) ? 44100 : targetSamplerate;
            // TODO channels count always 2?
            format = MediaFormat.createAudioFormat("audio/mpeg", sampleRate, 2);
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            // Blocks until an input buffer is free, so prepare() has somewhere to put its first
            // bytes.
            inputBufferIndex = codec.dequeueInputBuffer(-1);
        } catch (Throwable th) {
            LogFactory.get().e(MP3Decoder.class, "Can't init coder", th);
            return false;
        }
        return true;
    }

    @Override
    // Maybe, if getSamplerate() == -1 - throw error
    public boolean prepare(byte[] data, int dataLength) {
        // TODO Set while do not release buffers
        boolean changed = false;
        try {
            // TODO check why we get that buffer
            if (inputBufferIndex >= 0) {
                inputBuffers[inputBufferIndex].put(data, 0, dataLength);
                // Queued with the codec-config flag, so the codec reads these bytes as setup data.
                codec.queueInputBuffer(inputBufferIndex, 0, dataLength, -1, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // -1 should wait infinitely, 5 means 5 secs
            int outputBufferIndex = codec.dequeueOutputBuffer(info, 5000 * 1000);

            // Any of the three outcomes counts as progress; a timeout leaves changed false and
            // prepare() returns false further down.
            if (outputBufferIndex >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, false);
                changed = true;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
                changed = true;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = codec.getOutputFormat();
                changed = true;
            }
            // Zero timeout: returns at once, negative if no input buffer is free.
            inputBufferIndex = codec.dequeueInputBuffer(0);
            // Example: target 44100 and an output format of 22050 return false; with target -1 any
            // rate passes.
            if ((getSamplerate() != targetSamplerate) && (targetSamplerate != -1)) {
                LogFactory.get().e(MP3Decoder.class, "Can't prepare coder (because samplerate = " + getSamplerate() + ")");
                return false;
            }
        } catch (Throwable th) {
            LogFactory.get().e(MP3Decoder.class, "Can't prepare coder", th);
            return false;
        }
        if (!changed) {
            LogFactory.get().e(MP3Decoder.class, "Can't prepare coder (because nothing decoded)");
            return false;
        }
        return true;
    }

    @Override
    public int getSamplerate() {
        // Comes from the configured format until the codec reports an output format change.
        return format.getInteger("sample-rate");
    }

    @Override
    public int getChannelsCount() {
        return format.getInteger("channel-count");
    }

    @Override
    public int getInputBufferSize() {
        return MAX_BUFFER_SIZE;
    }

    @Override
    public int getResultBufferSize() {
        return 1;
    }

    @Override
    public boolean isNeedRefillBufferAfterLastDecode() {
        // True when prepare() obtained an input buffer for the next data.
        return (inputBufferIndex >= 0);
    }

    @Override
    public int getLeftBytesAfterLastDecode() {
        // TODO check size
        return 0;
    }

    @Override
    public void release() {
        // Leaves codec null, so init() must run again before reuse.
        codec.stop();
        codec.release();
        codec = null;
    }

    @Override
    public boolean checkIfSupported() {
        try {
            // Probes only whether an MPEG audio decoder can be created; the codec is released
            // immediately.
            MediaCodec dummyCodec = MediaCodec.createDecoderByType("audio/mpeg");
            boolean notNull = (dummyCodec != null);
            dummyCodec.release();
            return notNull;
        } catch (Throwable th ) {
            LogFactory.get().e(MP3Decoder.class, "Looks like decoder is not supported", th);
            return false;
        }
    }

    @Override
    public int decode(byte[] compressed, int inputSize, short[] audiodata) {
        // TODO not implemented
        return -1;
    }
}
