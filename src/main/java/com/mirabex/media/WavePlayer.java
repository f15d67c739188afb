/*
 * Plays queued blocks of PCM samples through an AudioTrack facade taken from a pool, using a
 * bounded producer/consumer queue and two worker threads. process() is the producer: it blocks on
 * poolSemaphore once pollSize items are waiting, then appends the item and releases semaphore. The
 * "Wawe Player" thread takes one item at a time, publishes it in currentPlaying, releases
 * audioTrackSemaphore and waits on playSemaphore, while the "play track thread" writes that item
 * to the facade in chunks and releases playSemaphore when it finishes or hits a write error. A
 * timeout or error makes the first thread replace the facade and restart the writing thread, and
 * onPlayed runs after each item is written.
 */
package com.mirabex.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.axhive.logging.LogFactory;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WavePlayer {
    private final static boolean DEBUG_MODE = false;
    /**
     * May be null; when set, it is called on the "Wawe Player" thread once per item, after the
     * whole item has been written.
     */
    private StreamPlayer.OnSamplesItemPlayed onPlayed;

    /**
     * Starts true and turns false only at the end of the constructor, so process() drops items
     * until both threads exist; set back to true by stop() or when the "Wawe Player" thread exits.
     */
    private volatile boolean stopped = true;
    /**
     * Held by both process() and stop(), so an item is never appended after stop() has begun
     * shutting down.
     */
    private Object stopLockObject = new Object();

    /**
     * Set by the play track thread when a write returns a negative code; read and cleared by the
     * "Wawe Player" thread after playSemaphore is acquired.
     */
    private volatile boolean audioTrackHasError = false;

    private Thread thread;
    private Thread audioTrackThread;

    private LinkedList<StreamPlayer.SamplesPoolItem> samplesToPlay;
    /**
     * Hand-off slot between the two threads, guarded by currentPlayingLock; the play track thread
     * reads it once per audioTrackSemaphore permit.
     */
    private StreamPlayer.SamplesPoolItem currentPlaying;
    private Object currentPlayingLock = new Object();

    // Signals that samples were added to the list
    private Semaphore semaphore;

    // Released by the play track thread after the current item is written to AudioTrack
    private Semaphore playSemaphore;

    // Lets the play track thread write the current item
    private Semaphore audioTrackSemaphore;

    // Limits the number of queued items
    private Semaphore poolSemaphore;

    private AudioTrackPool.AudioTrackFacade audioTrackFacade;
    private AudioTrackPool audioTrackPool;

    /**
     * Sample rate and channel count are kept so that each replacement facade from the pool can be
     * initialised the same way.
     */
    private int sampleRate;
    private int channelsCount;
    private Context context;

    public WavePlayer(AudioTrackPool audioTrackPool, int pollSize, int sampleRate, int channelsCount, StreamPlayer.OnSamplesItemPlayed onPlayed, Context context) {
        stopLockObject = new Object();
        semaphore = new Semaphore(0);
        audioTrackSemaphore = new Semaphore(0);
        playSemaphore = new Semaphore(0);
        // One permit per free queue slot: with pollSize 4, a fifth process() call blocks until the
        // worker takes an item off the list.
        poolSemaphore = new Semaphore(pollSize);

        this.audioTrackPool = audioTrackPool;
        this.sampleRate = sampleRate;
        this.channelsCount = channelsCount;
        this.audioTrackFacade = audioTrackPool.getFacade();
        this.context = context;
        initAudioTrackFacade();
        // The first facade is started here; the writing thread only calls write() on it.
        audioTrackFacade.play();
        this.onPlayed = onPlayed;

        samplesToPlay = new LinkedList<StreamPlayer.SamplesPoolItem>();
        // The threads start before stopped is cleared, so any item accepted by process() already
        // has a consumer.
        startThread();
        startPlayTrackThread();
        stopped = false;
    }

    private void initAudioTrackFacade() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // generateAudioSessionId() exists only from API 21; older versions pass 0 as the session
        // id.
        if (Build.VERSION.SDK_INT >= 21) {
            audioTrackFacade.init(sampleRate, channelsCount, am.generateAudioSessionId());
        } else {
            audioTrackFacade.init(sampleRate, channelsCount, 0);
        }
    }

    // Push decoded data into buffer
    private void startThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        // process() releases one permit per appended item, so this loop waits
                        // until at least one item is in the list.
                        while (samplesToPlay.isEmpty()) {
                            try {
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        // Thread.interrupted() clears the flag, so an interrupt that arrived while
                        // waiting is acted on here rather than lost.
                        if (Thread.interrupted()) {
                            LogFactory.get().i(WavePlayer.class, "Player interrupted (1)");
                            break;
                        }

                        // Counts resets for this item only; it restarts at zero for each new item.
                        int count = 0;

                        StreamPlayer.SamplesPoolItem poolItem = null;
                        synchronized (samplesToPlay) {
                            poolItem = samplesToPlay.poll();
                            // The queue slot is returned as soon as the item leaves the list, so
                            // the producer can queue the next item while this one plays.
                            poolSemaphore.release();
                        }

                        boolean done = false;
                        // Each pass hands the same item to the writing thread again, so an item
                        // interrupted by a reset is written from its start.
                        while (!done) {
                            synchronized (currentPlayingLock) {
                                currentPlaying = poolItem;
                            }
                            audioTrackSemaphore.release();

                            try {
                                // Waits up to 10000 ms for the whole item; each timeout or error
                                // raises count, and the sixth failure for one item (count 6 > 5)
                                // stops the player instead of resetting a sixth time.
                                if (!playSemaphore.tryAcquire(MAX_WAIT_AUDIO_TRACK, TimeUnit.MILLISECONDS)) {
                                    if (++count > MAX_TRY_RESET_COUNT) {
                                        LogFactory.get().e(WavePlayer.class, "Too many attempts to reset AudioTrack, Stopping.");
                                        stop();
                                        return;
                                    }
                                    resetAudioTrack();
                                    continue;
                                }
                            } catch (InterruptedException e) {
                                LogFactory.get().i(WavePlayer.class, "Player interrupted (10)");
                                return;
                            }

                            // The writing thread releases playSemaphore even after a failed write,
                            // so an error is seen here without waiting for the timeout.
                            if (audioTrackHasError) {
                                if (++count > MAX_TRY_RESET_COUNT) {
                                    LogFactory.get().e(WavePlayer.class, "Too many attempts to reset AudioTrack, Stopping.");
                                    stop();
                                    return;
                                }
                                resetAudioTrack();
                                // Cleared after the reset so the retry of this item is judged only
                                // by its own write result.
                                audioTrackHasError = false;
                                continue;
                            }

                            done = true;
                        }
                        if (onPlayed != null) {
                            onPlayed.onPlayed(poolItem);
                        }

                        if (Thread.interrupted()) {
                            LogFactory.get().i(WavePlayer.class, "Player interrupted (2)");
                            return;
                        }
                    }
                } catch (Throwable th) {
                    LogFactory.get().e(WavePlayer.class, "Error while Play or Wait", th);
                } finally {
                    stopped = true;
                    LogFactory.get().i(WavePlayer.class, "Stoppig player");
                }
            }
        }, "Wawe Player");
        thread.start();
    }

    /**
     * Interrupts the current writing thread, releases the old facade, takes a new one from the
     * pool, initialises it with the stored rate and channels, and starts a fresh writing thread
     * that waits for the next audioTrackSemaphore permit.
     */
    private void resetAudioTrack() {
        audioTrackThread.interrupt();

        synchronized (audioTrackFacade) {
            if (audioTrackFacade != null) {
                audioTrackFacade.release();
            }
            audioTrackFacade = audioTrackPool.getFacade();
            initAudioTrackFacade();
        }

        startPlayTrackThread();
    }

    /**
     * Blocks the caller while pollSize items are queued; stopped is checked again under
     * stopLockObject because stop() may run while the caller is blocked, and in that case the
     * permit is handed back.
     */
    public void process(final StreamPlayer.SamplesPoolItem poolItem) {
        if (!stopped) {
            try {
                // Block too many samples to decoder
                poolSemaphore.acquire();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (stopLockObject) {
                if (!stopped) {
                    synchronized (samplesToPlay) {
                        samplesToPlay.addLast(poolItem);
                    }
                    semaphore.release();
                } else {
                    poolSemaphore.release();
                }
            }
        }
    }

    public void stop() {
        LogFactory.get().i(WavePlayer.class, "Stopping...");
        synchronized (stopLockObject) {
            if (!stopped) {
                stopped = true;
                // Wakes a producer that may be blocked in process(); it then sees stopped and
                // returns the permit.
                poolSemaphore.release();
                // Released under the facade's monitor so it cannot overlap a write() made by the
                // playing thread.
                synchronized (audioTrackFacade) {
                    audioTrackFacade.release();
                }
                if (!thread.isInterrupted()) {
                    // The interrupt wakes the "Wawe Player" thread out of its semaphore waits so
                    // it can exit.
                    thread.interrupt();
                } else {
                    LogFactory.get().i(WavePlayer.class, "Already interrupted");
                }
                if (!audioTrackThread.isInterrupted()) {
                    audioTrackThread.interrupt();
                }
            }
        }
    }

    // Get data from buffer, sending data to AudioTrack. Play feed buffer only after all data is sent
    private void startPlayTrackThread() {
        audioTrackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // Each permit asks for exactly one write of the item now in
                        // currentPlaying.
                        audioTrackSemaphore.acquire();
                    } catch (InterruptedException e) {
                        LogFactory.get().i(WavePlayer.class, "Audio track interrupted");
                        break;
                    }

                    StreamPlayer.SamplesPoolItem currentPlayingItem;
                    synchronized (currentPlayingLock) {
                        currentPlayingItem = currentPlaying;
                    }
                    // currentPlaying is null only before the first item is handed over; the permit
                    // is then used up without a write.
                    if (currentPlayingItem == null) {
                        continue;
                    }

                    int shortWriten = 0;
                    // Example: with filled 5000 and a limit of 2048, full writes go 2048, 2048,
                    // 904; a shorter return simply leaves more for the next pass, because
                    // shortWriten advances by res.
                    int maxSamplesToWrite = audioTrackFacade.getMaxSamplesToWrite();

                    do {
                        int samplesToWritePerOnce = currentPlayingItem.filled - shortWriten;
                        samplesToWritePerOnce = Math.min(samplesToWritePerOnce, maxSamplesToWrite);

                        if (Thread.interrupted()) {
                            LogFactory.get().i(WavePlayer.class, "Player interrupted (3)");
                            return;
                        }

                        int res = 0;
                        synchronized (audioTrackFacade) {
                            // After stop() the released facade is not written, and res stays 0.
                            if (!stopped) {
                                res = audioTrackFacade.write(currentPlayingItem.samples, shortWriten, samplesToWritePerOnce);
                            }
                        }

                        // A negative code ends this item early but still reaches
                        // playSemaphore.release(), which tells the waiting thread to check
                        // audioTrackHasError.
                        if (res < 0) {
                            LogFactory.get().e(WavePlayer.class, "Can't load samples. Return code " + res);
                            audioTrackHasError = true;
                            break;
                        }

                        if (Thread.interrupted()) {
                            LogFactory.get().i(WavePlayer.class, "Player interrupted (4)");
                            return;
                        }

                        shortWriten += res;
                        Thread.yield();
                    } while (shortWriten < currentPlayingItem.filled);

                    // Reached after the item is fully written or after a failed write.
                    playSemaphore.release();
                }
            }
        }, "play track thread");
        audioTrackThread.start();
    }

    /**
     * The number of facade resets allowed for one item; the next failure calls stop().
     */
    public static final int MAX_TRY_RESET_COUNT = 5;
    /**
     * Wait for one item to be written, in milliseconds, which is 10 seconds.
     */
    public static final int MAX_WAIT_AUDIO_TRACK = 10000;
}
