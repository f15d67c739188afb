/*
 * Robolectric tests that open the app's content screens the way a user does, against a sample
 * station that StationHost serves from a temporary folder. Each test starts main (or the splash),
 * taps a menu item, button or feed cell, and follow() builds whatever activity was last started so
 * the next step can act on it. Checks read screen texts, web view addresses, the requests the
 * served station received and the audio controller's flags. Every controller built here goes into
 * opened, which stop() tears down from last to first before stopping the host. Tests that rewrite
 * a served file do so before opening any screen.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.host.ShadowFusedLocationProviderClient;
import com.mirabex.tunekast3.host.StationHost;
import com.mirabex.tunekast3.verticalui.VerticalViewCarouselCell;
import com.mirabex.tunekast3.verticalui.VerticalViewCurrentPlayingCell;
import com.mirabex.tunekast3.verticalui.VerticalViewMoreCell;
import com.mirabex.tunekast3.verticalui.VerticalViewTextRssCell;
import com.mirabex.tunekast3.views.ScheduleLineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station's content screens, opened from the main screen the way a user opens them, on the served sample station. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * JUnit creates a fresh folder before start() runs and deletes it after stop(), so served
     * files edited by one test never reach another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Built anew in start(); expected addresses are formed from its server's base URL.
     */
    private StationHost host;
    /**
     * Every controller built by this class, in the order started; stop() walks it backwards and
     * closeFinished() drops entries from it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only by startMain(); follow(main), tapMenu and the feed helpers read it, so they need
     * startMain() to have run first.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Each test starts from the app prepared on profile.json; a test's own host.write calls
        // come after this and before any screen opens.
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
    }

    @After
    public void stop() {
        // Newest first, so a screen is destroyed before the one that started it, as when a back
        // stack unwinds; the host stops only once every screen is gone.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        host.stop();
    }

    private void startMain() {
        // Waits up to 30 s for main to come up; a null controller means it never did, and the
        // assert fails the test there.
        ActivityController<MainActivity> controller = host.startMain(30000);
        assertNotNull(controller);
        opened.add(controller);
        main = controller.get();
    }

    /** Creates the activity that {@code from} started last, as the system does; fails if none. */
    private Activity follow(Activity from) throws Exception {
        // One-slot array, because a lambda may only capture effectively final locals yet has to
        // hand the found intent back.
        Intent[] next = new Intent[1];
        // Polls for up to 15 s, so a screen that starts its next one asynchronously still counts.
        assertTrue("nothing started from " + from, StationHost.runUntil(() -> (next[0] = StationHost.nextStarted(from)) != null, 15000));
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(next[0].getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, the same sequence a system
        // launch goes through.
        ActivityController<Activity> controller = Robolectric.buildActivity(type, next[0]).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Takes the screens that finished through pause, stop and destroy, as the system does. */
    private void closeFinished() {
        // Loops over a copy because entries are removed inside the loop; removing from the list
        // being iterated would throw ConcurrentModificationException.
        for (ActivityController<?> controller : new ArrayList<>(opened)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                opened.remove(controller);
            }
        }
    }

    /** Opens the side menu and taps {@code item}; the screen it starts. */
    private Activity fromMenu(String item) throws Exception {
        // tapMenu starts main itself, so a test that uses fromMenu or tapMenu must not call
        // startMain() first, or a second main would open.
        tapMenu(item);
        return follow(main);
    }

    private void tapMenu(String item) {
        startMain();
        assertTrue(StationHost.openMenu(main));
        assertTrue(item, StationHost.tap(main.findViewById(R.id.menuFrame), item));
        // Runs the main looper for 300 ms so the tap's effects settle before anything looks for a
        // started screen.
        StationHost.runFor(300);
    }

    /** The address the screen's web view was given. */
    private static String webUrl(View view) {
        // Depth-first search: a WebView answers with its shadow's last loaded URL, and a group
        // returns the first non-null answer among its children in order.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        // The instanceof test in the loop condition makes a plain view skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = webUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /**
     * True once the host's log of received requests contains the substring within 15 s; an
     * IOException while reading counts as not yet, and polling goes on.
     */
    private boolean received(String request) {
        return StationHost.runUntil(() -> {
            try {
                return host.received().contains(request);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 15000);
    }

    /**
     * True once text is among the texts collected from the screen's whole decor view, polling for
     * up to 15 s while the content loads.
     */
    private static boolean shows(Activity screen, String text) {
        return StationHost.runUntil(() -> StationHost.screenTexts(screen.getWindow().getDecorView()).contains(text), 15000);
    }

    @Test
    public void playlistPagesAndOpensSongInfo() throws Exception {
        Activity playlist = fromMenu("Playlist");
        assertTrue(shows(playlist, "Morning Tune"));
        assertTrue(shows(playlist, "Evening Song"));
        // The sample's first playlist page holds the first two titles; the third only appears once
        // the list reaches its end and the next page is fetched.
        assertTrue("the next page, loaded at the list's end", shows(playlist, "Older Hit"));
        assertTrue(StationHost.tap(playlist.getWindow().getDecorView(), "Morning Tune"));
        Activity song = follow(playlist);
        assertTrue(shows(song, "Sample Sunrise"));
        assertTrue(shows(song, "2. Noon Walk"));
        assertTrue(StationHost.tap(song.findViewById(R.id.audiosample_button)));
        // The button's own label switches to Stop sample while the sample plays.
        assertTrue("the sample plays", shows(song, "Stop sample"));
        assertTrue(StationHost.tap(song.findViewById(R.id.videosample_button)));
        Activity video = follow(song);
        // The video screen's VideoView must have been handed the sample's video link on the served
        // station.
        assertEquals(host.server.getBaseUrl() + "/live/wsox.mp3?video=1", shadowOf((android.widget.VideoView) first(video.getWindow().getDecorView(),
                android.widget.VideoView.class)).getVideoURIString());
        assertTrue(StationHost.tap(song.findViewById(R.id.buy_button)));
        // The buy link goes out as an ACTION_VIEW intent for an outside browser, so it is
        // inspected rather than followed.
        Intent buy = StationHost.nextStarted(song);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(host.server.getBaseUrl() + "/share.html", buy.getDataString());
    }

    @Test
    public void playlistOnUnreachableUrlSaysConnectionError() throws Exception {
        // Points the playlist at a local port where nothing is expected to listen, so the fetch
        // fails at the connection.
        host.write("nav.json", host.read("nav.json")
                .replace("{base}/playlist.json", "http://127.0.0.1:1/playlist.json"));
        fromMenu("Playlist");
        assertTrue(StationHost.runUntil(() -> ShadowToast.showedToast(
                main.getString(R.string.connection_error)), 15000));
    }

    @Test
    public void scheduleShowsStationTimeDays() throws Exception {
        Activity schedule = fromMenu("Schedule");
        ScheduleLineView line = (ScheduleLineView) schedule.findViewById(R.id.schedule_line_view);
        // Two entries are what the sample schedule holds for the day the screen opens on.
        assertTrue(StationHost.runUntil(() -> line.getSchedule() != null && line.getSchedule().size() == 2, 15000));
        assertEquals("Morning Show", line.getSchedule().get(0).getActivity());
        assertEquals("Afternoon Drive", line.getSchedule().get(1).getActivity());
    }

    @Test
    public void scheduleDayTabShowsThatDaysShows() throws Exception {
        // Seven lists, one per day of the week: the first holds Morning Show, the second Tuesday
        // Talk, the rest are empty, so the opening day shows exactly one show.
        host.write("schedule.json", "{\"page_name\":\"schedule\",\"items\":[[" + show("Morning Show", "1") + "],["
                + show("Tuesday Talk", "2") + "],[],[],[],[],[]]}");
        Activity schedule = fromMenu("Schedule");
        ScheduleLineView line = (ScheduleLineView) schedule.findViewById(R.id.schedule_line_view);
        assertTrue(StationHost.runUntil(() -> line.getSchedule() != null && line.getSchedule().size() == 1, 15000));
        assertEquals("Morning Show", line.getSchedule().get(0).getActivity());
        assertTrue(StationHost.tap(schedule.findViewById(R.id.schedule_day_tuesday)));
        // Tapping the Tuesday tab swaps the line's first entry from Morning Show to Tuesday Talk.
        assertTrue(StationHost.runUntil(() -> "Tuesday Talk".equals(line.getSchedule().get(0).getActivity()), 15000));
    }

    private static String show(String name, String day) {
        // One schedule entry with fixed 06:00 to 10:00 times; name and day are pasted in
        // unescaped, so they must not contain quotes or backslashes.
        return "{\"show_name\":\"" + name + "\",\"start_time\":\"06:00:00\",\"end_time\":\"10:00:00\",\"day_of_week\":\"" + day + "\",\"active\":\"1\"}";
    }

    @Test
    public void scheduleDayWithoutShowsSaysSo() throws Exception {
        // Every day empty; the view then holds one placeholder entry whose activity text is the
        // not-available message.
        host.write("schedule.json", "{\"page_name\":\"schedule\",\"items\":[[],[],[],[],[],[],[]]}");
        Activity schedule = fromMenu("Schedule");
        ScheduleLineView line = (ScheduleLineView) schedule.findViewById(R.id.schedule_line_view);
        assertTrue(StationHost.runUntil(() -> line.getSchedule() != null && line.getSchedule().size() == 1, 15000));
        assertEquals(schedule.getString(R.string.schedule_message_not_available), line.getSchedule().get(0).getActivity());
    }

    @Test
    public void textTheStationSendsMessageAndEmail() throws Exception {
        Activity text = fromMenu("Text The Station");
        assertTrue(shows(text, "Text WSOX FM"));
        // Send stays disabled until a message is typed.
        assertFalse("an empty message is refused", text.findViewById(R.id.sms_send).isEnabled());
        ((EditText) text.findViewById(R.id.sms_text)).setText("Play more jazz");
        ((EditText) text.findViewById(R.id.email_address)).setText("fan@example.com");
        // Gives the screen time to react to the typed fields before Send is tapped.
        StationHost.runFor(200);
        assertTrue(StationHost.tap(text.findViewById(R.id.sms_send)));
        // The message travels form-encoded, with spaces as plus signs.
        assertTrue(received("msg=Play+more+jazz"));
        assertTrue(received("email=fan@example.com"));
        // The screen finishes itself once the message is sent.
        assertTrue(text.isFinishing());
    }

    @Test
    public void trafficButtonShowsReportsAndPlaysThem() throws Exception {
        startMain();
        assertTrue(StationHost.tap(main.findViewById(R.id.traffic_button_layout)));
        Activity traffic = follow(main);
        assertTrue(shows(traffic, "Sample City"));
        assertTrue(shows(traffic, "I-95 North"));
        assertTrue(shows(traffic, "Route 1"));
        assertTrue(StationHost.tap(traffic.findViewById(R.id.traffic_player_play)));
        assertTrue("one report plays", StationHost.runUntil(() -> main.getAudioServiceController().isPlayTraffic(), 10000));
        assertTrue(StationHost.tap(traffic.findViewById(R.id.traffic_play_all)));
        assertTrue("all reports play, from the play-all list", StationHost.runUntil(() -> {
            try {
                // Splitting on the request line yields more than two parts only if it appears at
                // least twice, once for the screen's first load and again for play-all; for
                // example "a X b X c" splits into three parts.
                return host.received().split("GET /station/traffic-master.json").length > 2;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 15000));
    }

    @Test
    public void trafficWithoutReportsSaysSoAndItsEditDoesNothing() throws Exception {
        // An empty report list makes the screen show its not-available dialog.
        host.write("traffic-master.json", "");
        startMain();
        assertTrue(StationHost.tap(main.findViewById(R.id.traffic_button_layout)));
        Activity traffic = follow(main);
        assertTrue(StationHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && StationHost.screenTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The traffic service is not available right now."), 15000));
        assertTrue(StationHost.tap(traffic.findViewById(R.id.header_button_edit)));
        // Edit has nothing to act on here, and the screen stays open.
        assertFalse(traffic.isFinishing());
    }

    @Test
    public void weatherButtonOpensPageAndForecastAtTheFix() throws Exception {
        startMain();
        // The radio must be playing first, or the pause asserted below would prove nothing.
        assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isRadioPlaying(), 10000));
        assertTrue(StationHost.tap(main.findViewById(R.id.weather_button_layout)));
        Activity weather = follow(main);
        String page = webUrl(weather.getWindow().getDecorView());
        // The page address must carry the coordinates of the fix that the shadowed location client
        // reports, with six decimals.
        assertTrue(page, page.startsWith(host.server.getBaseUrl() + "/weather-page.html?") && page.endsWith("&lat=40.712800&lon=-74.006000"));
        assertTrue(received("/weather-audio.json?") && received("lat=40.712800&lon=-74.006000"));
        // The radio pauses so the forecast can play.
        assertTrue("the radio pauses", StationHost.runUntil(() -> !main.getAudioServiceController().isRadioPlaying(), 10000));
        assertTrue(received("GET /station/weather-page.html?"));
        assertTrue("the forecast plays", StationHost.runUntil(() -> main.getAudioServiceController().isWeatherAudioPlay(), 10000));
        assertTrue("to its end", StationHost.runUntil(() -> !main.getAudioServiceController().isWeatherAudioPlay(), 10000));
        assertTrue(StationHost.tap(weather.findViewById(R.id.header_back_button)));
        assertTrue(StationHost.runUntil(weather::isFinishing, 10000));
        // Only after the finished weather screen goes through pause, stop and destroy does the
        // radio resume, so this call has to come before the last check.
        closeFinished();
        assertTrue("the radio resumes when the screen closes", StationHost.runUntil(() -> main.getAudioServiceController().isRadioPlaying(), 15000));
    }

    @Test
    public void weatherLeadAndForecastPlayInTurnToTheEnd() throws Exception {
        // A forecast in two parts, lead then forecast, both served from the station's live stream
        // address.
        host.write("weather-audio.json", "{\"line_1\": \"Sunny\", \"lead\": \"{base}/live/wsox.mp3?weather=lead\", "
                + "\"forecast\": \"{base}/live/wsox.mp3?weather=forecast\"}");
        startMain();
        assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isRadioPlaying(), 10000));
        assertTrue(StationHost.tap(main.findViewById(R.id.weather_button_layout)));
        follow(main);
        assertTrue("the lead plays", StationHost.runUntil(() -> main.getAudioServiceController().isWeatherAudioPlay(), 30000));
        // finished together with no weather audio playing shows that both parts ran in turn, not
        // just the lead.
        assertTrue("then the forecast, to the end", StationHost.runUntil(() -> main.getAudioServiceController().getWeatherState().finished
                && !main.getAudioServiceController().isWeatherAudioPlay(), 60000));
    }

    @Test
    public void weatherWithoutFixSaysSo() throws Exception {
        // Clearing the shadow's last location leaves the weather button with no fix to use.
        ShadowFusedLocationProviderClient.lastLocation = null;
        startMain();
        assertTrue(StationHost.tap(main.findViewById(R.id.weather_button_layout)));
        assertTrue(StationHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && StationHost.screenTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unable to get your current location."), 15000));
    }

    @Test
    public void socialShowsBothChannelsAndFollowUsOpensThePage() throws Exception {
        Activity social = fromMenu("Social");
        assertTrue(shows(social, "New morning show starts Monday"));
        assertTrue("the second channel", shows(social, "Backstage with the Morning Show"));
        assertTrue(StationHost.tap(social.findViewById(R.id.follow_us_layout)));
        Activity page = follow(social);
        assertTrue(webUrl(page.getWindow().getDecorView()).startsWith(host.server.getBaseUrl() + "/share.html"));
        assertTrue(received("GET /station/share.html"));
        WebView web = (WebView) page.findViewById(R.id.web_controls_content);
        assertTrue(StationHost.tap(page.findViewById(R.id.web_controls_reload)));
        // One tap on reload must reach the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void websiteOpensTheServedPage() throws Exception {
        Activity page = fromMenu("Website");
        assertEquals(host.server.getBaseUrl() + "/share.html", webUrl(page.getWindow().getDecorView()));
        assertTrue(received("GET /station/share.html"));
        assertTrue(StationHost.tap(page.findViewById(R.id.web_info_close)));
        // Close takes effect only after the empty page has loaded, so the finish is polled rather
        // than checked at once.
        assertTrue("closes once the empty page is in", StationHost.runUntil(page::isFinishing, 10000));
    }

    @Test
    public void helpItemOpensWebContent() throws Exception {
        Activity page = fromMenu("Help");
        assertEquals("WebContentActivity", page.getClass().getSimpleName());
        assertEquals(host.server.getBaseUrl() + "/share.html", webUrl(page.getWindow().getDecorView()));
        assertTrue(received("GET /station/share.html"));
    }

    @Test
    public void nielsenItemWithoutSdkOptOutPageSaysSo() throws Exception {
        tapMenu("Nielsen");
        assertTrue(StationHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && StationHost.screenTexts(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(main.getString(R.string.nielsen_no_opt_out_url)), 10000));
        // assertEquals with null: the dialog appears instead of any opt-out screen.
        assertEquals("no opt-out screen", null, StationHost.nextStarted(main));
    }

    @Test
    public void moreOnRecentlyPlayedOpensPlaylist() throws Exception {
        startMain();
        assertTrue("the More cell, scrolling the feed down to it", tapFeedCell(VerticalViewMoreCell.class, 15000));
        Activity playlist = follow(main);
        assertEquals("PlaylistActivity", playlist.getClass().getSimpleName());
        assertTrue(shows(playlist, "Evening Song"));
    }

    @Test
    public void carouselItemTapOpensItsPage() throws Exception {
        startMain();
        assertTrue("the carousel cell, scrolling the feed down to it", tapFeedCell(VerticalViewCarouselCell.class, 20000));
        Activity page = follow(main);
        assertEquals("WebInfoActivity", page.getClass().getSimpleName());
        // The carousel item's page address reaches the info screen as its content_url extra.
        assertEquals(host.server.getBaseUrl() + "/share.html", page.getIntent().getStringExtra("content_url"));
        assertTrue(received("GET /station/share.html"));
    }

    @Test
    public void nowPlayingTapOpensSongInfo() throws Exception {
        startMain();
        Activity song = tapNowPlaying();
        assertEquals("SongInfoActivity", song.getClass().getSimpleName());
        assertTrue(shows(song, "Sample Sunrise"));
    }

    @Test
    public void songInfoOfASingleTrackPlaysItsSample() throws Exception {
        host.write("songinfo-morning-tune.json", host.read("songinfo-morning-tune.json")
                .replace("\"album_song\": {\"items\": {\"1\": \"Morning Tune\", \"2\": \"Noon Walk\"}},", ""));
        startMain();
        Activity song = tapNowPlaying();
        assertTrue(shows(song, "Sample Sunrise"));
        assertTrue(StationHost.tap(song.findViewById(R.id.audiosample_button)));
        assertTrue("the sample plays", shows(song, "Stop sample"));
    }

    @Test
    public void nowPlayingVideoTapOpensVideoOnItsUrl() throws Exception {
        // Turns the current song's song_info link into a video link to clip.mp4, so tapping
        // now-playing opens the video screen.
        host.write("current.json", host.read("current.json").replace("\"song_info\"", "\"video\"").replace("songinfo-morning-tune.json", "clip.mp4"));
        startMain();
        Activity video = tapNowPlaying();
        assertEquals("VideoActivity", video.getClass().getSimpleName());
        assertEquals(host.server.getBaseUrl() + "/clip.mp4", video.getIntent().getStringExtra("uri"));
        assertFalse("a video with its URL plays on", video.isFinishing());
        VideoView view = (VideoView) video.findViewById(R.id.video_view);
        assertTrue(view.isPlaying());
        // The video screen's controller is the last one in opened, since follow() added it last;
        // pausing and resuming it stands in for leaving the screen and coming back.
        opened.get(opened.size() - 1).pause().resume();
        assertTrue("and plays again when the screen comes back", view.isPlaying());
    }

    /** Taps the feed's now-playing cell once it shows; the screen the tap opens. */
    private Activity tapNowPlaying() throws Exception {
        View[] cell = new View[1];
        // The now-playing cell appears only once the feed has loaded, so the search in the
        // recycler is polled.
        assertTrue(StationHost.runUntil(() -> (cell[0] = first(main.findViewById(R.id.verticalRecycler), VerticalViewCurrentPlayingCell.class)) != null, 15000));
        assertTrue(StationHost.tap(cell[0]));
        return follow(main);
    }

    /** Starts the app on a station whose privacy policy (privacy_policy_md5) has changed. */
    private ActivityController<SplashActivity> launchOnChangedPolicy() throws Exception {
        // Serves a profile whose privacy policy hash and address lead the splash to ask for the
        // policy again.
        host.profileWith("profile.json", "\"privacy_policy_md5\": \"p2\", \"privacy_policy_url\": \"{base}/share.html\"");
        // Kept in opened so stop() also tears down the splash.
        ActivityController<SplashActivity> splash = host.launch();
        opened.add(splash);
        return splash;
    }

    @Test
    public void changedPrivacyPolicyIsAskedAndAcceptGoesOnToMain() throws Exception {
        ActivityController<SplashActivity> splash = launchOnChangedPolicy();
        Activity licence = follow(splash.get());
        assertEquals("LicenceActivity", licence.getClass().getSimpleName());
        assertTrue(received("GET /station/share.html"));
        View accept = licence.findViewById(R.id.licence_accept_button);
        // Accept becomes enabled only after the policy page has loaded.
        assertTrue("accept, once the policy is read", StationHost.runUntil(accept::isEnabled, 15000));
        assertTrue(StationHost.tap(accept));
        assertTrue(licence.isFinishing());
        // Robolectric does not hand results back on its own, so the licence's result code and
        // intent are given to the splash as the system would when the licence finishes.
        shadowOf(splash.get()).receiveResult(licence.getIntent(), shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        // On acceptance the splash goes on to start main.
        assertEquals("MainActivity", follow(splash.get()).getClass().getSimpleName());
    }

    @Test
    public void settingsShowPrivacyPolicyAndOptOutIsKept() throws Exception {
        Activity settings = fromMenu("Settings");
        assertTrue(StationHost.tap(settings.findViewById(R.id.settings_privacy_policy_item)));
        Activity policy = follow(settings);
        assertEquals("PrivacyPolicyActivity", policy.getClass().getSimpleName());
        assertTrue(received("GET /station/privacy-policy.html"));
        // The opt-out flag sent with station requests is 0 while the device's advertising setting
        // allows tracking.
        assertTrue("the device answered its advertising id: not opted out", received("opt_out=0"));
        assertTrue(StationHost.tap(settings.findViewById(R.id.settings_opt_out_item)));
        Activity optOut = follow(settings);
        assertTrue(received("GET /station/privacy-opt-out.html"));
        assertTrue(StationHost.tap(optOut.findViewById(R.id.opt_out_accept_button)));
        assertTrue(StationHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && StationHost.screenTexts(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(optOut.getString(R.string.opt_out_confirmation_text)), 10000));
        // Tapping opt-out a second time shows a dialog telling the user the choice was already
        // made.
        assertTrue("the setting now says so", StationHost.tap(settings.findViewById(R.id.settings_opt_out_item)));
        assertTrue(StationHost.runUntil(() -> StationHost.screenTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(settings.getString(R.string.opt_out_repeat_message)), 10000));
    }

    @Test
    public void privacyPolicyCancelClosesTheApp() throws Exception {
        ActivityController<SplashActivity> splash = launchOnChangedPolicy();
        Activity licence = follow(splash.get());
        assertTrue(StationHost.tap(licence.findViewById(R.id.licence_cancel_button)));
        shadowOf(splash.get()).receiveResult(licence.getIntent(), shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        // After cancel, the splash is started again only to close the app.
        Activity again = follow(splash.get());
        assertTrue("the splash comes back only to close", again.getIntent().getBooleanExtra("needClose", false) && again.isFinishing());
        // No splash image means the screen never set up its layout and loaded nothing.
        assertNull("and neither shows nor loads the station again", again.findViewById(R.id.splash_image_view));
    }

    @Test
    public void youtubeVideoCellFallsBackToTheWebPage() throws Exception {
        startMain();
        assertTrue("the video cell, scrolling the feed down to it", tapFeedCell(VerticalViewTextRssCell.class, 20000));
        Activity episode = follow(main);
        assertEquals("YoutubeEpisodeActivity", episode.getClass().getSimpleName());
        Activity web = follow(episode);
        assertEquals("without the YouTube service", "FullScreenWebActivity", web.getClass().getSimpleName());
        // With no YouTube service under Robolectric, the episode screen passes the video's watch
        // page to a full-screen web screen.
        assertEquals("http://www.youtube.com/watch?v=wsoxStudio1", web.getIntent().getStringExtra("content_url"));
    }

    private static View first(View view, Class<?> type) {
        // Matches by isInstance, so subclasses of type count too; returns whatever
        // StationHost.find returns when no view matches.
        return StationHost.find(view, type::isInstance);
    }

    /** Scrolls the feed down until a cell of {@code type} shows, and taps it; false if none within {@code ms}. */
    private boolean tapFeedCell(Class<?> type, long ms) {
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.verticalRecycler);
        return StationHost.runUntil(() -> {
            View cell = first(feed, type);
            // While no cell is found, each poll scrolls down a third of the feed's height (300 px
            // for a 900 px feed) so more cells get bound; once one is found, no scroll happens.
            feed.scrollBy(0, cell == null ? feed.getHeight() / 3 : 0);
            // A failed tap returns false, and polling goes on until the time limit.
            return cell != null && StationHost.tap(cell);
        }, ms);
    }
}
