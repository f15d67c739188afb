/*
 * Defines the contract for a reconnectable byte source: tryCreateStream opens it, read pulls
 * bytes, closeStream and clearStream tear it down, and isStreamClear reports when no stream is
 * open. It also exposes the metadata offset, reconnection count and content type.
 */
package com.mirabex.media.utils;

/**
 * Stream Provider interface for reading from stream with reconnections ability.
 *
 */
public interface ReconnectingStreamProvider {

	public abstract boolean tryCreateStream();

	public abstract int read(byte[] b, int off, int len) throws Exception;

	public abstract void closeStream() throws Exception;

	public abstract void clearStream();

	public abstract boolean isStreamClear();

	public abstract int getMetaDataOffset();

	public abstract int getReconnectionsCount();

	public abstract String getContentType();

}
