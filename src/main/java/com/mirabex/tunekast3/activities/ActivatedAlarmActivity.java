/*
 * Runs the screen shown when an alarm fires. It wakes the screen briefly and shows the current
 * time. It loads a weather page whose URL gets lat/lon from GPS or blank values. It starts audio
 * as a chain: the alarm intro, then optional weather audio, then the configured pre-alarm sound.
 * Off, Snooze and Back change the restored AlarmSetup and write it back through storageDAO, and
 * Snooze also schedules a new wait period. A broadcast receiver switches to the looping alarm
 * sound if radio has not started, a timer closes the screen after a configured delay, and a second
 * timer polls banner ads while the screen is resumed.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Also serves as the WithInterstitialRequest host for the ad code, which runs ad requests on the
 * UI thread and can get this object as an Activity.
 */
public class ActivatedAlarmActivity extends BaseActivity implements WithInterstitialRequest {

    /**
     * Snooze length in minutes; it is added with Calendar.MINUTE when the next alarm time is
     * computed.
     */
    public static final int SNOOZE_DELAY = 10;

	/**
	 * Auto-close timer; null means nothing is scheduled. onResume creates it only when null, and
	 * onPause cancels it only when the activity is finishing, so an ordinary pause leaves the
	 * countdown running.
	 */
	private Timer timer = null;


	@InjectView(R.id.activated_alarm_now)
	private TextView alarmNow;
	@InjectView(R.id.activated_alarm__off_button)
	private Button offButton;
	@InjectView(R.id.activated_alarm_snooze_button)
	private Button snoozeButton;
	@InjectView(R.id.header_back_button)
	private Button backButton;
	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;
	
	@InjectView(R.id.activated_alarm__webview)
	private WebView webView;
	@InjectView(R.id.activated_alarm_indicatior)
	private RelativeLayout indicatorLayout;
	@InjectView(R.id.activated_alarm_indicator_image_view)
	private ImageView indicatorImage;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private ObjectManagerHelper objectManager;

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

	
	/**
	 * "hh" gives a zero-padded 12-hour value, so 13:05 becomes "01" and 00:30 becomes "12"; AM/PM
	 * is appended separately.
	 */
	private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");
	
	/**
	 * Set by the receiver once a radio play event arrives; after that the beep fallback is never
	 * started.
	 */
	private boolean isRadioStarted = false;
	/**
	 * Set the first time the beep fallback starts, so later matching broadcasts do not restart it.
	 */
	private boolean isBeepStartPlaying = false;
	/**
	 * Starts as the "alarm_url" extra, or "" when that is missing. It then gets the common
	 * parameters, and finally lat/lon before it is loaded.
	 */
	private String openingWebUrl;
	private boolean isExternalAlarm;
	
	private PowerManager.WakeLock wakeLock;
	
	private AlarmSetup alarmSetup;
	/**
	 * True from onCreate until Off, Snooze or the delayed auto-stop runnable first clears it, so
	 * stopPlayAlarm is called at most once across those three paths.
	 */
	private boolean NeedStopAlarm;
	
	/**
	 * True only when the custom mp3 was found and started; the delayed auto-stop then skips
	 * stopPlayAlarm.
	 */
	private boolean isPlayCustom;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private CardUtils cardUtils;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private AdBannerRequestController adBannerRequestController;
    /**
     * Created in initializeAd at the end of onCreate; every lifecycle callback below dereferences
     * it without a null check.
     */
    private AdManager.AdBannerPlace adPlace;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private AudioServiceController audioServiceController;
	
