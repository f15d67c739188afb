/*
 * Shows a station's weekly program day by day, switchable between the station's own time and the
 * user's local time, with an ad banner on the screen. onCreate wires the day, mode and back
 * buttons and starts a station-time download from the URL passed in the intent; local time first
 * asks for a location, then downloads with its coordinates. Each accepted download is turned by
 * initializeSchedule into seven per-day lists and cached in the field for the current mode, so
 * switching back shows the cache without a new request. A rising request id lets only the newest
 * request touch the screen, and currentTypeOfSchedule, set to null once the screen closes, picks
 * which cache is read and written.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.views.ScheduleLineView;
import com.mirabex.tunekast3.views.ScheduleLineView.ScheduleItem;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ScheduleActivity extends BaseAdActivity {

	private final static String TYPE_STATION_TIME = "stationTime";
	private final static String TYPE_LOCAL_TIME = "localTime";
	private final static int DAYS_IN_WEEK = 7;

	private Context context;

	private String scheduleDays[];
	private int currentDay;
	private String url;
	/**
	 * Holds TYPE_STATION_TIME or TYPE_LOCAL_TIME, or null after back, finish or destroy; null
	 * makes both mode-switch paths do nothing and sends reads and writes to the station-time
	 * cache.
	 */
	private String currentTypeOfSchedule;

	/**
	 * Id of the newest request; starts at -1 in onCreate and only rises. Callbacks keep the id
	 * they were started with and drop their result once it no longer equals this value.
	 */
	private int lastRequestId;

	/**
	 * Per-mode caches filled by initializeSchedule: index 0 to 6 matches the Monday to Sunday
	 * buttons in checkDayButton, and each day list holds at least one item. Null until that mode's
	 * first accepted download.
	 */
	private List<List<ScheduleItem>> stationTimeSchedule = null;
	private List<List<ScheduleItem>> localTimeSchedule = null;

	private String title;

	private AdManager.AdBannerPlace adPlace;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.schedule_day_monday)
	
	private RadioButton dayMondayButton;

	@InjectView(R.id.schedule_day_tuesday)
	private RadioButton dayTuesdayButton;
	@InjectView(R.id.schedule_day_wednesday)
	private RadioButton dayWednesdayButton;
	@InjectView(R.id.schedule_day_thursday)
	private RadioButton dayThursdayButton;
	@InjectView(R.id.schedule_day_friday)
	private RadioButton dayFridayButton;
	@InjectView(R.id.schedule_day_saturday)
	private RadioButton daySaturdayButton;
	@InjectView(R.id.schedule_day_sunday)
	private RadioButton daySundayButton;
	@InjectView(R.id.schedule_layout)
	private ViewGroup scheduleLayout;
	@InjectView(R.id.schedule_line_view)
	private ScheduleLineView scheduleLineView;
	@InjectView(R.id.schedule_local_time)
	private RadioButton localTimeButton;
	@InjectView(R.id.schedule_station_time)
	private RadioButton stationTimeButton;

	@InjectView(R.id.schedule_day_bar)
	private RelativeLayout scheduleDayBar;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerConteiner;
	/**
	 * Day buttons carry their index as a String tag. A missing, non-numeric or out-of-range tag
	 * selects day 0; e.g. tag "9" parses to 9, fails the range check and becomes 0. Clicking the
	 * day already selected does nothing.
	 */
	private OnClickListener onDayClicked = new OnClickListener() {
		public void onClick(View v) {

			int check_day = 0;
			String tag = null;

			if (v.getTag() != null) {
				tag = (String) v.getTag();

				try {
					check_day = Integer.valueOf(tag);
				} catch (NumberFormatException e) {
				}

				if (check_day < 0 || check_day >= DAYS_IN_WEEK) {
					check_day = 0;
				}
			}

			if (currentDay != check_day) {
				// The day changes even before any schedule has loaded; showScheduleForDay then
				// shows nothing, and the later download displays this stored day.
				currentDay = check_day;
				checkDayButton(check_day);
				showScheduleForDay(check_day);
			}
		}
	};

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		// Null until onCreate has created the ad place.
		if (adPlace != null) {
			return adPlace.getWrapper();
		}
		return null;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerConteiner;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// The ad properties are deserialized from JSON kept in preferences under a fixed key
		// rather than built here.
		return (AdRequestProperties) JSONSharedPreferencesStorage.get(
				"SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schedule_activity);

		scheduleDays = getResources().getStringArray(R.array.days_of_week);

		Intent intent = getIntent();

		title = intent.getStringExtra("nxt_scrn_title");
		url = intent.getStringExtra("nxt_scrn_url");

		headerTitleTextView.setText(title);
		context = this;
		// Starting at -1 makes the first getNextRequestId return 0.
		lastRequestId = -1;
		currentDay = 0;

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the mode before finishing makes late callbacks skip their mode switches
				// and fallback messages.
				currentTypeOfSchedule = null;
				finish();
			}
		});

		// Local is set on purpose: showStationTimeSchedule only acts when the mode is not station
		// already, so this makes the call below switch to station time and start the first
		// download, using ids 0 (discarded) and 1 (the request).
		currentTypeOfSchedule = TYPE_LOCAL_TIME;
		
		showStationTimeSchedule();		
		checkDayButton(0);

		// set station Time radio button selected at the beginning
		localTimeButton.setChecked(false);
		stationTimeButton.setChecked(true);

		dayMondayButton.setOnClickListener(onDayClicked);
		dayTuesdayButton.setOnClickListener(onDayClicked);
		dayWednesdayButton.setOnClickListener(onDayClicked);
		dayThursdayButton.setOnClickListener(onDayClicked);
		dayFridayButton.setOnClickListener(onDayClicked);
		daySaturdayButton.setOnClickListener(onDayClicked);
		daySundayButton.setOnClickListener(onDayClicked);

		stationTimeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showStationTimeSchedule();
			}
		});

		localTimeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Only acts when leaving station time, so tapping local again does nothing. The id
				// bump drops any station download still running before the cache or location path
				// is taken.
				if (currentTypeOfSchedule != null
						&& currentTypeOfSchedule.equals(TYPE_STATION_TIME)) {
					GoogleAnalytics.sendEvent(ScheduleActivity.this,
							"scheduleLocal_android");

					currentTypeOfSchedule = TYPE_LOCAL_TIME;
					getNextRequestId();
					localTimeButton.setChecked(true);
					stationTimeButton.setChecked(false);
					hideLoadingImage();

					// A cached local schedule is shown at once; otherwise a location is requested
					// and the callback below picks the next step.
					if (localTimeSchedule != null) {
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								scheduleLineView.setSchedule(localTimeSchedule
										.get(currentDay));
							}
						});
					} else {
						locationProvider.getLastLocation(ScheduleActivity.this, null,
								getString(R.string.use_your_current_location_message), true,
								new RunnableWithParams<LocationProvider.RequestResult>() {							
									@Override
									public void run() {
										// Result 0 reads the location, which may still be null; 1
										// and 2 fall back to station time silently, 3 shows a
										// location-problem message first. The fallbacks work
										// because the mode is still local, so
										// showStationTimeSchedule flips the buttons back and shows
										// or loads station time. Other values leave the screen in
										// local mode with no request.
										switch (getParam().result) {
										case 0:											
											// A fresh id here makes the download started from this
											// result supersede anything started since the tap.
											final int requestId = getNextRequestId();
											showLoadingImage();;
											final LocationPair locationPair = getParam().location;
											handlerWrapper.post(new Runnable() {
												@Override
												public void run() {
													if (locationPair != null) {
														requestScheduleForLocalTime(
																locationPair.getLon(),
																locationPair.getLat(), requestId);
													} else {
														// With no coordinates, the fallback only happens if
														// the user is still in local mode; after a switch or
														// leaving the screen it is skipped.
														if (currentTypeOfSchedule != null
																&& TYPE_LOCAL_TIME
																		.equals(currentTypeOfSchedule)) {
															hideLoadingImage();
															DialogUtils.showMessageBox(ScheduleActivity.this,
																	getString(R.string.gps_get_location_problems));

															// The mode is already local; keeping it so satisfies
															// showStationTimeSchedule's guard so that it
															// performs the switch back.
															currentTypeOfSchedule = TYPE_LOCAL_TIME;
															showStationTimeSchedule();															
														}
													}
												}
											});				
											break;
										case 1:
                                            showStationTimeSchedule();
											break;
										case 2:
                                            showStationTimeSchedule();
											break;	
										case 3:
											DialogUtils.showMessageBox(ScheduleActivity.this, 
										       getString(R.string.gps_get_location_problems));
                                            showStationTimeSchedule();
                                            break;
										}
									}
								});						
					}
				}
			}
		});

		// The place and its banner are built before initializeAdBanner, which runs last, so
		// getAdView returns this place's wrapper from then on.
		adPlace = adBannerRequestController.createPlace("schedule", "banner",
				this, adBannerConteiner);

		adBannerRequestController.createBannerForPlace(adPlace);

		// One color from uiManager tints the day bar, every button and the schedule dots.
		setUiColors(uiManager.asColor(100));
		
		initializeAdBanner();
	}

	/**
	 * Each call builds a new selector from the selected and non-selected tab drawables tinted with
	 * color, so every day button gets its own instance.
	 */
	private Drawable getColoredDrawable(int color) {
		return ColorChanger.buildButtonSelectorDrawable(ScheduleActivity.this,
				R.drawable.center_tab_red_selected_drawable,
				R.drawable.center_tab_white_non_selected_drawable, color);
	}

	private void setUiColors(int color) {

		scheduleDayBar.setBackgroundColor(color);

		dayMondayButton.setBackgroundDrawable(getColoredDrawable(color));
		dayTuesdayButton.setBackgroundDrawable(getColoredDrawable(color));
		dayWednesdayButton.setBackgroundDrawable(getColoredDrawable(color));
		dayThursdayButton.setBackgroundDrawable(getColoredDrawable(color));
		dayFridayButton.setBackgroundDrawable(getColoredDrawable(color));
		daySaturdayButton.setBackgroundDrawable(getColoredDrawable(color));
		daySundayButton.setBackgroundDrawable(getColoredDrawable(color));

		Drawable drawable = ColorChanger.buildStrokedButtonSelectorDrawable(
				ScheduleActivity.this,
				R.drawable.single_tab_red_selected_drawable,
				R.drawable.single_tab_red_non_selected_drawable, color);

		ColorStateList colorStateList = ColorChanger.buildTextColorSelector(
				ScheduleActivity.this, R.color.color_white, color);

		localTimeButton.setBackgroundDrawable(drawable);
		localTimeButton.setTextColor(colorStateList);

		// The drawable and text colors are built again rather than reused, so the two mode buttons
		// don't share one stateful selector.
		drawable = ColorChanger.buildStrokedButtonSelectorDrawable(
				ScheduleActivity.this,
				R.drawable.single_tab_red_selected_drawable,
				R.drawable.single_tab_red_non_selected_drawable, color);

		colorStateList = ColorChanger.buildTextColorSelector(
				ScheduleActivity.this, R.color.color_white, color);

		stationTimeButton.setBackgroundDrawable(drawable);
		stationTimeButton.setTextColor(colorStateList);
		scheduleLineView.setDotColor(color);
	}

	private void checkDayButton(int day) {
		// Out-of-range days fall back to 0, as in the click handler, so exactly one day button
		// ends up checked.
		if (day < 0 || day >= DAYS_IN_WEEK) {
			day = 0;
		}

		dayMondayButton.setChecked(day == 0);
		dayTuesdayButton.setChecked(day == 1);
		dayWednesdayButton.setChecked(day == 2);
		dayThursdayButton.setChecked(day == 3);
		dayFridayButton.setChecked(day == 4);
		daySaturdayButton.setChecked(day == 5);
		daySundayButton.setChecked(day == 6);
	}

	/**
	 * Both accessors are synchronized on the activity, so a read sees the latest increment. Every
	 * mode switch calls this, which makes all pending callbacks stale.
	 */
	private synchronized int getNextRequestId() {
		return ++lastRequestId;
	}

	private synchronized int getCurrentRequestId() {
		return lastRequestId;
	}

	private void showStationTimeSchedule() {
		// With no cache the id is bumped twice: the first bump drops pending local work, the
		// second is the new request's id; e.g. ids 4 then 5, and only a callback carrying 5 is
		// accepted.
		if (currentTypeOfSchedule != null
				&& !currentTypeOfSchedule.equals(TYPE_STATION_TIME)) {
			hideLoadingImage();
			GoogleAnalytics.sendEvent(ScheduleActivity.this,
					"scheduleStation_android");
			localTimeButton.setChecked(false);
			stationTimeButton.setChecked(true);
			currentTypeOfSchedule = TYPE_STATION_TIME;
			getNextRequestId();

			if (stationTimeSchedule != null) {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						scheduleLineView.setSchedule(stationTimeSchedule
								.get(currentDay));
					}
				});
			} else {
				showLoadingImage();
				requestStationTimeSchedule(getNextRequestId());
			}
		}
	}

	/**
	 * True until the first accepted station-time response, which alone sends the analytics screen
	 * name taken from the data's page name.
	 */
	private boolean firstRequestOfSchedule = true;
	
	private void requestStationTimeSchedule(final int requestCode) {
		// Every callback first checks that its id is still current, so a response arriving after a
		// mode switch neither hides the new loading indicator nor overwrites a cache.
		mirabexHttpUtils.getSchedule(url, handlerWrapper,
				new DataCallback<Schedule>() {

					@Override
					public void onTimeout(SocketTimeoutException e) {
						if (requestCode == getCurrentRequestId()) {
							hideLoadingImage();
							LogFactory.get().e(ScheduleActivity.class,
									"Timeout Exception");
						}
					}

					@Override
					public void onReady(
							final com.mirabex.tunekast3.models.Schedule data) {
						if (requestCode == getCurrentRequestId()) {
							// initializeSchedule files the data by the current mode, which is
							// still station time here because any switch would have changed the
							// id.
							initializeSchedule(data);
							if (stationTimeSchedule != null) {
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										scheduleLineView
												.setSchedule(stationTimeSchedule
														.get(currentDay));
									}
								});
							}
							hideLoadingImage();
							
							if (firstRequestOfSchedule) {
								firstRequestOfSchedule = false;
				
								GoogleAnalytics.sendScreenName(ScheduleActivity.this, data.getPageName());
							}
						}
					}

					@Override
					public void onError(Exception e) {
						if (requestCode == getCurrentRequestId()) {
							hideLoadingImage();
							LogFactory.get().e(ScheduleActivity.class,
									"OnError");
						}
					}
				});
	}

	private void requestScheduleForLocalTime(String lon, String lat,
			final int requestCode) {
		// ttl is the current Unix time in whole seconds as text; e.g. 1700000000999 ms becomes
		// "1700000000". Longitude is passed before latitude.
		String ttl = Long.toString(System.currentTimeMillis() / 1000);

		mirabexHttpUtils.getLocalSchedule(url, lon, lat, ttl, handlerWrapper,
				new DataCallback<Schedule>() {

					@Override
					public void onTimeout(SocketTimeoutException e) {
						if (requestCode == getCurrentRequestId()) {
							hideLoadingImage();
							LogFactory.get().e(ScheduleActivity.class,
									"Timeout Exception");
						}
					}

					@Override
					public void onReady(
							final com.mirabex.tunekast3.models.Schedule data) {
						if (requestCode == getCurrentRequestId()) {
							// Accepted only while the id is current, so the mode is still local
							// and initializeSchedule fills localTimeSchedule.
							initializeSchedule(data);
							if (localTimeSchedule != null) {
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										scheduleLineView
												.setSchedule(localTimeSchedule
														.get(currentDay));
									}
								});
							}
							hideLoadingImage();
						}
					}

					@Override
					public void onError(Exception e) {
						if (requestCode == getCurrentRequestId()) {
							hideLoadingImage();
							LogFactory.get().e(ScheduleActivity.class,
									"OnError");
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The auto-close timer starts on each resume; every key or touch event below calls reset
		// on it before normal dispatch.
		autoCloseController.startTimer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		autoCloseController.reset();

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		// Same as the header back button: a null mode stops late callbacks from switching modes.
		currentTypeOfSchedule = null;
		super.onBackPressed();
	}

	private List<List<ScheduleItem>> getCurrentSchedule() {
		// A null mode reads the station-time cache.
		if (currentTypeOfSchedule != null
				&& currentTypeOfSchedule.equals(TYPE_LOCAL_TIME))
			return localTimeSchedule;
		return stationTimeSchedule;
	}

	private void initializeSchedule(
			com.mirabex.tunekast3.models.Schedule data) {
		// Converts the model into the view's items for seven days. It assumes the days array has
		// at least seven entries, or indexing throws, and that each day's item list is non-null. A
		// day with no items gets one placeholder with empty start and end times and the
		// not-available text, so the view never gets an empty list.
		List<List<ScheduleItem>> scheduleList = new ArrayList<List<ScheduleItem>>();

		for (int i = 0; i < DAYS_IN_WEEK; ++i) {
			List<ScheduleItem> array = new ArrayList<ScheduleItem>();
			List<com.mirabex.tunekast3.models.ScheduleItem> schList = data
					.getScheduleByDaysList()[i].getScheduleItems();

			if (schList.size() > 0) {
				for (int j = 0; j < schList.size(); j++) {
					array.add(new ScheduleItem(schList.get(j).getStartTime(),
							schList.get(j).getEndTime(), schList.get(j)
									.getShowName()));
				}
			} else {
				array.add(new ScheduleItem("", "",
						getString(R.string.schedule_message_not_available)));
			}

			scheduleList.add(array);
		}

		// The target cache is chosen by the mode when the response arrives, not when the request
		// was made.
		if (currentTypeOfSchedule != null
				&& TYPE_LOCAL_TIME.equals(currentTypeOfSchedule)) {
			localTimeSchedule = scheduleList;
		} else
			stationTimeSchedule = scheduleList;
	}

	private void showScheduleForDay(int day) {
		// Reads the cache for the current mode; nothing changes on screen if it has not loaded
		// yet.
		if (day < 0 || day >= DAYS_IN_WEEK) {
			day = 0;
		}

		List<List<ScheduleItem>> schedule = getCurrentSchedule();

		if (schedule != null) {
			scheduleLineView.setSchedule(schedule.get(day));
		}
	}

	private void showLoadingImage() {
		// The background is set to the animation resource first, and start runs in a later post on
		// the view so it is called after the drawable has been applied.
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				indicatorImageView
						.setBackgroundResource(R.drawable.activity_indicator_animation);
				indicatorImageView.setVisibility(View.VISIBLE);

				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView
						.getBackground();

				indicatorImageView.post(new Runnable() {
					public void run() {
						indicatorAnimation.start();
					}
				});
			}
		});
	}

	private void hideLoadingImage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// Before any show the background may be null, and casting null succeeds, so the
				// null check guards the stop; GONE then hides the view without keeping its layout
				// space.
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView
						.getBackground();
				if (indicatorAnimation != null) {
					indicatorAnimation.stop();
				}
				indicatorImageView.setVisibility(View.GONE);
			}
		});
	}

	private int dayToInt(String day) {
		// Matches day names from string resources ignoring case: Monday 0 through Sunday 6, and -1
		// for anything else, including null.
		if (getString(R.string.day_monday).equalsIgnoreCase(day)) {
			return 0;
		} else if (getString(R.string.day_tuesday).equalsIgnoreCase(day)) {
			return 1;
		} else if (getString(R.string.day_wednesday).equalsIgnoreCase(day)) {
			return 2;
		} else if (getString(R.string.day_thursday).equalsIgnoreCase(day)) {
			return 3;
		} else if (getString(R.string.day_friday).equalsIgnoreCase(day)) {
			return 4;
		} else if (getString(R.string.day_saturday).equalsIgnoreCase(day)) {
			return 5;
		} else if (getString(R.string.day_sunday).equalsIgnoreCase(day)) {
			return 6;
		}
		return -1;
	}

	@Override
	protected void onDestroy() {
		// Nulling the mode here lets callbacks that arrive during teardown skip their mode
		// switches.
		currentTypeOfSchedule = null;
		super.onDestroy();
	}
}
