/*
 * Drives a vertical RecyclerView of page lines built from a PageMaster. It wires the list, uses
 * one gesture listener to tell vertical list drags from horizontal menu swipes, and runs a
 * timer-driven auto scroll that moves to the next block once each block's pause has run out. It
 * also loads cover images through four named atlas caches, stamping each ImageView with a fresh id
 * so that late callbacks for a recycled view are dropped. Pause, resume and ad visibility events
 * are passed on to registered listeners. Setup needs configure, which stores the initializer, and
 * then initialize at step 1; the timer, gestures and image loaders all share the handler and the
 * state fields set there.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.VerticalUiShareUiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.atlas.CarouselAtlasCache;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared instance holds the auto-scroll state and the image id counter, so every caller sees
 * the same timer and ids.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {
	public static final int INVALID_IMAGE_ID      = -1;
	/**
	 * States of the auto-scroll machine stepped by autoScrollTimerTick. START reads the first
	 * visible line's pause, and WAIT counts that pause down. The gesture listener sets
	 * START_USER_ACTION and END_USER_ACTION. NOOP holds between posting a scroll and
	 * setStateAfterScroll.
	 */
	public static final int AUTO_SCROLL_START = 0;
	public static final int AUTO_SCROLL_START_USER_ACTION = 1;
	public static final int AUTO_SCROLL_END_USER_ACTION = 2;
	public static final int AUTO_SCROLL_WAIT = 3;
	public static final int AUTO_SCROLL_NOOP = 4;
	/**
	 * Starting value of the left_tries tag. With 1, the first null drawable retries after 500 ms.
	 * The second one falls back to a no-image or no-cover image, and any later one is skipped.
	 */
	public static final int MAX_LOAD_IMAGE_TRIES_COUNT = 1;
	/**
	 * Countdown in milliseconds loaded on the first START_USER_ACTION tick before auto scroll may
	 * resume.
	 */
	public static final int DEFAULT_TIME_FOR_USER_ACTION = 30 * 1000; // 30 sec

	public static final int DEFAULT_PAGE_MASTER_UPDATE_INTERVAL = 30 * 1000; // 30sec

	/**
	 * Gates log, log_w and the building of the long load-image message.
	 */
	private boolean log = true;


	@Inject private VerticalViewFactory viewFactory;

	/**
	 * The four caches are cancelled together on pause and activated together on resume;
	 * getAtlasForViewStyle picks between the first two.
	 */
	@Inject @Named("current_master") private AtlasCache currentMasterAtlasCache;
	@Inject @Named("podcasts_playlist") private AtlasCache podcastPlaylistAtlasCache;
	@Inject @Named("titles") private AtlasCache titlesMasterAtlasCache;
	@Inject @Named("carousel") private AtlasCache carouselMasterAtlasCache;
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private AdSyncController adSyncController;
	@Inject private DataManager dataManager;
	@Inject private TestingHelper testingHelper;
	@Inject private InterstitialController interstitialController;
	@Inject private AdBannerRequestController adBannerRequestController;
	@Inject private ImageLoader imageLoader;
	@Inject private ImageDecoder imageDecoder;
	@Inject private UiManager uiManager;

	/**
	 * Written by configure and read by initialize at step 1, so configure has to run first.
	 */
	private ControllerInitializer initializer;

	private RecyclerView recyclerView;
	private ViewGroup tempHolderLayout;
	private ViewGroup adMarvelHidedLayout;
	private BlockFactory blockFactory;

	private HandlerWrapper handler;

	private MainActivity context;
	private ChangeMultistationHelper changeMultistationHelper;

	private MenuController menuController;

	private VerticalUiShareUiController shareUiController;

	private int rssHeadlines;

	private AtomicInteger cachedModelCounter = new AtomicInteger();

	/**
	 * The cast throws ClassCastException if initializerData is not a ControllerInitializer.
	 */
	@Override
	public void configure(Context context, Object initializerData) {
		initializer = (ControllerInitializer) initializerData;

	}

	/**
	 * Only step 1 does any work; other steps return at once. If configure has not run, initializer
	 * is null and this step fails with a NullPointerException.
	 */
	@Override
	public void initialize(Context context, int step) {
		if (step == 1) {
			initialize((MainActivity) context, initializer.getRecyclerView(), initializer.getTempHolderLayout(),
					initializer.getAdMarvelHidedLayout(), initializer.getPageMaster(), initializer.getHandler(), initializer.getChangeMultistationHelper());
			setRssHeadlines(initializer.getRssHeadlines());
		}
	}

	@Override
	public int getName() {
		return 4;
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	public ViewGroup getTempHolderLayout() {
		return tempHolderLayout;
	}

	/**
	 * Bundle of views, page master, handler, helper and headline count, handed through configure's
	 * untyped parameter and unpacked in initialize.
	 */
	public static class ControllerInitializer {
		private RecyclerView recyclerView;
		private ViewGroup tempHolderLayout;
		private ViewGroup adMarvelHidedLayout;
		private PageMaster pageMaster;
		private HandlerWrapper handler;
		private ChangeMultistationHelper changeMultistationHelper;
		private int rssHeadlines;

		public ChangeMultistationHelper getChangeMultistationHelper() {
			return changeMultistationHelper;
		}

		public HandlerWrapper getHandler() {
			return handler;
		}

		public RecyclerView getRecyclerView() {
			return recyclerView;
		}

		public ViewGroup getTempHolderLayout() {
			return tempHolderLayout;
		}

		public PageMaster getPageMaster() {
			return pageMaster;
		}

		public int getRssHeadlines() {
			return rssHeadlines;
		}
		public ViewGroup getAdMarvelHidedLayout() {
			return adMarvelHidedLayout;
		}

		public ControllerInitializer(
				RecyclerView recyclerView,
				ViewGroup tempHolderLayout,
				ViewGroup adMarvelHidedLayout,
				PageMaster pageMaster,
				HandlerWrapper handler,
				ChangeMultistationHelper changeMultistationHelper,
				int rssHeadlines) {
			this.recyclerView = recyclerView;
			this.tempHolderLayout = tempHolderLayout;
			this.adMarvelHidedLayout = adMarvelHidedLayout;
			this.pageMaster = pageMaster;
			this.handler = handler;
			this.changeMultistationHelper = changeMultistationHelper;
			this.rssHeadlines = rssHeadlines;
		}
	}

	/**
	 * Order matters here. The layout manager is given to both the RecyclerView and the
	 * BlockFactory before the adapter is built from the page master, and the carousel count is
	 * taken from the same page master. The gesture listener is created last, so the timer and the
	 * list are wired before any touch state exists.
	 */
	private void initialize(MainActivity context, RecyclerView recyclerView, ViewGroup tempHolderLayout,
							ViewGroup adMarvelHidedLayout,
							PageMaster pageMaster, HandlerWrapper handler, ChangeMultistationHelper changeMultistationHelper) {
		this.recyclerView = recyclerView;

		VerticalViewAdapter.disableDrawingCaches(this.recyclerView);
		this.tempHolderLayout = tempHolderLayout;
		this.adMarvelHidedLayout = adMarvelHidedLayout;
		this.handler = handler;
		this.context = context;
		this.changeMultistationHelper = changeMultistationHelper;

		this.blockFactory = new BlockFactory(this.context, handler);
		layoutManager = new LinearLayoutManager(context);
		this.recyclerView.setLayoutManager(layoutManager);
		this.blockFactory.setLayoutManager(layoutManager);
		this.blockFactory.createAdapterFromPageMaster(pageMaster);
		totalCarousels = blockFactory.findAllCarousels(pageMaster);

		// Replaces the default of 30 px with the calculated offset for this screen; scrollToItem
		// uses it to skip a line that has almost scrolled away.
		startNextItemOffset = viewFactory.getUiCalculations().get(R.id.block_next_cell_offset, CalculationTypes.Height);

		this.recyclerView.setAdapter(blockFactory.getAdapter());

		// Swipe lock distance is 2.5% of screen width, for example 1080 px gives 27 px.
		threshold = getCalculations().getScreenWidth() * 0.025f;

		// Return values reach the caller through GestureDetector.onTouchEvent. Only onFling during
		// a menu swipe returns true.
		this.detectorListener = new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				log("down");
				autoScrollState = AUTO_SCROLL_START_USER_ACTION;

				isCellsSwiped = false;
				isMenuSwiped = false;
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				log("wasUserAction = true onShowPress");
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				log("up");
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
				// A tap that ends a menu swipe still completes it, with zero velocity.
				if(isMenuSwiped){
					getMenu().completeSwipe(0);
				}
				isCellsSwiped = false;
				isMenuSwiped = false;
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				log("scroll " + distanceX + ", " + distanceY);

				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;

				// The first movement past the threshold locks the gesture. It becomes a list drag
				// only when the menu is closed and the vertical move is large enough; otherwise a
				// large enough horizontal move makes it a menu swipe. For example, with a 27 px
				// threshold, distanceY 30 with the menu closed locks cells. The lock holds until
				// onDown, onSingleTapUp or onFling resets it.
				if(!isCellsSwiped && !isMenuSwiped){
					if(getMenu().isClose() && Math.abs(distanceY) > threshold) {
						isCellsSwiped = true;
					} else if (Math.abs(distanceX) > threshold){
						isMenuSwiped = true;
					}
				}

				// Each scroll event while locked to the menu passes its horizontal delta on to the
				// menu.
				if(isMenuSwiped){
					getMenu().updateSwipe(distanceX);
				}



				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				log("wasUserAction = true onLongPress #5");
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				log("fling " + velocityX/getCalculations().getScreenWidth() + ", " + velocityY/getCalculations().getScreenHeight());

				wasUserAction = true;
				boolean res = false;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
				if(isMenuSwiped){
					// complete swipe
					int absVelocityX = (int) velocityX;
					getMenu().completeSwipe(absVelocityX);
					res = true;
				}
				isCellsSwiped = false;
				isMenuSwiped = false;
				return res;
			}
		};
        // Runs after the adapter is attached so the list draws the lines just built.
        blockFactory.notifyAdapterDataChanged();

		shareUiController = uiManager.createVerticalUiShareController(getMainActivity());
	}



	public VerticalUiShareUiController getShareUiController() {
		return shareUiController;
	}

	public UiManager getUiManager() {
		return uiManager;
	}

	/**
	 * Fetched lazily from uiManager with key 70 and cached. A null result is not cached, so the
	 * lookup is tried again on the next call.
	 */
	private MenuController getMenu() {
		if(menuController == null)
			menuController = (MenuController) uiManager.getPlayer(70);

		return menuController;
	}

	public UiCalculations getCalculations() {
		return viewFactory.getUiCalculations();
	}

	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public ChangeMultistationHelper getChangeMultistationHelper() {
		return changeMultistationHelper;
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	public BlockFactory getBlockFactory() {
		return blockFactory;
	}

	public ViewGroup getAdMarvelHidedLayout() {
		return adMarvelHidedLayout;
	}

	public MainActivity getMainActivity() {
		return this.context;
	}

	public VerticalViewFactory getViewFactory() {
		return this.viewFactory;
	}

	public AtlasCache getCurrentMasterAtlasCache() {
		return currentMasterAtlasCache;
	}

	public AtlasCache getPodcastPlaylistAtlasCache() {
		return podcastPlaylistAtlasCache;
	}

	public AtlasCache getTitlesMasterAtlasCache() {
		return titlesMasterAtlasCache;
	}

	public AtlasCache getCarouselMasterAtlasCache() {
		return carouselMasterAtlasCache;
	}


	public HandlerWrapper getHandler() {
		return handler;
	}

	// ---------------------------------------------------- auto scroll fields ---------------------------
	private Timer autoScrollTimer;
	private int autoScrollState = AUTO_SCROLL_START;
	/**
	 * Milliseconds left before the next scroll, counted down by elapsed wall-clock time between
	 * ticks.
	 */
	private long autoScrollTimeout = 0;
	/**
	 * Adapter position whose pause is being counted; if the first visible position changes, WAIT
	 * restarts from START.
	 */
	private int lastAutoScrollIndex = -1;
	/**
	 * Wall-clock milliseconds of the last countdown tick, used to measure each tick's elapsed
	 * time.
	 */
	private long lastTimeout = 0;
	private int startNextItemOffset = 30;

	/**
	 * When set, start requests are only recorded in needStartAutoScrollTimer until
	 * enableAutoScrollTimer runs.
	 */
	private boolean autoScrollTimerDisabled = false;
	private boolean needStartAutoScrollTimer = false;
	private LinearLayoutManager layoutManager;
	/**
	 * Set by every gesture callback except onDown, and cleared by the tick when auto scroll
	 * resumes.
	 */
	private boolean wasUserAction = false;
	float threshold = 0;

	private GestureDetector.OnGestureListener detectorListener = null;
	/**
	 * Direction locks for the current gesture; at most one of these is set at a time.
	 */
	private boolean isMenuSwiped = false;
	private boolean isCellsSwiped = false;

	public GestureDetector.OnGestureListener getGestureDetectorListener() {
		return detectorListener;
	}

	/**
	 * Cancels the timer, scrolls to the line, then restarts it, so counting begins again from
	 * START after the 2-second first delay.
	 */
	public void scrollTo(VerticalUiLine line) {
		log("scroll-by-adSync");
		cancelAutoScrollTimer();
		autoScrollState = AUTO_SCROLL_START;
		scrollToItem(line.getPosition());
		startAutoScrollTimer();
	}
	/**
	 * Called on every tick. When the menu reports that its auto-close time has passed since the
	 * last action, the action time is reset and the menu closed.
	 */
	private void checkAutoCloseTimer(){
		if(getMenu() != null && getMenu().checkAutoCloseTimer(getMainActivity().getLastActionTime())){
			getMainActivity().setLastActionTime();
			getMenu().closeMenu();
		}
	}


	/**
	 * Set in initialize and used as the divisor in getRowsCountInDependOfTotalCarousels.
	 */
	private int totalCarousels = 0;
	/**
	 * Posted to the handler by the timer thread about once a second. It makes one state step and
	 * then checks the menu auto-close.
	 */
	private Runnable autoScrollTimerTick = new Runnable() {
		@Override
		public void run() {
			switch (autoScrollState){
				case AUTO_SCROLL_START:
					int visiblePosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
					// A position of -1 means no item is laid out, so auto scroll stops until it is
					// started again.
					if (visiblePosition != -1) {
						VerticalUiLine line = blockFactory.getAdapter().getAllLines().get(visiblePosition);
						if(blockFactory.getAdapter().isValidItem(line)){
							// The pause is given in seconds, for example 8 becomes 8000 ms to
							// count down in WAIT.
							autoScrollTimeout = line.getData().getPageItem().getLayoutPauseDuration()*1000;
							lastAutoScrollIndex = visiblePosition;
							lastTimeout = Calendar.getInstance().getTimeInMillis();
							autoScrollState = AUTO_SCROLL_WAIT;
						} else {
							log("No first item - cancel auto scroll");
							cancelAutoScrollTimer();
						}
					} else {
						log("No first item - cancel auto scroll");
						cancelAutoScrollTimer();
					}
					break;
				case AUTO_SCROLL_START_USER_ACTION:
					// The first tick after onDown loads the 30-second countdown. Later ticks
					// subtract the elapsed time, and once it drops below zero the machine returns
					// to START.
					if(!wasUserAction) {
						autoScrollTimeout = DEFAULT_TIME_FOR_USER_ACTION;
						wasUserAction = true;
					} else {
						long delta = Calendar.getInstance().getTimeInMillis() - lastTimeout;
						lastTimeout = Calendar.getInstance().getTimeInMillis();
						if(delta > 0) {
							autoScrollTimeout -= delta;
							if (autoScrollTimeout < 0) {
								wasUserAction = false;
								autoScrollState = AUTO_SCROLL_START;
							}
						}
					}
					break;

				case AUTO_SCROLL_WAIT:
					visiblePosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
					// For example, an 8000 ms pause with 1-second ticks goes below zero after
					// about nine ticks. The scroll is then posted, and NOOP stops further
					// counting.
					if (lastAutoScrollIndex == visiblePosition) {
						long delta = Calendar.getInstance().getTimeInMillis() - lastTimeout;
						lastTimeout = Calendar.getInstance().getTimeInMillis();
						if(delta > 0) {
							autoScrollTimeout -= delta;
							if(autoScrollTimeout < 0){
								handler.post(scrollToRunnable);
								autoScrollState = AUTO_SCROLL_NOOP;
							}
						}
					} else {
						// The user or a scroll moved the list, so the new first line's pause is
						// read again.
						autoScrollState = AUTO_SCROLL_START;
					}
					break;

				case AUTO_SCROLL_END_USER_ACTION:
					// The gesture has ended, so counting restarts from START with whatever line is
					// now first.
					if(wasUserAction) {
						wasUserAction = false;
						autoScrollState = AUTO_SCROLL_START;
					}
					break;
			}
			checkAutoCloseTimer();
		}
	};

	/**
	 * Index -1 asks scrollToItem for the start of the next block, or for the top when none is
	 * left.
	 */
	private Runnable scrollToRunnable = new Runnable() {
		@Override
		public void run() {
			scrollToItem(-1);
		}
	};

	/**
	 * Posted 2 seconds after every scrollToItem. It changes only NOOP, so a user action state set
	 * in the meantime is kept.
	 */
	private Runnable setStateAfterScroll = new Runnable() {
		@Override
		public void run() {
			if(autoScrollState == AUTO_SCROLL_NOOP) {
				autoScrollState = AUTO_SCROLL_START;
			}
		}
	};

	/**
	 * Whether a timer was running is read before cancelAutoScrollTimer clears
	 * needStartAutoScrollTimer, so enable can restart it.
	 */
	public void disableAutoScrollTimer() {
		synchronized (this) {
			boolean wasScheduled = autoScrollTimer != null;
			cancelAutoScrollTimer();
			needStartAutoScrollTimer = wasScheduled;
			autoScrollTimerDisabled = true;
		}
	}

	public void enableAutoScrollTimer() {
		synchronized (this) {
			autoScrollTimerDisabled = false;
			if(needStartAutoScrollTimer) {
				startAutoScrollTimer();
			}
		}
	}

	/**
	 * Any earlier timer is cancelled, so at most one runs. The TimerTask runs on the Timer thread
	 * and only posts the tick, first after 2000 ms and then every 1000 ms, so state changes happen
	 * on the handler's thread.
	 */
	public void startAutoScrollTimer() {
		synchronized (this) {
			cancelAutoScrollTimer();
			if(autoScrollTimerDisabled) {
				needStartAutoScrollTimer = true;
			} else {
				autoScrollState = AUTO_SCROLL_START;
				autoScrollTimer = new Timer();
				autoScrollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(autoScrollTimerTick);
					}
				}, 2000, 1000);
			}
		}
	}

	/**
	 * Works out a pixel distance and scrolls by it, rather than jumping to a position. The first
	 * and last visible positions are first clamped into 0 to itemCount-1.
	 */
	private void scrollToItem(int indexScrollTo) {
		int firstVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		int lastVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
		int itemCount = blockFactory.getAdapter().getItemCount();

		log("scroll to index: " + indexScrollTo);

		if(firstVisible < 0){
			log("FirstVisible less zero");
			firstVisible = 0;
		}

		if(firstVisible >= itemCount){
			log("FirstVisible Out of bound = " + firstVisible);
			firstVisible = itemCount-1;
		}

		if(lastVisible < 0){
			log("LastVisible less zero");
			lastVisible = 0;
		}

		if(lastVisible >= itemCount){
			log("LastVisible Out of bound = " + lastVisible);
			lastVisible = itemCount-1;
		}

		VerticalUiLine firstVisibleLine = blockFactory.getAdapter().getAllLines().get(firstVisible);
		VerticalUiLine lastVisibleLine = blockFactory.getAdapter().getAllLines().get(lastVisible);



		log("current line: " + firstVisibleLine.getPosition());

		int positionAtBlockStart = -1;
		int currentDisplayedHeight = 0;

		// Adds up the heights of visible-type lines above the first visible one, which gives the
		// height already scrolled, and notes the first block start among them.
		for (int i = 0; i < firstVisible; ++i) {
			VerticalUiLine line = blockFactory.getAdapter().getAllLines().get(i);

			// check line visibility
			if(!BlockFactory.getTextVisibilityFromLocalId(line.getType()))
				continue;
			currentDisplayedHeight += line.getLineHeight();

			if(line.isBlockStart() && positionAtBlockStart == -1){
				positionAtBlockStart = i;
			}
		}

		// The line height plus its view's top, which is negative when partly scrolled off, gives
		// the part still on screen. For example, a height of 200 and a top of -180 leave 20.
		int currentLineDisplayedHeight = firstVisibleLine.getLineHeight();
		log("currentLineDisplayedHeight: " + currentLineDisplayedHeight);
		if (recyclerView.getLayoutManager().getItemCount() > 0) {
			View tempView = recyclerView.getLayoutManager().findViewByPosition(firstVisible);
			if (tempView != null)
				currentLineDisplayedHeight += tempView.getTop();
		}

		// A line showing less than startNextItemOffset counts as passed. For example, 20 < 30
		// moves on to the next line and adds the passed line to the scrolled height.
		if (currentLineDisplayedHeight < startNextItemOffset) {
			if (firstVisible < blockFactory.getAdapter().getItemCount() - 1) {
				currentDisplayedHeight += firstVisibleLine.getLineHeight();
				if (firstVisibleLine.isBlockStart() && positionAtBlockStart == -1) {
					positionAtBlockStart = firstVisible;
				}

				firstVisible += 1;
				firstVisibleLine = blockFactory.getAdapter().getAllLines().get(firstVisible);
				currentLineDisplayedHeight = firstVisibleLine.getLineHeight();
				if (recyclerView.getLayoutManager().getItemCount() > 0) {
					View tempView = ((LinearLayoutManager) recyclerView.getLayoutManager()).findViewByPosition(firstVisible);
					if (tempView != null) {
						currentLineDisplayedHeight += tempView.getTop();
					}
				}
			}
		}

		int totalHeight = 0;

		// Adds the heights of visible lines after the current one until the next block start. The
		// distance is that sum plus what remains of the current line, for example 150 + 100 + 120
		// = 370.
		if(indexScrollTo == -1){
			int targetLineDisplayedHeight = 0;
			int targetLineIndex = -1;
			for (int i = firstVisible+1; i < recyclerView.getAdapter().getItemCount(); ++i) {
				VerticalUiLine line = blockFactory.getAdapter().getAllLines().get(i);

				if (line == null || !BlockFactory.getTextVisibilityFromLocalId(line.getType())) {
					continue;
				}

				if (!line.isBlockStart())
					targetLineDisplayedHeight += line.getLineHeight();
				else {
					targetLineIndex = i;
					break;
				}
			}

			// With no later block, or with a fake line as the last visible one, -1 marks a scroll
			// back to position 0.
			if(targetLineIndex == -1 || BlockFactory.getLineTypeFromLocalId(lastVisibleLine.getType()) == BlockFactory.LineTypes.TYPE_FAKE) {
				// no further block: scroll back to the top
				totalHeight = -1;
				currentLineDisplayedHeight = firstVisibleLine.getLineHeight();
			}
			else {
				totalHeight = targetLineDisplayedHeight + currentLineDisplayedHeight;
			}
		}
		else {

			if (recyclerView.getLayoutManager().getItemCount() > 0) {
				View tempView = ((LinearLayoutManager) recyclerView.getLayoutManager()).findViewByPosition(0);
				if (tempView != null)
					tempView.getTop();
			}

			// Heights of visible lines before the target, minus the height already scrolled, give
			// the distance from the current top.
			for (int i = 0; i < indexScrollTo; ++i) {
				VerticalUiLine line = blockFactory.getAdapter().getAllLines().get(i);
				// check line visibility
				if (!BlockFactory.getTextVisibilityFromLocalId(line.getType()))
					continue;
				totalHeight += line.getLineHeight();
			}
			totalHeight -= currentDisplayedHeight;
		}

		if (totalHeight > 0) {
			// Adds 3 dp before truncating, for example a density of 2.75 adds 8.25 px, so the
			// target line sits just past the edge.
			int scrollingY = (int) (totalHeight + context.getResources().getDisplayMetrics().density * 3);
			recyclerView.smoothScrollBy(0, scrollingY);
		}
		else if(totalHeight == -1){
			recyclerView.smoothScrollToPosition(0);
		}
		// Posted on every path, including when no scroll happens, so NOOP is always left.
		handler.postDelayed(setStateAfterScroll, 2000);
	}

	public void cancelAutoScrollTimer() {
		synchronized (this) {
			if(autoScrollTimer != null) {
				autoScrollTimer.cancel();
				autoScrollTimer = null;
			}
			needStartAutoScrollTimer = false;
		}
	}

	/**
	 * Synchronized increment, so each call returns a new id. Views are tagged with it, and loader
	 * callbacks compare against it to drop stale results.
	 */
	public synchronized int getNextImageID() {
		lastImageId++;
		return lastImageId;
	}

	/**
	 * The new id makes any pending load for this view ignore its result, and the loading
	 * placeholder shows until a new load lands.
	 */
	public void refreshImageBackground(ImageView imageView) {
		imageView.setTag(R.id.block_id_image, getNextImageID());
		imageView.setImageResource(R.drawable.loading);
	}


	public void refreshImageBackgroundForAd(ImageView imageView) {
		imageView.setTag(R.id.block_id_image, getNextImageID());
		imageView.setImageResource(R.drawable.ad_loading);
	}

	/**
	 * Prefers the decoder's not-available bitmap when the decoder is a TunekastImageDecoder, and
	 * falls back to the no_image resource otherwise.
	 */
	public void setImageToNoImage(final ImageView imageView) {
		imageView.setTag(R.id.block_id_image, getNextImageID());
		if(imageDecoder instanceof TunekastImageDecoder) {
			imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
		} else {
			imageView.setImageResource(R.drawable.no_image);
		}
	}

	public void setImageNoCover(AtlasCache cache, final ImageView imageView) {
		imageView.setTag(R.id.block_id_image, getNextImageID());
		// File name and md5 come from default shared preferences, defaulting to empty, and load
		// under the atlas name "nocover".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String noCoverFileName = prefs.getString("SHARED_NO_COVER_FILE_NAME", "");
		String noCoverFileMd5 = prefs.getString("SHARED_NO_COVER_FILE_MD5", "");
		cache.loadOrGetDrawable(noCoverFileName, "nocover", noCoverFileMd5, null, null, true, null, new AtlasCache.LoadDrawableCallback() {
			@Override
			public void loaded(Drawable drawable, Object context) {
				imageView.setImageDrawable(drawable);
			}
		}, handler.getHandler());
	}


	/**
	 * An empty url shows the no-image picture. Otherwise a reload is skipped only when both md5
	 * values are non-empty and equal ignoring case. The md5 is stored after the call, so the next
	 * bind can compare against it.
	 */
	public void checkAndLoadImage(final String nameForAtlas, final String url, final String md5, final ImageView imageView, AtlasCache cache, Integer width, Integer height, boolean tryAfterFail) {
		if (TextUtils.isEmpty(url)) {
			setImageToNoImage(imageView);
		} else {
			String previousMd5 = (String) imageView.getTag(R.id.vertical_ui_image_md5);
			boolean needLoad = TextUtils.isEmpty(previousMd5) || TextUtils.isEmpty(md5) || !previousMd5.equalsIgnoreCase(md5);
			if (needLoad) {
				refreshImageBackground(imageView);
				loadImage(nameForAtlas, url, md5, imageView, cache, width, height, true);
			}

			imageView.setTag(R.id.vertical_ui_image_md5, md5);
		}
	}

	private int lastImageId = 0;

	/**
	 * Each call takes a new id and resets the retry counter, so retries from an earlier load on
	 * the same view stop at the id check.
	 */
	public void loadImage(final String nameForAtlas, final String url, final String md5, final ImageView imageView, AtlasCache cache,
						  final Integer width, final Integer height, final boolean tryAfterFail) {
		final int imageViewImageId = getNextImageID();

		if(log) {
			log("load image : " + ((!TextUtils.isEmpty(nameForAtlas)) ? "<"+nameForAtlas+">" : "<no name>") +
					", md5=" + ((!TextUtils.isEmpty(md5)) ? "<"+md5+">" : "<no md5>") + "url=" + url);
		}

		imageView.setTag(R.id.block_id_image, imageViewImageId);
		imageView.setTag(R.id.left_tries, MAX_LOAD_IMAGE_TRIES_COUNT);
		internalLoadImage(url, nameForAtlas, md5, imageView, cache, width, height, imageViewImageId, tryAfterFail);
	}

	private void internalLoadImage(final String url, final String nameForAtlas, final String md5, final ImageView imageView,
								   final AtlasCache atlasCache, final Integer width, final Integer height,
								   final int imageViewImageId, final boolean tryAfterFail) {
		// The callback posts to the handler, and the result applies only if the view still carries
		// this call's id, since a recycled view gets a new one.
		atlasCache.loadOrGetDrawable(url, nameForAtlas, md5, width, height, true, null, new AtlasCache.LoadDrawableCallback() {
			@Override
			public void loaded(final Drawable drawable, Object callbackContext) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (imageView.getTag(R.id.block_id_image) instanceof Integer && ((Integer) imageView.getTag(R.id.block_id_image)) == imageViewImageId) {
							if (drawable != null) {
								log("Loaded : " + nameForAtlas);
								imageView.setImageDrawable(drawable);
							} else {
								log_w("Try to reload : " + nameForAtlas);

								boolean tryAgain = true;
								boolean imageNotFound = false;

								// Retry trace with the counter at 1: the first failure sets it to
								// 0 and retries. The second sets it to -1 and falls back. A third
								// failure only logs.
								if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
									imageView.setTag(R.id.left_tries, MAX_LOAD_IMAGE_TRIES_COUNT - 1);
								}
								else {
									int leftCount = (int) imageView.getTag(R.id.left_tries);
									if (leftCount == 0) {
										imageView.setTag(R.id.left_tries, leftCount - 1);
										log_w("Can't load image, use no cover for :" + nameForAtlas);
										imageNotFound = true;
									} else if (leftCount < 0) {
										log_w("Can't load image. Skipping :" + nameForAtlas);
										tryAgain = false;
									} else {
										imageView.setTag(R.id.left_tries, leftCount - 1);
									}
								}

								if (tryAgain) {
									if (imageNotFound) {
										// When tryAfterFail is true, the no-image picture is
										// shown. Otherwise the no-cover file from preferences is
										// loaded under the same id, so the id check still applies.
										if (tryAfterFail) {
											setImageToNoImage(imageView);
										} else {
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
											final String noCoverFileName = prefs.getString("SHARED_NO_COVER_FILE_NAME", "");
											final String noCoverFileMd5 = prefs.getString("SHARED_NO_COVER_FILE_MD5", "");

											handler.post(new Runnable() {
												@Override
												public void run() {
													if (((Integer) imageView.getTag(R.id.block_id_image)) == imageViewImageId) {
														internalLoadImage(noCoverFileName, "nocover", noCoverFileMd5, imageView,
																atlasCache, null, null, imageViewImageId, tryAfterFail);
													}
												}
											});
										}
									} else {
										// Retries after 500 ms, only if the view has not been
										// given a new id in the meantime.
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (((Integer) imageView.getTag(R.id.block_id_image)) == imageViewImageId) {
													internalLoadImage(url, nameForAtlas, md5, imageView, atlasCache, width, height, imageViewImageId, tryAfterFail);
												}
											}
										}, 500);
									}
								}
							}
						}
					}
				});
			}
		}, handler.getHandler());
	}

	/**
	 * Plain list with no duplicate check; a listener registered twice is notified twice.
	 */
	private ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

	public interface ActivityListener {
		void onResume(Activity activity);
		void onPause(Activity activity);
		void hideAd();
		void showAd();
	}

	public void registerActivityListener(ActivityListener listener) {
		activityListeners.add(listener);
	}

	public void unregisterActivityListener(ActivityListener listener) {
		activityListeners.remove(listener);
	}

	/**
	 * Stops auto scroll and cancels pending atlas loads before telling listeners.
	 */
	public void onPauseActivity(Activity activity) {
		cancelAutoScrollTimer();
		atlasCancellAll();
		for (ActivityListener listener : activityListeners) {
			listener.onPause(activity);
		}
	}

	private void atlasCancellAll() {
		currentMasterAtlasCache.cancelAll();
		podcastPlaylistAtlasCache.cancelAll();
		titlesMasterAtlasCache.cancelAll();
		carouselMasterAtlasCache.cancelAll();
	}

	private void atlasActivate() {
		currentMasterAtlasCache.activate();
		podcastPlaylistAtlasCache.activate();
		titlesMasterAtlasCache.activate();
		carouselMasterAtlasCache.activate();
	}

	/**
	 * Starts the timer, whose first tick comes after 2 seconds, and activates the caches before
	 * listeners resume. Finally it asks the media service for metadata.
	 */
	public void onResumeActivity(Activity activity) {
		startAutoScrollTimer();
		atlasActivate();
		for (ActivityListener listener : activityListeners) {
			listener.onResume(activity);
		}

		context.getAudioServiceController().getMediaServiceFacade().requestMetadataEnabled();
	}

	public void hideAds() {
		for (ActivityListener listener : activityListeners) {
			LogFactory.get().i("VerticalViewAdCell", "hideAds listener = " + listener);
			listener.hideAd();
		}
	}

	public void showAds() {
		for (ActivityListener listener : activityListeners) {
			LogFactory.get().i("VerticalViewAdCell", "showAds");
			listener.showAd();
		}
	}

	/**
	 * Style 1 maps to the current-master cache; any other value maps to the podcast playlist
	 * cache.
	 */
	public AtlasCache getAtlasForViewStyle(int viewStyle) {
		if(viewStyle == 1) {
			return currentMasterAtlasCache;
		} else {
			return podcastPlaylistAtlasCache;
		}
	}

	/**
	 * Needs initialize to have run, since recyclerView and blockFactory are used without null
	 * checks. The adapter is detached before the BlockFactory is disposed.
	 */
	@Override
	public void dispose() {
		cancelAutoScrollTimer();
		if (recyclerView.getAdapter() != null) {
			recyclerView.setAdapter(null);
		}
		blockFactory.dispose();
		activityListeners.clear();
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public AdSyncController getAdSyncController() {
		return adSyncController;
	}

	public AdBannerRequestController getAdBannerRequestController() {
		return adBannerRequestController;
	}

	/**
	 * Returns true only for an up event that ends an active menu swipe. That swipe is completed
	 * with zero velocity and both locks are cleared.
	 */
	public boolean checkUpPressedAction(MotionEvent event) {
		boolean res = true;
		if (event.getAction() == MotionEvent.ACTION_UP && isMenuSwiped) {
			if (getMenu() != null) {
				getMenu().completeSwipe(0);
			}
			isMenuSwiped = false;
			isCellsSwiped = false;
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Carried as the cache callback context. The constructor stamps the id on the view, and
	 * isImageNotUpdated stays true only while the view keeps that id.
	 */
	private static class LoadDrawableContextHelper {
		public ImageView imageView;
		public int id;

		public LoadDrawableContextHelper(ImageView imageView, int id) {
			imageView.setTag(R.id.block_id_image, id);
			this.imageView = imageView;
			this.id = id;
		}

		public int getImageViewId() {
			Integer res = (Integer) imageView.getTag(R.id.block_id_image);
			return res != null ? res : -1;
		}

		public boolean isImageNotUpdated() {
			return id == getImageViewId();
		}
	}

	/**
	 * Passes the helper as callback context and false where the other loaders pass true. There is
	 * no retry: a null drawable shows the not-available image under a new id.
	 */
	public void newLoadImage(final String nameForAtlas, final String url, final String md5, final ImageView imageView, AtlasCache cache, Integer width, Integer height) {
		if(TextUtils.isEmpty(url)){
			imageView.setTag(R.id.block_id_image, getNextImageID());
			if(imageDecoder instanceof TunekastImageDecoder) {
				imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
			} else {
				imageView.setImageResource(R.drawable.no_image);
			}
		} else {
			String previousMd5 = (String) imageView.getTag(R.id.vertical_ui_image_md5);
			boolean needLoad = TextUtils.isEmpty(previousMd5) || TextUtils.isEmpty(md5) || !previousMd5.equalsIgnoreCase(md5);
			if(needLoad){
				final LoadDrawableContextHelper contextHelper = new LoadDrawableContextHelper(imageView, getNextImageID());
				imageView.setImageResource(R.drawable.loading);
				cache.loadOrGetDrawable(url, nameForAtlas, md5, width, height, false, contextHelper, new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(final Drawable drawable, Object context) {
						LoadDrawableContextHelper loadDrawableContextHelper = (LoadDrawableContextHelper) context;
						if (loadDrawableContextHelper.isImageNotUpdated()) {
							if (drawable != null) {
								contextHelper.imageView.setImageDrawable(drawable);
							} else {
								imageView.setTag(R.id.block_id_image, getNextImageID());
								if (imageDecoder instanceof TunekastImageDecoder) {
									imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
								} else {
									imageView.setImageResource(R.drawable.no_image);
								}
							}
						}
					}
				}, getHandler().getHandler());
			}
		}
	}

	public void log(String text) {
		if(log) LogFactory.get().i(VerticalUiController.class, text);
	}
	public void log_w(String text) {
		if(log) LogFactory.get().w(VerticalUiController.class, text);
	}

	public int getTotalCarousels(){
		return totalCarousels;
	}

	/**
	 * Integer division with a floor of 2. For example, a ROWS_COUNT of 13 with 3 carousels gives
	 * 12 / 3 = 4, while 13 carousels gives 0 and is raised to 2.
	 */
	public int getRowsCountInDependOfTotalCarousels(){
		return Math.max(2, (CarouselAtlasCache.ROWS_COUNT - 1)/totalCarousels);
	}

	/**
	 * Polling adapter with a fixed url and interval. Loads go through mirabexHttpUtils with this
	 * controller's handler.
	 */
	private class PageMasterModelAdapter implements ModelAdapter<PageMaster> {
		private String url;
		private int interval;

		public PageMasterModelAdapter(String url, int interval) {
			this.url = url;
			this.interval = interval;
		}

		@Override
		public int getPollingTime(PageMaster pageMaster) {
			return interval;
		}

		@Override
		public String getPollingUrl(PageMaster pageMaster) {
			return url;
		}

		@Override
		public void load(String url, int timeout, DataCallback<PageMaster> callback) {
			mirabexHttpUtils.getPageMaster(url, handler, callback);

		}

		/**
		 * Both present means updated when the items md5 values differ ignoring case. Only the
		 * second present means true, and every other case means false.
		 */
		@Override
		public boolean isUpdated(PageMaster pageMaster1, PageMaster pageMaster2) {
			boolean res = false;
			if(pageMaster1 != null && pageMaster2 != null) {
				res = !pageMaster1.getItemsMd5().equalsIgnoreCase(pageMaster2.getItemsMd5());
			} else if(pageMaster1 != null || pageMaster2 == null) {
				res = false;
			} else
				res = true;
			return res;
		}

		@Override
		public void loadAdditionalContent(PageMaster pageMaster, int i, Runnable runnable) {
			// Has no extra content to load, so it runs the continuation at once on the calling
			// thread.
			runnable.run();
		}
	}

}
