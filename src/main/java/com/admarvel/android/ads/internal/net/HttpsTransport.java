/*
 * Sends a Request as a POST over HTTPS and returns the response body as text, working like
 * HttpTransport. The connection is cast to HttpsURLConnection, so a URL that is not https throws
 * ClassCastException, which is caught and turned into null. A 200 response is read in 8192-byte
 * chunks and joined, other statuses give "", and failures give null.
 */
package com.admarvel.android.ads.internal.net;

import android.util.Log;

import com.admarvel.android.ads.internal.logging.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class HttpsTransport implements Transport{

    public HttpsTransport(){}

    /**
     * Pairs a read buffer with the number of valid bytes in it.
     */
    private static class Chunk {
        public byte[] data = null;
        public int length = 0;
    }

    /**
    *
    * <Br>Posts the request and returns the response body as a string,
    * an empty string when there is no body or the status is not 200, or null on failure.
    */
   @Override
   public String execute(Request request){
       try
       {
           URL url = null;
           HttpsURLConnection conn = null;
           InputStream resStream = null;
           int respCode = -1;

           url = new URL(request.getUrl());

           // Fails for http URLs, since that connection type is not an HttpsURLConnection.
           conn = (HttpsURLConnection) url.openConnection();

           // arrange the request method type

           conn.setRequestMethod("POST");


           conn.setDoOutput(true);
           conn.setDoInput(true);
           conn.setUseCaches(false);

           // A null header map throws, and the exception handler turns that into null.
           for (String key : request.getHeaders().keySet()) {
               conn.setRequestProperty(key, request.getHeaders().get(key));
           }

           if ( request.getBody() != null ) {

               // The length is the byte count of the encoded body, which can exceed its character
               // count.
               conn.setRequestProperty( "Content-Length",
                       Integer.toString( request.getBody().getBytes().length ));
               OutputStream os = conn.getOutputStream();
               os.write(request.getBody().getBytes());
           }

           conn.setConnectTimeout( 2000 );
           conn.setReadTimeout( 10000 );

           respCode = conn.getResponseCode();
           int contentLength=conn.getContentLength();

           Logger.log("Connection Status Code: " + respCode, Logger.LogLevel.LEVEL_PRIVATE);
           Logger.log("Content Length: " + contentLength, Logger.LogLevel.LEVEL_PRIVATE);



           // Only status 200 leads to reading a body.
           if (respCode == HttpURLConnection.HTTP_OK)
           {
               resStream = (InputStream)conn.getContent();
               List<Chunk> dataChunks = new ArrayList<Chunk>();
               int chunkSize = 8192;
               int total = 0;
               // Seeded with chunkSize so the first read happens; the loop ends on -1.
               int count = chunkSize;

               while ( count != -1 ) {

                   // A fresh buffer each pass, since the earlier one is kept in its Chunk.
                   byte[] byte_array=new byte[chunkSize];
                   count=resStream.read(byte_array, 0, chunkSize);

                   if(count>0) {
                       Chunk chunk = new Chunk();
                       chunk.data = byte_array;
                       chunk.length = count;
                       total += count;
                       dataChunks.add(chunk);
                   }
               }
               resStream.close();
               if(total>0){
                   // Example: chunks of 8192 and 10 bytes give total 8202, copied at offsets 0 and
                   // 8192.
                   byte[] allBytes = new byte[total];
                   int nextIndex = 0;
                   for (int i=0 ; i < dataChunks.size(); i++) {
                       Chunk tempChunk = dataChunks.get(i);
                       System.arraycopy(tempChunk.data, 0, allBytes, nextIndex, tempChunk.length);
                       nextIndex += tempChunk.length;
                   }

                   return new String(allBytes);
               }
           }
           // Reached for non-200 statuses or an empty body.
           return "";
       }
       catch (Exception e) {
           Logger.log(Log.getStackTraceString(e), Logger.LogLevel.LEVEL_PRIVATE);
           // Null marks failure, as distinct from an empty response.
           return null;
       }

   }
}
