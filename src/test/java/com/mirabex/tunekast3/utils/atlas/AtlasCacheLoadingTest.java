package com.mirabex.tunekast3.utils.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.utils.FileStorage;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import roboguice.RoboGuice;

/**
 * The injector's current-master cache (AtlasModule: TunekastImageLoader, TunekastImageDecoder) loading from a
 * loopback server. Native graphics: the legacy BitmapFactory shadow gives no outMimeType, which the decoder needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtlasCacheLoadingTest {
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private String md5;
    private AtlasCache cache;
    private ImageView imageView;
    private Object[] result;

    @Before
    public void setUp() throws Exception {
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.RED);
        graphics.fillRect(0, 0, 400, 200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        final byte[] png = out.toByteArray();
        md5 = FileStorage.getMD5ForStream(new ByteArrayInputStream(png));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/cover.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        cache = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
                .getInstance(Key.get(AtlasCache.class, Names.named("current_master")));
        imageView = new ImageView(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Asks for the image at 120x90 the way the app's screens do: the callback sets the drawable on an ImageView. */
    private void request(String path, Object userData) {
        result = null;
        cache.loadOrGetDrawable(base + path, "cover", md5, 120, 90, true, userData, (drawable, data) -> {
            imageView.setImageDrawable(drawable);
            result = new Object[] {drawable, data};
        }, new Handler(Looper.getMainLooper()));
    }

    private void awaitResult() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result);
    }

    @Test
    public void imageReachesViewAtAskedSizeThenComesFromCache() throws Exception {
        request("/cover.png", null);
        awaitResult();
        Drawable drawable = imageView.getDrawable();
        assertEquals(120, drawable.getIntrinsicWidth());
        assertEquals(90, drawable.getIntrinsicHeight());
        // 400x200 fitted into 120x90: 120x60, centred between white bands 15 pixels high
        Bitmap shown = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 120, 90);
        drawable.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(60, 45));
        assertEquals(Color.WHITE, shown.getPixel(60, 5));
        assertEquals(1, hits.get());

        request("/cover.png", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("cached image not delivered at once", result);
        assertEquals(90, imageView.getDrawable().getIntrinsicHeight());
        assertEquals(1, hits.get());
    }

    @Test
    public void brokenUrlReachesErrorPath() throws Exception {
        Object userData = new Object();
        request("/missing.png", userData);
        awaitResult();
        assertNull(result[0]);
        assertSame(userData, result[1]);
        assertEquals(1, hits.get());
    }
}
