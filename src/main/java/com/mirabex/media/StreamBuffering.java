/*
 * Wraps another packet input stream with a background worker thread that pulls chunks into a
 * bounded ByteQueue while callers read from that queue. Two semaphores coordinate them:
 * semaphoreWrite lets the worker fetch the next chunk, and semaphoreRead lets a reader continue
 * once enough data has arrived or the stream has ended or failed. Positions count data bytes plus
 * one slot for each recorded non-data packet, so packets such as reconnect markers come back in
 * order between the data. The worker starts in the constructor when autostart is set, or lazily on
 * the first read or content type request; once closed it cannot be restarted.
 */
package com.mirabex.media;

import android.util.Pair;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.ByteQueue;
import com.mirabex.media.utils.OneReleaseSemaphore;
import com.mirabex.media.utils.StreamBufferingListener;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.axhive.logging.LogFactory;

import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that buffers a BasePacketInputStream by means of a background download thread.
 */
public class StreamBuffering implements BasePacketInputStream {

    private static final boolean SEMAPHORE_LOGS = false;

    /**
     * Length of chunk, so the worker asks the input for at most 4096 bytes per read.
     */
    private static final int BUFFER_SIZE = 0x1000;
    /**
     * When the queue holds this many bytes or fewer and the stream is still live, a reader keeps
     * the read permit instead of passing it on, so the next read blocks until a refill.
     */
    private static final int SUPER_MIN_BUFFER_SIZE = 2048;
    /**
     * Minimum gap in milliseconds between attempts to restart the worker after a read error.
     */
    private static final int TRY_RECONNECT_TIMEOUT = 10000;

    /**
     * Bytes written since start or since the last forced refill; compared with minSizeForRead to
     * release readers and to compute the buffering percentage.
     */
    private int totalDownloadedBytes = 0;
    private StreamBufferingListener bufferingListener;
    private byte[] chunk = new byte[BUFFER_SIZE];

    /**
     * A reader wakes the worker when the queued byte count drops below this value.
     */
    private int downloadResumeSize;
    private int minSizeForRead;
    private int maxSize;

    private BasePacketInputStream input;

    private boolean readComplete = false;

    private boolean readError = false;

    /**
     * True while a worker's loop is running; set false on every exit path and after a caught
     * error.
     */
    private AtomicBoolean threadInWork = new AtomicBoolean(false);


