/*
 * Prepares application-wide objects held by an injected ObjectManager, each in a numbered slot: 0
 * audio service controller, 1 interstitial, 3 podcast downloader, 4 vertical UI, 5 episode
 * history, 6 ad sync, 7 broadcast manager, 8 data manager, 9 location provider, 10 metadata
 * storage and 12 notification manager. Every prepare method follows the same path. It reads the
 * slot, and if the slot is empty it takes an instance from the application-level RoboGuice
 * injector. It then calls register with the context, the mode and an optional initializer when
 * forced or when the object reports it is not initialized. The nested Builder gathers whatever
 * inputs a caller has and runs these methods by slot number, either one at a time or in a fixed
 * order.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.NotificationManager;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class ObjectManagerHelper {

    /**
     * Shared registry whose slots every prepare method reads and registers into; it is filled only
     * by injection, so a helper built with new would fail on its first prepare call.
     */
    @Inject
    private ObjectManager objectManager;

    public ObjectManager manager() {
        return objectManager;
    }

    public void preparePodcastDownloader(Context ctx, int mode, boolean force) {
        // When slot 3 is empty the injector's instance is used instead; with force false, repeated
        // calls do nothing once the object reports it is initialized.
        ObjectManager.ManagedObject object = objectManager.get(3);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(PodcastDownloader.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    private void log(String message) {
        LogFactory.get().i(ObjectManagerHelper.class, message);
    }

    public void prepareAudioServiceController(Context ctx, int mode, boolean force, StorageDAO storageDAO, AdMaster adMaster, StationProfile stationProfile, SliderMaster sliderMaster) {
        ObjectManager.ManagedObject object = objectManager.get(0);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(AudioServiceController.class);
            // Unlike most slots, a freshly obtained controller always counts as forced, so its own
            // initialized flag cannot keep it from registering; the splash check below still
            // applies.
            force = true;
        }
        boolean shouldRegister = force || !object.isInitialized();
        // From the splash screen the controller is registered only in mode 4
        boolean shouldRegister2 = !(ctx instanceof SplashActivity) || mode == 4;
        // For example, a call from SplashActivity with mode 2 and force true has shouldRegister
        // true but shouldRegister2 false, so nothing is restored or registered; the same call with
        // mode 4 goes ahead.
        if (shouldRegister && shouldRegister2) {

            if (stationProfile == null) {
                log("prepareAudioServiceController: stationProfile == null, restoring");
                // Falls back to the profile stored under the last station key; storageDAO is
                // dereferenced here, so it must be non-null whenever no profile is passed in.
                stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class,
                        StationLoaderHelper.getLastStationProfileKey(ctx), Boolean.FALSE);
            }

            // If the restore also yields null, nothing is registered and only the log in the else
            // branch records it.
            if (stationProfile != null) {
                // station type 0: live, 3: podcast
                if (stationProfile.getStationType() == 0) {
                    if (stationProfile.getStreamUrls() == null) {
                        log("prepareAudioServiceController: stationType = live, streamUrls is null");
                    } else {
                        log("prepareAudioServiceController: stationType = live, streamUrls count: " + stationProfile.getStreamUrls().size());
                    }
                } else if (stationProfile.getStationType() == 3) {
                    if (TextUtils.isEmpty(stationProfile.getSliderUrl())) {
                        log("prepareAudioServiceController: stationType = podcast, slider master url is empty");
                    } else {
                        log("prepareAudioServiceController: stationType = podcast, slider url :" +
                                stationProfile.getSliderUrl());
                    }

                }

                // Only types 0 and 3 lead to registration; a profile of any other type is neither
                // logged above nor registered.
                if (stationProfile.getStationType() == 0) {
                    // The stored pre-roll URL is the default; an AdMaster with pre-roll parameters
                    // replaces it with its own URL, even when that URL is null or empty.
                    String preRollAudioUrl = StationLoaderHelper.getPrerollAudioUrl(ctx);
                    if (adMaster != null && adMaster.getPrerollAudioParameters() != null) {
                        preRollAudioUrl = adMaster.getPrerollAudioParameters().getPreRollAudioUrl();
                    }
                    AudioServiceController.ControllerInitializer initializer
                            = new AudioServiceController.ControllerInitializer(stationProfile.getStationType(),
                            stationProfile.getStreamUrls(),
                            preRollAudioUrl,
                            stationProfile.getBreakingNewsUrl(),
                            stationProfile.getStreamAlertUrl(),
                            stationProfile.isRadioAutoOn(),
                            stationProfile.getTritonPassStreamUrl(),
                            stationProfile.getTritonMountKey(),
                            stationProfile.getTritonBroadcasterKey(),
                            stationProfile.getTritonStationNameKey()
                    );
                    // Live stations hand their stream URL list to the initializer.
                    objectManager.register(ctx, object, mode, initializer);

                } else if (stationProfile.getStationType() == 3) {

                    // Podcast stations pass a slider master where live stations pass stream URLs;
                    // a missing one is restored from storage, which again needs a non-null
                    // storageDAO, and the result is passed on even if it is null.
                    if (sliderMaster == null) {
                        sliderMaster = (SliderMaster) storageDAO.restoreData(SliderMaster.class);
                    }

                    // Podcasts have no stored pre-roll default, so the URL stays empty unless the
                    // AdMaster supplies one.
                    String preRollAudioUrl = "";
                    if (adMaster != null && adMaster.getPrerollAudioParameters() != null) {
                        preRollAudioUrl = adMaster.getPrerollAudioParameters().getPreRollAudioUrl();
                    }

                    AudioServiceController.ControllerInitializer initializer
                            = new AudioServiceController.ControllerInitializer(stationProfile.getStationType(),
                            sliderMaster,
                            preRollAudioUrl,
                            stationProfile.getBreakingNewsUrl(),
                            stationProfile.getStreamAlertUrl(),
                            stationProfile.isRadioAutoOn(),
                            stationProfile.getTritonPassStreamUrl(),
                            stationProfile.getTritonMountKey(),
                            stationProfile.getTritonBroadcasterKey(),
                            stationProfile.getTritonStationNameKey()
                    );
                    objectManager.register(ctx, object, mode, initializer);
                }
            } else {
                log("prepareAudioServiceController: stationProfile == null #2");
            }
        }
    }

    public void prepareInterstitialController(Context ctx, int mode, boolean force) {

        ObjectManager.ManagedObject object = objectManager.get(1);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(InterstitialController.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    public void prepareEpisodeHistoryController(Context ctx, int mode, boolean force) {
        ObjectManager.ManagedObject object = objectManager.get(5);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(EpisodeHistoryController.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    public void prepareAdSyncController(Context ctx, int mode, boolean force) {
        ObjectManager.ManagedObject object = objectManager.get(6);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(AdSyncController.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    public void prepareVerticalUiController(Context ctx, int mode, boolean force, RecyclerView recyclerList, ViewGroup recyclerRoot,
                                            ViewGroup adMarvelHidedLayout, PageMaster pageMaster, HandlerWrapper handlerWrapper,
                                            ChangeMultistationHelper changeMultistationHelper, int headlinesPerSec) {
        // Slot 4 needs views and helpers from the caller, which are bundled into the initializer
        // below.
        ObjectManager.ManagedObject object = objectManager.get(4);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(VerticalUiController.class);
        }

        // In mode 2 styles are prepared from the DataManager's station profile on every call,
        // regardless of force or the initialized flag; this uses the injector for ctx rather than
        // the application context.
        if (mode == 2) {
            DataManager dataManager = RoboGuice.getInjector(ctx).getInstance(DataManager.class);
            UiManager uiManager = RoboGuice.getInjector(ctx).getInstance(UiManager.class);
            uiManager.prepareStyles(dataManager.getStationProfile());
        }

        if (force || !object.isInitialized()) {
            // Registration happens only in mode 1, so in any other mode an uninitialized
            // controller stays unregistered here even when force is true.
            if (mode == 1) {
                VerticalUiController.ControllerInitializer controllerInitializer = new VerticalUiController.ControllerInitializer(recyclerList,
                        recyclerRoot,
                        adMarvelHidedLayout,
                        pageMaster,
                        handlerWrapper,
                        changeMultistationHelper,
                        headlinesPerSec);
                objectManager.register(ctx, object, mode, controllerInitializer);
            }
        }
    }

    public void prepareBroadcastManager(Context ctx, int mode, boolean force) {
        ObjectManager.ManagedObject object = objectManager.get(7);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(BroadcastManager.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    public void prepareDataManager(Context ctx, int mode, boolean force) {
        ObjectManager.ManagedObject object = objectManager.get(8);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(DataManager.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    public void prepareNotificationManager(Context ctx, int mode, boolean force) {
        // Same rules as the audio controller: an empty slot forces registration, and from
        // SplashActivity it registers only in mode 4.
        ObjectManager.ManagedObject object = objectManager.get(12);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(NotificationManager.class);
            force = true;
        }
        boolean shouldRegister = force || !object.isInitialized();
        boolean shouldRegister2 = !(ctx instanceof SplashActivity) || mode == 4;
        if (shouldRegister && shouldRegister2) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    /**
     * Private, and called only from Builder.prepare for slot 9; the lookup and register rule match
     * the public methods.
     */
    private void prepareLocationProvider(Context ctx, int mode, boolean force) {
        ObjectManager.ManagedObject object = objectManager.get(9);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(LocationProvider.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    /**
     * Private, and called only from Builder.prepare for slot 10.
     */
    private void prepareMetadataStorage(Context ctx, int mode, boolean force) {
        ObjectManager.ManagedObject object = objectManager.get(10);
        if (object == null) {
            object = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(MetadataStorage.class);
        }
        if (force || !object.isInitialized()) {
            objectManager.register(ctx, object, mode, null);
        }
    }

    /**
     * Collects the inputs the prepare methods need and calls them with force false, using
     * initContext as the mode for every slot. Setters return the builder for chaining; fields that
     * are never set stay null, or zero for rssHeadlines.
     */
    public static class Builder {
        private Context context;
        private int initContext;
        private StorageDAO storageDAO;
        private StationProfile stationProfile;
        private AdMaster adMaster;
        private SliderMaster sliderMaster;
        private ChangeMultistationHelper changeMultistationHelper;
        /**
         * Passed as headlinesPerSec to the vertical UI initializer; it is 0 when never set.
         */
        private int rssHeadlines;
        private HandlerWrapper handlerWrapper;
        private PageMaster pageMaster;
        private RecyclerView recyclerView;
        /**
         * Passed as recyclerRoot to the vertical UI initializer.
         */
        private ViewGroup tempHolderLayout;
        private ViewGroup adMarvelHidedLayout;
        private ObjectManagerHelper helper;

        public static Builder create(Context ctx, ObjectManagerHelper helper, int initContext) {
            return new Builder(ctx, helper, initContext);
        }


        public Builder(Context ctx, ObjectManagerHelper helper, int initContext) {
            this.helper = helper;
            context = ctx;
            this.initContext = initContext;
        }

        public Builder setStorageDAO(StorageDAO storageDAO) {
            this.storageDAO = storageDAO;
            return this;
        }

        public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper) {
            this.changeMultistationHelper = changeMultistationHelper;
            return this;
        }

        public Builder setStationProfile(StationProfile stationProfile) {
            this.stationProfile = stationProfile;
            return this;
        }


        public Builder setAdMaster(AdMaster adMaster) {
            this.adMaster = adMaster;
            return this;
        }

        public Builder setRssHeadlines(int rssHeadlines) {
            this.rssHeadlines = rssHeadlines;
            return this;
        }

        public Builder setHandlerWrapper(HandlerWrapper handlerWrapper) {
            this.handlerWrapper = handlerWrapper;
            return this;
        }

        public Builder setPageMaster(PageMaster pageMaster) {
            this.pageMaster = pageMaster;
            return this;
        }

        public Builder setRecyclerView(RecyclerView list) {
            recyclerView = list;
            return this;
        }

        public Builder setTempViewHolder(ViewGroup holder) {
            tempHolderLayout = holder;
            return this;
        }

        public Builder setAdMarvelHidedLayout(ViewGroup layout) {
            adMarvelHidedLayout = layout;
            return this;
        }

        /**
         * Runs the prepare method for one slot number and returns the builder; numbers without a
         * case, such as 2 or 11, do nothing. Force is always false, so a slot that already reports
         * initialized is not registered again, except for the audio and notification slots when
         * they are empty.
         */
        public Builder prepare(int objectType) {
            switch (objectType) {
                case 6: {
                    helper.prepareAdSyncController(context, initContext, false);
                    break;
                }
                case 0: {
                    // Passes the builder's sliderMaster as held; when it is null, a podcast
                    // profile makes the helper restore one from storage.
                    helper.prepareAudioServiceController(context, initContext, false, storageDAO, adMaster,
                            stationProfile, sliderMaster);

                    break;
                }
                case 8: {
                    helper.prepareDataManager(context, initContext, false);
                    break;
                }
                case 5: {
                    helper.prepareEpisodeHistoryController(context, initContext, false);
                    break;
                }
                case 1: {
                    helper.prepareInterstitialController(context, initContext, false);
                    break;
                }
                case 7: {
                    helper.prepareBroadcastManager(context, initContext, false);
                    break;
                }
                case 4: {
                    // Registers only when initContext is 1; with 2 it only prepares styles.
                    helper.prepareVerticalUiController(context, initContext, false, recyclerView, tempHolderLayout,
                            adMarvelHidedLayout, pageMaster, handlerWrapper, changeMultistationHelper, rssHeadlines);
                    break;
                }
                case 3: {
                    helper.preparePodcastDownloader(context, initContext, false);
                    break;
                }
                case 9: {
                    helper.prepareLocationProvider(context, initContext, false);
                    break;
                }
                case 12: {
                    helper.prepareNotificationManager(context, initContext, false);
                    break;
                }
                case 10: {
                    helper.prepareMetadataStorage(context, initContext, false);
                    break;
                }
            }
            return this;
        }

        /**
         * Clears LogFactory.justNowStarted before any preparation, then runs prepare for all
         * eleven handled slots in a fixed sequence that starts with the data manager and ends with
         * the notification manager and the vertical UI controller.
         */
        public void prepareAll() {
            LogFactory.justNowStarted = false;

            prepare(8);
            prepare(7);
            prepare(3);
            prepare(5);
            prepare(9);
            prepare(1);
            prepare(6);
            prepare(10);

            // The audio slot is skipped entirely when the manager already reports it initialized,
            // so no profile restore or logging happens; otherwise the helper's own checks decide
            // whether to register.
            if(!helper.manager().isInitialized(0)) {
                prepare(0);
            }

            prepare(12);
            prepare(4);
        }
    }
}
