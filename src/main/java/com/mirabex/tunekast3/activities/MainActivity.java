/*
 * Runs the main screen of the station app. It builds the layout that the station profile's menu
 * type selects, wires the radio or podcast player, the menu, the vertical feed, the login overlay,
 * the alarm and shutdown timer strip and the player ad banner, then decides how audio starts.
 * onLoad or onRestore fills the saved models (station profile, page and navigation data, alarm
 * setup), onCreate and resume read them, and onSave writes them back. Playback start runs through
 * initializeComponents, showInterstitial and startAudio, and adStatusListener resumes audio once
 * the preroll video ends or fails. Receivers registered in onCreate route item clicks, menu
 * clicks, car-mode close and Triton banner requests back here, and clean releases everything when
 * the activity finishes.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.SimpleDataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.tritondigital.ads.BannerView;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

public class MainActivity extends BaseAdActivity {

	/**
	 * Delay in milliseconds that updateStationProfile passes to postDelayed before the background
	 * profile refresh begins.
	 */
	private static final int GET_NEW_STATION_PROFILE = 5000;

	/**
	 * Shared-preferences key that initializeComponents reads once and removes. When true, a fresh
	 * start shows the preroll video instead of starting audio directly.
	 */
	public static final String SHARED_SHOW_PRE_ROLL_AFTER_SPLASH = "SHARED_SHOW_PRE_ROLL_AFTER_SPLASH ";

	public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";

	public static final String EXTRA_START_APP_ONE_MINUTE_BEFORE = "EXTRA_START_APP_ONE_MINUTE_BEFORE";

	public static final String EXTRA_START_APP_AND_PLAY_ALARM = "EXTRA_START_APP_AND_PLAY_ALARM";

	public static final String EXTRA_START_MAIN_ONE_MINUTE_BEFORE = "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";

	/**
	 * Used here as a shared-preferences key, not an intent extra. onCreate reads it as the
	 * external-alarm flag and removes it at once.
	 */
	public static final String EXTRA_START_MAIN_AND_PLAY_ALARM = "EXTRA_START_MAIN_AND_PLAY_ALARM";

	/**
	 * Extra checked by the car-mode-closed receiver. Only the value TYPE_CAR_MODE restarts the ad
	 * banner timer.
	 */
	public static final String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";

	public static final String TYPE_CAR_MODE = "CarMode";

	public static final String ITEM_ID = "item_id";

	public static final String IMG_URL = "img_url";

	public static final String IMG_MD5 = "img_md5";

	public static final String PODCAST_ID = "podcast_id";

	public static final String ATN_TYPE = "action_type";

	public static final String ATN_URL = "action_url";

	public static final String ATN_GUID = "action_guid";

	public static final String LINE_NAME = "line1";

	public static final String LINE_DESCRIPTION = "line2";

	public static final String LINE_ADDITONAL_NAME = "LINE_ADDITONAL_NAME";

	public static final String LINE_ADDITONAL_DESCRIPTION = "LINE_ADDITONAL_DESCRIPTION";

	public static final String EXTRA_PODCAST_PRE_ROLL_STATE = "EXTRA_PODCAST_PRE_ROLL_STATE";

	public static final String EXTRA_PODCAST_PRE_ROLL_AUDIO_URL = "EXTRA_PODCAST_PRE_ROLL_AUDIO_URL";

	public static final String EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS = "EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS";

	public static final String EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL = "EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL";

	/**
	 * 
	 * Action to receive when Slider or Current master item clicked
	 * 
	 */
	public static final String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked";

	/**
	 * 
	 * Action to receive when Car mode closed
	 * 
	 */
	public static final String ACTION_CAR_MODE_CLOSED = "com.mirabex.WSOXFM.actionCarModeClosed";

	@Inject
	private VerticalUiController verticalUiController;

	@Inject
	public TestingHelper testingHelper;

	@Inject
	private TrafficHelper trafficHelper;

	@Inject
	private ChangeMultistationHelper changeMultistationHelper;

	@Inject
	protected NielsenHelper nielsenHelper;

	@InjectView(R.id.mainRoot)
	private ViewGroup rootLayout;

	@InjectView(R.id.mainLayout)
	private RelativeLayout mainLayout;

	@InjectView(R.id.verticalRecycler)
	private RecyclerView verticalRecycerView;

	@InjectView(R.id.temp_view_holder)
	private ViewGroup verticalUiViewHolder;

	@InjectView(R.id.admarvel_view_layout)
	private RelativeLayout adLayout;

	@InjectView(R.id.admarvel_view_layout_background)
	private RelativeLayout adViewLayoutBackground;

	@InjectView(R.id.main_gigya_overlay)
	private View gigyaLayout;

	@InjectView(R.id.main_gigya_overlay_text_title)
	private TextView gigyaOverlayText;

	@InjectView(R.id.main_gigya_station_logo)
	private ImageView gigyaStationLogo;

	@InjectView(R.id.timerLayout)
	public RelativeLayout timerLayout;

	@InjectView(R.id.timerTextViewHint)
	public TextView timerTextHit;

	@InjectView(R.id.timerTextViewLabel)
	public TextView timerTextLabel;

	@InjectView(R.id.timerTextViewTimer)
	public TextView timerTextTimer;

	@InjectView(R.id.admarvel_hided_layout)
	private ViewGroup adMarvelHidedLayout;

	@Inject
	private FacebookHelper facebookHelper;

	@Inject
	private GigyaHelper gigiyHelper;

	@Inject
	private FileUploader fileUploader;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private ImageDecoder imageDecoder;

	/**
	 * Profile this activity was built with, set in onLoad or onRestore. The background refresh
	 * never replaces it, so the current screen keeps this configuration until it is recreated.
	 */
	private StationProfile stationProfile;

	/**
	 * Profile that onSave writes to storage. It starts equal to stationProfile and is swapped for
	 * the freshly downloaded one when updateStationProfile finishes.
	 */
	private StationProfile stationProfileForSave;

	private SliderMaster sliderMaster;

	private NavigationControl navigationControl;

	private PageMaster pageMaster;

	private AlarmSetup alarmSetup;

	private CurrentMaster startCurrentMaster;

	private MenuController menuController;

	private TimerViewSetup timerViewSetup;

	private AdManager.AdBannerPlace playerAdPlace;

	private AdManager.AdInterstitialPlace prerollPlace;

	private int sentSmsParts = 0;

	private boolean sentSmsWithError = false;

	/**
	 * Partial wake lock taken when the activity starts for an alarm or pre-alarm. It is not
	 * reference counted, so a single release frees it however many times it was acquired.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Set by onLoad and cleared by the next updateStationProfile, so the profile is refreshed at
	 * most once per load.
	 */
	private boolean needReloadStationProfile = false;

	/**
	 * Static flag visible to other code; clean sets it to false.
	 */
	public static boolean mainActivityRunning = false;

	private boolean isCarModeShown = false;

	/**
	 * Time in milliseconds of the last touch, key event, resume or pause. An AtomicLong always
	 * hands readers a whole value, even across threads.
	 */
	private AtomicLong lastActionTime = new AtomicLong();

	/**
	 * When true, the next onSave skips writing state once and resets the flag, so this activity's
	 * models are not written while the station change is in progress.
	 */
	private boolean isFinishingFromChangeStation = false;

	/**
	 * Optional listener that dispatchTouchEvent offers every touch to first. Null means touches go
	 * straight to normal view dispatch.
	 */
	private MotionEventListener activeTouchListener;

	/**
	 * Created only for station type 0 and null for other types, so each use is guarded by the same
	 * type check.
	 */
	private CurrentPlayingManager currentPlayingManager;

	/**
	 * After preroll video we receive onResume and start audio play here - this
	 * is not needded.
	 * 
	 * And similar on start is not needed too
	 * 
	 */

	private boolean thisOnResumeCallIsAfterPrerollVideo = false;

	/**
	 * True from onCreate until the first resume, so the first resume after creation does not
	 * restore the saved player state.
	 */
	private boolean thisOnResumeCallIsAfterOnCreate;

	/**
	 * Receives preroll video interstitial status codes and returns 101 only for status 1, 100
	 * otherwise. Status 5 pauses any playing radio or episode and clears the pre-roll audio and
	 * breaking-news states. Statuses 6 and 9 start audio again and restart interstitial polling.
	 * Statuses 2 and 4 request a new interstitial.
	 */
	private AdStatusListener adStatusListener = new AdStatusListener() {

		@Override
		public int onStatusChanged(int status, Object... params) {
			String statusString = Status.print(status);
			int result = 100;
			switch (status) {
			case 1:
				logger.i(statusString + ": Video Interstitial " + getMyName()
						+ " received, display");
				result = 101;
				// Marks the coming onResume as caused by the video, so
				// checkNeedRestoreLastSavedPlayerState skips restoring the player state for that
				// one resume.
				thisOnResumeCallIsAfterPrerollVideo = true;
				break;
			case 5:
				logger.i(statusString + ": Ad Video Interstitial started at "
						+ getMyName());
				stateController.setAudioAdPlayed(true);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}
				if(!audioServiceController.isEpisodeStopped()){
					audioServiceController.pauseEpisode();
				}
				break;
			case 6:
				logger.i("Video Interstitial closed (" + getMyName() + ")");
				// After the video closes, playback resumes through startAudio(false), which waits
				// for the audio service to be ready, and interstitial polling restarts.
				stateController.onAdVideoDisplayed();
				interstitialController.prefs().showAdVideo().set();
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			case 2:
				logger.i("Fail to receive Video Interstitial ("
						+ getMyName() + ")");
				// The new request uses the same prerollPlace and this listener, so the next
				// outcome is again reported here.
				interstitialController.createInterstitial(prerollPlace,
						adStatusListener);
				break;
			case 4:
				logger.i(statusString + ": Fail to show Video Interstitial at "
						+ getMyName());
				interstitialController.createInterstitial(prerollPlace,
						adStatusListener);
				break;
			case 9:
				logger.i(statusString + ": Fail to show Video Interstitial at "
						+ getMyName());
				// Unlike status 6, the audio-ad flag is cleared here because the video failed to
				// show; audio then starts as if there were no preroll.
				stateController.setAudioAdPlayed(false);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			default:
				logger.i(statusString + ": Video Interstitial " + getMyName() + ", status does not processed");
				break;
			}
			return result;
		}
	};

	/**
	 * Two seconds after ad metadata arrives, restarts the banner timer at 0. startAdBannerTimer is
	 * overridden below to do nothing while car mode is shown.
	 */
	private AdMetadataReceiver mainActivityAdMetadataReceiver = new AdMetadataReceiver() {

		@Override
		public void onAdMetadata() {
			handlerWrapper.postDelayed(new Runnable() {

				@Override
				public void run() {

					logger.i("Main activity: call Interstitial, restart timer");
					logger.i(getMyName() + ", AdSync: for metadata="
							+ adSyncController.getAdSync());
					startAdBannerTimer(0);
				}
			}, 2000);

		}
	};

	/**
	 * Interface for registration forwarding MotionEvent listeners
	 */
	public interface MotionEventListener {
		boolean onTouch(MotionEvent motionEvent);
	}

	/**
	 * Built lazily by getGestureDetector on first use, then reused.
	 */
	private GestureDetectorCompat gestureDetector = null;

	/**
	 * Passes touches to the gesture detector and, if it does not consume them,
	 * to the vertical UI's up-press check
	 */
	private MotionEventListener mainAcivityTouchListener = new MotionEventListener() {

		@Override
		public boolean onTouch(MotionEvent motionEvent) {
			boolean handled = getGestureDetector().onTouchEvent(motionEvent);
			return !handled ? verticalUiController.checkUpPressedAction(motionEvent) : handled;
		}
	};

	private GestureDetectorCompat getGestureDetector() {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetectorCompat(MainActivity.this,
					new MainActivityGestureDetectorListener());
		}
		return gestureDetector;
	}

	/**
	 * Forwards every gesture to the vertical UI's listener when one is set. Only onFling passes
	 * that listener's answer back. onDown, onScroll and onSingleTapUp always return false, so the
	 * detector never reports those gestures as handled.
	 */
	private class MainActivityGestureDetectorListener implements
			GestureDetector.OnGestureListener {

		public MainActivityGestureDetectorListener() {

		}

		@Override
		public boolean onDown(MotionEvent e) {
			// The vertical UI may have no gesture listener, so each callback checks for null
			// before forwarding.
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onDown(e);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				return verticalUiController.getGestureDetectorListener()
						.onFling(e1, e2, velocityX, velocityY);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onLongPress(
						e);
			}

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onScroll(e1,
						e2, distanceX, distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onShowPress(e);
			}

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onSingleTapUp(
						e);
			}
			return false;
		}

	}

	/**
	 * Picks the layout from the profile's menu type. Types 1 and 2 use the layout with menu, 3 and
	 * 4 the drawer with old menu, and 0, 10 or any other value the plain main screen.
	 * stationProfile must already be set, and the inflated view gets the default font before it is
	 * returned.
	 */
	private View createMainScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		switch (stationProfile.getMenuType()) {
		case 0:
			view = inflater.inflate(R.layout.main_screen, null);
			break;
		case 1:
			view = inflater.inflate(R.layout.main_screen_with_menu, null);
			break;
		case 2:
			view = inflater.inflate(R.layout.main_screen_with_menu, null);
			break;
		case 3:
			view = inflater.inflate(R.layout.main_screen_with_drawer_and_old_menu, null);
			break;
		case 4:
			view = inflater.inflate(R.layout.main_screen_with_drawer_and_old_menu, null);
			break;
		case 10:
			view = inflater.inflate(R.layout.main_screen, null);
			break;
		default:
			view = inflater.inflate(R.layout.main_screen, null);
			break;
		}
		uiManager.setDefaultFontForView(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset at the start of each creation, so the first resume that follows will not restore
		// saved player state.
		thisOnResumeCallIsAfterOnCreate = true;
		thisOnResumeCallIsAfterPrerollVideo = false;
		super.onCreate(savedInstanceState);

		/**
		 * Set type (old menu or drawers) for station
		 */

		setContentView(createMainScreen());

		/**
		 * Check woke up preAlarm and make activity stick on screen
		 */

		timerViewSetup = new TimerViewSetup(this);
		// The external-alarm flag comes from shared preferences, not from the intent, and is
		// removed at once, so only this creation acts on it. needPlayRadion follows that flag, and
		// alarmPlayed starts false.
		if (getIntent() != null) {
			alarmSetup.setAlarmSetExternal(preferences.getBoolean(
					EXTRA_START_MAIN_AND_PLAY_ALARM, false));
			preferences.edit().remove(EXTRA_START_MAIN_AND_PLAY_ALARM)
					.commit();
			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);
		}

		// Any earlier lock is released before a new one is taken, so at most one is held. resume,
		// runAlarm and clean release it later.
		if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
		// Saves the updated alarm flags, because resume restores AlarmSetup from storage rather
		// than using this instance.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		/**
		 * Register meta data receiver (cover art, title, etc)
		 */

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new MetadataChangedReceiver(), new IntentFilter(
						MediaPlayerService.METADATA_RECEIVED));

		initializeSizesUi();

		showFirstStartOverlay();

		initializeTimerUi();

		initializeAdBanner();

		initializeGigyaUi();

		// Runs after all views are set up and may start playback or request the preroll video at
		// once. A non-null savedInstanceState marks a recreation.
		initializeComponents(savedInstanceState != null);

		/**
		 * Receive clicks on slider or current master items
		 */

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new SliderOrCurrentMasterBroadcastReceiver(this),
				ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);

		/**
		 * Receive menu item clicks
		 */

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new MenuBroadcastReceiver(this, omnitureHelper,
						nielsenHelper, testingHelper),
				"com.mirabex.WSOXFM.menuItemClicked");
		/**
		 * Register receiver to track when car mode dialog is closed
		 */

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				getCarModeClosedReceiver(), ACTION_CAR_MODE_CLOSED);

		/**
		 * Subscription to triton player for appearing triton banners
		 */
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				getTritonNeedBannerReceiver(),
				MediaPlayerService.SHOW_TRITON_BANNER_ACTION);

		/**
		 * Create ad banner for player
		 */
		playerAdPlace = adBannerRequestController.createPlace("player",
				"banner", this, getAdBannerContainer());

		// The banner place is created here; getAdPlace would otherwise create the same place
		// lazily.
		adBannerRequestController.createBannerForPlace(playerAdPlace);

		/**
		 * Save time of last user action
		 */
		setLastActionTime();

		GoogleAnalytics.sendScreenName(this, pageMaster.getPageName());

	}

	@Override
	protected void checkNeedRestartApp() {
		// The flag is cleared before the splash reopens, so each setting of the flag causes only
		// one restart.
		if (preferences.getBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false)) {
			preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
			stopThisAndReopenSplash();
		}
	}

	/**
	 * Show or hide the Gigya overlay depending on the user status
	 */
	public void updateGigyaOverlay() {
		int status;

		// Uses the status that ignores the skip flag, while initializeGigyaUi uses getUserStatus.
		// Status 0 or 1 hides the overlay; any other value shows it.
		status = gigiyHelper.getUserStatusWithoutOfSkipFlag();

		if ((status == 1)
				|| (status == 0)) {
			showHideGigyaOverlay(false);
		} else {
			showHideGigyaOverlay(true);
		}
	}

	/**
	 * Init Gigya login layout to make this library functional with this station
	 */

	private void initializeGigyaUi() {
		int status;

		status = gigiyHelper.getUserStatus();

		if ((status == 1)
				|| (status == 0)) {
			showHideGigyaOverlay(false);
		} else {
			showHideGigyaOverlay(true);

		}

		uiCalculations.setup(R.id.main_gigya_station_logo, gigyaStationLogo);
		uiCalculations.setup(R.id.main_gigya_overlay_text_title,
				gigyaOverlayText);

		String logoUrl = stationProfile.getLogoUrl();
		String logoMd5 = stationProfile.getLogoMd5();

		// The old logo is cleared first. The image then loads asynchronously and is set through
		// handlerWrapper only when both the result and the decoded bitmap are non-null; a failed
		// load leaves the logo empty.
		gigyaStationLogo.setImageDrawable(null);

		imageLoader.asyncLoadImage(logoUrl, "logo-icon", logoMd5, true,
				new ImageLoader.LoadedCallback() {

					@Override
					public void loaded(final ImageLoader.ImageLoaderResult result) {
						if (result != null) {
							LogFactory.get().i(MainActivity.class, "Gigya: Logo image loaded");
							final Bitmap bitmap = MirabexAppUtils
									.loadNonPurgeableBitmap(result
											.getRawImage());
							if (bitmap != null) {
								handlerWrapper.post(new Runnable() {

									@Override
									public void run() {
										gigyaStationLogo.setImageBitmap(bitmap);

									}
								});
							}
						} else {
							LogFactory.get().i(MainActivity.class, "Gigya: Fail to load Logo image");
						}

					}
				}, handlerWrapper);

		gigiyHelper.register(audioServiceController);

		gigyaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After login, the callback hides the overlay only when its parameter is 1; any
				// other result shows the overlay again.
				gigiyHelper.showLogin(MainActivity.this,
						new RunnableWithParams<Integer>() {

							@Override
							public void run() {
								if (getParam() == 1) {
									showHideGigyaOverlay(false);
								} else {
									showHideGigyaOverlay(true);
								}
							}

						});

			}
		});
	}

	/**
	 * Init players with data provided by station profile
	 * 
	 * @param isRecreated
	 *            True if the activity is created again from a saved state
	 */

	private void initializeComponents(boolean isRecreated) {

		// Station type 0 is a radio station, 3 a podcast app
		if (stationProfile.getStationType() == 0) {
			currentPlayingManager = new CurrentPlayingManager(
					new CurrentPlayingManager.MainActivityAdapter(this));
		} else {
			stationProfile.getStationType();
		}

		changeMultistationHelper.setContext(this);
		changeMultistationHelper.setStationProfile(stationProfile);
		// When the multistation load finishes, this activity restarts. When the load starts,
		// isFinishingFromChangeStation is set, so the next onSave writes nothing.
		changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {

			@Override
			public void run() {
				restartActivityForMultistation(null);
			}
		});
		changeMultistationHelper.setBeforeStartLoading(new Runnable() {

			@Override
			public void run() {
				isFinishingFromChangeStation = true;
			}
		});

		// Prepares the vertical feed objects with the recycler view, the holder views, the page
		// data and the profile's RSS headlines before the players and menu are created.
		ObjectManagerHelper.Builder
				.create(this, objectManager, 1)
				.setChangeMultistationHelper(changeMultistationHelper)
				.setHandlerWrapper(handlerWrapper)
				.setRecyclerView(verticalRecycerView)
				.setTempViewHolder(verticalUiViewHolder)
				.setAdMarvelHidedLayout(adMarvelHidedLayout)
				.setPageMaster(pageMaster).setStorageDAO(storageDAO)
				.setRssHeadlines(stationProfile.getRssHeadlines()).prepareAll();

		// Type 0 gets the radio player and type 3 the podcast player. Other types get neither, but
		// the main menu is still created.
		if (stationProfile.getStationType() == 0) {
			uiManager.createNewRadioPlayer(this, handlerWrapper,
					currentPlayingManager);
		} else if (stationProfile.getStationType() == 3) {
			uiManager.createPodcastAppPlayer(this, handlerWrapper,
					sliderMaster, currentPlayingManager);
		}
		menuController = uiManager.createMainMenu(this, handlerWrapper,
				navigationControl);

		// Messages go to the radio player (10) and the podcast player (25)
		uiManager.receiveMessage(10,
				50, null);
		uiManager.receiveMessage(25,
				50, null);

		// Playback is held back while an alarm or pre-alarm start is pending. Audio starts here
		// only when no such start applies or the alarm has already played.
		boolean needStartAfterAlarm = false;

		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()
				|| stateController.isCalledForPreAlarm()) {
			needStartAfterAlarm = true;
		}

		// The value is removed right after it is read, so the preroll request applies to this one
		// start only.
		boolean showPreRollAfterSplash = preferences.getBoolean(
				SHARED_SHOW_PRE_ROLL_AFTER_SPLASH, false);
		preferences.edit().remove(SHARED_SHOW_PRE_ROLL_AFTER_SPLASH).commit();

		if (!(needStartAfterAlarm) || alarmSetup.isAlarmPlayed()) {

			// A recreated activity calls startAudio(true). A new one shows the preroll only when
			// it was requested after the splash; otherwise it starts audio directly.
			if (isRecreated) {
				startAudio(true);
			} else {
				if (showPreRollAfterSplash) {
					showInterstitial();
				} else
					startAudio(false);

			}
		}

	}

	/**
	 * 
	 * Request the preroll video interstitial; on first start or when started
	 * for an alarm the audio is started directly
	 * 
	 */

	private void showInterstitial() {
		if (!stateController.isStartedForAlarm()) {
			if (StationLoaderHelper.isFirstStart(this)) {
				logger.i("App First start, no preroll video - start audio and interstitial pooling");
				startAudio(false);
				interstitialController.startPollTimer(false, false);
			} else {
				uiManager.receiveMessage(10,
						802, null);
				uiManager.receiveMessage(25,
						802, null);
				// prerollPlace is assigned inside the queued request, so adStatusListener's
				// retries reuse the place created here.
				addAdRequest(new Runnable() {

					@Override
					public void run() {
						logger.i("Main activity : request start ad video");
						prerollPlace = interstitialController
								.createAdInterstitialPlace(
										"prerollvideo",
										"video", MainActivity.this);
						interstitialController.createInterstitial(prerollPlace, adStatusListener);
					}
				});
			}
		} else {
			logger.i("MainActivityStart: First start or some problems - start audio.");
			startAudio(false);
		}
	}

	/**
	 * Restore the players' spinners and start playback if the station turns
	 * the radio on automatically
	 * 
	 */

	private void startAudio(boolean isPlayOnStart) {
		// Both players receive 803 first, whatever happens next.
		uiManager.receiveMessage(10,
				803, null);
		uiManager.receiveMessage(25,
				803, null);

		// A null profile counts as auto-on. With isPlayOnStart, both players get message 30 at
		// once. Otherwise nothing happens until the audio service reports ready, and the rest runs
		// through handlerWrapper.
		if (stationProfile == null || stationProfile.isRadioAutoOn()) {
			if (isPlayOnStart) {
				uiManager.receiveMessage(10,
						30, null);
				uiManager.receiveMessage(25,
						30, null);
			} else {
				audioServiceController.isReadyAsync(new Runnable() {

					@Override
					public void run() {
						handlerWrapper.post(new Runnable() {

							@Override
							public void run() {
								// Three cases. If a saved player state should be resumed, the
								// player for this station type gets 30, the saved flag is cleared
								// and the state is restored. If nothing is playing or buffering,
								// the radio starts for type 0 or 3. If audio is already playing,
								// the matching player gets 10. Types other than 0 and 3 do nothing
								// in any case.
								if (NotificationPlayer.isNeedStartLastPlayerState(MainActivity.this)) {
									if (stationProfile.getStationType() == 0) {
										uiManager.receiveMessage(
												10,
												30, null);
									} else if (stationProfile.getStationType() == 3) {
										uiManager.receiveMessage(
												25,
												30, null);
									}
									NotificationPlayer
											.saveNeedResumeLastPlayerState(
													MainActivity.this, false);

									restoreLastSavedPlayerState();

								} else if (!audioServiceController
										.isPlayingOrBuffering()) {
									if (stationProfile.getStationType() == 0) {
										audioServiceController.playRadio();
									} else if (stationProfile.getStationType() == 3) {
										audioServiceController.playRadio();
									}
								} else {
									if (stationProfile.getStationType() == 0) {
										uiManager.receiveMessage(
												10,
												10, null);
									} else if (stationProfile.getStationType() == 3) {
										uiManager.receiveMessage(
												25,
												10, null);
									}
								}
							}
						});
					}
				}, handlerWrapper);

			}
		}
	}

	/**
	 * Start a new activity after multi stations selection
	 * 
	 * @param data
	 *            result intent whose extras are passed on, or null
	 */

	private void restartActivityForMultistation(Intent data) {
		// Explicit intent to this class in this package. Extras from the multistation result are
		// copied when present, and this instance finishes after the new one starts.
		Intent i = new Intent(MainActivity.class.toString());
		i.setPackage(getPackageName());
		i.setClass(getApplicationContext(), MainActivity.class);
		if (data != null && data.getExtras() != null) {
			i.putExtras(data.getExtras());
		}
		startActivity(i);
		finish();
	}

	private void initializeTimerUi() {
		// One listener on the layout and on all three texts lets a tap on any part of the timer
		// open the alarm setup.
		View.OnClickListener onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAlarmSetup();
			}
		};
		timerLayout.setOnClickListener(onClick);
		timerTextHit.setOnClickListener(onClick);
		timerTextLabel.setOnClickListener(onClick);
		timerTextTimer.setOnClickListener(onClick);

		boolean isTimerNeedShow = false;

		boolean isShutDown = false;

		long diff;

		int second;
		int minute;

		String timerText = "";
		String hintText = "";
		String labelText = "";

		// /////////////////////// LOGIC FOR SHUTDOWN TIMER ///////////////////

		if (alarmSetup.getShutdownDelay() != -1
				&& ((diff = Calendar.getInstance().getTimeInMillis()
						- alarmSetup.getShutdownSetTime()) > 0)) {
			if (diff > alarmSetup.getShutdownDelay()) {
				alarmSetup.setShutdownSetTime(Calendar.getInstance()
						.getTimeInMillis());
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				diff = alarmSetup.getShutdownDelay();
			}
			// Example: a diff of 125000 ms gives 125 s, which becomes minute 2 and second 5 for
			// the shutdown format string.
			second = (int) (diff / 1000);
			minute = second / 60;
			second = second % 60;

			timerText = String.format(
					getString(R.string.main_timer_shutdown_timer), minute,
					second);
			labelText = getString(R.string.main_timer_shutdown_label);
			hintText = getString(R.string.main_timer_shutdown_hint);

			isTimerNeedShow = true;
			isShutDown = true;
		}

		// /////////////////////// LOGIC FOR TIMER /////////////////////////

		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			isTimerNeedShow = true;

			// Builds today's pre-start time at the set hour and minute with zero seconds, and
			// moves it to tomorrow if that time has already passed.
			Calendar cNow = Calendar.getInstance();
			Calendar cAlarmState = Calendar.getInstance();
			cAlarmState.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			cAlarmState.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			cAlarmState.set(Calendar.SECOND, 0);
			cAlarmState.set(Calendar.MILLISECOND, 0);

			if (cNow.after(cAlarmState)) {
				cAlarmState.add(Calendar.DATE, 1);
			}

			// Subtracting the current time of day leaves the remaining time in the hour and minute
			// fields, and the extra minute rounds the seconds up. Example: an alarm at 07:30 with
			// now at 22:15:40.500 moves to tomorrow. 07:30:00.000 minus 22 h 15 min 40.5 s gives
			// 09:14:19.500, plus 1 min gives 09:15, so hour 9 and minute 15 are shown. The
			// variable named second holds the hour here.
			cAlarmState.add(Calendar.HOUR_OF_DAY, -cNow.get(Calendar.HOUR_OF_DAY));
			cAlarmState.add(Calendar.MINUTE, -cNow.get(Calendar.MINUTE));
			cAlarmState.add(Calendar.SECOND, -cNow.get(Calendar.SECOND));
			cAlarmState.add(Calendar.MILLISECOND, -cNow.get(Calendar.MILLISECOND));
			cAlarmState.add(Calendar.MINUTE, 1);

			second = cAlarmState.get(Calendar.HOUR_OF_DAY);
			minute = cAlarmState.get(Calendar.MINUTE);

			timerText = String.format(
					getString(R.string.main_timer_alarm_timer), second, minute);
			hintText = getString(R.string.main_timer_alarm_hint);
			labelText = getString(R.string.main_timer_alarm_label);
		}

		if (!isTimerNeedShow) {
			/**
			 * Timer not need if alarm and shutdown timer inactive or
			 * not exist
			 */
			timerLayout.setVisibility(View.GONE);
		} else {
			timerLayout.setVisibility(View.VISIBLE);
			// Only the shutdown case fills the texts here; timerViewSetup is posted in both cases
			// whenever handlerWrapper exists.
			if (isShutDown) {

				/* Setup text labels if thease need show */
				timerTextLabel.setText(labelText);
				timerTextTimer.setText(timerText);
				timerTextHit.setText(hintText);

			}
			if (handlerWrapper != null) {
				handlerWrapper.post(timerViewSetup);
			}
		}

	}

	public void openAlarmSetup() {
		Intent intent = new Intent();
		intent.setClass(this, AlarmActivity.class);
		intent.setPackage(getPackageName());
		MirabexAppUtils.openActivity(this, AlarmActivity.class, intent);
	}

	public void openMultiStations() {
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("is_first", false);
		// Request code 300 is matched in onActivityResult.
		startActivityForResult(intent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 600 with data switches station. The save is suppressed, the activity is
		// cleaned, and a fresh instance starts with the result's extras.
		if (requestCode == 300) {
			if (resultCode == 600
					&& data != null) {
				isFinishingFromChangeStation = true;
				clean();
				restartActivityForMultistation(data);
			}
		} else if (requestCode == 400
				|| requestCode == 401
				|| requestCode == 402) {
			
			/**
			 * Handling of media results in the new radio player
			 */
			if (resultCode == -1) {
				UiController uic = null;
				if (stationProfile.getStationType() == 0) {
					uic = uiManager.getPlayer(10);
				} else {
					uic = uiManager.getPlayer(25);
				}
				if (uic != null && uic instanceof NewRadioPlayer) {
					NewRadioPlayer newRadioPlayer = (NewRadioPlayer) uic;
					newRadioPlayer.handleMedia(requestCode, data);
				}
			} else {
				UiController uic = null;
				if (stationProfile.getStationType() == 0) {
					uic = uiManager.getPlayer(10);
				} else {
					uic = uiManager.getPlayer(25);
				}
				if (uic != null && uic instanceof NewRadioPlayer) {
					NewRadioPlayer newRadioPlayer = (NewRadioPlayer) uic;
					newRadioPlayer.cancelHandleMedia(requestCode);
				}
			}

		} else {
			// Any other request code goes to the share controller when one exists, and always to
			// the Facebook helper.
			ShareController shareController = (ShareController) uiManager
					.playerOfClass(80,
							ShareController.class);
			if (shareController != null) {
				shareController.onActivityResult(requestCode, resultCode, data);
			}
			facebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogFactory.get().i(MainActivity.class, "Main activity... destroy end");
	}

	/**
	 * Tears down everything this activity owns. It marks the activity not running, removes the
	 * player banner and resets its place, finalizes the UI and object managers, releases the wake
	 * lock, disposes the handler and nulls fields. It is called when finishing from onPause and
	 * before restarting for a station change; the nulled fields must not be used afterwards.
	 */
	private void clean() {

		getIntent().putExtras(new Bundle());

		if (audioServiceController.getMediaServiceFacade() != null)
			audioServiceController.getMediaServiceFacade()
					.doNotShowMoreNotifications();
		MainActivity.mainActivityRunning = false;
		MirabexAppUtils.setRunningInstance(this, false);
		MirabexAppUtils.destroyRadioInBackgroundTimer();
		if (playerAdPlace != null && playerAdPlace.getWrapper() != null) {
			adBannerRequestController.removeBanner(playerAdPlace.getWrapper());
			playerAdPlace.setWrapper(null);
			playerAdPlace.setProviderIndex(-1);
		}
		uiManager.finalization();
		objectManager.manager().finalization();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (handlerWrapper != null)
			handlerWrapper.dispoce();
		mirabexHttpUtils = null;
		wakeLock = null;
		imageLoader = null;
		imageDecoder = null;
		stationProfile = null;
		stationProfileForSave = null;
		navigationControl = null;
		adBannerTimer = null;
		alarmSetup = null;
		timerViewSetup = null;
		LogFactory.get().i(MainActivity.class, "Main activity... Clean");
	}

	/**
	 * Replaces any held lock with a partial lock that times out after 3000 ms, then opens the
	 * alarm activity with the profile's alarm URL.
	 */
	void runAlarm() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MainActivity 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(3000);
		AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
	}

	public void setCarModeShown(boolean isCarModeShown) {
		this.isCarModeShown = isCarModeShown;
	}

	public boolean isCarModeShown() {
		return isCarModeShown;
	}

	@Override
	protected void resume() {
		thisOnResumeCallIsAfterOnCreate = false;
		setLastActionTime();
		// Reloaded from storage on each resume, so alarm changes saved by other screens are seen
		// here.
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		audioServiceController.updateViewAfterResume();
		handlerWrapper.post(timerViewSetup);

		// An external alarm that has not played yet runs the alarm instead of super.resume.
		// Otherwise any wake lock is dropped and the normal resume runs.
		if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed()) {
			runAlarm();
		} else {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			super.resume();
		}

		if (verticalUiController != null) {
			verticalUiController.onResumeActivity(this);
		}
		if (stationProfile.getStationType() == 0) {
			currentPlayingManager.requestRefresh();
		}
		// Does nothing unless onLoad requested a reload.
		updateStationProfile();
	}

	@Override
	protected void startAdBannerTimer(long timer) {
		// Banner timer starts are ignored while car mode is shown. The car-mode-closed receiver
		// clears the flag before restarting the timer.
		if (!isCarModeShown) {
			super.startAdBannerTimer(timer);
		}
	}

	private void showFirstStartOverlay() {
		findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);

	}

	/**
	 * 
	 * Request new station profile to make configuration appropriate to new data
	 * changes - configuration loaded in background
	 * 
	 * 
	 */

	private void updateStationProfile() {
		// The flag is cleared before the delayed work is queued, so repeated resumes queue only
		// one refresh. After GET_NEW_STATION_PROFILE ms, a new thread fetches the profile, by the
		// last saved URL when one exists, otherwise by the default request.
		if (this.needReloadStationProfile == true) {
			this.needReloadStationProfile = false;

			// storageDAO is captured in a final local so the nested callbacks can use it.
			final StorageDAO threadStorageDAO = storageDAO;
			handlerWrapper.postDelayed(new Runnable() {

				@Override
				public void run() {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {

							String lastStationProfileUrl = StationLoaderHelper
									.getLastStationProfileUrl(MainActivity.this);

							DataCallback<StationProfile> dataCallback = new DataCallback<StationProfile>() {

								// Timeouts and errors are only logged, and the current profile
								// stays in use.
								@Override
								public void onTimeout(
										SocketTimeoutException exc) {
									LogFactory.get().e(MainActivity.class,
											"can`t get new StationProfile, timeout.",
											exc);
								}

								@Override
								public void onReady(
										StationProfile resultStationProfile) {
									// The downloaded profile passes through testingHelper first; a
									// null result stops the update.
									final StationProfile stationProfileLocal = testingHelper
											.prepareTestData(
													1102,
													resultStationProfile,
													MainActivity.this);
									if (stationProfileLocal != null) {
										audioServiceController
												.setPassTritonStreamUrlKey(stationProfileLocal
														.getTritonPassStreamUrl());
										audioServiceController
												.setTritonBroadcasterKey(stationProfileLocal
														.getTritonBroadcasterKey());
										audioServiceController
												.setTritonMountKey(stationProfileLocal
														.getTritonMountKey());
										audioServiceController
												.setTritonStrtionNameKey(stationProfileLocal
														.getTritonStationNameKey());
										// The ad master is fetched next. Its callback applies the
										// ad settings, saves the profile under the last profile
										// key, and updates the stored station values, dataManager
										// and the styles.
										mirabexHttpUtils
												.getAdSdkMaster(
														stationProfileLocal
																.getAdSdkUrl(),
														handlerWrapper,
														new SimpleDataCallback<AdMaster>() {

															@Override
															public void run() {
																AdMaster adMaster = getParam();
																adManager
																		.setAdMaster(adMaster);
																String profileKey = StationLoaderHelper
																		.getLastStationProfileKey(MainActivity.this);
																LogFactory.get().i(
																		StationLoaderHelper.class,
																		"Update Station Profile for: "
																				+ profileKey);
																threadStorageDAO
																		.backupDataToFiles(
																				profileKey,
																				stationProfileLocal);
																final StationProfile profile = stationProfileLocal;

																AdMaster.AdType adTypeInterstitial = adMaster
																		.byName("interstitial");
																
																if (adTypeInterstitial != null && 
																	adTypeInterstitial.getData() != null){
																	// Interstitial settings come from the ad type's
																	// data. delay defaults to 0. skip and bg_skip count
																	// as true only when the text is 1 or true in any
																	// case; for example TRUE gives true and yes gives
																	// false.
																	int interstitialTime = adTypeInterstitial.getData().optInt("delay", 0);
																	interstitialController.prefs()
																						.adInterstitialShowDelay()
																						.set((long)interstitialTime);
																	
																	String skipInterstitialValue = adTypeInterstitial.getData().optString("skip", "false");
																	boolean skipInterstitialAfterVideo = false;
																	if ("1".equalsIgnoreCase(skipInterstitialValue) || "true".equalsIgnoreCase(skipInterstitialValue))
																		skipInterstitialAfterVideo = true;
																	
																	interstitialController.prefs().skipInterstitialAfterVideo().set(skipInterstitialAfterVideo);
																	
																	skipInterstitialValue = adTypeInterstitial.getData().optString("bg_skip", "false");
																	skipInterstitialAfterVideo = false;
																	if ("1".equalsIgnoreCase(skipInterstitialValue) || "true".equalsIgnoreCase(skipInterstitialValue))
																		skipInterstitialAfterVideo = true;
																	
																	interstitialController.prefs().skipInterstitialAfterBackground().set(skipInterstitialAfterVideo);
																}
																
																
																interstitialController
																		.prefs()
																		.adVideoRestartDelay()
																		.set(profile.getAdPrerollVideoRestartInBackground());

																StationLoaderHelper
																		.setCallSign(
																				MainActivity.this,
																				profile.getCallSign());
																StationLoaderHelper
																		.setMultistationCallSign(
																				MainActivity.this,
																				profile.getMultistationCallSign());
																StationLoaderHelper
																		.setStationGroupName(
																				MainActivity.this,
																				profile.getGroupName());
																StationLoaderHelper
																		.setStationStreamUrlSrc(
																				MainActivity.this,
																				profile.getStreamUrlSrc());
																StationLoaderHelper
																		.setAlarmIntroUrl(
																				MainActivity.this,
																				profile.getAlarmIntro());
																StationLoaderHelper
																		.setPrerollAudioUrl(
																				MainActivity.this,
																				adMaster.getPrerollAudioParameters()
																						.getPreRollAudioUrl());
																
																trafficHelper.setTrafficUrl(stationProfileLocal.getTrafficUrl());

																dataManager
																		.setStationProfile(profile);

																uiManager
																		.prepareStyles(MainActivity.this.stationProfile);

																analyticsHelper
																		.resetSession(MainActivity.this);

																// The last step goes through the handler. It sets
																// stationProfileForSave, so the next onSave writes
																// the new profile, and stores whether preroll video
																// and audio are enabled.
																handlerWrapper
																		.post(new Runnable() {

																			@Override
																			public void run() {
																				stationProfileForSave = stationProfileLocal;
																				omnitureHelper
																						.onAppStart(
																								MainActivity.this,
																								stationProfileLocal
																										.getCallSign());
																				interstitialController
																						.prefs()
																						.enabledAdAudioVideo()
																						.set(adMaster
																								.getPrerollAudioParameters()
																								.isPrerollVideoPrerollAudioEnabled());
																			}
																		});
															}
														});
									}
								}

								@Override
								public void onError(Exception exc) {
									LogFactory.get().e(MainActivity.class,
											"can`t get new StationProfile, error.",
											exc);
								}
							};

							if (TextUtils.isEmpty(lastStationProfileUrl)) {
								mirabexHttpUtils.getStationProfile(
										handlerWrapper, dataCallback);
							} else {
								mirabexHttpUtils
										.getStationProfileNoInitMaster(
												lastStationProfileUrl,
												handlerWrapper, dataCallback);
							}
						}
					});
					thread.start();
				}
			}, GET_NEW_STATION_PROFILE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		setLastActionTime();
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");

		if (verticalUiController != null) {
			verticalUiController.onPauseActivity(this);
		}

		// Interstitial polling stops on every pause.
		interstitialController.stopPollTimer();

		// Only when the activity is finishing: the current-playing manager stops for type 0, and
		// clean releases all resources.
		if (isFinishing()) {
			if (stationProfile.getStationType() == 0) {
				currentPlayingManager.stop();
			}
			clean();
		}
	}

	@Override
	public void onBackPressed() {

		// The UI manager gets the back press first. The continue-in-background dialog appears only
		// when it does not handle it.
		if (!uiManager.handleBackPressed(this)) {
			showContinueInBackgroundDialog();
		}
	}

	/**
	 * Hides all banners, stops the banner timer, hides the player banner view if one exists, and
	 * hides the vertical UI's ads. showBanners reverses each step and restarts the timer at 0.
	 */
	public void hideBanners() {
		adBannerRequestController.hideBanners();
		stopAdBannerTimer();
		if (getAdPlace() != null && getAdPlace().getWrapper() != null)
			((View) getAdPlace().getWrapper().getAdView()).setVisibility(View.INVISIBLE);
		verticalUiController.hideAds();

	}

	public void showBanners() {
		adBannerRequestController.showBanners();
		startAdBannerTimer(0);
		if (getAdPlace() != null && getAdPlace().getWrapper() != null)
			((View) getAdPlace().getWrapper().getAdView()).setVisibility(View.VISIBLE);
		verticalUiController.showAds();

	}

	private void initializeSizesUi() {
		// Posted to the root view so it runs once the view is attached. mainLayout is sized to the
		// full screen, and each ad, vertical and first-start view is sized through uiCalculations.
		rootLayout.post(new Runnable() {

			@Override
			public void run() {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout
						.getLayoutParams();
				layoutParams.width = uiCalculations.getScreenWidth();
				layoutParams.height = uiCalculations.getScreenHeight();

				uiCalculations
						.setupWithParams(R.id.admarvel_view_layout_background,
								adViewLayoutBackground, pageMaster);
				uiCalculations
						.setupWithParams(R.id.admarvel_view_layout_background,
								adLayout, pageMaster);

				adLayout.setBackgroundColor(getStationProfile()
						.getPlayerBgColor());

				uiCalculations.setRootLayoutHeight(uiCalculations
						.getScreenHeight());

				View verticalLayout = MainActivity.this
						.findViewById(R.id.verticalLayout);
				uiCalculations.setup(R.id.verticalLayout, verticalLayout);

				View mainFirstStartTapToContinue = MainActivity.this
						.findViewById(R.id.main_first_start_tap_to_continue);
				uiCalculations.setup(R.id.main_first_start_tap_to_continue,
						mainFirstStartTapToContinue);

				View mainFirstStartMute = MainActivity.this
						.findViewById(R.id.main_first_start_mute);
				uiCalculations.setup(R.id.main_first_start_mute,
						mainFirstStartMute);

				View mainFirstStartScrollPage = MainActivity.this
						.findViewById(R.id.main_first_start_scroll_page);
				uiCalculations.setup(R.id.main_first_start_scroll_page,
						mainFirstStartScrollPage);

				View mainFirstStartMoreImage = MainActivity.this
						.findViewById(R.id.main_first_start_more_info_image);
				uiCalculations.setup(R.id.main_first_start_more_info_image,
						mainFirstStartMoreImage);

				View adBackgeoundLayout = MainActivity.this
						.findViewById(R.id.admarvel_view_layout_background);
				uiCalculations.setup(R.id.admarvel_view_layout_background,
						adBackgeoundLayout);
			}
		});
	}

	/**
	 * 
	 * Broadcast receiver for car mode allow to track closed state of
	 * car mode
	 * 
	 * 
	 * @return receiver that restarts the ad banner timer when car mode closes
	 */

	private BroadcastReceiver getCarModeClosedReceiver() {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the car-mode type extra counts. The flag is cleared before
				// startAdBannerTimer, which would otherwise do nothing.
				if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
					String type = intent
							.getStringExtra(MainActivity.EXTRA_CAR_MODE_TYPE);
					if (!TextUtils.isEmpty(type)
							&& MainActivity.TYPE_CAR_MODE.equals(type)) {
						handlerWrapper.post(new Runnable() {

							@Override
							public void run() {
								isCarModeShown = false;
								startAdBannerTimer(0);

							}
						});
					}
				}
			}
		};
	}

	/**
	 * 
	 * Broadcast receiving of triton banner request allow to track request for
	 * displaying banners from triton player
	 * 
	 * @return receiver that requests a triton banner for the given ad url
	 */

	private BroadcastReceiver getTritonNeedBannerReceiver() {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing ad_url is ignored. poll_time in the place's ad data is in seconds with
				// a default of 25, so the timer restarts at 25000 ms. A Triton banner is then
				// created on the player place and requested with the given URL.
				String url = intent.getStringExtra("ad_url");
				if (url != null) {
					int timer = getAdPlace().getAdType().getData()
							.optInt("poll_time", 25);
					startAdBannerTimer(timer * 1000);
					adBannerRequestController
							.createTritonBannerForPlace(getAdPlace());
					BannerView.BannerListener listener = adBannerRequestController
							.createTritonListener(getOnReceiveTritonAdRunnable(),
									getOnFailReceiveAdRunnable(), "triton", MainActivity.this);
					adBannerRequestController.createAndAddTritonBannerRequest(
							MainActivity.this, listener,
							(BannerView) getAdPlace().getWrapper().getAdView(),
							url);
				}
			}
		};
	}

	/**
	 * Fills the activity's models from dataManager and storage. The shutdown countdown is switched
	 * off (-1) and saved, and a profile refresh is flagged for the next resume.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;

		sliderMaster = (SliderMaster) storageDAO.restoreData(SliderMaster.class);
		navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
		pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);

		startCurrentMaster = (CurrentMaster) storageDAO.restoreData(CurrentMaster.class);

		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

		alarmSetup.setShutdownDelay(-1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		needReloadStationProfile = true;
	}

	@Override
	protected void onSave() {
		// Writes stationProfileForSave under the last profile key, plus the navigation and page
		// data, unless a station change is in progress; in that case only the flag is reset.
		if (!isFinishingFromChangeStation) {
			super.onSave();		
			storageDAO.backupDataToFiles(
					StationLoaderHelper.getLastStationProfileKey(this),
					stationProfileForSave);
			storageDAO.backupData(NavigationControl.class, navigationControl);
			storageDAO.backupData(PageMaster.class, pageMaster);
		} else {
			isFinishingFromChangeStation = false;
		}
	}

	/**
	 * Restores the same models as onLoad, but keeps the shutdown delay and requests no profile
	 * refresh.
	 */
	@Override
	protected void onRestore() {
		super.onRestore();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;

		navigationControl = (NavigationControl) storageDAO
				.restoreData(NavigationControl.class);
		sliderMaster = (SliderMaster) storageDAO.restoreData(SliderMaster.class);
		pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);

		startCurrentMaster = (CurrentMaster) storageDAO
				.restoreData(CurrentMaster.class);

		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

	}

	@Override
	protected AdManager.AdBannerPlace getAdPlace() {
		// Created lazily with the same arguments as in onCreate, so callers such as the Triton
		// receiver always get a place.
		if (playerAdPlace == null) {
			playerAdPlace = adBannerRequestController.createPlace("player",
					"banner", this, getAdBannerContainer());
		}
		return playerAdPlace;
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		// Null until a place exists; the place's wrapper can also be null.
		if (playerAdPlace != null)
			return playerAdPlace.getWrapper();
		return null;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adLayout;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Without page data there are no banner properties, and null is returned.
		if (pageMaster != null) {
			AdRequestProperties properties = new AdRequestProperties();
			properties.setWidthFromString(pageMaster.getAdWidth());
			properties.setHeightFromString(pageMaster.getAdHeight());
			properties.setPollTime(pageMaster.getAdPoll());
			properties
					.setAdParameters(pageMaster.getAdParamaters());
			properties.setSiteId(pageMaster.getAdSiteId());
			properties.setPartnerId(pageMaster.getAdPartnerId());
			return properties;
		} else {
			return null;
		}
	}

	public void cancelAdBannerTimer() {
		stopAdBannerTimer();
	}

	@Override
	protected AdMetadataReceiver getAdMetadataReceiver() {
		return mainActivityAdMetadataReceiver;
	}

	public long getLastActionTime() {
		return lastActionTime.get();
	}

	public void setLastActionTime() {
		lastActionTime.set(Calendar.getInstance().getTimeInMillis());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		setLastActionTime();
		// A null active listener means normal dispatch. A listener that returns true consumes the
		// event, and the views never see it.
		if (activeTouchListener != null ? !activeTouchListener.onTouch(event)
				: true) {
			return super.dispatchTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		setLastActionTime();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the menu only when DEBUG_LOG is off; the key is passed on in every
		// case.
		if (!Application.DEBUG_LOG) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				menuController.openCloseMenu();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void showExitDialog() {
		String stationName = stationProfile.getDisplayStationName();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_station_message, stationName));
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	public void showContinueInBackgroundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.continue_radio_in_background));
		builder.setPositiveButton(R.string.ok_button,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK sends the task to the back without finishing. The exit button ends
						// the analytics session before finishing.
						moveTaskToBack(true);
					}
				});
		builder.setNeutralButton(R.string.exit_app_button,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						analyticsHelper.endSession(MainActivity.this);
						MainActivity.this.finish();
						
					}
				});
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	public void showHideGigyaOverlay(boolean show) {
		gigyaLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public GigyaHelper getGigiyHelper() {
		return gigiyHelper;
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public AlarmSetup getAlarmSetup() {
		return alarmSetup;
	}

	public int getMeasuredWidthOfMainLayout() {
		return mainLayout.getMeasuredWidth();
	}

	@Override
	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public MotionEventListener getActiveTouchListener() {
		return activeTouchListener;
	}

	public void setActiveTouchListener(MotionEventListener activeTouchListener) {
		this.activeTouchListener = activeTouchListener;
	}

	public VerticalUiController getVerticalUiController() {
		return verticalUiController;
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
		return broadcastGroupAdapter;
	}

	public CurrentMaster getStartCurrentMaster() {
		return startCurrentMaster;
	}

	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}

	public void openShareMenu() {
		ShareController shareController = (ShareController) uiManager
				.playerOfClass(80, ShareController.class);
		if (shareController != null && shareController.isOpen()) {
			LogFactory.get().w(MainActivity.class, "Share menu is open!");
		} else {
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.main_share_layout);
			String stationName = getStationProfile().getDisplayStationName();
			String appSharingUrl = getStationProfile().getAppSharingUrl();
			String imageUrl = getStationProfile().getLogoUrl();
			uiManager.createShareMenu(this, handlerWrapper, relativeLayout,
					1, null, imageUrl, appSharingUrl, null,
					stationName, null, null);
		}
	}

	@Override
	public DataManager getDataManager() {
		return dataManager;
	}

	public FileUploader getFileUploader() {
		return fileUploader;
	}

	@Override
	public void checkNeedRestoreLastSavedPlayerState() {
		boolean needRestore = true;
		// Each flag skips the restore once and is then cleared. Only the first resume after
		// creation and the resume after the preroll video are skipped.
		if (thisOnResumeCallIsAfterOnCreate == true) {
			thisOnResumeCallIsAfterOnCreate = false;
			needRestore = false;
		}
		if (thisOnResumeCallIsAfterPrerollVideo) {
			thisOnResumeCallIsAfterPrerollVideo = false;
			needRestore = false;
		}
		if (needRestore) {
			super.checkNeedRestoreLastSavedPlayerState();
		}
	}
	
	
	@Override
	public void restoreLastSavedPlayerState() {
		// Both players receive 803 before the base class restores the saved state.
		uiManager.receiveMessage(10,
				803, null);
		uiManager.receiveMessage(25,
				803, null);	
		super.restoreLastSavedPlayerState();	
	}
	
}
