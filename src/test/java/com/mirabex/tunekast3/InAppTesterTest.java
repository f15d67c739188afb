/*
 * Runs the app under two application classes. TestingBuild supplies config keys that turn testing
 * support on, and DebuggingTesterOnDevice registers a fake tester service to bind to. The first
 * test drives the tester screen's list, its report dialog and its Start button, then checks that
 * the weather page asks for the configured fake coordinates. The second waits for the log file
 * that the app writes while a debugging tester is linked. TesterServiceAccessor.get() lasts across
 * tests in the JVM, so its link is stopped both at application start and after each test.
 */
package com.mirabex.tunekast3;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.axhive.utils.TesterServiceAccessor;
import com.mirabex.tkapptester.TKTesterServiceInterface;

import com.mirabex.tunekast3.activities.AutoTestActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.host.StationHost;
import com.mirabex.tunekast3.modules.StationConfigApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app tester of a testing build (supportTesting, features AUTO_TESTING and FAKE_LOCATION): its screen lists and reports
 * its testers and starts the app, which asks for location-bound data at the config's fake location;
 * and the tester app on the device, which the app's periodic actions link to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InAppTesterTest.TestingBuild.class)
public class InAppTesterTest {

    /**
     * keys() returns name and value pairs in turn: testing support on, the two testing features,
     * and the fake coordinates checked in the weather URL.
     */
    public static class TestingBuild extends StationConfigApplication {
        @Override
        protected String[] keys() {
            return new String[] {"supportTesting", "true", "testingProperties", "AUTO_TESTING FAKE_LOCATION",
                    "fakeLatitude", "37.5", "fakeLongitude", "-122.25"};
        }
    }

    /** The app's own build on a device where the tester app (com.mirabex.tkapptester) runs with debugging on. */
    public static class DebuggingTesterOnDevice extends Application {
        @Override
        public void onCreate() {
            // Robolectric answers a bindService for this intent with the given component and stub.
            // isDebug returns true, which is the debugging state the second test relies on.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(TKTesterServiceInterface.class.getName()).setPackage("com.mirabex.tkapptester"),
                    new ComponentName("com.mirabex.tkapptester", "com.mirabex.tkapptester.TesterService"), new TKTesterServiceInterface.Stub() {
                        public boolean isDebug() {
                            return true;
                        }

                        public void setDebug(boolean debug) {
                        }

                        public boolean isSaveStream() {
                            return false;
                        }

                        public void setSaveStream(boolean saveStream) {
                        }
                    });
            TesterServiceAccessor.get().stop(); // a fresh process: no tester link left by an app started before in this JVM
            // The binding is registered and any old link stopped before the application's own
            // start, so that start sees only this fake tester.
            super.onCreate();
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Stops the shared tester link after each test, so it cannot leak into the next test's app.
     */
    @After
    public void noTesterLeft() {
        TesterServiceAccessor.get().stop();
    }

    @Test
    public void autoTestScreenReportsItsTestersAndStartsTheApp() throws Exception {
        StationHost host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        ActivityController<AutoTestActivity> tester = Robolectric.buildActivity(AutoTestActivity.class).setup();
        View screen = tester.get().getWindow().getDecorView();
        // Waits for the tester list to be drawn before tapping one of its items.
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(screen).contains("Debug tests list: {"), 10000));
        assertTrue(StationHost.tap(screen.findViewById(R.id.testing_item_background)));
        // The tap opens an alert dialog whose message is the tester's report, with a description
        // part and a result part.
        String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(report, report.startsWith("Description: \n") && report.contains("Result: "));

        assertTrue(StationHost.tap(screen, "Start"));
        // The Start button launches the splash screen; startMain then takes the app on to its main
        // screen.
        Intent start = StationHost.nextStarted(tester.get());
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<MainActivity> main = host.startMain(30000);
        assertNotNull("the app runs under the tester", main);
        // the testing module's FAKE_LOCATION: the weather is asked for at the config's fake location, not the device's fix
        assertTrue(StationHost.tap(main.get().findViewById(R.id.weather_button_layout)));
        // A one-element array lets the wait lambda keep the intent the weather tap started.
        Intent[] weather = new Intent[1];
        assertTrue(StationHost.runUntil(() -> (weather[0] = StationHost.nextStarted(main.get())) != null, 15000));
        String page = weather[0].getStringExtra("content_url");
        // The URL must end with the coordinates given in TestingBuild's keys.
        assertTrue(page, page.endsWith("&lat=37.5&lon=-122.25"));
        main.pause().stop().destroy();
        tester.pause().stop().destroy();
        host.stop();
    }

    @Test
    @Config(application = DebuggingTesterOnDevice.class)
    public void periodicActionsSaveTheLogToAFileWhileADebuggingTesterIsLinked() throws Exception {
        StationHost host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        // This is the log file that must appear under the app's files directory.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/log_no_encrypt.txt");
        ActivityController<MainActivity> main = host.startMain(30000);
        assertTrue("the first periodic actions, 10 s after the start", StationHost.runUntil(() -> log.length() > 0, 30000));
        main.pause().stop().destroy();
        host.stop();
    }
}
