/*
 * Builds a settings screen whose onCreate runs a fixed series of setup methods: each finds its own
 * section's views, hides the section when its feature is off, and wires click handlers. The shared
 * state is the activity's preferences (buffer mode, traffic pause, opt-out flag), the station
 * profile from dataManager, and the injected testing, OneSignal and Nielsen helpers. Other screens
 * are opened with explicit intents through MirabexAppUtils.openActivity. The autoCloseController
 * timer starts on each resume and is reset by every key or touch event. It is paused while logs
 * upload and restarted by either upload callback.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Inject;

import java.io.File;

public class SettingsActivity extends BaseActivity
{
	/**
	 * Callback for setupCheckBoxLayout that receives the checkbox's new checked state after its
	 * row was tapped.
	 */
	private interface CheckBoxLayoutClickListenerInterface {
		public void onCheck(boolean activated);
	}

	/**
	 * Decides whether the debug-log and tester sections are shown at all.
	 */
	@Inject
	private TestingHelper testingHelper;

	@Inject
	private OneSignalHelper oneSignalHelper;

	@Inject
	private NielsenHelper nielsenHelper;

	/**
	 * Kept as fields so the single shared click listener can clear all three and check only the
	 * clicked one.
	 */
	private RadioButton radioButtonSmallBuffer;
	private RadioButton radioButtonNormalBuffer;
	private RadioButton radioButtonLargeBuffer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before every findViewById below, since the setup methods look up views in this
		// layout.
		setContentView(R.layout.settings_activity);

		TextView mTitle = findViewById(R.id.header_title_textview);
		mTitle.setText(R.string.settings_screen_title);
		findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});

		setupAudio();
		setupAutoPlay();
		setupNielsen();
		setupLogging();
		setupTraffic();
		setupNotifications();
		setupTesting();
		setupOptOut();
		setupPrivacyPolicy();
	}

	/**
	 * Mode index 0, 1 or 2 selects the same index from three string arrays, for example clicking
	 * the large button reads element 2 of each array, saves mode 2 and writes the three parsed
	 * numbers. Opening the screen only restores the checked button; the buffer values themselves
	 * are written only when a button is clicked.
	 */
	private void setupAudio() {
		// Buffer size modes: 0 - small, 1 - normal, 2 - large
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing all three before checking one keeps exactly one button checked
				// whichever was clicked.
				radioButtonSmallBuffer.setChecked(false);
				radioButtonNormalBuffer.setChecked(false);
				radioButtonLargeBuffer.setChecked(false);
				int totalBufferSize;
				int bufferStartPlay;
				int bufferResumeDownload;
				if (v == radioButtonSmallBuffer) {
					totalBufferSize = getArrayValue(R.array.total_buffer_size_values, 0);
					bufferStartPlay = getArrayValue(R.array.buffer_start_play_values, 0);
					bufferResumeDownload = getArrayValue(R.array.buffer_resume_download_values, 0);
					radioButtonSmallBuffer.setChecked(true);
					// commit() writes synchronously, so the mode is stored before the buffer
					// values below are saved.
					preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 0).commit();
				}
				else if(v == radioButtonLargeBuffer) {
					totalBufferSize = getArrayValue(R.array.total_buffer_size_values, 2);
					bufferStartPlay = getArrayValue(R.array.buffer_start_play_values, 2);
					bufferResumeDownload = getArrayValue(R.array.buffer_resume_download_values, 2);
					radioButtonLargeBuffer.setChecked(true);
					preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 2).commit();
				}
				else {
					totalBufferSize = getArrayValue(R.array.total_buffer_size_values, 1);
					bufferStartPlay = getArrayValue(R.array.buffer_start_play_values, 1);
					bufferResumeDownload = getArrayValue(R.array.buffer_resume_download_values, 1);
					radioButtonNormalBuffer.setChecked(true);
					preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 1).commit();
				}

				setAudioSettings(totalBufferSize, bufferStartPlay, bufferResumeDownload);
			}
		};

		radioButtonSmallBuffer = (RadioButton) findViewById(R.id.radioButton1);
		radioButtonNormalBuffer = (RadioButton) findViewById(R.id.radioButton2);
		radioButtonLargeBuffer = (RadioButton) findViewById(R.id.radioButton3);

		radioButtonSmallBuffer.setOnClickListener(onClickListener);
		radioButtonNormalBuffer.setOnClickListener(onClickListener);
		radioButtonLargeBuffer.setOnClickListener(onClickListener);

		radioButtonSmallBuffer.setChecked(false);
		radioButtonNormalBuffer.setChecked(false);
		radioButtonLargeBuffer.setChecked(false);

		int state;
		try {
			// getInt throws, for example ClassCastException, if the key holds a non-int value; the
			// catch then falls back to normal mode.
			state = preferences.getInt(getString(R.string.pref_buffer_size_mode), 1);
		}
		catch (Exception e) {
			LogFactory.get().e(SettingsActivity.class, "Settings: get state error, use default", e);
			state = 1;
		}

		// Any stored value other than 0 or 2 shows normal, matching the default used above.
		if (state == 0) {
			radioButtonSmallBuffer.setChecked(true);
		}
		else if (state == 2) {
			radioButtonLargeBuffer.setChecked(true);
		}
		else {
			radioButtonNormalBuffer.setChecked(true);
		}
	}

	private void setupAutoPlay() {
		// A missing key reads as false, so the auto-play section stays hidden unless the flag was
		// stored as true.
		if (preferences.getBoolean("SUPPORT_AUTO_PLAY_PODCASTS", false)) {
			findViewById(R.id.settings_auto_play_layout).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.settings_auto_play_layout).setVisibility(View.GONE);
		}
	}

	private void setupNielsen() {
		String optOutUrl = nielsenHelper.getOupOutUrl();
		// The section needs both a valid helper and a non-empty opt-out URL; showNielsenOptOut
		// checks the URL again when clicked.
		if (!nielsenHelper.isValid() || TextUtils.isEmpty(optOutUrl)) {
			findViewById(R.id.settings_nielsen_layout).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.settings_nielsen_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_nielsen_button).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showNielsenOptOut();
				}
			});
		}
	}

	/**
	 * Makes a whole row act as the toggle: a tap flips the checkbox and passes the new state to
	 * the listener. A null initialState keeps the checked state the layout defines.
	 */
	private void setupCheckBoxLayout(
			int checkboxViewId,
			int layoutViewId,
			int textViewId,
			Boolean initialState,
			final CheckBoxLayoutClickListenerInterface listener) {

		final CheckBox checkBox = (CheckBox) findViewById(checkboxViewId);
		if (initialState != null) {
			checkBox.setChecked(initialState);
		}
		findViewById(layoutViewId).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new state comes from the checkbox's current state, so repeated taps
				// alternate true and false.
				boolean checked =  !checkBox.isChecked();
				checkBox.setChecked(checked);
				listener.onCheck(checked);
			}
		});
	}

	private void setupNotifications() {
		if (!oneSignalHelper.supportedOneSignal()) {
			findViewById(R.id.settings_one_signal_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.settings_one_signal_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_one_signal_setup_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(SettingsActivity.this, OneSignalTagsSetupActivity.class);
					intent.setPackage(SettingsActivity.this.getPackageName());

					MirabexAppUtils.openActivity(SettingsActivity.this,
							OneSignalTagsSetupActivity.class,
							intent);
				}
			});
		}
	}

	private void setupTraffic() {
		// The section is shown only when TrafficHelper accepts the current station profile.
		if (!TrafficHelper.isSupportedTraffic(dataManager.getStationProfile())) {
			findViewById(R.id.settings_traffic_layout).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.settings_traffic_layout).setVisibility(View.VISIBLE);

			final CheckBox checkBox = (CheckBox)findViewById(R.id.settings_traffic_pause_checkbox);
			// The saved state is applied before the listener is attached, so restoring it does not
			// write the preference back.
			checkBox.setChecked(TrafficHelper.isPauseLiveRadio(preferences));
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					TrafficHelper.setPauseLiveRadio(preferences, isChecked);
				}
			});

			findViewById(R.id.settings_traffic_pause_text).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// setChecked fires onCheckedChanged above, so a tap on the text also saves the
					// preference through that one listener.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		}
	}

	private void setupLogging() {
		// The debug section appears if either the log-configuration feature or debug mode is on.
		boolean logsConfigurable = testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_LOGS);
		boolean debugEnabled = TesterServiceAccessor.get().isDebugEnabled();
		if (!logsConfigurable && !debugEnabled) {
			findViewById(R.id.settings_debug_layout).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.settings_debug_layout).setVisibility(View.VISIBLE);

			// Captured by the listener below, so each row tap switches the unencrypted file logger
			// on or off at once.
			final LogFactory.ConfigurationHelper logHelper = new LogFactory.ConfigurationHelper();
			setupCheckBoxLayout(
					R.id.settings_debug_save_logs,
					R.id.settings_debug_save_logs_layout,
					R.id.settings_debug_save_logs_text,
					logHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT),
					new CheckBoxLayoutClickListenerInterface() {

						@Override
						public void onCheck(boolean activated) {
							logHelper.changeLoggerState(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT, activated);
						}
					});

			findViewById(R.id.settings_debug_send_logs).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					final ProgressDialog dialog = new ProgressDialog(SettingsActivity.this);
					dialog.setTitle(getString(R.string.settings_send_wait_title));
					dialog.setMessage(getString(R.string.settings_send_wait_message));
					// Cancelling only hides the dialog; the upload goes on, and both callbacks
					// still dismiss it and show a result.
					dialog.setCancelable(true);
					dialog.show();

					// Stops the auto-close timer for the upload so the screen cannot close while
					// it runs; each callback below starts it again.
					autoCloseController.cancelTimer();

					// The first callback gets the parsed result through getParam(); the second is
					// the failure path and always reports the fail message.
					mirabexHttpUtils.uploadLogs(
							handlerWrapper,
							dataManager.getStationProfile().getAppLogUrl(),
							"user",
							new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {

								@Override
								public void run() {
									String message;
									// A successful result with a reference number, say "42", has
									// it formatted into the with-ref message; an empty or null
									// number uses the plain success text.
									if (getParam().isSuccess()) {
										String refNumber = getParam().getRefNumber();
										if (TextUtils.isEmpty(refNumber)) {
											message = getString(R.string.settings_send_log_success_without_ref);
										}
										else {
											message = String.format(
													getString(R.string.settings_send_log_success_with_ref),
													refNumber);
										}
									}
									else {
										message = getString(R.string.settings_send_log_fail);
									}
									// The progress dialog is dismissed before the message box is
									// shown.
									dialog.dismiss();
									DialogUtils.showMessageBox(
											SettingsActivity.this,
											message);
									autoCloseController.startTimer();

								}
							},
							new Runnable() {

								@Override
								public void run() {
									dialog.dismiss();
									DialogUtils.showMessageBox(
											SettingsActivity.this,
											getString(R.string.settings_send_log_fail));
									autoCloseController.startTimer();
								}
							});
				}
			});

			findViewById(R.id.settings_debug_clear_logs).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ToFileLoggerNoEncrypt logger = (ToFileLoggerNoEncrypt) LogFactory.getBy(
							LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
					// Removes every file the logger lists.
					for (File file : logger.listLogFiles()) {
						file.delete();
					}
				}
			});
		}
	}

	private void setupTesting() {
		// Both debugging and the tester feature must be enabled; otherwise this method leaves the
		// section's visibility as the layout defines it.
		if (testingHelper.isDebuging() && testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_TESTER)) {
			findViewById(R.id.settings_testing_layout).setVisibility(View.VISIBLE);

			TextView testClassText = findViewById(R.id.settings_debug_tester_class_text);

			final Tester tester = testingHelper.getCurrentTester();
			if (tester != null) {
				testClassText.setText("Tester\nname: " + tester.getName());
				testClassText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
								.setTitle("Edit configuration");

						// This dialog is used only when the tester supplies its own view, which
						// gets a fixed height of 500 pixels and closes the dialog through the
						// runnable passed in.
						final AlertDialog dialog = builder.create();
						View testerCustomConfigurationView = tester.createConfigurationView(
								SettingsActivity.this,
								new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
									}
								});
						if (testerCustomConfigurationView != null) {
							dialog.setView(testerCustomConfigurationView);
							testerCustomConfigurationView.setLayoutParams(
									new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 500));
							dialog.show();
						}
						else {
							// Fallback editor: the current configuration is shown as text and the
							// builder shows a separate dialog, so the dialog created above stays
							// unused on this path.
							final EditText input = new EditText(SettingsActivity.this);
							Object currentConfig = tester.getConfiguration();
							if (currentConfig != null) {
								input.setText(currentConfig.toString());
							}
							builder.setView(input);

							builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
										// Any Throwable from parsing or applying the text is shown
										// in an error box with its toString(); the dialog is
										// closed either way.
										tester.setConfiguration(input.getText().toString());
										CustomToast.showToast(
												SettingsActivity.this,
												getString(R.string.success_title));
									}
									catch (Throwable e) {
										DialogUtils.showMessageBox(
												SettingsActivity.this,
												getString(R.string.error_title),
												getString(R.string.settings_test_fail_to_configure,
														e.toString()));
									}
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.show();
						}
					}
				});
			}
			else {
				testClassText.setText(R.string.settings_test_tester_not_set);
			}
		}
	}

	private void setupOptOut() {
		TextView mIvOptOutItem = findViewById(R.id.settings_opt_out_item);

		mIvOptOutItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user counts as opted out only when "opt_out" is 1. The opt-out screen opens
				// when the user is not opted out, or when only an external URL is set. For
				// example, an opted-out user with only an external URL gets the external screen,
				// while one with both URLs gets the repeat dialog instead.
				boolean isOptOut =  preferences.getInt("opt_out", 0) == 1;
				StationProfile profile = dataManager.getStationProfile();

				final String externalPolicySystemUrl = profile.getExternalPolicySystemUrl();
				final String internalPolicySystemUrl = profile.getInternalPolicySystemUrl();
				final String externalPolicySystemName = profile.getExternalPolicySystemName();
				final boolean useExternalPolicy = externalPolicySystemUrl!=null && !externalPolicySystemUrl.isEmpty();
				boolean useBothPolicy = internalPolicySystemUrl!=null && !internalPolicySystemUrl.isEmpty();

				if ((useExternalPolicy && !useBothPolicy) || !isOptOut) {
					Intent intent = new Intent();
					intent.setClass(SettingsActivity.this, OptOutActivity.class);
					intent.setPackage(getPackageName());
					// With both URLs the internal one is the content and the external one is
					// passed along; with no external URL only the internal one is sent, which may
					// be null or empty; otherwise the external URL is the content.
					if(useBothPolicy && useExternalPolicy) {
						intent.putExtra("content_url", internalPolicySystemUrl);
						intent.putExtra("using_external_policy_system", false);
						intent.putExtra("external_url", externalPolicySystemUrl);
						intent.putExtra("external_name", externalPolicySystemName);
					}else if(!useExternalPolicy) {
						intent.putExtra("content_url", internalPolicySystemUrl);
						intent.putExtra("using_external_policy_system", false);
					}else {
						intent.putExtra("content_url", externalPolicySystemUrl);
						intent.putExtra("using_external_policy_system", true);
					}

					MirabexAppUtils.openActivity(
							SettingsActivity.this,
							OptOutActivity.class,
							intent);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

					// The device-specific message is used only when the ad id exists but is an
					// empty string; a null helper or a null id gives the standard message.
					final String message = (adIdProviderHelper!=null && adIdProviderHelper.getAdId()!=null && adIdProviderHelper.getAdId().isEmpty()) ?
							getString(R.string.device_opt_out_repeat_message) : getString(R.string.opt_out_repeat_message);
					if (useExternalPolicy) {
						builder.setMessage(message + " " + getString(R.string.opt_out_external_more_info_repeat_message));
					} else {
						builder.setMessage(message);
					}
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK opens the external policy only when an external URL exists;
							// otherwise it just closes the dialog.
							if(useExternalPolicy) {
								Intent intent = new Intent();
								intent.setClass(SettingsActivity.this, OptOutActivity.class);
								intent.setPackage(getPackageName());
								intent.putExtra("content_url", externalPolicySystemUrl);
								intent.putExtra("using_external_policy_system", true);

								MirabexAppUtils.openActivity(
										SettingsActivity.this,
										OptOutActivity.class,
										intent);
							}
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
	}

	private void setupPrivacyPolicy() {
		TextView mIvPrivacyPolicyItem = findViewById(R.id.settings_privacy_policy_item);

		mIvPrivacyPolicyItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StationProfile profile = dataManager.getStationProfile();
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				intent.setClass(SettingsActivity.this, PrivacyPolicyActivity.class);
				intent.putExtra("SHARED_LICENCE_MD5",  "");
				// The MD5 is sent empty and fromSettings is true, with the profile's settings
				// privacy-policy URL as the licence URL.
				intent.putExtra("SHARED_LICENCE_URL", profile.getPrivacyPolicySettingsUrl());
				intent.putExtra("fromSettings", true);

				MirabexAppUtils.openActivity(
						SettingsActivity.this,
						PrivacyPolicyActivity.class,
						intent);
			}
		});
	}

	/**
	 * Parses one entry of a string-array resource, for example index 2 of a three-element array
	 * gives its last value. It throws NumberFormatException on non-numeric text and
	 * ArrayIndexOutOfBoundsException when the index exceeds the array.
	 */
	private int getArrayValue(int id, int index) {
		String[] arr = getResources().getStringArray(id);
		return Integer.parseInt(arr[index]);
	}

	private void setAudioSettings(int totalBufferSize, int bufferStartPlay, int bufferResumeDownload) {
		// Uses the default shared preferences looked up here, not the preferences field, and
		// stores the three values as strings.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.edit()
			.putString(getString(R.string.pref_total_buffer_size), Integer.toString(totalBufferSize))
			.putString(getString(R.string.pref_buffer_start_play), Integer.toString(bufferStartPlay))
			.putString(getString(R.string.pref_buffer_resume_download), Integer.toString(bufferResumeDownload))
			.commit();
	}

	private void showNielsenOptOut() {
		String optOutUrl = nielsenHelper.getOupOutUrl();
		// An empty or null URL shows a notice with an OK button that cancels it, instead of
		// opening the Nielsen screen.
		if (TextUtils.isEmpty(optOutUrl)) {
			new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(getString(R.string.nielsen_no_opt_out_url))
					.setCancelable(true)
					.setPositiveButton(R.string.sms_ok_button,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
		}
		else {
			Intent intent = new Intent();
			intent.putExtra("content_url", optOutUrl);
			intent.putExtra("content_title", getString(R.string.nielsen_no_opt_out_title));
			intent.setClass(this, NielsenSetupActivity.class);
			intent.setPackage(getPackageName());

			MirabexAppUtils.openActivity(this, NielsenSetupActivity.class, intent);
		}
	}

	/**
	 * Empty overrides: this screen keeps no state of its own to load, save or restore.
	 */
	@Override
	protected void onLoad() {}

	@Override
	protected void onSave() {}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including return from any screen opened here, so the countdown
		// always restarts.
		autoCloseController.startTimer();
	}

	@Override
	protected void onRestore() {}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key or touch event restarts the auto-close countdown; the event is then dispatched
		// as usual and its result returned unchanged.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}
}
