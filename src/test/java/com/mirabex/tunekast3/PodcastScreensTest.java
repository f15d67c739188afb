/*
 * Walks the podcast, video and downloads screens of the app under Robolectric against a
 * StationHost serving the sample station's files from a temporary folder, and plays the slider of
 * a podcast-app station. Every activity a test reaches is added to the opened list by start or
 * open, and stop destroys them in reverse order before stopping the host, so a screen closes
 * before the one that launched it. Screens are reached by tapping visible text: fromMenu opens the
 * side menu and taps an item, and open picks up the activity just started from a given screen.
 * Checks use the screen text from screenTexts, the request log from received, the sources given to
 * the MediaPlayer and Robolectric's shadows for toasts, dialogs and started intents. A test may
 * call serveAs before start to replace a served file with another from the sample station.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.PodcastEpisodeActivity;
import com.mirabex.tunekast3.host.StationHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Podcasts, episodes, the episode player and downloads, opened from the side menu and the feed of the served sample station, and a podcast-app station. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * A fresh folder for the served station in every test, removed once the test ends.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    private MainActivity main;
    /**
     * Every controller in the order it was opened; stop walks this list backwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
    }

    private void start() {
        ActivityController<MainActivity> controller = host.startMain(30000);
        // Fails at once if the main screen could not be started, before main is used.
        assertNotNull(controller);
        opened.add(controller);
        main = controller.get();
    }

    @After
    public void stop() {
        // Destroys from the last opened to the first, so child screens go down before main.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        host.stop();
    }

    @Test
    public void feedPodcastCellOpensEpisodeAndSearchCellSearches() throws Exception {
        // Has to run before start so the main screen's feed is built from the podcast page.
        serveAs("podcast-page.json", "page.json");
        start();
        View feed = main.findViewById(R.id.verticalRecycler);
        // Repeats the tap until the feed has loaded and shows the cell; runUntil passes once the
        // tap succeeds.
        assertTrue(StationHost.runUntil(() -> StationHost.tap(feed, "Episode One"), 15000));
        EpisodeActivity player = open(main, EpisodeActivity.class);
        assertTrue(StationHost.tap(player.findViewById(R.id.player_play_image_view)));
        assertTrue(StationHost.runUntil(() -> played(host.server.getBaseUrl() + "/podcast-episode-1.mp3"), 15000));
        // the search cell (below the current-playing block and the title): text typed, the keyboard's search key
        ((RecyclerView) feed).scrollToPosition(2);
        assertTrue(StationHost.runUntil(() -> feed.findViewById(R.id.podcast_search_edit) != null, 10000));
        EditText search = (EditText) feed.findViewById(R.id.podcast_search_edit);
        search.setText("Morning");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search result comes up as a new PodcastActivity that lists the shows found.
        assertShows(open(main, PodcastActivity.class), "Found by search");
    }

    @Test
    public void podcastAppStationPlaysItsSlider() throws Exception {
        // Replaces profile.json before start, so the app loads as the podcast-app station.
        serveAs("podcast-app-profile.json", "profile.json");
        start();
        // station type 3: the slider's audio items play on the main screen, through the MediaPlayer
        assertTrue(StationHost.runUntil(() -> played(host.server.getBaseUrl() + "/podcast-episode-1.mp3"), 15000));
        assertShows(main, "WSOX Podcasts");
        // the host's player ends an item in a second: the next one follows
        assertTrue(StationHost.runUntil(() -> played(host.server.getBaseUrl() + "/podcast-episode-2.mp3"), 15000));
        // Retries until the pause button exists and the tap lands.
        assertTrue(StationHost.runUntil(() -> StationHost.tap(main.findViewById(R.id.play_button_pause)), 10000));
        assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isPausedOrStopped(), 10000));
        // The log shows no request for the live stream, only the slider's items.
        assertFalse("no live stream", received().contains("live/wsox.mp3"));
    }

    @Test
    public void podcastsListShowsAndTheirEpisodes() {
        start();
        PodcastActivity shows = fromMenu("Podcasts", PodcastActivity.class);
        assertShows(shows, "Morning Show", "Talk from the morning", "Quiet Show");
        assertTrue(StationHost.tap(shows.getWindow().getDecorView(), "Morning Show"));
        PodcastEpisodeActivity episodes = open(shows, PodcastEpisodeActivity.class);
        assertShows(episodes, "Morning Show", "Episode One", "The first talk", "Episode Two");
    }

    @Test
    public void emptyShowListsNoEpisodes() {
        start();
        PodcastActivity shows = fromMenu("Podcasts", PodcastActivity.class);
        assertShows(shows, "Quiet Show");
        assertTrue(StationHost.tap(shows.getWindow().getDecorView(), "Quiet Show"));
        PodcastEpisodeActivity episodes = open(shows, PodcastEpisodeActivity.class);
        // Waits for the empty show's request, so the empty text below is checked after the
        // response was asked for and not before.
        assertTrue(StationHost.runUntil(() -> received().contains("GET /station/podcast-quiet.json"), 10000));
        assertShows(episodes, "Nothing aired yet");
        // Gives the list half a second to fill in case data arrives late; it must still hold no
        // rows.
        StationHost.runFor(500);
        assertEquals(0, ((ListView) episodes.findViewById(R.id.podcast_episode_listview)).getCount());
    }

    @Test
    public void searchFindsShowsAndEpisodes() {
        start();
        PodcastActivity shows = fromMenu("Podcasts", PodcastActivity.class);
        assertShows(shows, "Morning Show");
        ((EditText) shows.findViewById(R.id.podcast_search_edit)).setText("Morning");
        assertShows(shows, "Found by search");
        // (?s) lets .* span the log's lines, and \S* skips any other query parameters before
        // search_text=Morning; "podcast-search.json?search_text=Morning" matches with \S* empty.
        assertTrue(received().matches("(?s).*GET /station/podcast-search.json\\?\\S*search_text=Morning.*"));
        assertTrue(StationHost.tap(shows.getWindow().getDecorView(), "Morning Show"));
        PodcastEpisodeActivity episodes = open(shows, PodcastEpisodeActivity.class);
        assertShows(episodes, "Episode One");
        ((EditText) episodes.findViewById(R.id.podcast_search_edit)).setText("Two");
        // Waits for Episode One to go first, since Episode Two was already listed before the
        // search and checking it alone would pass at once.
        assertTrue(StationHost.runUntil(() -> !StationHost.screenTexts(episodes.getWindow().getDecorView()).contains("Episode One"), 15000));
        assertShows(episodes, "Episode Two");
        assertTrue(received().matches("(?s).*GET /station/podcast-morning-search.json\\?\\S*search_text=Two.*"));
    }

    @Test
    public void videoPodcastOpensVideoPlayer() {
        start();
        // a list of one show goes on to its episodes
        PodcastActivity shows = fromMenu("Videos", PodcastActivity.class);
        PodcastEpisodeActivity episodes = open(shows, PodcastEpisodeActivity.class);
        assertShows(episodes, "Session One");
        assertTrue(StationHost.tap(episodes.getWindow().getDecorView(), "Session One"));
        // A one-element array so the lambda can store the intent it finds.
        Intent[] video = new Intent[1];
        assertTrue(StationHost.runUntil(() -> (video[0] = StationHost.nextStarted(episodes)) != null, 10000));
        assertEquals("com.mirabex.tunekast3.activities.VideoActivity", video[0].getComponent().getClassName());
        assertEquals(host.server.getBaseUrl() + "/podcast-video-1.mp4", video[0].getStringExtra("uri"));
    }

    @Test
    public void episodePlayerPlaysPausesSeeksSkipsAndShares() {
        // A copy-on-write list, so the stream below can read it while the create listener adds new
        // players without a ConcurrentModificationException.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        start();
        // Waits until host.pcm is above zero, so the later comparison starts from a running count.
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0, 10000));
        EpisodeActivity player = openEpisode("Episode One");
        assertShows(player, "Episode One", "The first talk");
        assertTrue(StationHost.tap(player.findViewById(R.id.player_play_image_view)));
        assertTrue("playing: the pause button shows", StationHost.runUntil(() -> player.findViewById(R.id.player_stop_image_view).isShown(), 15000));
        assertTrue(main.getAudioServiceController().isPlaying());
        assertTrue(played(host.server.getBaseUrl() + "/podcast-episode-1.mp3"));
        // paused at once: the host's media player plays an episode for a second
        assertTrue(StationHost.tap(player.findViewById(R.id.player_stop_image_view)));
        assertTrue(StationHost.runUntil(() -> player.findViewById(R.id.player_play_image_view).isShown(), 10000));
        assertTrue(main.getAudioServiceController().isPausedOrStopped());
        // Takes the count after pausing; unchanged after 500 ms means nothing more was written.
        long written = host.pcm.get();
        StationHost.runFor(500);
        assertEquals("the radio stopped", written, host.pcm.get());
        // seek: a touch on the bar three quarters along moves the paused episode there
        SeekBar bar = (SeekBar) player.findViewById(R.id.player_progress_bar);
        int[] at = new int[2];
        // Fills at with the bar's left and top in the window; a bar at x 40 and 400 wide is
        // touched at x 340, halfway down its height.
        bar.getLocationInWindow(at);
        assertTrue(StationHost.tapAt(player.getWindow().getDecorView(), at[0] + bar.getWidth() * 0.75f, at[1] + bar.getHeight() / 2f));
        assertTrue(bar.getProgress() + " of " + bar.getMax(), bar.getProgress() > bar.getMax() / 2);
        // Passes once any created player's raw position equals the bar's progress, which shows the
        // seek reached the player.
        assertTrue("the episode is where the bar shows", StationHost.runUntil(() -> players.stream().anyMatch(p -> p.getCurrentPositionRaw() == bar.getProgress()), 10000));

        assertTrue(StationHost.tap(player.findViewById(R.id.player_next_button_layout)));
        assertShows(player, "Episode Two");
        assertTrue(StationHost.tap(player.findViewById(R.id.player_previous_button_layout)));
        assertShows(player, "Episode One");

        assertTrue(StationHost.tap(player.findViewById(R.id.player_share_layout)));
        assertTrue(StationHost.runUntil(() -> StationHost.tap(player.findViewById(R.id.episode_share_layout), "Send email…"), 10000));
        // The started intent carries the e-mail intent under EXTRA_INTENT, and its text must name
        // the episode and its show.
        Intent email = StationHost.nextStarted(player).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("\"Episode One\" from Morning Show"));
    }

    @Test
    public void downloadedEpisodeIsListedPlayedAndDeleted() throws Exception {
        start();
        EpisodeActivity player = openEpisode("Episode One");
        assertTrue(StationHost.tap(player.findViewById(R.id.player_download_image_view)));
        // String.valueOf turns a missing toast into "null", so the comparison does not fail on
        // null before the download ends.
        assertTrue(StationHost.runUntil(() -> "Download complete".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 15000));
        File file = new File(player.getExternalFilesDir(null), "temp/e1");
        // The saved file must match the served episode byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(host.station, "podcast-episode-1.mp3").toPath()), Files.readAllBytes(file.toPath()));

        DownloadsActivity downloads = fromMenu("Downloads", DownloadsActivity.class);
        assertShows(downloads, "Morning Show", "Episode One");
        assertTrue(StationHost.tap(downloads.getWindow().getDecorView(), "Episode One"));
        EpisodeActivity fromFile = open(downloads, EpisodeActivity.class);
        assertTrue(StationHost.tap(fromFile.findViewById(R.id.player_play_image_view)));
        // Played from the local file's absolute path, not from the server address.
        assertTrue(StationHost.runUntil(() -> played(file.getAbsolutePath()), 15000));

        // Enters edit mode, taps the delete area and confirms with the dialog's positive button.
        assertTrue(StationHost.tap(downloads.getWindow().getDecorView(), "Edit"));
        assertTrue(StationHost.tap(downloads.findViewById(R.id.download_accept_delete_area)));
        assertTrue(StationHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)));
        // Waits for the file to be removed; the list is checked only afterwards.
        assertTrue(StationHost.runUntil(() -> !file.exists(), 10000));
        assertFalse(StationHost.screenTexts(downloads.getWindow().getDecorView()).contains("Episode One"));
    }

    private EpisodeActivity openEpisode(String title) {
        PodcastActivity shows = fromMenu("Podcasts", PodcastActivity.class);
        assertShows(shows, "Morning Show");
        assertTrue(StationHost.tap(shows.getWindow().getDecorView(), "Morning Show"));
        PodcastEpisodeActivity episodes = open(shows, PodcastEpisodeActivity.class);
        assertShows(episodes, title);
        assertTrue(StationHost.tap(episodes.getWindow().getDecorView(), title));
        return open(episodes, EpisodeActivity.class);
    }

    private <T extends Activity> T fromMenu(String item, Class<T> type) {
        assertTrue(StationHost.openMenu(main));
        // The item's text is the assertion message, so a failed tap names the menu item.
        assertTrue(item, StationHost.tap(main.findViewById(R.id.menuFrame), item));
        return open(main, type);
    }

    private <T extends Activity> T open(Activity from, Class<T> type) {
        // Registers the controller so stop destroys this screen too.
        ActivityController<T> controller = StationHost.openNext(from, type);
        opened.add(controller);
        return controller.get();
    }

    /** Serves the sample station's {@code file} in place of {@code as}. */
    private void serveAs(String file, String as) throws Exception {
        // REPLACE_EXISTING overwrites the served file; the copy affects only what the app loads
        // after it.
        Files.copy(new File(host.station, file).toPath(), new File(host.station, as).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Whether the device's MediaPlayer was given {@code source}. */
    private boolean played(String source) {
        // DataSource.toDataSource turns the string into the same kind of value the host records,
        // so contains compares like with like.
        return host.mediaSources.contains(DataSource.toDataSource(source));
    }

    private String received() {
        try {
            return host.received();
        } catch (java.io.IOException e) {
            // Turns the checked IOException into an AssertionError so received can be called
            // inside runUntil's lambdas.
            throw new AssertionError(e);
        }
    }

    private static void assertShows(Activity activity, String... texts) {
        View window = activity.getWindow().getDecorView();
        // All texts must be present in one reading of the screen; the match is by substring, so a
        // text also matches inside a longer line.
        assertTrue("shows " + String.join(", ", texts), StationHost.runUntil(() -> {
            String shown = StationHost.screenTexts(window);
            for (String text : texts) {
                if (!shown.contains(text)) {
                    return false;
                }
            }
            return true;
        }, 15000));
    }
}
