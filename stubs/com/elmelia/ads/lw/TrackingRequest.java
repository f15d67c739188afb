/* Stand-in for the LVDO/Chocolate ad SDK's TrackingRequest (missing from the first commit): posts
   TrackingManager's JSON payload to a tracking URL (the URLs come from the ad configuration). */
package com.elmelia.ads.lw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class TrackingRequest {

    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;

    TrackingRequest(String url) {
        this.url = url;
    }

    /** Never throws: a request that could not be sent answers status -1. */
    TrackingResponse send(String payload) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = payload.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new TrackingResponse(statusCode, read(in));
        } catch (IOException e) {
            return new TrackingResponse(-1, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static final class TrackingResponse {
        final int statusCode;
        final String body;

        TrackingResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        @Override
        public String toString() {
            return "TrackingResponse(" + statusCode + ", " + body + ")";
        }
    }
}
