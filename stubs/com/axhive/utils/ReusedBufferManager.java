/* Stand-in for the axhive utils library's ReusedBufferManager (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

import android.util.SparseArray;

/** Keeps byte buffers by id so that repeated decoder runs reuse them instead of allocating. */
public class ReusedBufferManager {
    private static final ReusedBufferManager instance = new ReusedBufferManager();

    private final SparseArray<ReusedBuffer> buffers = new SparseArray<ReusedBuffer>();

    public static ReusedBufferManager get() {
        return instance;
    }

    /** The buffer kept under {@code id}; made, or made anew when it is smaller than {@code size}
     *  (or, with {@code exactSize}, of another size). */
    public synchronized ReusedBuffer getOrCreateOrUpdateBuffer(int id, int size, boolean exactSize) {
        ReusedBuffer buffer = buffers.get(id);
        if (buffer == null || buffer.buffer.length < size || (exactSize && buffer.buffer.length != size)) {
            buffer = new ReusedBuffer(new byte[size]);
            buffers.put(id, buffer);
        }
        return buffer;
    }

    public static class ReusedBuffer {
        private final byte[] buffer;

        ReusedBuffer(byte[] buffer) {
            this.buffer = buffer;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }
}
