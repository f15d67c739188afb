/*
 * Runs the injected FileUploader against a loopback HTTP server that is started before each test
 * and stopped after it. The server's /upload handler records the request URI and body in
 * `received` and answers with the `status` and `reply` that a test sets before uploading, so these
 * fields are shared between the server thread and the test thread. The upload helper configures an
 * uploader with user info, URL, file paths and success and failure callbacks. It then idles the
 * main looper until one of those callbacks stores a result. A separate test checks which uploader
 * name createUploader reports under a station config that asks for S3.
 */
package com.mirabex.tunekast3.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.modules.FileUploader.UploadParameters;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

/** The uploader the app chooses from its config, and the Mirabex upload of a recorded message. */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

    /** A station that asks for Amazon S3 uploads (without the AWS configuration the S3 SDK needs). */
    public static class S3Station extends StationConfigApplication {
        @Override
        protected String[] keys() {
            // Key and value pairs: they turn the S3 module on and select it as the uploader,
            // overriding the shipped config before onCreate reads it.
            return new String[] {"supportAmazonS3", "true", "uploader", "AmazonS3"};
        }
    }

    /**
     * The Robolectric application, used for the injector, the handler and the cache directory of
     * the files written here.
     */
    private Context context;
    private HttpServer server;
    /**
     * Volatile because the HttpServer writes it on its own dispatcher thread and the test thread
     * reads it after the callback.
     */
    private volatile String received;
    /**
     * A test sets this and `reply` before calling upload, because the handler sends whatever they
     * hold at the time of the request.
     */
    private volatile int status;
    private volatile String reply;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, and upload reads that port back through
        // getAddress().getPort() to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Drains the request body with the uploader's own streamCopy, using a 1024-byte
            // buffer.
            FileUploader.streamCopy(exchange.getRequestBody(), body, 1024);
            // The URI keeps its query, so a test can check the query parameters and the multipart
            // fields in one string.
            received = exchange.getRequestURI() + "\n" + body;
            byte[] answer = reply.getBytes("UTF-8");
            // For the empty reply of the 500 case the length is 0, which makes HttpServer use
            // chunked encoding; closing the stream ends the response.
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private FileUploader fileUploader() {
        // A fresh injector lookup on each call; the S3 test relies on setUploaderType made through
        // one lookup being seen by the next one.
        return RoboGuice.getInjector(context).getInstance(FileUploader.class);
    }

    /** Uploads the file as the record-a-message control does; returns "sent" or the error code. */
    private Object upload(String path) throws Exception {
        // Filled by whichever callback runs first: the string "sent" on success, or the Integer
        // error code on failure; null means no callback has run yet.
        final AtomicReference<Object> result = new AtomicReference<>();
        UserInfo user = new UserInfo();
        user.setFirstName("Ann");
        user.setTelephone("5550100");
        // Results are posted to a main-looper Handler, so they only run when the loop below idles
        // that looper.
        HandlerWrapper handler = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), (ClosableEntity) () -> false);
        fileUploader().createUploader()
                .set(UploadParameters.DATA_USER_INFO, user)
                .set(UploadParameters.UPLOAD_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload")
                .set(UploadParameters.PATH_TO_FILE, path)
                .set(UploadParameters.PATH_TO_ENCODE_64_FILE, new File(context.getCacheDir(), "upload.base64").getPath())
                .set(UploadParameters.ON_SUCCESS, (Runnable) () -> result.set("sent"))
                .set(UploadParameters.ON_FAIL, new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {
                        // getParam carries the error code, which the tests compare with the
                        // UploadParameters.ERROR_* constants.
                        result.set(getParam());
                    }
                })
                .uploadRecordedAudio(handler, UploadParameters.TYPE_RECORDED_AUDIO);
        // Polls up to 250 times with a 20 ms sleep, about 5 seconds in all, and idles the main
        // looper each round so that posted callbacks run.
        for (int i = 0; i < 250 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when no callback ran in time, which makes the caller's assertEquals fail.
        return result.get();
    }

    private String recordedFile() throws Exception {
        // Writes the fixed 16 bytes "recorded message"; the posting test expects exactly their
        // Base64 form in the audio part.
        File file = new File(context.getCacheDir(), "message.m4a");
        FileOutputStream out = new FileOutputStream(file);
        out.write("recorded message".getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    @Test
    @Config(application = S3Station.class)
    public void s3UploaderOnlyWhenItsModuleStarts() {
        // the S3 module fails to start here (no awsconfiguration.json), so the app keeps the Mirabex uploader
        assertEquals(FileUploader.MIRABEX_UPLOADER, fileUploader().createUploader().getName());
        // Overrides the choice made at startup; the reported name follows the override even though
        // the S3 module did not start.
        fileUploader().setUploaderType(FileUploader.AMAZON_S3_UPLOADER);
        assertEquals(FileUploader.AMAZON_S3_UPLOADER, fileUploader().createUploader().getName());
    }

    @Test
    public void mirabexUploadPostsTheRecordedFile() throws Exception {
        status = 200;
        // A 200 response whose result_code is 1 is treated as success and triggers ON_SUCCESS.
        reply = "{\"result_code\":1,\"ref_number\":\"77\"}";
        assertEquals("sent", upload(recordedFile()));
        // The parameters are appended to the upload URL's query; the sid value is checked exactly
        // as written here.
        assertTrue(received, received.startsWith("/upload?") && received.contains("&sid=1221&"));
        // Each multipart field is a part with a name header, a blank line, the value and then
        // CRLF.
        assertTrue(received, received.contains("name=\"fname\"\r\n\r\nAnn\r\n"));
        assertTrue(received, received.contains("name=\"phone\"\r\n\r\n5550100\r\n"));
        // The audio part carries the whole file as Base64 on one line (NO_WRAP).
        String audio = Base64.encodeToString("recorded message".getBytes("UTF-8"), Base64.NO_WRAP);
        assertTrue(received, received.contains("name=\"audio\"\r\n\r\n" + audio + "\r\n"));
    }

    @Test
    public void mirabexUploadReportsEncoderAndNetworkErrors() throws Exception {
        // A file that does not exist fails at the encoding step, which is reported as
        // ERROR_ENCODER.
        assertEquals(UploadParameters.ERROR_ENCODER, upload(new File(context.getCacheDir(), "none.m4a").getPath()));
        status = 200;
        // An HTTP 200 response with result_code 0 is still reported as ERROR_NETWORK.
        reply = "{\"result_code\":0,\"result_desc\":\"rejected\"}";
        assertEquals(UploadParameters.ERROR_NETWORK, upload(recordedFile()));
        // A server error with an empty body is reported as ERROR_NETWORK too.
        status = 500;
        reply = "";
        assertEquals(UploadParameters.ERROR_NETWORK, upload(recordedFile()));
    }
}
