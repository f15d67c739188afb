/*
 * Holds one alarm's settings (time, volume, state flags, shutdown delay, pre-alarm type and
 * pre-start time) and writes them out as JSON through the JsonStorable contract, while setJsonData
 * ignores its input. Three static helpers carry the scheduling side. getNextAlarmTime compares the
 * alarm's time of day with the clock and returns a wait in milliseconds. startWaitPediod takes
 * such a millisecond offset and schedules a wake-up broadcast carrying the id, hour and minute.
 * openAlarmActivity either brings up the alarm screen in a running app or starts the splash screen
 * with a preference flag set.
 */
package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class that represent alarm setup
 */
public class AlarmSetup implements Serializable, JsonStorable {
	/**
	 * Values stored in preAlarmType; a new instance starts with PRE_ALARM_OFF.
	 */
	public static final int PRE_ALARM_OFF = 0;
	public static final int PRE_ALARM_CUSTOM = 1;
	
	/**
	 * the maximum of the pre-alarm length
	 */
	public static final int PRE_ALARM_LENGTH = 5000;
	public static final String SHARED_ONE_MINUTE_PRE_START = "SHARED_ONE_MINUTE_PRE_START";
	/**
	 * Evaluates to 102400.
	 */
	public  static final long CUSTOM_PRE_ALARM_MAXIMUM_SIZE = 1024 * 100; 
	
    public static final int LOCK_BEFORE_MAIN_ACTIVITY_DELAY = 10000;
    
    public static final int LOCK_BEFORE_ALARM_DELAY = 3000;

    public static final int LOCK_BEFORE_CLOSE_ALARM = 5000;
    
    /**
     * Wait lengths returned by getNextAlarmTime: 1 s when the alarm is under a minute away, 30 s
     * when it is under an hour away, and 120 s when it is further off or already past.
     */
    public static final long ALARM_SMALL_INTERVAL = 1000;
	public static final long ALARM_MID_TIME = 1000 * 30;
	public static final long ALARM_BIG_INTERVAL = 1000 * 120;
	
	/**
	 * ALARM_WAIT_SMALL_INTERVAL (60000 ms) and ALARM_WAIT_MID_TIME (3600000 ms) are the delta
	 * thresholds in getNextAlarmTime that choose among the wait lengths above.
	 */
	public static final long ALARM_PRE_START_TIMEOUT = 1000 * 60;
	public static final long ALARM_WAIT_SMALL_INTERVAL = 1000 * 60;
	public static final long ALARM_WAIT_MID_TIME = 1000 * 60 * 60;
	
	private static final long serialVersionUID = 8067242773197462354L;

	/**
	 * Keys of the extras that startWaitPediod puts on the scheduled broadcast.
	 */
	public static final String EXTRA_ALARM_INTENT_ID = "ALARM_INTENT_ID";
	public static final String EXTRA_ALARM_HOUR = "ALARM_HOUR";
	public static final String EXTRA_ALARM_MINUTE = "ALARM_MINUTE";
	public static final String EXTRA_ALARM_SOUND = "ALARM_SOUND";
	
	/**
	 * action constant of intent to Alarms
	 */
	public static final String ACTION_ON_ALARM = ".ACTION_ON_ALARM";
	
	/**
	 * default path where stored sounds of Alarms and them sub folders
	 */
	public static final String ALARMS_PATH = "/alarms/";
	
	/**
	 * default name of pre alarm file
	 */
	public static final String PRE_ALARM_DEFAULT_FILE_NAME = "beep.mp3";
	/**
	 * default name of pre alarm custom file
	 */
	public static final String PRE_ALARM_CUSTOM_FILE_NAME = "preAmarm.mp3";
	
	/**
	 * command not available of alarms
	 */
	public static final String COMMAND_NOT_AVAILABLE = "command_not_available.mp3";
	
	/**
	 * Maximal play time of an alarm, in milliseconds.
	 */
	public static final int MAX_PLAY_ALARM_TIME = 60000;
	
	/**
	 * -1 lies outside any valid request code, hour or minute, so these defaults show that no value
	 * has been assigned yet.
	 */
	private int lastPendingIntentCode = -1;
	private int alarmHour = -1;
	private int alarmMinute = -1;
	
	private float alarmVolume = 0f;
	
	private boolean isAlarmPlayed = false;
	private boolean isAlarmSet = false;
	private boolean isAlarmSetExternal = false;
	private boolean isUseGPS = false;
	
	/**
	 * Both start at -1 and are written to JSON unchanged.
	 */
	private int shutdownDelay = -1;
	private long shutdownSetTime = -1;
	
