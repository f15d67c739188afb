/*
 * Exercises MediaPlayerService through a bound MediaServiceAccessor, feeding its stream player a
 * looped MP3 with in-band titles from a loopback socket server. The service is observed three
 * ways: local broadcasts collected in order, PCM written to Robolectric's shadow AudioTrack, and
 * the accessor's state. Broadcasts and other main-looper work run only when the test idles that
 * looper, which waitFor does on each poll. The server and the player run on their own threads.
 */
package com.mirabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The CLib player of MediaPlayerService, bound as MediaServiceAccessor binds it, on an ICY MP3 stream
 * from a loopback server: the stream's PCM reaches the AudioTrack, its title comes out as a broadcast;
 * and its file player's stop.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private static final String ERROR_NOTIFY = "com.mirabex.tunekast3.errornotify";
    /**
     * Audio bytes between two metadata blocks, announced to the player in the icy-metaint header.
     */
    private static final int METAINT = 16000;

    /**
     * Serves one accepted connection. The index counts connections from 0, so a test can answer a
     * reconnect differently.
     */
    private interface Connection {
        void serve(int index, Socket socket) throws Exception;
    }

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final AtomicInteger pcmBytes = new AtomicInteger();
    private volatile int peak;
    private volatile AudioFormat pcmFormat;
    /**
     * Called for AudioTrack writes, possibly off the test thread, hence the atomic and volatile
     * fields. Samples are read as little-endian signed 16-bit: bytes 0x18 and 0xFC give 0x18 | (-4
     * << 8) = -1000 as a short, a peak of 1000. A trailing odd byte is skipped.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
        pcmFormat = format;
        pcmBytes.addAndGet(data.length);
        for (int i = 0; i + 1 < data.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | data[i + 1] << 8)));
        }
    };
    private byte[] mp3;
    private ServerSocket server;
    private String url;
    private MediaServiceAccessor accessor;

    @Before
    public void bindService() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("tone.mp3")) {
            mp3 = in.readAllBytes();
        }
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        Intent bind = new Intent(app, MediaPlayerService.class);
        // Hands the service's binder to any bindService for this intent, so the accessor built
        // next connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaPlayerService.class), service.onBind(bind));
        accessor = new MediaServiceAccessor(app);
        // The connection callback is posted to the main looper and must run before the accessor
        // reports ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accessor.isReady());

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {MediaPlayerService.START_CLIB_ACTION, MediaPlayerService.STOP_CLIB_ACTION,
                MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.RECONNECTED_STREAM_ACTION, ERROR_NOTIFY}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The shadow keeps its listeners statically, so @After removes this one again.
        ShadowAudioTrack.addAudioDataListener(pcmListener);
    }

    @After
    public void stopServer() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(pcmListener);
        // The file-player test starts no server.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void playsIcyStreamUntilStopped() throws Exception {
        final CountDownLatch connectionEnded = new CountDownLatch(1);
        startServer((index, socket) -> {
            try {
                // With no length limit, the server writes until the player closes the connection;
                // the write then throws and the latch counts down.
                serve(socket, "Artist - Song", Long.MAX_VALUE);
            } finally {
                connectionEnded.countDown();
            }
        });

        accessor.playCLib("Starting radio", url, MediaPlayerService.CONTEXT_STREAM, false);
        waitFor(() -> received(MediaPlayerService.START_CLIB_ACTION) >= 0 && received(MediaPlayerService.METADATA_RECEIVED) >= 0);
        assertEquals("Artist - Song", broadcasts.get(received(MediaPlayerService.METADATA_RECEIVED))
                .getStringExtra(MediaPlayerService.METADATA));
        assertEquals(MediaPlayerService.STATE_PLAYING, accessor.state());
        assertEquals(22050, pcmFormat.getSampleRate());
        assertEquals(1, pcmFormat.getChannelCount());
        waitFor(() -> peak > 1000); // the 440 Hz tone, not silence (the first frames may be quiet)

        accessor.stopCLib(false);
        // Delivers the stop broadcast posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received(MediaPlayerService.STOP_CLIB_ACTION) >= 0);
        assertEquals(MediaPlayerService.STATE_STOPPED, accessor.state());
        assertTrue("the stream's connection is closed", connectionEnded.await(5, TimeUnit.SECONDS));
        // The byte count taken 200 ms after the stop must not grow over the next 300 ms.
        Thread.sleep(200);
        int written = pcmBytes.get();
        Thread.sleep(300);
        assertEquals("no PCM after stop", written, pcmBytes.get());
    }

    /** A reset connection is opened again and played on; a stream that ends is reported for a restart. */
    @Test
    public void reconnectsAfterResetAndReportsEnd() throws Exception {
        final CountDownLatch playing = new CountDownLatch(1);
        startServer((index, socket) -> {
            if (index == 0) {
                // Sends 10 blocks of 16033 bytes (16000 audio bytes, a length byte of 2, 32 title
                // bytes), since the loop ends only when 160330 passes 150000. Only one "First" is
                // expected, although every block repeats the title.
                serve(socket, "First", 150000);
                playing.await(10, TimeUnit.SECONDS);
                // Lingering with a zero timeout makes the try-with-resources close reset the
                // connection instead of ending it normally.
                socket.setSoLinger(true, 0);
            } else {
                // The reconnect's connection ends normally after 4 blocks, which the service is
                // expected to report as ERROR_NOTIFY.
                serve(socket, "Second", 60000);
            }
        });

        accessor.playCLib("Starting radio", url, MediaPlayerService.CONTEXT_STREAM, false);
        waitFor(() -> received(MediaPlayerService.START_CLIB_ACTION) >= 0);
        // Holds back the reset until playback has started.
        playing.countDown();
        waitFor(() -> received(ERROR_NOTIFY) >= 0);
        int reconnected = received(MediaPlayerService.RECONNECTED_STREAM_ACTION);
        assertTrue("reconnected before the end", reconnected >= 0 && reconnected < received(ERROR_NOTIFY));
        List<String> titles = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(MediaPlayerService.METADATA_RECEIVED)) {
                titles.add(intent.getStringExtra(MediaPlayerService.METADATA));
            }
        }
        assertEquals("[First, Second]", titles.toString());
        assertEquals("played on, not stopped", -1, received(MediaPlayerService.STOP_CLIB_ACTION));
    }

    /** A file's play that starts while an earlier stop is still on its way: the stop ends what played before it, not the new file. */
    @Test
    public void filePlayStartedWhileAStopRunsPlaysOn() throws Exception {
        // Every source reports a 60000 ms duration to the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        synchronized (service) {
            // the stop's thread waits for the service until the next file's player has been made
            service.stop(true, MediaPlayerService.STOP_BY_INTERUPT, false);
            service.createNativePlayer("http://127.0.0.1:9/episode-2.mp3", 0, 9, false);
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits, without failing, for a STOPPED state the stop may pass through. The test then
        // requires only that the new file ends up playing.
        while (service.getState() != MediaPlayerService.STATE_STOPPED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        waitFor(() -> service.getState() == MediaPlayerService.STATE_PLAYING);
    }

    // index of the first broadcast with this action, -1 if none
    private int received(String action) {
        for (int i = 0; i < broadcasts.size(); i++) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so posted broadcasts are
     * delivered. On timeout, the message lists the broadcasts received so far.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; broadcasts: " + broadcasts, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startServer(final Connection connection) throws Exception {
        // Port 0 picks a free loopback port; 10 is the accept backlog.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        url = "http://127.0.0.1:" + server.getLocalPort() + "/stream";
        Thread thread = new Thread(() -> {
            // Accepts connections until @After closes the socket, which makes accept throw. Each
            // connection is closed when its handler returns.
            for (int index = 0; !server.isClosed(); index++) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line;
                    // Reads and drops the request line and headers up to the blank line, so the
                    // response follows a complete request.
                    while ((line = request.readLine()) != null && !line.isEmpty()) {
                        // the request's headers
                    }
                    connection.serve(index, socket);
                } catch (Exception closed) {
                    // the client or the test closed it
                }
            }
        });
        // As a daemon thread, it does not keep the JVM alive if a handler blocks.
        thread.setDaemon(true);
        thread.start();
    }

    // The looped MP3 as a SHOUTcast server sends it: the title after every METAINT bytes of audio
    private void serve(Socket socket, String title, long length) throws Exception {
        byte[] text = ("StreamTitle='" + title + "';").getBytes("UTF-8");
        // Each block holds METAINT audio bytes, one byte giving the title's length in 16-byte
        // units, and the title zero-padded to that size. For example, "Artist - Song" makes a
        // 28-byte text, a length byte of 2, 32 title bytes and a 16033-byte block.
        byte[] block = new byte[METAINT + 1 + (text.length + 15) / 16 * 16];
        block[METAINT] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, METAINT + 1, text.length);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes("UTF-8"));
        // Length is counted in whole blocks, so up to one block more than asked may be sent. The
        // position runs on across blocks, so the MP3 loops without restarting at each block.
        for (long sent = 0, position = 0; sent < length; sent += block.length) {
            for (int i = 0; i < METAINT; i++, position++) {
                // Only the audio part is rewritten; the title and its zero padding stay as set.
                block[i] = mp3[(int) (position % mp3.length)];
            }
            out.write(block);
        }
        out.flush();
    }
}
