/*
 * Static helpers that write and read short, int and long values at an offset in a byte array, in
 * ByteBuffer's default big-endian order. They also handle a length-prefixed block: storeByteArray
 * writes a 4-byte length followed by the bytes, and loadByteArrayTo reads that length back, copies
 * that many bytes out and returns the length.
 */
package com.mirabex.media.utils;

import java.nio.ByteBuffer;

public final class BitConverter {

	
	public static void shortToBytes(short value, byte[] buff, int off){
		ByteBuffer bb = ByteBuffer.wrap(buff, off, 2);
		bb.putShort(value);
	}

	public static void intToBytes(int value, byte[] buff, int off) {
		ByteBuffer bb = ByteBuffer.wrap(buff, off, 4);
		bb.putInt(value);
	}

	public static void longToBytes(long value, byte[] buff, int off) {
		ByteBuffer bb = ByteBuffer.wrap(buff, off, 8);
		bb.putLong(value);
	}

	public static void storeByteArray(byte[] value, int offInVal, int len, byte[] buff, int off){
		// The target needs len + 4 bytes from off; otherwise wrap throws
		// IndexOutOfBoundsException.
		ByteBuffer bb = ByteBuffer.wrap(buff, off, len + 4);
		bb.putInt(len);
		bb.put(value, offInVal, len);
	}

	public static short bytesToShort(byte[] buff, int off){
		ByteBuffer bb = ByteBuffer.wrap(buff, off, 2);
		return bb.getShort();
	}

	public static int bytesToInt(byte[] buff, int off){
		ByteBuffer bb = ByteBuffer.wrap(buff, off, 4);
		return bb.getInt();
	}

	public static long bytesToLong(byte[] buff, int off){
		ByteBuffer bb = ByteBuffer.wrap(buff, off, 8);
		return bb.getLong();
	}

	public static int loadByteArrayTo(byte[] buff, int off, byte[] toArr, int offInToArr){
		// The view runs to the end of buff, so a stored length larger than the bytes left there
		// makes get throw BufferUnderflowException.
		ByteBuffer bb = ByteBuffer.wrap(buff, off, buff.length-off);
		int length = bb.getInt();
		bb.get(toArr, offInToArr, length);
		return length;
		
	}

}
