/*
 * Decouples a slow or bursty source from its reader. A background ConnectionThread copies the
 * wrapped stream in read_chunk pieces into a bounded ByteQueue, and the read methods drain that
 * queue. The two sides coordinate through lock: the writer waits on it when the queue is full, and
 * readers notify it whenever the queue drops below half full. Array reads poll until startBuffer
 * bytes have arrived, then apply pause and restart thresholds, and they pass straight through once
 * the download has ended. Limits come from a settings map validated in the constructor, and start
 * must be called before data flows.
 */
package com.mirabex.media;

import com.mirabex.media.listeners.ProgressiveErrorListener;
import com.mirabex.media.listeners.ProgressiveStreamListener;
import com.mirabex.media.utils.ByteQueue;
import com.mirabex.media.utils.MediaSettings;
import com.axhive.logging.LogFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>ProgressiveStream reads the wrapped stream on a background thread into a bounded queue.</p>
 */
public class ProgressiveStream extends FilterInputStream {
    /**
     * An array read stops handing out data when no more than this many bytes are queued and no
     * more than its request, and it then waits for restartBytes.
     */
    private int pauseBytes = 32000;
    /**
     * Once paused, an array read resumes only when more than this many bytes are queued.
     */
    private int restartBytes = 64000;
    /**
     * Bytes that must be read from the source before any array read returns data.
     */
    private int startBuffer = 96000;
    /**
     * Capacity of the ByteQueue.
     */
    private int totalBuffer = 400000;
    /**
     * Monitor shared between the writer thread, which waits on it when the queue is full, and the
     * readers and close, which notify it to wake the writer.
     */
    private Object lock = new Object();
    private volatile boolean _stop = false;
    private ProgressiveErrorListener errorListener;
    /**
     * Size of the writer's chunk buffer, which is the most bytes pulled from the source by one
     * read call.
     */
    private int read_chunk = 256;
    private volatile boolean bufferingComplete = false;
    private boolean bufferStateChangeNotification = false;
    /**
     * Minimum growth of totalRead between two buffer-state notifications.
     */
    private long bufferStateChangeNotificationStep = 4096;
    /**
     * Holds the value of totalRead at the last notification.
     */
    private volatile long previousStateOfBuffer = 0;
    private volatile long totalRead;
    private ByteQueue queue;
    private ConnectionThread thread;
    private volatile boolean downloadComplete;
    private List<ProgressiveStreamListener> listeners;
    private boolean throwErrorListenerSynchronically = false;

    /**
     * Only init runs here, so every limit keeps its field default.
     */
    protected ProgressiveStream(InputStream in) {
        super(in);
        init();
    }

    /**
     * Each setting is applied only when present and inside its range. The checks run in this order
     * because the start-buffer limit depends on totalBuffer and the read-chunk limit depends on
     * startBuffer.
     */
    public ProgressiveStream(InputStream in, HashMap<String, Integer> params) {
        super(in);
        listeners = new ArrayList<ProgressiveStreamListener>();

        if (params.containsKey(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION)) {
            // notification about buffering queue length
            bufferStateChangeNotification = 1 == params.get(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION);
        }
        if (params.containsKey(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION_STEP)) {
            // offset between new notification about buffer state change and prev notification
            bufferStateChangeNotificationStep = params.get(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION_STEP);
        }

        // total buffer size
        if (params.containsKey(MediaSettings.SETTING_TOTAL_BUFFER)) {
            int settingTotalBuffer = params.get(MediaSettings.SETTING_TOTAL_BUFFER);
            if (settingTotalBuffer > 0 && settingTotalBuffer < 2000000) {
                totalBuffer = settingTotalBuffer;
            }
        }
        // we buffer as much at the start of connection
        if (params.containsKey(MediaSettings.SETTING_START_BUFFER)) {
            int settingStartBuffer = params.get(MediaSettings.SETTING_START_BUFFER);
            if (settingStartBuffer > 0 && settingStartBuffer < totalBuffer) {
                startBuffer = settingStartBuffer;
            }
        }
        // we try to read as this much as we can every iteration
        if (params.containsKey(MediaSettings.SETTING_READ_CHUNK)) {
            int settingReadChunk = params.get(MediaSettings.SETTING_READ_CHUNK);
            if (settingReadChunk > 0 && settingReadChunk < startBuffer) {
                read_chunk = settingReadChunk;
            }
        }
        // when buffer less than some value we should pause
        if (params.containsKey(MediaSettings.SETTING_PAUSE_WHEN_LESS)) {
            int settingPauseBytes = params.get(MediaSettings.SETTING_PAUSE_WHEN_LESS);
            if (settingPauseBytes > 0 && settingPauseBytes < totalBuffer) {
                pauseBytes = settingPauseBytes;
            }
        }
        // then buffer more than some value - we should restart play
        if (params.containsKey(MediaSettings.SETTING_RESTART_WHEN_MORE)) {
            int settingRestartBytes = params.get(MediaSettings.SETTING_RESTART_WHEN_MORE);
            if (settingRestartBytes > 0 && settingRestartBytes < totalBuffer) {
                restartBytes = settingRestartBytes;
            }
        }
        // restart threshold must be reachable within the total buffer
        if (restartBytes >= totalBuffer) {
            // Defaults can exceed a smaller configured capacity, so they are pulled back to half
            // of it. Example: a total buffer of 50000 leaves restartBytes at 64000 and startBuffer
            // at 96000, both too large, so both become 25000. pauseBytes keeps 32000 because it is
            // not clamped here.
            restartBytes = totalBuffer / 2;
        }
        if (startBuffer >= totalBuffer) {
            startBuffer = totalBuffer / 2;
        }
        init();
    }