	/**
	 * The order matters: alarmSetup must be restored before initializeUi, initializeWeatherWebView
	 * and setupAlarmIntro read it, and initializeAd must run before onStart and onResume use
	 * adPlace.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish() only asks for the activity to close and does not leave onCreate, so the setup
		// below still runs and adPlace is still created for the lifecycle callbacks.
		if (AutoHelper.isCarMode(this.getApplicationContext())) {
			finish();
		}
		
		// Acquired before the layout is set so the screen turns on as soon as the alarm screen
		// opens.
		wakeLock();
		setContentView(R.layout.activated_alarm);
		this.testingHelper.test(100, this, savedInstanceState);
		// Both flags are cleared and then persisted by the save() call below, together with the
		// reloaded breaking-news state.
		stateController.setCalledForAlarm(false);
		stateController.setCalledForPreAlarm(false);

		LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");

		stateController.loadBreakingNewsLastPlayed();
		stateController.save();

        // A missing extra becomes "" so the parameter rewriting below always gets a non-null
        // string.
        openingWebUrl = getIntent().getStringExtra("alarm_url");
        if (openingWebUrl == null)
        	openingWebUrl = "";

		// This one restored object is changed by the Off, Snooze and Back handlers and saved again
		// each time.
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		isExternalAlarm = alarmSetup.isNeedPlayRadio();
		NeedStopAlarm = true;

		openingWebUrl = this.mirabexHttpUtils.setCommonDynamicParameters(openingWebUrl);
		// With the fake-location test feature the coordinates are set here; the GPS branch in
		// initializeWeatherWebView can still overwrite them.
		if (this.testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", TestingHelper.FAKE_LATITUDE);
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", TestingHelper.FAKE_LONNGITUDE);
		}

        // Paired with startMetadataReceiver in onResume and stopMetadataReceier in onPause.
        this.adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);

		initializeUi();
	    initializeWeatherWebView();
		setupAlarmIntro();
        this.broadcastManager.getAndRegister(broadcastGroupAdapter, audioServiceReceiver, getIntentFilter());

        this.initializeAd();
	}

	private void initializeUi() {
		this.headerTitleTextView.setText(R.string.alarm_activated_title);

		// Example at 14:07: hour "02", minute "07", and the alarm_pm string as the separator. Each
		// Calendar.getInstance() reads the clock again.
		String alarmHour = getHourInFormated(Calendar.getInstance());
		String alarmMinute = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
		String separator = (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM)? getString(R.string.alarm_am): getString(R.string.alarm_pm);
		alarmNow.setText(String.format(getString(R.string.alarm_activated_timer),alarmHour, alarmMinute, separator));

		
		offButton.setOnClickListener(new View.OnClickListener() {
			
			// Stops the alarm sound once, then pauses radio and stops weather and intro audio if
			// active. It marks the alarm as played and not set, copies the alarm time into the
			// pre-start fields, and saves. Unlike Snooze, it leaves the screen open.
			public void onClick(View view) {
				if (NeedStopAlarm){
					NeedStopAlarm = false;
					audioServiceController.stopPlayAlarm();
				}
				if (!audioServiceController.isRadioStopped()){
					audioServiceController.pauseRadio();
				}
				if (audioServiceController.isWeatherAudioPlay()){
					audioServiceController.stopWeatherAudio();
				}

				if (audioServiceController.isAlarmIntoPlay()){
					audioServiceController.stopAlarmIntro();
				}
				
				alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
				alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
				alarmSetup.setAlarmPlayed(true);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(false);
				// Each save bumps the pending-intent code, so every new schedule gets a request
				// code one higher than the last.
				alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				wakeUnlock();
			}
		});
		
		snoozeButton.setOnClickListener(new View.OnClickListener() {
			
			// Stops all audio the same way as Off, then reschedules the alarm SNOOZE_DELAY minutes
			// from now and closes the screen.
			public void onClick(View view) {
			    if (NeedStopAlarm){
				    NeedStopAlarm = false;
				    audioServiceController.stopPlayAlarm();
			    }
			    if (!audioServiceController.isRadioStopped()){
                    audioServiceController.pauseRadio();
			    }
				if (audioServiceController.isWeatherAudioPlay()){
					audioServiceController.stopWeatherAudio();
				}
				if (audioServiceController.isAlarmIntoPlay()){
					audioServiceController.stopAlarmIntro();
				}

				// calculate time to next alarm invocation
			    Calendar calendarNextAlarm = Calendar.getInstance();
			    // Calendar handles the rollover: at 23:55, adding 10 minutes gives HOUR_OF_DAY 0
			    // and MINUTE 5 on the next day.
			    calendarNextAlarm.add(Calendar.MINUTE, SNOOZE_DELAY);
			    
			    int alarmHour = calendarNextAlarm.get(Calendar.HOUR_OF_DAY);
			    int alarmMinute = calendarNextAlarm.get(Calendar.MINUTE);
			    alarmSetup.setPreStartHour(alarmHour);
			    alarmSetup.setPreStartMinute(alarmMinute);
				alarmSetup.setAlarmPlayed(false);
				alarmSetup.setAlarmSetExternal(false);
				// Unlike Off, this keeps the alarm marked as set and not yet played, so the
				// snoozed schedule stays active.
				alarmSetup.setAlarmSet(true);
				alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
                long timeToAlarm = AlarmSetup.getNextAlarmTime(alarmHour, alarmMinute, null);
                // The wait period gets the same incremented code that was just saved, so the
                // stored setup and the schedule agree.
                AlarmSetup.startWaitPediod(ActivatedAlarmActivity.this, alarmHour, alarmMinute, timeToAlarm, alarmSetup.getLastPendingIntentCode());    		    

			    wakeUnlock();
			    
			    finish();
			}
		});
		
		// Back only clears alarmSet and saves before closing. It calls none of the audio stop
		// methods and does not touch the pre-start time or the pending-intent code.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				alarmSetup.setAlarmSet(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				finish();
			}
		});
		
	}

	/**
	 * Sets up zoom, shows a loading indicator until the first page finishes, then loads
	 * openingWebUrl. It resolves lat/lon from GPS when the alarm is set to use it, and blanks them
	 * otherwise.
	 */
	private void initializeWeatherWebView() {
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // setMixedContentMode exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2 /*MIXED_CONTENT_COMPATIBILITY_MODE*/);
        }

