/*
 * Runs the whole app through StationHost and writes each test's ad config to ads.json before the
 * main screen starts. Banner tests record the class name of each view added to the banner
 * container, which shows which ad network was tried, in what order, and how often. Interstitial
 * tests catch each screen the main activity starts, build it with Robolectric, close it, and then
 * check that the stream goes on. Growth of host.pcm shows that audio played, and the server's
 * request log, read through received, shows pre-roll, tracking and sync requests.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelActivity;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mirabex.tunekast3.activities.ChocolatePrerollActivity;
import com.mirabex.tunekast3.activities.DoubleClickAdInterstitialActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.WebContentTimerActivity;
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Ad placements, the audio pre-roll and ad sync, with the ad config (ad_sdk_url) served by the station, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Each test gets a fresh folder for the station files the host serves, so an ads.json or
     * preroll.json written by one test never reaches another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
    }

    /** Starts the app with {@code ads} as the served ad config. */
    private void open(String ads) throws Exception {
        // The file must be written before startMain, because the app fetches ads.json while it
        // starts.
        host.write("ads.json", ads);
        controller = host.startMain(30000);
        // If the main screen is not up within 30 s, the test fails here, before any ad check runs.
        assertNotNull(controller);
        main = controller.get();
    }

    @After
    public void stop() {
        // controller stays null when open never got that far, so only a started screen is torn
        // down; host.stop runs in every case.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Starts the app with a player banner refreshed every {@code poll} seconds: AdMarvel (no site: fails), then Google. */
    private List<String> openWithBanner(String googleUnit, int poll) throws Exception {
        // Builds one banner placement that refreshes every poll seconds and has two providers in
        // order. The admarvel provider gets only a partner_id, and the google provider gets the
        // given unit and the size 320x50.
        open("{\"ad\": [{\"type\": \"banner\", \"poll_time\": " + poll + ", \"providers\": [{\"provider\": \"admarvel\", \"params\": {\"partner_id\": \"p1\"}}, "
                + "{\"provider\": \"google\", \"params\": {\"banner_id\": \"" + googleUnit + "\", \"sizes\": \"320x50\"}}]}]}");
        // Holds the simple class name of each child added to the banner container, in the order
        // they were added, for the order and count checks.
        List<String> added = new CopyOnWriteArrayList<String>();
        ((ViewGroup) main.findViewById(R.id.admarvel_view_layout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                added.add(child.getClass().getSimpleName());
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    @Test
    public void playerBannerFallsBackToTheNextNetworkAndRefreshes() throws Exception {
        // With a 1 s poll_time, a second Google view means the banner was shown and then
        // refreshed.
        List<String> added = openWithBanner("/1/player", 1);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.admarvel_view_layout);
        // Waits until at least two Google views have been added and the current first child is a
        // Google view whose has-ad tag is set.
        assertTrue("shown, then refreshed: " + added, StationHost.runUntil(() -> Collections.frequency(added, "PublisherAdView") >= 2
                && container.getChildAt(0) instanceof PublisherAdView && container.getChildAt(0).getTag(R.id.ad_banner_has_ad_to_show) != null, 20000));
        // The view added just before the first Google view must be the admarvel one, so the
        // waterfall tried admarvel first and moved on when it failed.
        assertEquals("AdMarvelView", added.get(added.indexOf("PublisherAdView") - 1));
        assertEquals("/1/player", ((PublisherAdView) container.getChildAt(0)).getAdUnitId());
        assertTrue(container.isShown());
    }

    @Test
    public void playerBannerWithEveryNetworkFailingShowsNoAd() throws Exception {
        // The empty Google unit makes the last network fail too, so the wait is for a Google view
        // to have been tried and the container to be left empty.
        List<String> added = openWithBanner("", 1);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.admarvel_view_layout);
        assertTrue(StationHost.runUntil(() -> added.contains("PublisherAdView") && container.getChildCount() == 0, 20000));
        assertTrue("the radio plays on", StationHost.runUntil(() -> host.pcm.get() > 0, 10000));
    }

    @Test
    public void audioPrerollPlaysBeforeTheStreamAndReportsEachTrackingUrl() throws Exception {
        // preroll.json does not exist yet, so the first start finds no pre-roll. The stream plays,
        // and the log shows that the app asked for the file.
        open("{\"ad\": [], \"preroll_audio\": {\"pre_roll_audio_url\": \"{base}/preroll.json\"}}");
        assertTrue("no pre-roll served: the stream plays", StationHost.runUntil(() -> host.pcm.get() > 0 && received("GET /station/preroll.json"), 20000));
        // This is written after the first start, so only the later play taps meet a pre-roll. It
        // has an interval of 0 and two tracking URLs.
        host.write("preroll.json", "{\"pre_roll_audio_id\": \"7\", \"pre_roll_audio_url\": \"{base}/preroll.mp3\", \"pre_roll_audio_interval\": 0, "
                + "\"pre_roll_audio_tracking\": [\"{base}/track-1\", \"{base}/track-2\"]}");
        // Each pass pauses, plays, and waits for one tracking request and then fresh PCM. received
        // searches the whole log, so a request made earlier also satisfies the later pass.
        for (String tracking : new String[] {"GET /station/track-1", "GET /station/track-2"}) {
            assertTrue(StationHost.tap(main.findViewById(R.id.play_button_pause)));
            assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isPausedOrStopped(), 10000));
            assertTrue(StationHost.tap(main.findViewById(R.id.play_button_play)));
            assertTrue(tracking, StationHost.runUntil(() -> received(tracking), 20000));
            // This is sampled after the tracking request, so the next wait needs stream PCM that
            // comes after the pre-roll.
            long written = host.pcm.get();
            assertTrue("then the stream", StationHost.runUntil(() -> host.pcm.get() > written && main.getAudioServiceController().isPlaying(), 20000));
        }
    }

    @Test
    public void audioPrerollAtTheFirstStartIsFollowedByTheStream() throws Exception {
        // Here the pre-roll is in place before open, so the very first start meets it.
        host.write("preroll.json", "{\"pre_roll_audio_id\": \"7\", \"pre_roll_audio_url\": \"{base}/preroll.mp3\", \"pre_roll_audio_interval\": 0, "
                + "\"pre_roll_audio_tracking\": [\"{base}/track-1\"]}");
        open("{\"ad\": [], \"preroll_audio\": {\"pre_roll_audio_url\": \"{base}/preroll.json\"}}");
        assertTrue("the pre-roll", StationHost.runUntil(() -> received("GET /station/track-1"), 20000));
        long written = host.pcm.get();
        assertTrue("then the stream", StationHost.runUntil(() -> host.pcm.get() > written && main.getAudioServiceController().isPlaying(), 20000));
    }

    /** Starts the app with an interstitial whose providers are {@code providers} ({name, params}). */
    private void openWithInterstitial(String... providers) throws Exception {
        // providers alternates a provider name and the body of its params object, so its length
        // must be even. For example, ("admarvel", "\"partner_id\": \"p1\"") becomes [{"provider":
        // "admarvel", "params": {"partner_id": "p1"}}].
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < providers.length; i += 2) {
            list.append(i > 0 ? ", " : "").append("{\"provider\": \"").append(providers[i]).append("\", \"params\": {").append(providers[i + 1]).append("}}");
        }
        open("{\"ad\": [{\"type\": \"interstitial\", \"providers\": [" + list + "]}]}");
    }

    /** Waits for the next screen the main screen starts, and creates it as a device does. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> nextScreen(Class<?> expected) throws Exception {
        // A one-element array lets the wait lambda hand back the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        assertTrue(expected.getSimpleName(), StationHost.runUntil(() -> (next[0] = StationHost.nextStarted(main)) != null, 30000));
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // A started screen is only an intent here, so buildActivity(...).setup() creates, starts
        // and resumes it with that intent.
        return Robolectric.buildActivity((Class<Activity>) expected, next[0]).setup();
    }

    @Test
    public void adMarvelInterstitialIsShownAndClosedThenTheRadioPlays() throws Exception {
        // With both partner_id and site_id set, the admarvel screen opens and is the one expected.
        openWithInterstitial("admarvel", "\"partner_id\": \"p1\", \"site_id\": \"s1\"");
        ActivityController<Activity> ad = nextScreen(AdMarvelActivity.class);
        assertTrue(StationHost.tap(ad.get().getWindow().getDecorView(), "Close"));
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
        // PCM is sampled after the ad closes, so the wait proves that audio went on after the
        // interstitial.
        long written = host.pcm.get();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > written && main.getAudioServiceController().isPlaying(), 20000));
    }

    @Test
    public void interstitialFallsBackToDoubleClickScreen() throws Exception {
        // admarvel has no site_id and fails, so the next provider, google with interstitial unit
        // /1/inter, must supply the screen.
        openWithInterstitial("admarvel", "\"partner_id\": \"p1\"", "google", "\"interstitial_id\": \"/1/inter\", \"sizes\": \"320x480\"");
        ActivityController<Activity> ad = nextScreen(DoubleClickAdInterstitialActivity.class);
        // Walks from the activity's content frame down two first children to the view group that
        // holds the banner views.
        ViewGroup container = (ViewGroup) ((ViewGroup) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(StationHost.runUntil(() -> container.getChildAt(0) instanceof PublisherAdView
                && container.getChildAt(0).getTag(R.id.ad_banner_has_ad_to_show) != null, 10000));
        assertEquals("/1/inter", ((PublisherAdView) container.getChildAt(0)).getAdUnitId());
        // Closes the interstitial by tapping the view labelled with that close glyph.
        assertTrue(StationHost.tap(ad.get().getWindow().getDecorView(), "\u2715"));
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
    }

    @Test
    public void interstitialWithEveryNetworkFailingEndsInTheRadio() throws Exception {
        // WideOrbit's VAST gateway is a fixed outside address, which the tests' JVM never resolves: its error path
        openWithInterstitial("wideorbit", "\"sid\": \"WSOX\", \"source\": \"app\"", "admarvel", "", "google", "", "chocolate", "\"api_key\": \"k1\"");
        // Both admarvel and google have empty params. The first screen expected is the DoubleClick
        // one, which finishes on its own.
        ActivityController<Activity> dfp = nextScreen(DoubleClickAdInterstitialActivity.class);
        assertTrue("no ad unit: closes itself", StationHost.runUntil(() -> dfp.get().isFinishing(), 10000));
        dfp.pause().stop().destroy();
        // After the DoubleClick screen goes, the waterfall moves to chocolate, the last provider,
        // and its screen must finish too before playback is checked.
        ActivityController<Activity> chocolate = nextScreen(ChocolatePrerollActivity.class);
        assertTrue("an empty waterfall: the pre-roll never loads", StationHost.runUntil(() -> chocolate.get().isFinishing(), 10000));
        chocolate.pause().stop().destroy();
        long written = host.pcm.get();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > written && main.getAudioServiceController().isPlaying(), 20000));
    }
    @Test
    public void adSyncPollRequestsANewBannerForANewSyncId() throws Exception {
        // Adds ad-sync settings to the station profile, so the app polls adsync.json every second.
        host.profileWith("profile.json", "\"ad_sync\": 2, \"ad_sync_poll\": 1, \"ad_sync_url\": \"{base}/adsync.json\"");
        host.write("adsync.json", "{\"ad_sync_id\": \"ak=101\", \"ad_sync_poll\": 1}");
        // The banner refresh is set to 600 s, so any new banner within the 15 s wait below can
        // only come from the sync poll.
        List<String> added = openWithBanner("/1/player", 600);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.admarvel_view_layout);
        assertTrue(StationHost.runUntil(() -> container.getChildAt(0) instanceof PublisherAdView
                && container.getChildAt(0).getTag(R.id.ad_banner_has_ad_to_show) != null && received("GET /station/adsync.json"), 20000));
        // Counts the Google banners so far as a baseline; changing the sync id from ak=101 to
        // ak=202 must push this count higher.
        int banners = Collections.frequency(added, "PublisherAdView");
        host.write("adsync.json", "{\"ad_sync_id\": \"ak=202\", \"ad_sync_poll\": 1}");
        assertTrue("a new banner long before its 600 s refresh", StationHost.runUntil(() -> Collections.frequency(added, "PublisherAdView") > banners, 15000));
    }

    @Test
    public void commercialMetadataOpensTheTimedWebPopUpOnItsPage() throws Exception {
        // The 2 s wo_sync_timeout is the timer that is expected to close the pop-up below.
        host.profileWith("profile.json", "\"wo_sync_state\": 1, \"wo_sync_timeout\": 2");
        open("{\"ad\": []}");
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0, 20000));
        // Puts a StreamUrl pointing at share.html?commercial=1 into the stream's metadata; the app
        // must open it in the timed web screen.
        host.write("live/wsox.txt", "StreamUrl='" + host.server.getBaseUrl() + "/share.html?commercial=1';");
        ActivityController<Activity> popUp = nextScreen(WebContentTimerActivity.class);
        // This is checked at once, while the 2 s timer is still running.
        assertFalse("open until its timer ends", popUp.get().isFinishing());
        assertTrue(StationHost.runUntil(() -> received("GET /station/share.html?commercial=1"), 10000));
        assertTrue("closed by its 2 s timer", StationHost.runUntil(() -> popUp.get().isFinishing(), 10000));
        popUp.pause().stop().destroy();
    }

    /**
     * An IOException from reading the request log becomes a test failure, so callers need no
     * throws clause.
     */
    private boolean received(String request) {
        try {
            return host.received().contains(request);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
