/*
 * Wraps an Android MediaCodec "audio/mp4a-latm" decoder behind the Decoder interface. init()
 * creates, configures and starts the codec and waits for a free input buffer, and prepare() then
 * queues the given bytes as codec config data, waits for one output event and grabs the next input
 * buffer. The output format learned along the way answers getSamplerate() and getChannelsCount(),
 * and prepare() rejects a rate other than the requested one. checkIfSupported() only probes
 * whether the codec can be created, and release() frees it.
 */
package com.mirabex.media.decoder.android41;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.mirabex.media.decoder.Decoder;
import com.axhive.logging.LogFactory;

import java.nio.ByteBuffer;

public class AACDecoder implements Decoder {
    private MediaCodec codec;
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Index of an input buffer taken from the codec and not yet queued; negative when none was
     * free on the last dequeue.
     */
    private int inputBufferIndex;
    /**
     * A value of -1 accepts any sample rate.
     */
    private int targetSamplerate;
    private boolean additionalLogs;
    private static final int MAX_BUFFER_SIZE = 8192;

    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        this.targetSamplerate = targetSamplerate;
        this.additionalLogs = additionalLogs;
        try {
            // 'audio/mp4a-latm' should be AAC ADTS
            // 'audio/mp4a-latm' can support with (... there is no information about 22050 Hz and this type)
            //      8000Hz, 16000Hz, 24000Hz, 32000Hz, 44100Hz
            // wiki: Advanced Audio Coding, helps ADIF and ADTS, ADTS may be better for streaming
            codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            // A target of -1 configures 44100 Hz; any other value is used as given.
            int sampleRate = (targetSamplerate == -1) ? 44100 : targetSamplerate;
            // TODO channels count always 2?
            format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 2);
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            // A negative timeout waits until an input buffer is free, so the first prepare() call
            // has one to fill.
            inputBufferIndex = codec.dequeueInputBuffer(-1);
        } catch (Throwable th) {
            LogFactory.get().e(AACDecoder.class, "Can't init coder", th);
            return false;
        }
        return true;
    }

    // We need to reolve, why we use prepare and dequeueInputBuffer(-1) in init
    @Override
    public boolean prepare(byte[] data, int dataLength) {
        try {
            if (inputBufferIndex >= 0) {
                inputBuffers[inputBufferIndex].put(data, 0, dataLength);
                // The bytes are marked as codec config data rather than audio, in the buffer
                // dequeued earlier.
                codec.queueInputBuffer(inputBufferIndex, 0, dataLength, -1, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A timeout of -1 waits indefinitely for one output event; only a format change
            // updates the format used by getSamplerate().
            int outputBufferIndex = codec.dequeueOutputBuffer(info ,-1);
            if (outputBufferIndex >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = codec.getOutputFormat();
            }
            // A zero timeout returns at once with a negative index if no buffer is free; that
            // index drives isNeedRefillBufferAfterLastDecode().
            inputBufferIndex = codec.dequeueInputBuffer(0);
            // Example: target 22050 and an output format reporting 44100 fail here; if no format
            // change arrived, format still holds the configured target and the check passes.
            if ((getSamplerate() != targetSamplerate) && (targetSamplerate != -1)) {
                LogFactory.get().e(AACDecoder.class, "Can't prepare coder (because samplerate = " + getSamplerate() + ")");
                return false;
            }
        } catch (Throwable th) {
            LogFactory.get().e(AACDecoder.class, "Can't prepare coder", th);
            return false;
        }
        return true;
    }

    @Override
    public int getSamplerate() {
        // Read from whichever format is current: the one configured in init() or the output format
        // reported by the codec.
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
        return -1;
    }

    @Override
    public boolean isNeedRefillBufferAfterLastDecode() {
        // True while an input buffer is held for the next data.
        return (inputBufferIndex >= 0);
    }

    // Stub
    @Override
    public int getLeftBytesAfterLastDecode() {
        return 0;
    }

    @Override
    public void release() {
        // codec is null afterwards, so any later use of this object needs init() again.
        codec.stop();
        codec.release();
        codec = null;
    }

    @Override
    public boolean checkIfSupported() {
        try {
            // A codec is created only to see whether the device has one, then released at once; a
            // failure to create it gives false.
            MediaCodec dummyCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            boolean notNull = (dummyCodec != null);
            dummyCodec.release();
            return notNull;
        } catch (Throwable th ) {
            LogFactory.get().e(AACDecoder.class, "Looks like decoder is not supported", th);
            return false;
        }
    }

    @Override
    public int decode(byte[] compressed, int inputSize, short[] audiodata) {
        // TODO not implemented
        return -1;
    }
}
