package com.mirabex.tunekast3.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.mirabex.media.BaseServiceAccessor;
import com.mirabex.stationserver.StationServer;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.views.AutoScrollingTextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the start and the tests: a copy of the sample station (stubs/station) served by the
 * StationServer, and the device's part around the app: the manifest's permissions granted, the
 * MediaPlayerService created when the app binds it and ended when its last link goes (Robolectric's real bound
 * services, robolectric.bindRealServices in the build), a location fix, a messaging app for SMS intents, a display that
 * draws the windows, and the activities the app starts created. The app goes its own way.
 */
public class StationHost {

    /**
     * Serves the copied station, not stubs/station.
     */
    public final StationServer server;
    public final File station;
    /** The sources the device's MediaPlayer was given, in order. */
    public final List<DataSource> mediaSources = new CopyOnWriteArrayList<>();
    /** The bytes of PCM the app has written to the device's audio output since {@link #prepareApp}. */
    public final AtomicLong pcm = new AtomicLong();
    /**
     * The listener must be this one instance so that stop() can remove it.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = (track, data, format) -> pcm.addAndGet(data.length);

    /** Copies stubs/station into {@code dir}/station (what it received before is dropped) and serves it on {@code port} (0: a free one). */
    public StationHost(File dir, int port) throws IOException {
        station = new File(dir, "station");
        copy(new File("stubs/station"), station);
        // Null when the station has no received folder.
        File[] received = new File(station, "received").listFiles();
        for (int i = 0; received != null && i < received.length; i++) {
            // Clears earlier requests, so received() reports only this run's requests.
            received[i].delete();
        }
        // start() returns the server, so the field holds a running one.
        server = new StationServer(station, port).start();
    }

