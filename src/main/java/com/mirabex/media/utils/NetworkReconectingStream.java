/*
 * Adapts a ReconnectingStreamProvider to BasePacketInputStream by turning each read into a typed
 * packet: data with a byte count, end of stream, reconnected, or fatal. When no stream is open,
 * read connects instead of reading and returns a zero-length reconnected or fatal packet, so the
 * caller must call read again to get data. A read exception closes and clears the stream, then
 * reconnects right away. Saving and restoring position are not supported, and pauseWriting does
 * nothing.
 */
package com.mirabex.media.utils;

import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;

/**
 * Network Stream Interface for reading from streams
 * 
 */
public class NetworkReconectingStream implements BasePacketInputStream{
	public static final int PACKET_FATAL = 1;
	public static final int PACKET_RECONNECTED = 2;
	public static final int PACKET_DATA = 0;
	public static final int PACKET_END_OF_STREAM = 3;

	private ReconnectingStreamProvider netInterface;
	
	public NetworkReconectingStream(ReconnectingStreamProvider netInterface) {
		this.netInterface = netInterface;
	}

	@Override
	public ReadResult read(byte[] b, int off, int len) {
		ReadResult pt = null;

		if(netInterface.isStreamClear()){
			if(netInterface.tryCreateStream()){
				ReconnectedPacketType type = new ReconnectedPacketType();
				// The reconnected packet carries the new metadata offset and reconnection count,
				// so the reader can restart its metadata parsing.
				type.metaDataOffset = getMetaDataOffset();
				type.numberOfReconnections = netInterface.getReconnectionsCount();
				pt = new ReadResult(type, 0);
			}else{
				FatalPacketType type = new FatalPacketType();
				type.message = "Can`t create stream";
				pt = new ReadResult(type, 0);
			}
		}else{
			try{
				int i = netInterface.read(b, off, len);
				// A negative count from the provider, as from InputStream at its end, is reported
				// as end of stream rather than as data.
				if(i<0){
					pt = new ReadResult(new EndOfStreamPacketType(), 0);
				}else{
					pt = new ReadResult(new DataPacketType(), i);
				}
			}catch(Exception e){
				LogFactory.get().w(NetworkReconectingStream.class, "Can't read from stream",e);
				try {
					netInterface.closeStream();
				} catch (Exception e1) {
					LogFactory.get().w(NetworkReconectingStream.class, "Can't close stream",e1);
					e1.printStackTrace();
				}
				// Clearing puts the provider back in the no-stream state, so if reconnecting below
				// fails, a later read takes the connect branch again.
				netInterface.clearStream();
				if(netInterface.tryCreateStream()){
					ReconnectedPacketType type = new ReconnectedPacketType();
					type.metaDataOffset = getMetaDataOffset();
					pt = new ReadResult(type, 0);
				}else{
					FatalPacketType type = new FatalPacketType();
					type.message = "Can`t create stream";
					pt = new ReadResult(type, 0);
				}

			}
		}		

		return pt;
	}


	public int getMetaDataOffset() {
		return netInterface.getMetaDataOffset();
	}


	@Override
	public String getContentType() {
		return netInterface.getContentType();
	}

	@Override
	public void pauseWriting(boolean b) {			
	}

	@Override
	public void close() throws Exception {
		// Only an open stream is closed; in the cleared state there is nothing to close.
		if(!netInterface.isStreamClear()){
			netInterface.closeStream();
		}
	}

	@Override
	public boolean canSaveRestorePosition() {
		return false;
	}

	@Override
	public void savePosition() {
	}


	@Override
	public void restorePosition() {			
	}
	

}