    public void setBufferingListener(StreamBufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    public StreamBuffering(BasePacketInputStream input, int maxSize,
                           int downloadResumeSize, int minSizeForRead, boolean autostart) {
        super();
        this.input = input;
        this.maxSize = maxSize;

        LogFactory.get().i(StreamBuffering.class, "maxSize=" + maxSize);
        LogFactory.get().i(StreamBuffering.class, "downloadResumeSize=" + downloadResumeSize);
        LogFactory.get().i(StreamBuffering.class, "minSizeForRead=" + minSizeForRead);
        
        // semaphoreWrite starts with one permit so the worker fetches at once; semaphoreRead
        // starts with none so readers wait for the first data, the end of the stream or an error.
        semaphoreWrite = new OneReleaseSemaphore(1);
        semaphoreRead = new OneReleaseSemaphore(0);

        buffer = new ByteQueue(maxSize);

        this.downloadResumeSize = downloadResumeSize;
        this.minSizeForRead = minSizeForRead;

        readPosition = 0;
        writePosition = 0;
        
        if (autostart) {
            LogFactory.get().i(StreamBuffering.class, "autostart thread");
            startThread();
        }

        // Zero lets the first error recovery in read happen immediately.
        dropErrorTimeout = 0;
    }

    private String getBufferInfo() {
        int avl = buffer.available();
        // For example, avl 2048 with maxSize 8192 gives 25.0%.
        return " avl=" + (avl) + " [" + ((float)avl / (float)maxSize * 100.0f) + "%]";
    }

    public boolean isThreadInWork() {
        return threadInWork.get();
    }

    @Override
    public ReadResult read(byte[] b, int offset, int length) {

        // Uses the same lock as startThread and stopThread, so the null check and the lazy start
        // happen atomically.
        synchronized (this) {
        if (thread == null) {
            LogFactory.get().i(StreamBuffering.class, "threead is not started. Trying to start it");
            if (!startThread()) {
                LogFactory.get().i(StreamBuffering.class, "threead is not started because it already closed");
                // startThread refuses only after close, so the caller gets end of stream with size
                // -1.
                return new ReadResult(new EndOfStreamPacketType(), -1);
            }
            LogFactory.get().i(StreamBuffering.class, "threead is started #2");
        }
        }

        PacketType type = null;

        try {

            StreamPlayer.isDebug();
            // Blocks until the worker or a previous reader passes on the read permit.
            semaphoreRead.acquire();
            StreamPlayer.isDebug();

            // The buffer lock guards the queue, tree and positions that the worker also changes.
            synchronized (buffer) {

                // A packet recorded at exactly this position is returned before any data and uses
                // up one position slot.
                if (tree.containsKey(readPosition)) {
                    ReadResult result = new ReadResult(tree.get(readPosition), 0);
                    // While writing is paused the entry is kept, so a restorePosition rewind
                    // returns the packet again.
                    if (!isWritingPaused()) {
                        tree.remove(readPosition);
                    }
                    readPosition++;

                    if (buffer.available() > SUPER_MIN_BUFFER_SIZE || isReadComplete() || isReadError()) {
                        semaphoreRead.release();
                    } else {
                        // Forces a refill by lowering the counter. For example, minSizeForRead
                        // 65536 gives max(16384, 8192) = 16384 and a counter of 49152, so the
                        // worker must write more than 16384 further bytes before it releases
                        // readers.
                        int resumeSize = Math.max(minSizeForRead / 4, BUFFER_SIZE * 2);
                        totalDownloadedBytes = minSizeForRead - resumeSize;
                        if (StreamPlayer.isDebug()) {
                            LogFactory.get().i(StreamBuffering.class, "force to refill (1) " + resumeSize);
                        }
                    }

                    if (StreamPlayer.isDebug()) {
                        LogFactory.get().i(StreamBuffering.class, "read: packet=" + result.first.getClass().getSimpleName() + ", size=" + result.second + getBufferInfo());
                    }

                    return result;
                }

                // Data is read only up to the next recorded packet, so a read never crosses one;
                // with no packet ahead the limit is Long.MAX_VALUE.
                SortedMap<Long, PacketType> tail = tree.tailMap(readPosition);
                Long nextRecPos = null;
                if (tail != null && !tail.isEmpty()) {
                    nextRecPos = tail.firstKey();
                }
                if (nextRecPos == null) {
                    nextRecPos = Long.valueOf(Long.MAX_VALUE);
                }

                // For example, readPosition 1000 with the next packet at 1500 allows at most 500
                // bytes, which is then capped by length and by the queued bytes.
                long readSizeLong = nextRecPos - readPosition;

                int readSize = (int) Math.min(readSizeLong, Integer.MAX_VALUE);
                readSize = Math.min(readSize, length);
                readSize = Math.min(readSize, buffer.available());

                ReadResult result = null;
                // With nothing readable and the stream finished, an error takes precedence over
                // end of stream; otherwise a data result is returned even when readSize is 0.
                if (readSize == 0 && (isReadComplete() || isReadError())) {
                    if (isReadError()) {
                        if (StreamPlayer.isDebug()) {
                            LogFactory.get().i(StreamBuffering.class, "read: Read error" + getBufferInfo());
                        }
                        type = new FatalPacketType();
                        result = new ReadResult(type, 0);

                    } else {
                        if (StreamPlayer.isDebug()) {
                            LogFactory.get().i(StreamBuffering.class, "read: End of stream" + getBufferInfo());
                        }
                        type = new EndOfStreamPacketType();
                        result = new ReadResult(type, 0);
                    }

                } else {

                    type = new DataPacketType();

                    if (StreamPlayer.isDebug()) {
                        LogFactory.get().i(StreamBuffering.class, "trying to read " + readSize);
                    }
                    result = new ReadResult(type, buffer.read(b, offset, readSize));
                    if (StreamPlayer.isDebug()) {
                        LogFactory.get().i(StreamBuffering.class, "read " + result.getReadBytes());
                    }
                    readPosition += readSize;

                    if (buffer.available() > SUPER_MIN_BUFFER_SIZE || isReadComplete() || isReadError()) {
                        StreamPlayer.isDebug();
                        semaphoreRead.release();
                        StreamPlayer.isDebug();
                    } else {
                        int resumeSize = Math.max(minSizeForRead / 4, BUFFER_SIZE * 2);
                        totalDownloadedBytes = minSizeForRead - resumeSize;
                        if (StreamPlayer.isDebug()) {
                            LogFactory.get().i(StreamBuffering.class, "force to refill (2) " + resumeSize);
                        }
                    }

                    // While writing is not paused, the reader restarts the worker once the queued
                    // bytes fall below downloadResumeSize.
                    if (buffer.available() < downloadResumeSize && !isWritingPaused()) {
                        semaphoreWrite.release();
                    }

                    if (StreamPlayer.isDebug()) {
                        LogFactory.get().i(StreamBuffering.class, "read: data, size=" + result.getReadBytes() + getBufferInfo());
                    }

                    // If an error was recorded but more than minSizeForRead bytes are still
                    // queued, the flag is cleared and a new worker is started, at most once per
                    // TRY_RECONNECT_TIMEOUT window.
                    if (isReadError() && buffer.available() > minSizeForRead) {
                        if (Calendar.getInstance().getTimeInMillis() > dropErrorTimeout) {
                            dropErrorTimeout = Calendar.getInstance().getTimeInMillis() + TRY_RECONNECT_TIMEOUT;
                            setReadError(false);
                            startThread();
                        }
                    }
                }
                return result;
            } // end synchronized (buffer) {

        } catch (InterruptedException e) {
            if (StreamPlayer.isDebug()) {
                LogFactory.get().i(StreamBuffering.class, "read: interrupted" + getBufferInfo());
            }
            // An interrupt while waiting for the read permit is reported as end of stream with
            // size 0.
            return new ReadResult(new EndOfStreamPacketType(), 0);
        }
    }

    /**
     * Sets threadStopped permanently, so every later startThread call returns false.
     */
    private synchronized void stopThread() {
        threadStopped = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Returns false once stopped; otherwise it creates and starts a new worker on each call,
     * replacing the stored thread reference.
     */
    public synchronized boolean startThread() {
        if (threadStopped)
            return false;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Update cycle
                threadInWork.set(true);
                LogFactory.get().i(StreamBuffering.class, "- Start work thread -");

                while (!Thread.interrupted()) {
                    try {

                        // Wait for releasing or interruption
                        semaphoreWrite.acquire();

                        int bytesToRead;
                        synchronized (buffer) {
                            // Asks for no more than the chunk length and the free room. For
                            // example, size 8192 with 6000 elements stored gives min(4096, 2192) =
                            // 2192.
                            bytesToRead = Math.min(chunk.length, buffer.getSize() - buffer.getElementCount());
                        }

                        Pair<PacketType, Integer> remoteInput = null;

                        try {
                            // Exceptions from the input are logged and leave remoteInput null,
                            // which is then handled as end of stream.
                            remoteInput = input.read(chunk, 0, bytesToRead);
                        } catch (Throwable t) {
                            LogFactory.get().w(StreamBuffering.class, "can't read from stream", t);
                        }

                        // Marks the stream complete and releases a reader so it can observe the
                        // end, then the worker exits.
                        if (remoteInput == null || remoteInput.first.getClass() == PacketType.EndOfStream) {
                            setReadComplete(true);
                            LogFactory.get().i(StreamBuffering.class, "update: end of stream." + getBufferInfo());
                            StreamPlayer.isDebug();
                            semaphoreRead.release();
                            StreamPlayer.isDebug();
                            threadInWork.set(false);
                            return;
                        } else
                            if (remoteInput.first.getClass() == PacketType.Fatal) {
                                setReadError(true);
                                LogFactory.get().i(StreamBuffering.class, "update: fatal error." + getBufferInfo());
                                StreamPlayer.isDebug();
                                semaphoreRead.release();
                                StreamPlayer.isDebug();
                                threadInWork.set(false);
                                return;
                            } else
                                if (remoteInput.first.getClass() == PacketType.Data) {
                                    // writePosition advances by the count the input reported,
                                    // before the bytes are queued.
                                    writePosition += remoteInput.second;
                                    int readCount = -1;
                                    synchronized (buffer) {
                                        readCount = buffer.write(chunk, 0, remoteInput.second);

                                        totalDownloadedBytes += readCount;
                                        // For example, 32768 of 65536 gives 0.5, reported as 50;
                                        // updates stop once the ratio passes 1.1.
                                        float percents = (float) totalDownloadedBytes / (float) minSizeForRead;

                                        if (bufferingListener != null && percents <= 1.1) {
                                            bufferingListener.onBuffering((int) (percents * 100));
                                        }

                                        // Readers are released only after more than minSizeForRead
                                        // bytes have arrived since the last reset.
                                        if (totalDownloadedBytes > minSizeForRead && readCount > 0) {
                                            StreamPlayer.isDebug();
                                            semaphoreRead.release();
                                            StreamPlayer.isDebug();
                                        }

                                        // The worker re-arms itself while the queue still has free
                                        // room, without waiting for a reader.
                                        if ((buffer.getSize() - buffer.available()) > 0) {
                                            semaphoreWrite.release();
                                        }
                                    }
                                    if (StreamPlayer.isDebug()) {
                                        LogFactory.get().i(StreamBuffering.class, "update: data, size=" + readCount + 
                                        		" total=" + totalDownloadedBytes + getBufferInfo());
                                    }
                                } else
                                    if (remoteInput.first.getClass() == PacketType.Reconnected) {
                                        LogFactory.get().i(StreamBuffering.class, "update: reconnected " + getBufferInfo());
                                        int elemCount = 0;
                                        synchronized (buffer) {
                                            // The reconnect packet takes one position slot at the
                                            // current write point, so the reader returns it at
                                            // exactly that place between data bytes.
                                            tree.put(writePosition, remoteInput.first);
                                            ++writePosition;
                                            elemCount = buffer.getSize() - buffer.available();
                                        }
                                        if (elemCount > 0) {
                                            semaphoreWrite.release();
                                        }
                                    }
                                    else {
                                        // Any other packet type is treated as a fatal error that
                                        // ends the worker.
                                        setReadError(true);
                                        LogFactory.get().e(StreamBuffering.class, "update: unsupported type of packet=" + remoteInput.first.getClass().getSimpleName()
                                                + " value=" + remoteInput.first.toString() + getBufferInfo());
                                        StreamPlayer.isDebug();
                                        semaphoreRead.release();
                                        StreamPlayer.isDebug();
                                        threadInWork.set(false);
                                        return;
                                    }

                        Thread.yield();

                    } catch (InterruptedException ie) {
                        LogFactory.get().i(StreamBuffering.class, "update: interrupted." + getBufferInfo());
                        threadInWork.set(false);
                        return;
                    } catch (Throwable e) {
                        threadInWork.set(false);
                        LogFactory.get().e(StreamBuffering.class, "update: Error", e);
                    }
                } //while (!Thread.interrupted())
                threadInWork.set(false);
            }
        });

