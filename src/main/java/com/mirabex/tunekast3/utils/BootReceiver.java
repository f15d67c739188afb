/*
 * Re-arms the saved alarm when its broadcast arrives by restoring AlarmSetup from storage. If the
 * stored hour, minute and pending intent code are all set, it runs the same open-or-schedule
 * sequence as AlarmBroadcastReceiver. If not, it only logs an error.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class BootReceiver extends RoboBroadcastReceiver {

  @Inject
  StorageDAO storageDAO;

  @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive( context, intent );
        // The result is used without a null check, so storage must yield an AlarmSetup here.
        AlarmSetup alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        int alarmHour = alarmSetup.getPreStartHour();
        int alarmMinute = alarmSetup.getPreStartMinute();
        int id = alarmSetup.getLastPendingIntentCode();

    // -1 in any of the three fields means no alarm was saved.
    if (id != -1 && alarmHour != -1 && alarmMinute != -1) {
      long[] durationAlarm = new long[1];
      long alarmInMilliseconds = AlarmSetup.getNextAlarmTime(alarmHour, alarmMinute, durationAlarm);
      // 0 from getNextAlarmTime opens the alarm URL right away with the false flag and returns
      // without scheduling.
      if (alarmInMilliseconds == 0) {
        StationProfile stationProfile = storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
        if (stationProfile != null)
          AlarmSetup.openAlarmActivity(context, stationProfile.getAlarmUrl(), false);
        return;
      }
      //if alarm must activate soon
      if (durationAlarm[0] > 0 && durationAlarm[0] < 60000L) {
        //if activity not running
        boolean isAppRunning = MirabexAppUtils.getRunningInstance(context);
        if (!isAppRunning) {
          StationProfile stationProf = storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
          if (stationProf != null)
            AlarmSetup.openAlarmActivity(context, stationProf.getAlarmUrl(), true);
        }
      }
      // Runs after the near-alarm branch as well, so scheduling continues even when the activity
      // was opened.
      AlarmSetup.startWaitPediod(context, alarmHour, alarmMinute, alarmInMilliseconds, id);
    } else {
      LogFactory.get().e(BootReceiver.class, "wrong Alarm Time");
    }
  }
}