	private int preAlarmType = PRE_ALARM_OFF;
	private boolean needPlayRadio;
	/**
	 * Read and written through getPreStartHour/getPreStartMinute, and stored under the keys
	 * "currentStartHour" and "currentStartMinute".
	 */
	private int currentStartHour;
	private int currentStartMinute;
	private boolean prepearedStart;
	
	public AlarmSetup(){}

	public int getPreStartHour() {
		return currentStartHour;
	}

	public void setPreStartHour(int currentStartHour) {
		this.currentStartHour = currentStartHour;
	}

	public int getPreStartMinute() {
		return currentStartMinute;
	}

	public void setPreStartMinute(int currentStartMinute) {
		this.currentStartMinute = currentStartMinute;
	}

	public int getPreAlarmType() {
		return preAlarmType;
	}
	public void setPreAlarmType(int preAlarmType) {
		this.preAlarmType = preAlarmType;
	}
	
	public boolean isNeedPlayRadio() {
		return needPlayRadio;
	}

	public void setNeedPlayRadion(boolean needPlayRadio) {
		this.needPlayRadio = needPlayRadio;
	}

	public boolean isUseGPS() {
		return isUseGPS;
	}

	public void setUseGPS(boolean isUseGPS) {
		this.isUseGPS = isUseGPS;
	}

	public boolean isAlarmSetExternal() {
		return isAlarmSetExternal;
	}

	public void setAlarmSetExternal(boolean isAlarmSetExternal) {
		this.isAlarmSetExternal = isAlarmSetExternal;
	}
	
	public int getLastPendingIntentCode() {
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode) {
		this.lastPendingIntentCode = lastPendingIntentCode;
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	public boolean isAlarmPlayed() {
		return isAlarmPlayed;
	}

	public void setAlarmPlayed(boolean isAlarmPlayed) {
		this.isAlarmPlayed = isAlarmPlayed;
	}

	public boolean isAlarmSet() {
		return isAlarmSet;
	}

	public void setAlarmSet(boolean isAlarmSet) {
		this.isAlarmSet = isAlarmSet;
	}

	public int getShutdownDelay() {
		return shutdownDelay;
	}

	public void setShutdownDelay(int shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}
	
	public long getShutdownSetTime() {
		return shutdownSetTime;
	}


	public void setShutdownSetTime(long shutdownSetTime) {
		this.shutdownSetTime = shutdownSetTime;
	}

    public float getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(float alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

	/**
	 * Writes fourteen fields under keys named after them; the context is not used. org.json
	 * rejects NaN or infinite numbers, so such an alarmVolume makes put throw, which is logged and
	 * turned into an empty string.
	 */
	@Override
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("lastPendingIntentCode", lastPendingIntentCode);
			json.put("alarmHour", alarmHour);
			json.put("alarmMinute", alarmMinute);
			json.put("alarmVolume", alarmVolume);
			json.put("isAlarmPlayed", isAlarmPlayed);
			json.put("isAlarmSet", isAlarmSet);
			json.put("shutdownDelay", shutdownDelay);
			json.put("shutdownSetTime", shutdownSetTime);
			json.put("isAlarmSetExternal", isAlarmSetExternal);
			json.put("needPlayRadio", needPlayRadio);
			json.put("isUseGPS", isUseGPS);
			json.put("preAlarmType", preAlarmType);
			json.put("currentStartHour", currentStartHour);
			json.put("currentStartMinute", currentStartMinute);
		}catch(JSONException e) {
			LogFactory.get().e(AlarmSetup.class, "Save data to json error", e);
			return "";
		}
		return json.toString();
	}

	/**
	 * Ignores its input, so no state is restored from JSON through this method.
	 */
	@Override
	public void setJsonData(String jsonData) {
	
	}

	/**
	 * Always true; setLoadComplete does not change it.
	 */
	@Override
	public boolean getLoadComplete() {
	
		return true;
	}

	@Override
	public void setLoadComplete(boolean complete) {
		
		
	}
	
