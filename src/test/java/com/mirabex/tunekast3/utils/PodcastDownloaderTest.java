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

    @Test
    public void downloadWritesServedBytes() throws Exception {
        final byte[] audio = new byte[50000];
        new Random(8).nextBytes(audio);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        // host: a device has its storage mounted with room to spare
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

        Application app = RuntimeEnvironment.getApplication();
        PodcastDownloader downloader = RoboGuice.getBaseApplicationInjector(app).getInstance(PodcastDownloader.class);
        downloader.initialize(app, 3);
        Episode episode = new Episode();
        episode.setId("episode-8");
        episode.setAudioUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3");
        DownloadItem item = new DownloadItem();
        item.setEpisode(episode);
        try {
            long end = System.currentTimeMillis() + 5000;
            while (!downloader.isReady() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(PodcastDownloader.Results.ADD_SUCCESS, downloader.addItem(item));
            int state;
            while ((state = downloader.getItemStatus("episode-8").state) != PodcastDownloader.DownloadStatus.STATUS_COMPLETE
                    && state != PodcastDownloader.DownloadStatus.STATUS_LOAD_ERROR && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(PodcastDownloader.DownloadStatus.STATUS_COMPLETE, state);
            assertArrayEquals(audio, Files.readAllBytes(new File(item.getFilePath()).toPath()));
        } finally {
            downloader.dispose();
            server.stop(0);
        }
    }
}
