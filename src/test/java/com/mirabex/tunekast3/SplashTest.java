package com.mirabex.tunekast3;

import android.widget.ImageView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.host.StationHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: the splash loads the served station and opens the main screen, or shows the connection error and closes. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void splashOpensMainScreenOnServedStation() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        ActivityController<MainActivity> main = host.startMain(30000);
        assertNotNull("the splash opened MainActivity", main);
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(main.get().getWindow().getDecorView())
                .startsWith("WSOX FM\nMorning Tune - The Examples\n"), 10000));
        assertNotNull("the station's logo", ((ImageView) main.get().findViewById(R.id.station_logo)).getDrawable());
        String received = host.received();
        assertTrue(received, received.startsWith("GET /station/profile.json?&store=google&sid=1221&sgrpid=1"));
        for (String document : new String[] {"ads.json", "nav.json", "current.json", "page.json", "logo.png"}) {
            assertTrue(document, received.contains("GET /station/" + document));
        }
        main.pause().stop().destroy();
    }

    @Test
    public void connectionErrorClosesSplash() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        host.stop();
        assertClosesWithConnectionError("profile URL unreachable");

        host = new StationHost(dir.getRoot(), 0).prepareApp("no-page.json");
        String profile = new String(Files.readAllBytes(new File(host.station, "profile.json").toPath()), StandardCharsets.UTF_8);
        host.write("no-page.json", profile.replaceAll("\"page_url\": \"[^\"]*\",", ""));
        assertClosesWithConnectionError("page_url missing");
        assertTrue("the profile was read", host.received().contains("GET /station/no-page.json"));
    }

    private void assertClosesWithConnectionError(String why) {
        ShadowToast.reset();
        ActivityController<SplashActivity> splash = host.launch();
        assertTrue(why, StationHost.runUntil(() -> splash.get().isFinishing(), 10000));
        assertEquals(why, RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(why, StationHost.nextStarted(splash.get()));
        splash.pause().stop().destroy();
    }
}
