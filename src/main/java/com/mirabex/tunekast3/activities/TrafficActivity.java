/*
 * Shows a list of traffic reports loaded from the address in the launching intent, and lets the
 * user play single reports, play all of them, or reorder them by dragging. onCreate wires the
 * header buttons and the ad banner, then initializeTraffic registers an error handler and asks the
 * TrafficHelper to load the data. The load callback either builds the list, its header and the
 * banner, or shows a message box that closes the screen. The helper reports playback changes
 * through a listener that posts list refreshes to handlerWrapper; onResume registers that listener
 * and onPause removes it. When the screen is finishing, onPause saves the item order, stops
 * traffic audio and restores any service state the helper kept.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.net.URLEncoder;
import java.util.Random;

import roboguice.inject.InjectView;

public class TrafficActivity extends BaseAdActivity {

    /**
     * Callback the helper invokes on load failures; t may be null, and then only the description
     * is logged (see initializeTraffic).
     */
    public interface ErrorRunnable {
        void onError(Throwable t, String description);
    }

    /**
     * Number of retries each road icon load gets after its first failure; loadImage stores it on
     * the view under left_tries, so one image is requested at most four times.
     */
    protected static final int MAX_TRIES_COUNT = 3;

    /**
     * Created only in initializeListView after the data has loaded, so it is null until then; the
     * edit button and updateList check for that.
     */
    private ArrayAdapter<TrafficItem> listAdapter;

    /**
     * Built in code rather than inflated and added to listLayout in initializeListView; null
     * before the load completes.
     */
    private DragSortListView listView;

    /**
     * Lives in the list header, so it stays null until initializeListView runs, and updatePlayAll
     * does nothing while it is null.
     */
    private TextView playAllView;

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    /*
     * Views injected by RoboGuice
     */
    @InjectView(R.id.traffic_list_layout)
    private RelativeLayout listLayout;

    @InjectView(R.id.traffic_header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.traffic_header_subtitle_textview)
    private TextView subtitleTextView;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.header_button_edit)
    private Button editButton;

    @InjectView(R.id.traffic_header_subtitle_textview)
    private TextView cityTextView;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    @InjectView(R.id.header_back_button_area)
    private View buttonArea;

    /*
     * Fields injected by Guice
     */
    @Inject
    private TrafficHelper trafficHelper;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;

    /**
     * Spinner in the list header, shown while startPlayAll prepares playback; set in
     * initializeListView.
     */
    private View loadingView;

    /**
     * Ad place for the "traffic" banner, created in onCreate; getAdView returns null before that.
     */
    private AdManager.AdBannerPlace adPlace;

    /**
     * Read from the "nxt_scrn_url" intent extra and passed to loadTrafficMaster.
     */
    private String url;

    private LayoutInflater inflater;

    /**
     * Both callbacks post the refresh through handlerWrapper rather than touching views on the
     * caller's thread. The listener is registered in onResume and removed in onPause, so it fires
     * only while the screen is in the foreground.
     */
    private TrafficHelper.AudioCompleteListener audioCompleteListener = new TrafficHelper.AudioCompleteListener() {

        @Override
        public void onAudioStopped(final String trackId, final boolean completed) {
            handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    // A stopped track, finished or not, changes which row shows its stop button
                    // and what the play-all label reads.
                    updateList();
                }
            });
        }

        @Override
        public void onNeedUpdate() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    updateList();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields marked @InjectView are filled from this layout, so the view setup below must
        // follow this call.
        setContentView(R.layout.traffic_layout);
        inflater = getLayoutInflater();
        url = getIntent().getStringExtra("nxt_scrn_url");

        // The header stays empty until the load callback sets the page title and city.
        titleTextView.setText("");
        cityTextView.setText("");

        // Busy indicator that the load callback in initializeTraffic hides again.
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);

        headerBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Widens the back button's touch target to the surrounding area.
        expandTouchArea(buttonArea, headerBackButton);

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored until the load callback has built the list.
                if (listView == null || listAdapter == null) {
                    return;
                }
                // Drag mode on means the user tapped Done: the order is saved first, and the label
                // and drag mode only switch back in the save callback. Entering drag mode needs no
                // save. notifyDataSetChanged makes getView swap the play and stop buttons for the
                // drag handle.
                if (listView.isDragEnabled()) {
                    trafficHelper.saveData(handlerWrapper, new Runnable() {

                        @Override
                        public void run() {
                            editButton.setText(R.string.traffic_edit_label);
                            listView.setDragEnabled(false);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    editButton.setText(R.string.traffic_edit_done_label);
                    listView.setDragEnabled(true);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        // Starts the asynchronous load; the list and most of the header are filled later in its
        // callback.
        initializeTraffic();

        // The banner is created here and initialized again in the load callback once the traffic
        // data is present, when createAdBannerProperties can use the helper's properties.
        adPlace = adBannerRequestController.createPlace("traffic", "banner", this,
                adBannerContainer);
        adBannerRequestController.createBannerForPlace(adPlace);
        initializeAdBanner();
    }

    private void startLoadingAnimation() {
        // Full turn about the view's center every 2000 ms, repeated until stopLoadingAnimation
        // clears it.
        Animation a = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        a.setDuration(2000);
        a.setRepeatCount(Animation.INFINITE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(a);
    }

    /**
     * Runs only from the play-all flow, after initializeListView has set loadingView.
     */
    private void stopLoadingAnimation() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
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

    /**
     * Ad targeting comes from the helper when it supplies properties; a null result falls back to
     * the base class defaults.
     */
    @Override
    protected AdRequestProperties createAdBannerProperties() {
        AdRequestProperties props = trafficHelper.getAdProperties();
        if (props == null) {
            props = super.createAdBannerProperties();
        }
        return props;
    }

    @Override
    protected void onPause() {
        // Cancels pending image loads; onResume calls activate on the same cache.
        atlasCache.cancelAll();
        super.onPause();
        trafficHelper.unregisterListener(audioCompleteListener);
        trafficHelper.setTrafficScreen(false);
        // Runs only when the screen is closing, not on a plain pause: save the order with no
        // callback, stop traffic audio, and if the helper kept an earlier service state, hand it
        // back to the audio service.
        if (isFinishing()) {
            trafficHelper.saveData(handlerWrapper, null);
            trafficHelper.updateRequestGenerator();
            audioServiceController.stopTraffic(true);
            Object state = trafficHelper.getServiceState();
            if (state != null) {
                audioServiceController.restoreCurrent(state);
            }
        }
    }

    /**
     * Can be called before the list exists, since updatePlayAll and this method both check for
     * null views.
     */
    private void updateList() {
        updatePlayAll();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        atlasCache.activate();
        // Marks the traffic screen as shown and registers the listener, then refreshes in case
        // playback changed while the screen was paused.
        trafficHelper.setTrafficScreen(true);
        trafficHelper.registerListener(audioCompleteListener);
        updateList();
        // The auto-close timer runs while the screen is visible; each key or touch event below
        // resets it.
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

    private void initializeTraffic() {
        // Errors are posted to the handler, logged under TrafficHelper with the throwable when one
        // is given, and reported to the user as a connection error toast.
        trafficHelper.setErrorHandler(new ErrorRunnable() {

            @Override
            public void onError(final Throwable t, final String description) {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        if (t != null) {
                            LogFactory.get().e(TrafficHelper.class, "TrafficHelper: " + description, t);
                        } else {
                            LogFactory.get().e(TrafficHelper.class, "TrafficHelper: " + description);
                        }
                        CustomToast.showToast(TrafficActivity.this, R.string.connection_error);
                    }
                });

            }
        });
        // Success is judged only by getTrafficMaster being non-null when the completion runs.
        trafficHelper.loadTrafficMaster(handlerWrapper, url, new Runnable() {
            @Override
            public void run() {
                final TrafficActivity activity = TrafficActivity.this;

                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                // With data, the banner is refreshed and its timer started, the list is built and
                // the page name goes to analytics; without data, a message box explains that the
                // service is unavailable and closes the screen when dismissed.
                if (trafficHelper.getTrafficMaster() != null) {
                    initializeAdBanner();
                    startAdBannerTimer(0);
                    initializeListView();
                    GoogleAnalytics.sendScreenName(activity, activity.trafficHelper.getTrafficMaster().getPageName());
                } else {
                    DialogUtils.showMessageBox(activity, activity.getString(R.string.traffic_title), TrafficActivity.this.getString(R.string.traffic_service_unavalable), new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * The label offers to stop only when the service is playing traffic and the helper is in
     * play-all mode, because playing a single row also counts as traffic playback; otherwise it
     * offers to play the report.
     */
    private void updatePlayAll() {
        if (playAllView != null) {
            if (audioServiceController.isPlayTraffic() && trafficHelper.isPlayAll()) {
                playAllView.setText(R.string.traffic_stop_play_all_label);
                playAllView.setTextColor(getResources().getColor(R.drawable.red_text_selector));
            } else {
                playAllView.setText(R.string.traffic_play_my_report_label);
                playAllView.setTextColor(getResources().getColorStateList(R.drawable.transparent_button_text_selector));
            }
        }
    }

    private void initializeListView() {
        titleTextView.setText(trafficHelper.getTrafficMaster().getPageTitle());
        cityTextView.setText(trafficHelper.getTrafficMaster().getCity());

        // Width passed to each road icon load; the height is left null.
        final int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);

        // Inflated with no parent, then added as the list's header view; its four condition dots
        // get the same sizing as the condition image in the rows.
        final View header = getLayoutInflater().inflate(R.layout.traffic_list_header, null);
        uiManager.setDefaultFontForView(header);
        uiCalculations.setup(R.id.traffic_image_condition, header.findViewById(R.id.image_green));
        uiCalculations.setup(R.id.traffic_image_condition, header.findViewById(R.id.image_red));
        uiCalculations.setup(R.id.traffic_image_condition, header.findViewById(R.id.image_yellow));
        uiCalculations.setup(R.id.traffic_image_condition, header.findViewById(R.id.image_black));

        playAllView = (TextView) header.findViewById(R.id.traffic_play_all);
        loadingView = header.findViewById(R.id.traffic_play_all_progress);
        // While play-all is running a tap stops it. Otherwise any single-row playback is stopped
        // first, and the spinner runs until startPlayAll's callback refreshes the list and hides
        // it.
        playAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View textView) {
                if (audioServiceController.isPlayTraffic() && trafficHelper.isPlayAll()) {
                    trafficHelper.updateRequestGenerator();
                    audioServiceController.stopTraffic(false);
                    updateList();
                } else {
                    startLoadingAnimation();
                    if (audioServiceController.isPlayTraffic()) {
                        audioServiceController.stopTraffic(false);
                    }

                    trafficHelper.startPlayAll(handlerWrapper, new Runnable() {

                        @Override
                        public void run() {
                            updateList();
                            stopLoadingAnimation();
                        }
                    });
                }
            }
        });
        updatePlayAll();

        // ArrayAdapter keeps the given list itself, so remove and insert in the drop listener
        // reorder the master's items, which getView and the click handlers read back by position.
        listAdapter = new ArrayAdapter<TrafficItem>(this, R.layout.traffic_item_layout,
                0, trafficHelper.getTrafficMaster().getItems()) {

            // Seeded with the current time; used only to tag image requests.
            private Random random = new Random(System.currentTimeMillis());

            // Reads the row position from the view tag set in getView. A running play-all is
            // stopped, then the item at that position is played alone.
            private View.OnClickListener onClickPlay = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    trafficHelper.updateRequestGenerator();
                    if (trafficHelper.isPlayAll()) {
                        audioServiceController.stopTraffic(false);
                    }

                    if (trafficHelper.getTrafficMaster() != null && v.getTag() != null && v.getTag() instanceof Integer) {
                        int position = (Integer) v.getTag();
                        TrafficItem item = trafficHelper.getTrafficMaster().getTrafficItem(position);
                        if (item != null) {
                            audioServiceController.playTraffic(false, item.getId(), item.getAudioUrl());
                        }
                    }
                    updateList();
                }
            };
            // Stops traffic playback when the tagged position maps to an item; a running play-all
            // is stopped before that check in any case.
            private View.OnClickListener onClickStop = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    trafficHelper.updateRequestGenerator();
                    if (trafficHelper.isPlayAll()) {
                        audioServiceController.stopTraffic(false);
                    }

                    if (trafficHelper.getTrafficMaster() != null && v.getTag() != null && v.getTag() instanceof Integer) {
                        int position = (Integer) v.getTag();
                        TrafficItem item = trafficHelper.getTrafficMaster().getTrafficItem(position);
                        if (item != null) {
                            audioServiceController.stopTraffic(false);
                        }
                    }
                    updateList();
                }
            };

            // Each call stamps the view with a fresh random number and a full retry budget. When a
            // recycled row starts a new load the stamp changes, so loaded ignores callbacks from
            // the view's earlier requests.
            private void loadImage(final TrafficItem trafficItem, final ImageView imageView, final Integer width, final Integer height) {
                long number = random.nextLong();

                // the random number marks which request the view currently waits for
                imageView.setTag(R.id.random_number, number);
                imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

                internalLoadImage(trafficItem, imageView, width, height, number);
            }

            private void internalLoadImage(final TrafficItem trafficItem, final ImageView imageView, final Integer width, final Integer height, final long number) {
                atlasCache.loadOrGetDrawable(trafficItem.getImageUrl(), URLEncoder.encode(trafficItem.getImageUrl()), trafficItem.getImageMd5(),
                        width, height, true, null, new AtlasCache.LoadDrawableCallback() {

                            @Override
                            public void loaded(Drawable drawable, Object extra) {
                                // Example: a row loading item A is stamped 17, then is reused for
                                // item B and stamped 42; when A's image arrives, its callback
                                // compares 17 with 42 and drops it.
                                if (imageView.getTag(R.id.random_number) instanceof Long) {
                                    if ((Long) imageView.getTag(R.id.random_number) == number) {
                                        // A null drawable counts as a failed load.
                                        if (drawable != null) {
                                            imageView.setImageDrawable(drawable);
                                        } else {
                                            LogFactory.get().i(TrafficActivity.class, "Bitmap is not loaded");
                                            boolean needRetry = false;
                                            // Starting at MAX_TRIES_COUNT 3, left_tries goes 3, 2,
                                            // 1, 0 over three failures, each scheduling a retry
                                            // after 500 ms; the fourth failure finds 0 and stops.
                                            if (imageView.getTag(R.id.left_tries) instanceof Integer) {
                                                int leftTries = (Integer) imageView.getTag(R.id.left_tries);
                                                if (leftTries > 0) {
                                                    leftTries--;
                                                    imageView.setTag(R.id.left_tries, leftTries);
                                                    needRetry = true;
                                                    LogFactory.get().i(TrafficActivity.class, "Left " + leftTries + " tries. Retrying");
                                                } else {
                                                    LogFactory.get().i(TrafficActivity.class, "Can't load image. Skipping.");
                                                }
                                            } else {
                                                // With no budget tag, the tag is set to 0, so
                                                // exactly one retry follows.
                                                LogFactory.get().w(TrafficActivity.class, "Left tries not found. Trying only once");
                                                imageView.setTag(R.id.left_tries, 0);
                                                needRetry = true;
                                            }

                                            if (needRetry) {
                                                // The retry reuses the same number, so its result is
                                                // applied only if the row has not been rebound in
                                                // the meantime.
                                                handlerWrapper.postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        internalLoadImage(trafficItem, imageView, width, height, number);
                                                    }
                                                }, 500);
                                            }
                                        }
                                    }
                                }
                            }
                        }, handlerWrapper.getHandler());
            }

            // Clears the icon a recycled row showed before, so nothing appears until the new image
            // loads.
            private void refreshImageBackground(ImageView imageView) {
                imageView.setImageDrawable(null);
            }

            // Codes 1, 2, 3 and 4 select the green, yellow, red and black dot; -1 clears the
            // image; any other value leaves the current image unchanged.
            private void setCondition(ImageView imageView, int condition) {
                switch (condition) {
                    case 1:
                        imageView.setImageResource(R.drawable.traffic_dot_green);
                        break;
                    case 3:
                        imageView.setImageResource(R.drawable.traffic_dot_red);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.traffic_dot_yellow);
                        break;
                    case 4:
                        imageView.setImageResource(R.drawable.traffic_dot_black);
                        break;
                    case -1:
                        imageView.setImageDrawable(null);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused; font setup and drawing cache changes happen only for newly
                // inflated views.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.traffic_item_layout, null);
                    uiManager.setDefaultFontForView(convertView);
                    VerticalViewAdapter.disableDrawingCaches(convertView);
                }
                convertView.setVisibility(View.VISIBLE);


                // Reads the item from the master by position, which matches the adapter because
                // both share one list.
                TrafficItem trafficItem = trafficHelper.getTrafficMaster().getTrafficItem(position);
                //condition image
                ImageView conditionImageView = (ImageView) convertView.findViewById(R.id.traffic_image_condition);
                setCondition(conditionImageView, trafficItem.getRoadCondition());

                //road icon
                ImageView roadIconImageView = (ImageView) convertView.findViewById(R.id.traffic_road_icon);
                refreshImageBackground(roadIconImageView);

                TextView titleTextView = (TextView) convertView.findViewById(R.id.traffic_road_title);
                TextView descriptionTextView = (TextView) convertView.findViewById(R.id.traffic_road_description);

                loadImage(trafficItem, roadIconImageView, imageWidth, null);
                titleTextView.setText(trafficItem.getLine1());
                descriptionTextView.setText(trafficItem.getLine2());

                RelativeLayout playerLayout = (RelativeLayout) convertView.findViewById(R.id.traffic_player_layout);
                View playButton = convertView.findViewById(R.id.traffic_player_play);
                View stopButton = convertView.findViewById(R.id.traffic_player_pause);
                View editButton = convertView.findViewById(R.id.traffic_player_edit);

                // onClickPlay and onClickStop read this tag back to find the row's item.
                playButton.setTag(position);
                stopButton.setTag(position);
                playButton.setOnClickListener(onClickPlay);
                stopButton.setOnClickListener(onClickStop);

                // In drag mode only the edit view is shown, and it is the drag handle registered
                // with the DragSortController.
                if (listView.isDragEnabled()) {
                    editButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.GONE);
                    // When the helper has a current play-all item, a row counts as playing if it
                    // has the same id; otherwise the service is asked whether this item's id is
                    // playing.
                    boolean playing = false;
                    if (audioServiceController.isPlayTraffic()) {
                        TrafficItem playingItem = audioServiceController.getTrafficHelper().getCurrentPlayAllPlaying();
                        if (playingItem != null) {
                            playing = trafficItem.hasSameId(playingItem);
                        } else {
                            if (audioServiceController.isPlayTrafficWithId(trafficItem.getId())) {
                                playing = true;
                            }
                        }
                    }

                    if (playing) {
                        playButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                    }
                }

                // Sizing is applied on every bind, not only for new views.
                setupSizes(convertView, conditionImageView, roadIconImageView, playerLayout);

                return convertView;
            }

            private void setupSizes(View rootView, ImageView conditionImageView, ImageView roadIconImageView, RelativeLayout playerLayout) {
                uiCalculations.setup(R.id.traffic_item_root, rootView);
                uiCalculations.setup(R.id.traffic_image_condition, conditionImageView);
                uiCalculations.setup(R.id.traffic_road_icon, roadIconImageView);
                uiCalculations.setup(R.id.traffic_player_layout, playerLayout);
            }
        };

        // addView gives the list default layout params, which are then set to fill the parent.
        listView = new DragSortListView(this, null);
        listLayout.addView(listView);
        listView.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
        listView.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;

        // The header takes list position 0, so getItemAtPosition returns no TrafficItem for it and
        // the instanceof check in onItemClick skips it.
        listView.addHeaderView(header);
        listView.setDropListener(new DragSortListView.DropListener() {

            // Moves the dragged item by removing it and inserting it at the target; equal
            // positions mean nothing moved.
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                    TrafficItem item = listAdapter.getItem(from);
                    listAdapter.remove(item);
                    listAdapter.insert(item, to);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        // Drags start only from the row's edit view, which getView shows only in drag mode;
        // dragging stays off until the Edit button is tapped.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.traffic_player_edit);
        controller.setSortEnabled(true);

        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(false);

        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(listAdapter);

        // Tapping a row toggles it: playback stops if this item's id is playing, otherwise the
        // item is played alone.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getItemAtPosition(position);
                if (obj != null && obj instanceof TrafficItem) {
                    TrafficItem item = (TrafficItem) obj;
                    if (item != null) {
                        if (audioServiceController.isPlayTrafficWithId(item.getId())) {
                            audioServiceController.stopTraffic(false);
                        } else {
                            audioServiceController.playTraffic(false, item.getId(), item.getAudioUrl());
                        }
                        updateList();
                    }
                }
            }
        });
        // Refreshes once more so the rows and play-all label reflect the current playback state.
        listAdapter.notifyDataSetChanged();
    }
}
