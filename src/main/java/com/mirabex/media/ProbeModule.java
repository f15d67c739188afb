/*
 * Probes a packet stream to settle its sample rate and channel count before playback.
 * getStreamInfo picks a decoder type from the stream type and mode, then creates and initialises a
 * decoder. It then repeatedly fills a reused input buffer through fillBuffer and asks the decoder
 * to prepare on it. Each successful prepare is tallied as a StreamInfo in a map, each failed
 * prepare triggers a release and re-init, and the rate/channel pair seen most often is returned.
 * Most failures and every interrupt return null: errorCallback is used for read faults and
 * stopCallback for decoder faults.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ReusedBufferManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProbeModule {
    private static final boolean DEBUG_MODE = false;
    private static final boolean DECODER_ADDITIONAL_LOGS = false;
    /**
     * Once the collection countdown has fallen to this value, collecting stops early if every
     * sample so far agreed, which means after five identical readings.
     */
    private final static int MAY_REST_COLLECTIONS_IF_STABLE = 5;
    /**
     * Upper bound on how many successful prepares are tallied before the best value is picked.
     */
    private final static int NEED_TO_COLLECT = 10;

    /**
     * Maps stream type and mode to a decoder type. Types 1 and 2 need mode 1 or 2 and give 1, type
     * 3 gives 2, type 4 keeps the unknown marker 4, and any other type gives -1 after logging. An
     * unsupported mode throws an unchecked RuntimeException, which the caller's IOException
     * handler does not catch, so it propagates out of getStreamInfo.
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
                decoderType = -1;
                LogFactory.get().e(ProbeModule.class, "unknown streamType = " + streamType);
                break;
        }

        return decoderType;
    }

    public StreamInfo getStreamInfo(DecoderFactory decoderFactory, int streamType, int mode, BasePacketInputStream inputStream, int sampleRateFromMetaData, int channelsFromMetaData,
                                    final Runnable errorCallback, final Runnable stopCallback, final StoppedState stoppedState) throws InterruptedException {
        Decoder decoder = null;
        int decoderType = 0;

        try {
            decoderType = getDecoderType(streamType, mode);

            // Both the unknown marker 4 and the -1 from an unrecognised stream type end the probe
            // here through the error callback.
            if (decoderType == 4 || decoderType == -1) {
                LogFactory.get().e(ProbeModule.class, "Decoder type is UNKNOWN");

                if (errorCallback != null)
                    errorCallback.run();

                return null;
            }
        } catch (IOException e) {
            LogFactory.get().e(ProbeModule.class, "Can't get decoder type", e);

            if (errorCallback != null)
                errorCallback.run();

            return null;
        }

        int sampleRate = -1;

        // The metadata hints are only logged, and only when both are known; the decoder below is
        // initialised with sampleRate, which is -1.
        int sampleRateHint = sampleRateFromMetaData;
        int chanCountHint = channelsFromMetaData;

        if (sampleRateHint != -1 && chanCountHint != -1)
            LogFactory.get().i(ProbeModule.class, String.format("sampleRateHint: %d, channelsCountHint: %d", sampleRateHint, chanCountHint));

        // Counts how many successful prepares reported each rate/channel pair; StreamInfo's value
        // equality makes identical readings share one key.
        Map<StreamInfo, Integer> data = new HashMap<StreamInfo, Integer>();

        decoder = decoderFactory.createDecoder(decoderType);

        // Thread.interrupted clears the interrupt flag as it tests it, so each check that fires
        // ends the probe with null and no callback.
        if (Thread.interrupted())
            return null;

        if (!decoder.init(sampleRate, DECODER_ADDITIONAL_LOGS)) {
            if (stopCallback != null)
                stopCallback.run();

            LogFactory.get().i(ProbeModule.class, "can't init AACDecoder (" + decoder.getClass() + ")");
            return null;
        }

        int decBufferSize = decoder.getInputBufferSize();
        // The input buffer is requested from the shared reuse manager at the decoder's input size,
        // which is also the size fillBuffer works against.
        byte[] decBuffer = ReusedBufferManager.get().getOrCreateOrUpdateBuffer(200, decBufferSize, true).getBuffer();

        // Decremented on every pass, including successful ones, but checked only after a failed
        // prepare; a failed prepare on the twentieth pass or any later one ends the probe.
        int fillTriesLeft = 20;

        // Counts down from NEED_TO_COLLECT, one step for each tallied sample.
        int needToCollectCount = NEED_TO_COLLECT;
        
        while (true) {

            fillTriesLeft--;
            int bytesReadByLastFillCycle = 0;
            try {
                // fillBuffer returns how many fresh bytes it read this cycle. The count can be
                // lower than requested when a non-data packet arrives or the player is stopping,
                // and prepare is handed that count.
                bytesReadByLastFillCycle = fillBuffer(stoppedState, inputStream, decBuffer, decoder, decBufferSize);
            } catch (IOException e) {
                LogFactory.get().e(ProbeModule.class, "Can't fill buffer", e);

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
            boolean _prepared = decoder.prepare(decBuffer, bytesReadByLastFillCycle);

            if (Thread.interrupted()) {
                decoder.release();
                return null;
            }

            if (!_prepared) {
                if (Thread.interrupted()) {
                    decoder.release();
                    return null;
                }

                // Retries are exhausted, so the probe reports through stopCallback, releases the
                // decoder and gives up.
                if (fillTriesLeft <= 0) {
                    if (stopCallback != null)
                        stopCallback.run();

                    String szErr = new StringBuilder().append("can't prepare Decoder (").append(decoder.getClass()).append(")").toString();
                    LogFactory.get().e(ProbeModule.class, szErr);
                    decoder.release();
                    return null;
                }
                if (Thread.interrupted()) {
                    decoder.release();
                    return null;
                }

                //try reInit decoder
                LogFactory.get().e(ProbeModule.class, "trying reinit decoder");

                // The decoder is released before init so it is reinitialised from scratch with no
                // sample-rate hint; if that init fails, the method returns through stopCallback.
                decoder.release();

                if (!decoder.init(-1, DECODER_ADDITIONAL_LOGS)) {
                    if (stopCallback != null)
                        stopCallback.run();

                    LogFactory.get().e(ProbeModule.class, "can't re-init AACDecoder (" + decoder.getClass() + ")");
                    return null;
                }
            } else {
                // Early stop: once at least five samples are tallied (countdown at 5 or less) and
                // all of them fell into one map entry, further readings are skipped. Example: five
                // passes all reporting 44100 Hz stereo leave the countdown at 5 with one entry, so
                // the sixth successful prepare ends the loop. A disagreement keeps collecting
                // until ten samples are tallied.
                boolean paused = needToCollectCount <= MAY_REST_COLLECTIONS_IF_STABLE && data.size() == 1;
                if (needToCollectCount > 0 && !paused) {
                        LogFactory.get().i(ProbeModule.class, new StringBuilder().append("Collecting info").append(" SampleRate=").append(decoder.getSamplerate()).append(" channels=").append(decoder.getChannelsCount()).toString());
                    needToCollectCount--;
                    StreamInfo currValue = new StreamInfo(decoder.getSamplerate(), decoder.getChannelsCount());
                    if (!data.containsKey(currValue)) {
                        data.put(currValue, 1);
                    } else {
                        data.put(currValue, data.get(currValue) + 1);
                    }
                    // Clearing the flag keeps the loop running for another reading. The loop exits
                    // only through the break below, on a successful prepare that is not tallied.
                    _prepared = false;
                }
            }

            if (Thread.interrupted()) {
                decoder.release();
                return null;
            }

            if (_prepared) {
                decoder.release();
                decoder = null;
                break;
            }
        }
        int maximum = 0;
        StreamInfo bestValue = null;

        LogFactory.get().i(ProbeModule.class, "Collected infos:");
        // Picks the pair with the highest count. The comparison is strict, so on a tie the entry
        // met first in HashMap iteration order wins. Example: counts of 7 for 44100/2 and 3 for
        // 48000/2 return 44100/2.
        for (Map.Entry<StreamInfo, Integer> currEntry : data.entrySet()) {
            LogFactory.get().i(ProbeModule.class, new StringBuilder().append("SampleRate=").append(currEntry.getKey().getSampeRate()).append(" channels=").append(currEntry.getKey().getChannels()).append(" count=").append(currEntry.getValue()).toString());
            if (currEntry.getValue() > maximum) {
                maximum = currEntry.getValue();
                bestValue = currEntry.getKey();
            }
        }
        // Reached only if no sample was tallied; this is reported through stopCallback.
        if (bestValue == null) {
            LogFactory.get().e(ProbeModule.class, "Can't find Better stream params");
            if (stopCallback != null)
                stopCallback.run();
            return null;
        } else {
            LogFactory.get().i(ProbeModule.class, new StringBuilder().append("Better SampleRate=").append(bestValue.getSampeRate()).append(" channels=").append(bestValue.getChannels()).toString());
        }

        return bestValue;
    }

    /**
     * Reads enough bytes to replace what the decoder consumed: needBytes is the input size minus
     * the bytes left over from the last decode, and reads go into buffer positions 0 up to
     * needBytes. Example: an input size of 2048 with 300 left over asks for 1748 bytes. Nothing is
     * read when the decoder reports no refill is needed. The loop returns early with its partial
     * count on stop, on stopping or on a negative read.
     */
    private int fillBuffer(StoppedState stoppedState, final BasePacketInputStream inputStream, final byte[] buffer, Decoder decoder, int decBufferSize) throws IOException, InterruptedException {
        int needBytes = decBufferSize - decoder.getLeftBytesAfterLastDecode();
        final int finalNeedBytes = needBytes;
        int bytesReadByLastFillCycle = 0;
        if (decoder.isNeedRefillBufferAfterLastDecode()) {
            do {
                if (stoppedState.getStopped() || stoppedState.getStopping())
                    return bytesReadByLastFillCycle;
                // The anonymous reader needs effectively final copies of the running total and the
                // target, so these are captured on each iteration.
                final int finalRead = bytesReadByLastFillCycle;
                int read;
                read = new InterruptableRead<Integer, IOException>() {
                    @Override
                    protected Integer read() throws IOException {
                        int readed = 0;

                        if (inputStream != null && buffer != null) {
                            BasePacketInputStream.ReadResult readResult;
                            // A reconnect packet is logged and the read is repeated. A data packet
                            // supplies its byte count from readResult.second, and any other packet
                            // type yields -1, which ends the fill cycle. Packet types are compared
                            // by exact class, so a subclass falls into the other branch.
                            do {
                                readResult = inputStream.read(buffer, finalRead, finalNeedBytes - finalRead);

                                if (readResult.getPacketType().getClass() == ReconnectedPacketType.class) {
                                    LogFactory.get().w(ProbeModule.class, "Ignoring reconnectPacket because it should not appears here");
                                } else if (readResult.getPacketType().getClass() == DataPacketType.class) {
                                    readed = readResult.second;
                                } else {
                                    readed = -1;
                                    LogFactory.get().w(ProbeModule.class, "Found " + readResult.getPacketType() + " packet.");
                                }
                            } while (readResult.getPacketType().getClass() == ReconnectedPacketType.class);
                        }
                        return readed;
                    }
                }.get();

                if (read < 0)
                    return bytesReadByLastFillCycle;

                // A zero-byte read leaves the total unchanged, so the loop asks again until the
                // target is met or a stop is signalled.
                bytesReadByLastFillCycle += read;
            } while (bytesReadByLastFillCycle < needBytes);
        }

        return bytesReadByLastFillCycle;
    }

    /**
     * Value type for one rate/channel reading, used as the tally map key. Because it is an inner
     * class, every instance is tied to an enclosing ProbeModule.
     */
    public class StreamInfo {
        private int sampleRate;
        private int channels;

        public StreamInfo(int sampleRate, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        public int getSampeRate() {
            return this.sampleRate;
        }

        public int getChannels() {
            return this.channels;
        }

        @Override
        public int hashCode() {
            // Combines both fields as 31 * (31 + channels) + sampleRate, which stays consistent
            // with equals. Example: 2 channels at 44100 Hz give 31 * 33 + 44100 = 45123.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + channels;
            result = prime * result
                    + sampleRate;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison means a subclass instance never equals a plain StreamInfo.
            if (getClass() != obj.getClass())
                return false;
            StreamInfo other = (StreamInfo) obj;
            if (channels != other.channels)
                return false;
            if (sampleRate != other.sampleRate)
                return false;
            return true;
        }
    }
}
