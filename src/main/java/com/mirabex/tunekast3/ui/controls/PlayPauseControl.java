/*
 * Base class for play/pause buttons. Subclasses attach clickListener to their views, and it
 * forwards each click to onClick. onClick checks whether the audio service belongs to this player
 * and whether it is playing or buffering, then calls one of the two abstract actions.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

public abstract class PlayPauseControl extends UiControl {
	protected View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PlayPauseControl.this.onClick();
		}
	};

	public PlayPauseControl(UiController uiController, int radioButtonType) {
		super(uiController, radioButtonType);
	}

	/**
	 * If another context's audio is playing or buffering, it is stopped before this player starts.
	 * If that other audio is only paused, playback starts without calling stopAnyAudio.
	 */
	protected void onClick() {
		AudioServiceController audio = player.getAudioController();
		int serviceContext = audio.getRawAudioServiceContext();
		if (player.isMyContext(serviceContext)) {
			if (audio.isPlayingOrBuffering()) {
				pauseOrStopAudio();
			} else {
				playOrResumeAudio();
			}
		} else {
			if (audio.isPlayingOrBuffering()) { // Don't stop the service if it
							// is paused
				audio.stopAnyAudio();
			}
			playOrResumeAudio();
		}
	}

	protected abstract void pauseOrStopAudio();

	protected abstract void playOrResumeAudio();
}
