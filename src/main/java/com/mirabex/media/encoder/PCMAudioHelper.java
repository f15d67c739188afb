/*
 * Writes and reads canonical 44-byte-header WAV files of 16-bit samples. Header holds the RIFF
 * fields, and its load and save methods walk them in file order through SpecialInputStream and
 * SpecialOutputStream, which turn numbers into bytes in a chosen order. To write a file, call
 * startWriteToFile to put out a header with a zero data size, then writeSomeSamples to append
 * samples and count their bytes, then stopWriteToFile to close the file and patch the two size
 * fields in place. To read one, startReadFromFile loads the header and readSomeSamples returns
 * blocks of samples until the data ends. The header and path set by the last start call are shared
 * by the later calls.
 */
package com.mirabex.media.encoder;

import com.axhive.logging.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PCMAudioHelper {

    /**
     * Field order matches the byte layout on disk: 4+4+4+4+4+2+2+4+4+2+2+4+4 = 44 bytes, which
     * puts the RIFF size at offset 4 and the data size at offset 40.
     */
    public static class Header {
        public char[] chunkId = { 'R', 'I', 'F', 'F' }; // ChunkID
        /**
         * Derived from the data size, so it never goes out of step with it; for example, 2048 data
         * bytes give 2084.
         */
        public int getChunkSize() { return subchunk2Size + 36; } // ChunkSize = 36 + SubChunk2Size
        /**
         * Stores into subchunk2Size; in load, the data-size field read later overwrites this
         * value.
         */
        public void setChunkSize(int chunkSize) { this.subchunk2Size = chunkSize - 36; }
        public char[] format = { 'W', 'A', 'V', 'E' };
        public char[] subchunk1Id = { 'f', 'm', 't', ' ' };
        public int subchunk1Size = 16;
        public short audioFormat = 1; // 1=PCM
        public short numChannels;
        public int sampleRate;
        /**
         * Computed rather than stored; for example, 44100 Hz, 1 channel and 16 bits give 88200
         * bytes per second.
         */
        public int getByteRate() { return sampleRate * numChannels * bitsPerSample / 8; } // ByteRate = SampleRate * NumChannels * BitsPerSample / 8.
        /**
         * The value read from a file is discarded, and getByteRate recomputes it from rate,
         * channels and bit depth.
         */
        public void setByteRate(int byteRate) {}
        public short getBlockAlign() { return (short)(numChannels * bitsPerSample / 8); } // BlockAlign = NumChannels * BitsPerSample / 8
        public void setBlockAlign(short blockAlign) {}
        public short bitsPerSample;
        public char[] subchunk2Id = { 'd', 'a', 't', 'a' };
        public int subchunk2Size = 0;

        public Header() {}

        /**
         * Reads exactly 44 bytes in field order; a file that ends earlier raises
         * EndOfPCMFIleException partway through, leaving some fields updated.
         */
        public void load(SpecialInputStream s) throws IOException, EndOfPCMFIleException {
            chunkId[0] = (char) s.readByte();
            chunkId[1] = (char) s.readByte();
            chunkId[2] = (char) s.readByte();
            chunkId[3] = (char) s.readByte();
            // The RIFF size only matters until subchunk2Size is read at the end of load.
            setChunkSize(s.readInt());
            format[0] = (char) s.readByte();
            format[1] = (char) s.readByte();
            format[2] = (char) s.readByte();
            format[3] = (char) s.readByte();
            subchunk1Id[0] = (char) s.readByte();
            subchunk1Id[1] = (char) s.readByte();
            subchunk1Id[2] = (char) s.readByte();
            subchunk1Id[3] = (char) s.readByte();
            subchunk1Size = s.readInt();
            audioFormat = s.readShort();
            numChannels = s.readShort();
            sampleRate = s.readInt();
            // The stored byte rate and block align are read so that the stream stays aligned, and
            // then dropped.
            setByteRate(s.readInt());
            setBlockAlign(s.readShort());
            bitsPerSample = s.readShort();
            subchunk2Id[0] = (char) s.readByte();
            subchunk2Id[1] = (char) s.readByte();
            subchunk2Id[2] = (char) s.readByte();
            subchunk2Id[3] = (char) s.readByte();
            // After this read the stream sits at the first sample byte.
            subchunk2Size = s.readInt();
        }

        /**
         * Writes the same 44-byte layout as load, with the RIFF size, byte rate and block align
         * derived from the other fields.
         */
        public void save(SpecialOutputStream s) throws IOException {
            s.writeByte((byte) chunkId[0]);
            s.writeByte((byte) chunkId[1]);
            s.writeByte((byte) chunkId[2]);
            s.writeByte((byte) chunkId[3]);
            s.writeInt(getChunkSize());
            s.writeByte((byte) format[0]);
            s.writeByte((byte) format[1]);
            s.writeByte((byte) format[2]);
            s.writeByte((byte) format[3]);
            s.writeByte((byte) subchunk1Id[0]);
            s.writeByte((byte) subchunk1Id[1]);
            s.writeByte((byte) subchunk1Id[2]);
            s.writeByte((byte) subchunk1Id[3]);
            s.writeInt(subchunk1Size);
            s.writeShort(audioFormat);
            s.writeShort(numChannels);
            s.writeInt(sampleRate);
            s.writeInt(getByteRate());
            s.writeShort(getBlockAlign());
            s.writeShort(bitsPerSample);
            s.writeByte((byte) subchunk2Id[0]);
            s.writeByte((byte) subchunk2Id[1]);
            s.writeByte((byte) subchunk2Id[2]);
            s.writeByte((byte) subchunk2Id[3]);
            s.writeInt(subchunk2Size);
        }
    }

    /**
     * Writes multi-byte numbers in the byte order given at construction, by way of small reusable
     * ByteBuffers.
     */
    public static class SpecialOutputStream extends FilterOutputStream {

        private ByteBuffer buffer2;
        private ByteBuffer buffer4;
        private ByteBuffer buffer8;

        public SpecialOutputStream(OutputStream outputStream, ByteOrder byteOrder) {
            super(outputStream);
            buffer2 = ByteBuffer.allocate(2).order(byteOrder);
            buffer4 = ByteBuffer.allocate(4).order(byteOrder);
            buffer8 = ByteBuffer.allocate(8).order(byteOrder);
        }

        /**
         * putShort fills positions 0 and 1, the whole backing array is written, and flip brings
         * the position back to 0 so the next put reuses the buffer.
         */
        public void writeShort(short s) throws IOException {
            buffer2.putShort(s);
            out.write(buffer2.array());
            // flip sets the limit to 2 and the position to 0; without it the next putShort would
            // overflow the buffer.
            buffer2.flip();
        }

        public void writeInt(int i) throws IOException {
            buffer4.putInt(i);
            out.write(buffer4.array());
            buffer4.flip();
        }

        public void writeLong(long l) throws IOException {
            buffer8.putLong(l);
            out.write(buffer8.array());
            buffer8.flip();
        }

        public void writeByte(byte b) throws IOException {
            out.write(b);
        }
    }

    /**
     * Reads numbers in the given byte order and turns any short read into EndOfPCMFIleException.
     */
    public static class SpecialInputStream extends FilterInputStream {

        private byte[] buffer1 = new byte[1];

        private ByteBuffer buffer2;
        private ByteBuffer buffer4;
        private ByteBuffer buffer8;

        public SpecialInputStream(InputStream inputStream, ByteOrder byteOrder) {
            super(inputStream);
            buffer2 = ByteBuffer.allocate(2).order(byteOrder);
            buffer4 = ByteBuffer.allocate(4).order(byteOrder);
            buffer8 = ByteBuffer.allocate(8).order(byteOrder);
        }

        /**
         * A single read call must deliver both bytes; fewer, including -1 at end of stream, is
         * treated as end of file.
         */
        public short readShort() throws IOException, EndOfPCMFIleException {
            int readed = in.read(buffer2.array());
            // A partial read consumes the bytes it got, so after the exception the stream is no
            // longer aligned to a sample.
            if (readed<2) throw new EndOfPCMFIleException();
            short result = buffer2.getShort();
            buffer2.flip();
            return result;
        }

        public int readInt() throws IOException, EndOfPCMFIleException {
            int readed = in.read(buffer4.array());
            if (readed<4) throw new EndOfPCMFIleException();
            int result = buffer4.getInt();
            buffer4.flip();
            return result;
        }

        public long readLong() throws IOException, EndOfPCMFIleException {
            int readed = in.read(buffer8.array());
            if (readed<8) throw new EndOfPCMFIleException();
            long result = buffer8.getLong();
            buffer8.flip();
            return result;
        }

        public byte readByte() throws IOException, EndOfPCMFIleException {
            int readed = in.read(buffer1);
            if (readed<1) throw new EndOfPCMFIleException();
            return buffer1[0];
        }

    }

    /**
     * A checked signal that fewer bytes were left than a field or sample needs, kept apart from
     * real I/O errors.
     */
    public static class EndOfPCMFIleException extends Exception {}

    /**
     * Replaced by each start call and kept after the stream is closed, so calculateDuration can
     * still use it.
     */
    private Header header;
    private String path;

    private SpecialOutputStream outputStream;
    private SpecialInputStream inputStream;

    public Header getHeader() {
        return header;
    }

    /**
     * Returns false if the file can't be opened or holds fewer than 44 header bytes; on success
     * the stream is left positioned at the sample data.
     */
    public boolean startReadFromFile(String path) {
        header = new Header();

        this.path = path;
        try {
            // Uses the platform's native byte order for both the header and the samples.
            inputStream = new SpecialInputStream(new BufferedInputStream(new FileInputStream(path)), ByteOrder.nativeOrder());
        } catch (FileNotFoundException e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to open file: " + path, e);
            return false;
        }

        boolean result = true;
        try {
            // On either failure the stream is closed here, so the caller only has to call
            // stopReadFromFile after a true result.
            header.load(inputStream);
        } catch (EndOfPCMFIleException e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail read header");
            result = false;
            try {
                inputStream.close();
            } catch (IOException ex) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to load header", ex);
            }
        } catch (IOException e) {
            result = false;
            try {
                inputStream.close();
            } catch (IOException ex) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to load header", ex);
            }
        }
        return result;
    }

    /**
     * requestSize is an end index, not a count: slots offset through requestSize-1 are filled. For
     * example, offset 0 and requestSize 4096 with 100 samples left return 100, and the next call
     * returns 0.
     */
    public int readSomeSamples(short[] buffer, int requestSize, int offset) {
        int lastIndex = offset;
        int result = -1;

        try {
            // One sample is read per iteration, so the whole block costs one read call per sample
            // on the buffered stream.
            while (lastIndex<requestSize) {
                try {
                    buffer[lastIndex] = inputStream.readShort();
                    lastIndex++;
                } catch (EndOfPCMFIleException e) {
                    // Reports only the samples read before the data ran out, which may be 0.
                    return lastIndex - offset;
                }
            }
            // Any other exception, for instance an I/O error or an index past the buffer end,
            // gives -1.
            result = requestSize - offset;
        } catch (Exception e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to save samples", e);
            result = -1;
        }
        return result;
    }

    /**
     * A failed close, or a stream that was never opened, is logged and returned as false.
     */
    public boolean stopReadFromFile() {
        boolean result;

        try {
            inputStream.close();
            result = true;
        } catch (Exception e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to close input file");
            result = false;
        }

        System.gc();
        return result;
    }

    /**
     * Writes a header right away with a data size of 0, so samples start at byte 44; the size
     * fields stay provisional until stopWriteToFile.
     */
    public boolean startWriteToFile(String path, int numChannels, int sampleRate, int bitsPerSample) {
        header = new Header();
        header.bitsPerSample = (short) bitsPerSample;
        header.numChannels = (short) numChannels;
        header.sampleRate = sampleRate;
        header.subchunk2Size = 0;

        this.path = path;
        try {
            outputStream = new SpecialOutputStream(new BufferedOutputStream(new FileOutputStream(path)), ByteOrder.nativeOrder());
        } catch (FileNotFoundException e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to open file: " + path, e);
            return false;
        }

        boolean result = true;
        try {
            // If writing the header fails, the stream is closed here and false is returned.
            header.save(outputStream);
        } catch (IOException e) {
            result = false;
            try {
                outputStream.close();
            } catch (IOException ex) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to save header", ex);
            }
        }
        return result;
    }

    /**
     * Each sample is written as two bytes in native order, and the result is true only if every
     * write and the flush succeed.
     */
    public boolean writeSomeSamples(short[] buffer, int size) {
        boolean result = false;

        try {
            for (int a=0; a<size; a++)
                outputStream.writeShort(buffer[a]);
            // The flush pushes each block through the BufferedOutputStream to the file as it
            // arrives.
            outputStream.flush();
            // Counts two bytes per sample, which assumes 16-bit data; for example, 1024 samples
            // add 2048 bytes, and the count is left unchanged if any write throws.
            header.subchunk2Size += size*2;
            result = true;
        } catch (Exception e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to save samples", e);
        }
        return result;
    }

    /**
     * Closes the stream first so that every buffered byte is on disk before the size fields are
     * rewritten in place.
     */
    public boolean stopWriteToFile() {
        boolean result;

        try {
            outputStream.close();
            result = true;
        } catch (Exception e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to close output file");
            result = false;
        }

        if (result) {
            try {
                // Opens the finished file again so the sizes can be patched without rewriting the
                // samples.
                RandomAccessFile fileWrite = new RandomAccessFile(path, "rw");
                fileWrite.seek(4);
                // RandomAccessFile.writeInt writes big-endian, so reversing the bytes stores the
                // value little-endian; for example, 2048 data bytes put 2084 at offset 4.
                fileWrite.writeInt(Integer.reverseBytes(header.getChunkSize()));
                fileWrite.seek(40);
                // Offset 40 is the data size field, the last 4 bytes of the 44-byte header.
                fileWrite.writeInt(Integer.reverseBytes(header.subchunk2Size));
                fileWrite.close();
            } catch (Exception e) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to update file");
                result = false;
            }
        }

        System.gc();
        return result;
    }

    /**
     * Gives milliseconds as data bytes divided by byte rate; for example, 88200 bytes at 88200
     * bytes per second give 1000. It returns -1 before any start call, and a zero byte rate turns
     * the float result into Integer.MAX_VALUE or 0.
     */
    public int calculateDuration() {
        if (header!=null)
            return (int) ((float) header.subchunk2Size / (float) header.getByteRate() * 1000f);
        else
            return -1;
    }
}
