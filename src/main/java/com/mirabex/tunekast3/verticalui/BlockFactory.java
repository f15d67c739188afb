/*
 * Builds the vertical main-screen list from a page definition. Each page item's layout name is
 * mapped to an integer block type and then to a controller class. One controller is created lazily
 * per type and turns the item into block data whose lines feed a RecyclerView adapter. Block
 * content is then preloaded on a pool of three threads, and a shared counter tells a watcher when
 * to post the finish callback. Adapter notifications can be suspended and replayed through two
 * flags guarded by the instance lock. Static helpers pack visibility, item count, block type and
 * line type into one int local id.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class BlockFactory {

    /**
     * Polling interval in milliseconds for the watcher in startLoadContent that waits for the
     * loading counter to reach zero.
     */
    private static final int WAIT_LOAD_COMPLETE_DELAY = 200;

    /**
     * Maps an integer block type to the controller class that is instantiated by reflection for
     * it.
     */
    private HashMap<Integer, Class> controllerClassesByType = new HashMap<>();
    /**
     * Keys are lowercase names, and lookups lowercase their input first, so matching ignores case;
     * two names may share one type, as with the two text-image RSS names.
     */
    private HashMap<String, Integer> controllerTypesByName = new HashMap<>();

    /**
     * Holds one controller instance per type, shared by every page item of that type; classes
     * shared by several types still get a separate instance per type.
     */
    private HashMap<Integer, BlockItemController> blockControllersByType = new HashMap<>();

    private LayoutInflater inflater;

    private MainActivity context;

    /**
     * Starts at 0, so the first id handed out is 1; being atomic, concurrent callers never get the
     * same id.
     */
    protected AtomicInteger blockDataCounter = new AtomicInteger();

    @Inject private MirabexHttpUtils mirabexHttpUtils;

    @Inject private ParserFactory parserFactory;

    @Inject private AdSyncController adSyncController;

    @Inject private AdBannerRequestController requestController;

    @Inject private UiCalculations uiCalculations;

    @Inject private TestingHelper testingHelper;

    private LinearLayoutManager linearLayoutManager;

    private boolean notifyDataSetChangedDisabled = false;
    private boolean needCallNotifyDataSetChanged = false;

    private MainScreenRecyclerAdapter adapter;

    @Inject private VerticalUiController verticalUiController;

    private static final int MAX_LOAD_CONTENT_THREADS = 3;

    private ExecutorService threadPool;

    private HandlerWrapper handler;

    /**
     * The context must be assigned before injectMembers and fillBlockTypes, because both read it;
     * the location check in fillBlockTypes runs only once, here.
     */
    public BlockFactory(MainActivity context, HandlerWrapper handler) {
        this.handler = handler;
        this.context = context;
        RoboGuice.injectMembers(context, this);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fillBlockTypes();
    }

    /**
     * Posted through the handler so notifyDataSetChanged runs on the handler's thread; the null
     * check covers calls made before createAdapterFromPageMaster has built an adapter.
     */
    private Runnable postNotify = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public int getNextBlockDataId() {
        return blockDataCounter.incrementAndGet();
    }

    /**
     * Returns UNDEFINED (0) for a null or empty name and UNKNOWN (10) for a non-empty name with no
     * mapping; for example "RSS" becomes "rss" and yields 5, while "weather_rss" yields UNKNOWN if
     * no location was known at construction.
     */
    public int getContentBlockTypeByName(String typeName) {
        int result = BlockContentTypes.UNDEFINED;
        if (!TextUtils.isEmpty(typeName)) {
            typeName = typeName.toLowerCase();
            Integer val = controllerTypesByName.get(typeName);
            if (val != null) {
                result = val.intValue();
            } else {
                result = BlockContentTypes.UNKNOWN;
            }
        }

        return result;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A later call for the same type replaces the class, but a controller already cached for that
     * type stays in use.
     */
    public void registerBlockType(Integer type, Class controllerClass) {
        controllerClassesByType.put(type, controllerClass);
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    /**
     * The class needs a public no-argument constructor; if creation or initialize throws, the
     * error is logged, null is returned and nothing is cached, so the next call tries again. Types
     * with no registered class also give null.
     */
    public BlockItemController getOrCreateBlockControllerForType(int blockType) {
        BlockItemController result = blockControllersByType.get(blockType);
        if (result == null) {
            Class controllerClass = controllerClassesByType.get(blockType);
            if (controllerClass != null) {
                try {
                    result = (BlockItemController) controllerClass.newInstance();
                    // Initialize runs before caching, so only fully initialized controllers enter
                    // the cache.
                    result.initialize(this, blockType);
                    blockControllersByType.put(blockType, result);
                } catch (Exception e) {
                    LogFactory.get().e(BlockFactory.class, "Fail to create block controller for type : " + blockType, e);
                }
            }
        }
        return result;
    }

    /**
     * Gives null both for an empty name and for an unmapped one, unlike getContentBlockTypeByName,
     * which tells these cases apart.
     */
    public BlockItemController getOrCreateBlockControllerForType(String blockTypeName) {
        BlockItemController result = null;
        if (!TextUtils.isEmpty(blockTypeName)) {
            blockTypeName = blockTypeName.toLowerCase();
            Integer type = controllerTypesByName.get(blockTypeName);
            if (type != null) {
                result = getOrCreateBlockControllerForType(type.intValue());
            }
        }

        return result;
    }


    /**
     * converts content of source Page Master - to adapter items and sets it to the view
     */
    public void createAdapterFromPageMaster(PageMaster master) {
        ArrayList<VereticalUiBlockData> blocksData = new ArrayList<>();

        // The error line belongs to no block; it is handed to the adapter separately and never
        // enters the item list.
        VerticalUiLine errorLine = createErrorLine();

        //Create all blocks
        final List<PageMasterItem> pageItems = master.getPageItems();
        // Items whose layout name resolves to no controller are skipped without logging; only a
        // null result from createBlockData is logged.
        for (PageMasterItem pageMasterItem : pageItems) {
            String blockTypeName = pageMasterItem.getLayoutContent();

            BlockItemController controller = getOrCreateBlockControllerForType(blockTypeName);
            if (controller != null) {
                // Called for each page item, so a controller shared by several items of one type
                // receives the listener once per item.
                controller.registerActivityListener(verticalUiController);
                VereticalUiBlockData blockData = controller.createBlockData(pageMasterItem);
                if (blockData != null) {
                    blocksData.add(blockData);
                } else {
                    LogFactory.get().e(BlockFactory.class, "fail to create block for type = " + blockTypeName);
                }
            }
        }

        //add fake block at the end
        FakeBlockController fakeBlockController = (FakeBlockController) getOrCreateBlockControllerForType(BlockContentTypes.FAKE);
        // The FAKE type is registered with FakeBlockController, which is why the cast holds; its
        // block is appended after all page blocks and is given the whole master.
        if (fakeBlockController != null) {
            fakeBlockController.setPageMaster(master);
            blocksData.add(fakeBlockController.createBlockData(null));
        }

        // Flattens every block's lines, in block order, into the single list the adapter shows.
        ArrayList<VerticalUiLine> items = new ArrayList<>();
        for (VereticalUiBlockData blocks : blocksData) {
            items.addAll(blocks.getLines());
        }

        // A new adapter replaces the previous one on each call, and later notifications go to it.
        adapter = new MainScreenRecyclerAdapter(context, items, this);
        adapter.setErrorFakeBlockLine(errorLine);

        // The fake block is loaded too. The finish callback reads the adapter field when it runs,
        // and it calls notifyDataSetChanged directly, so the disable flag does not hold it back.
        startLoadContent(blocksData, new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        // This is only a hint to the runtime to collect garbage.
        System.gc();
    }

    public MainScreenRecyclerAdapter getAdapter() {
        return adapter;
    }


    /**
     * The packed type is visible false, count 1, type UNKNOWN (10) and line TYPE_ERROR_FAKE (9):
     * 65536 + 2560 + 9 = 68105.
     */
    private VerticalUiLine createErrorLine() {
        VerticalUiLine result = new VerticalUiLine();

        result.setDataIndex(0);
        result.setData(null);
        result.setLineStyle(1);
        result.setBlockStart(true);
        result.setType(BlockFactory.getLocalId(false, 1, BlockContentTypes.UNKNOWN, LineTypes.TYPE_ERROR_FAKE));
        result.setController(null);
        result.setLineHeight(0);
        result.setViewHolder(null);
        result.setId(0);

        return result;
    }

    /**
     * Shutdown stops new work but lets submitted loaders finish. Resetting the counter to zero
     * lets a running watcher see completion and post its callback, and the loaders' guarded
     * decrement keeps the counter from going negative.
     */
    public void stopLoadData() {
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
        loadingContentCounter.set(0);
    }

    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }

    /**
     * While disabled, notifyAdapterDataChanged and notifyItemRangeChanged only record that a
     * refresh is owed.
     */
    public void disableNotifyDataSetChanged() {
        synchronized (this) {
            notifyDataSetChangedDisabled = true;
        }
    }

    /**
     * Replays one full refresh if any notification was held back; the lock is reentrant, so the
     * nested call does not block.
     */
    public void enableNotifyDataSetChanged() {
        synchronized (this) {
            notifyDataSetChangedDisabled = false;
            if (needCallNotifyDataSetChanged) {
                notifyAdapterDataChanged();
            }
        }
    }

    /**
     * Posts through the handler instead of calling the adapter directly, so it can be called from
     * the loader threads.
     */
    public void notifyAdapterDataChanged() {
        synchronized (this) {
            if (!notifyDataSetChangedDisabled) {
                handler.post(postNotify);
                needCallNotifyDataSetChanged = false;
            } else {
                needCallNotifyDataSetChanged = true;
            }
        }
    }

    /**
     * Unlike notifyAdapterDataChanged, this calls the adapter on the caller's thread. A range held
     * back while disabled is replayed later as a full refresh, and nothing is recorded when there
     * is no adapter yet.
     */
    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        synchronized (this) {
            if (adapter != null) {
                if (!notifyDataSetChangedDisabled) {
                    adapter.notifyItemRangeChanged(positionStart, itemCount);
                    needCallNotifyDataSetChanged = false;
                } else {
                    needCallNotifyDataSetChanged = true;
                }
            }
        }
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public MainActivity getMainActivity() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Reads the controller from the activity on every call rather than returning the injected
     * field.
     */
    public VerticalUiController verticalUi() {
        return context.getVerticalUiController();
    }

    public ParserFactory getParserFacory() {
        return parserFactory;
    }

    public AdSyncController getAdSyncController() {
        return adSyncController;
    }

    public AdBannerRequestController getRequestController() {
        return requestController;
    }

    public LinearLayoutManager getLayoutManager() {
        return linearLayoutManager;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        linearLayoutManager = layoutManager;
    }

    /**
     * Counts page items, not distinct types, whose controller is a carousel; controllers are
     * created and cached along the way.
     */
    public int findAllCarousels(PageMaster master) {
        int carouselCount = 0;
        final List<PageMasterItem> pageItems = master.getPageItems();
        for (PageMasterItem pageMasterItem : pageItems) {
            String blockTypeName = pageMasterItem.getLayoutContent();
            BlockItemController controller = getOrCreateBlockControllerForType(blockTypeName);

            if (controller instanceof CarouselBlockController) {
                carouselCount++;
            }
        }

        return carouselCount;
    }

    /**
     * Any previous pool is shut down, so its queued loaders still run but nothing new is accepted.
     * The fixed pool queues tasks in order, so the watcher submitted last takes one of the three
     * threads once a loader frees it.
     */
    public void startLoadContent(ArrayList<VereticalUiBlockData> blocksData, final Runnable onFinishRunnable) {
        if (threadPool != null) {
            threadPool.shutdown();
        }

        threadPool = Executors.newFixedThreadPool(MAX_LOAD_CONTENT_THREADS);

        // Set before any task is submitted, so a fast loader cannot bring the count to zero early;
        // an empty list gives zero at once and the callback is posted on the first check.
        loadingContentCounter.set(blocksData.size());

        for (int i = 0; i < blocksData.size(); i++) {
            LoadContentRunnable runable = new LoadContentRunnable(blocksData.get(i));
            threadPool.submit(runable);
        }

        // With a null callback there is no watcher, and the pool stays alive until the next start,
        // stopLoadData or dispose.
        if (onFinishRunnable != null) {
            final ExecutorService executorService = threadPool;
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    boolean exit = false;
                    do {
                        // For three blocks the counter goes 3, 2, 1, 0 as loaders finish, and the
                        // callback is posted on the first poll after that, up to about 200 ms
                        // later.
                        if (loadingContentCounter.get() == 0) {
                            exit = true;
                            handler.post(onFinishRunnable);

                            // Shutting the pool down from one of its own workers does not
                            // interrupt this task; the loop has already set exit and simply
                            // returns.
                            if (threadPool != null) {
                                threadPool.shutdown();
                                threadPool = null;
                            }

                        } else {
                            try {
                                // An interrupt is logged and polling goes on until the counter
                                // reaches zero.
                                Thread.sleep(WAIT_LOAD_COMPLETE_DELAY);
                            } catch (InterruptedException e) {
                                LogFactory.get().w(BlockFactory.class, "Load data was interrupted.", e);
                            }
                        }
                    } while (!exit);
                }
            });
        }
    }

    /**
     * One task per block; it lets the block's own controller fetch that block's data off the main
     * thread.
     */
    private class LoadContentRunnable implements Runnable {
        private VereticalUiBlockData data;

        public LoadContentRunnable(VereticalUiBlockData data) {
            this.data = data;
        }

        @Override
        public void run() {
            try {
                // Exceptions are caught and logged so a failing block is still counted in the
                // finally block, and the watcher still ends.
                data.controller.preloadData(data);
            } catch (Exception e) {
                LogFactory.get().e(BlockFactory.class, "Preload Content error", e);
            } finally {
                // count this block as loaded, never going below zero
                int count;
                // Retries when another loader changes the value between get and compareAndSet;
                // once the value is zero, as after stopLoadData, the loop stops without writing.
                do {
                    count = loadingContentCounter.get();
                } while (count > 0 && !loadingContentCounter.compareAndSet(count, count - 1));
            }
        }
    }

    /**
     * Shared between the loaders, the watcher and stopLoadData; it counts blocks whose preload has
     * not yet ended.
     */
    private AtomicInteger loadingContentCounter = new AtomicInteger();

    /**
     * Clears every cached controller but leaves them in the cache, so later getOrCreate calls
     * return the same cleared instances.
     */
    public void dispose() {
        for (BlockItemController controller : blockControllersByType.values()) {
            controller.clear();
        }

        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
    }


    /**
     * Fills both tables used by lookups. Weather and traffic names and classes are added only if
     * the location provider had a location at construction. WEB_VIEW has no name or class, and
     * "webview" maps to WEB_CONTENT.
     */
    private void fillBlockTypes() {
        controllerTypesByName.put(BlockContentTypes.NAME_CURRENT_PLAYING, BlockContentTypes.CURRENT_PLAYING);
        controllerTypesByName.put(BlockContentTypes.NAME_MAIN_PLAYLIST, BlockContentTypes.MAIN_PLAYLIST);
        controllerTypesByName.put(BlockContentTypes.NAME_PODCAST, BlockContentTypes.PODCAST);
        controllerTypesByName.put(BlockContentTypes.NAME_AD, BlockContentTypes.AD);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS, BlockContentTypes.RSS);

        if (context.getLocationProvider().location() != null) {
            controllerTypesByName.put(BlockContentTypes.NAME_RSS_WEATHER, BlockContentTypes.RSS_WEATHER);
            controllerTypesByName.put(BlockContentTypes.NAME_RSS_TRAFFIC, BlockContentTypes.RSS_TRAFFIC);
        }
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_TEXT, BlockContentTypes.RSS_TEXT);

        controllerTypesByName.put(BlockContentTypes.NAME_RSS_TEXT_IMAGE, BlockContentTypes.RSS_TEXT_IMAGE);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_IMAGE_TEXT, BlockContentTypes.RSS_TEXT_IMAGE);
        controllerTypesByName.put(BlockContentTypes.NAME_EXTERNAL, BlockContentTypes.EXTERNAL);
        controllerTypesByName.put(BlockContentTypes.NAME_MEDIA, BlockContentTypes.MEDIA);
        controllerTypesByName.put(BlockContentTypes.NAME_WHATS_PLAYING, BlockContentTypes.WHATS_PLAYING);
        controllerTypesByName.put(BlockContentTypes.NAME_WEB_VIEW, BlockContentTypes.WEB_CONTENT);

        controllerTypesByName.put(BlockContentTypes.NAME_CAROUSEL, BlockContentTypes.CAROUSEL);
        controllerTypesByName.put(BlockContentTypes.NAME_TESTING, BlockContentTypes.TESTING);

        registerBlockType(BlockContentTypes.CURRENT_PLAYING, CurrentPlayingBlockController.class);
        registerBlockType(BlockContentTypes.MAIN_PLAYLIST, PlaylistBlockController.class);
        registerBlockType(BlockContentTypes.PODCAST, PodcastBlockController.class);
        registerBlockType(BlockContentTypes.AD, AdBlockController.class);
        registerBlockType(BlockContentTypes.RSS, RssBlockController.class);

        if (context.getLocationProvider().location() != null) {
            registerBlockType(BlockContentTypes.RSS_WEATHER, RssBlockController.class);
            registerBlockType(BlockContentTypes.RSS_TRAFFIC, RssBlockController.class);
        }

        registerBlockType(BlockContentTypes.EXTERNAL, WebViewBlockController.class);
        registerBlockType(BlockContentTypes.MEDIA, WebViewBlockController.class);
        registerBlockType(BlockContentTypes.RSS_TEXT, TextRssBlockController.class);
        registerBlockType(BlockContentTypes.RSS_TEXT_IMAGE, RssTextImageBlockController.class);
        registerBlockType(BlockContentTypes.WHATS_PLAYING, PlaylistBlockController.class);
        registerBlockType(BlockContentTypes.WEB_CONTENT, WebViewBlockController.class);
        registerBlockType(BlockContentTypes.CAROUSEL, CarouselBlockController.class);
        registerBlockType(BlockContentTypes.FAKE, FakeBlockController.class);


        try {
            // Loads a class named TestingBlock from this package by reflection; if it is absent,
            // Class.forName throws and the error is logged. The "testing" name stays mapped either
            // way, so it may resolve to a type with no controller.
            Class testingController = Class.forName(VerticalUiLine.class.getPackage().getName() + "." + "TestingBlock");
            if (testingController != null) {
                registerBlockType(BlockContentTypes.TESTING, testingController);
            }
        } catch (Exception e) {
            LogFactory.w("Fail to register Testing block", e);
        }
    }


    /**
     * Block type ids are stored in one byte of the local id, so they must stay below 256 to decode
     * correctly.
     */
    public static class BlockContentTypes {
        public static final int UNDEFINED = 0;
        public static final int CURRENT_PLAYING = 1;
        public static final int MAIN_PLAYLIST = 2;
        public static final int PODCAST = 3;
        public static final int AD = 4;
        public static final int RSS = 5;
        public static final int RSS_TEXT = 6;
        public static final int WHATS_PLAYING = 7;
        public static final int WEB_VIEW = 8;
        public static final int WEB_CONTENT = 9;
        public static final int UNKNOWN = 10;
        public static final int TESTING = 11;

        public static final int RSS_WEATHER = 12;
        public static final int RSS_TRAFFIC = 13;
        public static final int RSS_TEXT_IMAGE = 14;
        public static final int EXTERNAL = 15;
        public static final int MEDIA = 16;
        public static final int CAROUSEL = 17;
        public static final int FAKE = 18;

        /**
         * Lowercased so they match keys looked up after the input is lowercased.
         */
        public static final String NAME_CURRENT_PLAYING = "current_playing".toLowerCase();
        public static final String NAME_MAIN_PLAYLIST = "main_scrn_playlist".toLowerCase();
        public static final String NAME_PODCAST = "podcast".toLowerCase();
        public static final String NAME_AD = "ad".toLowerCase();
        public static final String NAME_RSS = "rss".toLowerCase();

        public static final String NAME_RSS_WEATHER = "weather_rss".toLowerCase();
        public static final String NAME_RSS_TRAFFIC = "traffic_rss".toLowerCase();

        public static final String NAME_RSS_TEXT = "rss_text".toLowerCase();

        public static final String NAME_RSS_TEXT_IMAGE = "rss_text_image".toLowerCase();

        public static final String NAME_RSS_IMAGE_TEXT = "rss_image_text".toLowerCase();
        public static final String NAME_EXTERNAL = "external".toLowerCase();
        public static final String NAME_MEDIA = "media".toLowerCase();
        public static final String NAME_WHATS_PLAYING = "whats_playing".toLowerCase();
        public static final String NAME_WEB_VIEW = "webview".toLowerCase();
        public static final String NAME_CAROUSEL = "carousel".toLowerCase();
        public static final String NAME_TESTING = "testing".toLowerCase();
    }

    /**
     * Maps the source's layout strings to spaced integer codes.
     */
    public static class LayoutContentTypes {
        public static final int TYPE_UNDEFINED = 0;
        public static final int TYPE_FACEBOOK = 10;
        public static final int TYPE_TWITTER = 20;
        public static final int TYPE_INSTAGRAM = 30;
        public static final int TYPE_PINTEREST = 40;
        public static final int TYPE_YOUTUBE = 50;
        public static final int TYPE_NEWS = 60;
        public static final int TYPE_LOCAL_NEWS = 70;

        /**
         * Input is lowercased because the string switch is case-sensitive, so "Facebook" gives 10;
         * unmatched strings give TYPE_UNDEFINED, and a null input throws NullPointerException at
         * toLowerCase.
         */
        public static int fromString(String layoutString) {
            int result = TYPE_UNDEFINED;
            layoutString = layoutString.toLowerCase();
            switch (layoutString) {
                case "facebook":
                    result = TYPE_FACEBOOK;
                    break;
                case "twitter":
                    result = TYPE_TWITTER;
                    break;
                case "instagram":
                    result = TYPE_INSTAGRAM;
                    break;
                case "pinterest":
                    result = TYPE_PINTEREST;
                    break;
                case "youtube":
                    result = TYPE_YOUTUBE;
                    break;
                case "news":
                    result = TYPE_NEWS;
                    break;
                case "local_news":
                    result = TYPE_LOCAL_NEWS;
                    break;
            }

            return result;
        }
    }

    /**
     * Line type ids occupy the lowest byte of the local id.
     */
    public static class LineTypes {
        public static final int TYPE_CURRENT_MASTER = 0;
        public static final int TYPE_PLAYLIST_CELL = 1;
        public static final int TYPE_COMMON_TITLE = 2;
        public static final int TYPE_COMMON_MORE = 3;
        public static final int TYPE_AD_CELL = 4;
        public static final int TYPE_RSS_CELL = 5;

        public static final int TYPE_TEXT_RSS_CELL = 6;
        public static final int TYPE_RSS_TEXT_IMAGE_CELL = 7;
        public static final int TYPE_FAKE = 8;

        public static final int TYPE_ERROR_FAKE = 9;
        public static final int TYPE_WEBVIEW_CELL = 10;

        public static final int TYPE_CAROUSEL_CELL = 11;
        public static final int TYPE_PODCAST_SEARCH_CELL = 12;
        public static final int TYPE_SHARE_WITH_TWITTER = 13;
        public static final int TYPE_SHARE_WITH_FACEBOOK = 14;
        public static final int TYPE_TESTING_BLOCK = 15;

        /**
         * Returns a readable label for a line type, or "unknown" for any value not listed.
         */
        public static String name(int type) {
            String name = "unknown";
            if (type == TYPE_CURRENT_MASTER) {
                name = "current_master";
            } else if (type == TYPE_PLAYLIST_CELL) {
                name = "playlist_cell";
            } else if (type == TYPE_COMMON_TITLE) {
                name = "common_title";
            } else if (type == TYPE_COMMON_MORE) {
                name = "common_more";
            } else if (type == TYPE_AD_CELL) {
                name = "ad_cell";
            } else if (type == TYPE_RSS_CELL) {
                name = "rss_cell";
            } else if (type == TYPE_TEXT_RSS_CELL) {
                name = "text_rss_cell";
            } else if (type == TYPE_RSS_TEXT_IMAGE_CELL) {
                name = "rss_text_image_cell";
            } else if (type == TYPE_FAKE) {
                name = "fake";
            } else if (type == TYPE_WEBVIEW_CELL) {
                name = "webview_cell";
            } else if (type == TYPE_CAROUSEL_CELL) {
                name = "carousel_cell";
            } else if (type == TYPE_PODCAST_SEARCH_CELL) {
                name = "podcast_search_cell";
            } else if (type == TYPE_SHARE_WITH_TWITTER) {
                name = "twitter_share";
            } else if (type == TYPE_SHARE_WITH_FACEBOOK) {
                name = "facebook_share";
            } else if (type == TYPE_TESTING_BLOCK) {
                name = "test_cell";
            } else if (type == TYPE_ERROR_FAKE) {
                name = "error_fake";
            }

            return name;
        }
    }

    /**
     * Packs four fields by shifting and adding: bit 24 up holds visibility, bits 16–23 the item
     * count, bits 8–15 the block type and bits 0–7 the line type. For example (true, 3, 5, 5)
     * gives 16777216 + 196608 + 1280 + 5 = 16975109. A field of 256 or more carries into the next
     * field.
     */
    public static int getLocalId(boolean lineVisible, int itemCount, int typeId, int lineTypeId) {
        return ((lineVisible ? 1 : 0) << 24) + (itemCount << 16) + (typeId << 8) + lineTypeId;
    }

    /**
     * returns value saved 0 byte of localId;
     */
    public static int getLineTypeFromLocalId(int localId) {
        // The mask keeps bits 0–7 only, so 16975109 decodes to line type 5.
        return (localId) & 0xFF;
    }

    /**
     * returns value saved in 1 byte of localId
     */
    public static int getItemTypeFromLocalId(int localId) {
        // Shifting by 8 then masking gives 5 for 16975109.
        return (localId >> 8) & 0xFF;
    }

    /**
     * returns value saved in 2 byte of localId
     */
    public static int getItemsCountFromLocalId(int localId) {
        // The count round-trips only below 256; a count of 300 packs as 44 here and adds 1 to the
        // visibility byte.
        return (localId >> 16) & 0xFF;
    }

    /**
     * returns value saved in 3 byte of localId
     */
    public static boolean getTextVisibilityFromLocalId(int localId) {
        // Masking after the shift drops sign extension; only an exact value of 1 in the top byte
        // reads as visible.
        return ((localId >> 24) & 0xFF) == 1;
    }

    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

}