	/**
	 * @param alarmHour hour of intent alarm
	 * @param alarmMin min of intent alarm
	 * @param deltaReturnTime may be null; if not empty, its first element receives the delta
	 * @return the period when wish wait next alarm trigger
	 */
	 public static long getNextAlarmTime(int alarmHour, int alarmMin, long deltaReturnTime[]) {
		 
		  // Milliseconds since midnight, computed in int before the cast. 07:30 gives 7*3600000 +
		  // 30*60000 = 27000000, and the largest value, 23:59, is 86340000, which still fits in an
		  // int.
		  long alarmDtime = (long)((alarmHour * 60 * 60 * 1000) + (alarmMin * 60 * 1000)) ;

        Calendar now = Calendar.getInstance();
        // Current time of day in the device's default time zone, to whole seconds; milliseconds
        // are dropped.
        long currentTime = (long)((now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000) + 
        (now.get(Calendar.MINUTE) * 60 * 1000) + (now.get(Calendar.SECOND) * 1000));

    	// There is no wrap past midnight. An alarm at 00:10 checked at 23:50 gives 600000 -
    	// 85800000 = -85200000, which is treated as already passed, not as 20 minutes ahead.
    	long delta = alarmDtime - currentTime;
    	//if an array is given, store the remaining time in it
    	if (deltaReturnTime != null && deltaReturnTime.length > 0) {
    		deltaReturnTime[0] = delta;
    	}

    	//alarm time is reached, no need to wait
    	if (delta <= 5000 && delta >= -20000) {
    		return 0;
    	}
    	//alarm time already passed
    	if (delta < 0 ) {
    		return AlarmSetup.ALARM_BIG_INTERVAL;
    	}
    	// For example, delta 45000 (also 6000, just outside the due window) returns 1000.
    	if (delta < ALARM_WAIT_SMALL_INTERVAL) {
    		return AlarmSetup.ALARM_SMALL_INTERVAL;
    	}
    	// For example, delta 600000 returns 30000, and delta 7200000 falls through to 120000.
    	if (delta < ALARM_WAIT_MID_TIME) {
    		return AlarmSetup.ALARM_MID_TIME;
    	}
    	return AlarmSetup.ALARM_BIG_INTERVAL;
	 }
	    
	/**
	 * open alarm activity
	 * 
	 * @param context
	 */
	public static void openAlarmActivity(Context context, String url, boolean oneMinuteBefore) {
		// nothing to do in auto mode
		if(AutoHelper.isCarMode(context)) {
			return;
		}
	    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and Android
	    // requires that flag to start an activity from a non-Activity context.
	    if (MirabexAppUtils.getRunningInstance(context)) {
	        Intent intent = new Intent();
	        intent.setClass(context, ActivatedAlarmActivity.class);
	        intent.setPackage(context.getPackageName());
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.putExtra("alarm_url", url);
	        context.startActivity(intent);
	    }
	    else  {
	    	// The url is not passed on this branch; only the chosen preference key records the
	    	// reason for launching. commit() writes synchronously, so the flag is stored before
	    	// the splash screen is started.
	    	if(oneMinuteBefore) {
	    		Intent intent = new Intent();
	    		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", true).commit();
	    		intent.setClass(context, SplashActivity.class);
		    	intent.setPackage(context.getPackageName());
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
	    	}
	    	else {
		        Intent intent = new Intent();
		        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EXTRA_START_APP_AND_PLAY_ALARM", true).commit();
		    	intent.setClass(context, SplashActivity.class);
		    	intent.setPackage(context.getPackageName());
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
	    	}
	    }
	}

	/**
	 * start the alarm service delay system 
	 * @param context to run
	 * @param nextHour
	 * @param nextMinute
	 * @param nextTriggerOffset
	 * @param id
	 */
    public static void startWaitPediod(Context context, int nextHour, int nextMinute, 
    		long nextTriggerOffset, int id) {
        // The action is the package name followed by ".ACTION_ON_ALARM". The intent names no
        // component, so delivery depends on a receiver that matches this action.
        String action = context.getPackageName() + AlarmSetup.ACTION_ON_ALARM;
        Intent intent = new Intent(action);
        intent.putExtra(AlarmSetup.EXTRA_ALARM_INTENT_ID, id);
    	intent.putExtra(AlarmSetup.EXTRA_ALARM_HOUR, nextHour);
    	intent.putExtra(AlarmSetup.EXTRA_ALARM_MINUTE, nextMinute);
    	
    	// id is the request code. A repeated call with the same id updates the existing
    	// PendingIntent's extras, and AlarmManager cancels any earlier alarm for an equal
    	// PendingIntent, so the alarm is rescheduled rather than duplicated.
    	PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 
        		PendingIntent.FLAG_UPDATE_CURRENT);

        // Trigger after the given offset from now.
        long firstTime = SystemClock.elapsedRealtime() + nextTriggerOffset;

        // Schedule the alarm!
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, so changes to the wall clock
        // do not move it, and it wakes the device when it fires.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,  sender);
	}
}
