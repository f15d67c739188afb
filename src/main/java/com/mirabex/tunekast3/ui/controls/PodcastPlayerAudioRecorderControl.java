/*
 * Podcast-screen variant of AudioRecorderControl. It supplies the parent with views, sizes, the
 * hosting activity, the overlay group and tag data. setViews binds the inherited view fields from
 * the player view. setupViewSizes sizes the microphone and sets the recorder controls' height from
 * four calculated values. onRecorderShowHide stores MainActivity's active touch listener and
 * clears it while the recorder is shown, then puts the stored listener back when the recorder
 * hides. The tags report the episode position as text, the podcast name joined with its
 * description, and the type "podcast".
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;

public class PodcastPlayerAudioRecorderControl extends AudioRecorderControl {
		/**
		 * audio recorder data
		 */

		private MainActivity.MotionEventListener savedTouchListener = null;
		public PodcastPlayerAudioRecorderControl(UiController uiController, int type) {
			super(uiController, type);
		}

		@Override
		protected void setViews(View playerView) {
			microphoneLayout = (RelativeLayout) playerView.findViewById(R.id.player_microphone_layout);
			microphoneButton = (View) playerView.findViewById(R.id.player_audio_microphone_image_view);

			audioRecorderControlsLayout = (RelativeLayout) playerView.findViewById(R.id.player_audio_record_controls_layout);
			restartRecordButton = (View) playerView.findViewById(R.id.player_audio_record_restart_button);
			sendRecordButton = (View) playerView.findViewById(R.id.player_audio_record_send_button);
			recorderVisualizerView = (AudioRecorderVisualizerView) playerView.findViewById(R.id.player_audio_record_visualizer);

			recordAudioProgressBar = (SeekBar) playerView.findViewById(R.id.player_audio_record_progress_bar);
            tapToCancelTextView = (TextView) playerView.findViewById(R.id.player_audio_record_to_stop_label);
            maxTimeTextView = (TextView) playerView.findViewById(R.id.player_audio_record_timeout);
		}

		@Override
		protected void setupViewSizes(UiCalculations uiCal) {
			// The microphone layout gets its width from the larger button layout calculation and
			// then its left margin. The image gets the larger button size.
			uiCal.setup(R.id.ui_main_player_button_layout_width_larger, microphoneLayout);
			uiCal.setup(R.id.ui_main_player_button_size_larger, microphoneButton);

			uiCal.setup(R.id.ui_main_player_button_left_margin, microphoneLayout);

			RelativeLayout.LayoutParams audioLayoutParams = ((RelativeLayout.LayoutParams) audioRecorderControlsLayout.getLayoutParams());
			// The height is the sum of the play controls height, its top and bottom margins, and
			// the text control height. For example, 40 + 6 + 6 + 24 gives 76.
			int audioRecordControlsHeight = uiCal.get(R.id.ui_main_player_play_controls_height, CalculationTypes.Height)
							+ uiCal.get(R.id.ui_main_player_play_controls_top_margin, CalculationTypes.Height)
							+ uiCal.get(R.id.ui_main_player_play_controls_bottom_margin, CalculationTypes.Height)
							+ uiCal.get(R.id.ui_main_player_text_control_height, CalculationTypes.Height);
			audioLayoutParams.height = audioRecordControlsHeight;
			audioRecorderControlsLayout.setLayoutParams(audioLayoutParams);

		}

		@Override
		protected BaseActivity getPlayerActivity() {
			// Requires the player to be a PodcastPlayer; the activity comes from its episode
			// activity.
			BaseActivity episodeActivity = ((PodcastPlayer)player).getEpisodeActivity();
			return episodeActivity;
		}

		@Override
		protected ViewGroup getUserInterfaceViewGroup() {
			// The overlay layout is looked up in the episode activity on every call.
			return (ViewGroup) getPlayerActivity().findViewById(R.id.episode_top_overlay_layout);
		}

		@Override
		protected void onRecorderShowHide(boolean showing) {
			// invoked on reshow recorder view
			if (showing) {
				// Only a MainActivity has its listener swapped. The hide branch restores whatever
				// savedTouchListener holds, which is null if the show branch has not stored one.
				if (getPlayerActivity() instanceof MainActivity) {
					// temporarily turn off the touch listener while the recorder is shown
					MainActivity mainActivity = (MainActivity) getPlayerActivity();
					savedTouchListener = mainActivity.getActiveTouchListener();
					mainActivity.setActiveTouchListener(null);
				}
			} else {
				if (getPlayerActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getPlayerActivity();
					mainActivity.setActiveTouchListener(savedTouchListener);
				}
			}
		}

		@Override
		public String getTagTime() {
			// The integer episode position becomes a plain decimal string, so 93000 becomes
			// "93000".
			int episodePosition = player.getAudioController().getEpisodePosition();
			return Integer.toString(episodePosition);
		}

		@Override
		public String getTag() {
			String title = "";
			DownloadItem currentEpisode = player.getAudioController().getCurrentEpisode();
			if (currentEpisode != null) {
				// The name and description are joined with no separator, so "Show" and "Daily"
				// give "ShowDaily". With no current episode, the tag is an empty string.
				title = currentEpisode.getPodcastName() + currentEpisode.getPodcastDescription();
			}
			return title;
		}

		@Override
		public String getName() {
			return "PodcastScreen AudioRecorderController";
		}

		@Override
		public String getTagType() {
			return "podcast";
		}
	}
