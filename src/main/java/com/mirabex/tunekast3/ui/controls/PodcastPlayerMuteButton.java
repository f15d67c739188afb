/*
 * Toggles the audio volume between zero and the last non-zero level, and shows a mute or speaker
 * icon that matches the real volume. setupView reads the starting volume into isMute and
 * beforeMuteSoundLevel and attaches one listener to both the button and the layout. Status
 * messages start and stop a one-second poll that posts to the player's handler and resyncs those
 * two fields from the actual volume, so volume changes made elsewhere show up here. Both the click
 * handler and the poll update the fields while holding this control's monitor. The icon is always
 * chosen from the live volume.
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

public class PodcastPlayerMuteButton extends UiControl {

    private ImageView button;

	/**
	 * What this control last decided about muting; it can lag the real volume until the next tap
	 * or poll.
	 */
	boolean isMute;

    /**
     * Level restored on unmute; written by both the click handler and the poll.
     */
    private volatile int beforeMuteSoundLevel;

    private RelativeLayout layout;

    private Timer audioUpdateTimer;

    public PodcastPlayerMuteButton(UiController controller, int controllerId) {
        super(controller, controllerId);
    }

    @Override
    public void setupView(UiCalculations viewCalculator, View controllerView) {
        super.setupView(viewCalculator, controllerView);
        layout = (RelativeLayout) controllerView.findViewById(R.id.player_mute_layout);
        button = (ImageView) controllerView.findViewById(R.id.player_mute_image_view);

        // At volume 0 both fields start at 0, so the first tap sets volume 0 again and stays
        // muted.
        isMute  = player.getAudioController().getVolume() == 0;
        beforeMuteSoundLevel = player.getAudioController().getVolume();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (PodcastPlayerMuteButton.this) {
                    // Example: at volume 7 a tap saves 7 and sets 0; the next tap sets 7 and
                    // clears isMute. If the saved level is 0, the restore leaves isMute true.
                    if (!isMute && player.getAudioController().getVolume() > 0) {
                        beforeMuteSoundLevel = player.getAudioController().getVolume();
						player.getAudioController().setVolume(0);
						isMute = true;
                    }
                    else {
						player.getAudioController().setVolume(beforeMuteSoundLevel);
						if (beforeMuteSoundLevel > 0) {
							isMute = false;
						}
                    }
                }
                // Runs outside the lock and reads the volume directly rather than isMute.
                checkMute();
            }
        };
		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);

		layout.setVisibility(View.VISIBLE);

		viewCalculator.setup(R.id.ui_main_player_button_size_little_bit_larger, button);
		viewCalculator.setup(R.id.ui_main_player_button_right_margin, layout);
		viewCalculator.setup(R.id.ui_main_player_button_layout_width_little_bit_larger, layout);

		checkMute();
    }

	@Override
	public void onMessage(int action, int status, Bundle params) {
		super.onMessage(action, status, params);
		// Volume polling runs only while the volume UI is shown
		if (action == 0) {
			switch (status) {
				case 301:
					startVolumeUpdateTimer();
					break;
				case 300:
					cancelVolumeUpdateTimer();
					break;
			}
		}
	}
	
	/**
	 * Cancelling first means a repeated start message replaces the running timer instead of adding
	 * a second one, so the null check that follows always passes.
	 */
	private void startVolumeUpdateTimer() {
		cancelVolumeUpdateTimer();
		if (audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			// The timer thread only posts; field updates and the icon change run on the player's
			// handler, starting at once and repeating every 1000 ms.
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					player.getHandler().post(new Runnable() {
						@Override
						public void run() {
							synchronized (PodcastPlayerMuteButton.this) {
								// A volume set to 0 elsewhere marks the control muted with a
								// restore level of 0; any non-zero volume becomes the new restore
								// level.
								if (player.getAudioController().getVolume() == 0) {
									if (!isMute) {
										beforeMuteSoundLevel = 0;
										isMute = true;
									}
								} else {
									if (isMute) {
										isMute = false;
									}
									beforeMuteSoundLevel = player.getAudioController().getVolume();
								}
							}
							checkMute();
						}
					});
				}
			}, 0L, 1000L);
		}
	}
	
	private void cancelVolumeUpdateTimer() {
		if (null != audioUpdateTimer) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}

    /**
     * Picks the icon from the live volume, so it stays correct even when isMute lags.
     */
    private void checkMute() {
        if (player.getAudioController().getVolume() == 0) {
            button.setImageResource(R.drawable.mute_button_selector);
        } else {
            button.setImageResource(R.drawable.speaker_button_selector);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> viewNames = new HashMap<>();
        viewNames.put("layout", layout);
        viewNames.put("button", button);
        return viewNames;
    }

    @Override
    public String getName() {
        return "Volume controller";
    }
}
