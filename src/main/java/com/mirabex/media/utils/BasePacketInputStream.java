package com.mirabex.media.utils;

import android.util.Pair;

import com.mirabex.media.utils.packets.PacketType;

public interface BasePacketInputStream {


	/**
	 * Pairs a packet type with a byte count; getReadBytes gives -1 when the count is null.
	 */
	class ReadResult extends Pair<PacketType, Integer>{
		public ReadResult(PacketType packetType, int length) {
			super(packetType, length);
		}

		public PacketType getPacketType() {
			return first;
		}

		public int getReadBytes() {
			return (second==null)?-1:second;
		}
	}
	/**
	 * Main method. Represents reading from stream.
	 * You can have different events based on network events and etc.
	 * You should check each value in ret on null.
	 */
	public ReadResult read(byte[] b, int off, int len);

	/**
	 * Callers check this first; savePosition and restorePosition may do nothing when it returns
	 * false.
	 */
	public boolean canSaveRestorePosition();
	public void savePosition();
	public void restorePosition();

	public void pauseWriting(boolean b);

	public void close() throws Exception;

	public String getContentType()throws InterruptedException;
}
