/*
 * Play, stop and loading buttons for the radio player, built on PlayPauseControl's click decision
 * with the two actions implemented here. setupView binds the three buttons under one layout, sizes
 * all four views from the layout's calculation, and then syncs with the audio service via
 * updateCurrent. When the service context belongs to this player, raw state 1 shows stop, state 2
 * shows loading, and any other state shows play. Play is also shown when the context belongs to
 * someone else. Messages 802 and 803 bracket a preroll lock; while it is set, updateCurrent and
 * every show method do nothing, so the visible button stays frozen.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class NewRadioPlayPauseControl extends PlayPauseControl {
	private ViewGroup buttonLayout;


	private View playButtonView;
	private View loadButtonView;
	private View stopButtonView;

	/**
	 * Set to true at the end of message 802 handling. It is cleared by message 803 and by
	 * setupView.
	 */
	private boolean isLockForAd = false;




	public NewRadioPlayPauseControl(UiController uiController, int radioButtonType) {
		super(uiController, radioButtonType);
	}

	@Override
	protected void pauseOrStopAudio() {
		// A stream pauses the radio and anything else pauses the episode. The cast requires the
		// player to be a NewRadioPlayer.
		if (((NewRadioPlayer) player).isStream()) {
        player.getAudioController().pauseRadio();
        } else {//podcast
			player.getAudioController().pauseEpisode();
		}
	}

	@Override
	protected void playOrResumeAudio() {
        // Playback starts or resumes through playRadio whether the content is a stream or an
        // episode.
        player.getAudioController().playRadio();
	}

	@Override
	public void setupView(UiCalculations uiCal, View playerView) {
		super.setupView(uiCal, playerView);

		// Cleared before updateCurrent so a control that is set up again is not left frozen by an
		// earlier preroll.
		isLockForAd = false;

		buttonLayout = (ViewGroup) playerView.findViewById(R.id.play_pause_button_layout);
		playButtonView = (View) buttonLayout.findViewById(R.id.play_button_play);
		stopButtonView = (View) buttonLayout.findViewById(R.id.play_button_pause);
		loadButtonView = (View) buttonLayout.findViewById(R.id.play_button_connect);
		
		playButtonView.setOnClickListener(clickListener);
		stopButtonView.setOnClickListener(clickListener);
		loadButtonView.setOnClickListener(clickListener);

		// A single calculation keyed by the layout id is applied to the layout and to all three
		// buttons.
		UiCalculation cal = uiCal.getCalculation(R.id.play_pause_button_layout);
		cal.setupView(buttonLayout, uiCal);
		cal.setupView(playButtonView, uiCal);
		cal.setupView(stopButtonView, uiCal);
		cal.setupView(loadButtonView, uiCal);

		updateCurrent();
	}

	/**
	 * Buttons are first enabled or disabled by the preroll flag. showStopButton then re-enables
	 * them, so state 1 leaves them enabled even during preroll audio.
	 */
	private synchronized void updateCurrent() {
		if (!isLockForAd) {
			lockPlayer(isPlayerLocked());
			final AudioServiceController audio = player.getAudioController();
			final int serviceContext = audio.getRawAudioServiceContext();
			if (player.isMyContext(serviceContext)) {
				final int serviceState = audio.getRawAudioServiceState();

				if (serviceState == 1) {
					showStopButton();
				} else if (serviceState == 2) {
					showLoadButton();
				} else {
					showPlayButton();
				}
			} else {
				showPlayButton();
			}
		}
	}

	private boolean isPlayerLocked() {
		final AudioServiceController audioServiceController = player.getAudioController();
		return audioServiceController.isPrerollAudio();
	}

	/**
	 * Passing true disables all three buttons; passing false enables them.
	 */
	private void lockPlayer(boolean lockUnlockType) {
		boolean enable = !lockUnlockType;
		stopButtonView.setEnabled(enable);
		playButtonView.setEnabled(enable);
		loadButtonView.setEnabled(enable);
	}

	public void showPlayButton() {
		if (!isLockForAd) {
			stopLoadingAnimation();
			stopButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.GONE);
			playButtonView.setVisibility(View.VISIBLE);

			fadeOutInView(playButtonView);
		}
	}

	public void showStopButton() {
		if (!isLockForAd) {
			lockPlayer(false);
			stopLoadingAnimation();
			playButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.GONE);
			stopButtonView.setVisibility(View.VISIBLE);

			fadeOutInView(stopButtonView);
		}
	}

	public void showLoadButton() {
		if (!isLockForAd) {
			playButtonView.setVisibility(View.GONE);
			stopButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.VISIBLE);
			// The rotation starts before the fade. The play and stop paths clear it again through
			// stopLoadingAnimation.
			startLoadingAnimation();
			fadeOutInView(loadButtonView);
		}
	}
	


	@Override
	public void onMessage(int eventType, int messageId, Bundle data) {
		// Only messageId is switched on here; eventType is ignored. Messages 10 and 25 show stop,
		// 20 and 30 show play, and 50 shows loading.
		switch (messageId) {
		case 10:
			showStopButton();
			break;
		case 25:
			showStopButton();
			break;
		case 20:
		case 30:
			showPlayButton();
			break;
		case 50:
			showLoadButton();
			break;
		case 802:
			// Lock player while the preroll ad starts
			lockPlayer(true);
			// The button must be chosen before isLockForAd is set, because afterwards every show
			// method returns without effect.
			if (player.getAudioController().isAutoStartAudio()) {
				showLoadButton();
			} else {
				showPlayButton();
			}
			isLockForAd = true;
			break;
		case 803:
			// The flag is cleared first so the updateCurrent or showPlayButton calls that follow
			// actually change the views.
			isLockForAd = false;
			if (player.getAudioController().isAutoStartAudio()) {
				updateCurrent();
			} else {
				lockPlayer(false);
				showPlayButton();
			}
			break;
		case 301:
			// Applies the same state-to-button mapping as updateCurrent, but without taking the
			// instance lock.
			if (!isLockForAd) {

				if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {
					int activeState = player.getAudioController().getRawAudioServiceState();
					lockPlayer(isPlayerLocked());
					if (activeState == 1) {
						showStopButton();

					} else if (activeState == 2) {
						// show loading view

						showLoadButton();
					} else {
						showPlayButton();

					}
				} else {
					showPlayButton();
				}

			}

			break;
		}
	}



	/**
	 * Animation methods
	 */

	private void startLoadingAnimation() {
		// Starts only when no animation is attached, so repeated showLoadButton calls do not
		// restart the spin.
		if (loadButtonView.getAnimation() == null) {
			loadButtonView.startAnimation(getRotationAnimation(2000));
		}
	}

	private void stopLoadingAnimation() {
		if (loadButtonView.getAnimation() != null) {
			loadButtonView.clearAnimation();
		}
	}

	private Animation getRotationAnimation(int duration) {
		// Rotates from 360 to 0 degrees about the view's centre. Each turn takes the given
		// duration, and a repeat count of -1 loops it indefinitely.
		Animation animation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(duration);
		animation.setRepeatCount(-1);

		return animation;
	}

	private void fadeOutInView(View inView) {
	}
}
