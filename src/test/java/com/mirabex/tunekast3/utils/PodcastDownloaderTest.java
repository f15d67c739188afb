/*
 * Runs PodcastDownloader, taken from the RoboGuice application injector, against a JDK HttpServer
 * on the loopback address. It checks the final status and error code for a full download, a body
 * cut short, too little free space and unmounted storage. Each test changes one field, then calls
 * download. download builds the server, sets Robolectric's storage state and StatFs figures, waits
 * for the downloader to be ready, adds one item and polls its status until it completes, fails or
 * a 10-second deadline passes. The downloader and server are shut down in finally, whatever the
 * outcome.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import roboguice.RoboGuice;

/** The injector's PodcastDownloader fetching an episode through the HTTP client from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloaderTest {

    /**
     * Refilled from the fixed seed 8 on each download, so the served bytes are the same on every
     * run and can be compared with the written file.
     */
    private final byte[] audio = new byte[50000];
    /**
     * How many of the announced bytes the handler writes; any value below audio.length ends the
     * response early.
     */
    private int sent = audio.length;
    /**
     * Free and available block counts registered for external storage out of 1000 in all; at 4 kB
     * a block, 1000 free blocks give about 4 MB, far above the 50000-byte episode.
     */
    private int freeBlocks = 1000;
    private String storage = Environment.MEDIA_MOUNTED;
    /**
     * Set by download and read afterwards by the tests for its file path and error code.
     */
    private DownloadItem item;

    @Test
    public void downloadWritesServedBytes() throws Exception {
        assertEquals(PodcastDownloader.DownloadStatus.STATUS_COMPLETE, download());
        assertArrayEquals(audio, Files.readAllBytes(new File(item.getFilePath()).toPath()));
    }

    @Test
    public void downloadBrokenOffMidwayFails() throws Exception {
        // The server announces 50000 bytes but writes 20000 and closes, so the client sees the
        // stream end early.
        sent = 20000;
        assertEquals(PodcastDownloader.DownloadStatus.STATUS_LOAD_ERROR, download());
        assertEquals(PodcastDownloader.Errors.NETWORK_ERROR, item.getErrorCode());
    }

    @Test
    public void downloadWithoutFreeSpaceFails() throws Exception {
        // 10 blocks of 4096 bytes give 40960 bytes, fewer than the 50000 announced, and the test
        // expects SD_CARD_PROBLEM for it.
        freeBlocks = 10;
        assertEquals(PodcastDownloader.DownloadStatus.STATUS_LOAD_ERROR, download());
        assertEquals(PodcastDownloader.Errors.SD_CARD_PROBLEM, item.getErrorCode());
    }

    @Test
    public void downloadWithStorageUnmountedFails() throws Exception {
        storage = Environment.MEDIA_UNMOUNTED;
        assertEquals(PodcastDownloader.DownloadStatus.STATUS_LOAD_ERROR, download());
        assertEquals(PodcastDownloader.Errors.SD_CARD_PROBLEM, item.getErrorCode());
    }

    /** Announces 50000 bytes, serves {@code sent} of them and downloads them; the item's last status. */
    private int download() throws Exception {
        new Random(8).nextBytes(audio);
        // Port 0 lets the system pick a free port, which is read back for the URL; backlog 0 asks
        // for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            // The header always announces the full array, whatever sent is, which is what lets the
            // client detect a short body.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio, 0, sent);
            exchange.close(); // short of the length: the connection is dropped
        });
        server.start();
        // host: the device's storage as the test has it (4 kB blocks)
        ShadowEnvironment.setExternalStorageState(storage);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, freeBlocks, freeBlocks);

        Application app = RuntimeEnvironment.getApplication();
        PodcastDownloader downloader = RoboGuice.getBaseApplicationInjector(app).getInstance(PodcastDownloader.class);
        downloader.initialize(app, 3);
        Episode episode = new Episode();
        episode.setId("episode-8");
        episode.setAudioUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3");
        item = new DownloadItem();
        item.setEpisode(episode);
        try {
            // One deadline covers both waits, for readiness and for the download.
            long end = System.currentTimeMillis() + 10000;
            // Idling the Robolectric main looper runs tasks queued on the main thread, so work
            // posted there during initialize can run before isReady is checked again.
            while (!downloader.isReady() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(PodcastDownloader.Results.ADD_SUCCESS, downloader.addItem(item));
            int state;
            // The status is looked up by the id set on the episode. At the deadline the loop
            // returns the last state seen, which makes the caller's equality assertion fail
            // instead of hanging.
            while ((state = downloader.getItemStatus("episode-8").state) != PodcastDownloader.DownloadStatus.STATUS_COMPLETE
                    && state != PodcastDownloader.DownloadStatus.STATUS_LOAD_ERROR && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            return state;
        } finally {
            // Runs even when an assertion above throws; the downloader is disposed before the
            // server stops.
            downloader.dispose();
            server.stop(0);
        }
    }
}
