/*
 * Restores an AlarmSetup from a JSON string, reading the alarm time, pre-start time, volume,
 * shutdown timer and flags. Missing integer and long keys default to -1, except preAlarmType,
 * which defaults to 0 like alarmVolume. Missing booleans default to false. Empty or malformed
 * input returns a new AlarmSetup on which no setter has been called.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSetupParser implements Parser<AlarmSetup> {
    @Override
    public AlarmSetup parse(String data) {
        AlarmSetup alarmSetup = new AlarmSetup();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonData = new JSONObject(data);
                alarmSetup.setLastPendingIntentCode(jsonData.optInt("lastPendingIntentCode", -1));
                alarmSetup.setAlarmHour(jsonData.optInt("alarmHour", -1));
                alarmSetup.setAlarmMinute(jsonData.optInt("alarmMinute", -1));
                // Key names differ from setter names here: currentStartHour and currentStartMinute
                // feed the preStart setters, and needPlayRadio feeds setNeedPlayRadion.
                alarmSetup.setPreStartHour(jsonData.optInt("currentStartHour", -1));
                alarmSetup.setPreStartMinute(jsonData.optInt("currentStartMinute", -1));
                alarmSetup.setAlarmVolume((float) jsonData.optDouble("alarmVolume", 0));
                alarmSetup.setAlarmPlayed(jsonData.optBoolean("isAlarmPlayed", false));
                alarmSetup.setAlarmSet(jsonData.optBoolean("isAlarmSet", false));
                alarmSetup.setShutdownDelay(jsonData.optInt("shutdownDelay", -1));
                alarmSetup.setShutdownSetTime(jsonData.optLong("shutdownSetTime", -1));
                alarmSetup.setAlarmSetExternal(jsonData.optBoolean("isAlarmSetExternal", false));
                alarmSetup.setNeedPlayRadion(jsonData.optBoolean("needPlayRadio", false));
                alarmSetup.setUseGPS(jsonData.optBoolean("isUseGPS", false));
                alarmSetup.setPreAlarmType(jsonData.optInt("preAlarmType", 0));
            } catch (JSONException ex) {
                LogFactory.get().e(PodcastParser.class, "Parser error ", ex);
            }
        }

        System.gc();
        return alarmSetup;
    }
}
