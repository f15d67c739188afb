/*
 * Runs one playback session on its own thread: play starts it, stop ends it from any thread, and
 * the session reports back through the Runnable callbacks. The thread maps the content type to a
 * codec, asks ProbeModule for sample rate and channels, asks StartFinder for the bytes where
 * decoding can begin, then loops reading packets, decoding into a fixed pool of SamplesPoolItem
 * buffers and handing full ones to WavePlayer, whose onPlayed callback returns each buffer to the
 * free queue. The volatile stopping flag is shared by both sides and checked after each blocking
 * step, so a stop ends the loop and silences every later callback.
 */
package com.mirabex.media;

import android.content.Context;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays a network stream: finds the stream's parameters (ProbeModule) and the first frame (StartFinder),
 * runs the decoder over the stream and gives the PCM to WavePlayer, which writes it through AudioTrackPool.
 * Start, stop and errors are reported through the callbacks, on the handler.
 */
public class StreamPlayer implements StoppedState {
    private static final boolean DEBUG_MODE = false;
    private static final boolean DECODER_ADDITIONAL_LOGS = false;

    // decoded items in use at once, and how many of them may wait in WavePlayer
    private static final int SAMPLES_POOL_SIZE = 16;
    private static final int WAVE_PLAYER_POOL_SIZE = 8;
    // decode calls in a row that find no frame before the stream counts as undecodable
    private static final int MAX_DECODE_ERRORS = StartFinder.TRIES_COUNT;
    // how long the decoder waits for WavePlayer to give an item back (it resets AudioTrack meanwhile)
    private static final int MAX_WAIT_PLAYED = WavePlayer.MAX_WAIT_AUDIO_TRACK * (WavePlayer.MAX_TRY_RESET_COUNT + 1);
    // how long the samples already decoded may play on after the end of the stream
    private static final int PLAY_OUT_TIMEOUT = 5000;

    public static boolean isDebug() {
        return DEBUG_MODE;
    }

    /**
     * The implementation in this class puts each item back on the free queue and fires
     * onAudioStarted on the first one.
     */
    public interface OnSamplesItemPlayed {
        void onPlayed(SamplesPoolItem item);
    }

    /**
     * samples is allocated once with the decoder's result buffer size and reused; filled holds the
     * count returned by the last successful decode, so only that prefix is meant to be played.
     */
    public static class SamplesPoolItem {
        public short[] samples;
        public int filled;

        SamplesPoolItem(int size) {
            samples = new short[size];
        }
    }

    private final AudioTrackPool audioTrackPool;
    /**
     * The hints only seed ProbeModule; the values it finds are kept in sampleRate and channels and
     * used from then on.
     */
    private final int sampleRateHint;
    private final int channelsHint;
    private final Context context;
    private final HandlerWithDelayInterface handler;
    private final DecoderFactory decoderFactory = new DecoderFactory();

    private Runnable onAudioStarted;
    private Runnable onAudioStoppedOnError;
    private Runnable reopenStream;
    private Runnable onError;
    private Runnable onDecodeError;

    /**
     * stopping is set once by stop and never cleared, and thread is never reset, so each instance
     * plays at most one stream.
     */
    private volatile boolean stopping = false;
    /**
     * True once the play thread has finished, or at once if stop came before any thread existed.
     */
    private volatile boolean stopped = false;
    /**
     * Set by the first item that comes back from WavePlayer, so onAudioStarted fires at most once
     * per instance.
     */
    private volatile boolean started = false;
    private Thread thread;
    private WavePlayer wavePlayer;
    /**
     * Idle sample buffers: the decode loop takes one per decode and onPlayed returns it, so the
     * queue holds all SAMPLES_POOL_SIZE items only when none are waiting in WavePlayer, which
     * playOut relies on.
     */
    private final LinkedBlockingQueue<SamplesPoolItem> freeItems = new LinkedBlockingQueue<SamplesPoolItem>();

    /**
     * Rate and channels from the probe; every decoded frame is checked against them and a mismatch
     * ends playback.
     */
    private int sampleRate;
    private int channels;

    public StreamPlayer(AudioTrackPool audioTrackPool, int sampleRate, int channels, Context context, HandlerWithDelayInterface handler) {
        this.audioTrackPool = audioTrackPool;
        this.sampleRateHint = sampleRate;
        this.channelsHint = channels;
        this.context = context;
        this.handler = handler;
    }

