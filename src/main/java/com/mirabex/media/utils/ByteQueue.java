package com.mirabex.media.utils;

import java.io.IOException;

/**
 * ByteQueue abstraction of byte queue
 * 
 */
public class ByteQueue {
    /**
     * byte array
     */
    private byte[] buffer;
    
    /**
     * Default buffer size
     */
    private final static int SIZE = 8192;
    
    /**
     * Variable that contains last write offset
     */
    private int writePos;
    
    /**
     * Variable that contains last read offset
     */
    private int readPos;
    
    /**
     * Saved read pos
     */
    private int savedReadPos;
    
    /**
     * Getter for bytes available to read
     */
    public synchronized int available() {
    	return getElementCount();
    }


	/**
     * Constructs byte queue with given size
     *
     */
    public ByteQueue(int size) {
        super();
        if (size < 1)
            throw new IllegalArgumentException();
        buffer = new byte[size];
        // Both positions at -1 mean empty. Otherwise the data runs from readPos to writePos
        // inclusive and may wrap past the array end.
        writePos = -1;
        readPos = -1;
        savedReadPos = -1;
    }

    /**
     * Construct byte queue with default size
     *
     */
    public ByteQueue() {
        this(SIZE);

    }

    /**
     * Write whole array of bytes to buffer
     * 
     * @throws IOException
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Compute bytes inside buffer
     */
    public int getElementCount() {
        // Wrapped example: length 8, readPos 6, writePos 1 gives (8-6)+1+1 = 4 bytes (indices 6,
        // 7, 0, 1).
        if (readPos == -1) {
            return 0;
        } else if (writePos >= readPos) {
            return writePos - readPos + 1;
        } else {
            return (buffer.length - readPos) + writePos + 1;
        }
    }

    /**
     * Write a byte to queue
     *
     * @return 1 - if successful or 0 if buffer is full
     */
	private int writeToBuffer(byte b) {
        if (buffer.length - getElementCount() > 0) {
            if (writePos == -1) {
                writePos = 0;
                readPos = 0;
                // The first byte into an empty queue starts both positions at 0 and drops any
                // saved position.
                savedReadPos = -1;
            } else if (writePos == buffer.length - 1) {
                writePos = 0;
            } else {
                writePos += 1;
            }
            buffer[writePos] = b;
            // New data may overwrite the bytes a saved position would replay, so it is rechecked
            // after every write.
            validateSavedReadPos();
            return 1;
        }
        return 0;
    }

    /**
     * Read a byte from queue
     *
     * @return read byte or -1 if no data
     */
	private int readFromBuffer() {
        int count = getElementCount();
        if (count > 0) {
            int oldpos = readPos;

            // Reading the last byte returns the queue to the empty state and drops the saved
            // position.
            if (count == 1) {
                writePos = -1;
                readPos = -1;
                savedReadPos = -1;
            } else {
                if (readPos == buffer.length - 1) {
                    readPos = 0;
                } else {
                    readPos += 1;
                }
            }
            // Masking returns 128..255 for high bytes, keeping -1 distinct for "no data".
            return buffer[oldpos] & 0xFF;
        }
        return -1;
    }

    /**
     * Write bytes from b to buffer.
     *
     * @param b Source byte array
     * @param src Source offset
     * @param len Length of bytes to write.
     * @return Number of bytes which are written to buffer 
     *
     * should never throw IOException
     */
	synchronized public int write(byte[] b, int src, int len) {
        // Writes only what fits and returns that count; it never blocks and returns 0 when the
        // queue is full.
        int availableWriting = buffer.length - getElementCount();
        if (availableWriting == 0 || len <= 0) {
            return 0;
        }
        int toWriteCount = Math.min(availableWriting, len);

        // writePos first moves to the first free slot, because it otherwise points at the last
        // written byte.
        if (writePos == -1) {
            writePos = 0;
            readPos = 0;
            savedReadPos = -1;
        } else if (writePos == buffer.length - 1) {
            writePos = 0;
        } else {
            writePos += 1;
        }

        // The copy is split at the array end. E.g. length 8, writePos 6, 5 bytes: 2 go to 6..7, 3
        // go to 0..2, and writePos ends at 2.
        int firstPartLen = Math.min(buffer.length - writePos, toWriteCount);

        System.arraycopy(b, src, buffer, writePos, firstPartLen);
        writePos += firstPartLen - 1;

        if (firstPartLen < toWriteCount) {
            System.arraycopy(b, src + firstPartLen, buffer, 0, toWriteCount - firstPartLen);
            writePos = (toWriteCount - firstPartLen) - 1;
        }

        validateSavedReadPos();
        return toWriteCount;
    }

