/*
 * Drives the app's start through the choices it puts to the user: picking a station in a
 * multistation build, picking one by city or genre from the main screen's menu, the near-me list,
 * a missing station list, and the registration form. Each test serves its profiles from a fresh
 * StationHost in a temporary folder and launches SplashActivity or MainActivity. It then follows
 * the intents they start by building the next activity from each intent with Robolectric. Results
 * between screens are handed back by hand with receiveResult, and each test tears down the
 * controllers it built.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MultistationActivity;
import com.mirabex.tunekast3.activities.RegistrationActivity;
import com.mirabex.tunekast3.activities.SelectStationActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.host.StationHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the start asks of the user: the station to listen to (multistation build) and the registration form. */
@RunWith(RobolectricTestRunner.class)
public class StartChoicesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Made anew for each test in serve() and stopped in stop().
     */
    private StationHost host;

    /** The stations do not start the radio on their own: the splash's clean-up waits for the radio to stop, which the
     * host's in-process media service can't do meanwhile, and a radio left playing would outlive the test. */
    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("start-profile.json");
        // The registration form is posted to registration-result.json on this host; the
        // registration test later finds the posted body among the host's received files.
        host.profileWith("start-profile.json", "\"radio_auto_on\": 0, \"registration_url\": \"{base}/registration-result.json\"");
    }

    /** A multistation build. */
    private void multistation() throws Exception {
        // After this the splash hands over to MultistationActivity, which is what the tests
        // calling multistation() wait for.
        StationHost.config("multistation", "1");
        // The station chosen from the list loads profile.json, so that profile also gets
        // radio_auto_on 0.
        host.profileWith("start-profile.json", "\"radio_auto_on\": 0, \"station_list_url\": \"{base}/ms-stations.json\"");
        host.profileWith("profile.json", "\"radio_auto_on\": 0");
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Runs the splash {@code from} until it starts {@code next}; the intent it started it with. */
    private static Intent started(ActivityController<?> from, Class<?> next) {
        // A one-element array lets the lambda keep the last intent it saw, because a local
        // captured by a lambda must be effectively final.
        Intent[] intent = new Intent[1];
        // The condition only holds once a started intent names the class of next; the assertion
        // message names that class when the 30000 ms run out.
        assertTrue(next.getSimpleName(), StationHost.runUntil(() -> (intent[0] = StationHost.nextStarted(from.get())) != null
                && intent[0].getComponent().getClassName().equals(next.getName()), 30000));
        return intent[0];
    }

    @Test
    public void firstStartChoosesTheStationAndTheNextStartReusesIt() throws Exception {
        multistation();
        ActivityController<SplashActivity> splash = host.launch();
        // On this first start no station has been chosen yet, so the splash opens the station
        // chooser.
        Intent choose = started(splash, MultistationActivity.class);
        ActivityController<MultistationActivity> stations = Robolectric.buildActivity(MultistationActivity.class, choose).setup();
        View list = stations.get().getWindow().getDecorView();
        // Waiting for WSOX Two to appear makes sure the list has loaded before WSOX FM is tapped.
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(list).contains("WSOX Two\n"), 15000));
        assertTrue(StationHost.tap(list, "WSOX FM"));
        Intent main = started(stations, MainActivity.class);
        // Choosing a station fetches that station's own profile.
        assertTrue(host.received().contains("GET /station/profile.json"));
        stations.pause().stop().destroy();
        // Delivers the chooser's result to the splash, as the platform would when the chooser
        // closes, before the splash is torn down.
        shadowOf(splash.get()).receiveResult(choose, Activity.RESULT_CANCELED, null);
        splash.pause().stop().destroy();
        // The main screen started by the chooser is built and torn down, so the second start
        // begins with no screen left open.
        StationHost.settleMain(main).pause().stop().destroy();

        // On the second start the stored station should lead straight to MainActivity; a null here
        // fails with the message below.
        ActivityController<MainActivity> next = host.startMain(30000);
        assertNotNull("the next start opens the last station", next);
        // The (?s) flag lets .* span the request log's lines, while [^\n]* keeps data=md5 on the
        // same line as the station-list request.
        assertTrue("the stored list is checked by its MD5", host.received().matches("(?s).*GET /station/ms-stations.json\\?[^\n]*data=md5.*"));
        next.pause().stop().destroy();
    }

    /** The main screen, covered while the stations are chosen, gets their result as it comes back (before it resumes). */
    @Test
    public void theMenuChoosesAStationByCity() throws Exception {
        // Here startMain reaches MainActivity directly, and the station list is reached through
        // the main screen's menu instead of the splash.
        host.profileWith("start-profile.json", "\"radio_auto_on\": 0, \"ms_full_menu\": 1, \"station_list_url\": \"{base}/ms-stations.json\"");
        host.profileWith("profile.json", "\"radio_auto_on\": 0");
        ActivityController<MainActivity> main = host.startMain(30000);
        Intent choose = StationHost.openFromMenu(main.get(), "Stations");
        // Pausing and stopping main mirrors it being covered by the stations screen; it is
        // restarted below so it can take the result.
        main.pause().stop();
        ActivityController<MultistationActivity> stations = Robolectric.buildActivity(MultistationActivity.class, choose).setup();
        View cities = stations.get().getWindow().getDecorView();
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(cities).contains("Shelbyville\n"), 15000));
        assertTrue(StationHost.tap(cities, "Shelbyville"));
        // Keeps the intent the stations screen started for a result, so the city screen's result
        // can be delivered against it below.
        Intent pick = shadowOf(stations.get()).peekNextStartedActivityForResult().intent;
        ActivityController<SelectStationActivity> city = StationHost.openNext(stations.get(), SelectStationActivity.class);
        assertTrue(StationHost.tap(city.get().getWindow().getDecorView(), "WSOX Two"));
        // Robolectric does not carry an activity's result back to its caller, so the city screen's
        // result code and intent are passed on by hand.
        shadowOf(stations.get()).receiveResult(pick, shadowOf(city.get()).getResultCode(), shadowOf(city.get()).getResultIntent());
        city.pause().stop().destroy();
        // The stations screen finishing is taken as the sign that the chosen station's profile was
        // loaded, which the next line checks.
        assertTrue("the station's profile is loaded", StationHost.runUntil(() -> stations.get().isFinishing(), 30000));
        assertTrue(host.received().contains("GET /station/profile.json"));
        main.restart();
        shadowOf(main.get()).receiveResult(choose, shadowOf(stations.get()).getResultCode(), shadowOf(stations.get()).getResultIntent());
        stations.pause().stop().destroy();
        // Taking the result makes main start a new MainActivity, which is checked by its class
        // name.
        Intent again = StationHost.nextStarted(main.get());
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // restart left main started again, so it is stopped before being destroyed.
        main.stop().destroy();
        StationHost.settleMain(again).pause().stop().destroy();
    }

    @Test
    public void theMenuListsTheStationsByGenre() throws Exception {
        // Renames the served list's "Cities|Stations" text to "Genre|Stations", so the tabs show
        // genres; the test then waits for Jazz and Rock.
        host.write("ms-stations.json", host.read("ms-stations.json").replace("Cities|Stations", "Genre|Stations"));
        host.profileWith("start-profile.json", "\"radio_auto_on\": 0, \"ms_full_menu\": 1, \"station_list_url\": \"{base}/ms-stations.json\"");
        host.profileWith("profile.json", "\"radio_auto_on\": 0");
        ActivityController<MainActivity> main = host.startMain(30000);
        Intent choose = StationHost.openFromMenu(main.get(), "Stations");
        main.pause().stop();
        ActivityController<MultistationActivity> stations = Robolectric.buildActivity(MultistationActivity.class, choose).setup();
        View genres = stations.get().getWindow().getDecorView();
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(genres).contains("Jazz\n")
                && StationHost.screenTexts(genres).contains("Rock\n"), 15000));
        stations.pause().stop().destroy();
        // main was already paused and stopped above, so only destroy is left.
        main.destroy();
    }

    /** The near-me tab asks the station list for the stations around the device's location fix, nearest first. */
    @Test
    public void nearMeListsTheStationsAroundTheLocation() throws Exception {
        // Sets only the multistation flag, so profile.json is served as it is, and the station
        // list is the near-stations file instead.
        StationHost.config("multistation", "1");
        host.profileWith("start-profile.json", "\"radio_auto_on\": 0, \"ms_full_menu\": 1, \"station_list_url\": \"{base}/ms-near-stations.json\"");
        ActivityController<SplashActivity> splash = host.launch();
        ActivityController<MultistationActivity> stations = Robolectric.buildActivity(MultistationActivity.class,
                started(splash, MultistationActivity.class)).setup();
        View list = stations.get().getWindow().getDecorView();
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(list).contains("WSOX Near\n"), 15000));
        // After the tap the list is loaded again, so the same station name is awaited a second
        // time before the request log is checked.
        assertTrue(StationHost.tap(list, "Near Me"));
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(list).contains("WSOX Near\n"), 15000));
        // The log is also the failure message, so a mismatch shows every request received; the
        // near-me query must end with lon and lat to six decimals and then order_by=dist.
        assertTrue(host.received(), host.received().matches(
                "(?s).*GET /station/ms-near-stations.json\\?[^\n]*&lon=-74.006000&lat=40.712800&order_by=dist\n.*"));
        stations.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    @Test
    public void noStationListShowsTheConnectionError() throws Exception {
        multistation();
        // Without the served list the stations screen's request fails, and it reports this in an
        // alert dialog rather than a toast.
        new File(host.station, "ms-stations.json").delete();
        ActivityController<SplashActivity> splash = host.launch();
        ActivityController<MultistationActivity> stations = Robolectric.buildActivity(MultistationActivity.class,
                started(splash, MultistationActivity.class)).setup();
        assertTrue(StationHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        assertEquals(stations.get().getString(R.string.connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        stations.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    @Test
    public void registrationChecksRequiredFieldsAndUploadsTheForm() throws Exception {
        StationHost.config("supportUserRegistration", "true");
        ActivityController<SplashActivity> splash = host.launch();
        Intent form = started(splash, RegistrationActivity.class);
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class, form).setup();
        ViewGroup fields = registration.get().findViewById(R.id.content_layout);
        // The values below fill the fields by position, so there must be exactly seven of them.
        assertEquals("one field a config entry", 7, fields.getChildCount());
        // The seventh value is left empty, so the first Continue must be refused.
        String[] values = {"Ann", "Example", "ann@example.com", "62701", "1990", "Female", ""};
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.edit_text)).setText(values[i]);
        }
        // Reset so that the dialog awaited next can only be the one raised by this tap.
        ShadowAlertDialog.reset();
        assertTrue(StationHost.tap(registration.get().findViewById(R.id.continue_button)));
        assertTrue(StationHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        String missing = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // endsWith allows other text, such as the field's name, to come before the fixed not-set
        // message.
        assertTrue(missing, missing.endsWith(registration.get().getString(R.string.registration_not_set_text)));
        // The check for missing fields stops the form before anything is posted.
        assertTrue("nothing sent", !host.received().contains("POST"));

        ((EditText) fields.getChildAt(6).findViewById(R.id.edit_text)).setText("5550111");
        assertTrue(StationHost.tap(registration.get().findViewById(R.id.continue_button)));
        assertTrue(StationHost.runUntil(() -> registration.get().isFinishing(), 15000));
        assertEquals(RegistrationActivity.RESULT_SUCCESS, shadowOf(registration.get()).getResultCode());
        // The host keeps each posted body under received; the file ending in
        // registration-result.json holds the form, and posted[0] assumes that one exists.
        File[] posted = new File(host.station, "received").listFiles((d, name) -> name.endsWith("registration-result.json"));
        String body = host.read("received/" + posted[0].getName());
        assertTrue(body, body.contains("Ann") && body.contains("ann@example.com") && body.contains("5550111"));
        registration.pause().stop().destroy();
        splash.pause().stop().destroy();
    }
}
