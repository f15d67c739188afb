/*
 * Checks the two ways the splash screen fails to reach a station: the profile can't be fetched at
 * all, or it is fetched but has no page_url entry. Each case launches SplashActivity through a
 * StationHost, waits for it to finish, and then checks the connection-error toast and that no
 * further screen was started.
 */
package com.mirabex.tunekast3;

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


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start's error path: the splash shows the connection error and closes (MainScreenTest starts the app on the served station). */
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
    public void connectionErrorClosesSplash() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        // Stopping the host before the launch makes the profile URL unreachable, which is the
        // first failing case.
        host.stop();
        assertClosesWithConnectionError("profile URL unreachable");

        host = new StationHost(dir.getRoot(), 0).prepareApp("no-page.json");
        // Removes the "page_url" entry together with its trailing comma, so the copied profile
        // still parses but names no page.
        host.write("no-page.json", host.read("profile.json").replaceAll("\"page_url\": \"[^\"]*\",", ""));
        assertClosesWithConnectionError("page_url missing");
        // Shows that the second failure comes after the profile was fetched, not from an
        // unreachable host.
        assertTrue("the profile was read", host.received().contains("GET /station/no-page.json"));
    }

    private void assertClosesWithConnectionError(String why) {
        // Clears the previous case's toast so getTextOfLatestToast can only see this launch's
        // toast.
        ShadowToast.reset();
        ActivityController<SplashActivity> splash = host.launch();
        assertTrue(why, StationHost.runUntil(() -> splash.get().isFinishing(), 10000));
        assertEquals(why, RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // Null means the splash closed without starting any next screen.
        assertNull(why, StationHost.nextStarted(splash.get()));
        splash.pause().stop().destroy();
    }
}
