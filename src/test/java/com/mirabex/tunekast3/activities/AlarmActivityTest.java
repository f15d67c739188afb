/*
 * Tests the alarm setup screen and its rules for arming, both directly and through the running
 * app. One test works AlarmActivity's controls and Save. Another calls the static
 * AlarmActivity.applyChanges with explicit values to check request codes, cancelling and the sleep
 * delay. A third goes from the main menu through a reboot broadcast, the alarm firing, Snooze and
 * Stop. Scheduled alarms are read and fired through Robolectric's ShadowAlarmManager, and the
 * saved setup is read back through the app's StorageDAO.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.StationHost;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import roboguice.RoboGuice;

/** The alarm setup screen: Save stores the setup and arms the alarm; the rules of arming and disarming. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, through which the tests see and fire what the app
     * scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The request code of the PendingIntent behind the next scheduled alarm, compared with the
     * setup's last pending-intent code.
     */
    private int scheduledCode() {
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode();
    }

    @Test
    public void saveStoresTheSetupAndArmsTheAlarm() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.alarm_setup_enabled)).setChecked(true);
        TimePicker time = activity.findViewById(R.id.alarm_setup_time);
        time.setCurrentHour(6);
        time.setCurrentMinute(45);
        ((CheckBox) activity.findViewById(R.id.alarm_setup_use_gps)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.alarm_setup_volume)).setProgress(40);
        ((Spinner) activity.findViewById(R.id.alarm_setup_sleep_timer)).setSelection(2);
        assertTrue(StationHost.tap(activity.findViewById(R.id.alarm_setup_save)));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AlarmSetup stored = stored();
        assertTrue(stored.isAlarmSet() && stored.isUseGPS());
        assertEquals(6, stored.getAlarmHour());
        assertEquals(45, stored.getAlarmMinute());
        // The seek bar's progress of 40 is expected back as a volume of 0.4.
        assertEquals(0.4f, stored.getAlarmVolume(), 0.001f);
        // Sleep-timer entry 2, selected above, is expected as 30 * 60 * 1000 = 1800000 ms.
        assertEquals(30 * 60 * 1000, stored.getShutdownDelay());
        // The first arming uses code 0, which is also the scheduled PendingIntent's request code
        // checked below.
        assertEquals(0, stored.getLastPendingIntentCode());
        // The alarm is scheduled on the elapsed-since-boot clock and wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertEquals(0, scheduledCode());
    }

    @Test
    public void rearmingTakesTheNextCodeAndTurningOffCancelsTheArmedAlarm() {
        AlarmSetup setup = new AlarmSetup();
        AlarmActivity.applyChanges(app, setup, true, 7, 0, false, 0.5f, 0, 1000L);
        // The second arming takes code 1 and leaves a single scheduled alarm, so it replaces the
        // first; its sleep value of 15 becomes 900000 ms, and 2000 is kept as the shutdown set
        // time.
        AlarmActivity.applyChanges(app, setup, true, 7, 30, false, 0.5f, 15, 2000L);
        assertEquals(1, setup.getLastPendingIntentCode());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, scheduledCode());
        assertEquals(15 * 60 * 1000, setup.getShutdownDelay());
        assertEquals(2000L, setup.getShutdownSetTime());

        setup.setAlarmPlayed(true);
        // Turning the alarm off cancels the scheduled one, keeps the new hour 8 and code 1, and
        // sets the shutdown delay to -1.
        AlarmActivity.applyChanges(app, setup, false, 8, 0, false, 0.5f, 0, 3000L);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(setup.isAlarmSet());
        assertEquals(8, setup.getAlarmHour());
        assertEquals(1, setup.getLastPendingIntentCode());
        assertEquals(-1, setup.getShutdownDelay());
    }

    /** From the menu: Save arms the alarm; after a reboot BootReceiver re-arms it; at its time the broadcast starts the ringing screen,
     * which plays the station: Snooze arms it again SNOOZE_DELAY minutes ahead; at that time it rings again and Stop ends it. */
    @Test
    public void menuAlarmIsArmedRearmedAfterBootAndRings() throws Exception {
        StationHost host = new StationHost(dir.getRoot(), 0).prepareApp("profile.json");
        ActivityController<MainActivity> main = host.startMain(30000);
        // Twelve hours after the current hour, wrapped by % 24 so that 23 becomes 11, which keeps
        // this first alarm from ringing during the test.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        setAlarm(main.get(), hour, 45);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With the armed alarm cancelled, whatever is scheduled after the boot broadcast can only
        // come from the re-arming.
        manager.cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StationHost.runFor(300);
        Intent armed = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(hour, armed.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1));
        assertEquals(45, armed.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, -1));

        // the alarm rings within 20 s after its minute starts
        assertTrue(StationHost.runUntil(() -> Calendar.getInstance().get(Calendar.SECOND) < 10, 60000));
        // Because the wait above ended with the seconds below 10, the alarm set for this minute
        // can fire and ring before the minute is over.
        Calendar now = Calendar.getInstance();
        setAlarm(main.get(), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        ActivityController<ActivatedAlarmActivity> alarm = ring(host, main.get());
        // Taken just before the tap, SNOOZE_DELAY minutes on from now, to compare with the hour
        // and minute carried by the re-armed intent.
        Calendar snoozed = Calendar.getInstance();
        snoozed.add(Calendar.MINUTE, ActivatedAlarmActivity.SNOOZE_DELAY);
        assertTrue(StationHost.tap(alarm.get().findViewById(R.id.activated_alarm_snooze_button)));
        assertTrue(alarm.get().isFinishing() && stored().isAlarmSet() && !stored().isAlarmPlayed());
        armed = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(snoozed.get(Calendar.HOUR_OF_DAY), armed.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1));
        assertEquals(snoozed.get(Calendar.MINUTE), armed.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, -1));
        assertTrue("snoozing pauses the station", StationHost.runUntil(() -> main.get().getAudioServiceController().isPausedOrStopped(), 10000));
        alarm.pause().stop().destroy();

        // the device's clock reaches the snoozed minute (the app reads the time of day through Calendar, in the default zone)
        TimeZone zone = TimeZone.getDefault();
        // Second 2 puts the target inside the snoozed minute instead of on its edge.
        snoozed.set(Calendar.SECOND, 2);
        // The zone's offset grows by the gap up to the snoozed time, so Calendar reads the snoozed
        // minute while the system clock stays put; for example, a gap of 9 min 32 s adds 572000
        // ms.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis())
                + (int) (snoozed.getTimeInMillis() - System.currentTimeMillis()), "snoozed"));
        try {
            alarm = ring(host, main.get());
        } finally {
            // Restores the real zone even if ring fails, so later code does not see the shifted
            // clock.
            TimeZone.setDefault(zone);
        }
        assertTrue(StationHost.tap(alarm.get().findViewById(R.id.activated_alarm__off_button)));
        assertTrue(stored().isAlarmPlayed() && !stored().isAlarmSet());
        assertTrue("Stop ends the playing", StationHost.runUntil(() -> main.get().getAudioServiceController().isPausedOrStopped(), 10000));
        alarm.pause().stop().destroy();
        main.pause().stop().destroy();
        // This host is made within the test rather than in a set-up method, so it is stopped here.
        host.stop();
    }

    /** Fires the armed alarm, opens the ringing screen it starts and waits for it to play the station, with the alarm's beep ready. */
    private ActivityController<ActivatedAlarmActivity> ring(StationHost host, MainActivity main) {
        // Clearing the recorded sources means the beep check below only sees sources set during
        // this ringing.
        host.mediaSources.clear();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent[] ringing = new Intent[1];
        assertTrue(StationHost.runUntil(() -> (ringing[0] = StationHost.nextStarted(main)) != null
                && ringing[0].getComponent().getClassName().equals(ActivatedAlarmActivity.class.getName()), 10000));
        ActivityController<ActivatedAlarmActivity> alarm = Robolectric.buildActivity(ActivatedAlarmActivity.class, ringing[0]).setup();
        // Ringing counts only when the station is playing and beep.mp3 under alarms in the
        // external files folder has been set as a media source.
        assertTrue("it rings", StationHost.runUntil(() -> main.getAudioServiceController().isPlaying()
                && host.mediaSources.contains(DataSource.toDataSource(new File(app.getExternalFilesDir(null), "alarms/beep.mp3").getPath())), 20000));
        return alarm;
    }

    private AlarmSetup stored() {
        // Reads the AlarmSetup as it is stored now through the application's injector, so each
        // call sees the latest save.
        return RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
    }

    private void setAlarm(MainActivity main, int hour, int minute) {
        // Opens the setup screen from the main menu's Alarm entry and saves with only enabled,
        // hour and minute set.
        Intent setup = StationHost.openFromMenu(main, "Alarm");
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, setup).setup().get();
        ((CheckBox) activity.findViewById(R.id.alarm_setup_enabled)).setChecked(true);
        TimePicker time = activity.findViewById(R.id.alarm_setup_time);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        assertTrue(StationHost.tap(activity.findViewById(R.id.alarm_setup_save)));
    }
}
