package com.mirabex.tunekast3;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.host.StationHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Ad placements and the audio pre-roll, with the ad config (ad_sdk_url) served by the station, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final AtomicInteger pcm = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.addAndGet(data.length);

    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    /** Starts the app with {@code ads} as the served ad config. */
    private void open(String ads) throws Exception {
        host.write("ads.json", ads);
        controller = host.startMain(30000);
        assertNotNull(controller);
        main = controller.get();
    }

    @After
    public void stop() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Starts the app with a player banner refreshed every second: AdMarvel (no site: fails), then Google. */
    private List<String> openWithBanner(String googleUnit) throws Exception {
        open("{\"ad\": [{\"type\": \"banner\", \"poll_time\": 1, \"providers\": [{\"provider\": \"admarvel\", \"params\": {\"partner_id\": \"p1\"}}, "
                + "{\"provider\": \"google\", \"params\": {\"banner_id\": \"" + googleUnit + "\", \"sizes\": \"320x50\"}}]}]}");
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
        List<String> added = openWithBanner("/1/player");
        ViewGroup container = (ViewGroup) main.findViewById(R.id.admarvel_view_layout);
        assertTrue("shown, then refreshed: " + added, StationHost.runUntil(() -> Collections.frequency(added, "PublisherAdView") >= 2
                && container.getChildAt(0) instanceof PublisherAdView && container.getChildAt(0).getTag(R.id.ad_banner_has_ad_to_show) != null, 20000));
        assertEquals("AdMarvelView", added.get(added.indexOf("PublisherAdView") - 1));
        assertEquals("/1/player", ((PublisherAdView) container.getChildAt(0)).getAdUnitId());
        assertTrue(container.isShown());
    }

    @Test
    public void playerBannerWithEveryNetworkFailingShowsNoAd() throws Exception {
        List<String> added = openWithBanner("");
        ViewGroup container = (ViewGroup) main.findViewById(R.id.admarvel_view_layout);
        assertTrue(StationHost.runUntil(() -> added.contains("PublisherAdView") && container.getChildCount() == 0, 20000));
        assertTrue("the radio plays on", StationHost.runUntil(() -> pcm.get() > 0, 10000));
    }

    @Test
    public void audioPrerollPlaysBeforeTheStreamAndReportsEachTrackingUrl() throws Exception {
        host.write("preroll.json", "{\"pre_roll_audio_id\": \"7\", \"pre_roll_audio_url\": \"{base}/preroll.mp3\", \"pre_roll_audio_interval\": 0, "
                + "\"pre_roll_audio_tracking\": [\"{base}/track-1\", \"{base}/track-2\"]}");
        open("{\"ad\": [], \"preroll_audio\": {\"pre_roll_audio_url\": \"{base}/preroll.json\"}}");
        assertTrue(StationHost.runUntil(() -> pcm.get() > 0, 20000));
        String received = host.received();
        assertTrue(received, received.contains("GET /station/preroll.json"));
        assertTrue(received, received.contains("GET /station/track-1"));

        assertTrue(StationHost.tap(main.findViewById(R.id.play_button_pause)));
        assertTrue(StationHost.runUntil(() -> main.getAudioServiceController().isPausedOrStopped(), 10000));
        assertTrue(StationHost.tap(main.findViewById(R.id.play_button_play)));
        assertTrue("the next pre-roll reports the next tracking URL", StationHost.runUntil(() -> {
            try {
                return host.received().contains("GET /station/track-2");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }, 20000));
        int written = pcm.get();
        assertTrue(StationHost.runUntil(() -> pcm.get() > written && main.getAudioServiceController().isPlaying(), 20000));
    }
}