        thread.start();
        return true;
    }

    private Thread thread = null;

    private Object readErrorSynchObject = new Object();

    private void setReadError(final boolean readError) {
        synchronized (readErrorSynchObject) {
            this.readError = readError;
        }
    }

    private Object readCompleteSynchObject = new Object();

    private void setReadComplete(final boolean complete) {
        synchronized (readCompleteSynchObject) {
            this.readComplete = complete;
        }
    }

    public boolean isReadComplete(){
        synchronized (readCompleteSynchObject) {
            return this.readComplete;
        }
    }

    public boolean isReadError() {
        synchronized (readErrorSynchObject) {
            return this.readError;
        }
    }

    @Override
    public void close() throws Exception {
        stopThread();
        semaphoreRead.release();
        semaphoreWrite.release();
        input.close();
    }

    @Override
    public String getContentType() throws InterruptedException {
        synchronized (this) {
            if (thread == null) {
                startThread();
            }
        }
        String contentType = input.getContentType();
        while (contentType == null) {
            if (!isReadError() && !isReadComplete()) {
                Thread.sleep(500);
                contentType = input.getContentType();
            } else {
                contentType = "ReadErrorContentType";
                break;
            }
        }
        return contentType;
    }

    private OneReleaseSemaphore semaphoreWrite;
    private OneReleaseSemaphore semaphoreRead;
    private boolean threadStopped = false;
    private boolean writingPaused = false;

    private ByteQueue buffer;

    /**
     * Both count data bytes plus one slot per recorded packet, so they are comparable with the
     * keys of tree.
     */
    private long readPosition;
    private long writePosition;

    private long dropErrorTimeout;

    /**
     * -1 means no position has been saved yet.
     */
    private long savedReadPosition = -1;
    @Override
    public void savePosition() {
        buffer.saveReadPos();
        savedReadPosition = readPosition;
    }

    @Override
    public void restorePosition() {
        // readPosition is rolled back only when the queue restored its own read pointer and a
        // position was saved earlier.
        if (buffer.restoreReadPos()) {
            if (savedReadPosition >= 0) {
                readPosition = savedReadPosition;
            }
        }
    }

    @Override
    public void pauseWriting(boolean pause) {
        // While paused, the reader neither wakes the worker nor removes consumed packets from
        // tree.
        writingPaused = pause;
    }

    @Override
    public boolean canSaveRestorePosition() {
        return true;
    }

    private boolean isWritingPaused() {
        return writingPaused;
    }

    /**
     * Non-data packets keyed by stream position; accessed under the buffer lock.
     */
    TreeMap<Long, PacketType> tree = new TreeMap<Long, PacketType>();
}
