/*
 * Drives the player's progress bar and the elapsed and remaining time labels. In setupView it
 * sizes the bar from the screen width and the label width. It then enables or disables the bar
 * according to the audio service's current state and starts a once-a-second position timer when an
 * episode is playing. onMessage then turns the bar on or off and starts or stops that timer as
 * player messages arrive. A second, counting timer moves a local position by a delta while a
 * rewind or forward press is held, and seeks to that position on release. The
 * stopAutoRefreshSeekBar flag, guarded by this object's monitor, stops the position timer from
 * overwriting the bar during such a press.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress bar, start and end time
 */
public class PodcastPlayerSeekControl extends UiControl {

    /**
     * Positions are divided by this value before being shown as minutes and seconds, so they are
     * treated as milliseconds.
     */
    public static final int TIMER_PERIOD = 1000;
    /**
     * Period of the counting timer
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;

    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private TextView endTimeTextView;
    private TextView startTimeTextView;

    /**
     * Set by message codes 800 and 801 through lockSeekBar; while true, the other messages do not
     * re-enable the bar.
     */
    private boolean isLockedForAd = false;

    private SeekBar seekBar;

    private Timer positionTimer;

    /**
     * While true, updatePosition leaves the bar alone, so the value moved by a held rewind or
     * forward press is not replaced by the real playback position.
     */
    private boolean stopAutoRefreshSeekBar = false;
    private Timer countingTimer;
    /**
     * Step added to currentPosition on each tick of the counting timer; a negative value rewinds.
     */
    private int currentDelta;
    /**
     * Local target position during a held press; it starts at the real playback position and is
     * sent to the audio controller on release.
     */
    private int currentPosition;

    /**
     * Public constructor.
     *
     * @param uiController parent ui controller
     * @param id           control identifier
     */
    public PodcastPlayerSeekControl(UiController uiController, int id) {
        super(uiController, id);
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);

        PodcastPlayer podcastPlayer = (PodcastPlayer) player;

        startTimeLayout = (RelativeLayout) view.findViewById(R.id.player_left_seek_layout);
        startTimeTextView = (TextView) view.findViewById(R.id.player_left_timer_text_view);
        endTimeLayout = (RelativeLayout) view.findViewById(R.id.player_right_seek_layout);
        endTimeTextView = (TextView) view.findViewById(R.id.player_right_timer_text_view);
        seekBar = (SeekBar) view.findViewById(R.id.player_progress_bar);

        // Pay attention to the fact that the size of the seek bar is dependent to size of the labels.
        int textWidth = calculations.getWidthForText("AA_AA", player.getAppContext().getResources().getDimensionPixelSize(R.dimen.small_text_size) * player.getUiManager().getDefaultScale(), player.getUiManager().getDefaultTypeface());
        int marginValue = calculations.dimenInPixels(R.dimen.default_margin);
        // The bar takes what is left of the screen after two label widths and two margins, for
        // example 1080 - 2*120 - 2*16 = 808 pixels.
        int seekBarWidth = calculations.getScreenWidth() - textWidth * 2 - marginValue * 2;

        RelativeLayout.LayoutParams seekBarLayoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        seekBarLayoutParams.width = seekBarWidth;
        seekBar.setLayoutParams(seekBarLayoutParams);

        RelativeLayout.LayoutParams startLayoutParams = (RelativeLayout.LayoutParams) startTimeTextView.getLayoutParams();
        startLayoutParams.width = textWidth;
        startLayoutParams.leftMargin = marginValue;
        startTimeTextView.setLayoutParams(startLayoutParams);

        RelativeLayout.LayoutParams endLayoutParams = (RelativeLayout.LayoutParams) endTimeLayout.getLayoutParams();
        endLayoutParams.leftMargin = marginValue;
        endLayoutParams.rightMargin = marginValue;
        endLayoutParams.width = textWidth;
        endTimeLayout.setLayoutParams(endLayoutParams);

        // Listeners are attached before the initial state is applied, so the setProgress calls in
        // changeSeekEnabled already update the labels through onProgressChanged.
        setListeners();

