/*
 * Lets the user pick a station from a downloaded station catalog, either through up to four tabs
 * (genre, city, by name, near me) or through one flat list, and then starts playback of the chosen
 * station. On create it restores the last station profile and asynchronously loads the catalog;
 * only after that arrives are the adapters built, the loader helper wired and the tabs set up.
 * Genre and city rows open SelectStationActivity, whose result comes back through
 * onActivityResult; station rows call that same method directly. A chosen podcast opens the
 * podcast screen, while a radio station goes to StationLoaderHelper, which calls back into the
 * runnables here until runMainActivity starts or returns to the main screen.
 */
package com.mirabex.tunekast3.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class MultistationActivity extends BaseAdActivity
{

	/**
	 * Request and result codes exchanged with SelectStationActivity and with whoever started this
	 * screen; EXTRA_ID is the intent key that carries the chosen station id.
	 */
	public static class ActivityResults
	{
		public static final int REQUEST = 100;
		public static final int RESULT_SELECTED = 200;
		public static final int RESULT_BACK = 201;
		public static final int RESULT_NOW = 202;
		public static final String EXTRA_ID = "id";
	}

	private StationLoaderHelper loaderHelper;

	/**
	 * Tab type codes, which are the values getTabType returns, plus index sentinels for
	 * currentTabIndex; a negative index makes selectTab use NO_TABS.
	 */
	@SuppressWarnings("unused")
	private static class Tabs
	{
		public static final int BY_NAME = 3;
		public static final int GENRE = 0;
		public static final int CITY = 1;
		public static final int NEAR = 2;
		public static final int NO_TABS = 10;
		public static final int UNKNOWN = -1;

		/**
		 * Starting value of currentTabIndex, chosen so the first selectTab call never equals it
		 * and so is never skipped by the "same tab" check.
		 */
		public static final int INDEX_NOT_SET = -2;
		public static final int INDEX_TAB_NOT_USED = -1;
		public static final int INDEX_FIRST_TAB = 0;
	}

	@InjectView(R.id.multistation_listview)
	private ListView multistationList;

	@Inject
	@Named("current_master")
	private AtlasCache currentMasterAtlasCache;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	@Inject
	private Config config;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private ImageDecoder imageDecoder;

	@Inject
	private TrafficHelper trafficHelper;

	/**
	 * Catalog delivered by loadData; stays null until onReady, so the tabs, adapters and click
	 * handlers assume it has arrived.
	 */
	private MultistationMaster multistation;

	private HashMap<String, Integer> tabNamesToIds;

	/**
	 * Parallel to tabButtons: tabTypes[i] is the Tabs type of button i, filled in initialize from
	 * the catalog's tab names.
	 */
	private int[] tabTypes;
	private RadioButton[] tabButtons;

	/**
	 * Index of the tab whose list is showing; the near-me request reads it as the tab to go back
	 * to if the request fails.
	 */
	private int currentTabIndex = Tabs.INDEX_NOT_SET;

	@InjectView(R.id.multistation_header_label)
	private TextView headerLabel;

	@InjectView(R.id.multistation_button_first)
	private RadioButton buttonTabFirst;

	@InjectView(R.id.multistation_button_left)
	private RadioButton buttonTabLeft;

	@InjectView(R.id.multistation_button_right)
	private RadioButton buttonTabRight;

	@InjectView(R.id.multistation_button_last)
	private RadioButton buttonTabLast;

	@InjectView(R.id.multistation_now)
	private Button buttonPlay;

	@InjectView(R.id.multistation_back)
	private Button buttonBack;

	@InjectView(R.id.multistation_switcher_container)
	private LinearLayout switcherContainer;

	/**
	 * Read from the "is_first" intent extra; when true the play button is hidden, podcasts are
	 * left out of the lists, the auto-close timer is not started and runMainActivity launches
	 * MainActivity instead of returning a result.
	 */
	private boolean isFirst = false;
	private boolean isMainActivityCalled;
	private boolean isMainStarted = false;
	/**
	 * Lets showErrorMessage show at most one toast; onResume clears it.
	 */
	private boolean errorMessageShowed;

	private StationProfile stationProfile;

	@InjectView(R.id.multistation_indicatior)
	private RelativeLayout multistationIndicatiorLayout;

	@InjectView(R.id.multistation_layout)
	private RelativeLayout rootLayout;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multistation);

		// Falls back to the fixed key "StationProfile_Master" when no last profile key is stored,
		// so a profile is always looked up.
		String key = StationLoaderHelper.getLastStationProfileKey(this);
		if (TextUtils.isEmpty(key))
			key = "StationProfile_Master";
		stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, false);
		isFirst = getIntent().getBooleanExtra("is_first", false);

		// Header and tab strip stay hidden until initialize knows from the loaded catalog whether
		// tabs are used.
		headerLabel.setVisibility(View.INVISIBLE);
		switcherContainer.setVisibility(View.INVISIBLE);

		setupButtons();

		loadData();
	}

	/**
	 * Runs once the catalog is loaded and the adapters exist, because selectTab needs them. With a
	 * full menu and tab names, it hides all four buttons and shows one per name: the first gets
	 * the left selector, the last the right one, the rest the center one. For example, tabs
	 * "Genre", "Cities", "Near Me" give tabTypes {0, 1, 2}, a left, a center and a right button,
	 * the fourth hidden, and the genre list opens first. With a single tab, i == 0 wins, so it
	 * gets the left selector.
	 */
	private void initialize()
	{
		hideLoadingImage();
		GoogleAnalytics.sendScreenName(this, multistation.getPageName());

		String title = multistation.getPageTitle();
		if (TextUtils.isEmpty(title))
			title = getString(R.string.multistation_header_label);
		titleTextView.setText(title);

		if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null)
		{
			for (int i = 0; i < 4; ++i)
				tabButtons[i].setVisibility(View.GONE);

			tabTypes = new int[multistation.getTabs().length];
			for (int i = 0; i < tabTypes.length && i < multistation.getTabs().length; i++)
			{
				if (i == 0)
				{
					tabButtons[i].setBackgroundResource(R.drawable.left_tab_red_selector);
					tabButtons[i].setButtonDrawable(R.drawable.left_tab_red_selector);
				}
				else if (i == (multistation.getTabs().length - 1))
				{
					tabButtons[i].setBackgroundResource(R.drawable.right_tab_red_selector);
					tabButtons[i].setButtonDrawable(R.drawable.right_tab_red_selector);
				}
				else
				{
					tabButtons[i].setBackgroundResource(R.drawable.center_tab_red_selector);
					tabButtons[i].setButtonDrawable(R.drawable.center_tab_red_selector);
				}

				String tabName = multistation.getTabs()[i];
				tabTypes[i] = getTabType(tabName);

				tabButtons[i].setVisibility(View.VISIBLE);
				tabButtons[i].setText(tabName.toUpperCase());
			}

			headerLabel.setVisibility(View.VISIBLE);
			switcherContainer.setVisibility(View.VISIBLE);

			selectTab(Tabs.INDEX_FIRST_TAB);
		}
		else
		{
			headerLabel.setVisibility(View.VISIBLE);
			switcherContainer.setVisibility(View.GONE);
			selectTab(Tabs.INDEX_TAB_NOT_USED);
		}
	}

	private void setupButtons()
	{
		// Order here sets the tag, so button i reports index i to selectTab and maps to
		// tabTypes[i].
		tabButtons = new RadioButton[] { buttonTabFirst, buttonTabLeft, buttonTabRight, buttonTabLast };

		View.OnClickListener tabOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int index = (Integer) view.getTag();
				selectTab(index);
			}
		};

		for (int i = 0; i < tabButtons.length; ++i)
		{
			tabButtons[i].setOnClickListener(tabOnClickListener);
			tabButtons[i].setTag(i);
		}

		// Checks the first button before any data arrives; initialize later selects the real first
		// tab.
		switchToTab(0);

		// Play and back buttons behave alike: they report RESULT_BACK to the caller and close this
		// screen.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(ActivityResults.RESULT_BACK, null);
				finish();
			}
		};

		buttonPlay.setOnClickListener(onClickListener);
		buttonBack.setOnClickListener(onClickListener);
		buttonBack.setVisibility(View.GONE);
		if (isFirst)
			buttonPlay.setVisibility(View.GONE);
		else
			buttonPlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the list to the adapter for the tab at tabIndex; a negative index means the flat
	 * list. Each call bumps lastRequestId, even for a tab type no case handles, so any near-me
	 * response still pending is ignored. Example: tapping Near Me gets request 5, tapping Genre
	 * before it answers makes the id 6, and the late reply for 5 no longer changes the list or the
	 * tab.
	 */
	private void selectTab(int tabIndex)
	{
		int tabType;
		// tabTypes is read before the same-tab check, so a non-negative index requires initialize
		// to have built tabTypes.
		if (tabIndex >= 0)
			tabType = tabTypes[tabIndex];
		else
			tabType = Tabs.NO_TABS;

		if (tabIndex == currentTabIndex)
			return;

		hideLoadingImage();
		int currentRequestId = lastRequestId.incrementAndGet();
		switch (tabType)
		{
			case Tabs.GENRE:
				multistationList.setAdapter(genreAdapter);
				currentTabIndex = tabIndex;
				switchToTab(tabIndex);
				break;
			case Tabs.CITY:
				multistationList.setAdapter(cityAdapter);
				currentTabIndex = tabIndex;
				switchToTab(tabIndex);
				break;
			case Tabs.BY_NAME:
				multistationList.setAdapter(nameAdapter);
				currentTabIndex = tabIndex;
				switchToTab(tabIndex);
				break;
			case Tabs.NEAR:
				switchToTab(tabIndex);
				multistationList.setAdapter(nearAdapter);
				// the previous tab is restored if the location or the station list can't be obtained
				switchToNearMeStations(currentRequestId, currentTabIndex);
				currentTabIndex = tabIndex;
				break;
			case Tabs.NO_TABS:
				multistationList.setAdapter(noFullAdapter);
				currentTabIndex = tabIndex;
				break;
		}
	}

	/**
	 * Radio buttons here are not in a RadioGroup, so exclusivity is enforced by hand: every other
	 * button is unchecked and only tabIndex is checked.
	 */
	private void switchToTab(int tabIndex)
	{
		for (int i = 0; i < tabButtons.length; ++i)
		{
			if (i != tabIndex)
				tabButtons[i].setChecked(false);
		}
		tabButtons[tabIndex].setChecked(true);
	}

	/**
	 * Shows the spinner and fetches or restores the catalog from the profile's station list URL. A
	 * timeout, an error or a null result shows a connection error and finishes the screen; on
	 * success createAdapters, setupLoadHelper and initialize must run in that order, since each
	 * uses what the previous one built.
	 */
	private void loadData()
	{
		showLoadingimage();
		StationLoaderHelper.restoreOrLoadMultistations(this, stationProfile.getStationListUrl(), isFirst,
				mirabexHttpUtils, storageDAO, handlerWrapper, new DataCallback<MultistationMaster>()
				{
					@Override
					public void onTimeout(SocketTimeoutException exception)
					{
						LogFactory.get().e(MultistationActivity.class, "fail to load multistation, timeout", exception);
						DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
					}

					@Override
					public void onReady(MultistationMaster data)
					{
						multistation = data;

						if (multistation != null)
						{
							createAdapters();
							setupLoadHelper();
							initialize();
						}
						else
						{
							LogFactory.get().e(MultistationActivity.class, "fail to load multistation, data is null");
							DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
						}

					}

					@Override
					public void onError(Exception e)
					{
						LogFactory.get().e(MultistationActivity.class, "fail to load multistation, error", e);
						DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
					}
				});
	}

	/**
	 * Serial number of the latest tab switch; async near-me callbacks compare the id they captured
	 * with it and do nothing once a newer switch happened.
	 */
	private AtomicInteger lastRequestId = new AtomicInteger();

	/**
	 * Requests stations near the given point, passing longitude before latitude. Results apply
	 * only while requestId is still current: new stations replace nearList in place, which is the
	 * list nearAdapter already holds, then the adapter is notified. Null data or a failure
	 * restores the previous tab; failures also show a dialog and are logged even when stale.
	 */
	private void loadNearStations(final int requestId, final int previousTab, LocationPair pair)
	{
		mirabexHttpUtils.getLocalMultistations(stationProfile.getStationListUrl(), pair.getLon(), pair.getLat(),
				handlerWrapper, new DataCallback<MultistationMaster>()
				{
					@Override
					public void onTimeout(SocketTimeoutException exception)
					{
						if (requestId == lastRequestId.get())
						{
							selectTab(previousTab);
							DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
						}
						LogFactory.get().e(MultistationActivity.class, "Timeout Exception", exception);
					}

					@Override
					public void onReady(MultistationMaster data)
					{
						if (requestId == lastRequestId.get())
						{
							if (data != null)
							{
								hideLoadingImage();
								nearList.clear();
								nearList.addAll(data.getStations());
								nearAdapter.notifyDataSetChanged();
							}
							else
								selectTab(previousTab);
						}
					}

					@Override
					public void onError(Exception e)
					{
						if (requestId == lastRequestId.get())
						{
							selectTab(previousTab);
							DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
						}
						LogFactory.get().e(MultistationActivity.class, "OnError", e);
					}
				});
	}

	/**
	 * Asks the location provider for a location with a prompt for the user. Result 0 with a
	 * location starts the station request. Result 0 without one, 1, 2 and 3 all restore the
	 * previous tab, and 0 and 3 also show a location problem message. The null-location case is
	 * posted through handlerWrapper before it touches views.
	 */
	private void switchToNearMeStations(final int requestId, final int previousTab)
	{
		showLoadingimage();
		locationProvider.getLastLocation(this, null, getString(R.string.use_your_current_location_message), true,
				new RunnableWithParams<LocationProvider.RequestResult>()
				{

					@Override
					public void run()
					{
						switch (getParam().result)
						{
							case 0:
								LocationPair pair = getParam().location;
								if (pair != null)
									loadNearStations(requestId, previousTab, pair);
								else
									handlerWrapper.post(new Runnable()
									{
										@Override
										public void run()
										{
											selectTab(previousTab);
											DialogUtils.showMessageBox(MultistationActivity.this,
													getString(R.string.gps_get_location_problems));
										}
									});
								break;
							case 1:
							case 2:
								selectTab(previousTab);
								break;
							case 3:
								selectTab(previousTab);
								DialogUtils.showMessageBox(MultistationActivity.this,
										getString(R.string.gps_get_location_problems));
								break;
						}
					}
				});
	}

	/**
	 * Builds a new StationLoaderHelper from this activity's injected collaborators, the loaded
	 * catalog, a four-thread pool and the callback runnables below. It must run after multistation
	 * is set, and the helper is disposed in onDestroy.
	 */
	public void setupLoadHelper()
	{
		loaderHelper = new StationLoaderHelper(this, this);
		loaderHelper.setStationProfile(stationProfile);
		loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
		loaderHelper.setImageLoader(imageLoader);
		loaderHelper.setCurrentMasterAtlasCache(currentMasterAtlasCache);
		loaderHelper.setImageDecoder(imageDecoder);
		loaderHelper.setConfig(config);
		loaderHelper.setContext(this);
		loaderHelper.setStorageDAO(storageDAO);
		loaderHelper.setDataManager(dataManager);
		loaderHelper.setUiManager(uiManager);
		loaderHelper.setAnalyticsHelper(analyticsHelper);
		loaderHelper.setOmnitureHelper(omnitureHelper);
		loaderHelper.setTrafficHelper(trafficHelper);
		loaderHelper.setTestingHelper(testingHelper);
		loaderHelper.setInterstitialController(interstitialController);
		loaderHelper.setAdManager(adManager);
		loaderHelper.setAdSyncController(adSyncController);
		loaderHelper.setAdIdProviderHelper(adIdProviderHelper);

		loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
		loaderHelper.setMultistationMaster(multistation);

		loaderHelper.setContinueStartMultistation(continueStartMultistation);
		loaderHelper.setContinueStartMaster(continueStartMaster);
		loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
		loaderHelper.setOpenMainActivity(openMainActivity);
		loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
		loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
	}

	/**
	 * Param array order is fixed: profile, slider master, ad master. Only for a non-null profile
	 * of station type 3 with a slider master is the first managed audio controller disposed and a
	 * new one prepared from these three values.
	 */
	@SuppressWarnings("unchecked")
	private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>()
	{
		@Override
		public void run()
		{
			StationProfile stationProfile = (StationProfile) getParam()[0];
			SliderMaster sliderMaster = (SliderMaster) getParam()[1];
			AdMaster adMaster = (AdMaster) getParam()[2];

			if (stationProfile != null && stationProfile.getStationType() == 3 && sliderMaster != null)
			{
				((AudioServiceController) objectManager.manager().get(0)).dispose();
				objectManager.prepareAudioServiceController(MultistationActivity.this, 1, false, storageDAO, adMaster,
						stationProfile, sliderMaster);
			}
		}
	};

	/**
	 * The loader calls these runnables; each re-posts its work through handlerWrapper instead of
	 * running it on the caller's thread.
	 */
	Runnable continueStartMultistation = new Runnable()
	{
		@Override
		public void run()
		{
			handlerWrapper.post(new Runnable()
			{
				@Override
				public void run()
				{
					loaderHelper.loadMultiStations();
				}
			});

		}
	};

	Runnable continueStartMaster = new Runnable()
	{
		@Override
		public void run()
		{
			handlerWrapper.post(new Runnable()
			{
				@Override
				public void run()
				{
					loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
				}
			});

		}
	};

	/**
	 * Skipped once the activity is closed, so no main-screen launch follows a screen that already
	 * went away.
	 */
	Runnable openMainActivity = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isClosed())
				callAdVideo();
		}
	};

	Runnable onShowErrorMessage = new Runnable()
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showErrorMessage();
				}
			});
		}
	};

	/**
	 * Only posts a call to getStationProfile; the returned profile is not used.
	 */
	StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete()
	{
		@Override
		public void onComplete(Object sender, String url)
		{
			handlerWrapper.post(new Runnable()
			{
				@Override
				public void run()
				{
					loaderHelper.getStationProfile();
				}
			});
		}
	};

	private void callAdVideo()
	{
		handlerWrapper.post(new Runnable()
		{
			@Override
			public void run()
			{
				callMainActivity();
			}
		});
	}

	/**
	 * Guarded by isMainActivityCalled so the main screen is requested once; a second call only
	 * logs. The flag is saved in onSave, restored in onRestore and cleared in onLoad.
	 */
	private void callMainActivity()
	{
		if (!isMainActivityCalled)
		{
			isMainActivityCalled = true;
			handlerWrapper.post(new Runnable()
			{
				@Override
				public void run()
				{
					runMainActivity();
				}
			});
		}
		else
			LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
	}

	/**
	 * Disposes the audio controller if it is initialized. On first launch it starts MainActivity
	 * once, guarded by isMainStarted, and finishes. Otherwise it finishes with result code 600 and
	 * an intent whose action is MainActivity.class.toString().
	 */
	public void runMainActivity()
	{
		if (audioServiceController.isInitialized())
			audioServiceController.dispose();

		if (isFirst)
		{
			if (!isMainStarted && !isClosed())
			{
				isMainStarted = true;
				Intent intent = new Intent(MainActivity.class.toString());
				intent.setClass(getApplicationContext(), MainActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
				System.gc();
				finish();
			}
		}
		else
		{
			setResult(600, new Intent(MainActivity.class.toString()));
			System.gc();
			finish();
		}
	}

	/**
	 * Genre and city adapters list plain strings; the others list MultistationItem rows. Which
	 * ones exist depends on createAdapters. nearList starts empty and is refilled by
	 * loadNearStations.
	 */
	private ListAdapter genreAdapter = null;
	private ListAdapter cityAdapter = null;
	private StationListAdapter nameAdapter = null;
	private StationListAdapter nearAdapter = null;
	private StationListAdapter noFullAdapter = null;
	private List<MultistationItem> nearList = new ArrayList<MultistationItem>();

	@Override
	protected void onResume()
	{
		// Cleared before super.onResume so each resumed session can show one connection-error
		// toast.
		errorMessageShowed = false;
		super.onResume();
		// Paired with cancelAll in onPause: the image cache is reactivated each time the screen
		// returns.
		atlasCache.activate();
		if (!isFirst)
			autoCloseController.startTimer();

		// Redraws the current list, for example so rows reflect anything that changed while
		// paused; the cast requires the adapter to be an ArrayAdapter.
		if (multistationList.getAdapter() != null)
			((ArrayAdapter<?>) multistationList.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onLoad()
	{
		super.onLoad();
		isMainActivityCalled = false;
	}

	@Override
	protected void onSave()
	{
		super.onSave();
		preferences.edit().putBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", isMainActivityCalled).commit();
	}

	@Override
	protected void onRestore()
	{
		super.onRestore();
		isMainActivityCalled = preferences.getBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", false);
		LogFactory.get().e(MultistationActivity.class, "Multistation was restored!");
	}

	/**
	 * Posted through handlerWrapper; errorMessageShowed limits it to one toast until the next
	 * onResume.
	 */
	private void showErrorMessage()
	{
		handlerWrapper.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!errorMessageShowed)
				{
					CustomToast.showToast(MultistationActivity.this, R.string.connection_error);
					errorMessageShowed = true;
				}
			}
		});

	}

	/**
	 * Matches names ignoring case against a lazily built map: "stations" and "shows" give BY_NAME,
	 * "cities" gives CITY, "genre" gives GENRE and "near me" gives NEAR. Any other name, such as
	 * "Podcasts", gives UNKNOWN, which selectTab has no case for.
	 */
	private int getTabType(String tabName)
	{
		if (tabNamesToIds == null)
		{
			tabNamesToIds = new HashMap<String, Integer>();
			tabNamesToIds.put("stations".toLowerCase(), Tabs.BY_NAME);
			tabNamesToIds.put("shows".toLowerCase(), Tabs.BY_NAME);
			tabNamesToIds.put("cities".toLowerCase(), Tabs.CITY);
			tabNamesToIds.put("genre".toLowerCase(), Tabs.GENRE);
			tabNamesToIds.put("near me".toLowerCase(), Tabs.NEAR);
		}
		Integer result = tabNamesToIds.get(tabName.toLowerCase());
		if (result != null)
			return result;
		return Tabs.UNKNOWN;
	}

	/**
	 * Resets the indicator background to the animation drawable each time, then starts it from a
	 * post on the view so start runs after the drawable is set on it.
	 */
	private void showLoadingimage()
	{
		handlerWrapper.post(new Runnable()
		{
			@Override
			public void run()
			{
				multistationIndicatiorLayout.setVisibility(View.VISIBLE);
				indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();

				indicatorImageView.post(new Runnable()
				{
					@Override
					public void run()
					{
						indicatorAnimation.start();
					}
				});
			}
		});

	}

	/**
	 * Posted like showLoadingimage, so show and hide calls take effect in the order they were
	 * made. The background must be an AnimationDrawable or null.
	 */
	private void hideLoadingImage()
	{
		handlerWrapper.post(new Runnable()
		{
			@Override
			public void run()
			{
				AnimationDrawable animation = (AnimationDrawable) indicatorImageView.getBackground();
				if (animation != null)
					animation.stop();

				multistationIndicatiorLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Row tag for the genre and city lists: message holds the string bound to the row, which the
	 * click listeners read to know which entry was tapped.
	 */
	private static class ViewHolder
	{
		public TextView title;
		public String message;
	}

	/**
	 * With a full menu, builds genre and city string adapters plus the near and by-name station
	 * adapters; otherwise builds only the flat noFullAdapter. Station lists come from
	 * fillStationsAndPodcasts with isFirst as radioOnly, so podcasts are dropped on first launch.
	 * All station adapters send clicks to nearOnClick.
	 */
	@SuppressWarnings("rawtypes")
	private void createAdapters()
	{
		if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null)
		{
			List list = multistation.getGenres();
			genreAdapter = new ArrayAdapter(this, R.layout.multistation_list_item, list)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					ViewHolder holder;
					View v;
					String s = (String) getItem(position);
					// New rows are inflated once with the app font and drawing caches off;
					// recycled rows reuse their holder.
					if (convertView == null)
					{
						holder = new ViewHolder();
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.multistation_list_item, null);
						uiManager.setDefaultFontForView(v);
						VerticalViewAdapter.disableDrawingCaches(v);
						holder.title = (TextView) v.findViewById(R.id.multistation_item_text);
						v.setTag(holder);
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
						v = convertView;
					}

					// message and the listener are set on every bind, not only when inflating,
					// because recycled rows show a different genre each time.
					holder.message = s;
					v.setOnClickListener(genreOnClick);
					holder.title.setText(s);
					return v;
				}
			};

			list = multistation.getCites();
			cityAdapter = new ArrayAdapter(this, R.layout.multistation_list_item, list)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					ViewHolder holder;
					View v;
					String s = (String) getItem(position);
					if (convertView == null)
					{
						holder = new ViewHolder();
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.multistation_list_item, null);
						VerticalViewAdapter.disableDrawingCaches(v);
						uiManager.setDefaultFontForView(v);
						holder.title = (TextView) v.findViewById(R.id.multistation_item_text);
						v.setTag(holder);
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
						v = convertView;
					}

					holder.message = s;
					v.setOnClickListener(cityOnClick);
					holder.title.setText(s);
					return v;
				}
			};

			nearAdapter = new StationListAdapter(this, R.layout.select_station_item, nearList);
			nearAdapter.setProperties(this, nearOnClick, atlasCache);

			List<MultistationItem> temp = fillStationsAndPodcasts(this, multistation.getStations(), isFirst);
			nameAdapter = new StationListAdapter(this, R.layout.select_station_item, temp);
			nameAdapter.setProperties(this, nearOnClick, atlasCache);
		}
		else
		{
			List<MultistationItem> temp = fillStationsAndPodcasts(this, multistation.getStations(), isFirst);
			noFullAdapter = new StationListAdapter(this, R.layout.select_station_item, temp);
			noFullAdapter.setProperties(this, nearOnClick, atlasCache);
		}
	}

	/**
	 * Opens SelectStationActivity with the stations of the tapped genre, the genre name as "name"
	 * and isFirst. Its answer comes back to onActivityResult under ActivityResults.REQUEST.
	 */
	private View.OnClickListener genreOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null && holder.message != null)
			{
				ArrayList<MultistationItem> items = multistation.getStationsByGenre(holder.message);

				SelectMultistationParameters parameters = new SelectMultistationParameters();
				parameters.setItems(items);

				Intent i = new Intent();
				i.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
				i.putExtra("is_first", isFirst);
				i.putExtra("name", holder.message);

				i.setClass(MultistationActivity.this, SelectStationActivity.class);
				startActivityForResult(i, ActivityResults.REQUEST);
			}
		}
	};

	/**
	 * Same flow as genreOnClick, filtered by the tapped city.
	 */
	private View.OnClickListener cityOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null && holder.message != null)
			{
				ArrayList<MultistationItem> items = multistation.getStationsByCity(holder.message);

				SelectMultistationParameters parameters = new SelectMultistationParameters();
				parameters.setItems(items);

				Intent i = new Intent();

				i.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
				i.putExtra("is_first", isFirst);
				i.putExtra("name", holder.message);

				i.setClass(MultistationActivity.this, SelectStationActivity.class);
				startActivityForResult(i, ActivityResults.REQUEST);
			}
		}
	};

	/**
	 * Calls onActivityResult directly as if SelectStationActivity had returned RESULT_SELECTED, so
	 * picking a row here and picking one on the next screen share one path.
	 */
	private View.OnClickListener nearOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
			if (holder != null)
			{
				Intent i = new Intent();
				i.putExtra(ActivityResults.EXTRA_ID, holder.id);
				onActivityResult(ActivityResults.REQUEST, ActivityResults.RESULT_SELECTED, i);
			}
		}
	};

	/**
	 * Stops the interstitial poll timer, shows a non-cancelable spinner naming the station, and
	 * hands the station to the loader helper, whose callbacks continue the start-up. The dialog is
	 * dismissed in onPause only once the activity is finishing.
	 */
	public void openMainActivity(MultistationItem station)
	{
		interstitialController.stopPollTimer();
		String line1 = getString(R.string.load_station_message_header);
		String line2 = getString(R.string.load_station_message_label) + station.getDisplayStationName();
		progressDialog = ProgressDialog.show(this, line1, line2);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		loaderHelper.useSelectedMultiStation(station);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST is handled; other request codes and result codes are ignored.
		if (requestCode == ActivityResults.REQUEST)
		{
			switch (resultCode)
			{
				case ActivityResults.RESULT_SELECTED:
					if (data != null)
					{
						final String stationId = data.getStringExtra(ActivityResults.EXTRA_ID);
						// Choosing the station that was last played just goes back without
						// reloading it, matching ids ignoring case.
						if (stationId.equalsIgnoreCase(multistation.getLastPlayedStationId()))
						{
							setResult(ActivityResults.RESULT_BACK, null);
							finish();
							return;
						}

						// An id not in the catalog is only logged, and the screen stays open.
						final MultistationItem station = multistation.getStationByStationId(stationId);
						if (station == null)
							LogFactory.get().e(MultistationActivity.class, "Selected station not find, stationId=" + stationId);
						else
						{
							if (station.isPodcast())
							{
								handlerWrapper.post(new Runnable()
								{
									@Override
									public void run()
									{
										openPodastActivity(station);
									}
								});
							}
							else
							{
								handlerWrapper.post(new Runnable()
								{
									@Override
									public void run()
									{
										openMainActivity(station);
									}
								});
							}
						}
					}
					break;
				// The next screen asked to go straight back, so that answer is passed on to this
				// screen's caller.
				case ActivityResults.RESULT_NOW:
					setResult(ActivityResults.RESULT_BACK, null);
					finish();
					break;
			}

		}
	}

	/**
	 * Passes the podcast's second and third lines and next-screen URL to PodcastEpisodeActivity,
	 * sends an analytics event, and closes this screen.
	 */
	private void openPodastActivity(MultistationItem selectedStation)
	{
		Intent intent = new Intent();
		intent.putExtra("isVideo", false);
		intent.putExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", selectedStation.get_podcastLine3());
		intent.putExtra("EXTRA_PODCAST_DESCRIPTION", selectedStation.get_podcastLine2());
		intent.putExtra("SHARED_NEXT_SCREEN_URL", selectedStation.get_podcastNextScreenUrl());
		intent.setClass(this, PodcastEpisodeActivity.class);
		intent.setPackage(getPackageName());
		MirabexAppUtils.openActivity(this, PodcastEpisodeActivity.class, intent);
		GoogleAnalytics.sendEvent(this, "podcasts_android");
		finish();
	}

	private ProgressDialog progressDialog;

	@Override
	protected void onDestroy()
	{
		// Clears the indicator background so the view no longer holds the animation drawable.
		if (indicatorImageView != null)
			indicatorImageView.setBackgroundDrawable(null);

		if (loaderHelper != null)
		{
			loaderHelper.dispose();
			loaderHelper = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Result is set before super.onBackPressed, which finishes the activity, so the caller
		// receives RESULT_BACK.
		setResult(ActivityResults.RESULT_BACK, null);
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Cancels pending image requests on every pause; onResume reactivates the cache.
		atlasCache.cancelAll();

		if (isFinishing())
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Every key event restarts the auto-close countdown before normal dispatch.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Splits items into radio stations and podcasts, keeping their order. With radioOnly only the
	 * stations are returned. Otherwise the stations come first and then, only if podcasts exist, a
	 * divider item with the localized title followed by the podcasts. Example: [A, P1, B], where
	 * P1 is a podcast, gives [A, B, divider, P1], or [A, B] when radioOnly is true. An empty input
	 * gives an empty list.
	 */
	public static ArrayList<MultistationItem> fillStationsAndPodcasts(Context context, List<MultistationItem> stations,
			boolean radioOnly)
	{
		ArrayList<MultistationItem> temp = new ArrayList<MultistationItem>();
		ArrayList<MultistationItem> podcasts = new ArrayList<MultistationItem>();

		ArrayList<MultistationItem> answer = new ArrayList<MultistationItem>();
		for (MultistationItem i : stations)
		{
			if (i.isPodcast())
				podcasts.add(i);
			else
				temp.add(i);
		}

		if (!radioOnly)
		{
			answer.addAll(temp);
			if (podcasts.size() > 0)
			{
				MultistationItem sep = new MultistationItem();
				sep.setText1(context.getString(R.string.multistation_list_item_divider_title));
				sep.setDivider(true);
				answer.add(sep);
				answer.addAll(podcasts);
			}
		}
		else
		{
			answer = temp;
		}

		return answer;
	}

}