    /**
     * Prepares the device for the app; unless {@code profileFile} is null, the config's
     * customStationProfileUrl, as the app reads it, is pointed at that file on this server.
     */
    public StationHost prepareApp(String profileFile) throws Exception {
        // Each step below resets state that a real device's new process would not have. Call this
        // before the app's first screen is created.
        Application app = RuntimeEnvironment.getApplication();
        // a new process: no receivers of an app started before in this JVM (LocalBroadcastManager's instance is static)
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Nulling the static instance makes the next getInstance create an empty manager.
        broadcasts.set(null, null);
        // nor the counts of screens and the running main screen that earlier app starts in this JVM left
        BaseActivity.getAppActivityInstancesCounter().set(0);
        BaseActivity.appActivityResumePauseCounter.set(0);
        MainActivity.mainActivityRunning = false;
        // nor the app-in-background flag and its timer that the last screen's pause left (a fresh process has neither)
        MirabexAppUtils.destroyRadioInBackgroundTimer();
        Field background = MirabexAppUtils.class.getDeclaredField("internalIsRadioInBackground");
        background.setAccessible(true);
        background.set(null, false);
        // Every permission the manifest requests is granted, so no permission prompt appears.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        if (profileFile != null) {
            // The profile URL always points at this server's port, which is random when the port
            // is 0.
            config("customStationProfileUrl", server.getBaseUrl() + "/" + profileFile);
        }
        // a device's media session service, which hands a controller's transport controls to the session
        DeviceMediaSessions.install(app);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mediaSources.add(source);
                // Every source plays as 1000 ms long with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Location fix = new Location("fused");
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        // The current time, so that the fix is fresh.
        fix.setTime(System.currentTimeMillis());
        ShadowFusedLocationProviderClient.lastLocation = fix;
        // a device's shared storage: mounted, with room to spare (1 GB free)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's blocks are 4096 bytes, so 2^18 free blocks are 1 GB free out of 2 GB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 18, 1 << 18);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ComponentName messaging = new ComponentName("com.example.messaging", "com.example.messaging.Compose");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // An activity that answers sms: and smsto: SENDTO intents, so the app's SMS intents
        // resolve.
        packages.addActivityIfNotPresent(messaging);
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("sms");
        sms.addDataScheme("smsto");
        packages.addIntentFilterForActivity(messaging, sms);
        // Added last, so pcm counts only output written after this call.
        ShadowAudioTrack.addAudioDataListener(output);
        return this;
    }

    /** Creates the launcher activity, as a device does when the app is started. */
    public ActivityController<SplashActivity> launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /**
     * Launches the app and runs it until the splash starts MainActivity, which is then created and run
     * until it has settled; null if the splash never starts it.
     */
    public ActivityController<MainActivity> startMain(long timeoutMs) {
        ActivityController<SplashActivity> splash = launch();
        Intent next = null;
        long end = System.currentTimeMillis() + timeoutMs;
        // The wait also ends if the splash finishes without starting anything.
        while (next == null && System.currentTimeMillis() < end && !splash.get().isFinishing()) {
            runFor(100);
            next = nextStarted(splash.get());
        }
        // The splash is taken down before MainActivity is created, as on a device.
        splash.pause().stop().destroy();
        // Null when nothing was started, or something other than MainActivity was.
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        return settleMain(next);
    }

    /** The next activity {@code from} started, directly or through the application; null if none. */
    public static Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Activities started through the application context are recorded on the application, not
        // on the activity.
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper for about {@code ms} milliseconds, its clock kept in step with the real one
     * (the app's threads and the server run in real time), and draws the resumed activities' windows
     * as a display would (views that animate, such as the drawer, move on when drawn).
     */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs at least one 20 ms step, even for ms of 0.
        do {
            try {
                // The sleep keeps the looper's clock in step with real time, which the app's
                // threads and the server follow.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                View window = activity.getWindow().getDecorView();
                // Bitmap.createBitmap throws for a zero width or height, so windows not yet laid
                // out are skipped.
                if (window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until {@code condition} holds (true) or {@code ms} milliseconds have passed (false). */
    public static boolean runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any looper run, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            // After the deadline the condition is checked once more, after the last run, before
            // false is returned.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runFor(50);
        }
        return true;
    }

    /** The texts of the shown views under {@code view}, one a line, in layout order. */
    public static String screenTexts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown is false when any ancestor is hidden, so the whole hidden subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof AutoScrollingTextView ? ((AutoScrollingTextView) view).getText() : null;
        // Blank texts are left out. Inner newlines become spaces, so each view gives one line.
        if (text != null && text.trim().length() > 0) {
            out.append(text.trim().replace('\n', ' ')).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the shown text {@code text} under {@code root}, as a finger does (see {@link #tap(View)}); false if not there. */
    public static boolean tap(View root, String text) {
        View found = find(root, text);
        // as a user, swipes a list that holds more than it shows through, down and then up, until the text is in sight
        AbsListView list = found == null ? (AbsListView) find(root, v -> v instanceof AbsListView) : null;
        // Direction 1 scrolls to the end, then -1 scrolls back to the top. The step to -3 ends the
        // loop.
        for (int direction = 1; found == null && list != null && direction >= -1; direction -= 2) {
            while (found == null && list.canScrollList(direction)) {
                swipe(list, direction);
                found = find(root, text);
            }
        }
        return tap(found);
    }

    /** Drags a finger over {@code view} through its window: up (the content moves on) for 1, down for -1. */
    public static void swipe(View view, int direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // An upward swipe goes from 80% to 20% of the view's height; a downward swipe the reverse.
        float from = at[1] + view.getHeight() * (direction > 0 ? 0.8f : 0.2f);
        float to = at[1] + view.getHeight() * (direction > 0 ? 0.2f : 0.8f);
        long start = SystemClock.uptimeMillis();
        View window = view.getRootView();
        // 13 events, 30 ms apart (360 ms in all): a down, moves i = 1..11, and an up.
        for (int i = 0; i <= 12; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each move covers a tenth of the way, so i = 5 is halfway. From i = 10 on the finger
            // rests at the end point.
            float y = i == 0 ? from : from + (to - from) * Math.min(i, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(start, start + i * 30L, action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        runFor(100);
    }


    /**
     * Taps the shown {@code view} as a finger does: scrolled into sight where it is not, a touch down and
     * up at its centre, delivered through its window (so the activity's dispatchTouchEvent runs), then the
     * main looper runs what the touch posted; false if the view is not shown or no view took the touch.
     */
    public static boolean tap(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        // Asks the view's parents to scroll it into sight at once, before its position is read.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return tapAt(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Taps the point {@code x}, {@code y} of the {@code window} (an activity's decor view) as a finger does. */
    public static boolean tapAt(View window, float x, float y) {
        // The 50 ms between down and up is well under the long-press timeout, so this is a plain
        // tap.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // A single & is used so that the up is always dispatched, even when the down was not
        // taken.
        boolean taken = window.dispatchTouchEvent(down) & window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // Runs the click that the view posts on the up, along with whatever that click posts in
        // turn.
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** The first shown view under {@code view} (itself included), in layout order, that {@code match} takes; null if none. */
    public static View find(View view, Predicate<View> match) {
        // A hidden view and everything under it never match.
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // Matches the view's whole text, trimmed, ignoring case.
        return find(view, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()));
    }

    /** The requests the server received so far, one a line ("GET /station/...?query"). */
    public String received() throws IOException {
        File log = new File(station, "received/requests.log");
        // Empty when the server has logged nothing yet.
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A file of the served station. */
    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(station, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes {@code into} as the served profile.json with {@code fields} added. */
    public void profileWith(String into, String fields) throws IOException {
        // fields must be JSON members without a trailing comma. They go in only if profile.json
        // has an "rss_headlines" key.
        write(into, read("profile.json").replace("\"rss_headlines\"", fields + ", \"rss_headlines\""));
    }

    /** Replaces a file of the served station. */
    public void write(String path, String text) throws IOException {
        Files.write(new File(station, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stops counting the audio output, ends the app's links to its media service, as the end of its process does
     * (the service ends with the last, and with it any playing), and then the server.
     */
    public void stop() {
        // Removed first, so pcm stops counting before the service ends.
        ShadowAudioTrack.removeAudioDataListener(output);
        Application app = RuntimeEnvironment.getApplication();
        // Iterates over a copy, since unbindService removes entries from the live list.
        for (ServiceConnection link : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            // Only the app's own media-service links, which are inner classes of
            // BaseServiceAccessor, are ended.
            if (link.getClass().getEnclosingClass() == BaseServiceAccessor.class) {
                app.unbindService(link);
            }
        }
        // Runs the unbinds, and with them the service's end, before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Creates {@code type} as the system does when a client (Android Auto, a media browser) binds it
     * with {@code action}, and hands its binder to that bind; the caller ends it.
     */
    public static <T extends Service> ServiceController<T> bindable(Class<T> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(action).setComponent(new ComponentName(app, type));
        // The service is created once, and onBind is called on it here. Each bind for this intent
        // then gets that same binder.
        ServiceController<T> created = Robolectric.buildService(type, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), created.get().onBind(bind));
        return created;
    }

    /**
     * Runs until {@code from} starts an activity, which must be a {@code type}, and creates it from that
     * intent as the device does.
     */
    public static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> type) {
        // A one-element array, so the lambda can store the intent it found.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted(from)) != null, 10000);
        // Not started within 10 s, or a different activity started.
        if (next[0] == null || !type.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, was " + next[0]);
        }
        ActivityController<T> opened = Robolectric.buildActivity(type, next[0]).setup();
        runFor(300);
        return opened;
    }

    /**
     * Creates MainActivity from the {@code intent} the start gave it, as a device does: its main thread first runs what
     * the screen before left queued (such as the end of the media service that screen's pause unbound), and runs it until
     * it has settled: the first-start interstitial poll has had its turn (with no ad, it starts the radio).
     */
    public static ActivityController<MainActivity> settleMain(Intent intent) {
        // Runs what the previous screen left queued before the new activity is created.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The wait is capped at 15 s. It goes on to the settle time whether or not the poll ran.
        runUntil(() -> main.get().getInterstitialController().prefs().adInterstitialOnceDisplayed().get(), 15000);
        runFor(500);
        return main;
    }

    /** Sets the config value {@code key} as the app reads it (assets/config.properties), as a build for another station would. */
    public static void config(String key, String value) throws Exception {
        // Changes only the Config instance held by the app's injector, for the rest of this JVM's
        // app.
        Config config = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(Config.class);
        Field properties = Config.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(config)).setProperty(key, value);
    }

    /**
     * Opens the side menu of {@code main} with its button, as a user does: waits for a drawer still moving to
     * have settled (a closing drawer takes the touch meant for the button under it); false if it did not open.
     */
    public static boolean openMenu(MainActivity main) {
        // A drawer still moving would take the tap, so the tap waits until the drawer is fully
        // open or fully closed.
        if (!runUntil(() -> main.getMenuController().isOpen() || main.getMenuController().isClose(), 10000)) {
            return false;
        }
        // An open menu is not tapped again, since the tap would close it.
        if (!main.getMenuController().isOpen() && !tap(main.findViewById(com.mirabex.tunekast3.R.id.menu_button_layout))) {
            return false;
        }
        return runUntil(() -> main.getMenuController().isOpen(), 10000);
    }

    /** Opens the side menu of {@code main} and taps {@code item}; the activity that started, or null. */
    public static Intent openFromMenu(MainActivity main, String item) {
        // False from either step gives null.
        if (!openMenu(main) || !tap(main.findViewById(com.mirabex.tunekast3.R.id.menuFrame), item)) {
            return null;
        }
        runFor(300);
        return nextStarted(main);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // Files already at the destination are overwritten. Files that stubs/station lacks are
            // left in place.
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
