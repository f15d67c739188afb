package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.axhive.logging.LogFactory;

import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Alarm setup (opened from the main screen's alarm strip): the wake-up time and whether the alarm
 * is on, the weather location and volume of the alarm, and the sleep timer. Save stores the
 * AlarmSetup (the main screen reads it on resume) and arms the alarm through AlarmSetup's wait
 * period (AlarmBroadcastReceiver takes it from there) or, turned off, cancels the armed one.
 */
public class AlarmActivity extends BaseActivity {

    /** Sleep timer choices, minutes (0: off), in the order of alarm_setup_sleep_timer_labels */
    public static final int[] SLEEP_TIMER_MINUTES = {0, 15, 30, 45, 60, 90, 120};

    @InjectView(R.id.alarm_setup_enabled)
    private CheckBox enabledCheckBox;
    @InjectView(R.id.alarm_setup_time)
    private TimePicker timePicker;
    @InjectView(R.id.alarm_setup_use_gps)
    private CheckBox useGpsCheckBox;
    @InjectView(R.id.alarm_setup_volume)
    private SeekBar volumeSeekBar;
    @InjectView(R.id.alarm_setup_sleep_timer)
    private Spinner sleepTimerSpinner;
    @InjectView(R.id.alarm_setup_save)
    private Button saveButton;
    @InjectView(R.id.alarm_setup_cancel)
    private Button cancelButton;

    private AlarmSetup alarmSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_setup);

        alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        if (alarmSetup == null) {
            alarmSetup = new AlarmSetup();
        }
        showAlarmSetup();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showAlarmSetup() {
        Calendar now = Calendar.getInstance();
        int hour = alarmSetup.getAlarmHour() >= 0 ? alarmSetup.getAlarmHour() : now.get(Calendar.HOUR_OF_DAY);
        int minute = alarmSetup.getAlarmMinute() >= 0 ? alarmSetup.getAlarmMinute() : now.get(Calendar.MINUTE);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        enabledCheckBox.setChecked(alarmSetup.isAlarmSet());
        useGpsCheckBox.setChecked(alarmSetup.isUseGPS());
        volumeSeekBar.setProgress(Math.round(alarmSetup.getAlarmVolume() * volumeSeekBar.getMax()));
        sleepTimerSpinner.setSelection(sleepTimerIndex(alarmSetup));
    }

    /**
     * Stores what the screen shows and arms or disarms the alarm
     */
    void save() {
        int sleepMinutes = SLEEP_TIMER_MINUTES[Math.max(0, sleepTimerSpinner.getSelectedItemPosition())];
        applyChanges(this, alarmSetup, enabledCheckBox.isChecked(), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute(), useGpsCheckBox.isChecked(),
                volumeSeekBar.getProgress() / (float) volumeSeekBar.getMax(), sleepMinutes,
                System.currentTimeMillis());
        storageDAO.backupData(AlarmSetup.class, alarmSetup);
    }

    /**
     * The alarm rules: the time is the alarm time and the start time the receiver counts down to;
     * a changed or turned-off alarm cancels the armed one; an alarm turned on is armed with a
     * new request code (the last code + 1) and is not yet played. The sleep timer (0: off) is
     * counted from now.
     */
    static void applyChanges(Context context, AlarmSetup setup, boolean enabled, int hour, int minute,
                             boolean useGps, float volume, int sleepMinutes, long now) {
        if (setup.isAlarmSet() && setup.getLastPendingIntentCode() >= 0) {
            cancelArmedAlarm(context, setup.getLastPendingIntentCode());
        }

        setup.setAlarmHour(hour);
        setup.setAlarmMinute(minute);
        setup.setPreStartHour(hour);
        setup.setPreStartMinute(minute);
        setup.setUseGPS(useGps);
        setup.setAlarmVolume(volume);
        setup.setAlarmSet(enabled);

        if (enabled) {
            setup.setAlarmPlayed(false);
            setup.setLastPendingIntentCode(setup.getLastPendingIntentCode() + 1);
            long wait = AlarmSetup.getNextAlarmTime(hour, minute, null);
            AlarmSetup.startWaitPediod(context, hour, minute, wait, setup.getLastPendingIntentCode());
            LogFactory.get().i(AlarmActivity.class, "Alarm set at " + hour + ":" + minute + ", first check in " + wait + " ms");
        } else {
            LogFactory.get().i(AlarmActivity.class, "Alarm off");
        }

        if (sleepMinutes > 0) {
            setup.setShutdownDelay(sleepMinutes * 60 * 1000);
            setup.setShutdownSetTime(now);
        } else {
            setup.setShutdownDelay(-1);
            setup.setShutdownSetTime(-1);
        }
    }

    /**
     * Cancels the wait period armed with requestCode: same action, code and flags as
     * AlarmSetup.startWaitPediod (FLAG_UPDATE_CURRENT is not part of a PendingIntent's identity)
     */
    static void cancelArmedAlarm(Context context, int requestCode) {
        Intent intent = new Intent(context.getPackageName() + AlarmSetup.ACTION_ON_ALARM);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            sender.cancel();
        }
    }

    static int sleepTimerIndex(AlarmSetup setup) {
        if (setup.getShutdownDelay() > 0) {
            int minutes = setup.getShutdownDelay() / 60000;
            for (int i = 0; i < SLEEP_TIMER_MINUTES.length; i++) {
                if (SLEEP_TIMER_MINUTES[i] == minutes) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onRestore() {
    }

    @Override
    protected void onSave() {
    }
}
