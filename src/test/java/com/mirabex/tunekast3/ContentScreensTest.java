package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.host.StationHost;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The station's content screens, opened from the main screen the way a user opens them, on the served sample station. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
    }

    @After
    public void stop() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        host.stop();
    }

    private void startMain() {
        ActivityController<MainActivity> controller = host.startMain(30000);
        assertNotNull(controller);
        opened.add(controller);
        main = controller.get();
    }

    /** Creates the activity that {@code from} started last, as the system does; fails if none. */
    private Activity follow(Activity from) throws Exception {
        Intent next = StationHost.nextStarted(from);
        assertNotNull("nothing started from " + from, next);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, next).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the side menu and taps {@code item}; the screen it starts. */
    private Activity fromMenu(String item) throws Exception {
        startMain();
        assertTrue(StationHost.tap(main.findViewById(R.id.menu_button_layout)));
        assertTrue(StationHost.runUntil(() -> main.getMenuController().isOpen(), 10000));
        assertTrue(item, StationHost.tap(main.findViewById(R.id.menuFrame), item));
        StationHost.runFor(300);
        return follow(main);
    }

    private static boolean shows(Activity screen, String text) {
        return StationHost.runUntil(() -> StationHost.screenTexts(screen.getWindow().getDecorView()).contains(text), 15000);
    }

    @Test
    public void playlistPagesAndOpensSongInfo() throws Exception {
        Activity playlist = fromMenu("Playlist");
        assertTrue(shows(playlist, "Morning Tune"));
        assertTrue(shows(playlist, "Evening Song"));
        assertTrue("the next page, loaded at the list's end", shows(playlist, "Older Hit"));
        assertTrue(StationHost.tap(playlist.getWindow().getDecorView(), "Morning Tune"));
        Activity song = follow(playlist);
        assertTrue(shows(song, "Sample Sunrise"));
        assertTrue(shows(song, "2. Noon Walk"));
        assertTrue(StationHost.tap(song.findViewById(R.id.audiosample_button)));
        assertTrue("the sample plays", shows(song, "Stop sample"));
        assertTrue(StationHost.tap(song.findViewById(R.id.buy_button)));
        Intent buy = StationHost.nextStarted(song);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(host.server.getBaseUrl() + "/share.html", buy.getDataString());
    }

    @Test
    public void playlistOnUnreachableUrlSaysConnectionError() throws Exception {
        host.write("nav.json", new String(java.nio.file.Files.readAllBytes(new java.io.File(host.station, "nav.json").toPath()))
                .replace("{base}/playlist.json", "http://127.0.0.1:1/playlist.json"));
        fromMenu("Playlist");
        assertTrue(StationHost.runUntil(() -> ShadowToast.showedToast(
                main.getString(R.string.connection_error)), 15000));
    }

    @Test
    public void scheduleShowsStationTimeDays() throws Exception {
        Activity schedule = fromMenu("Schedule");
        ScheduleLineView line = (ScheduleLineView) schedule.findViewById(R.id.schedule_line_view);
        assertTrue(StationHost.runUntil(() -> line.getSchedule() != null && line.getSchedule().size() == 2, 15000));
        assertEquals("Morning Show", line.getSchedule().get(0).getActivity());
        assertEquals("Afternoon Drive", line.getSchedule().get(1).getActivity());
    }

    @Test
    public void newsShowsChannelItems() throws Exception {
        Activity news = fromMenu("News");
        assertTrue(shows(news, "New morning show starts Monday"));
        assertTrue(shows(news, "Summer concert tickets on sale"));
    }

    @Test
    public void textTheStationSendsMessageAndEmail() throws Exception {
        Activity text = fromMenu("Text The Station");
        assertTrue(shows(text, "Text WSOX FM"));
        assertFalse("an empty message is refused", text.findViewById(R.id.sms_send).isEnabled());
        ((EditText) text.findViewById(R.id.sms_text)).setText("Play more jazz");
        ((EditText) text.findViewById(R.id.email_address)).setText("fan@example.com");
        StationHost.runFor(200);
        assertTrue(StationHost.tap(text.findViewById(R.id.sms_send)));
        assertTrue(StationHost.runUntil(() -> {
            try {
                return host.received().contains("msg=Play+more+jazz") && host.received().contains("email=fan@example.com");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 15000));
        assertTrue(text.isFinishing());
    }
}
