/*
 * Shows a mute/speaker icon and keeps a record of the audio controller's volume. setupView binds
 * the layout and image view, then seeds the mute flag and the last volume level from the current
 * volume. On event type 0, message 301 starts a one-second repeating timer. Each tick posts a
 * refresh onto the player's handler. The refresh re-reads the volume and updates isMute and
 * beforeMuteSoundLevel while holding the instance's lock. Message 300 cancels the timer, and so
 * does finalization. The icon helpers pick the mute or speaker drawable depending on whether the
 * volume is zero.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NewRadioMuteControl extends UiControl {
    private RelativeLayout layout;
    private ImageView button;
    /**
     * Follows the polled volume: it is set to 0 when the volume first reads zero, and otherwise to
     * the current level. For example, polling 7 and then 0 leaves it at 0 with isMute true. It is
     * volatile, so other threads see each write.
     */
    private volatile int beforeMuteSoundLevel;
    private Timer audioUpdateTimer;
    boolean isMute;

    public NewRadioMuteControl(UiController uiController, int radioButtonType) {
        super(uiController, radioButtonType);
    }

    @Override
    public void setupView(UiCalculations uiCal, View playerView) {
        super.setupView(uiCal, playerView);
        layout = (RelativeLayout) playerView.findViewById(R.id.mute_button_layout);
        button = (ImageView) playerView.findViewById(R.id.mute_button_view);
        // Both fields are seeded from separate getVolume calls. A zero volume at setup starts the
        // control in the muted state.
        isMute = (player.getAudioController().getVolume() == 0);
        beforeMuteSoundLevel = player.getAudioController().getVolume();
    }

    @Override
    public void onMessage(int eventType, int messageId, Bundle data) {
        super.onMessage(eventType, messageId, data);


        // Only event type 0 is handled here. Every other type reaches only the parent's onMessage.
        switch (eventType) {
            case 0:
                switch (messageId) {
                    case 301:
                        startVolumeUpdateTimer();
                        break;


                    case 300:
                        cancelVolumeUpdateTimer();
                        break;
                }
        }
    }

    private void startVolumeUpdateTimer(){
        // Cancelling first means repeated 301 messages replace the running timer rather than
        // adding a second one. It also leaves the field null, so a fresh timer is built below.
        cancelVolumeUpdateTimer();
        if (audioUpdateTimer == null) {
            // A cancelled java.util.Timer cannot be rescheduled, so each start creates a new one.
            // That new Timer runs its tasks on its own named background thread.
            audioUpdateTimer = new Timer("UpdateVolumeTimer");

            // An initial delay of 0 with a period of 1000 ms means the first check runs at once
            // and then once per second.
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts work. The volume reads and field updates run on
                    // whatever thread owns the player's handler.
                    player.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (NewRadioMuteControl.this){
                                if (player.getAudioController().getVolume() == 0){
                                    if (!isMute){
                                        beforeMuteSoundLevel = 0;
                                        isMute = true;
                                    }
                                } else {
                                    if (isMute){
                                        isMute = false;
                                    }
                                    beforeMuteSoundLevel = player.getAudioController().getVolume();
                                }

                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Cancelling stops future ticks. Runnables already posted to the handler can still run
     * afterwards.
     */
    private void cancelVolumeUpdateTimer(){
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    /**
     * Volume 0 selects the mute selector drawable; any other value selects the speaker drawable.
     */
    private void checkMute() {
        if (player.getAudioController().getVolume() == 0) {
            setMute(button);
        } else {
            setUnmute(button);
        }
    }

    private void setMute(ImageView button) {
        button.setImageResource(R.drawable.mute_button_selector);
    }

    private void setUnmute(ImageView button) {
        button.setImageResource(R.drawable.speaker_button_selector);
    }

    /**
     * The keys "layout" and "button" are what PlayerDebugControl prefixes with this control's
     * name.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }

    /**
     * Runs the parent's finalization first, then stops the timer thread if one is still scheduled.
     */
    @Override
    public void finalize() {
        super.finalize();
        cancelVolumeUpdateTimer();
    }

    @Override
    public String getName() {
        return "Volume controller";
    }
}
