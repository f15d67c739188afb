/*
 * Handles a fired alarm broadcast by reading the alarm time from the extras and asking AlarmSetup
 * for the next alarm time. A result of 0 opens the alarm activity and stops there. Otherwise a
 * short remaining duration opens it when the app isn't running, and a new wait period is then
 * scheduled.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class AlarmBroadcastReceiver extends RoboBroadcastReceiver {

    @Inject
    StorageDAO storageDAO;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive( context, intent );

        // A missing extra reads as -1, which the check below treats as no alarm.
        int alarmHour = intent.getIntExtra("ALARM_HOUR", -1);
        int alarmMinute = intent.getIntExtra("ALARM_MINUTE", -1);
        int id = intent.getIntExtra("ALARM_INTENT_ID", -1);

        if (alarmHour == -1 || alarmMinute == -1) {
            return;
        }

        // One-element array used as an out-parameter that getNextAlarmTime fills in.
        long[] durationAlarm = new long[1];
        long alarmInMilliseconds = AlarmSetup.getNextAlarmTime(alarmHour, alarmMinute, durationAlarm);
        // A result of 0 opens the stored station's alarm URL at once and skips rescheduling; with
        // no saved StationProfile nothing opens.
        if (alarmInMilliseconds == 0) {
            StationProfile stationProf = storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
            if ( stationProf != null )
                AlarmSetup.openAlarmActivity(context, stationProf.getAlarmUrl(), false);
            return;
        }

        if (durationAlarm[0] > 0 && durationAlarm[0]  < 60000L) {
            boolean isAppRunning = MirabexAppUtils.getRunningInstance(context);
            if (!isAppRunning) {
                StationProfile stationProf = storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
                if ( stationProf != null )
                    AlarmSetup.openAlarmActivity(context, stationProf.getAlarmUrl(), true );
            }
        }

        // Reached after the near-alarm check too, so a wait period is scheduled even when the
        // activity was just opened.
        AlarmSetup.startWaitPediod(context, alarmHour, alarmMinute, alarmInMilliseconds, id);
    }
}
