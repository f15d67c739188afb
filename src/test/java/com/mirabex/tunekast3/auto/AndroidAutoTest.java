/*
 * Uses the app once on the phone so that a station is stored, pauses it and closes the main
 * screen. It then connects a MediaBrowserCompat to AndroidAutoService the way a car would, and
 * subscribes to the browse root until the station's item appears. Play and pause go through a
 * MediaControllerCompat built on the browser's session token. The test checks both the audio
 * counted by the host and the session's playback state.
 */
package com.mirabex.tunekast3.auto;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.host.StationHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Android Auto: a car's media browser connects to AndroidAutoService, browses the station, and plays and pauses it through the session. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    /**
     * Stays null until the test binds the service, so stop() only destroys it if the test got that
     * far, and still stops the host.
     */
    private ServiceController<AndroidAutoService> service;

    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        host.stop();
    }

    @Test
    public void carBrowsesPlaysAndPausesTheStation() throws Exception {
        // the app has been used on the phone before (its station is stored): the radio paused, the app closed
        ActivityController<MainActivity> main = host.startMain(30000);
        // A positive pcm count on the host shows audio is flowing before pause is tapped.
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0, 20000));
        assertTrue(StationHost.tap(main.get().findViewById(R.id.play_button_pause)));
        assertTrue(StationHost.runUntil(() -> main.get().getAudioServiceController().isPausedOrStopped(), 10000));
        main.pause().stop().destroy();
        // Binds the service for the media browser service action, which is the action
        // MediaBrowserCompat connects through.
        service = StationHost.bindable(AndroidAutoService.class, "android.media.browse.MediaBrowserService");
        Application app = RuntimeEnvironment.getApplication();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AndroidAutoService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(StationHost.runUntil(browser::isConnected, 10000));
        List<String> titles = new ArrayList<String>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                // Each load replaces the list instead of adding to it.
                titles.clear();
                for (MediaBrowserCompat.MediaItem item : children) {
                    // Entries read "mediaId title", for example "stream WSOX FM" for the station.
                    titles.add(item.getMediaId() + " " + item.getDescription().getTitle());
                }
            }
        });
        assertTrue("the station in the browse tree: " + titles, StationHost.runUntil(() -> titles.contains("stream WSOX FM"), 30000));

        // the car plays the station through the session's transport controls, and pauses it
        MediaControllerCompat car = new MediaControllerCompat(app, browser.getSessionToken());
        // Reset so that a positive count afterwards shows that play from the car started audio
        // again.
        host.pcm.set(0);
        car.getTransportControls().play();
        assertTrue(StationHost.runUntil(() -> host.pcm.get() > 0 && state(car) == PlaybackStateCompat.STATE_PLAYING, 30000));
        car.getTransportControls().pause();
        // A pause from the car is expected to leave the session in STATE_STOPPED, not
        // STATE_PAUSED.
        assertTrue(StationHost.runUntil(() -> service.get().getAudioServiceController().isPausedOrStopped()
                && state(car) == PlaybackStateCompat.STATE_STOPPED, 10000));
        browser.disconnect();
    }

    private static int state(MediaControllerCompat car) {
        // Returns -1 while the session has no state yet, a value that matches neither state the
        // test waits for.
        return car.getPlaybackState() == null ? -1 : car.getPlaybackState().getState();
    }
}
