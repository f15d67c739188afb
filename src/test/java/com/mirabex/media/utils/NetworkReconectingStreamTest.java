/*
 * Runs NetworkReconectingStream against a small HTTP server on the loopback interface, which is
 * started before each test and closed after it. The server answers one request per connection and
 * picks its reply from the request line, so a redirect and the final stream each use their own
 * connection. The stream's first read reports a reconnect packet that carries the ICY metadata
 * interval. Later reads return data packets until the body ends, and when the server is already
 * closed the first read is fatal.
 */
package com.mirabex.media.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media engine's network input: connects (following a redirect), reads ICY headers and the stream's bytes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReconectingStreamTest {
    /**
     * At 32 bytes the body ends long before the 16000-byte icy-metaint offset, so it holds no
     * metadata block and the reads can be compared with it byte for byte.
     */
    private static final String BODY = "0123456789abcdef0123456789abcdef";
    private ServerSocket server;
    private String base;

    /** A loopback stream server: /live redirects to /stream.mp3 (/moved by a relative address), which answers as an ICY server does. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The backlog of 10 lets connections queue while
        // one is being answered, and binding to loopback keeps the server off other interfaces.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // The absolute redirect below builds its Location from this, so the client comes back to
        // the same port.
        base = "http://127.0.0.1:" + server.getLocalPort();
        Thread thread = new Thread(() -> {
            // After stopServer closes the socket, accept throws, the catch swallows it, and this
            // check ends the loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // Only the request line is read and the request headers are ignored; the path
                    // in it picks one of the three replies.
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    OutputStream out = socket.getOutputStream();
                    if (request.contains("/live")) {
                        out.write(("HTTP/1.0 302 Found\r\nLocation: " + base + "/stream.mp3\r\n\r\n").getBytes());
                    } else if (request.contains("/moved")) {
                        out.write("HTTP/1.0 302 Found\r\nLocation: /stream.mp3\r\n\r\n".getBytes());
                    } else {
                        // There is no Content-Length header, so the body ends when
                        // try-with-resources closes the socket, and that ends the test's run of
                        // data packets.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 16000\r\n\r\n" + BODY).getBytes());
                    }
                } catch (Exception closed) {
                    // server stopped
                }
            }
        });
        // As a daemon, a thread still waiting in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void connectsThroughRedirectAndReadsStream() throws Exception {
        NetworkReconectingStream stream = new NetworkReconectingStream(
                new NetworkStreamProvider(base + "/live", 1, RuntimeEnvironment.getApplication()));
        byte[] buffer = new byte[64];

        // The first read brings the connect result, not audio, so its packet is checked before any
        // data is collected.
        BasePacketInputStream.ReadResult first = stream.read(buffer, 0, buffer.length);
        assertTrue(first.getPacketType() instanceof ReconnectedPacketType);
        assertEquals(16000, ((ReconnectedPacketType) first.getPacketType()).metaDataOffset);
        assertEquals("audio/mpeg", stream.getContentType());

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        BasePacketInputStream.ReadResult next;
        // Reads are collected until a packet is not a data packet, which is how the end of the
        // body shows up.
        while ((next = stream.read(buffer, 0, buffer.length)).getPacketType() instanceof DataPacketType) {
            read.write(buffer, 0, next.getReadBytes());
        }
        assertEquals(BODY, read.toString());
        stream.close();
    }

    @Test
    public void relativeRedirectIsFollowed() throws Exception {
        NetworkReconectingStream stream = new NetworkReconectingStream(
                new NetworkStreamProvider(base + "/moved", 1, RuntimeEnvironment.getApplication()));
        assertTrue(stream.read(new byte[64], 0, 64).getPacketType() instanceof ReconnectedPacketType);
        stream.close();
    }

    @Test
    public void unreachableStreamIsFatal() throws Exception {
        // The server is closed before the stream is made, so connecting to the port is refused.
        server.close();
        NetworkReconectingStream stream = new NetworkReconectingStream(
                new NetworkStreamProvider(base + "/live", 1, RuntimeEnvironment.getApplication()));
        assertTrue(stream.read(new byte[16], 0, 16).getPacketType() instanceof FatalPacketType);
    }
}
