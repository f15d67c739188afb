/*
 * A Runnable that refreshes the timer block on MainActivity and re-posts itself every second while
 * the block is visible. When no shutdown timer is active, it shows the time left until the alarm's
 * pre-start time, or hides the block if no alarm is set. When a shutdown timer is active, it shows
 * the remaining time and finishes the activity once the delay has passed.
 */
package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Setups activity view
 */
public class TimerViewSetup implements Runnable {
    private MainActivity activity;

    public TimerViewSetup(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean stopUpdate;
        boolean hideTimer;
        // No shutdown timer: show the time left until the alarm, if one is set
        if (activity.getAlarmSetup().getShutdownDelay() == -1) {
            if (activity.getAlarmSetup().isAlarmSet() || activity.getAlarmSetup().isAlarmSetExternal()) {
                Calendar now = Calendar.getInstance();
                Calendar setTime = Calendar.getInstance();
                setTime.set(Calendar.HOUR_OF_DAY, activity.getAlarmSetup().getPreStartHour());
                setTime.set(Calendar.MINUTE, activity.getAlarmSetup().getPreStartMinute());
                setTime.set(Calendar.SECOND, 0);
                setTime.set(Calendar.MILLISECOND, 0);

                // If the alarm time of day has already passed today, the next occurrence tomorrow
                // is used instead.
                if (now.after(setTime)) {
                    setTime.add(Calendar.DATE, 1);
                }
                // Subtracting the current time of day from the target leaves the difference in the
                // calendar's hour and minute fields. For example, at 22:30:15 with a 06:00 alarm,
                // tomorrow's 06:00 becomes 07:29:45, and adding one minute gives 07:30:45, so 7
                // hours 30 minutes is shown.
                setTime.add(Calendar.HOUR_OF_DAY, -now.get(Calendar.HOUR_OF_DAY));
                setTime.add(Calendar.MINUTE, -now.get(Calendar.MINUTE));
                setTime.add(Calendar.SECOND, -now.get(Calendar.SECOND));
                setTime.add(Calendar.MILLISECOND, -now.get(Calendar.MILLISECOND));
                // One minute is added so that partial minutes round up instead of showing a value
                // one minute too low.
                setTime.add(Calendar.MINUTE, 1);
                stopUpdate = false;
                hideTimer = false;

                int hours = setTime.get(Calendar.HOUR_OF_DAY);
                int minutes = setTime.get(Calendar.MINUTE);
                // A difference of 23:59:xx wraps around to 00:00 after the extra minute, for
                // example at 06:00:30 with a 06:00 alarm. That case is shown as 23 and 60 instead
                // of zero.
                if (hours == 0 && minutes == 0) {
                    hours = 23;
                    minutes = 60;
                }
                activity.timerTextLabel.setText(activity.getString(R.string.main_timer_alarm_label));
                activity.timerTextTimer.setText(String.format(activity.getString(R.string.main_timer_alarm_timer), hours, minutes));
                activity.timerTextHit.setText(activity.getString(R.string.main_timer_alarm_hint));
            } else {
                stopUpdate = false;
                hideTimer = true;
            }
        } else {
            stopUpdate = false;
            hideTimer = false;
            // Elapsed time is measured in milliseconds from the moment the shutdown timer was set.
            long timePassed = Calendar.getInstance().getTimeInMillis() - activity.getAlarmSetup().getShutdownSetTime();
            if (timePassed >= activity.getAlarmSetup().getShutdownDelay()) {
                stopUpdate = true;
            } else {
                // A negative elapsed time means the clock is now earlier than the stored set time.
                // The set time is then reset to now and saved, so the countdown starts again from
                // the full delay.
                if (timePassed < 0) {
                    activity.getAlarmSetup().setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
                    activity.getStorageDAO().backupData(AlarmSetup.class, activity.getAlarmSetup());
                    timePassed = 0;
                }
                // Remaining milliseconds are converted to whole seconds, and then divided by 60
                // with the remainder taken. For example, a delay of 5,400,000 ms with 60,000 ms
                // elapsed gives 5340 s, which becomes 89 and 0.
                int passed = (int) ((activity.getAlarmSetup().getShutdownDelay() - timePassed) / 1000);
                int passedHour = passed / 60;
                int passedMinute = passed % 60;
                activity.timerTextLabel.setText(activity.getString(R.string.main_timer_shutdown_label));
                activity.timerTextTimer.setText(String.format(activity.getString(R.string.main_timer_shutdown_timer), passedHour, passedMinute));
                activity.timerTextHit.setText(activity.getString(R.string.main_timer_shutdown_hint));
            }
        }

        // Only the visible case schedules the next run, so finishing the activity or hiding the
        // block ends the one-second update loop.
        if (stopUpdate) {
            // shutdown timer is over, finish player activity
            activity.finish();
        } else if (!hideTimer) {
            activity.timerLayout.setVisibility(View.VISIBLE);
            activity.getHandlerWrapper().postDelayed(this, 1000);
        } else {
            activity.timerLayout.setVisibility(View.GONE);
        }
    }
}