		// Posted to the WebView so the indicator is shown after the view is ready; onPageFinished
		// hides it again.
		this.webView.post(new Runnable() {
			@Override
			public void run() {
				showLoadingimage();
			}
		});
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ActivatedAlarmActivity.this.webView.post(new Runnable() {

					@Override
					public void run() {
						hideLoadingImage();

					}
				});
			}
		});

		// Each branch ends in exactly one loadUrl: real coordinates, blank coordinates with an
		// error message when no location arrives, or blank coordinates when location access is
		// refused or GPS is off.
		if (alarmSetup.isUseGPS()){
			this.locationProvider.requestAbilityToGetLocation(new RunnableWithParams<Boolean>(){
				@Override
				 public void run() {
					// The parameter reports whether the app may get the location at all.
					boolean isGood = this.getParam();
					if (isGood) {
						ActivatedAlarmActivity.this.locationProvider.getCurrentLocationOrWaitLastKnown(
                                new RunnableWithParams<LocationPair>() {
                                    @Override
                                    public void run() {
                                        LocationPair pair = this.getParam();
                                        if (pair != null) {
                                            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", pair.getLat());
                                            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", pair.getLon());
                                            webView.loadUrl(openingWebUrl);
                                        } else {
                                            DialogUtils.showMessageBox(ActivatedAlarmActivity.this, getString(R.string.gps_get_location_problems));

                                            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
                                            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
                                            webView.loadUrl(openingWebUrl);
                                        }
                                    }
                                });
					} else {
						openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
						openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
						webView.loadUrl(openingWebUrl);
					}
				}
			});
		}else{
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
			webView.loadUrl(openingWebUrl);
		}
	}

	/**
	 * Both callbacks continue to the weather step, so a failed intro still leads on to the alarm
	 * sound.
	 */
	private void setupAlarmIntro() {
		AlarmIntroHelper.AlarmIntroListener introListener = new AlarmIntroHelper.AlarmIntroListener() {
			@Override
			public void onError() {
				setupWeatherAudio();
			}

			@Override
			public void onComplete() {
				setupWeatherAudio();
			}
		};

		this.audioServiceController.playPlarmIntro(introListener);
	}
	
	/**
	 * With GPS on, weather audio plays first and the adapter runs setupAudio when it is done;
	 * without GPS the alarm sound setup starts at once.
	 */
	private void setupWeatherAudio() {
	    if (alarmSetup.isUseGPS()){
			SimpleWeatherAudioListenerAdapter adapter = new SimpleWeatherAudioListenerAdapter(new Runnable(){
				@Override
				public void run() {
					setupAudio();
				}
			}, handlerWrapper);

			audioServiceController.startWeatherAudio(null, adapter);
			
		}else{
			setupAudio();
		}
	}
	
	private void setupAudio(){
        // Passed to prepareAlarm only for the custom-file and fallback paths. When it is
        // triggered, it waits 5000 ms, stops the alarm (unless the custom file played) and starts
        // radio if it is stopped, all once and only while NeedStopAlarm is still true.
        final Runnable stopAlarmRunnable = new Runnable() {
            @Override
            public void run() {
                if (handlerWrapper!=null){
                    handlerWrapper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (NeedStopAlarm){
                                NeedStopAlarm = false;
                                if (!isPlayCustom){
                                    audioServiceController.stopPlayAlarm();
                                }
                                if (audioServiceController.isRadioStopped()){
                                    audioServiceController.playRadio();
                                }
                            }
                        }
                    }, 5000);
                }
            }
        };

        isPlayCustom = false;
        // Type 0 starts radio and only prepares the beep at the alarm volume. The receiver starts
        // looping that beep if a matching event arrives before radio starts. Type 1 plays a custom
        // file once, or else loops the beep. Other values start no sound here.
        switch (this.alarmSetup.getPreAlarmType()) {
            case 0: // internet radio
                this.audioServiceController.playRadio();
                this.audioServiceController.prepareAlarm("beep.mp3", null);
                this.audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
                break;
            case 1: // custom mp3 from external storage
                boolean isSucceed= false;
                if (this.cardUtils.isSDCardAvailable()){
                    // The file must be named preAmarm.mp3 in the "alarms" folder of the app's
                    // external files directory.
                    File sdPath = new File(getExternalFilesDir(null).getAbsoluteFile() + "/alarms/");
                    File file = new File(sdPath, "preAmarm.mp3");
                    if (file.exists()){
                        isSucceed = true;
                        isPlayCustom = true;
                        this.audioServiceController.prepareAlarm("preAmarm.mp3", stopAlarmRunnable);
                        this.audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
                        this.audioServiceController.playAlarmOnce();
                    }
                }

                // Reached when the card is unavailable or the file is missing. The user sees a
                // message and the beep loops, with the same delayed auto-stop attached.
                if (!isSucceed){
                    DialogUtils.showMessageBox(this, getString(R.string.alarm_no_sd_card));
                    this.audioServiceController.prepareAlarm("beep.mp3", stopAlarmRunnable);
                    this.audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
                    this.audioServiceController.playAlarmLoop();
                }
                break;
        }
    };

	/**
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on. Because the lock is not reference-counted, one
	 * release frees it, and the acquire timeout releases it on its own.
	 */
	private void wakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP 
									| PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
								  "Alarm");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(5000); // keep the screen on for 5 seconds
	}
	
	/**
	 * Releases only if the lock is still held; after the timeout has passed, isHeld is false and
	 * nothing is released.
	 */
	private void wakeUnlock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Listens for a single action, the player UI update broadcast that the receiver below decodes
	 * into category and action.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirabex.WSOXFMPlayerUi.Update");
		return filter;
	}

	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			int category = UiController.Category.fromIntent(data);
			int action = UiController.Action.fromIntent(data);
			// radio playback started (play or timeshift category)
			if ( (category == 10 && action == 10) || 
					(category == 25 && action == 10) ) {
				// Radio has started, so the beep fallback branch below can no longer run.
				isRadioStarted = true;
			} else if (category == 40 && action == 100
					&& !isRadioStarted && !isBeepStartPlaying) {
				// The first matching event before radio starts sets this flag, pauses any playing
				// radio or episode, and loops the prepared alarm sound; repeat events are ignored.
				isBeepStartPlaying = true;
				if (audioServiceController.isRadioPlaying()){
					audioServiceController.pauseRadio();
				}else if (audioServiceController.isEpisodePlaying()){
					audioServiceController.pauseEpisode();
				}

				audioServiceController.playAlarmLoop();
			}
		}
	};
	
	private String getHourInFormated(Calendar time)
	{			
		return formatTimeTo12Hour.format(time.getTime());
	}
	
	/**
	 * Posted through handlerWrapper to swap the WebView for the indicator. The animation start is
	 * posted to the image view again so it runs once the new background is attached.
	 */
	private void showLoadingimage()
	{
		this.handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				indicatorLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
		        indicatorImage.setBackgroundResource(R.drawable.activity_indicator_animation);
		        final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage.getBackground();
		        if (indicatorAnimation != null) {
		        	indicatorImage.post(new Runnable() {
			            @Override
			            public void run() {
			            	indicatorAnimation.start();
			            }
			        });
		        }
			}
		});		
	}
	
	/**
	 * Undoes showLoadingimage: stops the animation if there is one, hides the indicator and shows
	 * the WebView.
	 */
	private void hideLoadingImage()
	{
		this.handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage.getBackground();
	            if (indicatorAnimation != null) {
	            	indicatorAnimation.stop();
	            }
				indicatorLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				
			}
		});		
	}

	/**
	 * Same effect as the header back button: the alarm is marked unset and saved before closing.
	 */
	@Override
	public void onBackPressed() {
		alarmSetup.setAlarmSet(false);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		finish();
	}

	/**
	 * Ad polling, the metadata receiver and the banner are paused on every pause, and the wake
	 * lock is released. The auto-close timer is cancelled only when the screen is finishing.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (this.isFinishing()) {
			this.testingHelper.test(104, this);

			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		} else {
			this.testingHelper.test(103, this);
		}

        this.adSyncController.stopMetadataReceier(this.adMetadataReceiver);
        this.stopAdTimer();
        this.adBannerRequestController.onPause();
        this.adPlace.getWrapper().pause(this);
		this.wakeUnlock();
	}

    @Override
    protected void onStart() {
        super.onStart();
        this.adPlace.getWrapper().start(this);
    }

	@Override
	protected void onStop() {
	    super.onStop();
        this.adPlace.getWrapper().stop(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.testingHelper.test(105, this);
        this.adPlace.getWrapper().destroy();
	}

	/**
	 * Schedules the auto-close only if no timer exists, so resuming after a non-finishing pause
	 * keeps the first deadline.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.testingHelper.test(101, this);

		if (this.timer == null) {
			this.timer = new Timer("AutoCloseAlarmTimer");
			long delay = StationLoaderHelper.getCloseAlarmDelay(this);
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on the Timer's own thread, so finish() is posted through
					// handlerWrapper instead of being called there.
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}, delay);
		}

        this.adPlace.getWrapper().resume(this);
        // Restarts ad polling, paired with stopAdTimer in onPause.
        this.startAdTimer();
        this.adSyncController.startMetadataReceiver(broadcastGroupAdapter, adMetadataReceiver, "ActivatedAlarmActivity, resume");
	}

    @Override
    protected void onSave() {
        // Do nothing
    }

    @Override
    protected void onLoad() {
        // Do nothing
    }

    @Override
    protected void onRestore() {
        // Rebuilds the object manager state with this activity's storageDAO when the base class
        // restores.
        ObjectManagerHelper.Builder.create(this, this.objectManager, 2).setStorageDAO(this.storageDAO).prepareAll();
    }

    @Override
    public void addAdRequest(Runnable runnable) {
        // Ad code hands its requests here so they run on the UI thread.
        this.runOnUiThread(runnable);
    }

    @Override
    public void requestAdInterstitial(String adType, String id) {
        // не надо
    }

    @Override
    public Activity asActivity() {
        return this;
    }

    private AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            // New ad metadata restarts polling, so the first request runs at once and the cycle
            // restarts from there.
            startAdTimer();
        }
    };

    /**
     * Requests a banner for adPlace. Its listener shows the container on success and hides it on
     * failure.
     */
    private Runnable requestAdRunnable = new Runnable() {
        @Override
        public void run() {
            adBannerRequestController.createAdBannerRequest(
                    adPlace,
                    adBannerRequestController.createListener(adPlace, onReceiveAd, onFailToReceiveAd));
        }
    };

    private Timer adTimer = null;


    /**
     * Loaded in initializeAd. When null or with a poll time of zero or less, no ad polling
     * happens.
     */
    private AdRequestProperties pageMasterAdProperties = null;

    private void startAdTimer() {
        // Cancels any running ad timer first, so at most one poll timer exists.
        stopAdTimer();

        if (pageMasterAdProperties!=null && pageMasterAdProperties.getPollTime()>0) {
            adTimer = new Timer("ActivatedAlarm_AdTimer");
            adTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    requestAd();
                }
            }, 0, pageMasterAdProperties.getPollTime() * 1000L);
        }
    }

    private void stopAdTimer() {
        if (adTimer!=null) {
            adTimer.cancel();
            adTimer = null;
        }
    }


    private void requestAd() {
        // Called on the Timer thread, so the request is posted through handlerWrapper.
        this.handlerWrapper.post(this.requestAdRunnable);
    }


    private void initializeAd() {
        // Creates the banner place for the container; it must exist before the lifecycle callbacks
        // call getWrapper().
        this.adPlace = this.adBannerRequestController.createPlace("alarm", "banner", this, this.adBannerContainer);
        this.adBannerRequestController.createBannerForPlace(this.adPlace);

        pageMasterAdProperties = (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);

        int width;
        int height;

        if (pageMasterAdProperties!=null && pageMasterAdProperties.getWidth()>0 && pageMasterAdProperties.getHeight()>0) {
            // Keeps the stored aspect ratio at full screen width. For example, 320x50 on a
            // 1080-pixel-wide screen gives r = 0.15625 and a height of 168.
            float r = ((float) pageMasterAdProperties.getHeight() / pageMasterAdProperties.getWidth());
            // Высота зависит от ширины
            width = uiCalculations.getScreenWidth();
            height = (int) (r * uiCalculations.getScreenWidth());
        } else {
            // Without usable stored sizes, the container fills the width and wraps its content
            // height.
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams params = adBannerContainer.getLayoutParams();
        params.width = width;
        params.height = height;
        adBannerContainer.setLayoutParams(params);
    }

    Runnable onReceiveAd = new Runnable() {
        @Override
        public void run() {
            // The visibility change is posted through handlerWrapper rather than made on the
            // thread that calls this listener.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    adBannerContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    Runnable onFailToReceiveAd = new Runnable() {
        @Override
        public void run() {
            // Hides the whole container when no ad arrives, posted through handlerWrapper like the
            // success case.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    adBannerContainer.setVisibility(View.GONE);
                }
            });
        }
    };
}
