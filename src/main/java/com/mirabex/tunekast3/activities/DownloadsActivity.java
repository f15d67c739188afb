/*
 * Shows the podcast episodes held by podcastDownloader as a list, with a delayed text search, an
 * edit mode for deleting entries and progress overlays that update as downloads advance.
 * filteredItems is the list the adapter reads from. applySearchFiler rebuilds it from
 * podcastDownloader.getDownloads(true) when the query changes or a downloader status callback
 * forces a refresh. CustomListAdapter binds rows through ListViewHolder, which sizes its views
 * once per inflated cell and reads the shared isEdit flag on every bind. Tapping a row outside
 * edit mode serialises its DownloadItem and opens EpisodeActivity. The downloader listeners
 * registered in setListeners are unregistered in onDestroy.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class DownloadsActivity extends BaseAdActivity {

	@InjectView(R.id.downloads_header_button_edit)
	private Button buttonEdit;

	@InjectView(R.id.header_back_button)
	private Button buttonBack;

	@InjectView(R.id.downloads_listview)
	private ListView listView;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	@InjectView(R.id.downloads_search_edit)
	private EditText editTextSearch;

	@InjectView(R.id.downloads_search_clear)
	private Button clearSearchButton;

	/**
	 * Bound to the same view id as buttonCancelSearch below, so both fields refer to one button;
	 * showSearchButton resizes it through this field and setListeners attaches its click handler
	 * through the other.
	 */
	@InjectView(R.id.downloads_search_cancel)
	private Button cancelSearchButton;

	@InjectView(R.id.downloads_ic_search)
	private ImageView imageViewSearch;

	@InjectView(R.id.downloads_search_icon_layout)
	private View searchHintTextView;

	@InjectView(R.id.downloads_search_cancel)
	private Button buttonCancelSearch;

	/**
	 * Delay in milliseconds between the last keystroke and the search; each keystroke restarts the
	 * wait.
	 */
	private static final long SEARCH_DELAY = 400;

	/**
	 * Number of retries allowed after a failed image load; the first attempt is not counted, so a
	 * row's image is requested at most four times.
	 */
	protected static final int MAX_TRIES_COUNT = 3;

	private AdManager.AdBannerPlace adPlace;

	private ArrayAdapter<DownloadItem> listAdapter;

	private float cornerRadius;

	private InputMethodManager inputMethodManager;

	private Drawable imageBackgroundDrawable;

	/**
	 * Read by ListViewHolder.setup on every bind, so a change only reaches visible rows after the
	 * adapter is notified, which setEdit does.
	 */
	private boolean isEdit;

	private Timer searchTimer;

	/**
	 * Last filter passed to applySearchFiler; compared ignoring case to skip rebuilding the list
	 * when the query has not really changed.
	 */
	private String currentFilter = "";

	/**
	 * The same list object is handed to CustomListAdapter, so applySearchFiler changes the
	 * adapter's data in place by clearing and refilling it. Created in initializeListView, which
	 * must run before any filtering.
	 */
	private List<DownloadItem> filteredItems;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	private String currentId;

	@Inject
	private ParserFactory parserFactory;

	/**
	 * Each status callback except onReady forces a rebuild with the current filter, so added,
	 * finished or canceled items appear or vanish even when the query is unchanged.
	 */
	private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {

		@Override
		public void onItemError(DownloadItem item, Object message) {
			LogFactory.get().i(
					DownloadsActivity.class,
					"Fail to load episode = " + item + ", error : "
							+ (message == null ? "<null>" : message.toString()));

		}

		@Override
		public void onItemComplete(DownloadItem item) {
			currentId = item.getId();
			LogFactory.get().i(
					DownloadsActivity.class,
					"Episode downloaded! " + item);
			// force is true because the filter text is the same as before; without it
			// applySearchFiler would see no change and keep the old list.
			applySearchFiler(currentFilter, true);
			listAdapter.notifyDataSetChanged();

		}

		@Override
		public void onItemCanceled(DownloadItem item) {
			currentId = item.getId();
			LogFactory.get().i(
					DownloadsActivity.class,
					"Episode canceled! " + item);
			applySearchFiler(currentFilter, true);
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemAdded(DownloadItem item) {
			currentId = item.getId();
			LogFactory.get().i(
					DownloadsActivity.class,
					"New Episode added! " + item);
			applySearchFiler(currentFilter, true);
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onReady() {

		}
	};

	private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {

		@Override
		public void onUpdated(DownloadItem item, int count) {
		}

		// Walks only the rows currently attached to the list, not the whole data set. Each holder
		// looks up its own item's status by id, so the item passed to this callback is not used.
		@Override
		public void onProgress(DownloadItem item, float currentProgress) {
			for (int i = 0; i < listView.getChildCount(); i++) {
				Object tag = listView.getChildAt(i).getTag();
				// Rows without a ListViewHolder tag are skipped.
				if (tag != null && tag instanceof ListViewHolder) {
					((ListViewHolder) tag).setProgress();
				}
			}
		}
	};

	/**
	 * Caches a row's child views and sizes them once when the cell is inflated; setup then rebinds
	 * it to a different DownloadItem each time the cell is reused.
	 */
	private class ListViewHolder {

		public TextView lineName;

		public AutoEllipsizedTextView lineDescription;

		public RoundedImageView podcastImageView;

		public View arrowView;

		public View downloadsDeleteArea;

		public RelativeLayout overlay;

		public TextView downloadProgressText;

		public SeekBar downloadProgressBar;
		/**
		 * Id of the bound item, used by setProgress to query podcastDownloader; replaced on each
		 * setup.
		 */
		public String id;

		/**
		 * Width reserved on the right of the overlay in edit mode: the arrow frame's measured
		 * width plus two default paddings.
		 */
		private int arrowLayoutWidth;

		public TextView lineEpisodeName;

		/**
		 * Every size is derived from scaled dimensions, and the order matters: heights are
		 * computed first, then the arrow frame is measured, because its width feeds the progress
		 * bar margin and arrowLayoutWidth.
		 */
		public ListViewHolder(View view, View.OnClickListener deleteListener) {
			this.podcastImageView = (RoundedImageView) view
					.findViewById(R.id.podcast_imageview);
			this.lineName = (TextView) view
					.findViewById(R.id.downloads_title_textview);
			this.lineDescription = (AutoEllipsizedTextView) view
					.findViewById(R.id.downlads_desc_textview);
			this.lineEpisodeName = (TextView) view
					.findViewById(R.id.downloads_episode_title_textview);
			downloadsDeleteArea = view
					.findViewById(R.id.download_accept_delete_area);
			arrowView = view.findViewById(R.id.podcast_arrow_frame_layout);

			podcastImageView.setCornersEnabled(true, true, true, true);
			podcastImageView.setRadius(cornerRadius);
			podcastImageView.setBackgroundDrawable(imageBackgroundDrawable);

			downloadsDeleteArea.setOnClickListener(deleteListener);

			overlay = (RelativeLayout) view
					.findViewById(R.id.podcast_overlay);
			downloadProgressText = (TextView) view
					.findViewById(R.id.podcast_download_text);
			downloadProgressBar = (SeekBar) view
					.findViewById(R.id.podcast_download_progress);

			final View downloadTextLayout = view
					.findViewById(R.id.podcast_download_text_layout);
			final View imageLayout = view
					.findViewById(R.id.podcast_image_frame_layout);
			final View arrowFrameLayout = view
					.findViewById(R.id.podcast_arrow_frame_layout);
			final View downloadsTextLayout = view
					.findViewById(R.id.podcast_downloads_text_layout);

			final int listItemHeight = (int) uiCalculations.scaledHeightDimen(
					R.dimen.n_downloads_list_item_height);
			final int downloadsProgressHeight = (int) uiCalculations
					.scaledHeightDimen(R.dimen.n_downloads_progress_height);
			final int downloadsProgressMargin = (int) uiCalculations
					.scaledHeightDimen(R.dimen.n_downloads_progress_margin);
			// Image height leaves room for the progress bar and a margin above and below it. With
			// an item height of 100, a progress height of 6 and a margin of 8, this gives 100 - 16
			// - 6 = 78.
			final int cellImageHeight = listItemHeight - downloadsProgressMargin
					* 2 - downloadsProgressHeight;
			final int cellImageWidth = (int) uiCalculations.scaledWidthDimen(
					R.dimen.n_podcasts_list_item_image_size);
			final int listItemPadding = uiCalculations
					.dimenInPixels(R.dimen.default_margin);

			// A measure spec of 0 is UNSPECIFIED, so these report the natural text heights needed
			// below. titleTextView here is the activity's header title, not a view inside the row.
			titleTextView.measure(0, 0);
			lineEpisodeName.measure(0, 0);

			// Division binds tighter than subtraction, so only half of the title height is taken
			// off. With an image width of 70, an episode line of 20 and a title of 30, the result
			// is 70 - 20 - 15 = 35.
			final int descriptionHeight = 
					cellImageWidth - lineEpisodeName.getMeasuredHeight() -
					titleTextView.getMeasuredHeight() / 2;

			/*
			 * Anchor parameters
			 */
			view.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, listItemHeight));

			/*
			 * Items height
			 */
			UiCalculations.forRelativeLayoutSet(arrowFrameLayout,
					listItemHeight, CalculationTypes.Height);
			UiCalculations.forRelativeLayoutSet(
					overlay, listItemHeight,
					CalculationTypes.Height);

			// Measured at its natural size after its height is set, so imageBorderWidth can be
			// reused for margins below.
			arrowFrameLayout.measure(0, 0);
			final int imageBorderWidth = arrowFrameLayout
					.getMeasuredWidth();

			/*
			 * Item top to progress bar
			 */
			final int margin = (listItemHeight - cellImageWidth
					- downloadsProgressHeight) / 2 - listItemPadding;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downloadTextLayout
					.getLayoutParams();
			params.height = cellImageWidth;
			params.topMargin = margin;
			downloadTextLayout.setLayoutParams(params);

			/*
			 * Image and description size
			 */
			params = (RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
			params.height = cellImageHeight;
			// Centres the shorter image frame within the span of the text block. With margin 4,
			// width 70 and image height 78 this is (8 + 70 - 78) / 2 = 0. These params are changed
			// in place on the view's existing LayoutParams object.
			params.topMargin = (margin * 2 + cellImageWidth - cellImageHeight) / 2;

			params = (RelativeLayout.LayoutParams) downloadProgressBar.getLayoutParams();
			params.height = downloadsProgressHeight;
			params.bottomMargin = downloadsProgressMargin;
			// Starts the bar just right of the image and stops it before the arrow frame, so it
			// spans the text column.
			params.leftMargin = cellImageWidth + listItemPadding / 2;
			params.rightMargin = imageBorderWidth
					+ uiCalculations
							.dimenInPixels(R.dimen.default_small_padding);
			downloadProgressBar.setLayoutParams(params);

			/*
			 * Arrow Layout
			 */
			arrowLayoutWidth = imageBorderWidth
					+ uiCalculations.dimenInPixels(R.dimen.default_padding) * 2;

			/*
			 * Setup of downloads text layout
			 */
			params = (RelativeLayout.LayoutParams) downloadsTextLayout
					.getLayoutParams();
			// Pulls the text layout down by half the bar height so it sits against the progress
			// bar.
			params.bottomMargin = downloadsProgressMargin
					- downloadsProgressHeight / 2;
			params.width = cellImageWidth + listItemPadding / 2;
			downloadsTextLayout.setLayoutParams(params);

			/*
			 * Setup of images
			 */
			params = (RelativeLayout.LayoutParams) podcastImageView.getLayoutParams();
			params.height = params.width = cellImageWidth;
			podcastImageView.setLayoutParams(params);
			
			params = (RelativeLayout.LayoutParams) lineDescription.getLayoutParams();
			params.height = descriptionHeight;
			lineDescription.setLayoutParams(params);
		}

		/**
		 * Shows the overlay, then chooses from the downloader's status for this id. State 1 shows
		 * the reported percentage, truncated to an int. State 4 hides the overlay. Any other state
		 * shows 0%.
		 */
		public void setProgress() {
			overlay.setVisibility(View.VISIBLE);
			PodcastDownloader.DownloadStatus status = podcastDownloader.getItemStatus(id);
			if (status.state == 1) {
				downloadProgressText.setText((int) status.progress + "%");
				downloadProgressBar.setProgress((int) status.progress);
			} else if (status.state == 4) {
				overlay.setVisibility(View.GONE);
			} else {
				downloadProgressText.setText("0%");
				downloadProgressBar.setProgress(0);
			}
		}

		/**
		 * Called for every bind, including reused cells, so every view it touches is reset on each
		 * call rather than left from the previous item.
		 */
		public void setup(DownloadItem item, int imageWidth) {
			this.id = item.getId();
			// Clears the old picture before the asynchronous load, so a reused cell does not
			// briefly show the previous item's image.
			podcastImageView.setImageDrawable(null);
			loadImage(item, podcastImageView, imageWidth, null);
			lineName.setText(item.getPodcastName());
			lineDescription.setTextWithEllipsizing(item
					.getPodcastDescription());
			lineEpisodeName.setText(item.getEpisode().getEpisodeTitle());

			// The delete area carries its item as a tag, which removeItemListener reads back to
			// know what to delete.
			downloadsDeleteArea.setTag(R.id.tag_downloads_item, item);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downloadsDeleteArea
					.getLayoutParams();
			RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
			if (isEdit) {
				overlayParams.rightMargin = arrowLayoutWidth;
				// In edit mode a negative margin of half its width shifts the delete area partly
				// past the row's left edge, and the overlay stops short of the arrow area.
				params.leftMargin = params.width / -2;
				downloadsDeleteArea.setVisibility(View.VISIBLE);
				buttonEdit.setText(R.string.string_done);
				arrowView.setVisibility(View.INVISIBLE);
			} else {
				overlayParams.rightMargin = 0;
				params.leftMargin = getResources().getDimensionPixelSize(
						R.dimen.default_margin);
				downloadsDeleteArea.setVisibility(View.GONE);
				buttonEdit.setText(R.string.string_edit);
				arrowView.setVisibility(View.VISIBLE);
			}
			downloadsDeleteArea.setLayoutParams(params);
			overlay.setLayoutParams(overlayParams);

			// Finished downloads never show the overlay; other items get the overlay filled in
			// from the current downloader status.
			if (item.isDownloadComplete()) {
				overlay.setVisibility(View.GONE);
			} else {
				setProgress();
			}

		}

	}

	/**
	 * The ad place must be created before initializeAdBanner, because getAdView returns null while
	 * adPlace is unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_activity);
		isEdit = false;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initializeUi();

		adPlace = adBannerRequestController.createPlace("downloads", "banner",
				this, adBannerContainer);
		adBannerRequestController.createBannerForPlace(adPlace);
		this.initializeAdBanner();
	}

	/**
	 * cornerRadius and imageBackgroundDrawable are set before initializeListView, because
	 * ListViewHolder reads them when rows are first built.
	 */
	private void initializeUi() {
		cornerRadius = uiCalculations
				.dimen(R.dimen.n_vertical_cell_image_radius);
		imageBackgroundDrawable = ColorChanger.buildRoundedDrawable(this,
				cornerRadius, Color.WHITE, true, true, true, true);

		showIndicator(indicatorImageView);

		Intent intent = getIntent();
		String headerTitle = intent.getStringExtra("nxt_scrn_title");
		// Falls back to the default title when the launching intent carries no title or an empty
		// one.
		if (TextUtils.isEmpty(headerTitle)) {
			headerTitle = getString(R.string.downloads_title);
		}
		titleTextView.setText(headerTitle);

		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initializeListView();

		hideIndicator(indicatorImageView);
		setListeners();
		// force is needed because currentFilter already equals "", and without it the empty query
		// would not trigger a rebuild.
		applySearchFiler("", true);

	}

	private void setListeners() {
		buttonEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setEdit(!isEdit);
			}
		});
		buttonCancelSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The pending timer is cancelled first so it cannot apply the old text after the
				// search is reset. The reset runs through handlerWrapper.post, after this click
				// handler returns.
				cancelSearchTimer();
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						applySearchFiler("", false);
						showSearchButton(false);
						clearSearchButton.setVisibility(View.GONE);
						// Clearing the text fires the TextWatcher, which starts a new timer. That
						// timer then applies an empty filter, which changes nothing because
						// currentFilter is already "".
						editTextSearch.getText().clear();
						listView.requestFocus();
						hideKeyboard();
					}
				});
			}
		});
		editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == editTextSearch) {
					if (hasFocus) {
						showSearchButton(true);
					} else {
						showSearchButton(false);
					}
				}

			}
		});

		editTextSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editTextSearch.requestFocus();
				showSearchButton(true);
			}
		});

		editTextSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence chars, int arg1, int arg2,
					int arg3) {
				// Each change restarts the timer, so the filter runs only after typing has paused
				// for SEARCH_DELAY.
				startSearchTimer();
				if (chars.length() > 0) {
					searchHintTextView.setVisibility(View.GONE);
					clearSearchButton.setVisibility(View.VISIBLE);
				} else {
					searchHintTextView.setVisibility(View.VISIBLE);
					clearSearchButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search key applies the filter at once. When the delayed timer later fires
				// with the same text, applySearchFiler sees the query as unchanged and does
				// nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query = v.getText().toString();
					applySearchFiler(query, false);
					showSearchButton(false);
					hideKeyboard();
					listView.requestFocus();
					return true;
				} else {
					return false;
				}
			}
		});

		// Clearing the text goes through the TextWatcher, which restarts the timer and switches
		// the hint and clear button back.
		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editTextSearch.getText().clear();
				editTextSearch.requestFocus();
			}
		});

		listView.setFocusable(true);
		// Pointing every focus direction at the list itself keeps key navigation on the list. The
		// requestFocus call below gives the list focus when the screen opens.
		listView.setNextFocusDownId(listView.getId());
		listView.setNextFocusUpId(listView.getId());
		listView.setNextFocusLeftId(listView.getId());
		listView.setNextFocusRightId(listView.getId());
		listView.setFocusableInTouchMode(true);
		listView.requestFocus();

		podcastDownloader.registerStatusListener(statusListener);
		podcastDownloader.registerProgressListeer(progressListener);
	}

	/**
	 * Hides the cancel button by setting its width to 0 and shows it again with WRAP_CONTENT.
	 */
	private void showSearchButton(boolean show) {
		if (show) {
			ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			cancelSearchButton.setLayoutParams(layoutParams);
		} else {
			ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
			layoutParams.width = 0;
			cancelSearchButton.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode, Back first leaves edit mode; a second press finishes the activity.
		if (isEdit) {
			setEdit(false);
		} else {
			super.onBackPressed();
		}
	}

	private void hideKeyboard() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		if (adPlace != null) {
			return adPlace.getWrapper();
		}
		return null;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Ad properties are read from a JSON value stored in preferences under a fixed key and
		// cast to AdRequestProperties.
		return (AdRequestProperties) JSONSharedPreferencesStorage
				.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
						AdRequestProperties.class, preferences);
	}

	private void cancelSearchTimer() {
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
		}

	}

	/**
	 * java.util.Timer runs its task on a background thread, so the filter is posted through
	 * handlerWrapper instead of reading the EditText and updating the adapter from that thread.
	 */
	private void startSearchTimer() {
		cancelSearchTimer();
		searchTimer = new Timer();
		searchTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						String filter = editTextSearch.getText()
								.toString();
						applySearchFiler(filter, false);
					}
				});
			}

		}, SEARCH_DELAY);
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise it relabels the edit button and notifies
	 * the adapter, so each visible row rebinds and picks up the new isEdit value.
	 */
	private void setEdit(boolean newValue) {
		if (newValue != isEdit) {
			isEdit = newValue;
			if (isEdit) {
				buttonEdit.setText(R.string.string_done);
			} else {
				buttonEdit.setText(R.string.string_edit);
			}
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Synchronized on the activity, so the calls from timer posts, listener callbacks and UI
	 * handlers cannot rebuild filteredItems at the same time.
	 */
	private synchronized void applySearchFiler(String filter, boolean force) {
		boolean needRefilter = false;
		boolean filterAll = false;
		// An empty filter shows all downloads and rebuilds only if forced or if a filter was
		// previously active. For example, going from "jazz" to "" rebuilds, but going from "" to
		// "" without force does not. A non-empty filter rebuilds when forced or when it differs
		// ignoring case, so "Jazz" after "jazz" is skipped.
		if (TextUtils.isEmpty(filter)) {
			if (force || !TextUtils.isEmpty(currentFilter)) {
				needRefilter = true;
			}
			filterAll = true;
		} else if (force || !filter.equalsIgnoreCase(currentFilter)) {
			needRefilter = true;
		}
		currentFilter = filter;
		if (needRefilter) {
			filteredItems.clear();
			List<DownloadItem> downloads = new ArrayList<DownloadItem>(
					podcastDownloader.getDownloads(true));
			if (filterAll) {
				filteredItems.addAll(downloads);
			} else {
				// LITERAL makes the query plain text, so typing "a+b" matches that exact text, not
				// a regular expression. CASE_INSENSITIVE lets "JAZZ" match "jazz".
				Pattern pattern = Pattern.compile(filter,
						Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
				// Fields are tried in order: episode title, episode description, podcast name,
				// podcast description. The first match adds the item and continue moves on, so no
				// item is added twice.
				for (DownloadItem item : downloads) {
					if (!TextUtils.isEmpty(item.getEpisode()
							.getEpisodeTitle())) {
						if (pattern.matcher(
								item.getEpisode().getEpisodeTitle()).find()) {
							filteredItems.add(item);
							continue;
						}
					}
					if (!TextUtils.isEmpty(item.getEpisode()
							.getEpisodeDescription())) {
						if (pattern.matcher(
								item.getEpisode().getEpisodeDescription())
								.find()) {
							filteredItems.add(item);
							continue;
						}
					}
					if (!TextUtils.isEmpty(item.getPodcastName())) {
						if (pattern.matcher(item.getPodcastName()).find()) {
							filteredItems.add(item);
							continue;
						}
					}
					if (!TextUtils.isEmpty(item.getPodcastDescription())) {
						if (pattern.matcher(item.getPodcastDescription())
								.find()) {
							filteredItems.add(item);
							continue;
						}
					}
				}
			}
			listAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// atlasCache is activated here and paired with cancelAll in onPause, so image loads are
		// stopped while the screen is not in front.
		autoCloseController.startTimer();
		atlasCache.activate();
		// Every return to the screen leaves edit mode.
		setEdit(false);
		String query = editTextSearch.getText()
				.toString();
		if (!TextUtils.isEmpty(query)) {
			// Resetting currentFilter makes the existing query count as new, so the list is
			// filtered again against the current downloads.
			currentFilter = "";
			applySearchFiler(query, false);
		}
		if (listView.getAdapter() != null) {
			((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		atlasCache.cancelAll();
	}

	@Override
	protected void onDestroy() {
		// These remove the two listeners registered in setListeners, before the activity is torn
		// down.
		podcastDownloader.unregisterStatusListener(statusListener);
		podcastDownloader.unregisterProgressListener(progressListener);
		super.onDestroy();
	}

	private void initializeListView() {
		filteredItems = new ArrayList<DownloadItem>();
		// Starts with all downloads so the list has content before the first applySearchFiler
		// call.
		filteredItems.addAll(podcastDownloader.getDownloads(true));
		listAdapter = new CustomListAdapter(this, R.layout.podcast_show, 0,
				filteredItems);

		// Disables the scrolling cache; each row is already created through
		// VerticalViewAdapter.disableDrawingCaches.
		listView.setScrollingCacheEnabled(false);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// Taps are ignored in edit mode and for positions outside the filtered list.
				if (!isEdit && index >= 0 && index < filteredItems.size() ) {
					DownloadItem pendingItem = null;
					pendingItem = filteredItems.get(index);

					if (pendingItem != null
							&& pendingItem.getEpisode() != null) {
						Intent intent = new Intent();
						intent.setClass(DownloadsActivity.this,
								EpisodeActivity.class);
						intent.setPackage(getPackageName());
						intent.putExtra("EXTRA_USE_DOWNLOADS",
								true);
						// The item is passed as its serialized string from DownloadItemParser,
						// under the key "DownloadItem" (the class's simple name), together with a
						// flag telling EpisodeActivity to use downloads.
						String serialized = ((DownloadItemParser) parserFactory
								.getParser(DownloadItem.class)).serialize(
								pendingItem, null).toString();
						intent.putExtra(DownloadItem.class.getSimpleName(),
								serialized);
						MirabexAppUtils.openActivity(DownloadsActivity.this,
								EpisodeActivity.class, intent);
					} else {
						CustomToast
								.showToast(
										DownloadsActivity.this,
										getString(R.string.downloads_episode_was_removed));
					}
				}
			}
		});

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key or touch input restarts the auto-close timer before the event is handled
		// normally.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Linear search by id. Returns -1 for a null id or when no entry matches.
	 */
	public int getItemIndexById(List<DownloadItem> list, String id) {
		if (id != null) {
			for (int i = 0; i < list.size(); i++) {
				if (id.equals(list.get(i).getId())) {
					return i;
				}
			}
		}
		return -1;
	}

	private class CustomListAdapter extends ArrayAdapter<DownloadItem> {

		/**
		 * Shared by all rows. It reads the item from the delete area's tag and removes the item
		 * only after the user confirms the dialog.
		 */
		private View.OnClickListener removeItemListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getTag(R.id.tag_downloads_item) != null
						&& view.getTag(R.id.tag_downloads_item) instanceof DownloadItem) {
					final DownloadItem itemForRemove = (DownloadItem) view
							.getTag(R.id.tag_downloads_item);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DownloadsActivity.this);
					builder.setTitle(R.string.downloads_activity_remove_title);
					builder.setMessage(String.format(
							getString(R.string.downloads_activity_remove_message),
									itemForRemove.getEpisode()
											.getEpisodeTitle()));
					builder.setPositiveButton(R.string.yes_button_small,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeItem(itemForRemove);
								}
							});
					builder.setNegativeButton(R.string.no_button_small,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		};

		/**
		 * Playback is stopped only if the audio service reports context 1 and one of states 1, 2
		 * or 3, and the item id equals the current episode's audio URL ignoring case. Only that
		 * check happens before removal.
		 */
		private void removeItem(DownloadItem item) {
			// stop the episode if it is the one currently playing, paused or buffering
			if (audioServiceController.getRawAudioServiceContext() == 1) {
				final int mRawCurrentState = audioServiceController
						.getRawAudioServiceState();
				if (mRawCurrentState == 1
						|| mRawCurrentState == 3
						|| mRawCurrentState == 2) {
					String episodeId = audioServiceController
							.getMediaServiceFacade().getEpisodeAudioUrl();
					if (item.getId().equalsIgnoreCase(episodeId)) {
						audioServiceController.stopEpisode();
					}
				}
			}
			// A failed removal is only logged. The list is still rebuilt, so it shows whatever the
			// downloader now holds.
			if (!podcastDownloader.removeItem(item.getId())) {
				LogFactory.get().e(
						DownloadsActivity.class,
						"Fail to remove item with id : "
								+ item.getId());
			}
			applySearchFiler(currentFilter, true);
			listAdapter.notifyDataSetChanged();
		}

		public CustomListAdapter(Context context, int resource,
				int textViewResourceId, List<DownloadItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View cell, ViewGroup parent) {

			ListViewHolder holder = null;

			// A holder is created only when a new cell is inflated, so the layout sizing in its
			// constructor runs once per cell. Reused cells only go through setup.
			if (null == cell) {
				cell = getLayoutInflater()
						.inflate(R.layout.podcast_downloads_item, null);
				uiManager.setDefaultFontForView(cell);
				VerticalViewAdapter.disableDrawingCaches(cell);
				holder = new ListViewHolder(cell, removeItemListener);
				cell.setTag(holder);
			} else {
				holder = (ListViewHolder) cell.getTag();
			}

			DownloadItem item = filteredItems.get(position);
			int imageWidth = (int) uiCalculations
					.dimen(R.dimen.podcast_image_width);
			holder.setup(item, imageWidth);

			return cell;
		}
	}

	/**
	 * Seeded with the current time. Provides the per-bind tokens used by loadImage.
	 */
	private Random random = new Random(System.currentTimeMillis());

	/**
	 * Each call stores a new random token on the view and resets its retry budget. Binding a
	 * reused cell replaces the token, so callbacks from earlier loads for that view are ignored.
	 */
	private void loadImage(final DownloadItem item, final ImageView imageView,
			final Integer targetWidth, final Integer targetHeight) {
		long random = this.random.nextLong();

		imageView.setTag(R.id.random_number, random);
		imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

		internalLoadImage(item, imageView, targetWidth, targetHeight, random);
	}

	private void internalLoadImage(final DownloadItem item,
			final ImageView imageView, final Integer targetWidth,
			final Integer targetHeight, final long random) {

		atlasCache.loadOrGetDrawable(item.getPodcastImgUrl(), null,
				item.getPodcastImgMd5(), targetWidth, targetHeight, true, null,
				new AtlasCache.LoadDrawableCallback() {

					@Override
					public void loaded(Drawable bitmap, Object bitmapTag) {
						// The result is applied only if the view still carries this load's token,
						// so a recycled row never gets another item's image.
						if (imageView.getTag(R.id.random_number) instanceof Long
								&& ((Long) imageView
										.getTag(R.id.random_number)).longValue() == random) {
							if (bitmap != null) {
								imageView.setImageDrawable(bitmap);
							} else {
								LogFactory
										.get()
										.i(PlaylistActivity.class,
												"Bitmap is not loaded");
								boolean needRetry = true;
								// Without a stored tries count, the counter is set to 0 and the
								// load is retried once.
								if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
									LogFactory
											.get()
											.w(PlaylistActivity.class,
													"Left tries not found. Trying only once");
									imageView.setTag(R.id.left_tries, 0);
								} else {
									int leftTries = (Integer) imageView
											.getTag(R.id.left_tries);
									// The counter counts down from MAX_TRIES_COUNT (3 to 2 to 1 to
									// 0), with each step followed by a retry. When a failure finds
									// it already at 0, loading stops, giving at most four attempts
									// in total.
									if (leftTries <= 0) {
										LogFactory
												.get()
												.i(PlaylistActivity.class,
														"Can't load image. Skipping.");
										needRetry = false;
									} else {
										leftTries--;
										imageView.setTag(R.id.left_tries,
												leftTries);
										LogFactory
												.get()
												.i(PlaylistActivity.class,
														"Left " + leftTries
																+ " tries. Retrying");
									}
								}
								if (needRetry) {
									// Retries wait 500 ms and reuse the same token, so a retry is
									// also dropped if the view has been rebound in the meantime.
									handlerWrapper.postDelayed(new Runnable() {
										@Override
										public void run() {
											internalLoadImage(item, imageView,
													targetWidth, targetHeight,
													random);
										}

									}, 500);
								}
							}
						}
					}
				}, handlerWrapper.getHandler());
	}
}
