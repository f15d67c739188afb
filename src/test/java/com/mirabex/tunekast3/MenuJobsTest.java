/*
 * Drives the station app under Robolectric against a local StationHost that serves files from a
 * temporary folder, and checks the settings screen, the OneSignal tags screen and the two ways to
 * record and send a message. Each test starts from serve, which prepares the app with
 * rec-profile.json and points its upload address at audio-message.json; a test that wants another
 * target calls uploadTo again before open, as refusedUploadShowsTheNetworkError does. Only open
 * sets controller and main, and stop tears the controller down and then stops the host. Sends are
 * checked through the host's received log, the files kept in its received folder and the message
 * of the latest alert dialog.
 */
package com.mirabex.tunekast3;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.OneSignalTagsSetupActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.host.StationHost;
import com.mirabex.tunekast3.modules.OneSignalModule;
import com.mirabex.tunekast3.modules.StationConfigApplication;
import com.mirabex.tunekast3.settings.MediaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and recording a message for the station: from the side menu and the main screen's recorder. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * A fresh root for the host's station files in every test, removed once the test ends.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StationHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void serve() throws Exception {
        host = new StationHost(dir.getRoot(), 0).prepareApp("rec-profile.json");
        uploadTo("audio-message.json");
    }

    /** The station takes recorded messages of up to 20 s at {@code document}. */
    private void uploadTo(String document) throws Exception {
        // Writes a JSON member list with a literal {base} placeholder into the profile; for
        // "audio-message.json" the text is "audio_message_url": "{base}/audio-message.json",
        // "audio_message_duration": 20, and that 20 is what recordOnMenuScreen expects to see
        // shown as "20s".
        host.profileWith("rec-profile.json", "\"audio_message_url\": \"{base}/" + document + "\", \"audio_message_duration\": 20");
    }

    private void open() {
        // Sets both fields that stop and the tests use; a test that never calls open leaves
        // controller null.
        controller = host.startMain(30000);
        main = controller.get();
    }

    @After
    public void stop() {
        // Covers tests that fail before open, when controller is still null; the host is stopped
        // in either case.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    @Test
    public void settingsStoreTheBufferSizeTheEngineReads() throws Exception {
        open();
        Intent intent = StationHost.openFromMenu(main, "Settings");
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Hidden because this test runs with the default application, which sets no
        // supportOneSignal; OneSignalBuild below turns it on.
        assertFalse("no OneSignal in this build", settings.get().findViewById(R.id.settings_one_signal_layout).isShown());
        assertTrue(StationHost.tap(settings.get().findViewById(R.id.radioButton3)));
        // Reads the value through the RoboGuice base injector, so the check is on what
        // MediaPreferences reports and not just on the radio button's state.
        MediaPreferences engine = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(MediaPreferences.class);
        assertEquals(512000, engine.getPrefTotalBufferSize());
        settings.pause().stop().destroy();

        // A second activity built from the same intent shows that the choice was stored, not
        // merely held in the first activity's views.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        assertTrue("read back", ((RadioButton) settings.get().findViewById(R.id.radioButton3)).isChecked());
        settings.pause().stop().destroy();
    }

    /** A build with OneSignal (supportOneSignal) on a device that holds the notification groups (tags) it was given before. */
    public static class OneSignalBuild extends StationConfigApplication {
        @Override
        protected String[] keys() {
            // One name, supportOneSignal, followed by its value, true.
            return new String[] {"supportOneSignal", "true"};
        }

        @Override
        public void onCreate() {
            // Stores the tags before super.onCreate so they are already present when the app's own
            // start-up runs; commit writes synchronously. News starts on and sports off, and the
            // test expects only sports to change.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(OneSignalModule.SHARED_ONE_SIGNAL_TAGS, "{\"news\":true,\"sports\":false}").commit();
            super.onCreate();
        }
    }

    /**
     * Swaps in OneSignalBuild as the application for this test only.
     */
    @Test
    @Config(application = OneSignalBuild.class)
    public void settingsOpenOneSignalTagsAndStoreAToggledTag() throws Exception {
        open();
        Intent intent = StationHost.openFromMenu(main, "Settings");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        assertTrue(StationHost.tap(settings.get().findViewById(R.id.settings_one_signal_setup_view)));
        ActivityController<OneSignalTagsSetupActivity> tags = StationHost.openNext(settings.get(), OneSignalTagsSetupActivity.class);
        View list = tags.get().findViewById(R.id.one_signal_items_layout);
        // screenTexts ends each text with a newline, so two rows give "news\nsports\n", in the
        // order of the stored JSON.
        assertEquals("news\nsports\n", StationHost.screenTexts(list));
        // The label's parent is taken as the row, so the checkbox found next belongs to sports and
        // not to news.
        View sports = (View) StationHost.find(list, v -> v instanceof TextView && "sports".equals(((TextView) v).getText().toString())).getParent();
        assertTrue(StationHost.tap(sports.findViewById(R.id.one_signal_item_checkbox)));
        assertTrue(StationHost.tap(tags.get().findViewById(R.id.header_back_button)));
        assertTrue(tags.get().isFinishing());
        // After back, the stored JSON has sports turned on and news unchanged.
        assertEquals("{\"news\":true,\"sports\":true}", PreferenceManager.getDefaultSharedPreferences(main)
                .getString(OneSignalModule.SHARED_ONE_SIGNAL_TAGS, ""));
        tags.pause().stop().destroy();
        settings.pause().stop().destroy();
    }

    @Test
    public void recordersSendTheMessageWithNameAndEmail() throws Exception {
        open();
        recordAndSend();
        // The success text is the resource string with the station name, here "WSOX FM", put in
        // its placeholder.
        assertEquals(String.format(main.getString(R.string.audio_recorder_result_success), "WSOX FM"), waitForMessage());
        // The whole received log is the failure message, so a missing POST shows what did arrive.
        assertTrue(host.received(), host.received().contains("POST /station/audio-message.json"));
        // Takes the first file under received whose name ends with the upload's name.
        File[] posted = new File(host.station, "received").listFiles((d, name) -> name.endsWith("audio-message.json"));
        String body = host.read("received/" + posted[0].getName());
        // The posted body must carry the first name, the e-mail and the text "aac".
        assertTrue(body, body.contains("Ann") && body.contains("ann@example.com") && body.contains("aac"));

        // the menu's recorder screen: the details kept from the last send
        ActivityController<AudioRecorderActivity> recorder = recordOnMenuScreen();
        View screen = recorder.get().getWindow().getDecorView();
        // Clears earlier dialogs so assertUploadFailed reads only a box from this send; the form
        // is not filled again, since the details kept from the last send are under test.
        ShadowAlertDialog.reset();
        assertTrue(StationHost.tap(screen.findViewById(R.id.auth_button_send)));
        assertUploadFailed();
        recorder.pause().stop().destroy();
    }

    @Test
    public void menuRecorderOnAFreshAppKeepsTheFilledDetails() throws Exception {
        open();
        ActivityController<AudioRecorderActivity> recorder = recordOnMenuScreen();
        sendUserInfo(recorder.get().getWindow().getDecorView());
        assertUploadFailed();
        // The filled details are stored under the "UserInfo" preference, checked here by the
        // e-mail.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("UserInfo", "").contains("ann@example.com"));
        recorder.pause().stop().destroy();
    }

    /** Opens the side menu's recorder screen, records a second and a half and taps Upload; the form shows. */
    private ActivityController<AudioRecorderActivity> recordOnMenuScreen() {
        // openFromMenu only returns the intent, so the test builds the recorder activity itself.
        Intent intent = StationHost.openFromMenu(main, "Record Message");
        assertEquals(AudioRecorderActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AudioRecorderActivity> recorder = Robolectric.buildActivity(AudioRecorderActivity.class, intent).setup();
        View screen = recorder.get().getWindow().getDecorView();
        assertEquals("the station's length", "20s", ((TextView) screen.findViewById(R.id.recorder_end_time_textview)).getText().toString());
        assertTrue(StationHost.tap(screen.findViewById(R.id.recording_record_button)));
        // Records for 1500 ms between the two taps on the same button, which start and then stop
        // the recording.
        StationHost.runFor(1500);
        assertTrue(StationHost.tap(screen.findViewById(R.id.recording_record_button)));
        assertTrue(StationHost.tap(screen.findViewById(R.id.recording_upload_button)));
        assertTrue(StationHost.runUntil(() -> screen.findViewById(R.id.auth_button_send).isShown(), 10000));
        return recorder;
    }

    /** The menu's recorder posts to a fixed outside address, which ends at one of the code's own error messages. */
    private void assertUploadFailed() {
        String failed = waitForMessage();
        // Either of the two error strings passes, since the upload target is outside the host.
        assertTrue(failed, failed.equals(main.getString(R.string.audio_recorder_network_error))
                || failed.equals(main.getString(R.string.audio_recorder_result_fail)));
    }

    @Test
    public void refusedUploadShowsTheNetworkError() throws Exception {
        // Must run before open so the app starts with the refused address.
        uploadTo("no-such-upload");
        open();
        recordAndSend();
        assertEquals(main.getString(R.string.audio_recorder_network_error), waitForMessage());
        assertTrue(host.received(), host.received().contains("POST /station/no-such-upload"));
    }

    /** Opens the main screen's recorder, records a second and a half, sends it with the user's name and e-mail. */
    private void recordAndSend() {
        assertTrue(StationHost.tap(main.findViewById(R.id.recorder_button)));
        View recorder = main.findViewById(R.id.recorder_root);
        assertTrue(StationHost.runUntil(recorder::isShown, 10000));
        assertTrue(StationHost.tap(recorder.findViewById(R.id.recorder_button_record_layout)));
        StationHost.runFor(1500);
        assertTrue(StationHost.tap(recorder.findViewById(R.id.recorder_button_record_layout)));
        // A pause between stopping the recording and tapping send.
        StationHost.runFor(500);
        assertTrue(StationHost.tap(recorder.findViewById(R.id.recorder_send_button_layout)));
        sendUserInfo(main.getWindow().getDecorView());
    }

    /** Fills in the user's name, e-mail and phone when the form shows, and sends it. */
    private static void sendUserInfo(View window) {
        // The null check comes first because the form's views may not be inflated yet; the &&
        // keeps isShown from being called on null.
        assertTrue(StationHost.runUntil(() -> window.findViewById(R.id.auth_button_send) != null
                && window.findViewById(R.id.auth_button_send).isShown(), 15000));
        ((EditText) window.findViewById(R.id.auth_first_name_field)).setText("Ann");
        ((EditText) window.findViewById(R.id.auth_last_name_field)).setText("Example");
        ((EditText) window.findViewById(R.id.auth_email_field)).setText("ann@example.com");
        ((EditText) window.findViewById(R.id.auth_telephone_field)).setText("5550111");
        // Clears the dialog record so waitForMessage cannot return a box from before this send.
        ShadowAlertDialog.reset();
        assertTrue(StationHost.tap(window.findViewById(R.id.auth_button_send)));
    }

    /** The message of the first box shown after the form was sent (not a progress dialog). */
    private static String waitForMessage() {
        // ProgressDialog is an AlertDialog subclass, so the upload's progress box could be the
        // latest dialog; the wait holds until a non-progress box shows.
        assertTrue(StationHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
