/* Stand-in for the station's web service (the station hub the app loads its profile, navigation,
 * current/page masters, feeds, images and live stream from): a small HTTP server on 127.0.0.1 that
 * serves a folder of station files as they are on disk, and keeps what the app sends to it. */
package com.mirabex.stationserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the folder {@code root} at {@code http://127.0.0.1:<port>/<root's name>/} (HTTP/1.0, one
 * request a connection):
 * <ul>
 * <li>GET (or HEAD) by path; the query part of the URL is ignored. In text documents (.json, .xml,
 * .pls, .html, .txt) the token {@code {base}} is replaced by that base address, so documents refer to
 * the server's other files through it.</li>
 * <li>A .mp3 file in the folder's {@code live/} is a live stream: it is sent in a loop, as fast as
 * the client reads, until the client closes. If a title file is beside it ({@code live/<name>.txt}),
 * a client that asks for {@code Icy-MetaData: 1} gets {@code icy-metaint} and ICY metadata every
 * {@link #ICY_METAINT} bytes, its StreamTitle read from that file each time (a file whose text is
 * already ICY metadata, holding {@code ='}, such as a commercial's {@code StreamUrl='...';}, is sent as
 * it is).</li>
 * <li>Every request is appended to {@code received/requests.log}, and the body of every POST (or PUT)
 * is kept as {@code received/<n>-<last path segment>}; it is then answered like a GET of its path,
 * or with {@code {}} when there is no such file.</li>
 * </ul>
 */
public class StationServer {

    public static final int ICY_METAINT = 8192;

    private final File root;
    private final ServerSocket socket;
    private final AtomicInteger posts = new AtomicInteger();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

    /** Port 0 takes a free port. */
    public StationServer(File root, int port) throws IOException {
        this.root = root.getAbsoluteFile();
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public StationServer start() {
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        clients.add(client);
                        Thread serve = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    serve(client);
                                } catch (IOException closed) {
                                    // the client went away
                                } finally {
                                    clients.remove(client);
                                    close(client);
                                }
                            }
                        }, "StationServer request");
                        serve.setDaemon(true);
                        serve.start();
                    } catch (IOException stopped) {
                        // closed by stop()
                    }
                }
            }
        }, "StationServer " + getPort());
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops listening and closes the connections still open (a live stream ends). */
    public void stop() {
        close(socket);
        synchronized (clients) {
            for (Socket client : clients) {
                close(client);
            }
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The address documents use for {@code {base}}, e.g. http://127.0.0.1:8089/station */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/" + root.getName();
    }

    private void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        if (request.length < 2) {
            return;
        }
        String method = request[0];
        String target = request[1];
        log(method + " " + target);
        String prefix = "/" + root.getName() + "/";
        String path = target.split("\\?")[0];
        path = path.startsWith(prefix) ? URLDecoder.decode(path.substring(prefix.length()), "UTF-8") : null;
        OutputStream out = client.getOutputStream();
        boolean post = "POST".equals(method) || "PUT".equals(method);
        if (post) {
            byte[] body = readBody(in, headers);
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            File received = new File(root, "received/" + posts.incrementAndGet() + "-" + (name.isEmpty() ? "post" : name));
            Files.write(received.toPath(), body);
        }
        File file = path == null ? null : new File(root, path);
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            if (post) {
                respond(out, method, "200 OK", "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, method, "404 Not Found", "text/plain", ("Not found: " + target).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String type = contentType(file.getName());
        if (path.startsWith("live/") && file.getName().endsWith(".mp3")) {
            File title = new File(file.getParentFile(), file.getName().replaceAll("\\.mp3$", ".txt"));
            stream(out, method, file, type, "1".equals(headers.get("icy-metadata")) && title.isFile() ? title : null);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("scpls")) {
            data = new String(data, StandardCharsets.UTF_8).replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        respond(out, method, "200 OK", type, data);
    }

    private void stream(OutputStream out, String method, File file, String type, File title) throws IOException {
        byte[] audio = Files.readAllBytes(file.toPath());
        boolean icy = title != null;
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nicy-name: " + root.getName() + "\r\n"
                + (icy ? "icy-metaint: " + ICY_METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
        if ("HEAD".equals(method)) {
            return;
        }
        int position = 0;
        while (true) {
            int count = icy ? ICY_METAINT : audio.length;
            for (int sent = 0; sent < count; ) {
                int n = Math.min(count - sent, audio.length - position);
                out.write(audio, position, n);
                sent += n;
                position = (position + n) % audio.length;
            }
            if (icy) {
                out.write(icyBlock(title));
            }
            out.flush();
        }
    }

    private static byte[] icyBlock(File titleFile) throws IOException {
        String title = titleFile.isFile() ? new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim() : "";
        byte[] text = (title.contains("='") ? title : "StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    private static void respond(OutputStream out, String method, String status, String type, byte[] data) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(method)) {
            out.write(data);
        }
        out.flush();
    }

    private synchronized void log(String line) throws IOException {
        File dir = new File(root, "received");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "requests.log"), true);
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                copy(in, body, size);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, count));
            if (n < 0) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "json": return "application/json";
            case "xml": return "application/rss+xml";
            case "html": return "text/html";
            case "txt": return "text/plain";
            case "pls": return "audio/x-scpls";
            case "mp3": return "audio/mpeg";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }
}
