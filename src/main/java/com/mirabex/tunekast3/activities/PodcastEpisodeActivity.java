/*
 * Shows one podcast's episode list with a header, an ad banner, search and paging. The list data
 * comes from onRestore, or from a network request started in onCreate from the URL that onLoad
 * read out of the intent. onCreate reads state right after super.onCreate, so onLoad or onRestore
 * must have filled it by then. Each request gets a number from requestCounter, and a callback only
 * acts if no newer request has started. On success it posts one of three runnables: one that first
 * fills the screen, one that replaces the list, and one that appends the next page. Tapping a row
 * serializes the episode and podcast data into an intent and opens either a video screen or an
 * episode screen.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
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
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PodcastEpisodeActivity extends BaseAdActivity
{

    /**
     * Intent extra key for the URL of the episode list; onLoad copies it into state, and loads and
     * the cancel button use it.
     */
    public static final String SHARED_NEXT_SCREEN_URL = "SHARED_NEXT_SCREEN_URL";

    /** Storage key for the activity state */
    public static String PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY = "podcast_episode_activity_state";

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.podcast_name_textview)
    private TextView podcastNameTextView;

    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.podcast_desc_textview)
    private TextView podcastDescTextView;

    @InjectView(R.id.podcast_title_textview)
    private TextView podcastTitleTextView;

    @InjectView(R.id.podcast_episode_imageview)
    private RoundedImageView podcastImageView;

    @InjectView(R.id.podcast_episode_listview)
    private ListView podcastEpisodeListView;

    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.podcast_episode_layout)
    private ViewGroup podcastEpisodeLayout;

    /**
     * Supplies the parsers that turn AdInterstitialData and DownloadItem into strings so they can
     * travel as intent extras.
     */
    @Inject
    private ParserFactory parserFactory;

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerConteiner;

    /**
     * Larger touch area handed to expandTouchArea so the small back button is easier to hit.
     */
    @InjectView(R.id.header_back_button_area)
    private View buttonArea;

    /** AtlasCache for podcast icons */
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastAtlasCache;

    /**
     * Current episode data. It is null until the first response or onRestore supplies it, and
     * searches and ad properties check for that. The success runnables write it inside
     * synchronized(this).
     */
    private PodcastEpisode podcastEpisode;

    /**
     * Generation number for requests: every load or search increments it, and each callback keeps
     * the value it started with. Example: a page load gets id 1, then a search gets id 2; when the
     * late response for 1 arrives, 1 != 2, so it is dropped and the indicator stays up for request
     * 2.
     */
    private AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Created in onCreate before any success runnable can call updateList on it.
     */
    private PodcastEpisodeListAdapter listAdapter;

    private AdManager.AdBannerPlace adPlace;

    @InjectView(R.id.podcast_search_edit)
    private EditText searchEdit;

    /**
     * A View rather than a TextView: the search icon layout, shown only while the search field is
     * empty.
     */
    @InjectView(R.id.podcast_search_icon_layout)
    private View searchHintTextView;

    @InjectView(R.id.podcast_search_clear)
    private Button clearSearchButton;

    @InjectView(R.id.podcast_search_cancel)
    private Button cancelSearchButton;

    /**
     * Debounce timer for typing; it is replaced on every text change and cleared by
     * cancelSearchTextChangedListener.
     */
    private Timer searchUpdateTextTimer;

    /**
     * Holds url, video flag, search text and podcast name, author and description; onSave persists
     * it and onRestore reads it back.
     */
    private PodcastActivity.PodcastActivityState state;

    /**
     * Search endpoint taken from the first response. It is written back onto every later result so
     * searches keep using it whatever the later result carries.
     */
    private String searchUrl;

    /**
     * Bridges one HTTP request to the UI: hides the progress indicator and either toasts an error
     * or hands the result to its runnable, but only while its request is still the newest.
     */
    private class PodcastEpisodeListItemProviderDataCallback implements DataCallback<PodcastEpisode>
    {

        private int startRequestId;

        private RunnableWithParams<PodcastEpisode> onSuccess;

        public PodcastEpisodeListItemProviderDataCallback(int startRequestId, RunnableWithParams<PodcastEpisode> onSuccess)
        {
            this.startRequestId = startRequestId;
            this.onSuccess = onSuccess;
        }

        @Override
        public void onTimeout(SocketTimeoutException ex)
        {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - timeout exception, url:" + state.getUrl(), ex);
            // Only the newest request may touch the indicator or toast, so an outdated failure
            // cannot hide the spinner of a request still running.
            if(startRequestId == requestCounter.get())
            {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                CustomToast.showToast(PodcastEpisodeActivity.this, R.string.connection_error);
            }
        }

        @Override
        public void onReady(PodcastEpisode object)
        {
            if(startRequestId == requestCounter.get())
            {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                // The result is stored on the shared runnable and posted rather than run inline,
                // so it is applied later through handlerWrapper.
                onSuccess.setParam(object);
                handlerWrapper.post(onSuccess);
            }
        }

        @Override
        public void onError(Exception ex)
        {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - error, url:" + state.getUrl(), ex);
            if(startRequestId == requestCounter.get())
            {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                CustomToast.showToast(PodcastEpisodeActivity.this, R.string.connection_error);
            }
        }
    }

    /**
     * Applied to the first data the screen gets, from the network or from onRestore. It stores the
     * data, registers it as the playlist candidate, keeps its search URL, builds the header and ad
     * banner, and fills the list.
     */
    private RunnableWithParams<PodcastEpisode> firstRequestRunnable = new RunnableWithParams<PodcastEpisode>()
    {

        @Override
        public void run()
        {
            synchronized(PodcastEpisodeActivity.this)
            {
                podcastEpisode = (PodcastEpisode)getParam();
            }

            audioServiceController.clearEpisodesPlaylistCandidate();
            audioServiceController.addEpisodesPlaylistCandidate(podcastEpisode, podcastEpisode.getName());

            searchUrl = podcastEpisode.getSearchUrl();
            initializePodcastEpisodesUi();

            // The ad banner is set up only after podcastEpisode is assigned, because
            // createAdBannerProperties reads the ad settings from it.
            initializeAdBanner();
            startAdBannerTimer(0);

            // true clears any rows already in the adapter before adding this result's episodes.
            listAdapter.updateList(true, (PodcastEpisode)getParam());

            GoogleAnalytics.sendScreenName(PodcastEpisodeActivity.this, ((PodcastEpisode)getParam()).getPageName());
        }

    };

    /**
     * Used for search results and for reloading the unfiltered list after a search is cancelled.
     * It replaces the data and list but leaves the header and ads as they are.
     */
    private RunnableWithParams<PodcastEpisode> nonFirstRequestRunnable = new RunnableWithParams<PodcastEpisode>()
    {
        @Override
        public void run()
        {
            synchronized(PodcastEpisodeActivity.this)
            {
                podcastEpisode = (PodcastEpisode)getParam();
                podcastEpisode.setSearchUrl(searchUrl);
            }

            audioServiceController.clearEpisodesPlaylistCandidate();
            audioServiceController.addEpisodesPlaylistCandidate(podcastEpisode, podcastEpisode.getName());

            listAdapter.updateList(true, (PodcastEpisode)getParam());
        }
    };

    /**
     * Applied to a next-page response. The page is merged into the existing podcastEpisode with
     * copyFrom instead of replacing it, and searchUrl is put back.
     */
    private RunnableWithParams<PodcastEpisode> loadNextRequestRunnable = new RunnableWithParams<PodcastEpisode>()
    {
        @Override
        public void run()
        {
            synchronized(PodcastEpisodeActivity.this)
            {
                podcastEpisode.copyFrom((PodcastEpisode)getParam());
                podcastEpisode.setSearchUrl(searchUrl);
            }
            // false appends only this page's episodes, so the rows already shown stay in place.
            listAdapter.updateList(false, (PodcastEpisode)getParam());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_activity);

        headerBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        expandTouchArea(buttonArea, headerBackButton);

        // The video flag from the intent or restored state picks the header title, and later
        // decides which screen a tapped row opens.
        if(state.isVideo())
            titleTextView.setText(R.string.video_episodes);
        else
            titleTextView.setText(R.string.podcast_episodes);

        // Must exist before the branches below, because firstRequestRunnable can run synchronously
        // right here.
        listAdapter = new PodcastEpisodeListAdapter();

        // Data restored by onRestore takes priority and is shown without a network call; otherwise
        // the list is fetched from the stored URL.
        if(!TextUtils.isEmpty(state.getSearchText()))
        {
            if(podcastEpisode != null)
            {
                firstRequestRunnable.setParam(podcastEpisode);
                firstRequestRunnable.run();
            }
            else
            {
                // Runs before setupEditorListeners attaches the TextWatcher, so filling the field
                // here does not start the debounce timer.
                searchEdit.setText(state.getSearchText());
                this.searchPodcastEpisodes(state.getSearchText());
            }
        }
        else
        {
            if(podcastEpisode != null)
            {
                firstRequestRunnable.setParam(podcastEpisode);
                firstRequestRunnable.run();
            }
            else
                loadPodcastsEpisodes(state.getUrl(), firstRequestRunnable);
        }

        // getAdView returns null until this place exists, including while firstRequestRunnable ran
        // synchronously above.
        adPlace = adBannerRequestController.createPlace("podcast_episode", "banner", this, adBannerConteiner);
        adBannerRequestController.createBannerForPlace(adPlace);

        setupEditorListeners();
        setupList();
    }

    /**
     * Debounces typing: each change cancels the pending timer and schedules a search for 1500 ms
     * later. For example, quickly typing four letters sends one search, 1.5 s after the last key.
     */
    private void startSearchTextChangedListener()
    {
        cancelSearchTextChangedListener();
        // A new Timer is needed each time because a cancelled java.util.Timer cannot schedule
        // further tasks.
        searchUpdateTextTimer = new Timer("PodcastEpisodesSearchTimer");
        searchUpdateTextTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the Timer's own thread, so reading the field and starting the
                // request are moved onto handlerWrapper.
                handlerWrapper.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        String text = searchEdit.getText().toString();
                        PodcastEpisodeActivity.this.searchPodcastEpisodes(text);
                    }
                });
            }
        }, 1500);
    }

    private void cancelSearchTextChangedListener()
    {
        if(searchUpdateTextTimer != null)
        {
            searchUpdateTextTimer.cancel();
            searchUpdateTextTimer = null;
        }
    }

    private void setupEditorListeners()
    {
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View arg0, boolean arg1)
            {
                // While the field has focus the cancel button is expanded; losing focus collapses
                // it.
                if(arg0 == searchEdit)
                {
                    if(arg1)
                    {
                        PodcastEpisodeActivity.this.showSearchButton(true);
                    }
                    else
                    {
                        PodcastEpisodeActivity.this.showSearchButton(false);
                    }
                }
            }
        });

        searchEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                searchEdit.requestFocus();
                PodcastEpisodeActivity.this.showSearchButton(true);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
                // Every change restarts the debounce, including clearing the field;
                // searchPodcastEpisodes then ignores the empty text.
                startSearchTextChangedListener();
                if(arg0.length() > 0)
                {
                    searchHintTextView.setVisibility(View.GONE);
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    searchHintTextView.setVisibility(View.VISIBLE);
                    clearSearchButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable arg0)
            {
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2)
            {
                // The keyboard's search action searches at once. The debounce timer still pending
                // fires later with the same text, which searchPodcastEpisodes skips as equal to
                // state's search text.
                if(arg1 == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchPodcastEpisodes(arg0.getText().toString());
                    PodcastEpisodeActivity.this.showSearchButton(false);
                    PodcastEpisodeActivity.this.hideKeyboard();
                    podcastEpisodeLayout.requestFocus();
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Clearing fires onTextChanged with empty text, which shows the hint and hides
                // this button; the debounced search that follows is ignored because the text is
                // empty.
                searchEdit.getText().clear();
                searchEdit.requestFocus();
            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Reloads only if a search was active. Resetting the search text first also means
                // searching the same words again is not skipped as a duplicate.
                if(!TextUtils.isEmpty(state.getSearchText()))
                {
                    state.setSearchText("");
                    loadPodcastsEpisodes(state.getUrl(), nonFirstRequestRunnable);
                }
                PodcastEpisodeActivity.this.showSearchButton(false);
                PodcastEpisodeActivity.this.clearSearchButton.setVisibility(View.GONE);
                PodcastEpisodeActivity.this.searchEdit.getText().clear();
                podcastEpisodeLayout.requestFocus();
                PodcastEpisodeActivity.this.hideKeyboard();
            }
        });

        // The layout is made focusable and points every focus direction at itself, so it can take
        // focus away from the search field. That collapses the cancel button through the focus
        // listener.
        podcastEpisodeLayout.setFocusable(true);
        podcastEpisodeLayout.setNextFocusDownId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusUpId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusLeftId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusRightId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setFocusableInTouchMode(true);
        podcastEpisodeLayout.requestFocus();
    }

    /**
     * Collapses the cancel button by setting its width to 0 and expands it with WRAP_CONTENT,
     * instead of changing its visibility.
     */
    private void showSearchButton(boolean show)
    {
        if(show)
        {
            ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cancelSearchButton.setLayoutParams(layoutParams);
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
            layoutParams.width = 0;
            cancelSearchButton.setLayoutParams(layoutParams);
        }
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Shows the indicator, takes a new request id and starts the fetch. onSuccess decides how the
     * result is applied: first fill, replace or append. The first load, the reset after cancel and
     * paging all use it.
     */
    private void loadPodcastsEpisodes(String url, RunnableWithParams<PodcastEpisode> onSuccess)
    {
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);
        makeTransparentListOnMotorola(podcastEpisodeListView);
        int startId = requestCounter.incrementAndGet();
        mirabexHttpUtils.getPodcastEpisodes(url, handlerWrapper, new PodcastEpisodeListItemProviderDataCallback(startId, onSuccess));
    }

    /**
     * Searches only when data exists (its search URL is needed), the text is non-empty, and it
     * differs from the active search. Example: with "rock" active, "rock" and "" are both skipped.
     * The text is stored before the request, so repeats are filtered while it is in flight.
     */
    private void searchPodcastEpisodes(String searchText)
    {
        if(podcastEpisode != null && !StringUtils.isEmpty(searchText) && !searchText.equals(state.getSearchText()))
        {
            state.setSearchText(searchText);
            showIndicator(indicatorImageView);
            indicatorImageLayout.setVisibility(View.VISIBLE);
            makeTransparentListOnMotorola(podcastEpisodeListView);
            int startId = requestCounter.incrementAndGet();
            mirabexHttpUtils.serachPodcastsEpisodes(podcastEpisode.getSearchUrl(), searchText, handlerWrapper, new PodcastEpisodeListItemProviderDataCallback(startId, nonFirstRequestRunnable));
        }
    }

    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ListViewHolder
    {
        public TextView lineName;

        public TextView lineDescription;

        public ListViewHolder(View listView)
        {
            lineName = (TextView)listView.findViewById(R.id.podcast_episode_title_textview);
            lineDescription = (TextView)listView.findViewById(R.id.podcast_episode_descr_textview);
        }
    }

    private void setupList()
    {
        podcastEpisodeListView.setScrollingCacheEnabled(false);
        podcastEpisodeListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // Each tap builds an intent from the tapped episode and the podcast data in
        // podcastEpisode, so podcastEpisode must be loaded by the time rows are shown.
        podcastEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Episode episode = (Episode)parent.getItemAtPosition(position);
                if(episode != null)
                {
                    Intent intent = new Intent();
                    // The video branch passes the episode's next-screen URI and the pre-roll
                    // settings. The pre-roll ad data goes along only when the podcast has any.
                    if(state.isVideo())
                    {
                        intent.putExtra("uri", episode.getNxtScrnUrl());

                        intent.putExtra("finish_on_completion", true);
                        intent.putExtra("PREROLL_VIDEO_TYPE", podcastEpisode.getPreRollVideoPreRollAudio());
                        intent.putExtra("PREROLL_VIDEO_RESET_TIMEOUT", podcastEpisode.getPreRollVideoRestartTimeout());

                        AdInterstitialData prerollVideoData = podcastEpisode.extractPreRollVideoData();

                        if(prerollVideoData != null)
                        {
                            AdInterstitialDataParser parser = (AdInterstitialDataParser)parserFactory.getParser(AdInterstitialData.class);
                            // Serialized to a string because the intent carries it as a plain
                            // extra.
                            String params = parser.serialize(prerollVideoData, null).toString();

                            intent.putExtra("PREROLL_VIDEO_PARAMETERS", params);
                        }

                        intent.setClass(PodcastEpisodeActivity.this, VideoActivity.class);
                        intent.setPackage(PodcastEpisodeActivity.this.getPackageName());
                        MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, VideoActivity.class, intent);
                    }
                    else
                    {
                        // The audio branch copies the podcast's image, id, name and pre-roll
                        // settings into a DownloadItem next to the episode, then serializes it
                        // into the intent.
                        DownloadItem item = new DownloadItem();
                        item.setEpisode(episode);

                        item.setPodcastImgUrl(podcastEpisode.getImgUrl());
                        item.setPodcastId(podcastEpisode.getPodcastId());
                        item.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
                        item.setPodcastImgHeight(podcastEpisode.getImgHeight());
                        item.setPodcastImgWidth(podcastEpisode.getImgWidth());
                        item.setPodcastName(podcastEpisode.getPodcastName());
                        AdInterstitialData adInterstitialData = podcastEpisode.extractPreRollVideoData();

                        if(adInterstitialData != null)
                        {
                            item.setAdInterstitialData(adInterstitialData);
                        }

                        item.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
                        item.setPodcastPreRollAudioVideoState(podcastEpisode.getPreRollVideoPreRollAudio());
                        item.setPodcastPreRollVideoPeriod(podcastEpisode.getPreRollVideoRestartTimeout());

                        String description = podcastEpisode.getPodcastDescription();

                        // Falls back from the loaded data to the intent extra, then to "", so the
                        // item never gets a null description.
                        if(TextUtils.isEmpty(description))
                        {
                            description = getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION");
                            if(TextUtils.isEmpty(description))
                            {
                                description = "";
                            }
                        }

                        item.setPodcastDescription(description);

                        item.setTrackName(state.getTitle());

                        intent.putExtra("EXTRA_USE_DOWNLOADS", false);
                        intent.setClass(PodcastEpisodeActivity.this, EpisodeActivity.class);

                        DownloadItemParser parser = (DownloadItemParser)parserFactory.getParser(DownloadItem.class);
                        String downloadItem = parser.serialize(item, null).toString();

                        intent.putExtra(DownloadItem.class.getSimpleName(), downloadItem);
                        MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, EpisodeActivity.class, intent);
                    }
                }
            }
        });
    }

    /**
     * ArrayAdapter that reports one extra, hidden row while more pages exist; binding that row
     * fetches the next page.
     */
    private class PodcastEpisodeListAdapter extends ArrayAdapter<Episode>
    {
        /**
         * Starts true so no loader row appears before the first updateList.
         */
        private boolean isItemsListEnd = true;

        private String nextListUrl;

        public PodcastEpisodeListAdapter()
        {
            super(PodcastEpisodeActivity.this, R.layout.podcast_episode, new ArrayList<Episode>());
        }

        /**
         * Takes the end-of-list flag and next-page URL from the latest response. isNewEpisodes
         * true replaces the rows and false appends them.
         */
        public void updateList(boolean isNewEpisodes, PodcastEpisode podcastEpisode)
        {
            isItemsListEnd = podcastEpisode.isEol();
            nextListUrl = podcastEpisode.getNextListUrl();
            if(isNewEpisodes)
            {
                clear();
            }

            // ArrayAdapter.addAll exists only from API 11 (HONEYCOMB), so older devices add one by
            // one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                addAll(podcastEpisode.getEpisodes());
            }
            else
            {
                for(Episode episode : podcastEpisode.getEpisodes())
                {
                    add(episode);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Example: 20 episodes with more pages gives 21, and row index 20 is the loader row.
         */
        @Override
        public int getCount()
        {
            if(isItemsListEnd)
                return super.getCount();
            else
                return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Reuses a recycled row when the list supplies one, and only inflates and sets up a
            // new row otherwise.
            View listItemView = convertView;
            ListViewHolder listViewHolder = null;
            if(listItemView == null)
            {
                listItemView = getLayoutInflater().inflate(R.layout.podcast_episode, null);
                uiManager.setDefaultFontForView(listItemView);

                listViewHolder = new ListViewHolder(listItemView);

                listItemView.setTag(listViewHolder);
                AbsListView.LayoutParams defaultParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                listItemView.setLayoutParams(defaultParams);

                uiCalculations.setup(R.id.podcast_episode_text_layout, listItemView.findViewById(R.id.podcast_episode_text_layout));

                VerticalViewAdapter.disableDrawingCaches(listItemView);
            }
            else
            {
                listViewHolder = (ListViewHolder)listItemView.getTag();
            }

            // The extra last row is hidden and triggers loading of the next page
            if(position == getCount() - 1 && !isItemsListEnd)
            {
                // Every time the loader row is bound a new page request starts. A rebind before
                // the response arrives supersedes the earlier request, whose result requestCounter
                // then drops.
                listItemView.setVisibility(View.GONE);
                loadPodcastsEpisodes(nextListUrl, loadNextRequestRunnable);
            }
            else
            {
                // A recycled view may have been the hidden loader row, so visibility must be
                // restored here.
                listItemView.setVisibility(View.VISIBLE);

                Episode episode = getItem(position);
                listViewHolder.lineName.setText(episode.getEpisodeTitle());
                listViewHolder.lineDescription.setText(episode.getEpisodeDescription());
            }

            return listItemView;
        }
    }

    /**
     * Fills the header from podcastEpisode and state, so it needs podcastEpisode set. The image is
     * fetched only when URL, MD5 and podcast name are all present, with the URL-encoded name
     * passed as a key; a null drawable leaves the current image in place.
     */
    private void initializePodcastEpisodesUi()
    {
        int imageWidth = (int)getResources().getDimension(R.dimen.podcast_image_width);

        float radius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);

        podcastImageView.setRadius(radius);
        podcastImageView.setCornersEnabled(true, true, true, true);

        if(!TextUtils.isEmpty(podcastEpisode.getImgUrl()) && !TextUtils.isEmpty(podcastEpisode.getImgUrlMd5()) && !TextUtils.isEmpty(podcastEpisode.getPodcastName()))
        {
            podcastAtlasCache.loadOrGetDrawable(podcastEpisode.getImgUrl(), URLEncoder.encode(podcastEpisode.getPodcastName()), podcastEpisode.getImgUrlMd5(), imageWidth, imageWidth, true, null, new AtlasCache.LoadDrawableCallback()
            {

                @Override
                public void loaded(Drawable drawable, Object extra)
                {
                    if(drawable != null)
                        podcastImageView.setImageDrawable(drawable);
                }
            }, handlerWrapper.getHandler());
        }

        uiCalculations.setup(R.id.podcast_episode_imageview, podcastImageView);

        podcastTitleTextView.setText(state.getPodcastName());

        // Height of one line of small text in the default typeface and scale.
        int descHeight = uiCalculations.getHeightForTextForRes(R.dimen.small_text_size, uiManager.getDefaultTypeface(), uiManager.getDefaultScale());

        // Description area is four text lines high
        ViewGroup.LayoutParams descParams = podcastDescTextView.getLayoutParams();
        descParams.height = descHeight * 4;
        podcastDescTextView.setLayoutParams(descParams);

        podcastDescTextView.setText(state.getPodcastDescription());

        podcastNameTextView.setText(state.getPodcastAuthor());
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView()
    {
        return adPlace != null ? adPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer()
    {
        return adBannerConteiner;
    }

    /**
     * Builds the banner request from the ad fields of the loaded data; before any data exists it
     * falls back to the base class defaults.
     */
    @Override
    protected AdRequestProperties createAdBannerProperties()
    {
        AdRequestProperties properties = null;
        if(podcastEpisode != null)
        {
            properties = new AdRequestProperties();
            properties.setAdParameters(podcastEpisode.getAdListParameters());
            properties.setHeightFromString(podcastEpisode.getAdListHeight());
            properties.setWidthFromString(podcastEpisode.getAdListWidth());
            properties.setPartnerId(podcastEpisode.getAdListPartnerId());
            properties.setSiteId(podcastEpisode.getAdListSiteId());
            properties.setPollTimeFromString(podcastEpisode.getAdListPollTime());
        }
        else
        {
            properties = super.createAdBannerProperties();
        }
        return properties;
    }

    /**
     * Any key or touch input restarts the auto-close countdown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        this.autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        this.autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reactivates the image cache and redraws the rows, since bound rows can trigger a page fetch,
     * and then restarts the auto-close timer.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        podcastAtlasCache.activate();

        if(podcastEpisodeListView.getAdapter() != null)
            ((ArrayAdapter<?>)podcastEpisodeListView.getAdapter()).notifyDataSetChanged();
        this.autoCloseController.startTimer();
    }

    @Override
    protected void onPause()
    {
        // Stops pending image loads before the activity pauses.
        podcastAtlasCache.cancelAll();

        super.onPause();
    }

    /**
     * Builds a fresh state from intent extras. The search text is left unset here, so a new screen
     * starts without a search.
     */
    @Override
    protected void onLoad()
    {
        super.onLoad();
        state = new PodcastActivity.PodcastActivityState();
        state.setUrl(getIntent().getStringExtra(SHARED_NEXT_SCREEN_URL));
        state.setVideo(getIntent().getBooleanExtra("isVideo", false));
        state.setPodcastAuthor(getIntent().getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION"));
        state.setPodcastDescription(getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION"));
        state.setPodcastName(getIntent().getStringExtra("EXTRA_PODCAST_NAME"));
    }

    /**
     * Persists the loaded data and the state so onRestore can rebuild the screen without a network
     * call.
     */
    @Override
    protected void onSave()
    {
        super.onSave();
        storageDAO.backupData(PodcastEpisode.class, podcastEpisode);
        storageDAO.backupSerializableToPersistence(PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY, state);
    }

    @Override
    protected void onRestore()
    {
        super.onRestore();
        // Restores the data and state stored by onSave and registers the playlist candidate again.
        // This uses state's podcast name, where the runnables use the episode data's name.
        podcastEpisode = (PodcastEpisode)storageDAO.restoreData(PodcastEpisode.class);
        searchUrl = podcastEpisode.getSearchUrl();
        state = (PodcastActivity.PodcastActivityState)storageDAO.restoreSerialazableFromPersistence(PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY);

        audioServiceController.clearEpisodesPlaylistCandidate();
        audioServiceController.addEpisodesPlaylistCandidate(podcastEpisode, state.getPodcastName());
    }
}
