/*
 * Shows the videos of one YouTube channel as a list that loads more pages as the user scrolls, and
 * opens a tapped video in YoutubeEpisodeActivity. onCreate gets the channel id and title from the
 * launching intent, or from preferences when the activity is recreated, then requests the first
 * page of a YouTube Data API search. When that page arrives, initializeListView builds an adapter
 * over the channel's episode list. While the channel is not at its end, the adapter adds one
 * hidden trailing row, and binding that row calls loadNext, which appends the next page using the
 * stored page token. The loadingNext and loadNextFailed flags stop duplicate or endlessly
 * repeating page requests, and thumbnails go through the shared AtlasCache with per-view request
 * ids and limited retries.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.UrlBuilder;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectView;

public class YoutubeChannelActivity extends BaseAdActivity {
    /**
     * Keys in the default shared preferences. The title and channel id are saved under them so
     * that a recreated activity can restore them without the original intent.
     */
    public static final String SHARED_YOUTUBE_CHANNEL_TITLE = "SHARED_YOUTUBE_CHANNEL_TITLE";
    public static final String SHARED_YOUTUBE_CHANNEL_CHANNEL_ID = "SHARED_YOUTUBE_CHANNEL_CHANNEL_ID";
    public static final String SHARED_YOUTUBE_DEVELOPER_KEY = "SHARED_YOUTUBE_DEVELOPER_KEY";
    public static final String SHARED_YOUTUBE_TEST_CHANNEL = "SHARED_YOUTUBE_TEST_CHANNEL";
    public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";

    /**
     * Page size, sent as maxResults on both the first-page and next-page search requests.
     */
    public static final int MAX_RESULT_ITEMS = 20;
    /**
     * Thumbnail retry budget. loadImage seeds left_tries with 2, so a thumbnail that keeps failing
     * is requested three times in total: the first load, then a retry at 2→1, another at 1→0, and
     * at 0 it stops.
     */
    protected static final int MAX_TRIES_COUNT = 2;
    private static final String youtubeBaseUrl =
            "https://www.googleapis.com/youtube/v3/search";
    /**
     * A null key removes the entry rather than storing null. commit writes synchronously, so a
     * following loadYoutubeDeveloperKey sees the change at once.
     */
    public static void storeYoutubeDeveloperKey(Context context, String devKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (devKey == null) {
            preferences.edit().remove(SHARED_YOUTUBE_DEVELOPER_KEY).commit();
        } else {
            preferences.edit().putString(SHARED_YOUTUBE_DEVELOPER_KEY, devKey).commit();
        }
    }
    /**
     * Returns null when no key has been stored. onCreate passes this value as the "key" query
     * parameter.
     */
    public static String loadYoutubeDeveloperKey(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String devKey = preferences.getString(SHARED_YOUTUBE_DEVELOPER_KEY, null);
        return devKey;
    }
    /**
     * Same store-or-remove pattern as the developer key, but under the test channel key. The
     * parameter named devKey holds the channel value here.
     */
    public static void storeYoutubeTestChannel(Context context, String devKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (devKey == null) {
            preferences.edit().remove(SHARED_YOUTUBE_TEST_CHANNEL).commit();
        } else {
            preferences.edit().putString(SHARED_YOUTUBE_TEST_CHANNEL, devKey).commit();
        }
    }
    public static String loadYoutubeTestChannel(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String devKey = preferences.getString(SHARED_YOUTUBE_TEST_CHANNEL, null);
        return devKey;
    }
    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;
    /**
     * Assigned in onCreate after the channel request has started, which is why getAdView checks it
     * for null.
     */
    private AdManager.AdBannerPlace adPlace;
    private String title;
    private String channelId;
    /**
     * Stays null until the first page arrives. The adapter, isListEnd and loadNext all dereference
     * it, so they must only run after onReady.
     */
    private YoutubeChannel youtubeChannel;
    private ArrayAdapter<YoutubeVideoEpisode> listAdapter;
    @InjectView(R.id.youtube_channel_listview)
    private ListView channelListView;
    @InjectView(R.id.header_back_button_area)
    private View buttonArea;
    @InjectView(R.id.header_back_button)
    private Button headerBackButton;
    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    @Inject
    @Named(
            "podcasts_playlist")
    private AtlasCache atlasCache;
    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;
    @Inject
    private TestingHelper testingHelper;
    private String developerKey;
    /**
     * The most recent request URL. Both initializeYoutubeChannel and loadNext overwrite it, and
     * each onReady stamps the returned page with it.
     */
    private String url;
    /**
     * True while a next-page request is in flight, so rebinding the hidden trailing row does not
     * start a second request.
     */
    private boolean loadingNext;
    /**
     * Set when a next-page request fails, so the trailing row does not retry in a loop. onResume
     * clears it, so the next bind tries again.
     */
    private boolean loadNextFailed;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is restored while the storage reports an empty restore for Podcast, it
        // closes rather than showing a list with no data.
        if (savedInstanceState != null
                && storageDAO.hasEmptyRestore(Podcast.class)) {
            finish();
            return;
        }
        setContentView(R.layout.youtube_channel_activity);
        if (savedInstanceState == null) {
            // The "nxt_scrn_url" extra is used directly as the channel id and is not passed
            // through getChannelId. Both values are persisted so that the restore branch below can
            // read them back. On restore, missing values fall back to empty strings.
            channelId = getIntent().getStringExtra("nxt_scrn_url");
            title = getIntent().getStringExtra("nxt_scrn_title");
            preferences.edit()
                    .putString(
                            SHARED_YOUTUBE_CHANNEL_TITLE,
                            title)
                    .putString(SHARED_YOUTUBE_CHANNEL_CHANNEL_ID, channelId)
                    .commit();
        } else {
            channelId = preferences.getString(SHARED_YOUTUBE_CHANNEL_CHANNEL_ID, "");
            title = preferences.getString(SHARED_YOUTUBE_CHANNEL_TITLE, "");
        }
        developerKey = loadYoutubeDeveloperKey(this);
        titleTextView.setText(title);
        makeTransparentListOnMotorola(channelListView);
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        expandTouchArea(buttonArea, headerBackButton);
        // Cleared before the request so that nothing reads a channel from an earlier load until
        // onReady replaces it.
        youtubeChannel = null;
        initializeYoutubeChannel();
        // The banner place is registered under "youtube_channel", the banner is built for it, and
        // then initializeAdBanner runs, in that order.
        adPlace = adBannerRequestController.createPlace(
                "youtube_channel", "banner", this,
                adBannerContainer);
        adBannerRequestController.createBannerForPlace(adPlace);
        initializeAdBanner();
    }

    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return adPlace != null ? adPlace.getWrapper() : null;
    }

    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    protected AdRequestProperties createAdBannerProperties() {
        // Ad properties are read as JSON from the shared preferences entry
        // "SHARED_PAGE_MASTER_AD_PROPERTIES" and cast to AdRequestProperties.
        return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event restarts the auto-close timer, so the screen stays open while the user
        // is interacting with it.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch events reset the same timer as key events.
        autoCloseController.reset();
        return super.dispatchTouchEvent(event);
    }

    public static String getChannelId(String youtubeChannelUrl) {
        int lastSlashIndex = youtubeChannelUrl.lastIndexOf((int) '/');
        if (lastSlashIndex >= 0) {
            return youtubeChannelUrl.substring(lastSlashIndex + 1, youtubeChannelUrl.length());
        }
        return youtubeChannelUrl;
    }

    /**
     * Shows the loading indicator and requests the first page: part=id,snippet, type=video,
     * order=date, maxResults=20, and the channel id and key, with no pageToken.
     */
    private void initializeYoutubeChannel() {
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);
        url = UrlBuilder.fromStr(youtubeBaseUrl).add("part", "id,snippet").
                add("type", "video").add("order", "date").add("maxResults", Integer.toString(MAX_RESULT_ITEMS))
                .add("channelId", channelId).add("key", developerKey).toString();

        mirabexHttpUtils.getYoutubeChannel(url, handlerWrapper, new DataCallback<YoutubeChannel>() {
            // A timeout or error on the first page shows a toast and closes the activity, because
            // there is no list to fall back on.
            public void onTimeout(SocketTimeoutException e) {
                Log.e(YoutubeChannelActivity.class.getSimpleName(), "getYoutubeChannel- timeout exception", e);
                CustomToast.showToast(YoutubeChannelActivity.this, R.string.connection_error);
                finish();
            }

            // The page is stamped with the request URL and the screen title before it becomes the
            // channel. The list is built only after that, so the adapter never sees a null
            // channel.
            public void onReady(YoutubeChannel data) {
                data.setUrl(url);
                data.setTitle(title);
                youtubeChannel = data;

                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                initializeListView();
            }

            public void onError(Exception e) {
                Log.e(PlaylistActivity.class.getSimpleName(), "getYoutubeChannel- error", e);
                CustomToast.showToast(YoutubeChannelActivity.this, R.string.connection_error);
                finish();
            }

        });
    }

    protected void onPause() {
        super.onPause();
        // Pending cache loads are cancelled while paused. onResume calls activate so that loading
        // can resume.
        atlasCache.cancelAll();
    }

    protected void onResume() {
        super.onResume();
        atlasCache.activate();
        // Clearing the failure flag and notifying the adapter rebinds the visible rows. If the
        // hidden trailing row is among them, that rebind starts a fresh loadNext.
        loadNextFailed = false;
        if (channelListView.getAdapter() != null) {
            ((ArrayAdapter)channelListView.getAdapter()).notifyDataSetChanged();
        }
        autoCloseController.startTimer();
    }

    /**
     * Builds the same query as the first page plus the pageToken saved from the previous response.
     * It requires youtubeChannel to be non-null.
     */
    private void loadNext() {
        loadingNext = true;
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);

        url = UrlBuilder.fromStr(youtubeBaseUrl).add("part", "id,snippet").
                add("type", "video").add("order", "date").add("maxResults", Integer.toString(MAX_RESULT_ITEMS))
                .add("pageToken", youtubeChannel.getNextPageToken()).add("channelId", channelId).add("key", developerKey).toString();

        mirabexHttpUtils.getYoutubeChannel(url, handlerWrapper, new DataCallback<YoutubeChannel>() {
            public void onTimeout(SocketTimeoutException e) {
                Log.e(YoutubeChannelActivity.class.getSimpleName(), "getYoutubeChannel- timeout exception", e);
                CustomToast.showToast(YoutubeChannelActivity.this, R.string.connection_error);
                loadingNext = false;
                // Marks the failure before notifying the adapter, so the rebind of the trailing
                // row sees the flag and does not call loadNext again at once.
                loadNextFailed = true;
                listAdapter.notifyDataSetChanged();
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
            }

            public void onReady(YoutubeChannel data) {
                loadingNext = false;
                data.setUrl(url);
                data.setTitle(title);
                // The adapter was built over this same episode list, so appending here and then
                // calling notifyDataSetChanged shows the new rows. Replacing the token moves
                // paging forward by one page.
                youtubeChannel.getEpisodes().addAll(data.getEpisodes());
                youtubeChannel.setNextPageToken(data.getNextPageToken());

                listAdapter.notifyDataSetChanged();
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
            }

            public void onError(Exception e) {
                Log.e(PlaylistActivity.class.getSimpleName(), "getYoutubeChannel- error", e);
                CustomToast.showToast(YoutubeChannelActivity.this, R.string.connection_error);
                loadingNext = false;
                loadNextFailed = true;
                listAdapter.notifyDataSetChanged();
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
            }
        });

    }

    private boolean isListEnd() {
        // The end of the list is decided by the channel's isEol. While it returns false, the
        // adapter reserves the extra trailing row.
        return youtubeChannel.isEol();
    }

    private void initializeListView() {
        final int imageWidth = (int) (getResources().getDimension(R.dimen.podcast_image_width));
        // The adapter holds youtubeChannel.getEpisodes() itself, so loadNext can append to that
        // list directly.
        listAdapter = new ArrayAdapter<YoutubeVideoEpisode>(this, R.layout.podcast_show, 0, youtubeChannel.getEpisodes()) {
            // Produces a request id for each bind, seeded from the clock.
            private Random random = new Random(System.currentTimeMillis());

            private void loadImage(final YoutubeVideoEpisode youtubeVideoEpisode, final ImageView imageView, final Integer imageWidth, Integer imageHeight) {
                // Each bind stores a new id on the view. If the view is recycled for another row,
                // callbacks still holding the old id no longer match and are ignored.
                long requestId = random.nextLong();
                imageView.setTag(R.id.random_number, requestId);
                imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
                internalLoadImage(youtubeVideoEpisode, imageView, imageWidth, imageHeight, requestId);
            }

            private void internalLoadImage(final YoutubeVideoEpisode podcastItem, final ImageView imageView, final Integer imageWidth, final Integer imageHeight, final long _requestId) {
                atlasCache.loadOrGetDrawable(podcastItem.getDefaultThumbnailsUrl(), null, null, imageWidth, imageHeight, true, null, new AtlasCache.LoadDrawableCallback() {
                    public void loaded(Drawable bitmap, Object userData) {
                        // Drops the result if the view's id has changed since this load started,
                        // so a late thumbnail never lands on a recycled row.
                        if (!(imageView.getTag(R.id.random_number) instanceof Long) || (Long) imageView.getTag(R.id.random_number) != _requestId) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageDrawable(bitmap);
                        } else {
                            LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");

                            boolean shouldRetry = true;
                            // If the retry tag is missing, it is set to 0: this attempt still
                            // retries once, and the next failure stops.
                            if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
                                imageView.setTag(R.id.left_tries, 0);
                            } else {
                                int leftTries = (Integer) (imageView.getTag(R.id.left_tries));
                                if (leftTries <= 0) {

                                    LogFactory.get().i(PlaylistActivity.class,
                                            "Can't load image. Skipping.");
                                    shouldRetry = false;
                                } else {
                                    imageView.setTag(R.id.left_tries, --leftTries);
                                    LogFactory.get().i(PlaylistActivity.class, "Left " + leftTries + " tries. Retrying");
                                }
                            }

                            if (shouldRetry) {
                                // Retries after 500 ms with the same request id, so if the view is
                                // rebound in the meantime, the retry's result is discarded.
                                handlerWrapper.postDelayed(new Runnable() {
                                    public void run() {
                                        internalLoadImage(podcastItem, imageView, imageWidth, imageHeight, _requestId);
                                    }

                                }, 500);
                            }
                        }

                    }
                }, handlerWrapper.getHandler());
            }

            public int getCount() {
                // Adds one hidden trailing row while more pages exist. For example, 20 episodes
                // that are not at the end give a count of 21, and position 20 is the trailing row.
                int itemsCount = super.getCount();
                if (!isListEnd()) {
                    itemsCount++;
                }
                return itemsCount;
            }

            private void refreshImageBackground(YoutubeVideoEpisode item, ImageView imageView) {
                imageView.setImageDrawable(null);
            }

            @SuppressWarnings("deprecation")
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                if (itemView == null) {
                    // Inflated only when there is no recycled view, and set up with the default
                    // font and with drawing caches disabled.
                    itemView = getLayoutInflater().inflate(R.layout.podcast_show, null);
                    uiManager.setDefaultFontForView(itemView);
                    VerticalViewAdapter.disableDrawingCaches(itemView);
                }
                // The last position is the trailing row only when the list has not ended. It is
                // hidden, and binding it requests the next page unless a request is in flight or
                // the last one failed.
                if (position == getCount() - 1 && !isListEnd()) {
                    itemView.setVisibility(View.GONE);
                    if (!loadingNext && !loadNextFailed) {
                        loadNext();
                    }
                } else {
                    itemView.setVisibility(View.VISIBLE);

                    final YoutubeVideoEpisode item = youtubeChannel.getEpisode(position);
                    final ImageView imageView = (ImageView) (itemView.findViewById(R.id.podcast_imageview));
                    final TextView titleView = (TextView) (itemView.findViewById(R.id.podcast_title_textview));
                    final AutoEllipsizedTextView descView = (AutoEllipsizedTextView) (itemView.findViewById(R.id.podcast_desc_textview));

                    // Clears the previous drawable, so a recycled row does not show another
                    // video's thumbnail while the new one loads.
                    refreshImageBackground(item, imageView);

                    // Passes a null height to the cache, so only the width taken from the podcast
                    // image dimension is given.
                    loadImage(item, imageView, imageWidth, null);

                    titleView.setText(item.getTitle());
                    descView.setTextWithEllipsizing(item.getDescription());
                }

                return itemView;
            }

        };
        // Disables the list's scrolling cache and installs the adapter.
        channelListView.setScrollingCacheEnabled(false);
        channelListView.setAdapter(listAdapter);
        channelListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // A tap opens the episode screen only when getEpisode returns a non-null episode.
                YoutubeVideoEpisode youtubeVideoEpisode = youtubeChannel.getEpisode(position);
                if (youtubeVideoEpisode != null) {
                    Bundle bundle = new Bundle();
                    Intent intent2 = new Intent();
                    // The video id is passed under EXTRA_VIDEO_ID. The empty bundle adds no
                    // further extras, and the package is set to this app's own.
                    intent2.putExtra(EXTRA_VIDEO_ID, youtubeVideoEpisode.getVideoId());
                    intent2.setClass(YoutubeChannelActivity.this, YoutubeEpisodeActivity.class);
                    intent2.setPackage(getPackageName());
                    intent2.putExtras(bundle);
                    startActivity(intent2);
                }
            }

        });
    }

}