    /**
     * Set the ErrorListener, which will be invoked if reading
     * the underlying stream fails while the download is running.
     */
    public void setErrorListener(ProgressiveErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Add a new Progressive Stream listener.
     *
     * @param listener a progressive stream listener
     */
    public void addListener(ProgressiveStreamListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(ProgressiveStreamListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Notifies every non-null listener with the two values the writer passes, startBuffer and the
     * running totalRead; it is called from the writer thread.
     */
    private void fireListener(long s, long e) {
        Iterator<ProgressiveStreamListener> it = listeners.iterator();

        while (it.hasNext()) {
            ProgressiveStreamListener listener = it.next();
            if (listener != null) {
                listener.bufferStateChanged(this, s, e);
            }
        }
    }

    private void fireErrorListener(Exception e) {
        if (errorListener != null) {
            errorListener.error(e);
        }
    }

    /**
     * Creates the queue at totalBuffer capacity and the writer thread bound to it; the thread does
     * not run until start.
     */
    private void init() {
        queue = new ByteQueue(totalBuffer);

        thread = new ConnectionThread(queue);
    }

    /**
     * Stops the writer in order: it clears running, sets _stop, closes the wrapped stream, then
     * notifies lock so a writer waiting on a full queue wakes, sees that running is false and
     * exits. An exception thrown by the closed source is not reported, because the error listener
     * fires only while running.
     */
    public void close() throws IOException {
        LogFactory.get().i(getClass(), "Closing");
        thread.setRunning(false);
        _stop = true;
        super.close();

        synchronized (lock) {
            lock.notify();
        }

        queue = null;

        thread = null;
        LogFactory.get().i(getClass(), "Closed");
    }

    public int read() throws IOException {
        // Single-byte reads skip the buffering and pause logic; they only wake the writer once the
        // queue is less than half full.
        if (queue.available() < (queue.getSize() / 2)) {
            synchronized (lock) {
                lock.notify();
            }
        }

        return queue.read();

    }

    public int read(byte[] b, int off, int len) throws IOException {
        // Loops until data may be handed out, or until close sets _stop, in which case it returns
        // -1. paused is local to this call, so the pause/restart hysteresis lasts only within one
        // call. Example with the defaults and len 4096: with 40000 bytes queued the read returns
        // at once, and with 10000 queued it still reads because that exceeds len. With 3000 queued
        // the call pauses and sleeps in 100 ms steps until more than 64000 bytes are queued.
        boolean paused = false;

        if (queue != null) {
            LogFactory.get().i(getClass(), "Available bytes " + queue.getElementCount() + " before read");
        }
        try {
            while (!_stop) {
                int available = queue.available();
                if (available < (queue.getSize() / 2)) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                // After the writer finishes, reads drain whatever remains without waiting.
                if (downloadComplete) {
                    return queue.read(b, off, len);
                } else {
                    if (bufferingComplete) {
                        // all buffering high-water mark traversed
                        // can read normally
                        if (paused && available > restartBytes) {
                            return queue.read(b, off, len);
                            // wait more data until pause stops
                        } else if (!paused && available > pauseBytes) {
                            return queue.read(b, off, len);
                            // wait more data until pause stops
                        } else if (!paused && available > len) {
                            return queue.read(b, off, len);
                        } else if (!paused) {
                            // The pause takes effect on the next pass, which sleeps until the
                            // restart threshold is passed.
                            paused = true;
                        } else {
                            // An interrupted sleep is printed, and the loop carries on.
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                System.err.println(e.getMessage());
                            }
                        }
                    } else {
                        // not buffered
                        try {
                            // Polls every 100 ms until more than startBuffer bytes have been read
                            // from the source.
                            Thread.sleep(100);
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                        }
                    }
                }
            }
            return -1;
        } finally {
            if (queue != null) {
                LogFactory.get().i(getClass(), "Available bytes " + queue.getElementCount() + " after read");
            }
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int available() throws IOException {
        return queue.available();
    }

    public long skip(long n) throws IOException {
        return queue.skip(n);
    }

    /**
     * Start downloading and queueing.
     */
    public void start() {
        // Starts the writer. A Java Thread can be started only once, so this belongs once per
        // stream.
        thread.start();
    }

    /**
     * Writer side: reads the wrapped stream into buf and pushes it into the queue, carrying any
     * part the queue did not accept over to the next pass.
     */
    private class ConnectionThread extends Thread {
        private boolean running = true;
        /**
         * Bytes the queue accepted on the last write.
         */
        private int written = 0;
        /**
         * Bytes of the current chunk already queued; while this is non-zero, no new data is read
         * from the source.
         */
        private int offset = 0;
        private ByteQueue queue;

        public ConnectionThread(ByteQueue queue) {
            super("progressiveStream");
            this.queue = queue;
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public void run() {
            try {
                byte[] buf = new byte[read_chunk];
                int count = 0;

                while (isRunning()) {
                    // A new chunk is read only after the previous one is fully queued, and end of
                    // stream leaves the loop.
                    if (offset == 0) {
                        count = in.read(buf);

                        if (-1 == count) {
                            break;
                        }
                        totalRead += count;

                        if (bufferStateChangeNotification) {
                            // A notification fires each time totalRead has grown by the step since
                            // the last one; a totalRead below the mark only resets the mark.
                            // Example: with a step of 4096, reaching 4100 fires and moves the mark
                            // to 4100, and the next notification needs 8196.
                            if (totalRead < previousStateOfBuffer) {
                                previousStateOfBuffer = totalRead;
                            } else if (previousStateOfBuffer + bufferStateChangeNotificationStep <= totalRead) {
                                fireListener(startBuffer, totalRead);
                                previousStateOfBuffer = totalRead;
                            }
                        }

                    }

                    written = queue.write(buf, offset, count - offset);

                    // On a partial write, the thread records where the unqueued tail starts and
                    // waits for a reader to free space. Example: a 256-byte chunk of which 100
                    // bytes fit sets offset to 100, and the next pass writes the remaining 156
                    // bytes from buf[100]. The wait has no timeout, so it relies on a reader or
                    // close notifying lock.
                    if (written < (count - offset)) {
                        offset += written;

                        // queue is full, wait until the reader frees space
                        synchronized (lock) {
                            lock.wait();
                        }
                    } else {
                        offset = 0;
                    }

                    // bufferingComplete counts bytes read from the source rather than bytes still
                    // queued, and it never reverts once set.
                    if (!bufferingComplete && totalRead > startBuffer) {
                        bufferingComplete = true;
                    }
                    Thread.yield();
                }
            } catch (final Exception e) {
                // Errors are reported only while the thread is still running, so failures caused
                // by close stay silent. The listener runs inline or on its own thread depending on
                // throwErrorListenerSynchronically.
                if (isRunning()) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            fireErrorListener(e);
                        }
                    };
                    if (throwErrorListenerSynchronically) {
                        runnable.run();
                    } else {
                        new Thread(runnable, "progressiveStream.errorListener").start();
                    }
                }
            }
            // Reached on end of stream, on stop or after an error; it lets pending array reads
            // drain the queue without waiting.
            downloadComplete = true;
            queue = null;
        }
    }
}
