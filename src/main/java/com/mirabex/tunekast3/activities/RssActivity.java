/*
 * Shows headlines from one or more RSS feeds as a list with thumbnails, under a header with a back
 * button, an optional follow-us row and an ad banner. onCreate reads the feed URLs, title, station
 * name and headline limit from intent extras and starts the fetch through mirabexHttpUtils. When
 * the channel arrives it builds an ArrayAdapter whose getView fills each row and loads the item's
 * first image through the podcasts AtlasCache. Each load stamps a random token on its ImageView so
 * results for a recycled row are dropped, and failed loads retry before falling back to a no-cover
 * image. Item clicks and the follow-us row send a local broadcast that the receiver registered in
 * onCreate handles, and key and touch events reset the auto-close timer started in onResume.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectView;

public class RssActivity extends BaseAdActivity {

    public static final String SHARED_RSS_URL = "SHARED_RSS_URL";
    public static final String SHARED_RSS_FOLLOW_US_URL = "SHARED_RSS_FOLLOW_US_URL";
    public static final String SHARED_RSS_TITLE = "SHARED_RSS_TITLE";
    public static final String SHARED_RSS_STATION_NAME = "SHARED_RSS_STATION_NAME";
    public static final String SHARED_RSS_NO_COVER_URL = "SHARED_RSS_NO_COVER_URL";
    public static final String SHARED_RSS_HEADLINES = "SHARED_RSS_HEADLINES";
    public static final String SHARED_RSS_STYLE = "SHARED_RSS_STYLE";
    public static final short DEFAULT_LAST_LINE_STYLE = 2;
    /**
     * Stored in each ImageView's left_tries tag: with 3, a failing image gets the first attempt,
     * three delayed retries, then one no-cover load.
     */
    protected static final int MAX_TRIES_COUNT = 3;

    public static final String NXT_SCRN_URL = "nxt_scrn_url";

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    @InjectView(R.id.rss_listview)
    private ListView rssListView;

    @InjectView(R.id.rss_header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.header_back_button_area)
    private View buttonArea;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    private AdManager.AdBannerPlace adPlace;

    private RssChannel rssChannel;

    private ArrayAdapter<RssItem> listAdapter;

    private String url;
    private String followUsUrl;
    private String title;
    private String stationName;
    /**
     * Overwritten in onCreate from SHARED_RSS_HEADLINES, which falls back to 20 when the extra is
     * absent; passed as the limit to the feed fetch.
     */
    private int maxHeadlines = 10;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache playListAtlasCache;

    @Inject
    private ImageDecoder imageDecoder;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, if storageDAO reports an empty restore for Playlist, the activity closes
        // instead of building its views, and returns before setContentView.
        if (savedInstanceState != null && storageDAO.hasEmptyRestore(Playlist.class)) {
            finish();
            return;
        }

        setContentView(R.layout.rss_activity);

        url = getIntent().getStringExtra(SHARED_RSS_URL);
        followUsUrl = getIntent().getStringExtra(SHARED_RSS_FOLLOW_US_URL);
        title = getIntent().getStringExtra(SHARED_RSS_TITLE);
        stationName = getIntent().getStringExtra(SHARED_RSS_STATION_NAME);
        maxHeadlines = getIntent().getIntExtra(SHARED_RSS_HEADLINES, 20);
        titleTextView.setText(title);
        // The indicator stays visible until onReady hides it; on timeout or error it is left
        // showing.
        showIndicator(indicatorImageView);
        makeTransparentListOnMotorola(rssListView);

        headerBackButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        expandTouchArea(buttonArea, headerBackButton);

        // This receiver handles the broadcasts sent by the follow-us row and by list item clicks
        // below.
        broadcastManager.getAndRegister(broadcastGroupAdapter,
                new SliderOrCurrentMasterBroadcastReceiver(this),
                new IntentFilter("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked"));
        // The follow-us row is only shown when a follow-us URL was supplied in the intent.
        showFollorUs(!TextUtils.isEmpty(followUsUrl));

        initializeRsslist();
        adPlace = adBannerRequestController.createPlace("rss", "banner", this, adBannerContainer);
        adBannerRequestController.createBannerForPlace(adPlace);
        initializeAdBanner();
    }

    /**
     * When shown, the row's click sends a "web1" broadcast carrying followUsUrl and the screen
     * title, and its label gets custom font 1 scaled from the item-more dimension and the colour
     * from uiManager.asColor(100); otherwise the row is GONE.
     */
    private void showFollorUs(boolean show) {
        View followUsLayout = findViewById(R.id.follow_us_layout);
        if (show) {
            followUsLayout.setVisibility(View.VISIBLE);

            followUsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
                    intent.putExtra("action_type", "web1");
                    String url = followUsUrl;
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", title);
                    LocalBroadcastManager.getInstance(RssActivity.this).sendBroadcast(intent);
                }
            });

            int blackColor = uiManager.asColor(100);
            TextView followUsTitle = followUsLayout.findViewById(R.id.follow_us_title);
            CustomFont custemMoreFont = uiManager.getCustomFont(1);
            followUsTitle.setTypeface(custemMoreFont.getTypeface());
            float itemMoreSize = getResources().getDimension(R.dimen.vui_item_more_text_size) * custemMoreFont.getScale();
            followUsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemMoreSize);
            ((GradientDrawable) followUsTitle.getBackground()).setColor(blackColor);
            followUsLayout.findViewById(R.id.follow_us_line_view).setBackgroundDrawable(new ColorDrawable(blackColor));
        } else {
            followUsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        // adPlace is only set near the end of onCreate, so this returns null if onCreate finished
        // early or has not reached that point.
        return adPlace != null ? adPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early finish in onCreate; detaching the adapter stops further
        // getView calls during teardown.
        if (rssListView != null) {
            rssListView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pending image loads are cancelled on pause and the cache is reactivated in onResume.
        playListAtlasCache.cancelAll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        playListAtlasCache.activate();
        // Redrawing the rows calls getView again, which restarts the image loads that were
        // cancelled in onPause.
        if (rssListView.getAdapter() != null) {
            final ArrayAdapter<?> adapter = (ArrayAdapter<?>) rssListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
        autoCloseController.startTimer();
    }

    @Override
    protected void onSave() {
        super.onSave();

        // Only url, title and station name are saved, written synchronously with commit; the
        // follow-us URL and headline limit are not.
        preferences.edit()
                .putString(SHARED_RSS_URL, url)
                .putString(SHARED_RSS_TITLE, title)
                .putString(SHARED_RSS_STATION_NAME, stationName)
                .commit();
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
    protected void onRestore() {
        super.onRestore();
    }

    private void initializeRsslist() {
        // url must be non-null; it may hold several feed URLs separated by newlines, e.g. "a\nb"
        // gives two channels to fetch.
        final String strings[] = url.split("\n");
        // onReady stores the channel, hides the indicator and builds the list; timeout and error
        // only log and show a connection toast.
        mirabexHttpUtils.getRssFromChannels(strings, handlerWrapper, new DataCallback<RssChannel>() {

            @Override
            public void onTimeout(SocketTimeoutException e) {
                Log.e(RssActivity.class.getSimpleName(), "getPlaylist - timeput exception", e);
                CustomToast.showToast(RssActivity.this, R.string.connection_error);
            }

            @Override
            public void onReady(RssChannel rssChannel) {
                RssActivity.this.rssChannel = rssChannel;
                hideIndicator(indicatorImageView);
                initializeLisView();
            }

            @Override
            public void onError(Exception e) {
                Log.e(PlaylistActivity.class.getSimpleName(), String.valueOf(e.getMessage()), e);
                CustomToast.showToast(RssActivity.this, R.string.connection_error);
            }
        }, maxHeadlines);
    }

    /**
     * Needs rssChannel set, so it is only called from onReady.
     */
    private void initializeLisView() {
        listAdapter = new ArrayAdapter<RssItem>(
                this,
                R.layout.rss_item_layout,
                0,
                rssChannel.getItems()) {
            // Seeded from the clock; each load draws a fresh long as its token.
            private Random random = new Random(System.currentTimeMillis());

            // Stamps a new token and resets the retry count before the first attempt, so a
            // recycled row counts from MAX_TRIES_COUNT again and callbacks from the row's previous
            // item no longer match.
            private void loadImage(final String url, final String md5, final String fileName, final ImageView v, final Integer requiredWidth, final Integer requiredHeight) {
                final long randomNumber = random.nextLong();
                v.setTag(R.id.random_number, randomNumber);
                v.setTag(R.id.left_tries, MAX_TRIES_COUNT);
                final AtlasCache atlasCache = playListAtlasCache;
                internalLoadImage(url, fileName, md5, atlasCache, v, requiredWidth, requiredHeight, randomNumber);
            }

            private void internalLoadImage(final String url, final String fileName, final String md5, final AtlasCache atlasCache,
                                           final ImageView v, final Integer requiredWidth, final Integer requiredHeight, final long randomNumber) {
                // Cached-or-loaded drawable for the url, file name and md5 with optional size
                // limits; the callback is delivered on handlerWrapper's handler, so views can be
                // updated directly.
                atlasCache.loadOrGetDrawable(url, fileName, md5, requiredWidth, requiredHeight, true, null
                        , new AtlasCache.LoadDrawableCallback() {
                    @Override
                    public void loaded(Drawable bmp, Object error) {
                        // Without a Long token the view cannot be matched to this request, so the
                        // result is ignored.
                        if (!(v.getTag(R.id.random_number) instanceof Long)) {
                            return;
                        }
                        final long existsRandomNumber = (Long) v.getTag(R.id.random_number);
                        // A different token means the view was reused for another row after this
                        // request started; the stale result is dropped.
                        if (existsRandomNumber != randomNumber) {
                            return;
                        }
                        if (bmp != null) {
                            v.setImageDrawable(bmp);
                        } else {
                            // Check if can retry load image
                            LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
                            boolean tryToReload = true;
                            boolean useUnavailableImage = false;
                            // Without a tries tag the count is set to 0 and this failure still
                            // retries, so the next failure goes straight to the no-cover image.
                            if (!(v.getTag(R.id.left_tries) instanceof Integer)) {
                                LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
                                v.setTag(R.id.left_tries, 0);
                            } else {
                                int lTries = (Integer) v.getTag(R.id.left_tries);
                                // Trace with 3 tries: failures leave 2, 1, 0 with a 500 ms retry
                                // each; the fourth failure sees 0, sets -1 and loads no-cover; if
                                // that also fails, -1 stops all loading.
                                if (lTries == 0) {
                                    v.setTag(R.id.left_tries, --lTries);
                                    LogFactory.get().i(PlaylistActivity.class, "Can't load image. Use no cover.");
                                    useUnavailableImage = true;
                                } else if (lTries < 0) {
                                    LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
                                    tryToReload = false;
                                } else {
                                    v.setTag(R.id.left_tries, --lTries);
                                    LogFactory.get().i(PlaylistActivity.class, "Left " + lTries + " tries. Retrying");
                                }
                            }
                            if (tryToReload) {
                                if (useUnavailableImage) {
                                    // The no-cover file name and MD5 come from the default shared
                                    // preferences, not from SHARED_RSS_NO_COVER_URL.
                                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RssActivity.this);
                                    final String noCoverFileName = preferences.getString("SHARED_NO_COVER_FILE_NAME", "");
                                    final String noCoverFileMd5 = preferences.getString("SHARED_NO_COVER_FILE_MD5", "");
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The no-cover name is passed as the url argument with
                                            // file name "nocover" and no size limits, under the
                                            // same token so it is still dropped if the row is
                                            // reused.
                                            internalLoadImage(noCoverFileName, "nocover", noCoverFileMd5, atlasCache, v, null, null, randomNumber);
                                        }
                                    });
                                } else {
                                    handlerWrapper.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each retry waits 500 ms and drops the file name and
                                            // MD5, keeping only the url and requested size.
                                            internalLoadImage(url, null, null, atlasCache, v, requiredWidth, requiredHeight, randomNumber);
                                        }
                                    }, 500);
                                }
                            }
                        }
                    }
                }, handlerWrapper.getHandler());
            }

            // Clears the previous row's image so a recycled view shows nothing while its new image
            // loads.
            private void refreshImageBackground(ImageView v) {
                v.setImageDrawable(null);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Inflation and one-time setup (font, drawing caches, sizing) run only for new
                // views; recycled views skip them.
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.rss_item_layout, null);

                    uiManager.setDefaultFontForView(v);

                    VerticalViewAdapter.disableDrawingCaches(v);

                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    v.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, -2));
                    uiCalculations.setup(R.id.rss_list_item, v);

                    uiCalculations.setup(R.id.rss_imageview, v.findViewById(R.id.rss_imageview));
                    uiCalculations.setup(R.id.rss_title_textview, v.findViewById(R.id.rss_title_textview));
                }
                v.setVisibility(View.VISIBLE);

                final RssItem rssItem = rssChannel.getItem(position);

                final ImageView imageView = (ImageView) v.findViewById(R.id.rss_imageview);

                refreshImageBackground(imageView);

                AutoEllipsizedTextView autoEllipsizedTextView = (AutoEllipsizedTextView) v.findViewById(R.id.rss_title_textview);
                // Titles wrap to at most six lines before being ellipsized.
                autoEllipsizedTextView.setMaxLines(6);
                autoEllipsizedTextView.setTextWithEllipsizing(rssItem.getTitle());

                RssItem.ImageInfo image = null;
                // Only the first image of an item is used.
                if (rssItem.getImages().size() > 0) {
                    image = rssItem.getImages().get(0);
                }
                // The cache file name follows the row position, e.g. row 3 caches as "img_3".
                final String imageName = "img_" + position;
                String imageURL = null;
                Integer requiredWidth = null;
                Integer requiredHeight = null;
                String md5 = null;
                if (image != null) {
                    if (!TextUtils.isEmpty(image.url)) {
                        imageURL = image.url;
                        // The MD5 is only taken together with a non-empty URL.
                        md5 = image.md5;
                    }
                    // A size is requested only when both dimensions are positive; otherwise both
                    // stay null and the load is unconstrained.
                    if (image.width > 0 && image.height > 0) {
                        requiredWidth = image.width;
                        requiredHeight = image.height;
                    }
                }

                // With no URL, no load starts: the decoder's not-available bitmap is used when it
                // is a TunekastImageDecoder, else the no_image resource.
                if (TextUtils.isEmpty(imageURL)) {
                    if (RssActivity.this.imageDecoder instanceof TunekastImageDecoder) {
                        imageView.setImageBitmap(((TunekastImageDecoder) RssActivity.this.imageDecoder).getNotAvailableBitmap());
                    } else {
                        imageView.setImageResource(R.drawable.no_image);
                    }
                } else {
                    loadImage(imageURL, md5, imageName, imageView, requiredWidth, requiredHeight);
                }
                return v;
            }
        };

        // The scrolling cache is disabled, matching the drawing caches turned off on each inflated
        // row.
        rssListView.setScrollingCacheEnabled(false);
        rssListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // Clicks send a local broadcast instead of opening a screen; a null item is ignored.
        rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                final RssItem rssItem = rssChannel.getItem(position);
                if (rssItem != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
                    // Case-insensitive, so "YouTube" with a GUID opens as "video_episode" with the
                    // feed url and GUID; anything else opens the item link as "web1".
                    if (!TextUtils.isEmpty(rssItem.getSource()) && "youtube".equalsIgnoreCase(rssItem.getSource())
                        && !TextUtils.isEmpty(rssItem.getGuid())) {
                        intent.putExtra("action_type", "video_episode");
                        intent.putExtra("line2", title);
                        intent.putExtra("action_url", url);
                        intent.putExtra("action_guid", rssItem.getGuid());
                    } else {
                        intent.putExtra("action_type", "web1");
                        intent.putExtra("action_url", rssItem.getLink());
                        intent.putExtra("line2", title);
                    }
                    LocalBroadcastManager.getInstance(RssActivity.this).sendBroadcast(intent);
                }
            }
        });
    }
}
