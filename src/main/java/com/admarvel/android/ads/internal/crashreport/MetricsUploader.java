/*
 * Posts one report string to the URL as a gzip-compressed JSON body and returns the HTTP status
 * code; I/O errors propagate to the caller.
 */
package com.admarvel.android.ads.internal.crashreport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

class MetricsUploader {
    URL url;

    public MetricsUploader(URL url) {
        this.url = url;
    }

    public int send(String report) throws IOException {
        DataOutputStream stream = null;
        HttpURLConnection connection = null;
        GZIPOutputStream zipStream = null;
        boolean streamClosed = false;

        try  {
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            zipStream = new GZIPOutputStream(connection.getOutputStream());
            stream = new DataOutputStream(zipStream);
            // writeBytes keeps only the low eight bits of each char.
            stream.writeBytes(report);
            // Closing the data stream also closes the gzip stream, which writes the gzip trailer,
            // so the body is complete before getResponseCode sends the request and waits for the
            // reply.
            stream.close();
            streamClosed = true;
            final int code = connection.getResponseCode();
            return code;
        } finally {
            // Releases the streams and the connection whether the post succeeded or threw.
            if(stream != null && !streamClosed)
                stream.close();
            if(zipStream != null)
                zipStream.close();
            if(connection != null)
                connection.disconnect();
        }
    }
}
