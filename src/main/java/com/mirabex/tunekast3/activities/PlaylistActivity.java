/*
 * Shows a playlist fetched over HTTP as an endlessly scrolling list of rows, each with two covers
 * and three text lines per cover, and opens the song info screen when a cover is tapped. onCreate
 * takes the URL, title and station name from the intent, or from the playlist that onRestore
 * restored, then starts the fetch. The result is stamped with those values so that onSave backs
 * them up. The adapter adds an invisible last row that fetches the next page and merges it into
 * the same playlist. Cover loads carry a per-bind token so that stale results are dropped, and
 * they are retried a bounded number of times.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PlaylistActivity extends BaseAdActivity {
	/**
	 * Intent extra key for the playlist URL, also used when opening the song info screen.
	 */
	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	
	/**
	 * Retries allowed after a cover load returns no drawable, which gives at most four loads per
	 * bind.
	 */
	protected static final int MAX_TRIES_COUNT = 3;
	@InjectView(R.id.playlist_header_title_textview)
	private TextView titleTextView;
	@InjectView(R.id.playlist_header_title_textview2)
	private TextView titleTextView2;
	@InjectView(R.id.playlist_layout)
	private ViewGroup playlistLayout;
	@InjectView(R.id.playlist_listview)
	private ListView playListView;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.header_back_button_area)
	private View buttonArea;
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;
	/**
	 * Created in onCreate; getAdView returns null until then.
	 */
	private AdManager.AdBannerPlace bannerPlace;
	private boolean playListItemSizeCalculated = false;
	/**
	 * Set by onRestore on recreation and by the first fetch. The adapter and later page fetches
	 * read and change this same object.
	 */
	private Playlist playlist;
	private String url;
	private String title;
	private String stationName;
	private ArrayAdapter<PlaylistCell> listAdapter;

	/**
	 * Cover width and height, computed once from the screen width when the first real row is
	 * bound; -1 until then.
	 */
	private int playListItemWidth = -1;
	private int playListItemHeight = -1;
	/**
	 * Source of the per-bind tokens stored on image views; incrementAndGet gives each bind a
	 * distinct value.
	 */
	private AtomicInteger requestCounter = new AtomicInteger();
	/**
	 * Stops a second next-page fetch from starting while one is in flight, since the sentinel row
	 * can be bound several times.
	 */
	private boolean nextPlaylistLoading = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// nothing was saved to restore from, so close the screen
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(Playlist.class)) {
			// Returning right after finish skips setContentView and the rest of setup, which would
			// otherwise read a playlist that was never restored.
			finish();
			return;
		}

		setContentView(R.layout.playlist_layout);

		// A fresh launch reads the intent extras. A recreation reads the playlist that onRestore
		// filled, which onReady had stamped with these same values.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra(NXT_SCRN_URL);
			title = getIntent().getStringExtra("nxt_scrn_title");
			stationName = getIntent().getStringExtra("station_name");
		} else { // restored state
			url = playlist.getUrl();
			stationName = playlist.getStationName();
			title = playlist.getTitle();
		}
		titleTextView.setText(title);
		titleTextView2.setText(getString(R.string.playlist_on_title, stationName));

		showIndicator(indicatorImageView);

		makeTransparentListOnMotorola(playListView);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(buttonArea, headerBackButton);

		// Starts the asynchronous fetch; the list adapter is created only when the fetch succeeds.
		initializePlaylist();

		// Until the playlist arrives, banner properties fall back to the base class's values.
		bannerPlace = adBannerRequestController.createPlace("playlist", "banner", this, getAdBannerContainer());
		adBannerRequestController.createBannerForPlace(bannerPlace);
		initializeAdBanner();
	}

	@Override
	protected void onDestroy() {
		if (playListView != null) {
			playListView.setAdapter(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending cover loads are cancelled while the screen is paused. onResume reactivates the
		// cache and refreshes the adapter, so visible rows call loadImage again.
		atlasCache.cancelAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		atlasCache.activate();
		// The adapter is null until the first fetch succeeds.
		if(playListView.getAdapter() != null)
		{
			((ArrayAdapter)playListView.getAdapter()).notifyDataSetChanged();
		}
		// The touch and key handlers below reset this timer on every input event.
		autoCloseController.startTimer();
	}

	@Override
	protected void onSave() {
		super.onSave();
		// Backs up the playlist with its url, station name and title stamped on it, which onCreate
		// reads back on recreation.
		storageDAO.backupData(Playlist.class, playlist);
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		playlist = (Playlist) storageDAO.restoreData(Playlist.class);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	private void initializePlaylist() {
		// The URL passes through testingHelper with code 5200 before the fetch, and the returned
		// value replaces the field.
		url = testingHelper.prepareTestData(5200, url);
		mirabexHttpUtils.getPlaylist(url, handlerWrapper, new DataCallback<Playlist>() {

			@Override
			public void onTimeout(SocketTimeoutException ste) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", ste);
				CustomToast.showToast(PlaylistActivity.this, R.string.connection_error);
			}

			@Override
			public void onReady(Playlist playlist) {
				// Stamping these values lets onSave back them up and lets the restored branch of
				// onCreate read them.
				playlist.setUrl(url);
				playlist.setStationName(stationName);
				playlist.setTitle(title);
				PlaylistActivity.this.playlist = playlist;
				hideIndicator(indicatorImageView);
				// The banner is set up again now that createAdBannerProperties can use the
				// playlist's ad properties.
				initializeAdBanner();
				startAdBannerTimer(0);
				GoogleAnalytics.sendScreenName(PlaylistActivity.this, PlaylistActivity.this.playlist.getPageName());
				// An analytics event is sent only when the playlist reports one as supported.
				if (PlaylistActivity.this.playlist.getAnalyticsEvent().supported()) {
					analyticsHelper.event(playlist.getAnalyticsEvent().getAnalyticsEventName());
				}
				// Built last, so the adapter wraps the cells of the playlist just stored in the
				// field.
				initializeLisView();
			}

			@Override
			public void onError(Exception e) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - error", e);
				CustomToast.showToast(PlaylistActivity.this, R.string.connection_error);
			}
		});
	}

	/**
	 * Fetches the page at the current next-items URL, merges it into the existing playlist object
	 * and refreshes the adapter.
	 */
	private void loadNextPlaylist() {
		if (nextPlaylistLoading) {
			return;
		}
		nextPlaylistLoading = true;
		showIndicator(indicatorImageView);
		// Reached only while eol is false, because the adapter shows a sentinel row only then.
		mirabexHttpUtils.getPlaylist(playlist.getCells().getNextItemsUrl(), handlerWrapper, new DataCallback<Playlist>() {

			@Override
			public void onTimeout(SocketTimeoutException ste) {
				nextPlaylistLoading = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", ste);
				CustomToast.showToast(PlaylistActivity.this, R.string.connection_error);
			}

			@Override
			public void onReady(Playlist responseObject) {
				nextPlaylistLoading = false;
				// The next URL and end flag are taken from the new page, so the next sentinel
				// continues from there, or no sentinel appears once eol is set.
				playlist.getCells().setNextItemsUrl(responseObject.getCells().getNextItemsUrl());
				playlist.getCells().setEol(responseObject.getCells().getEol());
				playlist.addCells(responseObject);
				playlist.getAdListProperties().copyFrom(responseObject.getAdListProperties());

				// testingHelper gets code 5210, and its return value replaces the field.
				playlist = testingHelper.prepareTestData(5210, playlist);

				requestPropertiesCache = null;// clear cache so it is rebuilt
				// on the next request

				hideIndicator(indicatorImageView);
				// Refreshing recounts the rows, so once eol is set the sentinel row disappears.
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Exception e) {
				// Only the guard is reset on error, so the sentinel retries the fetch the next
				// time it is bound.
				nextPlaylistLoading = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - error", e);
			}
		});
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return bannerPlace != null ? bannerPlace.getWrapper() : null;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// The base class's properties are used until the first fetch succeeds.
		return playlist != null ? playlist.getAdListProperties().toAdRequestProperties() : super.createAdBannerProperties();
	}

	/**
	 * Loads a cover through the atlas cache. The callback acts only while the view's random_number
	 * tag still equals this bind's token.
	 */
	private void internalLoadImage(final PlaylistItem currentItem, final ImageView imageView, final int width, final int height, final long randomNumber) {
		atlasCache.loadOrGetDrawable(currentItem.getCoverArt(), null, null, width, height, true, null, new AtlasCache.LoadDrawableCallback() {
			@Override
			public void loaded(Drawable drawable, Object o) {
				// A missing or different token means the view was rebound to another item, so both
				// the drawable and any retry are dropped.
				if (imageView.getTag(R.id.random_number) instanceof Long && ((Long) imageView.getTag(R.id.random_number)).longValue() == randomNumber) {
					if (drawable != null) {
						imageView.setImageDrawable(drawable);
					} else {
						LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
						boolean doLoad = false;
						// Without a left_tries tag the count is set to 0, which allows exactly one
						// retry.
						if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
							LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
							imageView.setTag(R.id.left_tries, 0);
							doLoad = true;
						} else {
							int leftTries = (Integer) imageView.getTag(R.id.left_tries);
							// Tracing with MAX_TRIES_COUNT of 3: the first three failures leave 2,
							// 1 and 0 and retry each time, and the fourth failure logs and stops.
							if (leftTries > 0) {
								imageView.setTag(R.id.left_tries, --leftTries);
								LogFactory.get().i(PlaylistActivity.class, "Left " + leftTries + " tries. Retrying");
								doLoad = true;
							} else {
								LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
							}
						}
						if (doLoad) {
							// Retries run 500 ms later on the handler, and each one checks the
							// token again when it completes.
							handlerWrapper.postDelayed(new Runnable() {
								@Override
								public void run() {
									internalLoadImage(currentItem, imageView, width, height, randomNumber);
								}
							}, 500);
						}
					}
				}
			}
		}, handlerWrapper.getHandler());
	}

	/**
	 * Shows the loading drawable while a cover is pending or a cell is empty.
	 */
	private void refreshImageBackground(ImageView imageView) {
		imageView.setImageResource(R.drawable.loading);
	}

	private void loadImage(PlaylistItem currentItem, final ImageView imageView, int width, int height) {
		// A new token for each bind makes older pending callbacks for this view fail the token
		// check.
		final long randomNumber = requestCounter.incrementAndGet();
		imageView.setTag(R.id.random_number, randomNumber);
		// Resets the retry budget for the new bind.
		imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
		internalLoadImage(currentItem, imageView, width, height, randomNumber);
	}

	private void initializeLisView() {
		listAdapter = new ArrayAdapter<PlaylistCell>(this, R.layout.playlist_item, 0, playlist.getPlaylistCells()) {

			// Reads the end flag through the playlist field, so it sees updates made by
			// loadNextPlaylist.
			private boolean isListEnd() {
				return playlist.getCells().isEol();
			}

			@Override
			public int getCount() {
				// For example, with 10 cells and eol false the count is 11, and position 10 is the
				// sentinel row.
				int size = super.getCount();
				if (!isListEnd()) {
					size++;// +1 to add endless list feature
				}
				return size;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				PlayListLineHolder holder;
				// New rows are inflated once and keep a PlayListLineHolder in their tag; recycled
				// rows reuse that holder.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.playlist_item, null);
					uiManager.setDefaultFontForView(convertView);
					VerticalViewAdapter.disableDrawingCaches(convertView);
					holder = new PlayListLineHolder();
					holder.createView(convertView);
					convertView.setTag(holder);
				} else {
					holder = (PlayListLineHolder) convertView.getTag();
				}
				// The sentinel row is hidden, bound to null (which clears both cells), and starts
				// the next-page fetch.
				if (position == getCount() - 1 && !isListEnd()) {
					convertView.setVisibility(View.INVISIBLE);
					holder.setupView(null);
					loadNextPlaylist();
				} else {
					convertView.setVisibility(View.VISIBLE);
					// The cover size is computed once per activity from the screen width and the
					// full padding dimension.
					if (!playListItemSizeCalculated) {
						int padding = (int) getResources().getDimension(R.dimen.playlist_cell_image_full_padding);
						playListItemWidth = uiCalculations.getScreenWidth() / 2 - padding;
						playListItemHeight = playListItemWidth;
						playListItemSizeCalculated = true;
					}
					// getItem is called only for real positions, below the base count.
					holder.setupView(getItem(position));
				}

				return convertView;
			}
		};

		playListView.setScrollingCacheEnabled(false);
		playListView.setAdapter(listAdapter);
	}

	/**
	 * Opens the song info screen with the item's next-screen URL under NXT_SCRN_URL and its second
	 * text line as the title.
	 */
	private void openSongInfo(String url, String nxt_scrn_title) {
		Intent intent = new Intent();
		intent.putExtra(PlaylistActivity.NXT_SCRN_URL, url);
		intent.putExtra("nxt_scrn_title", nxt_scrn_title);
		intent.setClass(this, SongInfoActivity.class);
		intent.setPackage(this.getPackageName());
		MirabexAppUtils.openActivity(this, SongInfoActivity.class, intent);
	}

	/**
	 * Views of one cover cell: a rounded image and three text lines.
	 */
	private class PlayListCellHolder {
		public RoundedImageView imageView;
		public TextView line1;
		public TextView line2;
		public TextView line3;
		public ViewGroup layout;

		/**
		 * Starts empty with the loading image, and sets the corner radius on the text background
		 * and on the image.
		 */
		public void createView(ViewGroup cellLayout) {
			this.layout = cellLayout;
			imageView = (RoundedImageView) cellLayout.findViewById(R.id.imageview);
			line1 = (TextView) cellLayout.findViewById(R.id.first_line_textview);
			line2 = (TextView) cellLayout.findViewById(R.id.second_line_textview);
			line3 = (TextView) cellLayout.findViewById(R.id.third_line_textview);

			line1.setText("");
			line2.setText("");
			line3.setText("");

			refreshImageBackground(imageView);

			final float cornersRadius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
			this.layout.findViewById(R.id.text_layout).setBackgroundDrawable(ColorChanger.buildRoundedDrawable(PlaylistActivity.this, cornersRadius, Color.WHITE, false, false, true, true));
			imageView.setRadius(cornersRadius);
			imageView.setCornersEnabled(true, true, false, false);
		}

		/**
		 * Requires a non-null item; PlayListLineHolder calls clearView instead when a slot is
		 * empty.
		 */
		public void setupView(PlaylistItem currentItem2) {
			int margin = uiCalculations.dimenInPixels(R.dimen.vertical_ui_cells_margin);
			// Square cell size; with a screen width of 1080 and a margin of 16, 540 - 16 - 8 gives
			// 516 pixels.
			int cellSize = uiCalculations.getScreenWidth() / 2 - margin - margin / 2;
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = cellSize;
			params.height = cellSize;
			imageView.setLayoutParams(params);

			refreshImageBackground(imageView);

			line1.setText(currentItem2.getLine1());
			line2.setText(currentItem2.getLine2());
			line3.setText(currentItem2.getLine3());
			// The cover is requested at the same size, and a successful load replaces the loading
			// image set above.
			loadImage(currentItem2, imageView, cellSize, cellSize);
		}

		/**
		 * Empties the cell without starting a load.
		 */
		public void clearView() {
			refreshImageBackground(imageView);
			line1.setText("");
			line2.setText("");
			line3.setText("");
		}
	}

	/**
	 * One list row, holding two cover cells side by side.
	 */
	private class PlayListLineHolder {
		public PlayListCellHolder cell1;
		public PlayListCellHolder cell2;
		public RelativeLayout layout1;
		public RelativeLayout layout2;
		public PlaylistCell cell;

		public void createView(View rootView) {
			layout1 = (RelativeLayout) rootView.findViewById(R.id.cell_layout1);
			// Tags 0 and 1 are the index passed to cell.getItem when the matching layout is
			// tapped.
			layout1.setTag(0);
			layout2 = (RelativeLayout) rootView.findViewById(R.id.cell_layout2);
			layout2.setTag(1);

			// One listener serves both layouts and reads the cell field at click time, so a
			// recycled row opens the item it currently shows. Taps on the sentinel row or on an
			// empty slot do nothing.
			final View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (cell != null) {
						PlaylistItem item = cell.getItem((Integer) v.getTag());
						if (item != null) {
							openSongInfo(item.getNextScreenUrl(), item.getLine2());
						}
					}
				}
			};

			layout1.setOnClickListener(clickListener);
			layout2.setOnClickListener(clickListener);

			cell1 = new PlayListCellHolder();
			cell1.createView(layout1);

			cell2 = new PlayListCellHolder();
			cell2.createView(layout2);
		}

		public void setupView(PlaylistCell cell) {
			// Stored before binding, so clicks use this row's data.
			this.cell = cell;
			if (cell == null) {
				cell1.clearView();
				cell2.clearView();
			} else {
				if (cell.getFirstPlaylistItem() != null) {
					cell1.setupView(cell.getFirstPlaylistItem());
				} else {
					cell1.clearView();
				}
				if (cell.getSecondPlaylistItem() != null) {
					cell2.setupView(cell.getSecondPlaylistItem());
				} else {
					cell2.clearView();
				}
			}
		}
	}

}
