package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void trackingSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new Tracking("thirdQuartile", "http://127.0.0.1/q3", "00:00:15").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Tracking copy = Tracking.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(5, copy.getEventType());
        assertEquals("http://127.0.0.1/q3", copy.getUrl());
        assertEquals("00:00:15", copy.getOffset());
        assertEquals(-1, new Tracking("rewind", null, null).getEventType());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void storedRequestIsSentAndRemovedOnceTheServerTookIt() throws Exception {
        final List<String> bodies = new ArrayList<String>();
        final int[] status = {500};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    body.write(b);
                }
                synchronized (bodies) {
                    bodies.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
                }
                exchange.sendResponseHeaders(status[0], -1);
                exchange.close();
            }
        });
        server.start();
        try {
            TrackingManager service = Robolectric.buildService(TrackingManager.class).create().get();
            TrackingStore store = TrackingStore.getInstance(service);
            while (!store.getWorkItems().isEmpty()) {
                store.removeCompletedWork();
            }
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track?event=nofill";
            store.addRequest("auction-1", url);

            service.onHandleWork(new Intent());
            assertEquals(1, bodies.size());
            assertEquals(1, store.getWorkItems().size());

            PreferenceManager.getDefaultSharedPreferences(service).edit().clear().commit();
            status[0] = 200;
            service.onHandleWork(new Intent());
            assertEquals(2, bodies.size());
            assertTrue(bodies.get(1).startsWith("POST {"));
            assertEquals(service.getPackageName(),
                    new JSONObject(bodies.get(1).substring(5)).getString("app_package"));
            assertTrue(store.getWorkItems().isEmpty());

            // within 30 minutes of the last run nothing is sent
            store.addRequest("auction-2", url);
            service.onHandleWork(new Intent());
            assertEquals(2, bodies.size());
            assertEquals(1, store.getWorkItems().size());
        } finally {
            server.stop(0);
        }
    }
}
