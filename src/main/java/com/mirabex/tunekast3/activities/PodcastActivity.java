/*
 * Shows a paged list of podcast entries, loaded either from a page URL or from a search query,
 * with an ad banner. loadPodcasts and searchPodcasts start an HTTP request tagged with a fresh id
 * from requestCounter. PodcastListItemProviderDataCallback drops any reply whose id is no longer
 * the newest; otherwise it posts one of three runnables, which store the page in lastLoadedPodcast
 * and feed PodcastListAdapter. While more pages exist the adapter reports one extra hidden row,
 * and binding that row loads and appends the next page. onSave backs up the state and the last
 * page, and onRestore reads them back so onCreate can redraw the list without a request.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PodcastActivity extends BaseAdActivity {
	/**
	 * Starting retry budget stored on each thumbnail view. Tracing internalLoadImage: 3 failures
	 * count it down 3→2→1→0, each followed by a retry, and the next failure stops, so an image
	 * gets 4 attempts in total.
	 */
	protected static final int MAX_TRIES_COUNT = 3;

	public static final String EXTRA_PODCAST_NAME = "EXTRA_PODCAST_NAME";
	public static final String EXTRA_PODCAST_DESCRIPTION = "EXTRA_PODCAST_DESCRIPTION";
	public static final String EXTRA_PODCAST_ADDITONAL_DESCRIPTION = "EXTRA_PODCAST_ADDITONAL_DESCRIPTION";
	/**
	 * Read by PodcastActivityState.fromBundle; a non-empty value makes onCreate open with that
	 * search instead of loading the page URL.
	 */
	public static final String EXTRA_PODCAST_SEARCH_TEXT = "EXTRA_PODCAST_SEARCH_TEXT";

	/**
	 * Milliseconds of typing pause before a search runs. Each text change restarts the timer, so
	 * the search fires only 1.5 s after the last keystroke.
	 */
	public static final long SEARCH_UPDATE_TEXT_DELAY = 1500;

	/**
	 * Serializable snapshot written by onSave and read back by onRestore. searchText also holds
	 * the last query sent, which searchPodcasts compares against to skip repeats.
	 */
	public static class PodcastActivityState implements Serializable {
		private String podcastName;
		private String podcastDescription;
		private String podcastAuthor;

		private boolean isVideo;

		private String title;
		private String url;
		private String searchText;

		/**
		 * Simple class name of the provider backed up alongside this state, so onRestore knows
		 * which type to restore. fromBundle defaults it to Podcast.
		 */
		private String dataProviderClassName;

		public PodcastActivityState() {
		}

		public String getPodcastName() {
			return podcastName;
		}

		public void setPodcastName(String podcastName) {
			this.podcastName = podcastName;
		}

		public String getPodcastDescription() {
			return podcastDescription;
		}

		public void setPodcastDescription(String podcastDescription) {
			this.podcastDescription = podcastDescription;
		}

		public String getPodcastAuthor() {
			return podcastAuthor;
		}

		public void setPodcastAuthor(String podcastAuthor) {
			this.podcastAuthor = podcastAuthor;
		}

		public boolean isVideo() {
			return isVideo;
		}

		public void setVideo(boolean isVideo) {
			this.isVideo = isVideo;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getSearchText() {
			return searchText;
		}

		public void setSearchText(String searchText) {
			this.searchText = searchText;
		}

		public String getDataProviderClassName() {
			return dataProviderClassName;
		}

		public void setDataProviderClassName(String dataProviderClassName) {
			this.dataProviderClassName = dataProviderClassName;
		}

		/**
		 * Fills the state from the launching intent's extras. Absent string keys give null, and an
		 * absent isVideo gives false.
		 */
		public void fromBundle(Bundle bundle) {
			url = bundle.getString("nxt_scrn_url");
			title = bundle.getString("nxt_scrn_title");
			isVideo = bundle.getBoolean("isVideo", false);
			searchText = bundle.getString(EXTRA_PODCAST_SEARCH_TEXT);
			dataProviderClassName = Podcast.class.getSimpleName();
		}

	}

	/**
	 * One row of the list. It supplies the row's image and text and, when tapped, fills the bundle
	 * and picks the activity to open, both depending on the video flag.
	 */
	public interface PodcastListItem {
		void setupBundle(ParserFactory parserFactory, Bundle bundle, boolean isVideo);

		Class getActivityClass(boolean isVideo);

		String listGetImageUrl();

		String listGetImageHeight();

		String listGetImageWidth();

		String listGetImageMd5();

		String listGetName();

		String listGetDescription();
	}

	/**
	 * One page of results plus paging data. listIsEol true means no further page;
	 * listGetNextListUrl is where the next page is fetched from.
	 */
	public interface PodcastListItemProvider {
		void listCopy(PodcastListItemProvider source);

		List<? extends PodcastListItem> listGetItems();

		boolean listIsEol();

		String listGetNextListUrl();

		String listPageName();

		AdRequestProperties listGetAdProperties();
	}

	@Inject
	private ParserFactory parserFactory;

	@InjectView(R.id.podcast_layout)
	private RelativeLayout podcastLayout;
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@Inject
	private DataManager dataManager;

	/**
	 * Thumbnail cache for the rows. It is cancelled in onPause and reactivated in onResume.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	@InjectView(R.id.podcast_search_edit)
	private EditText searchEdit;
	@InjectView(R.id.podcast_search_icon_layout)
	private View searchHintTextView;
	@InjectView(R.id.podcast_search_clear)
	private Button clearSearchButton;
	@InjectView(R.id.podcast_search_cancel)
	private Button cancelSearchButton;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.indicator_image_layout)
	private View indicatorImageLayout;

	@InjectView(R.id.podcast_listview)
	private ListView podcastListView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private RelativeLayout adMarvelContainer;

	/**
	 * Each load or search increments this and captures the value. Callbacks act only if their
	 * captured id still equals the current value. Example: search A gets id 4, then typing B gets
	 * id 5, so A's late reply, carrying 4, is ignored.
	 */
	private AtomicInteger requestCounter = new AtomicInteger();

	/**
	 * Guarded by synchronized on the activity because the runnables write it and onSave reads it.
	 * onRestore may fill it so that onCreate skips the network.
	 */
	private PodcastListItemProvider lastLoadedPodcast;

	private float cornerRadius;

	private Drawable imageBackgroundDrawable;
	private PodcastActivityState state;

	private PodcastListAdapter listAdapter;
	/**
	 * Pending debounce timer; it is replaced on every text change.
	 */
	private Timer searchUpdateTextTimer;

	private AdManager.AdBannerPlace bannerPlace;

	/**
	 * Handles the first page. When it holds exactly one item, that item is opened at once and this
	 * screen finishes, so a one-row list is never shown. Otherwise the ad banner starts, the list
	 * is replaced, and the page name is sent as the analytics screen name. onCreate also runs it
	 * directly with a restored page.
	 */
	private RunnableWithParams<PodcastListItemProvider> firstRequestRunnable = new RunnableWithParams<PodcastActivity.PodcastListItemProvider>() {
		@Override
		public void run() {
			synchronized (PodcastActivity.this) {
				lastLoadedPodcast = getParam();
			}
			if (getParam() != null && getParam().listGetItems() != null && getParam().listGetItems().size() == 1) {
				podcastsListItemClick(getParam().listGetItems().get(0));
				finish();
			} else {
				initializeAdBanner();
				startAdBannerTimer(0);
				listAdapter.updateList(true, getParam());
				GoogleAnalytics.sendScreenName(PodcastActivity.this, getParam().listPageName());
			}
		}
	};

	/**
	 * Used for search results and for the reload after cancelling a search. It replaces the list
	 * (true clears it) without the auto-open, banner or analytics steps.
	 */
	private RunnableWithParams<PodcastListItemProvider> nonFirstRequestRunnable = new RunnableWithParams<PodcastActivity.PodcastListItemProvider>() {
		@Override
		public void run() {
			synchronized (PodcastActivity.this) {
				lastLoadedPodcast = getParam();
			}
			listAdapter.updateList(true, getParam());
		}
	};

	/**
	 * Appends a next page with updateList(false), keeping existing rows. It relies on
	 * lastLoadedPodcast already holding a page: the loading row that triggers it only exists after
	 * updateList has run, which the other two runnables do only after setting that field. listCopy
	 * updates the stored provider in place instead of replacing it.
	 */
	private RunnableWithParams<PodcastListItemProvider> loadNextRequestRunnable = new RunnableWithParams<PodcastActivity.PodcastListItemProvider>() {
		@Override
		public void run() {
			synchronized (PodcastActivity.this) {
				lastLoadedPodcast.listCopy(getParam());
			}
			listAdapter.updateList(false, getParam());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_activity);

		// state must already be non-null here; only onLoad and onRestore assign it.
		titleTextView.setText(state.getTitle());

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(buttonArea, headerBackButton);

		// The radius and the white rounded background are computed once and shared by every row's
		// ListViewHolder.
		cornerRadius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
		imageBackgroundDrawable = ColorChanger.buildRoundedDrawable(this, cornerRadius, Color.WHITE, true, true, true, true);

		// A page restored by onRestore is shown without a request. Otherwise a non-empty search
		// text restores the search UI and reruns that query, and if there is none the page URL is
		// loaded.
		if (!TextUtils.isEmpty(state.getSearchText())) {
			if (lastLoadedPodcast != null) {
				firstRequestRunnable.setParam(lastLoadedPodcast);
				firstRequestRunnable.run();
			} else {
				showSearchButton(true);

				searchHintTextView.setVisibility(View.GONE);
				clearSearchButton.setVisibility(View.VISIBLE);

				searchEdit.setText(state.getSearchText());
				// Cleared first because searchPodcasts skips a query equal to the stored search
				// text; without this the restored query would never be sent.
				state.setSearchText("");
				searchPodcasts(searchEdit.getText().toString());
			}
		} else {
			if (lastLoadedPodcast != null) {
				firstRequestRunnable.setParam(lastLoadedPodcast);
				firstRequestRunnable.run();
			} else {
				loadPodcasts(state.getUrl(), firstRequestRunnable);
			}
		}

		// Attached after the setText above, so putting the restored query into the box does not
		// start the watcher's delayed search.
		setupEditorListeners();
		setupList();

		// getAdView returns null until this place exists.
		bannerPlace = adBannerRequestController.createPlace("podcast", "banner", this, getAdBannerContainer());
        adBannerRequestController.createBannerForPlace(bannerPlace);
	}

	private void setupEditorListeners() {
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The cancel button is shown only while the search box has focus.
				if (v == searchEdit) {
					if (hasFocus) showSearchButton(true);
					else showSearchButton(false);
				}

			}
		});
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEdit.requestFocus();
				showSearchButton(true);
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change, including clearing the box, restarts the debounce. An empty result
				// ends as a no-op, since searchPodcasts ignores empty text.
				startSearchTextChangedListener();
				if (s.length() > 0) {
					searchHintTextView.setVisibility(View.GONE);
					clearSearchButton.setVisibility(View.VISIBLE);
				} else {
					searchHintTextView.setVisibility(View.VISIBLE);
					clearSearchButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Runs the search at once. The debounce timer may still fire afterwards, but
					// by then the text equals the stored search text, so that run is skipped.
					searchPodcasts(view.getText().toString());

					// hide cancel button again
					showSearchButton(false);
					hideKeyboard();
					// Moving focus to the layout takes it off the search box, which also makes the
					// focus listener hide the cancel button.
					podcastLayout.requestFocus();

					consumed = true;
				}
				return consumed;
			}
		});

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.getText().clear();
				searchEdit.requestFocus();
			}
		});

		cancelSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the unfiltered page only if a search was actually sent. Clearing the
				// text afterwards fires the watcher with empty text, which searchPodcasts ignores.
				if (!TextUtils.isEmpty(state.getSearchText())) {
					state.setSearchText("");
					loadPodcasts(state.getUrl(), nonFirstRequestRunnable);
				}

				clearSearchButton.setVisibility(View.GONE);
				searchEdit.getText().clear();
				podcastLayout.requestFocus();
				hideKeyboard();
			}
		});

		// The layout is made focusable and its own neighbour in every direction so it can take and
		// hold focus away from the search box; requesting it here leaves the box unfocused at
		// start.
		podcastLayout.setFocusable(true);
		podcastLayout.setNextFocusDownId(podcastLayout.getId());
		podcastLayout.setNextFocusUpId(podcastLayout.getId());
		podcastLayout.setNextFocusLeftId(podcastLayout.getId());
		podcastLayout.setNextFocusRightId(podcastLayout.getId());
		podcastLayout.setFocusableInTouchMode(true);
		podcastLayout.requestFocus();
	}

	private void startSearchTextChangedListener() {
		cancelSearchTextChangedListener();
		searchUpdateTextTimer = new Timer("PodcastSearchTimer");
		searchUpdateTextTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so reading the EditText and starting
				// the search are posted to handlerWrapper, which the callback code also uses for
				// UI work.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						final String searchText = searchEdit.getText().toString();
						searchPodcasts(searchText);
					}
				});
			}
		}, SEARCH_UPDATE_TEXT_DELAY);
	}

	private void cancelSearchTextChangedListener() {
		if (searchUpdateTextTimer != null) {
			// Timer.cancel discards the scheduled task and ends the timer's thread, so a stale
			// search cannot fire.
			searchUpdateTextTimer.cancel();
			searchUpdateTextTimer = null;
		}
	}

	private void searchPodcasts(String searchQuery) {
		// Empty queries and a repeat of the last query are ignored. The stored text is updated
		// before the request, so repeat checks see it while the request is in flight. Example:
		// typing "jazz" and then pressing search sends one request. Results replace the list
		// through nonFirstRequestRunnable.
		if (!StringUtils.isEmpty(searchQuery) && !searchQuery.equals(state.getSearchText())) {
			state.setSearchText(searchQuery);
			showIndicator(indicatorImageView);
			indicatorImageLayout.setVisibility(View.VISIBLE);
			makeTransparentListOnMotorola(podcastListView);
			final int requestId = requestCounter.incrementAndGet();

			mirabexHttpUtils.serachPodcasts(
					dataManager.getStationProfile().getPodcastSearchUrl(),
					searchQuery,
					handlerWrapper,
					new PodcastListItemProviderDataCallback(requestId, nonFirstRequestRunnable)
			);
		}
	}

	private void showSearchButton(boolean show) {
		if (show) {
			// The cancel button is shown or hidden by width, WRAP_CONTENT or 0, instead of
			// visibility; width 0 keeps it in the layout but takes no space.
			ViewGroup.LayoutParams params = cancelSearchButton.getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			cancelSearchButton.setLayoutParams(params);
		} else {
			ViewGroup.LayoutParams params = cancelSearchButton.getLayoutParams();
			params.width = 0;
			cancelSearchButton.setLayoutParams(params);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		searchEdit.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		// Null until onCreate has created the banner place.
		if (bannerPlace != null) {
			return bannerPlace.getWrapper();
		}
		return null;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected void onPause() {
		// cancel all active calls to Atlas cache
		atlasCache.cancelAll();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		atlasCache.activate();
		// Rebinding every row calls loadImage again, so thumbnails whose loads onPause cancelled
		// are requested again.
		if (podcastListView.getAdapter() != null) {
			((ArrayAdapter) podcastListView.getAdapter()).notifyDataSetChanged();
		}

		autoCloseController.startTimer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key press resets the auto-close timer started in onResume.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch resets the auto-close timer the same way.
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onSave() {
		super.onSave();

		// The provider is read under the same lock the runnables use. Only Podcast and
		// PodcastSearchResult are backed up; for any other type the stored class name is left as
		// it was.
		PodcastListItemProvider provider = null;
		synchronized (this) {
			provider = lastLoadedPodcast;
		}
		if (provider instanceof Podcast) {
			storageDAO.backupData(Podcast.class, (Podcast) provider);
			state.setDataProviderClassName(Podcast.class.getSimpleName());
		} else if (provider instanceof PodcastSearchResult) {
			storageDAO.backupData(PodcastSearchResult.class, (PodcastSearchResult) provider);
			state.setDataProviderClassName(PodcastSearchResult.class.getSimpleName());
		}

		storageDAO.backupSerializableToPersistence(state);

	}

	/**
	 * Fresh start from the intent. lastLoadedPodcast stays null, so onCreate issues a request.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();

		state = new PodcastActivityState();
		state.fromBundle(getIntent().getExtras());
		listAdapter = new PodcastListAdapter();
	}

	/**
	 * The saved class name decides which type to restore. An unmatched name leaves
	 * lastLoadedPodcast null, and onCreate then loads from the network.
	 */
	@Override
	protected void onRestore() {
		super.onRestart();

		// Restore serialized data
		state = storageDAO.restoreSerialazableFromPersistence(PodcastActivityState.class);

		// We have dataProviderClassName at this point
		if (Podcast.class.getSimpleName().equalsIgnoreCase(state.getDataProviderClassName())) {
			lastLoadedPodcast = (PodcastListItemProvider) storageDAO.restoreData(Podcast.class);
		} else if (PodcastSearchResult.class.getSimpleName().equalsIgnoreCase(state.getDataProviderClassName())) {
			lastLoadedPodcast = (PodcastListItemProvider) storageDAO.restoreData(PodcastSearchResult.class);
		}

		listAdapter = new PodcastListAdapter();
	}

	/**
	 * Shared by the first load, the reload after cancel and next-page loads. onSuccess decides
	 * whether the result replaces or extends the list.
	 */
	private void loadPodcasts(String url, RunnableWithParams<PodcastListItemProvider> onSuccess) {
		showIndicator(indicatorImageView);
		indicatorImageLayout.setVisibility(View.VISIBLE);
		makeTransparentListOnMotorola(podcastListView);
		final int requestId = requestCounter.incrementAndGet();

		mirabexHttpUtils.getPodcast(
				url,
				handlerWrapper,
				new PodcastListItemProviderDataCallback(requestId, onSuccess)
		);
	}

	private void setupList() {
		podcastListView.setScrollingCacheEnabled(false);
		podcastListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		podcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PodcastListItem item = (PodcastListItem) parent.getItemAtPosition(position);
				podcastsListItemClick(item);
			}
		});
	}

	/**
	 * The video flag from the state picks both the bundle contents and the target activity. The
	 * intent is limited to this app's package.
	 */
	private void podcastsListItemClick(PodcastListItem podcastListItem) {
		if (podcastListItem != null) {
			Bundle bundle = new Bundle();
			podcastListItem.setupBundle(parserFactory, bundle, state.isVideo);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(this, podcastListItem.getActivityClass(state.isVideo));
			intent.setPackage(getPackageName());
			MirabexAppUtils.openActivity(this, podcastListItem.getActivityClass(state.isVideo), intent);
		}
	}

	/**
	 * Holds the loaded rows plus paging data. getCount adds one trailing hidden row while more
	 * pages exist, and binding that row fetches the next page.
	 */
	private class PodcastListAdapter extends ArrayAdapter<PodcastListItem> {
		private Random random = new Random(System.currentTimeMillis());

		private int imageWidth;

		private String nextListUrl;

		/**
		 * Starts true so an empty adapter reports zero rows until a page says more exist.
		 */
		private boolean isItemsListEnd = true;

		public PodcastListAdapter() {
			super(PodcastActivity.this, R.layout.podcast_show, new ArrayList<PodcastListItem>());
			imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);
		}

		/**
		 * Paging fields are taken from every page. A first request clears old rows;
		 * ArrayAdapter.addAll exists only from API 11, hence the loop for older versions.
		 */
		public void updateList(boolean isFirstRequest, PodcastListItemProvider listItemProvider) {
			isItemsListEnd = listItemProvider.listIsEol();
			nextListUrl = listItemProvider.listGetNextListUrl();
			if (isFirstRequest) clear();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				addAll(listItemProvider.listGetItems());
			} else {
				for (PodcastListItem item : listItemProvider.listGetItems()) {
					this.add(item);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Rows are recycled, so each binding tags the view with a new random token; a callback for
		 * an earlier binding sees a different token and is dropped. The retry budget is reset here
		 * too.
		 */
		private void loadImage(final PodcastListItem item, ImageView imageView, Integer width, Integer height) {
			final long randomNumber = random.nextLong();
			imageView.setTag(R.id.random_number, randomNumber);
			imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

			internalLoadImage(item, imageView, width, height, randomNumber);
		}

		private void internalLoadImage(final PodcastListItem item, final ImageView imageView, final Integer width, final Integer height, final long randomNumber) {
			atlasCache.loadOrGetDrawable(item.listGetImageUrl(), null, item.listGetImageMd5(), width, height, true, null, new AtlasCache.LoadDrawableCallback() {
				@Override
				public void loaded(Drawable bitmap, Object obj) {
					// Example: a view bound to item A gets token 7 and is then rebound to B with
					// token 9; A's image arriving with 7 ≠ 9 is ignored, and so are its retries.
					if (imageView.getTag(R.id.random_number) instanceof Long && ((Long) imageView.getTag(R.id.random_number)) == randomNumber) {
						if (bitmap != null) {
							imageView.setImageDrawable(bitmap);
						} else {
							LogFactory.get().i(PodcastActivity.class, "Bitmap is not loaded");

							boolean canRetry = true;

							// A missing budget is set to 0, allowing exactly one retry; the next
							// failure stops.
							if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
								LogFactory.get().w(PodcastActivity.class, "Left tries not found. Trying only once");
								imageView.setTag(R.id.left_tries, 0);
							} else {
								int leftTries = ((Integer) imageView.getTag(R.id.left_tries)).intValue();
								if (leftTries <= 0) {
									LogFactory.get().i(PodcastActivity.class, "Can't load image. Skipping.");
									canRetry = false;
								} else {
									imageView.setTag(R.id.left_tries, --leftTries);
									LogFactory.get().i(PodcastActivity.class, "Left " + leftTries + " tries. Retrying");
								}
							}

							if (canRetry) {
								// Retries after 500 ms with the same token, so a rebind in the
								// meantime cancels the retry chain.
								handlerWrapper.postDelayed(new Runnable() {
									@Override
									public void run() {
										internalLoadImage(item, imageView, width, height, randomNumber);
									}
								}, 500);
							}
						}
					}
				}
			}, handlerWrapper.getHandler());
		}

		@Override
		public int getCount() {
			// Example: 20 items with more pages gives 21; position 20 is the loading row.
			int n = super.getCount();
			if (!isItemsListEnd) n++;
			return n;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.podcast_show, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				uiManager.setDefaultFontForView(convertView);
				viewHolder = new ListViewHolder(convertView, cornerRadius, imageBackgroundDrawable);
				convertView.setTag(viewHolder);

				VerticalViewAdapter.disableDrawingCaches(convertView);
				uiCalculations.setup(R.id.podcasts_list_item, convertView);
				uiCalculations.setup(R.id.podcast_imageview, viewHolder.podcastImageView);
				uiCalculations.setup(R.id.podcast_title_textview, viewHolder.lineName);
				uiCalculations.setup(R.id.podcast_desc_textview, viewHolder.lineDescription);

			} else {
				viewHolder = (ListViewHolder) convertView.getTag();
			}

			// The loading row is hidden, and each binding of it starts a next-page request with a
			// new id. Only the newest of these requests appends its page; earlier ones are dropped
			// by the id check.
			if (position == getCount() - 1 && !isItemsListEnd) {
				convertView.setVisibility(View.GONE);
				loadPodcasts(nextListUrl, loadNextRequestRunnable);
			} else {
				convertView.setVisibility(View.VISIBLE);
				PodcastListItem item = getItem(position);

				// Cleared before the asynchronous load so a recycled row does not show the
				// previous item's image meanwhile.
				viewHolder.podcastImageView.setImageDrawable(null);
				loadImage(item, viewHolder.podcastImageView, imageWidth, null);

				viewHolder.lineName.setText(item.listGetName());
				viewHolder.lineDescription.setTextWithEllipsizing(item.listGetDescription());
			}

			return convertView;
		}
	}

	/**
	 * Finds a row's views once per inflated row and sets the rounded corners and shared background
	 * on its image.
	 */
	private static class ListViewHolder {
		public RoundedImageView podcastImageView;
		public TextView lineName;
		public AutoEllipsizedTextView lineDescription;

		public ListViewHolder(View convertView, float cornerRadius, Drawable backgroundDrawable) {
			podcastImageView = (RoundedImageView) convertView.findViewById(R.id.podcast_imageview);
			podcastImageView.setCornersEnabled(true, true, true, true);
			podcastImageView.setRadius(cornerRadius);
			podcastImageView.setBackgroundDrawable(backgroundDrawable);

			lineName = (TextView) convertView.findViewById(R.id.podcast_title_textview);
			lineDescription = (AutoEllipsizedTextView) convertView.findViewById(R.id.podcast_desc_textview);
		}
	}

	/**
	 * Carries the id of the request it belongs to. Timeout, error and success all act only if that
	 * id is still the newest, so a superseded request leaves the indicator and list to the newer
	 * one.
	 */
	private class PodcastListItemProviderDataCallback implements DataCallback<PodcastListItemProvider> {
		private int startRequestId;
		private RunnableWithParams<PodcastListItemProvider> onSuccess;

		public PodcastListItemProviderDataCallback(int startRequestId, RunnableWithParams<PodcastListItemProvider> onSuccess) {
			this.startRequestId = startRequestId;
			this.onSuccess = onSuccess;
		}

		@Override
		public void onTimeout(SocketTimeoutException e) {
			Log.e(PodcastActivity.class.getSimpleName(), "getPodcast - timeout exception, url:" + state.getUrl(), e);

			if (startRequestId == requestCounter.get()) {
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);

				CustomToast.showToast(PodcastActivity.this, R.string.connection_error);
			}
		}

		@Override
		public void onReady(PodcastListItemProvider data) {
			if (startRequestId == requestCounter.get()) {
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
				// The parameter is set on the shared runnable just before it is posted; the
				// runnable reads it back through getParam when it runs.
				onSuccess.setParam(data);

				// post to the UI thread in case we are still on a background thread
				handlerWrapper.post(onSuccess);
			}
		}

		@Override
		public void onError(Exception e) {
			Log.e(PodcastActivity.class.getSimpleName(), "getPodcast - error, url:" + state.getUrl(), e);

			if (startRequestId == requestCounter.get()) {
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
				CustomToast.showToast(PodcastActivity.this, R.string.connection_error);
			}
		}
	}

}
