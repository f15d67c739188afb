/*
 * Serves a browsable menu and playback state to a car media client, built on the shared
 * UiController audio plumbing. setupView creates an empty root TestMenuItem and starts a
 * StartHelper. The listener callbacks of that StartHelper fill the tree with stream, podcast,
 * station, weather and traffic entries as startup data arrives, and call notifyChildrenChanged.
 * getChildrenFor turns the tree into MediaItems on request. Media ids the client picks come back
 * through playPauseWithId and the transport methods, which drive audioController. Audio events
 * come back through onMessage, which routes them by aim to per-mode handlers that push
 * PlaybackStateCompat and metadata through setState.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StartHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the menu tree, the loaded station profile, the slider, the podcast list and the weather
 * and traffic URLs as instance state. Listener callbacks write this state and the playback methods
 * read it. setService must be called before setupView, because setupView and every callback
 * dereference service.
 */
public class TestAndroidAutoUiStub extends UiController implements AndroidAutoService.UiInterfecce
{
    /**
     * Upper bound on the podcasts loadPodcasts keeps. Its loop stops as soon as the result holds
     * this many, even if the feed lists more.
     */
    public static final int MAX_PODCASTS = 10;
    /**
     * Base episode count per podcast in loadPodcasts. Podcasts at feed index 10 or above get ten
     * fewer; for example, index 12 gets 15 - 10 = 5.
     */
    public static final int MAX_EPISODES = 15;
    /**
     * Milliseconds the not-available error stays up after DELAY_BEFORE_STOP, so sayNotAvailable
     * restores the normal state 400 + 3000 = 3400 ms after it is called.
     */
    public static final int NOT_AVAILABLE_LENGTH = 3000;
    /**
     * Delay in milliseconds between starting the not-available alarm and showing the not-available
     * error state on the root.
     */
    public static final int DELAY_BEFORE_STOP = 400;
    private AndroidAutoService service;
    private SliderMaster slider;
    private AdMaster adMaster;
    private StationProfile profile;
    /**
     * Podcasts fetched by loadPodcasts in onNavigationLoaded. Set to null there when the first
     * podcast has no episodes. playPodcast searches it to resolve a selected media id.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> podcasts = null;
    private StartHelper startHelper;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    /**
     * Now-playing poller, created only in onCurrentMasterLoaded for station type 0. handleRadio
     * reads its last loaded data to title the stream, and finalize stops and clears it.
     */
    private CurrentPlayingManager currentPlayingManager = null;

    /**
     * Weather entry data, resolved in onNavigationLoaded from the station profile with
     * navigation-menu fallbacks. playWeather reads it again when the entry is played.
     */
    private String weatherImageUrl;
    private String weatherAudioUrl;
    private String weatherTitle;

    /**
     * Traffic entry data, resolved in onNavigationLoaded by the same precedence as weather and
     * read by playTraffic.
     */
    private String trafficImageUrl;
    private String trafficAudioUrl;
    private String trafficTitle;

    /**
     * Title and image of whichever of weather or traffic was started last. playWeather and
     * playTraffic set them before their first onMessage call, so handleWeather and handleTraffic
     * show the right entry.
     */
    private String currentImageUrl;
    private String currentTitle;

    @Inject
    private Config config;
    /**
     * Episode and podcast chosen from the menu or reached by next/previous. handlePodcast needs
     * both to rebuild the episode media id and does nothing while either is null. They are
     * volatile because episode-switch callbacks write them as well as playPodcast.
     */
    private volatile Episode lastSelectedEpisode;
    private volatile AutoUiController.MenuPodcastItem lastSelectedPodcast;

    /**
     * Node of the browse tree. id is what findMenuItem matches and description is what
     * getChildrenFor sends. A null sub marks a playable leaf, while a non-null sub, even an empty
     * one, marks a browsable folder.
     */
    public static class TestMenuItem
    {
        private String id;
        private MediaDescriptionCompat description;
        private ArrayList<TestMenuItem> sub;
    }

    /**
     * Root of the browse tree, created in setupView. Listener callbacks add top-level entries to
     * root.sub, and several paths clear it before rebuilding.
     */
    public TestMenuItem root;

    /**
     * Buffering-progress throttle for handleRadio: the last percent shown and when it was shown.
     * isBuffering marks an active buffering phase, and progress text is only posted during one.
     */
    private int lastProgress;
    private long lastProgressUpdateTime;
    private boolean isBuffering = false;
    /**
     * Minimum milliseconds between two buffering-percent updates in handleRadio. An update needs
     * strictly more than this since the previous one.
     */
    public static final int UPDATE_PROGRESS_INTERVAL = 1000;

    public TestAndroidAutoUiStub()
    {
        super();
    }

    @Override
    public void initialize()
    {
        super.initialize();
    }

    /**
     * Must run before setupView and before any listener callback, because those read service for
     * strings, the location provider and the media session.
     */
    public void setService(AndroidAutoService service)
    {
        this.service = service;
    }


