/*
 * Starts the sample station's app through StationHost and checks what the main screen does, judged
 * by real effects. PCM counted in host.pcm shows playback, the server's request log shows fetches,
 * and the started intents show navigation. Each test writes current.json before opening, waits on
 * conditions with StationHost.runUntil, and drives taps through StationHost helpers. The
 * notification tests inflate the playback notification's layout to click its buttons, or fire its
 * content intent. Teardown clears the Twitter session and destroys the screen before stopping the
 * host.
 */
package com.mirabex.tunekast3;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.host.StationHost;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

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

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, on the sample station served by the station server, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
    }

    /** Starts the app on the served station, its current master polled every second. */
    private void open() throws Exception {
        // current.json is in place before the start, so the first poll already shows Morning Tune
        // by The Examples.
        host.write("current.json", current("Morning Tune", "The Examples"));
        controller = host.startMain(30000);
        assertNotNull(controller);
        main = controller.get();
    }

    @After
    public void stop() {
        // The Twitter session lives in a singleton that outlasts the test, so the session set in
        // menuItemsOpenTheirScreens is cleared here.
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    @Test
    public void liveStreamPlaysPausesAndPlays() throws Exception {
        open();
        assertTrue("the radio starts on its own (radio_auto_on); PCM reaches the AudioTrack", StationHost.runUntil(() -> host.pcm.get() > 0, 10000));
        assertTrue(main.getAudioServiceController().isPlaying());
        // The stream is fetched from the station's live path on the local server.
        assertTrue(host.received().contains("GET /station/live/wsox.mp3"));

        assertTrue(StationHost.tap(main.findViewById(R.id.play_button_pause)));
        assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isPausedOrStopped(), 10000));
        // Gives PCM already on its way time to land, so the 500 ms window that follows measures
        // only new audio.
        StationHost.runFor(300);
        long written = host.pcm.get();
        StationHost.runFor(500);
        assertEquals("no PCM after pause", written, host.pcm.get());
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_button_play).getVisibility());

        assertTrue(StationHost.tap(main.findViewById(R.id.play_button_play)));
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > written && main.getAudioServiceController().isPlaying(), 10000));
    }

    @Test
    public void nowPlayingFollowsStreamTitle() throws Exception {
        open();
        AutoScrollingTextView nowPlaying = (AutoScrollingTextView) main.findViewById(R.id.text_view);
        assertTrue(StationHost.runUntil(() -> "Morning Tune - The Examples".equals(nowPlaying.getText()), 10000));
        // The stream's title file and current.json are changed together to the same song, so the
        // screen must show it whichever source it follows.
        host.write("live/wsox.txt", "Night Track - ICY Band");
        host.write("current.json", current("Night Track", "ICY Band"));
        assertTrue(StationHost.runUntil(() -> "Night Track - ICY Band".equals(nowPlaying.getText()), 10000));
        // The new title is sent URL-encoded in the query: StreamTitle='Night Track - ICY Band';
        // becomes StreamTitle%3D%27Night+Track+-+ICY+Band%27%3B, with each space turned into a
        // plus sign.
        assertTrue("loaded for the new title", host.received().contains("stream_meta=StreamTitle%3D%27Night+Track+-+ICY+Band%27%3B"));
    }

    @Test
    public void nowPlayingFollowsCurrentMasterOnStreamWithoutTitles() throws Exception {
        // Deleting the title file before the start means the stream carries no titles, so only the
        // current master poll can change the text.
        new File(host.station, "live/wsox.txt").delete();
        open();
        AutoScrollingTextView nowPlaying = (AutoScrollingTextView) main.findViewById(R.id.text_view);
        assertTrue(StationHost.runUntil(() -> "Morning Tune - The Examples".equals(nowPlaying.getText()), 10000));
        host.write("current.json", current("Evening Song", "Sample Band"));
        assertTrue("polled", StationHost.runUntil(() -> "Evening Song - Sample Band".equals(nowPlaying.getText()), 10000));
    }

    @Test
    public void feedShowsPageMasterBlocks() throws Exception {
        open();
        String received = host.received();
        // The first request must be the profile, with store and station ids in its query; the
        // other documents follow it.
        assertTrue(received, received.startsWith("GET /station/profile.json?&store=google&sid=1221&sgrpid=1"));
        for (String document : new String[] {"ads.json", "nav.json", "current.json", "page.json", "logo.png"}) {
            assertTrue(document, received.contains("GET /station/" + document));
        }
        assertNotNull("the station's logo", ((ImageView) main.findViewById(R.id.station_logo)).getDrawable());
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.verticalRecycler);
        List<String> expected = Arrays.asList("Recently Played", "Morning Tune The Examples", "Station News",
                "New morning show starts Monday", "Events", "Summer Concert", "About", "About WSOX FM");
        Set<String> seen = new HashSet<String>();
        // Each attempt starts from the top and takes up to 10 half-screen steps, gathering text
        // lines as it goes. runUntil repeats the whole pass until every expected line has been
        // seen.
        assertTrue("the blocks' lines, seen scrolling through: " + seen, StationHost.runUntil(() -> {
            feed.scrollToPosition(0);
            for (int i = 0; i < 10 && !seen.containsAll(expected); i++) {
                StationHost.runFor(100);
                seen.addAll(Arrays.asList(StationHost.screenTexts(feed).split("\n")));
                feed.scrollBy(0, feed.getHeight() / 2);
            }
            return seen.containsAll(expected);
        }, 15000));
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        open();
        openMenu();
        String menu = StationHost.screenTexts(main.findViewById(R.id.menuFrame));
        assertTrue(menu, menu.startsWith("PLAYLIST\nSCHEDULE\nNEWS\nTEXT THE STATION\nCALL STATION\nSMS STATION\nSHARE\n"));
        // Each row gives the menu label, the activity's simple name, the intent extra that holds
        // the address, and the served file that address must point to.
        String[][] screens = {
            {"Playlist", "PlaylistActivity", "nxt_scrn_url", "playlist.json"},
            {"Schedule", "ScheduleActivity", "nxt_scrn_url", "schedule.json"},
            {"News", "RssActivity", "SHARED_RSS_URL", "news.xml"},
            {"Text The Station", "TextStationActivity", "contentUrl", "text.json"}};
        for (String[] screen : screens) {
            Intent intent = openFromMenu(screen[0]);
            assertEquals(screen[0], "com.mirabex.tunekast3.activities." + screen[1], intent.getComponent().getClassName());
            // The extra must be the absolute URL of the served file on the station server.
            assertEquals(screen[0], host.server.getBaseUrl() + "/" + screen[3], intent.getStringExtra(screen[2]));
        }
        Intent call = openFromMenu("Call Station");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        Intent sms = openFromMenu("SMS Station");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getDataString(), sms.getDataString().endsWith("5550100"));
        // The email choice starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent email = share("Send email…").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("WSOX FM"));
        // a user signed in to Twitter gets its composer with the station's sharing link
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(7));
        Intent tweet = share("Twitter");
        assertEquals(ComposerActivity.class.getName(), tweet.getComponent().getClassName());
        assertTrue(tweet.getStringExtra(ComposerActivity.EXTRA_TEXT).endsWith(host.server.getBaseUrl() + "/share.html"));
    }

    @Test
    public void exitMenuItemKeepsTheRadioInTheBackgroundOrExits() throws Exception {
        open();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0, 10000));
        // OK keeps the radio playing and sends the screen to the back instead of finishing it.
        assertTrue(StationHost.tap(exitDialog(), "OK"));
        assertTrue("the screen goes to the back", shadowOf(main).isTaskMovedToBack() && !main.isFinishing());
        // Pausing and stopping the screen puts the app in the background while the radio keeps
        // playing.
        controller.pause().stop();
        long written = host.pcm.get();
        assertTrue("the radio plays on", StationHost.runUntil(() -> host.pcm.get() > written, 10000));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("its notification stays", shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID));
        // The screen comes back to the front so the Exit dialog can be opened a second time.
        controller.start().resume();
        assertTrue(StationHost.tap(exitDialog(), "Exit"));
        assertTrue("the screen closes", main.isFinishing());
        controller.pause().stop().destroy();
        // Setting controller to null keeps stop() from destroying the screen a second time.
        controller = null;
        assertTrue("the radio stops", StationHost.runUntil(() -> !main.getAudioServiceController().isPlaying(), 10000));
        long stopped = host.pcm.get();
        StationHost.runFor(500);
        // No PCM in the next 500 ms shows that the player really stopped.
        assertEquals(stopped, host.pcm.get());
        assertNull("and its notification goes", shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID));
    }

    /** Opens the side menu's Exit item; the window of the box it shows. */
    private View exitDialog() {
        openMenu();
        assertTrue(StationHost.tap(main.findViewById(R.id.menuFrame), "Exit"));
        // Waits for the dialog to show before reading its window.
        assertTrue(StationHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The text about going on in the background confirms that this is the exit dialog and not
        // some other dialog.
        assertTrue(StationHost.screenTexts(dialog).contains(main.getString(R.string.continue_radio_in_background)));
        return dialog;
    }

    /** Opens the share layout from the side menu's Share item and taps {@code network}; the activity that started. */
    private Intent share(String network) {
        openMenu();
        assertTrue(StationHost.tap(main.findViewById(R.id.menuFrame), "Share"));
        // the Share item closes the drawer and opens it again (MenuBroadcastReceiver, type 17): a tap beside it closes it
        View window = main.getWindow().getDecorView();
        // Taps 10 px in from the right edge, halfway down, which is outside the drawer.
        assertTrue(StationHost.tapAt(window, window.getWidth() - 10, window.getHeight() / 2));
        assertTrue(StationHost.runUntil(() -> main.getMenuController().isClose(), 10000));
        // Once the drawer is closed, the share layout's network buttons can be reached.
        assertTrue(StationHost.tap(main.findViewById(R.id.main_share_layout), network));
        return StationHost.nextStarted(main);
    }

    @Test
    public void notificationButtonsControlPlayback() throws Exception {
        open();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0, 10000));
        notificationButton(R.id.play_button_pause).performClick();
        assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isPausedOrStopped(), 10000));
        StationHost.runFor(300);
        // Sampled after the pause has settled, so the play button must bring new PCM.
        long written = host.pcm.get();
        notificationButton(R.id.play_button_play).performClick();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > written && main.getAudioServiceController().isPlaying(), 10000));
    }

    @Test
    public void notificationOpensTheAppAgainFromTheBackground() throws Exception {
        open();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0, 10000));
        controller.pause().stop();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the notification's content intent while the screen is stopped, as a tap on the
        // notification would.
        shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID).contentIntent.send();
        Intent[] next = new Intent[1];
        assertTrue(StationHost.runUntil(() -> (next[0] = StationHost.nextStarted(main)) != null, 10000));
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].hasCategory(Intent.CATEGORY_LAUNCHER));
        // the launcher sees the main screen running and brings it back
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, next[0]).setup();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        controller.start().resume();
        // Playback kept running through the trip to the background and back.
        assertTrue(main.getAudioServiceController().isPlaying());
    }

    private View notificationButton(int id) {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID);
        // Inflates the notification's RemoteViews into a spare FrameLayout, so its play and pause
        // buttons can be found by id and clicked.
        return notification.contentView.apply(main, new FrameLayout(main)).findViewById(id);
    }

    private void openMenu() {
        assertTrue(StationHost.openMenu(main));
    }

    private Intent openFromMenu(String item) {
        Intent next = StationHost.openFromMenu(main, item);
        assertNotNull(item, next);
        return next;
    }

    private static String current(String song, String artist) {
        // Builds current.json so that it points at itself with a 1 s poll. items_md5 and cell_md5
        // are set to the song title, so each new song changes them.
        return "{\"get_curr_url\": \"{base}/current.json\", \"get_curr_poll\": 1, \"items_md5\": \"" + song + "\", \"items\": [{\"line1\": \"Now Playing\", "
                + "\"line2\": \"" + song + "\", \"line3\": \"" + artist + "\", \"cell_img\": \"{base}/cover.png\", \"cell_md5\": \"" + song + "\"}]}";
    }
}
