/*
 * Throttles NetworkStreamProvider reads for testing. Each call picks a bytes-per-second cap:
 * normally 5000, but 20% of the time a random value between 256 and 512. It then returns at most
 * that many bytes and sleeps so the call takes about bytes/cap seconds. Bytes read from the
 * network beyond the cap stay in internalBuffer, with the used and filled marks. Later calls serve
 * those bytes before the network is read again. The whole read is synchronized on the instance, so
 * the buffer and marks are never touched by two readers at once.
 */
package com.mirabex.media.utils;

import android.content.Context;
import android.util.Log;

public class BadInternetSimulatorStreamProvider extends NetworkStreamProvider {

	public BadInternetSimulatorStreamProvider(String url, int maxErrors,
			Context context) {
		super(url, maxErrors, context);
	}

	private static int SLOWDOWN_PROBABILITY = 20;
	private static int SLOWDOWN_MAX_BYTES_PER_SECONDS = 512;
	private static int SLOWDOWN_MIN_BYTES_PER_SECONDS = 256;
	private static int MAX_BYTES_PER_SECONDS = 5000;

	private byte[] internalBuffer = null;

	private int used = 0;

	private int filled = 0;


	@Override
	public int read(byte[] buff, int off, int len) throws Exception {
		synchronized (this) {
			int currentMaximum = MAX_BYTES_PER_SECONDS;

			if(Math.random()*100.0 < SLOWDOWN_PROBABILITY){
				currentMaximum = 
						(int) ((double)SLOWDOWN_MIN_BYTES_PER_SECONDS + 
								Math.random() * (SLOWDOWN_MAX_BYTES_PER_SECONDS - SLOWDOWN_MIN_BYTES_PER_SECONDS));
			}

			int readed = 0;
			int delay = 0;
			if(internalBuffer==null){
				internalBuffer = new byte[len];

				long startedTime = System.currentTimeMillis();
				int streamReaded = super.read(internalBuffer, 0, len);
				long endTime = System.currentTimeMillis();

				// The network read may return more bytes than the cap allows, so only the first
				// toReturn bytes go to the caller now.
				int toReturn = Math.min(streamReaded, currentMaximum);


				long spentTime = endTime-startedTime;

				// Worked example: with a 5000 B/s cap and 2000 bytes returned, the delay is 400 ms
				// minus the time the network read already took.
				delay = (int) (1000 * (float)(toReturn)/currentMaximum);
				delay = delay - (int)spentTime; 
				System.arraycopy(internalBuffer, 0, buff, off, toReturn);
				// The leftover range from used to filled is served by later calls; otherwise the
				// buffer is dropped so the next call reads the network again.
				if(toReturn<streamReaded){
					used = toReturn;
					filled = streamReaded;
				}else{
					internalBuffer = null;
				}

				if(delay>0)
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						toReturn = 0;
					}

				Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(n) Speed = "+
						((1000*toReturn)/Math.max(Math.max(delay, 0)+spentTime, 1))+" delay = "+delay);
				return toReturn;
			}else{
				// The buffered path returns the smallest of remaining bytes, len and the cap, and
				// sleeps the full delay because no network time was spent.
				readed = Math.min(Math.min(filled - used, len), currentMaximum);
				delay =  (int) (1000 * (float)(readed)/currentMaximum); 
				System.arraycopy(internalBuffer, used, buff, off, readed);
				used += readed;
				if(used==filled){
					internalBuffer = null;
				}
				try {
					Thread.sleep(delay); // costilj
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					readed = 0;
				}
				Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(i) Speed = "+((1000*readed)/Math.max(delay, 1))+" delay = "+delay);
				return readed;
			}
		}
	}
}