    /**
     * Adds the common dynamic query parameters, then overwrites lat and lon with either the
     * testing fake coordinates or the provider's current location. An empty or null url is
     * returned unchanged. When the provider returns no location, only the dynamic parameters are
     * added.
     */
    private String setLocationAndDynamicPropertiesForUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = mirabexHttpUtils.setCommonDynamicParameters(url);
            LocationPair pair = service.getLocationProvider().location();
            if (pair != null) {
                if (service.getTestingHelper().isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                    url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
                    url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONNGITUDE);
                } else {
                    url = MirabexHttpUtils.replaceParameter(url, "lat", pair.getLat());
                    url = MirabexHttpUtils.replaceParameter(url, "lon", pair.getLon());
                }
            }
        }
        return url;
    }

    /**
     * Builds the StartHelper callbacks that turn each startup stage into menu entries and state
     * updates. A fresh listener is built each time a StartHelper is created, including after a
     * station change.
     */
    private StartHelper.Listener createListener()
    {
        return new StartHelper.Listener()
        {
            @Override
            public void onStarted()
            {
                // Shows the waiting title on the root before any startup data has loaded.
                setMetadata("root", "", service.getString(R.string.auto_wait_menu_title), "");
            }

            @Override
            public void checkAppVersion(boolean needLoadMaster)
            {
                // Checks the app version against the master profile when the master is being
                // loaded, and against the multistation profile otherwise. Only results 0 or 1 let
                // startup continue; any other result passes running=false to
                // versionCheckedContinueRun.
                int version;
                if (needLoadMaster)
                    version = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMasterStationProfile());
                else
                    version = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMultistationStationProfile());
                boolean running;
                if (version == 0 || version == 1)
                    running = true;
                else
                    running = false;
                startHelper.versionCheckedContinueRun(running, needLoadMaster);
            }

            @Override
            public void onSplashImageLoaded(final ImageLoader.ImageLoaderResult result, String title)
            {
                // Decodes the splash image on the callback's own thread. Only the metadata update
                // and notifyChildrenChanged are posted to the handler.
                final Bitmap splashBitmap = startHelper.getImageDecoder().decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setMetadata("root", title, service.getString(R.string.auto_wait_menu_title), splashBitmap);
                        service.notifyChildrenChanged("root");
                    }
                });

            }

            @Override
            public void onNeedToShowRegistration(final boolean multistation)
            {

                // No registration screen is shown here, so startup resumes at once with the same
                // multistation flag.
                startHelper.continueAfterRegistration(multistation);
            }

            @Override
            public void onStationProfileSelected(boolean multistation)
            {
                // Picks the profile by the flag, then keeps the ad master alongside it for the
                // audio controller prepared below.
                if (multistation)
                    profile = startHelper.getMasterStationProfile();
                else
                    profile = startHelper.getMultistationStationProfile();
                adMaster = startHelper.getAdManager().getAdMaster();
                // Station type 0 gets a playable stream entry at the top level, and type 3 waits
                // for onSliderLoaded to add its entry. Any other type adds nothing here.
                if (profile.getStationType() == 0)
                {
                    if (profile.getStreamUrls() == null)
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
                    else
                        LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + profile.getStreamUrls().size());
                    ///Раз радио, тут сразу предзагрузим поток
                    audioController.dispose();
                    // The old audio controller is disposed before a new one is prepared for this
                    // profile with no slider. The prepared controller is then fetched from the
                    // object manager's first slot.
                    service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), adMaster, profile, null);
                    AudioServiceController controller = (AudioServiceController) service.getObjectManager().manager().get(0);
                    // Preloads the stream only when the useTriton property is not true, the
                    // controller exists and is initialized, and the profile turns radio on
                    // automatically.
                    if (!Boolean.parseBoolean(config.getProperty("useTriton")) && controller != null && controller.isInitialized() && profile.isRadioAutoOn())
                        controller.prepareStream(handler, profile.getStreamUrls());
                    uiManager.removePlayer(25, TestAndroidAutoUiStub.this);
                    // The stream entry has no sub list, so getChildrenFor offers it as playable.
                    // Its media id, stream, is what playPauseWithId maps to playRadio.
                    TestMenuItem streamItem = new TestMenuItem();
                    streamItem.id = "stream";
                    streamItem.description=new MediaDescriptionCompat.Builder()
                                      .setTitle(profile.getDisplayStationName())
                                      .setSubtitle(service.getString(R.string.auto_title_play_radio))
                                      .setIconUri(Uri.parse(profile.getIconUrl()))
                                      .setMediaId("stream")
                                      .build();
                    root.sub.add(streamItem);
                    service.notifyChildrenChanged("root");
                } else if (profile.getStationType() == 3)
                {
                    if (TextUtils.isEmpty(profile.getSliderUrl()))
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
                    uiManager.removePlayer(10, TestAndroidAutoUiStub.this);
                }

            }

            @Override
            public void askMultistation()
            {
                // Replaces the whole root list with one playable entry per non-podcast station.
                // These entries carry start_multistation- media ids, which playPauseWithId routes
                // to selectStartMultistation.
                root.sub.clear();
                for (MultistationItem item : startHelper.getMultistationMaster().getStations())
                    if (!item.isPodcast())
                    {
                        TestMenuItem multistationItem = new TestMenuItem();
                        multistationItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(item.getDisplayStationName())
                                .setSubtitle(item.getAddress())
                                .setMediaId("start_multistation-" + item.getStationId())
                                .setIconUri(Uri.parse(item.getIcon()))
                                .build();
                        root.sub.add(multistationItem);
                    }
                // Root metadata shows the master station name with the select-station prompt,
                // using the master's splash URL as its icon.
                setMetadata("root", startHelper.getMasterStationProfile().getDisplayStationName(), service.getString(R.string.auto_title_select_station), startHelper.getMasterStationProfile().getSplashScreenUlr());

                service.notifyChildrenChanged("root");
            }

            @Override
            public void onSliderLoaded(SliderMaster slider)
            {
                // Stores the slider even when it is null or the station is not a podcast station,
                // because getCurrentPlayingSliderItem and handlePodcastApp look items up in it.
                TestAndroidAutoUiStub.this.slider = slider;
                if (slider != null && profile.getStationType() == 3)
                {
                    TestMenuItem myPodcastsItem=new TestMenuItem();
                    myPodcastsItem.id = "app_podcasts";
                    myPodcastsItem.description=new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle(service.getString(R.string.auto_title_play_podcasts))
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId("app_podcasts")
                                .build();
                    // Prepares an audio controller bound to the slider, so the app_podcasts entry
                    // has something to play.
                    if (profile != null && profile.getStationType() == 3 && slider != null)
                        service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), adMaster, profile, slider);
                    // Now-playing text comes from the first slider item. Without one, the profile
                    // name and logo are used and the second line stays empty.
                    SliderMasterItem item = slider.getSliderMasterItem(0);
                    String line1 = "";
                    String line2 = "";
                    String cellImageUrl = "";
                    if (item != null)
                    {
                        line1 = item.playDisplayableGetTitle();
                        line2 = item.playDisplayableGetDescription();
                        cellImageUrl = item.playDisplayableGetCellImageUrl();
                    } else if (profile != null)
                    {
                        line1 = profile.getDisplayStationName();
                        cellImageUrl = profile.getLogoUrl();
                    }
                    final String finalLine1 = line1;
                    final String finalLine2 = line2;
                    final String finalCellImageUrl = cellImageUrl;
                    // Only the state update is posted to the handler. The menu entry is added
                    // right away and announced with notifyChildrenChanged.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setState("root", finalLine1, finalLine2, 1, 4, finalCellImageUrl);
                        }
                    });
                    root.sub.add(myPodcastsItem);
                    service.notifyChildrenChanged("root");

                }
            }

            @Override
            public void onNavigationLoaded(NavigationControl navigationControl)
            {
                MenuItem item;
                // Builds a three-level podcast tree: podcast, then podcast-<podcastId>, then
                // podcast_episode-<podcastId>:<episodeId>. handlePodcast rebuilds the same episode
                // id, so the playing state matches the menu entry.
                item = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
                if (item != null)
                {
                    // loadPodcasts calls getDataSync once for each podcast and each episode page.
                    // The podcast entry is built only when at least one podcast came back and the
                    // first one has episodes; otherwise podcasts is reset to null.
                    podcasts = loadPodcasts(item.getNextScreenUrl());
                    if (podcasts.size() > 0 && podcasts.get(0).episodes.size() > 0)
                    {
                        TestMenuItem podcastsPodcastItem=new TestMenuItem();
                        podcastsPodcastItem.id = "podcast";
                        podcastsPodcastItem.description=new MediaDescriptionCompat.Builder()
                                .setTitle(item.getNextScreenTitle())
                                .setIconUri(Uri.parse(item.getEnableUrl()))
                                .setMediaId(podcastsPodcastItem.id)
                                .build();
                        root.sub.add(podcastsPodcastItem);

                        podcastsPodcastItem.sub=new ArrayList<TestMenuItem>();
                        for (AutoUiController.MenuPodcastItem podcast: podcasts)
                        {
                            TestMenuItem menuPodcastItem=new TestMenuItem();
                            // Per-podcast folders keep the podcast- prefix, so getChildrenFor's
                            // startsWith branch finds them one level below the podcast entry.
                            menuPodcastItem.id = "podcast-" + podcast.podcast.getPodcastId();
                            menuPodcastItem.description=new MediaDescriptionCompat.Builder()
                                    .setTitle(podcast.getTitle())
                                    .setSubtitle(podcast.getSubtitle())
                                    .setIconUri(Uri.parse(podcast.getImgUrl()))
                                    .setMediaId(menuPodcastItem.id)
                                    .build();
                            menuPodcastItem.sub=new ArrayList<TestMenuItem>();
                            for (int x = 0; x < podcast.episodes.size(); x++)
                            {
                                TestMenuItem menuPodcastEpisodeItem=new TestMenuItem();
                                Episode episode = podcast.episodes.get(x);
                                // Episode entries get no sub list, so they are offered as
                                // playable, and their ids go through playPauseWithId to
                                // playPodcast.
                                menuPodcastEpisodeItem.id = "podcast_episode-" + podcast.podcast.getPodcastId() + ":" + episode.getId();
                                menuPodcastEpisodeItem.description=new MediaDescriptionCompat.Builder()
                                        .setTitle(episode.getEpisodeTitle())
                                        .setSubtitle(episode.getEpisodeDescription())
                                        .setIconUri(Uri.parse(podcast.getImgUrl()))
                                        .setMediaId(menuPodcastEpisodeItem.id)
                                        .build();
                                menuPodcastItem.sub.add(menuPodcastEpisodeItem);
                            }
                            podcastsPodcastItem.sub.add(menuPodcastItem);
                        }
                    } else
                        podcasts = null;
                }
                // The stations folder is added only when the navigation lists a stations entry and
                // a multistation master exists. Each child is a playable multistation- id handled
                // by changeMultistation.
                item = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_STATIONS);
                if (item != null)
                    if (startHelper.getMultistationMaster() != null)
                    {
                        TestMenuItem multistationMenuItem=new TestMenuItem();
                        multistationMenuItem.id = "multistation";
                        multistationMenuItem.description=new MediaDescriptionCompat.Builder()
                        .setTitle(item.getNextScreenTitle())
                        .setIconUri(Uri.parse(item.getEnableUrl()))
                        .setMediaId(multistationMenuItem.id)
                        .build();
                        multistationMenuItem.sub=new ArrayList<TestMenuItem>();
                        for (MultistationItem station : startHelper.getMultistationMaster().getStations())
                        {
                            TestMenuItem menuPodcastItem=new TestMenuItem();
                            menuPodcastItem.description=new MediaDescriptionCompat.Builder()
                                    .setTitle(station.getDisplayStationName())
                                    .setSubtitle(station.getAddress())
                                    .setMediaId("multistation-" + station.getStationId())
                                    .setIconUri(Uri.parse(station.getIcon()))
                                    .build();
                            multistationMenuItem.sub.add(menuPodcastItem);
                        }
                        root.sub.add(multistationMenuItem);
                    }


                //получаем погоду и трафик
                weatherAudioUrl = profile.getWeatherAudioUrl();
                // The weather entry prefers the profile's audio URL. When that is empty, the
                // navigation item supplies URL, title and image; when both exist, only the image
                // comes from the navigation item.
                weatherTitle = service.getString(R.string.weather_title);
                weatherImageUrl = profile.getWeatherAlertEnabledImgMd5();
                item = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
                if (TextUtils.isEmpty(weatherAudioUrl))
                {
                    if (item != null)
                    {
                        weatherAudioUrl = item.getNextScreenUrl();
                        weatherTitle = item.getNextScreenTitle();
                        weatherImageUrl = item.getEnableUrl();
                    }
                } else
                {
                    if (item != null)
                        weatherImageUrl = item.getEnableUrl();
                }
                // The weather entry is added only once the location provider's callback runs. At
                // that point the URL gets its location parameters and a missing image falls back
                // to the profile's no-cover URL.
                if (!TextUtils.isEmpty(weatherAudioUrl))
                    service.getLocationProvider().requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                        @Override
                        public void run() {
                            weatherAudioUrl = setLocationAndDynamicPropertiesForUrl(weatherAudioUrl);
                            if (TextUtils.isEmpty(weatherImageUrl))
                                weatherImageUrl = profile.getNoCoverUrl();
                            TestMenuItem weatherItem=new TestMenuItem();
                            weatherItem.id = "weather";
                            MediaDescriptionCompat.Builder builder=new MediaDescriptionCompat.Builder()
                                          .setTitle(weatherTitle)
                                                      .setMediaId(weatherItem.id);
                            builder.setIconUri(Uri.parse(weatherImageUrl));
                            weatherItem.description=builder.build();
                            root.sub.add(weatherItem);
                        }
                    });
                // Traffic follows the same precedence as weather: the profile URL first, with the
                // navigation item as fallback or as image source.
                trafficAudioUrl = profile.getTrafficAudioUrl();
                trafficTitle = service.getString(R.string.traffic_title);
                trafficImageUrl = profile.getTrafficAlertEnabledImgUrl();
                item = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);
                if (TextUtils.isEmpty(trafficAudioUrl))
                {
                    if (item != null)
                    {
                        trafficAudioUrl = item.getNextScreenUrl();
                        trafficTitle = item.getNextScreenTitle();
                        trafficImageUrl = item.getEnableUrl();
                    }
                } else
                {
                    if (item != null)
                        trafficImageUrl = item.getEnableUrl();
                }
                // As with weather, the traffic entry is built inside the location callback. Its
                // media id, traffic, is what playPauseWithId routes to playTraffic.
                if (!TextUtils.isEmpty(trafficAudioUrl))
                    service.getLocationProvider().requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                        @Override
                        public void run() {
                            trafficAudioUrl = setLocationAndDynamicPropertiesForUrl(trafficAudioUrl);
                            if (TextUtils.isEmpty(trafficImageUrl))
                                trafficImageUrl = profile.getNoCoverUrl();
                            TestMenuItem trafficItem=new TestMenuItem();
                            trafficItem.id = "traffic";
                            MediaDescriptionCompat.Builder builder=new MediaDescriptionCompat.Builder()
                                    .setTitle(trafficTitle)
                                    .setMediaId(trafficItem.id);
                            builder.setIconUri(Uri.parse(trafficImageUrl));
                            trafficItem.description=builder.build();
                            root.sub.add(trafficItem);
                        }
                    });

                }

            @Override
            public void onCurrentMasterLoaded(final CurrentMaster currentMaster)
            {
                // Only type 0 stations get a CurrentPlayingManager. Each reload it reports calls
                // onMessage(10, 200), so handleRadio case 200 refreshes the stream metadata.
                if (profile != null && profile.getStationType() == 0)
                {
                    currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, currentMaster));
                    currentPlayingManager.registerListener(new RunnableWithParams<CurrentMaster>()
                    {
                        @Override
                        public void run()
                        {
                            onMessage(10, 200, null);
                        }
                    });
                    currentPlayingManager.start();
                    // The first current-master item seeds the stream state right away, before any
                    // reload arrives.
                    final CurrentMasterItem item = currentMaster.getCurrentMasterItem(0);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setState("stream", item.getLine2(), item.getLine3(), 1, 4, item.getCellImageUrl());
                        }
                    });
                }
            }


            @Override
            public void onComplete()
            {
                // Announces the finished root list to the client once startup reports completion.
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onError()
            {
                // On a startup error the root shows the error title and subtitle with no image.
                setState("root", service.getString(R.string.auto_error_menu_title), service.getString(R.string.auto_error_menu_subtitle), 1, 4, null);
            }


            @Override
            public void onInterrupted()
            {
                // An interrupted startup empties the root menu and tells the client to reload it.
                root.sub.clear();
                service.notifyChildrenChanged("root");
            }
        };
    }


    @Override
    public void setupView()
    {
        super.setupView();

        // The root must exist before StartHelper starts, because its callbacks add to root.sub.
        root = new TestMenuItem();
        root.id = "root";
        root.sub = new ArrayList<TestMenuItem>();
        setState("root", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_subtitle), 6, 3, null);

        // Each setupView call makes a new StartHelper with this object's handler and a fresh
        // listener; changeMultistation builds another one the same way.
        startHelper = new StartHelper(service.getApplicationContext(), getHandler(), createListener());
        startHelper.start();
    }



    /**
     * Offers play and pause while audio is playing and only play otherwise. Either way it adds
     * skip next and previous, play-from-media-id and play-from-search.
     */
    private long getAvailableActions() {
        long playPauseAction = audioController.isPlaying() ?
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE :
                PlaybackStateCompat.ACTION_PLAY;
        return playPauseAction | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }

    /**
     * Trims both strings and fills the title slot. A null title becomes the no-title string. An
     * empty title takes the description, which is then not also shown as subtitle. For example,
     * title "  " with description " News " yields title News and no subtitle; if both are empty,
     * the title is the no-title string.
     */
    private void setMetadataTitles(MediaMetadataCompat.Builder builder, String title, String description) {
        if (title!=null)
            title=title.trim();
        else
            title=service.getString(R.string.auto_no_title);

        if (description!=null) {
            description = description.trim();
        }

        if (TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(description)) {
                title=service.getString(R.string.auto_no_title);
            } else {
                title = description;
                description = null;
            }
        }
        // The title is written under both the title and display-title keys. The subtitle key is
        // set only for a non-empty description.
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        if (!TextUtils.isEmpty(description))
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description);
    }

    /**
     * Publishes one PlaybackStateCompat and one MediaMetadataCompat together through
     * service.update. color is passed straight on as the playback state code. availableActions is
     * ORed with play-from-media-id and play-from-search, so those two are always offered.
     */
    public void setState(String mediaId, String line1, String line2, int color, long availableActions, String cellImageUrl, long duration, long position) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        setMetadataTitles(metadataBuilder, line1, line2);
        // The icon and album-art URI keys are only written for a non-empty URL, so a null image
        // leaves the client with no artwork rather than an empty URI.
        if (!TextUtils.isEmpty(cellImageUrl))
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, cellImageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, cellImageUrl);

        // A -1 in either duration or position makes both -1: no duration key is written, and
        // position -1 goes into the playback state. For example, duration 180000 with position -1
        // gives no duration and position -1.
        if (duration==-1 || position==-1) {
            duration=-1;
            position=-1;
        } else {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder();
        playbackBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | availableActions | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
        // Playback speed is fixed at 1, and the update time comes from the elapsed-realtime clock,
        // which PlaybackStateCompat uses to extrapolate position.
        playbackBuilder.setState(color, position,1, SystemClock.elapsedRealtime());
        service.update(playbackBuilder.build(), metadataBuilder.build());
    }

    /**
     * Updates only the session metadata and leaves the playback state untouched. A non-empty URL
     * fills the icon and album-art URI keys, and the bitmap goes under the album-art key.
     */
    public void setMetadata(String mediaId, String line1, String line2, String cellImageUrl, Bitmap bitmap) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        setMetadataTitles(metadataBuilder, line1, line2);
        if (!TextUtils.isEmpty(cellImageUrl))
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, cellImageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, cellImageUrl);
        if (bitmap!=null)
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        service.getMediaSession().setMetadata(metadataBuilder.build());
    }

    public void setMetadata(String mediaId, String line1, String line2, String cellImageUrl) {
        setMetadata(mediaId, line1, line2, cellImageUrl, null);
    }

    public void setMetadata(String mediaId, String line1, String line2, Bitmap bitmap) {
        setMetadata(mediaId, line1, line2, null, bitmap);
    }

    /**
     * Form without duration or position; the -1 values produce a state that has no duration key.
     */
    public void setState(String mediaId, String line1, String line2, int color, long availableActions, String cellImageUrl) {
        setState(mediaId, line1,line2, color, availableActions, cellImageUrl, -1, -1);
    }

    /**
     * Chooses the icon source. With no cache URL, the bitmap path runs; otherwise the URL path
     * runs and both bitmap and cellImageUrl are ignored.
     */
    public void setStateWithBitmap(String mediaId, String line1, String line2, int color, long availableActions, String urlForIconCache, Bitmap bitmap, String cellImageUrl) {
       if (TextUtils.isEmpty(urlForIconCache)) {
          setStateWithBitmap(mediaId, line1,line2, color, availableActions, bitmap, cellImageUrl, -1, -1);
       } else {
           setState(mediaId, line1,line2, color, availableActions, urlForIconCache, -1, -1);
       }
    }

    public void setStateWithBitmap(String mediaId, String line1, String line2, int color, long availableActions, Bitmap bitmap, String cellImageUrl) {
        setStateWithBitmap(mediaId, line1,line2, color, availableActions, bitmap, cellImageUrl, -1, -1);
    }

    /**
     * Same as the URL-based setState, except the bitmap goes under the display-icon key.
     * cellImageUrl is written as the album-art URI only when a bitmap is present.
     */
    public void setStateWithBitmap(String mediaId, String line1, String line2, int color, long availableActions, Bitmap bitmap, String cellImageUrl, long duration, long position) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        setMetadataTitles(metadataBuilder, line1, line2);
        if (bitmap!=null)
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, cellImageUrl);
        if (duration==-1 || position==-1) {
            duration=-1;
            position=-1;
        } else {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }

        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder();
        playbackBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | availableActions | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
        playbackBuilder.setState(color, position, 1,SystemClock.elapsedRealtime());
        service.update(playbackBuilder.build(), metadataBuilder.build());
    }


    // 10 - radio, 20 - podcast episodes, 25 - podcast app, 50 - traffic, 60 - weather
    @Override
    public void onMessage(int aim, int value, Bundle data)
    {
        // Unknown aims are ignored. Each handler gets the value code and the optional Bundle. Only
        // the radio progress path and the podcast-app slider path read the Bundle.
        switch (aim)
        {
            case 20:
                handlePodcast(value, data);
                break;
            case 25:
                handlePodcastApp(value, data);
                break;
            case 50:
                handleTraffic(value, data);
                break;
            case 60:
                handleWeather(value, data);
                break;
            case 10:
                handleRadio(value, data);
                break;
        }
    }



    /**
     * Returns the current play-all item while play-all is active; otherwise, the traffic item
     * matching the helper's current id.
     */
    private TrafficItem getTrfficItem() {
        TrafficHelper helper = audioController.getTrafficHelper();
        if (helper.isPlayAll()) {
            return helper.getCurrentPlayAllPlaying();
        } else {
            return helper.getTrafficMaster().getTrafficItem(helper.getCurrentTrafficId());
        }
    }

    /**
     * Title and image come from currentTitle and currentImageUrl, which playTraffic sets. Each
     * value code maps to a fixed state code and action mask, and 100 swaps in the traffic error
     * strings. Unknown values change nothing.
     */
    private void handleTraffic(int value, Bundle data) {
        switch (value) {
            case 50:
                setState("traffic", currentTitle, "", 6, 3, currentImageUrl);
                break;
            case 10:
                setState("traffic", currentTitle, "", 3, 3, currentImageUrl);
                break;
            case 20:
                setState("traffic", currentTitle, "", 2, 4, currentImageUrl);
                break;
            case 30:
                setState("traffic", currentTitle, "", 1, 4, currentImageUrl);
                break;
            case 100:
                setState("traffic", service.getString(R.string.auto_error_traffic_title), service.getString(R.string.auto_error_menu_subtitle), 1, 4, currentImageUrl);
                break;
        }
    }

    /**
     * Same mapping as handleTraffic under the weather media id, using the weather error title for
     * value 100.
     */
    private void handleWeather(int value, Bundle data) {
        switch (value) {
            case 50:
                setState("weather", currentTitle, "", 6, 3, currentImageUrl);
                break;
            case 10:
                setState("weather", currentTitle, "", 3, 3, currentImageUrl);
                break;
            case 20:
                setState("weather", currentTitle, "", 2, 4, currentImageUrl);
                break;
            case 30:
                setState("weather", currentTitle, "", 1, 4, currentImageUrl);
                break;
            case 100:
                setState("weather", service.getString(R.string.auto_error_weather_title), service.getString(R.string.auto_error_menu_subtitle), 1, 4, currentImageUrl);
                break;
        }
    }

    /**
     * Stream metadata prefers the first item of the last now-playing data. It then falls back to
     * the profile name with its splash URL, and finally to the waiting title on both lines.
     */
    private void handleRadio(int aim, Bundle data) {
        CurrentMasterItem item=null;
        if (currentPlayingManager != null && currentPlayingManager.getLastLoaded() != null)
            item = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
        switch (aim)
        {
            case 10:
                // These cases end any buffering phase, so later progress events stop producing
                // text.
                isBuffering = false;
                if (item != null)
                    setState("stream", item.getLine2(), item.getLine3(), 3, 3, item.getCellImageUrl());
                else
                    if (profile != null)
                        setState("stream", profile.getDisplayStationName(), "", 3, 3, profile.getSplashScreenUlr());
                    else
                        setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), 3, 3, null);
                break;
            case 20:
            case 30:
                isBuffering = false;
                if (item != null)
                    setState("stream", item.getLine2(), item.getLine3(), 1, 4, item.getCellImageUrl());
                else
                    if (profile != null)
                        setState("stream", profile.getDisplayStationName(), "", 1, 4, profile.getSplashScreenUlr());
                    else
                        setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), 1, 4, null);
                break;
            case 50:
                // Starts a buffering phase. Progress restarts at 0 and the clock is reset, so the
                // next percent shows only after more than UPDATE_PROGRESS_INTERVAL has passed.
                isBuffering = true;
                lastProgress = 0;
                lastProgressUpdateTime = Calendar.getInstance().getTimeInMillis();
                if (item != null)
                    setState("stream", item.getLine1(), service.getString(R.string.buffering_with_percent_title, 0)+"%", 6, 3, item.getCellImageUrl());
                else
                    if (profile != null)
                        setState("stream", profile.getDisplayStationName(), service.getString(R.string.buffering_with_percent_title, 0)+"%", 6, 3, profile.getSplashScreenUlr());
                    else
                        setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.buffering_with_percent_title, 0)+"%", 6, 3, null);
                break;
            case 40:
                // The percent comes from the event Bundle, so this case needs non-null data. A
                // missing key reads as 0.
                int percent = data.getInt(MediaPlayerService.BUFFER_PERCENT, 0);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                int duration = (int) (currentTime - lastProgressUpdateTime);
                boolean waitForElapsedTime = false;
                // Throttle example: with the last update at 10000 ms, an event at 10800 ms is
                // skipped. An event at 11200 ms with a new percent updates lastProgress and the
                // timestamp.
                if (duration > 0 && duration > UPDATE_PROGRESS_INTERVAL)
                    waitForElapsedTime = true;
                // Reaching 100 ends buffering. That event still records lastProgress and the time
                // but posts no text, because text is posted only while isBuffering holds.
                if (percent >= 100) {
                    isBuffering = false;
                    percent = 100;
                }
                if (percent != lastProgress && waitForElapsedTime) {
                    lastProgress = percent;
                    lastProgressUpdateTime = currentTime;
                    String text;
                    if (isBuffering) {
                        text = service.getString(R.string.buffering_with_percent_title, percent)+"%";
                        // With a now-playing item the icon is passed as null here, while the
                        // profile fallback keeps its splash URL.
                        if (item != null)
                            setState("stream", item.getLine1(), text, 6, 3, null);
                        else
                            if (profile != null)
                                setState("stream", profile.getDisplayStationName(), text, 6, 3, profile.getSplashScreenUlr());
                            else
                                setState("stream", service.getString(R.string.auto_wait_menu_title), text, 6, 3, null);
                    }
                }
                break;
            case 200:
                // Refresh triggered by the now-playing manager, applied only for radio with
                // now-playing data. Raw state 2 shows buffering and 1 shows playing, both offering
                // stop and pause; any other state shows stopped with play.
                if (item != null && audioController.isRadio()) {
                    long action;
                    int state;
                    int audioServiceState = audioController.getRawAudioServiceState();
                    if (audioServiceState == 2) {
                        state = PlaybackStateCompat.STATE_BUFFERING;
                        action = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    }
                    else if (audioServiceState == 1)
                    {
                        state = PlaybackStateCompat.STATE_PLAYING;
                        action = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    }
                    else {
                        state = PlaybackStateCompat.STATE_STOPPED;
                        action = PlaybackStateCompat.ACTION_PLAY;
                    }
                    setState("stream", item.getLine2(), item.getLine3(), state, action, item.getCellImageUrl());
                }
                break;
        }
    }

    /**
     * Returns null when the controller has no current episode. Otherwise it returns what
     * getSliderItemByIdOrFirst finds in the slider for that episode's id.
     */
    private SliderMasterItem getCurrentPlayingSliderItem() {
        DownloadItem currentEpisode = audioController.getCurrentEpisode();
        if (currentEpisode!=null) {
            return NewRadioPlayer.getSliderItemByIdOrFirst(slider, currentEpisode.getId());
        } return null;
    }

    /**
     * Podcast-app states use the currently playing slider item, then the profile, then the waiting
     * title. This is the same fallback chain as handleRadio, under the app_podcasts media id.
     */
    private void handlePodcastApp(int aim, Bundle data) {
        SliderMasterItem item=getCurrentPlayingSliderItem();
        switch(aim) {
            case 25:
            case 10:
                isBuffering=false;
                if (item!=null) {
                    setState("app_podcasts", item.playDisplayableGetTitle(), item.playDisplayableGetDescription(), 3, 3, item.playDisplayableGetCellImageUrl());
                } else {
                    if (profile!=null) {
                        setState("app_podcasts", profile.getDisplayStationName(), "", 3, 3, profile.getSplashScreenUlr());
                    } else {
                        setState("app_podcasts", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), 3, 3, null);
                    }
                }
            break;
            case 20:
            case 30:
                isBuffering=false;
                if (item!=null) {
                    setState("app_podcasts", item.playDisplayableGetTitle(), item.playDisplayableGetDescription(), 1, 4, item.playDisplayableGetCellImageUrl());
                } else {
                    if (profile!=null) {
                        setState("app_podcasts", profile.getDisplayStationName(), "", 1, 4, profile.getSplashScreenUlr());
                    } else {
                        setState("app_podcasts", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), 1, 4, null);
                    }
                }
                break;
            case 50:
                // Marks buffering but shows the same state code and actions as cases 25 and 10,
                // with no percent text.
                isBuffering=true;
                if (item !=null) {
                    setState("app_podcasts", item.playDisplayableGetTitle(), item.playDisplayableGetDescription(), 3, 3, item.playDisplayableGetCellImageUrl());
                } else
                {
                    if (profile != null) {
                        setState("app_podcasts", profile.getDisplayStationName(), "", 3, 3, profile.getSplashScreenUlr());
                    } else {
                        setState("app_podcasts", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), 3, 3, null);
                    }
                }
                break;
            case 1000:
                // Names the slider item through EXTRA_SLIDER_ID in data, so data must be present.
                // It updates the state only while audioController reports radio mode, using the
                // same raw-state mapping as handleRadio case 200.
                SliderMasterItem itemFromData = NewRadioPlayer.getSliderItemByIdOrFirst(slider, data.getString("EXTRA_SLIDER_ID"));
                 if (itemFromData!=null) {
                     if (audioController.isRadio()) {
                         long action = 0;
                         int state = 0;
                         int audioServiceState = audioController.getRawAudioServiceState();
                         if (audioServiceState == 2) {
                             state = PlaybackStateCompat.STATE_BUFFERING;
                             action = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                         }
                         else if (audioServiceState == 1)
                         {
                             state = PlaybackStateCompat.STATE_PLAYING;
                             action = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                         }
                         else {
                             state = PlaybackStateCompat.STATE_STOPPED;
                             action = PlaybackStateCompat.ACTION_PLAY;
                         }
                         setState("app_podcasts", itemFromData.playDisplayableGetTitle(), itemFromData.playDisplayableGetDescription(), state, action, itemFromData.playDisplayableGetCellImageUrl());
                     }
                 }
                break;
         }
    }

    /**
     * Ignores every event until playPodcast or a next/previous switch has set both selections.
     */
    private void handlePodcast(int aim, Bundle data) {
        if (lastSelectedEpisode == null || lastSelectedPodcast == null)
            return;
        String mediaId = "podcast_episode-" + lastSelectedPodcast.podcast.getPodcastId() + ":" + lastSelectedEpisode.getId();
        switch (aim)
        {
            case 10:
            case 25:
                // Playing and paused updates carry the controller's episode duration and position,
                // so a -1 from either drops both. The other two cases omit them. Every case ORs 16
                // and 32 into its base action mask.
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(),  3, 3|16|32, lastSelectedPodcast.getImgUrl(), audioController.getEpisodeDuration(), audioController.getEpisodePosition());
                break;
            case 20:
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(),  2, 4|16|32, lastSelectedPodcast.getImgUrl(), audioController.getEpisodeDuration(), audioController.getEpisodePosition());
                break;
            case 30:
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(), 1, 4|16|32, lastSelectedPodcast.getImgUrl());
                break;
            case 50:
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(),  6, 3|16|32, lastSelectedPodcast.getImgUrl());
                break;
        }
    }

    /**
     * Searches only the direct children of root and returns the first with an equal id, or null. A
     * null root, an empty id or a null sub list also give null, so nested ids need a two-step
     * lookup, as getChildrenFor does.
     */
    private TestMenuItem findMenuItem(TestMenuItem root, String id) {
        TestMenuItem result=null;
        if (root!=null&&!TextUtils.isEmpty(id)&&root.sub!=null) {
            for (TestMenuItem item : root.sub) {
                if (TextUtils.equals(item.id, id)) {
                    result=item;
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public void getChildrenFor(String parentMedaiId,
                               MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // An empty id or root returns the top-level entries. Any other id that no branch matches
        // is detached without a result.
        if (!TextUtils.isEmpty(parentMedaiId) && !parentMedaiId.equalsIgnoreCase("root")) {
           // All podcast ids share the podcast prefix. The exact id podcast lists the podcast
           // folders; other podcast ids are looked up one level below it. Episode ids match no
           // folder there, so they end up detached.
           if (parentMedaiId.startsWith("podcast")) {
               if (parentMedaiId.equalsIgnoreCase("podcast")) {
                   TestMenuItem podcastItem = findMenuItem(root, "podcast");
                   if (podcastItem != null) {
                       ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
                       for (TestMenuItem subItem : podcastItem.sub) {
                           mediaItems.add(new MediaBrowserCompat.MediaItem(subItem.description,
                                   subItem.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                       }
                       result.sendResult(mediaItems);
                   } else
                       result.detach();
               } else {
                   TestMenuItem podcastItem = findMenuItem(root, "podcast");
                   if (podcastItem != null) {
                       TestMenuItem podcastEntryItem = findMenuItem(podcastItem, parentMedaiId);
                       if (podcastEntryItem != null) {
                           ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
                           for (TestMenuItem subItem : podcastEntryItem.sub) {
                               mediaItems.add(new MediaBrowserCompat.MediaItem(subItem.description,
                                       subItem.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                           }
                           result.sendResult(mediaItems);
                       } else
                           result.detach();
                   } else
                       result.detach();
               }
           } else if (parentMedaiId.equalsIgnoreCase("traffic")) {
               TestMenuItem trafficItem = findMenuItem(root, "traffic");
               if (trafficItem != null) {
                   ArrayList<MediaBrowserCompat.MediaItem> mediaItems=new ArrayList<MediaBrowserCompat.MediaItem>();
                   for (TestMenuItem subItem : trafficItem.sub) {
                       mediaItems.add(new MediaBrowserCompat.MediaItem(subItem.description,
                       subItem.sub==null?MediaBrowserCompat.MediaItem.FLAG_PLAYABLE:MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                   }
                   result.sendResult(mediaItems);
               }
               else
                   result.detach();
           }  else if (parentMedaiId.equalsIgnoreCase("multistation")) {
               // Station children are always flagged playable, whatever their sub list.
               TestMenuItem multistationItem = findMenuItem(root, "multistation");
               if (multistationItem != null) {
                   ArrayList<MediaBrowserCompat.MediaItem> mediaItems=new ArrayList<MediaBrowserCompat.MediaItem>();
                   for (TestMenuItem subItem : multistationItem.sub) {
                       mediaItems.add(new MediaBrowserCompat.MediaItem(subItem.description,
                               MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                   }
                   result.sendResult(mediaItems);
               }
               else
                   result.detach();
           }  else
                result.detach();
        } else {
            ArrayList<MediaBrowserCompat.MediaItem> mediaItems=new ArrayList<MediaBrowserCompat.MediaItem>();
            for (TestMenuItem subItem : root.sub) {
                mediaItems.add(new MediaBrowserCompat.MediaItem(subItem.description,
                        subItem.sub==null?MediaBrowserCompat.MediaItem.FLAG_PLAYABLE:MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            result.sendResult(mediaItems);
        }
    }

    /**
     * Stops startup loading and the now-playing poller. currentPlayingManager is nulled, so a
     * repeated call skips it.
     */
    @Override
    public void finalize()
    {
        super.finalize();
        startHelper.interrupt();
        if (currentPlayingManager != null)
        {
            currentPlayingManager.stop();
            currentPlayingManager = null;
        }
    }

    /**
     * In episode mode, asks the controller for the previous episode (false) and records it for
     * handlePodcast. It then plays the episode with the selected podcast's pre-roll URL when one
     * is known. When the raw context is 8, it steps back through the traffic play-all list,
     * stopping traffic at the start. Any other mode plays the not-available alarm.
     */
    @Override
    public void playPreviousItem()
    {
        if (audioController.isEpisode())
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>()
            {
                @Override
                public void run()
                {
                    lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                    if (lastSelectedPodcast != null)
                        audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), 1, true);
                    else
                        audioController.playDownloadItem(getParam().nextEpisode, null, 1, true);
                }
            }, false);
        else {
            if (audioController.getRawAudioServiceContext() == 8) {
                TrafficItem trafficItem=audioController.getTrafficHelper().getPreviousPlayAllItem();
                if (trafficItem!=null) {
                    audioController.playTraffic(true, trafficItem.getId(), trafficItem.getAudioUrl());
                    onMessage(50, 200, null);
                } else {
                    TrafficHelper helper = audioController.getTrafficHelper();
                    helper.onAudioStopped();
                }
            } else
                sayNotAvailable();
        }
    }

    /**
     * Mirror of playPreviousItem, passing true to get the next episode. At the end of the traffic
     * play-all list it also sends value 30 to handleTraffic, which playPreviousItem does not.
     */
    @Override
    public void playNextItem()
    {
        if (audioController.isEpisode()) {
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                    if (lastSelectedPodcast != null)
                        audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), 1, true);
                    else
                        audioController.playDownloadItem(getParam().nextEpisode, null, 1, true);
                }
            }, true);
        }
        else {
            if (audioController.getRawAudioServiceContext()==8) {
                TrafficItem trafficItem=audioController.getTrafficHelper().getNextPlayAllItem();
                if (trafficItem!=null) {
                    audioController.playTraffic(true, trafficItem.getId(), trafficItem.getAudioUrl());
                    onMessage(50, 200, null);
                } else {
                    TrafficHelper helper = audioController.getTrafficHelper();
                    helper.onAudioStopped();
                    onMessage(50, 30, null);
                }
            } else
                sayNotAvailable();
        }
    }

    /**
     * Plays the not-available sound once it is prepared. After DELAY_BEFORE_STOP it shows the
     * not-available error on the root, and at 3400 ms it restores the normal state. Radio gets the
     * radio refresh, and the podcast app gets its playing or paused state; other modes keep the
     * error state.
     */
    private void sayNotAvailable() {
        audioController.prepareAlarm("command_not_available.mp3", new Runnable() {
            @Override
            public void run() {
                audioController.playAlarmOnce();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long action=audioController.isPlaying()? PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE: PlaybackStateCompat.ACTION_PLAY;
                setState("root", service.getString(R.string.auto_error_command_not_available_title), service.getString(R.string.auto_error_command_not_available_subtitle), PlaybackStateCompat.STATE_STOPPED, action, null);
            }
        }, DELAY_BEFORE_STOP);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioController.isRadio()) {
                    onMessage(10, 200, null);
                } else {
                    if (audioController.isPodcastApp()) {
                        if (audioController.isPlaying()) {
                            onMessage(25, 10, null);
                        } else if (audioController.isPausedOrStopped()) {
                            onMessage(25, 20, null);
                        }
                    }
                }
            }
        }, DELAY_BEFORE_STOP + NOT_AVAILABLE_LENGTH);
    }


    /**
     * Checks modes in a fixed order: radio, podcast app, episode, then raw contexts 6 and 8. In
     * those two contexts the call toggles, restarting weather or traffic when nothing is playing.
     * Any other mode stops all audio.
     */
    @Override
    public void pauseOrStop()
    {
        if (audioController.isRadio())
            audioController.pauseRadio();
        else if (audioController.isPodcastApp())
            audioController.pauseEpisode();
        else if (audioController.isEpisode())
            audioController.pauseEpisode();
        else if (audioController.getRawAudioServiceContext()==6) {
            if (audioController.isPlaying()) {
                        audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if (audioController.getRawAudioServiceContext()==8) {
            if (audioController.isPlaying()) {
                        audioController.stopTraffic(false);
                        onMessage(50, 30, null);
            } else {
                    onMessage(50, 50, null);
                    playTraffic();
            }

        }
        else
            audioController.stopAnyAudio();
    }

    /**
     * Resolves the podcast, matching its id case-insensitively, and then the episode from the
     * media id. Both are recorded for handlePodcast before playback starts. The playlist is then
     * replaced with every loaded episode of that podcast and the chosen one is started, so
     * next/previous can move within it. Unknown ids do nothing.
     */
    private void playPodcast(String mediaId)
    {
        String podcastId = PodcastsMediaItemController.extractPodcastId(mediaId);
        String episodeId = PodcastsMediaItemController.extractEpisodeId(mediaId);
        AutoUiController.MenuPodcastItem item = null;
        for (AutoUiController.MenuPodcastItem menuPodcastItem : podcasts)
        {
            if (menuPodcastItem.podcast.getPodcastId().equalsIgnoreCase(podcastId))
            {
                item = menuPodcastItem;
                break;
            }
        }
        if (item != null)
        {
            Episode episode = item.getEpisode(episodeId);
            if (episode != null)
            {
                lastSelectedEpisode = episode;
                lastSelectedPodcast = item;
                audioController.clearEpisodesPlaylist();
                ArrayList<DownloadItem> episodes = new ArrayList<DownloadItem>();
                for (Episode tested : item.episodes)
                {
                    DownloadItem downloadItem = PodcastsMediaItemController.downloadItemFromEpisodeAndPodcast(tested, item.podcast);
                    episodes.add(downloadItem);
                }
                audioController.addEpisodesToPlayList(episodes);
                audioController.switchAndStartItemFromList(episodeId);
            }

        }
    }

    /**
     * Routes a selected media id by prefix. start_multistation does not start with multistation,
     * so the two station branches stay apart. Stream, podcast and app_podcasts selections stop
     * current audio first, and app_podcasts then also calls playRadio.
     */
    @Override
    public void playPauseWithId(String mediaId) {
        if (TextUtils.isEmpty(mediaId)||mediaId.equalsIgnoreCase("stream")) {
            if (audioController.isPlaying())
                audioController.stopAnyAudio();
            audioController.playRadio();
        } else if (mediaId.startsWith("podcast")) {
            if (audioController.isPlaying())
                audioController.stopAnyAudio();
            playPodcast(mediaId);
        } else if (mediaId.equalsIgnoreCase("weather")) {
            playWeather();
        } else if (mediaId.startsWith("traffic")) {
            playTraffic();
        } else if (mediaId.startsWith("multistation")) {
            changeMultistation(mediaId);
        } else if (mediaId.startsWith("start_multistation")) {
            selectStartMultistation(mediaId);
        } else if (mediaId.equalsIgnoreCase("app_podcasts")) {
            if (audioController.isPlaying())
                audioController.stopAnyAudio();
            audioController.playRadio();
        }

    }

    /**
     * Switches to another station. It saves the station as last played, empties the stations
     * folder and the root with notifications, stops audio and shows the waiting state. It then
     * reinitialises the service, takes the service's handler and clears controls and listeners
     * before a new StartHelper restarts startup from scratch.
     */
    private void changeMultistation(String mediaId) {
        String stationId = PodcastsMediaItemController.extractMultistationId(mediaId);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem item = startHelper.getMultistationMaster().getStationByStationId(stationId);
            if (item != null) {
                StationProfile profile;
                if (startHelper.getMultistationStationProfile() == null)
                    profile = startHelper.getMasterStationProfile();
                else
                    profile = startHelper.getMultistationStationProfile();
                // The metadata uses the current profile, the multistation one when set and the
                // master otherwise, not the newly chosen station.
                setMetadata(mediaId, profile.getDisplayStationName(), service.getString(R.string.auto_wait_menu_title), profile.getSplashScreenUlr());
                TestMenuItem multistationItem = findMenuItem(root, "multistation");
                if (multistationItem!=null)
                    multistationItem.sub.clear();
                service.notifyChildrenChanged("multistation");
                root.sub.clear();
                service.notifyChildrenChanged("root");
                startHelper.getMultistationMaster().setLastPlayedStationId(item.getStationId());
                service.getStorageDAO().backupData(MultistationMaster.class, startHelper.getMultistationMaster());
                audioController.stopAnyAudio();
                setState(mediaId, service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_subtitle), 6, 3, null);

                service.reInitialize();
                handler = service.getHandler();
                controls.clear();
                listenersByAction.clear();
                startHelper = new StartHelper(service.getApplicationContext(),
                        service.getHandler(),
                        createListener());
                startHelper.start();
            }

        }

    }

    /**
     * Handles the station choice offered during startup. It shows the current profile's name with
     * the waiting title, empties the root and hands the chosen station to StartHelper so loading
     * continues.
     */
    private void selectStartMultistation(String mediaId) {
        String stationId = PodcastsMediaItemController.extractMultistationId(mediaId);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem item = startHelper.getMultistationMaster().getStationByStationId(stationId);
            if (item != null) {
                StationProfile profile;
                if (startHelper.getMultistationStationProfile() == null)
                    profile = startHelper.getMasterStationProfile();
                else
                    profile = startHelper.getMultistationStationProfile();
                setMetadata("root", profile.getDisplayStationName(), service.getString(R.string.auto_wait_menu_title), profile.getSplashScreenUlr());
                root.sub.clear();
                service.notifyChildrenChanged("root");
                startHelper.userSelectMultistationContinueLoad(item);
            }
        }
    }

    /**
     * Adds location and dynamic parameters to the traffic URL, then sets currentTitle and
     * currentImageUrl for handleTraffic before sending value 50. Traffic audio plays through
     * startWeatherAudio with its own listener. Each failure callback posts value 100 to the
     * handler, so the error state is set on that thread.
     */
    private void playTraffic() {
        trafficAudioUrl = setLocationAndDynamicPropertiesForUrl(trafficAudioUrl);
        currentImageUrl = trafficImageUrl;
        currentTitle = trafficTitle;
        onMessage(50, 50, null);
        audioController.startWeatherAudio(trafficAudioUrl, new WeatherAudioListener()
        {
            // Holds the audio state the controller hands over through setStoredAudioServiceState,
            // so onAudioStopped can restore what was playing before.
            private Object audioServiceStoreData;

            @Override
            public void onFailReceiveLocation(int appVersionState)
            {
                handler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        onMessage(50, 100, null);
                    }
                });

            }

            @Override
            public void onErrorFromService(String error)
            {
                handler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        onMessage(50, 100, null);
                    }
                });
            }

            @Override
            public void onFailReceiveWeather()
            {
                handler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        onMessage(50, 100, null);
                    }
                });
            }




            @Override
            public void onAudioStopped()
            {
                audioController.restoreCurrent(audioServiceStoreData);
            }

            @Override
            public void setStoredAudioServiceState(Object storedData)
            {
                audioServiceStoreData = storedData;
            }


            @Override
            public void onAudioStarted()
            {
            }
        });
    }

    /**
     * Weather counterpart of playTraffic, reporting its states and failures under aim 60.
     */
    private void playWeather() {
        weatherAudioUrl = setLocationAndDynamicPropertiesForUrl(weatherAudioUrl);
        currentImageUrl = weatherImageUrl;
        currentTitle = weatherTitle;
        onMessage(60, 50, null);
        audioController.startWeatherAudio(weatherAudioUrl, new WeatherAudioListener()
        {
            private Object audioServiceStoreData;

            @Override
            public void onFailReceiveLocation(int appVersionState)
            {
                handler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        onMessage(60, 100, null);
                    }
                });

            }

            @Override
            public void onErrorFromService(String error)
            {
                handler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onFailReceiveWeather()
            {
                handler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        onMessage(60, 100, null);
                    }
                });
            }




            @Override
            public void onAudioStopped()
            {
                audioController.restoreCurrent(audioServiceStoreData);
            }

            @Override
            public void setStoredAudioServiceState(Object storedData)
            {
                audioServiceStoreData = storedData;
            }


            @Override
            public void onAudioStarted()
            {
            }
        });
    }



    /**
     * Toggles per mode. Radio pauses or plays, and the podcast app pauses or resumes through
     * playRadio. Episodes resume or pause by isPaused rather than isPlaying. Contexts 6 and 8
     * behave as in pauseOrStop, and anything else stops all audio.
     */
    @Override
    public void playPause()
    {
        if (audioController.isRadio())
        {
            if (audioController.isPlaying())
                audioController.pauseRadio();
            else
                audioController.playRadio();
        }
        else if (audioController.isPodcastApp()) {
            if (audioController.isPlaying()) {
                audioController.pauseEpisode();
            } else {
                audioController.playRadio();
            }
        }
        else if (audioController.isEpisode())
        {
            if (audioController.isPaused())
            {
                audioController.playEpisode(false);
            }
            else
            {
                audioController.pauseEpisode();
            }

        } else if (audioController.getRawAudioServiceContext()==6) {
            if (audioController.isPlaying()) {
                        audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if (audioController.getRawAudioServiceContext()==8) {
            if (audioController.isPlaying()) {
                        audioController.stopTraffic(false);
                        onMessage(50, 30, null);
            } else {
                    onMessage(50, 50, null);
                    playTraffic();
            }

        } else
            audioController.stopAnyAudio();
    }

    /**
     * An empty query resumes a paused episode and otherwise restarts the radio. next, previous,
     * pause, resume and stop map case-insensitively to the transport methods, with pause and stop
     * both calling pauseOrStop. Any other text plays the radio.
     */
    @Override
    public void playFromQuery(String query, Bundle extras)
    {
       LogFactory.get().i(TestAndroidAutoUiStub.class, "Play from query = "+query);
       if (query.isEmpty())
       {
           if (audioController.isEpisode() && audioController.isPaused())
           {
               audioController.playEpisode(false);
           }
           else
           {
               if (audioController.isPlaying())
                   audioController.stopAnyAudio();
               audioController.playRadio();
           }
       }
       else if (query.equalsIgnoreCase("next"))
           playNextItem();
       else if (query.equalsIgnoreCase("previous"))
           playPreviousItem();
       else if (query.equalsIgnoreCase("pause"))
           pauseOrStop();
       else if (query.equalsIgnoreCase("resume"))
           playPause();
       else if (query.equalsIgnoreCase("stop"))
           pauseOrStop();
       else
           audioController.playRadio();
    }


    /**
     * Fetches the podcast list and then each podcast's first episode page, keeping at most
     * MAX_PODCASTS podcasts that have episodes. Podcasts whose first page is null or empty are
     * skipped without counting, so x can pass 9.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> loadPodcasts(String url)
    {
        ArrayList<AutoUiController.MenuPodcastItem> result = new ArrayList<AutoUiController.MenuPodcastItem>();
        url = mirabexHttpUtils.setCommonDynamicParameters(url);
        Podcast podcast = (Podcast) mirabexHttpUtils.getDataSync(url, Podcast.class, handler);
        if (podcast != null)
        {
            for (int x = 0; result.size() < MAX_PODCASTS && x < podcast.getSize(); x++)
            {
                PodcastItem item = podcast.getPodcastItem(x);
                String toUrl = item.getNxtScrnUrl();
                PodcastEpisode episode = (PodcastEpisode) mirabexHttpUtils.getDataSync(toUrl, PodcastEpisode.class, handler);
                if (episode != null && episode.getSize() > 0)
                {
                    AutoUiController.MenuPodcastItem test = new AutoUiController.MenuPodcastItem();
                    test.podcast = episode;
                    test.podcastItem = item;
                    // Episode quota by feed index: x from 0 to 9 gives 15, and x from 10 to 19
                    // gives 15 - 10 = 5.
                    int countEpisodes = MAX_EPISODES - (x / 10) * 10;
                    PodcastEpisode tmpEpisode = episode;
                    // load further pages until enough episodes are collected or the list ends
                    while (true)
                    {
                        // Stops when a page failed to load, when enough episodes have been merged
                        // into the first page, or when the last loaded page is marked end of list.
                        // Each loaded page's episodes are appended to the first page's list.
                        if (tmpEpisode == null || episode.getSize() >= countEpisodes || tmpEpisode.isEol())
                            break;
                        tmpEpisode = (PodcastEpisode) mirabexHttpUtils.getDataSync(tmpEpisode.getNextListUrl(), PodcastEpisode.class, handler);
                        if (tmpEpisode != null)
                            episode.getEpisodes().addAll(tmpEpisode.getEpisodes());
                    }

                    // Copies at most the quota; for example, 22 merged episodes with a quota of 15
                    // keep the first 15.
                    int eposodeSize = Math.min(countEpisodes, episode.getSize());
                    test.episodes = new ArrayList<Episode>(eposodeSize);
                    for (int y = 0; y < eposodeSize; y++)
                        test.episodes.add(episode.getEpisodes().get(y));
                    if (test.episodes.size() > 0)
                        result.add(test);
                }
            }
        }
        return result;
    }


    @Override
    public int getCategory()
    {
        return 100;
    }

    @Override
    public boolean isMyContext(int context)
    {
        return true;
    }

}
