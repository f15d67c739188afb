package com.mirabex.tunekast3.host;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start (README): serves the sample station (a copy of stubs/station in target/station-run) on
 * the config's own address (port 8089), lets Robolectric create the app and its launcher activity,
 * lets the app go from the splash screen to the main screen, prints what the main screen shows (its
 * texts, the feed scrolled through, the side menu) and exits. Not a test: surefire's normal run leaves
 * it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Saved, so the finally block always restores stderr for whatever runs after in this JVM.
        PrintStream err = System.err;
        System.setErr(withoutBroadcastTrace(err));
        // The run directory under target/ persists across runs. The constructor recopies the
        // station and clears the previous run's request log.
        StationHost host = new StationHost(new File("target/station-run"), 8089);
        try {
            host.prepareApp(null);
            ActivityController<MainActivity> main = host.startMain(30000);
            // Null means the splash never started MainActivity within 30 s.
            if (main == null) {
                throw new AssertionError("The app did not reach its main screen; the server received:\n" + host.received());
            }
            // Gives the app's own threads and the server 3 s to fill in the screen.
            StationHost.runFor(3000);
            MainActivity activity = main.get();
            System.out.println("==== TuneKast3 main screen (station " + host.server.getBaseUrl() + "/; radio "
                    + (activity.getAudioServiceController().isPlaying() ? "playing" : "not playing") + ") ====");
            System.out.print(StationHost.screenTexts(activity.getWindow().getDecorView()));
            System.out.println("==== the feed, from the top, scrolled through ====");
            RecyclerView feed = (RecyclerView) activity.findViewById(R.id.verticalRecycler);
            feed.scrollToPosition(0);
            StationHost.runFor(300);
            // Half-screen steps overlap, so lines repeat. The set keeps each line once, in the
            // order first seen.
            Set<String> lines = new LinkedHashSet<String>();
            // At most 20 half-screen steps, so a feed that keeps loading cannot run forever.
            for (int i = 0; i < 20; i++) {
                lines.addAll(Arrays.asList(StationHost.screenTexts(feed).split("\n")));
                if (!feed.canScrollVertically(1)) {
                    break;
                }
                // A half-screen step means no row is skipped between two readings.
                feed.scrollBy(0, feed.getHeight() / 2);
                StationHost.runFor(300);
            }
            for (String line : lines) {
                System.out.println(line);
            }
            ViewGroup banner = (ViewGroup) activity.findViewById(R.id.admarvel_view_layout);
            System.out.println("==== the banner ====");
            for (int i = 0; i < banner.getChildCount(); i++) {
                View ad = banner.getChildAt(i);
                // The ad unit id is printed only for PublisherAdView.
                System.out.println(ad.getClass().getSimpleName() + (ad instanceof PublisherAdView ? " " + ((PublisherAdView) ad).getAdUnitId() : "")
                        + (ad.isShown() ? ", shown" : ""));
            }
            System.out.println("==== the side menu ====");
            // The tap result is ignored; the menu's texts are printed whether or not it opened.
            StationHost.tap(activity.findViewById(R.id.menu_button_layout));
            StationHost.runFor(1000);
            System.out.print(StationHost.screenTexts(activity.findViewById(R.id.menuFrame)));
            System.out.println("==== requests the station server received: " + new File(host.station, "received/requests.log") + " ====");
            main.pause().stop().destroy();
        } finally {
            host.stop();
            System.setErr(err);
        }
    }

    // Robolectric traces every broadcast on stderr ("Intent = ...; Matching wrappers: ..."): left out here
    private static PrintStream withoutBroadcastTrace(final PrintStream err) {
        return new PrintStream(new OutputStream() {
            // Bytes are buffered up to each newline so that a whole line can be judged.
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Synchronized, because the app's threads and the main thread write to stderr
            // concurrently.
            @Override
            public synchronized void write(int b) {
                line.write(b);
                if (b == '\n') {
                    String text = line.toString();
                    // Only lines starting with "Intent = " are dropped. A final line without a
                    // newline stays buffered and is never printed.
                    if (!text.startsWith("Intent = ")) {
                        err.print(text);
                    }
                    line.reset();
                }
            }
        }, true);
    }
}
