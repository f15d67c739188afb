/*
 * Reads a stream until a decoder can prepare with the channel count given in the metadata, and
 * returns the bytes the decoder left unconsumed at that point. findStart chooses a decoder type
 * and initialises the decoder with the metadata sample rate. It then loops over fillBuffer and
 * prepare for at most TRIES_COUNT passes, re-initialising after each failed prepare. A prepare
 * with the wrong channel count counts as a miss but does not re-initialise. Most failures and
 * every interrupt return null, with errorCallback for read faults and stopCallback for decoder
 * faults.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ReusedBufferManager;

import java.io.IOException;
import java.io.InputStream;

public class StartFinder {
    private static final boolean DEBUG_MODE = false;
    private static final boolean DECODER_ADDITIONAL_LOGS = false;

    /**
     * Most passes findStart makes; each pass uses one, whether it succeeds or not.
     */
    public static final int TRIES_COUNT = 20;

    /**
     * Same mapping as in ProbeModule, except that an unrecognised stream type also yields the
     * unknown marker 4, which is the only value the caller rejects. An unsupported mode for types
     * 1 and 2 throws an unchecked exception that escapes findStart.
     */
    private int getDecoderType(int streamType, int mode) throws IOException, InterruptedException {
        // 4 means the decoder type is unknown
        int decoderType = 4;
        switch (streamType) {
            case 1:
            case 2:
                switch (mode) {
                    case 1:
                    case 2:
                        decoderType = 1;
                        break;
                    default:
                        throw new RuntimeException("unknown audio mode = " + mode);
                }
                break;
            case 3:
                decoderType = 2;
                break;
            case 4:
                break;
            default:
                decoderType = 4;
                LogFactory.get().e(StreamPlayer.class, "unknown streamType = " + streamType);
                break;
        }

        return decoderType;
    }

    /**
     * Refills the decoder input: it asks for the input size minus the bytes left from the last
     * decode, reads into buffer from position 0, and returns the count read this cycle. It reads
     * nothing when no refill is needed. It returns early with a partial count on stop, on stopping
     * or at end of stream, and a zero-byte read just repeats the request.
     */
    private int fillBuffer(StoppedState stoppedState, final InputStream input, final byte[] buffer, Decoder decoder, int decBufferSize) throws IOException, InterruptedException {
        int needBytes = decBufferSize - decoder.getLeftBytesAfterLastDecode();
        final int finalNeedBytes = needBytes;
        int bytesReadByLastFillCycle = 0;
        if (decoder.isNeedRefillBufferAfterLastDecode()) {
            do {
                if (stoppedState.getStopped() || stoppedState.getStopping())
                    return bytesReadByLastFillCycle;
                final int finalRead = bytesReadByLastFillCycle;
                int read = new InterruptableRead<Integer, IOException>() {
                    @Override
                    protected Integer read() throws IOException {
                        int readed = 0;

                        if (input != null && buffer != null) {
                            readed = input.read(buffer, finalRead, finalNeedBytes - finalRead);
                        }

                        return readed;
                    }
                }.get();

                if (read < 0)
                    return bytesReadByLastFillCycle;

                bytesReadByLastFillCycle += read;
            } while (bytesReadByLastFillCycle < needBytes);
        }

        return bytesReadByLastFillCycle;
    }

    public byte[] findStart(final InputStream input, StoppedState stoppedState, int streamType, int mode, int sampleRateFromMetaData, int channelsFromMetaData,
                            DecoderFactory decoderFactory, final Runnable errorCallback, final Runnable stopCallback) throws InterruptedException {
        Decoder decoder = null;
        int decoderType = 0;

        try {
            decoderType = getDecoderType(streamType, mode);

            if (decoderType == 4) {
                LogFactory.get().e(StreamPlayer.class, "Decoder type is UNKNOWN");

                if (errorCallback != null)
                    errorCallback.run();

                return null;
            }
        } catch (IOException e) {
            LogFactory.get().e(StreamPlayer.class, "Can't get decoder type", e);

            if (errorCallback != null)
                errorCallback.run();

            return null;
        }

        int sampleRateHint = sampleRateFromMetaData;

        decoder = decoderFactory.createDecoder(decoderType);

        if (Thread.interrupted())
            return null;

        // Both the first init and every re-init below use the metadata sample rate as a hint.
        if (!decoder.init(sampleRateHint, DECODER_ADDITIONAL_LOGS)) {
            if (stopCallback != null)
                stopCallback.run();

            LogFactory.get().i(StreamPlayer.class, "can't init AACDecoder (" + decoder.getClass() + ")");
            return null;
        }

        int decBufferSize = decoder.getInputBufferSize();
        byte[] decBuffer = ReusedBufferManager.get().getOrCreateOrUpdateBuffer(300, decBufferSize, true).getBuffer();

        boolean prepared;
        // The counter is decremented before the checks, so a miss on the twentieth pass ends the
        // search.
        int fillTriesLeft = TRIES_COUNT;
        do {
            fillTriesLeft--;
            int bytesReadByLastFillCycle = 0;
            try {
                bytesReadByLastFillCycle = fillBuffer(stoppedState, input, decBuffer, decoder, decBufferSize);
            } catch (IOException e) {
                LogFactory.get().e(StreamPlayer.class, "Can't fill buffer", e);

                if (errorCallback != null)
                    errorCallback.run();

                decoder.release();
                return null;
            }

            if (Thread.interrupted()) {
                decoder.release();
                return null;
            }

            //attempt to prepare decoder
            prepared = decoder.prepare(decBuffer, bytesReadByLastFillCycle);

            if (Thread.interrupted()) {
                decoder.release();
                return null;
            }

            if (!prepared) {
                if (Thread.interrupted()) {
                    decoder.release();
                    return null;
                }

                if (fillTriesLeft <= 0) {
                    if (stopCallback != null)
                        stopCallback.run();

                    String szErr = new StringBuilder().append("can't prepare Decoder (").append(decoder.getClass()).append(")").toString();
                    LogFactory.get().e(StreamPlayer.class, szErr);
                    decoder.release();
                    return null;
                }
                if (Thread.interrupted()) {
                    decoder.release();
                    return null;
                }

                //try reInit decoder
                LogFactory.get().e(StreamPlayer.class, "trying reinit decoder");

                decoder.release();

                if (!decoder.init(sampleRateHint, DECODER_ADDITIONAL_LOGS)) {
                    if (stopCallback != null)
                        stopCallback.run();

                    LogFactory.get().e(StreamPlayer.class, "can't re-init AACDecoder (" + decoder.getClass() + ")");
                    return null;
                }
            } else if (decoder.getChannelsCount() != channelsFromMetaData) {
                String errorMsg = new StringBuilder().append("Trying again. Found channelsCount=").append(decoder.getChannelsCount()).append(" but we need ").append(channelsFromMetaData).toString();
                LogFactory.get().w(ProbeModule.StreamInfo.class, errorMsg);
                prepared = false;

                if (fillTriesLeft <= 0) {
                    if (stopCallback != null)
                        stopCallback.run();

                    LogFactory.get().e(StreamPlayer.class, "can't prepare Decoder (" + decoder.getClass() + ")");
                    decoder.release();
                    return null;
                }
            }

            if (Thread.interrupted()) {
                decoder.release();
                return null;
            }
        } while (!prepared);

        LogFactory.get().i(StreamPlayer.class, "prepared Decoder (" + decoder.getClass() + ")");

        // bytes left in the buffer after the last decode
        byte[] leftBytes = new byte[decoder.getLeftBytesAfterLastDecode()];
        // The leftover bytes sit at the end of the input buffer, so they are copied starting at
        // decBufferSize minus the leftover count. Example: an input size of 2048 with 300 bytes
        // left copies decBuffer[1748..2048) into a 300-byte array.
        System.arraycopy(decBuffer, decBufferSize - decoder.getLeftBytesAfterLastDecode(), leftBytes, 0, decoder.getLeftBytesAfterLastDecode());

        // The decoder is released on success too, so the caller receives only the raw bytes.
        decoder.release();

        LogFactory.get().i(StreamPlayer.class, "found start. Rest bytes: " + leftBytes.length);

        return leftBytes;
    }
}
