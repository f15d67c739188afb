/*
 * Tests stored tracking requests. A stored URL is sent when TrackingManager's work runs, and it is
 * removed only once the server answers 200. Runs close together send nothing. Starting the app
 * with a served video-provider config schedules that job. The first test uses a local HTTP server;
 * the second uses a prepared host whose server records what reaches it.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.host.StationHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    @SuppressWarnings("deprecation")
    public void storedRequestIsSentAndRemovedOnceTheServerTookIt() throws Exception {
        final List<String> bodies = new ArrayList<String>();
        // An array, so the anonymous handler reads the status the test sets between runs. It
        // starts at 500 so the first send fails.
        final int[] status = {500};
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    body.write(b);
                }
                // The handler runs on the server's own thread while the test reads the list.
                synchronized (bodies) {
                    bodies.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
                }
                // A response length of -1 sends no body.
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
            // The request reached the server, but the 500 answer left it stored.
            assertEquals(1, bodies.size());
            assertEquals(1, store.getWorkItems().size());

            // Clearing the default shared preferences lets this second run send even though it
            // comes right after the first. The third run below, without clearing, sends nothing.
            PreferenceManager.getDefaultSharedPreferences(service).edit().clear().commit();
            status[0] = 200;
            service.onHandleWork(new Intent());
            assertEquals(2, bodies.size());
            assertTrue(bodies.get(1).startsWith("POST {"));
            // "POST " is five characters, so the JSON body starts at index 5.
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
    /**
     * A fresh folder for each test; the second test uses it as the host's root.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void appStartSchedulesTheJobForStoredRequests() throws Exception {
        StationHost host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        try {
            // An ad config served to the app, naming one video provider with an api key.
            host.write("ads.json", "{\"ad\": [{\"type\": \"video\", \"providers\": [{\"provider\": \"chocolate\", \"params\": {\"api_key\": \"k1\"}}]}]}");
            Context app = RuntimeEnvironment.getApplication();
            TrackingStore store = TrackingStore.getInstance(app);
            while (!store.getWorkItems().isEmpty()) {
                store.removeCompletedWork();
            }
            // The host's base URL ends in /station, as the path the host receives shows.
            store.addRequest("auction-1", host.server.getBaseUrl() + "/track-nofill");
            ActivityController<MainActivity> main = host.startMain(30000);
            // Chocolate.init (the served chocolate video provider) schedules TrackingManager's job
            List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
            assertEquals(1, jobs.size());
            assertEquals(TrackingManager.class.getName(), jobs.get(0).getService().getClassName());
            // which the system runs
            Robolectric.buildService(TrackingManager.class).create().get().onHandleWork(new Intent());
            // The stored request was posted to the host, and the store is empty afterwards.
            assertTrue(host.received().contains("POST /station/track-nofill"));
            assertTrue(store.getWorkItems().isEmpty());
            main.pause().stop().destroy();
        } finally {
            host.stop();
        }
    }
}