    public void setOnAudioStarted(Runnable onAudioStarted) {
        this.onAudioStarted = onAudioStarted;
    }

    public void setOnAudioStoppedOnError(Runnable onAudioStoppedOnError) {
        this.onAudioStoppedOnError = onAudioStoppedOnError;
    }

    public void setReopenStream(Runnable reopenStream) {
        this.reopenStream = reopenStream;
    }

    public void setOnError(Runnable onError) {
        this.onError = onError;
    }

    public void setOnDecodeError(Runnable onDecodeError) {
        this.onDecodeError = onDecodeError;
    }

    @Override
    public boolean getStopping() {
        return stopping;
    }

    @Override
    public boolean getStopped() {
        return stopped;
    }

    /**
     * Synchronized with stop so a thread is never started after stopping was set; a second call,
     * or any call after stop, does nothing.
     */
    public synchronized void play(final BasePacketInputStream input, final int audioMode) {
        if (thread != null || stopping) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playStream(input, audioMode);
                } catch (InterruptedException e) {
                    // stop interrupts the thread, so an interruption ends quietly with no
                    // callback.
                    LogFactory.get().i(StreamPlayer.class, "Stream player interrupted");
                } catch (Throwable th) {
                    // Any other failure stops the audio output and reports onAudioStoppedOnError,
                    // which report drops if a stop is already under way.
                    LogFactory.get().e(StreamPlayer.class, "Stream player failed", th);
                    stopWavePlayer();
                    report(onAudioStoppedOnError);
                } finally {
                    // Runs on every exit path, so getStopped turns true however the thread ends.
                    stopped = true;
                    LogFactory.get().i(StreamPlayer.class, "Stream player stopped");
                }
            }
        }, "Stream Player");
        thread.start();
    }

    public void stop() {
        // Only the first call acts; if play never started a thread there is nothing to wait for
        // and the player counts as stopped at once.
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
            if (thread != null) {
                thread.interrupt();
            } else {
                stopped = true;
            }
        }
        // The WavePlayer is stopped after the monitor is released, so the play thread can still
        // enter its synchronized blocks while output shuts down.
        stopWavePlayer();
    }

    private void stopWavePlayer() {
        WavePlayer player;
        // wavePlayer is assigned by the play thread inside a synchronized block, so it is read
        // under the same lock.
        synchronized (this) {
            player = wavePlayer;
        }
        if (player != null) {
            player.stop();
        }
    }

    // Callbacks go through the handler and are dropped once the player is being stopped
    private void report(final Runnable callback) {
        // Callbacks that are null or arrive after stop are dropped; the check repeats inside the
        // posted runnable because stop may come between post and run.
        if (callback == null || stopping) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!stopping) {
                    callback.run();
                }
            }
        };
        if (handler != null) {
            handler.post(runnable);
        } else {
            // Without a handler the callback runs on the calling thread, usually the play thread.
            runnable.run();
        }
    }

    /**
     * Passed to ProbeModule and StartFinder along with stopCallback, so their failures also go
     * through report and are dropped after stop.
     */
    private final Runnable errorCallback = new Runnable() {
        @Override
        public void run() {
            report(onError);
        }
    };

    private final Runnable stopCallback = new Runnable() {
        @Override
        public void run() {
            report(onAudioStoppedOnError);
        }
    };

    private final OnSamplesItemPlayed onPlayed = new OnSamplesItemPlayed() {
        @Override
        public void onPlayed(SamplesPoolItem item) {
            // Returning the item frees a slot for the decode loop, which may be blocked in poll
            // waiting for it.
            freeItems.offer(item);
            if (!started) {
                started = true;
                LogFactory.get().i(StreamPlayer.class, "audio started");
                report(onAudioStarted);
            }
        }
    };

    private static int getStreamType(String contentType) {
        // Only the media type before any parameters counts, case-insensitively: "Audio/MPEG;
        // charset=x" becomes "audio/mpeg" and maps to MP3_FORMAT, while null becomes "" and maps
        // to UNKNOWN_FORMAT.
        String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
        if (type.equals("audio/mpeg") || type.equals("audio/mp3") || type.equals("audio/mpeg3") || type.equals("audio/x-mpeg")) {
            return MediaPlayerService.MP3_FORMAT;
        } else if (type.equals("audio/aacp")) {
            return MediaPlayerService.AACP_FORMAT;
        } else if (type.equals("audio/aac") || type.equals("audio/x-aac")) {
            return MediaPlayerService.AAC_FORMAT;
        }
        return MediaPlayerService.UNKNOWN_FORMAT;
    }

    // same choice as ProbeModule and StartFinder make
    private int getDecoderType(int streamType) {
        // AAC and AACP streams share one decoder type; anything not matched yields UNKNOWN.
        if (streamType == MediaPlayerService.AACP_FORMAT || streamType == MediaPlayerService.AAC_FORMAT) {
            return DecoderFactory.FFMPEG_AAC;
        } else if (streamType == MediaPlayerService.MP3_FORMAT) {
            return DecoderFactory.FFMPEG_MP3;
        }
        return DecoderFactory.UNKNOWN;
    }

    private void playStream(BasePacketInputStream input, int audioMode) throws InterruptedException {
        String contentType = input.getContentType();
        int streamType = getStreamType(contentType);
        LogFactory.get().i(StreamPlayer.class, "content type: " + contentType + ", stream type: " + streamType + ", audio mode: " + audioMode);

        ProbeModule.StreamInfo info = new ProbeModule().getStreamInfo(decoderFactory, streamType, audioMode, input,
                sampleRateHint, channelsHint, errorCallback, stopCallback, this);
        // No callback is fired here on failure; ProbeModule was given errorCallback and
        // stopCallback to report with.
        if (info == null || stopping) {
            return;
        }
        sampleRate = info.getSampeRate();
        channels = info.getChannels();

        // The same wrapper is used again after a reconnection, so StartFinder reads from the live
        // stream both times.
        InputStream startInput = new PacketStream(input);
        // leftBytes holds the bytes StartFinder read from the start of decodable data onwards;
        // they are decoded before anything new is read.
        byte[] leftBytes = new StartFinder().findStart(startInput, this, streamType, audioMode, sampleRate, channels,
                decoderFactory, errorCallback, stopCallback);
        if (leftBytes == null || stopping) {
            return;
        }

        Decoder decoder = decoderFactory.createDecoder(getDecoderType(streamType));
        try {
            if (!decoder.init(sampleRate, DECODER_ADDITIONAL_LOGS)) {
                LogFactory.get().e(StreamPlayer.class, "can't init decoder (" + decoder.getClass() + ")");
                stopCallback.run();
                return;
            }
            // leftBytes is copied into this buffer, so it must not be longer than
            // getInputBufferSize.
            byte[] buffer = new byte[decoder.getInputBufferSize()];
            for (int i = 0; i < SAMPLES_POOL_SIZE; i++) {
                freeItems.offer(new SamplesPoolItem(decoder.getResultBufferSize()));
            }
            // Checking stopping under the lock means either stop sees the new WavePlayer and stops
            // it, or this thread sees stopping and never creates one.
            synchronized (this) {
                if (stopping) {
                    return;
                }
                wavePlayer = new WavePlayer(audioTrackPool, WAVE_PLAYER_POOL_SIZE, sampleRate, channels, onPlayed, context);
            }

            System.arraycopy(leftBytes, 0, buffer, 0, leftBytes.length);
            int newBytes = leftBytes.length;
            int errors = 0;
            while (!stopping) {
                // New bytes are read only when none are pending and the decoder asks for more; the
                // read leaves room for the bytes the decoder keeps, so with a 4096-byte buffer and
                // 300 kept bytes at most 3796 are read.
                if (newBytes == 0 && decoder.isNeedRefillBufferAfterLastDecode()) {
                    BasePacketInputStream.ReadResult result = input.read(buffer, 0, buffer.length - decoder.getLeftBytesAfterLastDecode());
                    if (stopping) {
                        return;
                    }
                    // Packet types are told apart by their class.
                    Class<?> type = result.getPacketType().getClass();
                    if (type == PacketType.Reconnected) {
                        // the stream was opened again: the kept bytes don't go on with it, find the start again
                        LogFactory.get().i(StreamPlayer.class, "stream reconnected, looking for the start again");
                        decoder.release();
                        leftBytes = new StartFinder().findStart(startInput, this, streamType, audioMode, sampleRate, channels,
                                decoderFactory, errorCallback, stopCallback);
                        if (leftBytes == null || stopping) {
                            stopWavePlayer();
                            return;
                        }
                        if (!decoder.init(sampleRate, DECODER_ADDITIONAL_LOGS)) {
                            stopWavePlayer();
                            stopCallback.run();
                            return;
                        }
                        report(reopenStream);
                        System.arraycopy(leftBytes, 0, buffer, 0, leftBytes.length);
                        newBytes = leftBytes.length;
                        continue;
                    } else if (type != PacketType.Data) {
                        LogFactory.get().w(StreamPlayer.class, "stream ended (" + type.getSimpleName() + ")");
                        playOut();
                        stopWavePlayer();
                        errorCallback.run();
                        return;
                    }
                    // A negative byte count is treated as 0, so the decode below runs with no new
                    // input.
                    newBytes = Math.max(result.getReadBytes(), 0);
                }

                // Null means WavePlayer kept every item for the whole wait, so output is taken to
                // be stuck.
                SamplesPoolItem item = freeItems.poll(MAX_WAIT_PLAYED, TimeUnit.MILLISECONDS);
                if (item == null) {
                    LogFactory.get().e(StreamPlayer.class, "audio track takes no more samples");
                    stopWavePlayer();
                    errorCallback.run();
                    return;
                }
                // A positive result is the number of samples written into item.samples; zero means
                // no frame yet and a negative value is a decode error.
                int decoded = decoder.decode(buffer, newBytes, item.samples);
                // Cleared so the next pass reads again whenever the decoder wants a refill,
                // instead of decoding the same bytes twice.
                newBytes = 0;
                if (decoded <= 0) {
                    freeItems.offer(item);
                    // Only negative results count, and zero neither counts nor resets the run;
                    // with MAX_DECODE_ERRORS at n, the (n+1)th failure in a row ends playback.
                    if (decoded < 0 && ++errors > MAX_DECODE_ERRORS) {
                        LogFactory.get().e(StreamPlayer.class, "can't decode the stream");
                        stopWavePlayer();
                        report(onDecodeError);
                        return;
                    }
                    continue;
                }
                errors = 0;
                // WavePlayer was built for the probed rate and channels, so a stream that changes
                // format mid-play ends with onDecodeError.
                if (decoder.getSamplerate() != sampleRate || decoder.getChannelsCount() != channels) {
                    LogFactory.get().e(StreamPlayer.class, "stream changed to SampleRate=" + decoder.getSamplerate() + " channels=" + decoder.getChannelsCount());
                    freeItems.offer(item);
                    stopWavePlayer();
                    report(onDecodeError);
                    return;
                }
                item.filled = decoded;
                // The item now belongs to WavePlayer until onPlayed puts it back on the free
                // queue.
                wavePlayer.process(item);
            }
        } finally {
            decoder.release();
        }
    }

    // Lets the samples already given to WavePlayer play, for a while at most
    private void playOut() throws InterruptedException {
        long end = System.currentTimeMillis() + PLAY_OUT_TIMEOUT;
        // Waits until every item is back, a stop arrives or PLAY_OUT_TIMEOUT passes, checking
        // every 100 ms, so about 50 checks at most.
        while (!stopping && freeItems.size() < SAMPLES_POOL_SIZE && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** The packet stream as a plain InputStream for StartFinder: data only, reconnections skipped. */
    private static class PacketStream extends InputStream {
        private final BasePacketInputStream input;

        PacketStream(BasePacketInputStream input) {
            this.input = input;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Packet types other than Data, EndOfStream and Fatal, such as a reconnection, are
            // skipped and the read is simply tried again.
            while (true) {
                BasePacketInputStream.ReadResult result = input.read(b, off, len);
                PacketType packet = result.getPacketType();
                if (packet.getClass() == PacketType.Data) {
                    // A negative byte count on a data packet comes back as 0, not as end of
                    // stream.
                    return Math.max(result.getReadBytes(), 0);
                } else if (packet.getClass() == PacketType.EndOfStream) {
                    return -1;
                } else if (packet.getClass() == PacketType.Fatal) {
                    throw new IOException(((FatalPacketType) packet).message);
                }
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int read;
            // Loops while a read returns 0 bytes, so a single-byte read never reports nothing.
            do {
                read = read(one, 0, 1);
            } while (read == 0);
            // Masking turns the signed byte into 0 to 255, so a data byte of -1 can't be mistaken
            // for the -1 that marks the end.
            return read < 0 ? -1 : one[0] & 0xFF;
        }
    }
}