    /**
     * Wrapper method for write to buffer
     *
     * @return 1 - if successful or 0 if buffer is full
     * @throws IOException
     */
    synchronized public int write(int b) throws IOException {
        return writeToBuffer((byte) b);
    }

    /**
     * Wrapper method for read from buffer
     *
     * @return read byte or -1 if no data
     * @throws IOException
     */
    synchronized public int read() throws IOException {
        return readFromBuffer();
    }

    /**
     * Clear buffer
     */
    synchronized public void clear() {
        writePos = -1;
        readPos = -1;
        savedReadPos = -1;
    }

    /**
     * Return buffer size
     */
    public int getSize() {
        return buffer.length;
    }

    /**
     * Reading from buffer.
     *
     * @param b Target byte array
     * @param off Offset to target byte array
     * @param len Length of bytes to write to target.
     * @return Length of bytes which are written to target or -1 if queue is empty 
     */
	synchronized public int read(byte[] b, int off, int len) {

        int elementCount = getElementCount();
        if (elementCount == 0) {
            return -1;
        }

        // Copies at most len bytes; a len of 0 returns 0 and leaves the queue unchanged.
        int afterReadElementCount = Math.min(elementCount, len);

        // system array copy not work in circular buffer
        // we must copy bytes to fragments
        int firstPartLen = Math.min(afterReadElementCount, buffer.length - readPos);

        System.arraycopy(buffer, readPos, b, off, firstPartLen);
        // This may equal buffer.length; it is wrapped to 0 below.
        readPos += firstPartLen;

        if (firstPartLen < afterReadElementCount) {
            System.arraycopy(buffer, 0, b, off + firstPartLen, afterReadElementCount - firstPartLen);
            readPos = afterReadElementCount - firstPartLen;
        }

        if (readPos == buffer.length) {
            readPos = 0;
        }

        // Draining everything resets to empty, so the next write starts at index 0 and the saved
        // position is lost.
        if (afterReadElementCount == elementCount) {
            writePos = -1;
            readPos = -1;
            savedReadPos = -1;
        }

        return afterReadElementCount;
    }

    /**
     * Wrapper method for read byte array from byte queue
     *
     * @param b Target byte array
     * @return Length of bytes which are written to target or -1 if queue is empty 
     * @throws IOException
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Method for skipping byte in read from buffer
     *
     * @param n count of bytes to skip
     * @return count of bytes were successfull skipped
     * @throws IOException if any happens
     */
    public long skip(long n) throws IOException {
        long skipped = 0;
        // Only counts smaller than the capacity are skipped; larger ones skip nothing. On an empty
        // queue this returns -1 from read.
        if (n > 0 && n < buffer.length) {
            byte[] skip = new byte[(int) n];
            skipped = read(skip);
        }
        return skipped;
    }
    
    
    /**
     * Validate saved read position.
     * Can make invalide saveReadPos (assign -1)
     */
    private void validateSavedReadPos() {
        // A saved position stays valid only while the bytes from it up to readPos are not
        // overwritten. E.g. length 8, saved 5, readPos 7, writePos 2 keeps it; writes that move
        // writePos to 5 drop it.
        if(savedReadPos<0){
            return; // no saved pos
        }
        
        if(readPos==-1 || writePos==-1){
            savedReadPos = -1; // read or write was cleared
            return;
        }
        
        
        if(writePos>=readPos){
            // saved position lies inside the unread data range
            if(readPos<savedReadPos && savedReadPos<=writePos){
                savedReadPos = -1;
            }
        }else{
            // -- <begin> > write* > <read> > <end> > <begin> > save(+) > <read>
            // -- write* > <read> > save(+) > <end>
            // -- <read> > save(+) > <end> > <begin> > write*
            // -- <begin> > <read> > save(+) > write*
            
            if(savedReadPos>writePos && readPos>=savedReadPos){
                // -- <begin> > write* > <read> > <end> > <begin> > save(+) > <read>
                // -- <read> > save(++) > <end> > <begin> > write*
            }else{
                savedReadPos = -1; 
            }
            
        }
                
    }
    
    /**
     * On an empty queue this saves -1, so restoreReadPos then returns false.
     */
    public void saveReadPos() {
        savedReadPos = readPos;
    }

    /**
     * Return true if read pos was restored
     */
    public boolean restoreReadPos(){
        if(savedReadPos<0){
            return false;
        }else{
            // Only readPos moves, so the replayed bytes count as unread again. The saved position
            // stays set, allowing repeated restores.
            readPos = savedReadPos;
            return true;
        }
    }
}
