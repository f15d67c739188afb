/*
 * Connects to a URL over HTTP with Icy metadata requested, following 301 and 302 redirects by
 * hand. It records the icy-metaint header as the metadata offset (0 when absent) along with the
 * content type, and keeps the response InputStream for reads. tryCreateStream keeps retrying until
 * it succeeds or the failures since the last success reach maxErrors, padding each failed attempt
 * to at least two seconds. When the tester service enables saving, reads go through an
 * AudioSaverStream that wraps the network stream. A null stream field is the cleared state that
 * NetworkReconectingStream checks to decide whether to reconnect.
 */
package com.mirabex.media.utils;

import android.content.Context;

import com.mirabex.media.AudioSaverStream;
import com.axhive.logging.LogFactory;
import com.axhive.utils.TesterServiceAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Class to connect to signal network by URL and read bytes.
 * 
 */
public class NetworkStreamProvider implements ReconnectingStreamProvider{
	
	private static final boolean SET_TK5_USER_AGENT = false;
	private static final boolean SET_EMPTY_USER_AGENT = false;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Minimum length in milliseconds of a failed connection attempt before the next retry starts.
	 */
	private static final int RECONNECTION_TIMEOUT = 2000;
	private static final boolean DEBUG = false;
	

	private String contentType;
	private int metaDataOffset;
	private String url;
	private InputStream stream = null; // ConnectedStream
	private int maxErrors;
	/**
	 * Failures since the last successful connection; it is reset only on success, so it also
	 * carries across calls.
	 */
	private int nowErrors;
	/**
	 * Counts every successful connection, including the first one.
	 */
	private int reconnections;
	private Object contentTypeLocker = new Object();
	private Context context;
	private boolean saveStream;
	private AudioSaverStream saverStream = null;

	
	
	public NetworkStreamProvider(String url, int maxErrors, Context context){
		this.url = url;
		this.maxErrors = maxErrors;
		this.context = context;
		metaDataOffset = 0;
		nowErrors = 0;
		reconnections = 0;
	}
	
	/**
	 * Try to create connection stream. Do several retrys: and return false if fail.
	 * @return true if success or false if can't
	 */
	public boolean tryCreateStream(){
		boolean written = true;
		boolean finished = false;


		while(!finished){
			long startedTime = Calendar.getInstance().getTimeInMillis();
			try {
				LogFactory.get().i(NetworkStreamProvider.class, "before opening stream");
				// This static setting turns off automatic redirects for all HttpURLConnection use
				// in the process. The loop below then sees the 301 or 302 status and resolves
				// Location itself.
				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection con = null;
				boolean redirect = false;
				String realUrl = url;
				do{
					URL systemURL = new URL(realUrl);
					URLConnection connection = systemURL.openConnection();
					connection.addRequestProperty("Icy-MetaData", "1");
		            connection.setConnectTimeout(CONNECTION_TIMEOUT);
		            connection.setReadTimeout(CONNECTION_TIMEOUT);
		            connection.connect();
		            // A URL that does not open an HTTP connection fails this cast, and the failure
		            // is counted like any other connection error.
		            con = (HttpURLConnection)connection;
		            redirect = isRedirect(con);
		            			            
		            if(redirect){
		            	String location = con.getHeaderField("Location");
		            	LogFactory.get().i(NetworkStreamProvider.class, "redirected from "+realUrl+" to "+location);
		            	// Location is resolved against the current URL, so relative redirect
		            	// targets work.
		            	realUrl = new URL(systemURL, location).toString();
		            }
				}while(redirect);
		         
				Map<String, List<String>> headers = con.getHeaderFields();
				int metadataOffset = 0;

				if (headers != null) {
		            if (headers.containsKey("icy-metaint")) {
		                // Headers are sent via HTTP
		                metadataOffset= Integer.parseInt(headers.get("icy-metaint").get(0));
		            }
		        }
		        
		        setMetaDataOffset(metadataOffset);
		        	           			
				String contentType = con.getContentType();
				
				// A missing content type is stored as "UnknownContentType", so getContentType
				// returns null only before the first success.
				setContentType(contentType==null?"UnknownContentType":contentType);
				
				stream = con.getInputStream();				
				finished = true;
				written = true;
				nowErrors = 0;
				reconnections += 1;
				LogFactory
						.get()
						.i(NetworkStreamProvider.class, "Connected to" +
								" stream success. Metadata offset : " + metaDataOffset +
								", Content type : " + this.contentType +
								", url :" + url);
				
				// The save flag is re-read on each connect; any earlier saver is closed before a
				// new one wraps the fresh stream.
				saveStream = TesterServiceAccessor.get().isSaveStreamEnabled();
				if (saveStream) {
					if (saverStream != null) {
						saverStream.close();
					}
					saverStream = new AudioSaverStream(stream, context, url, getMetaDataOffset());
				}
				
			} catch (Exception e) {	
				LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url="+url, e);
				stream = null;
				nowErrors += 1;
				// Example: with maxErrors 3 and no earlier failures, the first two failures are
				// followed by waits and the third returns false.
				if(nowErrors>=maxErrors){
					LogFactory.get().i(NetworkStreamProvider.class, "too many errors");
					finished = true;
					written = false;
				}else{
					LogFactory.get().i(NetworkStreamProvider.class, "reconnecting");
					long endTime = Calendar.getInstance().getTimeInMillis();
					
					final long ms = endTime - startedTime;
					// Example: if an attempt fails after 500 ms, the thread sleeps 1500 ms before
					// retrying.
					if (ms < RECONNECTION_TIMEOUT) {
						try {
							Thread.sleep(RECONNECTION_TIMEOUT - ms);
						} catch (InterruptedException e1) {
							LogFactory.get().e(NetworkReconectingStream.class, "Interrupted while reconnecting", e1);
							// Being interrupted during the wait stops the retries and reports
							// failure.
							written = false;
							break;
						}
					}
				}
			}
		
		}
		
		return written;
	}	
	
	private static boolean isRedirect(HttpURLConnection con) throws IOException
	{
		int responseCode = con.getResponseCode();
		return responseCode == 301 || responseCode == 302;
	}

	public synchronized int read(byte[] b, int off, int len) throws Exception{
		// With saving on, bytes pass through the saver so it sees every byte handed to the reader.
		return (saveStream)?saverStream.read(b, off, len):stream.read(b, off, len);
	}

	/**
	 * The stream field is left set here; callers use clearStream afterwards to enter the cleared
	 * state.
	 */
	public synchronized void closeStream() throws IOException{
		if (saveStream && saverStream != null) {
			saverStream.close();
			saverStream = null;
		}
		if (stream != null) {
			stream.close();
		}
	}
	
	public void clearStream() {
		stream = null;
	}
	
	public boolean isStreamClear(){
		return stream == null;
	}
	
	public int getMetaDataOffset() {
		return metaDataOffset;
	}

	private void setMetaDataOffset(int metaDataOffset) {
		this.metaDataOffset = metaDataOffset;
	}

	public int getReconnectionsCount() {
		return reconnections;
	}

	@Override
	public String getContentType()  {
		// contentType is set on the connecting thread and read elsewhere, so both sides use this
		// lock.
		synchronized(contentTypeLocker){
			return contentType;
		}
	}

	public void setContentType(String contentType) {
		synchronized(contentTypeLocker){
			this.contentType = contentType;
		}
	}

		
}