        // The bar is enabled only when the player has a current episode, the audio service is in
        // this player's context and the state is playing or paused; every other combination
        // disables it.
        if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
            int serviceContext = player.getAudioController().getRawAudioServiceContext();
            if (player.isMyContext(serviceContext)) {
                int state = player.getAudioController().getRawAudioServiceState();
                // 1 - episode is playing, 3 - episode is paused
                if (state == 1 || state == 3) {
                    changeSeekEnabled(true);
                    if (state == 1) {
                        // The position timer is needed only while playing; when paused, the bar
                        // shows a fixed position.
                        startPositionTimer();
                    }
                } else {
                    changeSeekEnabled(false);
                }
            } else {
                changeSeekEnabled(false);
            }
        } else {
            changeSeekEnabled(false);
        }
    }

    private void setListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag changes the playback position only when an episode is playing or paused;
                // otherwise the bar simply keeps the value the user dragged to.
                if (player.getAudioController().isEpisodePlayOrPaused()) {
                    player.getAudioController().seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for programmatic setProgress calls as well as for user drags, so both
                // the timer updates and a drag refresh the two labels.
                setPositionForText(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Asks the audio controller to seek, but only for an episode or podcast source in raw state 1
     * or 3 (playing or paused), so a seek is not sent in other states.
     */
    public void tryToSeekOn(int progress) {
        LogFactory.get().i(PodcastPlayerSeekControl.class, "Trying to seek to " + progress);
        if (player.getAudioController().isEpisodeOrPodcastApp()) {
            int state = player.getAudioController().getRawAudioServiceState();
            if (state == 1 || state == 3) {
                player.getAudioController().seekPlayingPosition(progress);
            }
        }
    }

    /**
     * Example: a position of 125000 and a duration of 300000 give 125 s and show "2:05" elapsed
     * and "2:55" remaining; the minutes are not wrapped into hours.
     */
    private void setPositionForText(int currentPosition, int duration) {
        int startValue = currentPosition / TIMER_PERIOD;
        // Format the elapsed time string.
        String startText = String.format("%d:%02d", startValue / 60, startValue % 60);

        // Remaining time is duration minus position, so a position beyond the duration would
        // produce a negative value.
        int endValue = (duration - currentPosition) / TIMER_PERIOD;
        // Format the countdown timer string.
        String endText = String.format("%d:%02d", endValue / 60, endValue % 60);

        startTimeTextView.setText(startText);
        endTimeTextView.setText(endText);
    }

    /**
     * Implements press-and-hold stepping for a rewind or forward control: a press pauses the bar's
     * auto-refresh and starts the counting timer, a release seeks to the counted position and a
     * cancel only stops counting. It returns false, so the event is not consumed, when nothing is
     * playing or the action is something else.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        if (!player.getAudioController().isEpisodePlaying()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            synchronized (this) {
                stopAutoRefreshSeekBar = true;
            }
            currentDelta = delta;
            currentPosition = player.getAudioController().getEpisodePosition();
            startCountingTimer();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            stopCountingTimer();
            tryToSeekOn(currentPosition);
            synchronized (this) {
                stopAutoRefreshSeekBar = false;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopCountingTimer();
            synchronized (this) {
                stopAutoRefreshSeekBar = false;
            }
            return true;
        }
        return false;
    }

    /**
     * When enabled, the bar's range becomes the episode duration and its value the current
     * position. When disabled, progress, secondary progress and max are all set to zero, which
     * leaves an empty, inert bar.
     */
    private void changeSeekEnabled(boolean enabled) {
        if (enabled) {
            final int pos = player.getAudioController().getEpisodePosition();
            final int duration = player.getAudioController().getEpisodeDuration();

            setPositionForText(pos, duration);

            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);

            // Secondary progress is cleared here; hideLoadingProgress later fills it to max.
            seekBar.setSecondaryProgress(0);
            seekBar.setMax(duration);
            seekBar.setProgress(pos);

        } else {
            // INVISIBLE rather than GONE keeps the label space, so the bar width calculated in
            // setupView stays correct.
            startTimeTextView.setVisibility(View.INVISIBLE);
            endTimeTextView.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            seekBar.setMax(0);
        }
    }

    /**
     * Update the position value.
     */
    private void updatePosition() {
        int pos = player.getAudioController().getEpisodePosition();
        boolean stopAutoRefreshSeekBar;
        synchronized (this) {
            stopAutoRefreshSeekBar = this.stopAutoRefreshSeekBar;
        }
        // The flag is copied under the lock and then tested, so the monitor is not held while the
        // view is updated.
        if (stopAutoRefreshSeekBar) {
            return;
        }
        seekBar.setProgress(pos);
    }

    /**
     * Any existing timer is cancelled first, so repeated starts from onMessage leave exactly one
     * running timer.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }
        positionTimer = new Timer("UpdateProgressUpdateTimer");
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the view update is
                // posted to the player's handler and runs on that handler's thread.
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updatePosition();
                    }
                });

            }
        };

        // Starts at once (delay 0) and repeats every 1000 ms.
        positionTimer.schedule(t, 0, 1000);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Start the internal timer that moves the displayed position by the current delta
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }
        countingTimer = new Timer("SetProgressUpdateTimer");
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                player.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The step is added before clamping, so the first tick, which runs at
                        // once, already moves the position by one delta.
                        currentPosition += currentDelta;

                        // The position is held between 0 and one period before the end, for
                        // example with a duration of 60000 and a position of 58500 plus 1000 it
                        // becomes 59000.
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }
                        int duration = player.getAudioController().getEpisodeDuration();
                        if (currentPosition > duration - COUNTING_TIMER_PERIOD) {
                            currentPosition = duration - COUNTING_TIMER_PERIOD;
                        }

                        // Only the labels change during counting; the bar itself is not moved
                        // until the release seeks and the position timer runs again.
                        setPositionForText(currentPosition, duration);
                    }
                });

            }
        };
        countingTimer.schedule(t, 0, COUNTING_TIMER_PERIOD);
    }

    /**
     * Stop the internal counting timer
     */
    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Shows or hides the labels and enables or disables the bar only; progress and range are left
     * untouched, so unlocking restores the earlier display.
     */
    private void lockSeekBar(boolean isLock) {
        if (isLockedForAd != isLock) {
            isLockedForAd = isLock;
        }
        if (!isLockedForAd) {
            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
        } else {
            startTimeTextView.setVisibility(View.INVISIBLE);
            endTimeTextView.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
        }
    }

    @Override
    public void onMessage(int messageType, int arg1, Bundle data) {

        PodcastPlayer podcastPlayer = (PodcastPlayer) player;

        // The arg1 value chooses the action, not messageType; codes not listed here are ignored.
        switch (arg1) {
            // Code 10 also resets the bar's range to the new duration before enabling it, then
            // starts the position timer and refreshes the bar at once.
            case 10: {
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    int duration = player.getAudioController().getEpisodeDuration();
                    seekBar.setSecondaryProgress(0);
                    seekBar.setMax(duration);
                    if (!isLockedForAd) {
                        changeSeekEnabled(true);
                    }
                    startPositionTimer();
                    updatePosition();
                }
                break;
            }
            // Code 25 does the same as code 10 except that it keeps the existing range and
            // secondary progress.
            case 25: {
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    if (!isLockedForAd) {
                        changeSeekEnabled(true);
                    }
                    startPositionTimer();
                    updatePosition();
                }
                break;
            }
            // Code 30 disables the bar and stops the timer whether or not there is a current
            // episode.
            case 30: {
                changeSeekEnabled(false);
                stopPositionTimer();
                break;
            }
            // Code 20 keeps the bar enabled but stops the timer, so the shown position stays
            // fixed.
            case 20: {
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    if (!isLockedForAd) {
                        changeSeekEnabled(true);
                    }
                    stopPositionTimer();
                }
                break;
            }
            // Code 50 disables the bar only when there is a current episode and leaves the timer
            // as it is.
            case 50: {
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    changeSeekEnabled(false);
                }
                break;
            }
            case 40: {
                break;
            }
            // Codes 800 and 801 lock and unlock the bar through isLockedForAd.
            case 800: {
                lockSeekBar(true);
                break;
            }
            case 801: {
                lockSeekBar(false);
                break;
            }
        }
    }

    @Override
    public void finalize() {
        super.finalize();
        stopPositionTimer();
    }

    @Override
    public void initialize() {

    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> list = new HashMap<String, View>();
        list.put("seek bar", seekBar);
        list.put("start time text", startTimeTextView);
        list.put("end time text", endTimeTextView);
        list.put("start time layout", startTimeLayout);
        list.put("end time layout", endTimeLayout);
        return list;
    }

    /**
     * Fills the secondary progress to the bar's max.
     */
    public void hideLoadingProgress() {
        seekBar.setSecondaryProgress(seekBar.getMax());
    }

    @Override
    public String getName() {
        return "podcast play control";
    }
}
