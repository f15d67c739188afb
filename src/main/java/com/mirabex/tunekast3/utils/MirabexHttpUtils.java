/*
 * Builds query strings for the station backend, sends the requests and turns the responses into
 * model objects, and also holds file, Base64, multipart upload, e-mail and user-agent helpers.
 * Most typed getters first stamp the URL with per-request values through
 * setCommonDynamicParameters. Station-profile calls also add device constants through
 * setCommonStaticParameters. Both rely on replaceParameter, which rewrites one name=value pair at
 * a time. getData then sends the request asynchronously with OkHttp, picks a parser by result
 * class from ParserFactory and reports to a DataCallback, through the HandlerWrapper when one is
 * given. getDataSync blocks on a semaphore to make that call blocking, and cached ids plus a
 * one-shot multistation flag live on the instance and are shared by every request.
 */
package com.mirabex.tunekast3.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;

import com.mirabex.media.MediaServiceAccessor;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.LocaleHelper;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Guice keeps one instance per injector, so every caller that receives it shares the cached
 * session id, device id, store value and multistation flag below.
 */
@Singleton
public class MirabexHttpUtils {
    public static final boolean useCustomHttpsCertificate = true;
    private static SSLSocketFactory sslSocketFactory = null;
    /**
     * Values are in milliseconds: 25 s to connect and 40 s between reads. Both openConnection and
     * the OkHttp client built in getData use them.
     */
    private static final int CONNECTION_TIMEOUT = 25000;
    private static final int READ_TIMEOUT = 40000;
    /**
     * openConnection counts followed redirects and gives up with null once the count passes this
     * value. At most 10 redirects are followed, and the 11th redirect response ends the loop.
     */
    private static final int HTTP_MAX_REDIRECTS = 10;
    /**
     * One-shot flag. setCommonDynamicParameters adds multi_station only while this is true and
     * clears it in the same step, so only the first URL built after construction, or after
     * setFirstRequestForMultistation(true), carries that parameter.
     */
    private boolean isFirstRequestForMultistation = true;
    private boolean needAddAdIdToRequest = false;
    private Context context;
    /**
     * getStore fills this lazily from the store config property and keeps it for the life of the
     * instance.
     */
    private String store = null;
    /**
     * These caches are filled on first use by their getters. Each getter treats an empty value as
     * not yet loaded, so an empty result is looked up again on the next call.
     */
    private String car;
    private String mcc;
    private String mnc;
    private String misocc;
    /**
     * Session id sent as sess. Once set, it stays the same for every request this instance builds,
     * because nothing here resets it.
     */
    private String sess;
    /**
     * Device id sent as uid. It is mirrored in default shared preferences under
     * generated_device_id, so it survives restarts.
     */
    private String uid;

    @Inject
    private Config config;

    @Inject
    private MediaServiceFacade mediaServiceFacade;
    @Inject
    private LocaleHelper localeHelper;
    MediaServiceAccessor mediaServiceAccessor;
    @Inject
    private ParserFactory parserFactory;
    @Inject
    private AdIdProviderHelper adIdProviderHelper;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private TestingHelper testingHelper;

    /**
     * The station-profile URL builders use these when neither a stored nor a configured custom URL
     * is present. The second one is chosen only when the testing helper's dev1 feature is enabled.
     */
    public static final String DEFAULT_STATION_PROFILE_URL = "https://ws.stationhub.example/ws/getStationPrflMaster.php";
    public static final String STATION_PROFILE_DEV1_URL = "http://dev1.stationhub.example/ws/getStationPrflMaster.php";

    /**
     * Query parameter names. replaceParameter writes each one as name=value, removing an earlier
     * occurrence of the same name first.
     */
    public static final String DEVICE_ID_PARAMENT = "did";
    public static final String APP_VER_PARAMETR = "app_ver";

    public static final String STATION_ID_PARAMETR = "sid";
    public static final String ORDER_BY_PARAMETR = "order_by";

    public static final String UNIQUE_ID_PARAMETR = "uid";
    public static final String SESSTION_ID_PARAMETR = "sess";
    public static final String CARRIER_WIRELESS_PARAMETR = "car";
    public static final String MOBILE_NETWORK_CODE_PARAMETR = "mnc";
    public static final String MOBILE_COUNTRY_CODE_PARAMETR = "mcc";
    public static final String MOBILE_NETWORK_ISO_PARAMETR = "misocc";
    public static final String LANGUAGE_PARAMETR = "lang";
    public static final String SCREEN_PARAMETR = "scrn";
    public static final String LATITUDE_PARAMETR = "lat";
    public static final String LONGTITUDE_PARAMETR = "lon";
    public static final String RADIO_PARAMETR = "radio";
    public static final String STATION_GROUP_PARAMETR = "sgrpid";
    public static final String LOCAL_TIME_PARAMETR = "lts";
    public static final String STREAM_META = "stream_meta" ;
    public static final String SOURCE_PARAMETR = "source";

    public static final String EVENTS_URL = "https://ws.stationhub.example/ws/setEventStatMaster.php";
    public static final String UPLOAD_AUDIO_URL = "http://radioadmin.stationhub.example/ws/setAudioMessageMaster.php";

    /**
     * Key in default shared preferences under which updateUserAgent remembers the call sign it
     * last placed at the front of the http.agent property.
     */
    public static final String CALL_SIGN_USED_IN_USER_AGENT = "CALL_SIGN_USED_IN_USER_AGENT";

    @Inject
    public MirabexHttpUtils(Context ctx) {
        context = ctx;
    }

    /**
     * Re-arms the one-shot flag, so the next URL built by setCommonDynamicParameters carries
     * multi_station again.
     */
    public void setFirstRequestForMultistation(boolean firstRequest) {
        isFirstRequestForMultistation = firstRequest;
    }

    public void setFirstRequestForAdId(boolean firstRequest) {
        needAddAdIdToRequest = firstRequest;
    }

    /**
     * Adds the per-request parameters, then lets the testing helper rewrite the URI under its
     * point 1131 before the asynchronous fetch. getNavigationControlUrl follows the same pattern
     * with point 1132.
     */
    public void getCurrentMaster(String uri, HandlerWrapper handlerWrapper, DataCallback<CurrentMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = testingHelper.prepareTestData(1131, uri);
        getData(uri, CurrentMaster.class, handlerWrapper, callback);
    }

    public void getAdSdkMaster(String uri, HandlerWrapper handlerWrapper, DataCallback<AdMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, AdMaster.class, handlerWrapper, callback);
    }

    /**
     * Sends the URI exactly as given, adding none of the common parameters. getWratherMaster,
     * getYoutubeChannel and the two geo-IP calls behave the same way.
     */
    public void getAdSync(String uri, HandlerWrapper handlerWrapper, DataCallback<AdSyncData> callback) {
        getData(uri, AdSyncData.class, handlerWrapper, callback);
    }

    public void getPageMaster(String uri, HandlerWrapper handlerWrapper, DataCallback<PageMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, PageMaster.class, handlerWrapper, callback);
    }

    public void getBreakingNews(String uri, HandlerWrapper handlerWrapper, DataCallback<BreakingNews> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, BreakingNews.class, handlerWrapper, callback);
    }

    public void getWratherMaster(String uri, HandlerWrapper handlerWrapper, DataCallback<WeatherMaster> callback) {
        getData(uri, WeatherMaster.class, handlerWrapper, callback);
    }

    public void getSliderMaster(String uri, HandlerWrapper handlerWrapper, DataCallback<SliderMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, SliderMaster.class, handlerWrapper, callback);
    }

    public void getLyrics(String uri, HandlerWrapper handlerWrapper, DataCallback<Lyrics> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, Lyrics.class, handlerWrapper, callback);
    }

    public void getSchedule(String uri, HandlerWrapper handlerWrapper, DataCallback<Schedule> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, Schedule.class, handlerWrapper, callback);
    }

    public void getMultistations(String uri, HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, MultistationMaster.class, handlerWrapper, callback);
    }

    /**
     * Same request as getMultistations, but data is forced to md5, replacing any data value
     * already in the URI.
     */
    public void getMultistationsMD5(String uri, HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = replaceParameter(uri, "data", "md5");
        getData(uri, MultistationMaster.class, handlerWrapper, callback);
    }

    public void getPrerollAudio(String uri, HandlerWrapper handlerWrapper, DataCallback<PrerollAudio> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, PrerollAudio.class, handlerWrapper, callback);
    }

    /**
     * setCommonDynamicParameters stamps lts with the current epoch seconds. The lts
     * replaceParameter call below then removes that pair and appends the caller's value, so
     * ...&lts=100 becomes ...&lts=X for a localTime of X. In the same way, the caller's lon and
     * lat replace the device location added above. All three values are appended as given, without
     * URL encoding.
     */
    public void getLocalSchedule(String uri, String lon, String lat, String localTime, HandlerWrapper handlerWrapper, DataCallback<Schedule> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = replaceParameter(uri, "lon", lon);
        uri = replaceParameter(uri, "lat", lat);
        uri = replaceParameter(uri, "lts", localTime);
        uri = replaceParameter(uri, "sel", "localTime");
        LogFactory.get().i(MirabexHttpUtils.class, "local schedule = " + uri);
        getData(uri, Schedule.class, handlerWrapper, callback);
    }

    /**
     * The caller's coordinates replace any device location the dynamic parameters added, and
     * order_by=dist is appended. The final URL is logged at info level before the asynchronous
     * fetch.
     */
    public void getLocalMultistations(String uri, String lon, String lat, HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = replaceParameter(uri, "lon", lon);
        uri = replaceParameter(uri, "lat", lat);
        uri = replaceParameter(uri, ORDER_BY_PARAMETR, "dist");
        LogFactory.get().i(MirabexHttpUtils.class, "local multistation url = " + uri);

        getData(uri, MultistationMaster.class, handlerWrapper, callback);
    }

    /**
     * A null config value is not cached, so the property is read again on every call until it
     * returns something.
     */
    private String getStore() {
        if (store == null) {
            store = config.getProperty("store");
        }
        return store;
    }

    private String getCustomStationProfileUrl() {
        return config.getProperty("customStationProfileUrl");
    }

    /**
     * Picks the base URL in this order: the URL saved in preferences under
     * SHARED_GET_STATION_PROFILE_URL, the configured custom URL, the dev1 URL when that testing
     * feature is on, then the default. The chosen URL then gets store, the static device
     * parameters and the per-request parameters. A saved URL that already holds any of those names
     * has those pairs replaced with current values.
     */
    public String getLastStationProfileUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("SHARED_GET_STATION_PROFILE_URL", "");
        if (TextUtils.isEmpty(url)) {
            if (StringUtils.isNotEmpty(getCustomStationProfileUrl())) {
                url = getCustomStationProfileUrl();
            } else {
                if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
                    url = STATION_PROFILE_DEV1_URL;
                } else {
                    url = DEFAULT_STATION_PROFILE_URL;
                }
            }
        }

        // set store
        url = replaceParameter(url, "store", getStore());
        // adding common parameters
        url = setCommonStaticParameters(url);
        // Dynamic parameters go last, so names they share with the static set, such as
        // build_number, lat and lon, end up holding the dynamic set's values.
        url = setCommonDynamicParameters(url);

        return url;
    }

    /**
     * Same precedence as getLastStationProfileUrl without the saved preference. It starts from the
     * configured custom URL or one of the two URL constants, then adds store, static and dynamic
     * parameters in that order.
     */
    private String prepareAndGetStationProfileUrl() {
        String url;
        if (StringUtils.isNotEmpty(getCustomStationProfileUrl())) {
            url = getCustomStationProfileUrl();
        } else {
            if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
                url = STATION_PROFILE_DEV1_URL;
            } else {
                url = DEFAULT_STATION_PROFILE_URL;
            }
        }

        // set store
        url = replaceParameter(url, "store", getStore());
        // adding common parameters
        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);

        return url;
    }

    /**
     * Blocking variant: builds the profile URL and waits in getDataSync until the parsed
     * StationProfile arrives, or null on failure.
     */
    public StationProfile getStationProfileSync(HandlerWrapper handlerWrapper) {
        String url = prepareAndGetStationProfileUrl();
        return getDataSync(url, StationProfile.class, handlerWrapper);
    }

    /**
     * For a caller-supplied base URL. The same store, static and dynamic parameters are added as
     * for the built-in profile URLs, then the call blocks like getStationProfileSync.
     */
    public StationProfile getStationProfileNoInitMasterSync(String uri, HandlerWrapper handlerWrapper) {
        // set store
        uri = replaceParameter(uri, "store", getStore());
        // adding common parameters
        uri = setCommonStaticParameters(uri);
        uri = setCommonDynamicParameters(uri);

        return getDataSync(uri, StationProfile.class, handlerWrapper);
    }

    /**
     * Asynchronous counterpart of getStationProfileSync. The result or the error reaches the
     * callback through getData's delivery rules.
     */
    public void getStationProfile(HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback) {
        String url = prepareAndGetStationProfileUrl();
        getData(url, StationProfile.class, handlerWrapper, callback);
    }

    public void getStationProfileNoInitMaster(String uri, HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback) {
        // set store
        uri = replaceParameter(uri, "store", getStore());
        // adding common parameters
        uri = setCommonStaticParameters(uri);
        uri = setCommonDynamicParameters(uri);

        getData(uri, StationProfile.class, handlerWrapper, callback);
    }

    public void getNavigationControlUrl(String uri, HandlerWrapper handlerWrapper, DataCallback<NavigationControl> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = testingHelper.prepareTestData(1132, uri);
        getData(uri, NavigationControl.class, handlerWrapper, callback);
    }

    /**
     * Runs fetch and parse on a new thread through the Ticker parser obtained with
     * getParserWithParams, passing the headline count along. The URL gets no common parameters.
     * The parser's result goes to onReady through the handler or, when handlerWrapper is null,
     * straight on the worker thread.
     */
    public void getTicker(final String finalUrl, final HandlerWrapper handlerWrapper, final DataCallback<Ticker> callback,final int rssHeadlines) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Ticker ticker = parserFactory.<Ticker>getParserWithParams(Ticker.class).parseWithParams(finalUrl,rssHeadlines);
                if (handlerWrapper != null) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(ticker);
                        }
                    });
                } else {
                    callback.onReady(ticker);
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Blocking helper shared by the RSS methods. It returns null when getUrlStream could not open
     * the URL; otherwise it returns a new channel that RssChannelParser fills from the stream,
     * given the source URL and the headline limit. The stream is closed after parsing, and a
     * failed close is only printed.
     */
    private RssChannel internalGetRssChannel(String url, int rssHeadlines) {
        RssChannel channel = null;
        InputStream stream = getUrlStream(url);
        if (stream != null) {
            RssChannelParser parser = new RssChannelParser();
            channel= new RssChannel();
            parser.parserChannelFromStream(stream, url, channel,rssHeadlines);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogFactory.get().e(MirabexHttpUtils.class, "GetRssChannel: stream is null, url=" + url);
        }
        return channel;
    }

    public void saveDataToFile(String url, String directory) {
        try {
            String data = downloadString(url);
            if(!TextUtils.isEmpty(data)) {
                File file = new File(directory);
                file.mkdirs();
                FileOutputStream outputStream = new FileOutputStream(directory + '/' + URLEncoder.encode(url));
                // getBytes uses the platform default charset, the same one downloadString used to
                // decode the body.
                outputStream.write(data.getBytes());
                outputStream.flush();
                outputStream.close();
            } else {
                LogFactory.get().e(MirabexHttpUtils.class, "Fail to data from: <" + url
                        + ">, Data is empty");
            }
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Fail to data from: <" + url + ">, to file <" + directory + ">.", e);
        }
    }

    /**
     * Runs internalGetRssChannel on a new thread and posts the channel to onReady, or null when
     * the stream could not be opened. handlerWrapper is dereferenced on both paths, so it must not
     * be null here.
     */
    public void getRssChannel(final String finalUrl, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> callback,final int rssHeadlines) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final RssChannel channel = internalGetRssChannel(finalUrl,rssHeadlines);
                if (channel != null) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(channel);
                        }
                    });
                } else {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(channel);
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Fetches the feeds one after another on a single new thread and merges their items into one
     * fresh channel, in array order. Null or empty URLs and feeds that fail to open are skipped,
     * so the callback still gets a channel, empty when nothing loaded, with only its item list
     * filled. handlerWrapper must not be null.
     */
    public void getRssFromChannels(final String[] finalUrls, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> callback,final int rssHeadlines) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final RssChannel channel = new RssChannel();
                if (finalUrls != null) {
                    for (String url : finalUrls) {
                        if (!TextUtils.isEmpty(url)) {
                            RssChannel tmpChannel = internalGetRssChannel(url, rssHeadlines);
                            if (tmpChannel != null) {
                                channel.getItems().addAll(tmpChannel.getItems());
                            }
                        }
                    }
                }

                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReady(channel);
                    }
                });
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public void getPlaylist(String uri, HandlerWrapper handlerWrapper, DataCallback<Playlist> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, Playlist.class, handlerWrapper, callback);
    }


    /**
     * The cell getters here all follow one pattern: add the dynamic parameters, then call getData
     * with the model class, which also selects the parser.
     */
    public void getCommonCells(String uri, HandlerWrapper handlerWrapper, DataCallback<CommonCellMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, CommonCellMaster.class, handlerWrapper, callback);
    }

    public void getPodcastCells(String uri, HandlerWrapper handlerWrapper, DataCallback<PodcastCellMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, PodcastCellMaster.class, handlerWrapper, callback);
    }

    public void getWebViewCells(String uri, HandlerWrapper handlerWrapper, DataCallback<WebViewCellMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, WebViewCellMaster.class, handlerWrapper, callback);
    }

    public void getCarouselCells(String uri, HandlerWrapper handlerWrapper, DataCallback<CarouselCellMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, CarouselCellMaster.class, handlerWrapper, callback);
    }

    public void getAdItemsCells(String uri, HandlerWrapper handlerWrapper, DataCallback<AdCellMaster> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, AdCellMaster.class, handlerWrapper, callback);
    }

    public void getSongInfo(String uri, HandlerWrapper handlerWrapper, DataCallback<SongInfo> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, SongInfo.class, handlerWrapper, callback);
    }

    /**
     * Accepts a callback for any supertype of Podcast, matching getData's DataCallback<? super T>
     * parameter.
     */
    public void getPodcast(String uri, HandlerWrapper handlerWrapper, DataCallback<? super Podcast> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, Podcast.class, handlerWrapper, callback);
    }

    /**
     * The search text is encoded with the single-argument URLEncoder.encode, which uses the
     * platform default charset, so a space becomes + before search_text is appended. A null search
     * text throws here, before any request is made.
     */
    public void serachPodcasts(String uri, String searchText, HandlerWrapper handlerWrapper, DataCallback<? super PodcastSearchResult> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = replaceParameter(uri, "search_text", URLEncoder.encode(searchText));
        getData(uri, PodcastSearchResult.class, handlerWrapper, callback);
    }

    public void serachPodcastsEpisodes(String uri, String searchText, HandlerWrapper handlerWrapper, DataCallback<PodcastEpisode> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = replaceParameter(uri, "search_text", URLEncoder.encode(searchText));
        getData(uri, PodcastEpisode.class, handlerWrapper, callback);
    }

    public void getPodcastEpisodes(String uri, HandlerWrapper handlerWrapper, DataCallback<PodcastEpisode> callback) {
        uri = setCommonDynamicParameters(uri);
        getData(uri, PodcastEpisode.class, handlerWrapper, callback);
    }

    public void getYoutubeChannel(String uri, HandlerWrapper handlerWrapper, DataCallback<YoutubeChannel> callback) {
        getData(uri, YoutubeChannel.class, handlerWrapper, callback);
    }

    public void getTrafficMaster(String url, HandlerWrapper handlerWrapper, DataCallback<TrafficMaster> callback) {
        url = setCommonDynamicParameters(url);
        getData(url, TrafficMaster.class, handlerWrapper, callback);
    }

    /**
     * Only sid and source are set, appended without encoding. No common parameters are added.
     */
    public void getWideOrbitPreroll(String uri, String sid, String source, HandlerWrapper handlerWrapper, DataCallback<WideOrbitPreroll> callback) {
        uri = replaceParameter(uri, STATION_ID_PARAMETR, sid);
        uri = replaceParameter(uri, SOURCE_PARAMETR, source);
        getData(uri, WideOrbitPreroll.class, handlerWrapper, callback);
    }

    /**
     * msg and the timestamp are URL-encoded, but email is appended as given. The timestamp is
     * formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone with Locale.US digits.
     * After encoding, its space becomes + and each colon becomes %3A.
     */
    public void sendText(String uri, String message, String email, HandlerWrapper handlerWrapper, DataCallback<TextStation> callback) {
        uri = setCommonDynamicParameters(uri);
        uri = replaceParameter(uri, "msg", encodeParameter(message));
        String currentDataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        uri = replaceParameter(uri, "c_datetime", encodeParameter(currentDataTime));
        uri = replaceParameter(uri, "email", email);

        getData(uri, TextStation.class, handlerWrapper, callback);
    }

    public static String replaceParameter(String uri, String parameter, String value) {
        String remve = parameter + "=";
        String add = "&" + parameter + "=" + value;
        if (uri != null && StringUtils.isNotEmpty(parameter) && value != null) {
            if (!uri.contains("?")) {
                uri = uri + "?";
            }

            int index = uri.indexOf(remve);
            if (index > -1) {
                // With no & after the match, the pair is the last one, so everything from the
                // match onward is dropped.
                int lastIndex = uri.indexOf("&", index);
                if (lastIndex == -1) {
                    uri = uri.substring(0, index);
                } else {
                    uri = uri.substring(0, index) + uri.substring(lastIndex + 1);
                }
            }
            uri = uri + add;
        }
        return uri;
    }

    /**
     * Reads the whole asset into a string with the platform default charset, 1024 chars at a time.
     * It returns null after logging if the asset cannot be opened or read.
     */
    public static String loadStringFromFileInAssets(Context context, String path)  {
        String result = null;
        InputStream is;
        try {
            is = context.getAssets().open(path);
            try {
                InputStreamReader reader = new InputStreamReader(is);
                try {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[1024];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, count);
                    }
                    result = sb.toString();
                } finally {
                    // The reader is closed here and the asset stream in the outer finally, so both
                    // closes run even when reading throws.
                    reader.close();
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFileInAssets: Fail to load data!", e);
        }
        return result;
    }

    /**
     * Same read loop as the asset variant, for a file system path. A missing file or a read error
     * yields null.
     */
    public static String loadStringFromFile(String path) {
        String result = null;
        InputStream is;
        try {
            is = new FileInputStream(path);
            try {
                InputStreamReader reader = new InputStreamReader(is);
                try {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[1024];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, count);
                    }
                    result = sb.toString();
                } finally {
                    reader.close();
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFile: Fail to load data!", e);
        }
        return result;
    }

    /**
     * Issues a GET and follows redirect responses by hand. It returns the connection only when the
     * status is 200, with the response already requested so getInputStream reads the body. Any
     * other status, more than HTTP_MAX_REDIRECTS redirects, or any exception yields null. The
     * caller owns a returned connection and its stream. HttpURLConnection follows same-protocol
     * redirects by itself by default, so the redirects reaching this loop are ones it did not
     * follow, such as a switch between http and https.
     */
    public static HttpURLConnection openConnection(String url) {
        boolean doSuccess = false;
        int redirectCount = 0;
        HttpURLConnection urlConnection = null;
        while (!doSuccess) {
            try {
                URL urlObj = new URL(url);
                urlConnection = (HttpURLConnection) urlObj.openConnection();
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);

                // getResponseCode sends the request and blocks for up to the connect and read
                // timeouts set just above.
                int status = urlConnection.getResponseCode();
                switch (status)
                {
                    case HttpURLConnection.HTTP_OK:
                        doSuccess = true;
                        break;
                    default:
                        if (isItRedirectCode(status)) {
                            // get redirect url from "location" header field
                            String newUrl = urlConnection.getHeaderField("location");
                            // The old connection is closed before the next URL is opened, so the
                            // loop holds at most one open connection at a time.
                            urlConnection.disconnect();
                            LogFactory.get().i(MirabexHttpUtils.class, "OpenConnection: Redirect from <" + url + ">, to <" + newUrl + ">");
                            url = new URL(urlObj, newUrl).toString();
                            doSuccess = false;
                            redirectCount++;
                            if (redirectCount > HTTP_MAX_REDIRECTS) {
                                doSuccess = true;
                                urlConnection = null;
                                LogFactory.get().e("OpenConnection: Too many redirects.");
                            }
                        } else {
                            // Any status other than 200 that isItRedirectCode rejects closes the
                            // connection and ends the loop with null.
                            LogFactory.get().e(MirabexHttpUtils.class, "OpenConnection: Invalid Http response code = " + status + ", for url = " + url);
                            urlConnection.disconnect();
                            urlConnection = null;
                            doSuccess = true;
                        }
                        break;
                }
            }
            catch (Exception e) {
                doSuccess = true;
                urlConnection = null;
                LogFactory.get().e(MirabexHttpUtils.class, "OpenConnection: error ", e);
            }
        }
        return urlConnection;
    }

    /**
     * Blocking download of the whole body as a string in the platform default charset. It returns
     * null when openConnection fails, on timeout or on any read error, and logs each case. The
     * reader, the connection and the stream are closed in finally blocks.
     */
    public static String downloadString(final String url) {
        String result = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;

        try {
            urlConnection = openConnection(url);
            if (urlConnection != null) {
                in = urlConnection.getInputStream();
                try {
                    InputStreamReader is = new InputStreamReader(in);
                    try {
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[1024];
                        int count;
                        while ((count = is.read(buffer)) != -1) {
                            sb.append(buffer, 0, count);
                        }
                        result = sb.toString();
                    } finally {
                        is.close();
                    }
                } finally {
                    urlConnection.disconnect();
                    in.close();
                }
            }
        } catch (SocketTimeoutException se) {
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Timeout", se);
        } catch(Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Error", e);
        }
        return result;
    }

    /**
     * Returns the open body stream of a 200 response, or null on failure, and the caller must
     * close it. A test URI is answered by the testing helper instead, using the integer in its
     * point query parameter. A missing or non-numeric point ends in the catch block with null.
     */
    public InputStream getUrlStream(String uri) {
        InputStream stream = null;
        try {
            if (testingHelper.isTestUri(uri)) {
                LogFactory.get().i(MirabexHttpUtils.class, "GetUrl stream: Use internalTest url = " + uri);

                Uri u = Uri.parse(uri);
                String strPoint = u.getQueryParameter("point").trim();
                int point = Integer.parseInt(strPoint);
                stream = testingHelper.prepareTestData(point, null, uri);
            } else {
                HttpURLConnection httpURLConnection = openConnection(uri);
                if (httpURLConnection != null) {
                    // Only the stream is handed back. The connection object is not kept, so
                    // closing the returned stream is the caller's only cleanup.
                    stream = httpURLConnection.getInputStream();
                }
            }
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Get url stream: Error, url=" + uri, e);
        }
        return stream;
    }

    /**
     * Thread unsafe holder for a single argument.
     * */
    public static class LazyArgument<T> {
        private T arg = null;
        public T getArg() {
            return arg;
        }
        public void setArg(T arg) {
            this.arg = arg;
        }
    }

    /**
     * Turns the asynchronous getData into a blocking call. The calling thread waits on a
     * zero-permit semaphore, and each of the three callback methods releases it after storing the
     * result. null stands for error, timeout or interruption alike. The callback runs wherever
     * getData delivers it (posted through handlerWrapper when that is non-null), and acquire
     * cannot return before that callback has run.
     */
    public <T> T getDataSync(final String uri, final Class<T> clazz, HandlerWrapper handlerWrapper) {
        // A plain holder is enough here: the write in the callback happens before
        // semaphore.release, and a successful acquire happens after that release, so the value
        // read below is visible to this thread.
        final LazyArgument<T> result = new LazyArgument<T>();
        final Semaphore semaphore = new Semaphore(0);

        getData(uri, clazz, handlerWrapper, new DataCallback<T>() {
            @Override
            public void onReady(T data) {
                result.setArg(data);
                semaphore.release();
            }

            @Override
            public void onError(Exception e) {
                result.setArg(null);
                LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + clazz.getSimpleName() + " from: " + uri + ", Error ", e);
                semaphore.release();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                result.setArg(null);
                LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + clazz.getSimpleName() + " from: " + uri + ", Timeout ", e);
                semaphore.release();
            }
        });

        boolean interrupted = false;
        try {
            // Waits until one of the callbacks releases the single permit.
            semaphore.acquire();
        } catch (InterruptedException e) {
            interrupted = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + clazz.getSimpleName() + " from: " + uri + ", Interrupted ", e);
        }

        // An interrupt returns null just like a failed request, so callers cannot tell the two
        // apart.
        if (interrupted)
            return null;
        return result.getArg();
    }

    /**
     * Works only when ParserFactory returns a parser for JSONObject. Otherwise getData reports a
     * no-parser error to the callback.
     */
    public void getJSONData(String uri, HandlerWrapper handlerWrapper, DataCallback<JSONObject> callback) {
        getData(uri, JSONObject.class, handlerWrapper, callback);
    }

    /**
     * Loads data from the URL asynchronously and passes the parsed result to the callback.
     */
    private <T> void getData(String uri, Class<T> clazz, HandlerWrapper handlerWrapper, DataCallback<? super T> callback)
    {
        // Holds the text handed to the parser. For a test URI it starts with whatever the testing
        // helper put in it; in both branches the response body is appended after that before
        // parsing.
        StringBuilder sb;

        try {
            // Test URIs carry an integer point query parameter that selects the test data. A
            // missing or non-numeric value throws, and the outer catch reports it.
            if (testingHelper.isTestUri(uri)) {
                LogFactory.get().i(MirabexHttpUtils.class, "Use internalTest url = " + uri);
                Uri u = Uri.parse(uri);
                String strPoint = u.getQueryParameter("point");
                int point = Integer.parseInt(strPoint);
                sb = testingHelper.prepareTestData(point, new StringBuilder(), uri);
            } else {
                // Non-test URIs pass through the testing helper's point 7200 hook. When the
                // HTTP-in-requests testing feature is on, https requests to the development host
                // named in the check are sent over plain http.
                uri = testingHelper.prepareTestData(7200, uri);
                if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_HTTP_IN_REQUESTS)) {
                    if (uri.startsWith("https") && uri.contains("dev1.stationhub.example")) {
                        uri = uri.replace("https://", "http://");
                    }
                }
                sb = new StringBuilder();
            }

            // Final copies for the anonymous callback. readyUrl is the URI after the testing
            // rewrites, so error logs show the URL actually requested.
            final String readyUrl = uri;
            final StringBuilder builder = sb;

            // A new client is built for each call, with OkHttp's own redirect following and the
            // same timeouts as openConnection.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(uri)
                    .build();

            // enqueue returns at once. OkHttp calls onFailure or onResponse later on one of its
            // own background threads, so reading and parsing do not run on the caller's thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Connection failures end up here. OkHttp reports connect and read timeouts as
                    // SocketTimeoutException, which getDataPassError routes to onTimeout instead
                    // of onError.
                    getDataPassError("GetData request failed", e, readyUrl, handlerWrapper, callback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status outside 200 to 299 becomes a RuntimeException naming the code,
                    // which the callback's onError receives. The body is not read.
                    if (!response.isSuccessful()) {
                        getDataPassError("GetData response fail with code: " + response.code(), new RuntimeException("Response fail with code: " +  response.code()), readyUrl, handlerWrapper, callback);
                        return;
                    }

                    try {
                        // string() reads the whole body into memory and closes it. A failure here
                        // reaches the callback as an error.
                        builder.append(response.body().string());
                    } catch (IOException e) {
                        getDataPassError("GetData reading response failed", e, readyUrl, handlerWrapper, callback);
                        return;
                    }

                    // The parser is chosen by the requested class. The cast to T is unchecked, so
                    // ParserFactory must return a parser whose output matches clazz.
                    final Parser parser = parserFactory.<T>getParser(clazz);
                    if (parser != null) {
                        final T result = (T) parser.parse(builder.toString());
                        // Delivery rule shared with getDataPassError: the result is posted through
                        // the handler when one is given, otherwise onReady runs straight on
                        // OkHttp's thread.
                        if (handlerWrapper != null) {
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onReady(result);
                                }
                            });
                        } else {
                            callback.onReady(result);
                        }
                    } else {
                        getDataPassError("GetData no parser error", new RuntimeException("Parser not found for class: " + clazz), readyUrl, handlerWrapper, callback);
                    }
                }
            });
        } catch (Exception exception) {
            // Errors raised before enqueue, such as a URL rejected by Request.Builder.url or a bad
            // test point, are reported through the same error path, starting from the caller's own
            // thread.
            getDataPassError("GetData creating request error", exception, uri, handlerWrapper, callback);
        }
    }

    /**
     * Logs the failure with its URL. It then calls onTimeout for a SocketTimeoutException and
     * onError for anything else, posted through the handler when there is one.
     */
    private <T> void getDataPassError(String errorMessage, final Exception exception,  String uri, HandlerWrapper handlerWrapper, final DataCallback<T> callback) {
        LogFactory.get().e(MirabexHttpUtils.class, errorMessage + ". Url: " + uri + ", Exception: " + exception, exception);
        exception.printStackTrace();

        if (handlerWrapper != null) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    if (exception instanceof SocketTimeoutException) {
                        callback.onTimeout((SocketTimeoutException) exception);
                    } else {
                        callback.onError(exception);
                    }
                }
            });
        } else {
            if (exception instanceof SocketTimeoutException) {
                callback.onTimeout((SocketTimeoutException) exception);
            } else {
                callback.onError(exception);
            }
        }
    }

    /*
     * Common service parameters
     */
    public String setCommonStaticParameters(String uri) {
        // Appends values that stay fixed for the device and session: station and group ids from
        // config, the size string MirabexAppUtils.convertToSupportSize returns for the display's
        // pixel width and height, did=andr, the persisted uid, app version, build number, location
        // when known, msg_fmt=json, lang and sess. Each value goes through encodeParameter, so a
        // null config value is sent as an empty name= pair.
        uri = replaceParameter(uri, STATION_ID_PARAMETR, encodeParameter(getStationId()));
        uri = replaceParameter(uri, STATION_GROUP_PARAMETR, encodeParameter(getStationGroupId()));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String screenParameter = MirabexAppUtils.convertToSupportSize(metrics.widthPixels, metrics.heightPixels).size;
        uri = replaceParameter(uri, SCREEN_PARAMETR, encodeParameter(screenParameter));
        uri = replaceParameter(uri, DEVICE_ID_PARAMENT, encodeParameter("andr"));
        uri = replaceParameter(uri, UNIQUE_ID_PARAMETR, encodeParameter(getUIDValue()));
        uri = replaceParameter(uri, APP_VER_PARAMETR, encodeParameter(MirabexAppUtils.getVersionForHttpUtils(context)));
        uri = replaceParameter(uri, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));
        // location() may return null. In that case lat and lon are left out rather than sent
        // empty.
        LocationPair locationPair = locationProvider.location();

        if (locationPair != null) {
            uri = replaceParameter(uri, LATITUDE_PARAMETR, encodeParameter(locationPair.getLat()));
            uri = replaceParameter(uri, LONGTITUDE_PARAMETR, encodeParameter(locationPair.getLon()));
        }

        uri = replaceParameter(uri, "msg_fmt", encodeParameter("json"));

        // The request language passes through the testing helper's point 10200 hook and falls back
        // to LocaleHelper.DEFAULT_SERVICE_LANGUAGE when empty.
        String lang = localeHelper.getRequestLang();
        lang = testingHelper.prepareTestData(10200, lang);
        if (TextUtils.isEmpty(lang)) {
            lang = LocaleHelper.DEFAULT_SERVICE_LANGUAGE;
        }
        uri = replaceParameter(uri, LANGUAGE_PARAMETR, encodeParameter(lang));
        uri = replaceParameter(uri, SESSTION_ID_PARAMETR, encodeParameter(getSessValue()));

        LogFactory.get().w(getClass(), uri);

        return uri;
    }

    private String getStationId() {
        return config.getProperty("stationId");
    }

    private String getStationGroupId() {
        return config.getProperty("stationGroupId");
    }

    /**
     * Appends values that can change between requests: build number, lts, the radio and bg flags,
     * the device location when known, multi_station on the first call only, the advertising id or
     * a generated substitute unless opted out, and opt_out itself. Because replaceParameter
     * replaces, calling this again on the same URL refreshes each name instead of repeating it.
     */
    public String setCommonDynamicParameters(String uri) {
        uri = replaceParameter(uri, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));

        // lts is whole seconds since the epoch: a clock reading of 1234567 ms gives lts=1234.
        uri = replaceParameter(uri, "lts", Long.toString(System.currentTimeMillis() / 1000));
        uri = replaceParameter(uri, RADIO_PARAMETR, encodeParameter(getRadio()));
        uri = replaceParameter(uri, "bg", encodeParameter(String.valueOf(MirabexAppUtils.getRadioInBackground())));

        LocationPair locationPair = locationProvider.location();

        if (locationPair != null) {
            uri = replaceParameter(uri, LATITUDE_PARAMETR, encodeParameter(locationPair.getLat()));
            uri = replaceParameter(uri, LONGTITUDE_PARAMETR, encodeParameter(locationPair.getLon()));
        }

        // Clearing the flag here ties multi_station to call order. Whichever URL is built first
        // after the flag is armed gets it, whatever request that URL is for.
        if (isFirstRequestForMultistation) {
            isFirstRequestForMultistation = false;
            uri = replaceParameter(uri, "multi_station", encodeParameter(getIsMultistation()));
        }

        String adID = adIdProviderHelper.getAdId();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // opt_out defaults to 0 when never stored. Only 0 lets an id be sent, while the opt_out
        // value itself is appended in every case.
        int optOut = sharedPreferences.getInt("opt_out", 0);
            if (optOut == 0) {
            // Without a real advertising id, AdIdProviderHelper generates one with the adid_gen_
            // prefix argument, and it is sent under adid_gen instead of adid.
            if (TextUtils.isEmpty(adID)) {
                uri = replaceParameter(uri, "adid_gen", encodeParameter(adIdProviderHelper.getGeneratedId("adid_gen_")));
            } else {
                uri = replaceParameter(uri, "adid", encodeParameter(adID));
            }
        }

        uri = replaceParameter(uri, "opt_out", Integer.toString(optOut));
        LogFactory.get().w(getClass(), uri + "");
        return uri;
    }

    /**
     * UTF-8 form encoding: a space becomes + and é becomes %C3%A9. Any exception, including the
     * NullPointerException from a null value, is logged and yields an empty string, so
     * replaceParameter still appends name=.
     */
    private String encodeParameter(String value) {
        String result = "";
        try {
            result = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException ue) {
            LogFactory.get().e(getClass(), "", ue);
        } catch (Exception e) {
            LogFactory.get().e(getClass(), "encodeParameter problem.", e);
        }

        return result;
    }

    /**
     * Cached after the first non-empty answer from MirabexAppUtils.getCarValue.
     */
    public String getCarValue() {
        if (StringUtils.isEmpty(car)) {
            car = MirabexAppUtils.getCarValue(context);
        }
        return car;
    }

    /**
     * getNetworkOperator returns the MCC followed by the MNC, so the first three digits are the
     * MCC: 310260 gives 310. Strings shorter than four characters give an empty value, which the
     * isEmpty check looks up again on the next call.
     */
    public String getMCCValue() {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (StringUtils.isEmpty(mcc)) {
            String str = telephonyManager.getNetworkOperator();
            if (str != null && str.length() >= 4) {
                mcc = str.substring(0, 3);
            } else {
                mcc = "";
            }
        }
        return mcc;
    }

    /**
     * Takes everything after the first three digits of the operator string: 310260 gives 260, and
     * 31001 gives 01.
     */
    public String getMNCValue() {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (StringUtils.isEmpty(mnc)) {
            String str = telephonyManager.getNetworkOperator();
            if (str != null && str.length() >= 4) {
                mnc = str.substring(3);
            } else {
                mnc = "";
            }
        }
        return mnc;
    }

    /**
     * Network country ISO code from TelephonyManager, with null mapped to an empty string. Empty
     * results are queried again on the next call.
     */
    public String getMisoccValue() {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (StringUtils.isEmpty(misocc)) {
            misocc = telephonyManager.getNetworkCountryIso();
            if (misocc == null) {
                misocc = "";
            }
        }
        return misocc;
    }

    /**
     * A random UUID in its usual 36-character dashed form, created once and then reused for every
     * request this instance builds.
     */
    public String getSessValue() {
        if (StringUtils.isEmpty(sess)) {
            sess = UUID.randomUUID().toString();
            if (sess == null) {
                sess = "";
            }
        }
        return sess;
    }

    /**
     * Returns the config value multistation, or 0 when the property is missing or empty.
     */
    public String getIsMultistation() {
        String val = config.getProperty("multistation");
        if (TextUtils.isEmpty(val)) {
            val = "0";
        }
        return val;
    }

    /**
     * Looks up the id in memory, then in default shared preferences under generated_device_id, and
     * creates one only if both are empty. A new id is a random UUID with its dashes removed, 32
     * hex characters. commit writes it synchronously, so the same id is read back after a restart.
     */
    public String getUIDValue() {
        if (StringUtils.isEmpty(uid)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            uid = preferences.getString("generated_device_id", "");
            if (StringUtils.isEmpty(uid)) {
                Random r = new Random();
                uid = UUID.randomUUID().toString();
                uid = uid.replace("-", "");
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("generated_device_id", uid);
                edit.commit();
            }
        }
        return uid;
    }

    /**
     * Returns the string 1 or 0 for the radio parameter. The state is read only when the facade
     * reports that it is ready.
     */
    public String getRadio() {
        // media service states 2 and 1 count as the radio being on
        return mediaServiceFacade.isReady() && (mediaServiceFacade.getState() == 2 || mediaServiceFacade.getState() == 1) ? "1" : "0";
    }

    /**
     * The IP is appended to the path of a public geo-IP lookup service. No common parameters are
     * added, and the result is parsed as GeoIpInfo.
     */
    public void getGeoIpInfo_freegeoip(String ip, HandlerWrapper handlerWrapper, DataCallback<GeoIpInfo> callback) {
        String uri = "https://freegeoip.net/json/" + ip;
        getData(uri, GeoIpInfo.class, handlerWrapper, callback);
    }

    public void getGeoIpInfo_telize(HandlerWrapper handlerWrapper, DataCallback<GeoIpInfo> callback) {
        String uri = "http://www.telize.com/geoip";
        getData(uri, GeoIpInfo.class, handlerWrapper, callback);
    }

    /**
     * Streams srcFile into dstFile as Base64 with NO_WRAP, so the output is one line without line
     * breaks; 3000 input bytes become 4000 characters. The callbacks run synchronously on the
     * calling thread after the streams are closed. A missing source or a destination that cannot
     * be opened goes to onError at once.
     */
    public void encodeFileToBase64(String srcFile, String dstFile, final Runnable onSuccess, final Runnable onError) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(dstFile, false);
        } catch (FileNotFoundException e) {
            onError.run();
            return;
        }

        Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP);

        boolean error = false;
        try {
            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            while (read != -1) {
                base64OutputStream.write(buffer, 0, read);
                read = inputStream.read(buffer);
            }
            // Closing the Base64 stream writes the final partial group with its = padding. Without
            // it, up to two trailing input bytes would never reach the file.
            base64OutputStream.close();
        } catch (IOException ignore) {
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", ignore);
            error = true;
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", e);
                error = true;
            }
        }

        if (error) {
            if (onError != null) {
                onError.run();
            }
        }
        else if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /**
     * Reverse of encodeFileToBase64: reads Base64 text from srcFile and writes the decoded bytes
     * to dstFile, every 4 characters back to 3 bytes. Callbacks follow the same synchronous rules.
     */
    public void decodeFileFromBase64(String srcFile, String dstFile, final Runnable onSuccess, final Runnable onError) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(dstFile, false);
        } catch (FileNotFoundException e) {
            onError.run();
            return;
        }

        Base64InputStream base64InputStream = new Base64InputStream(inputStream, Base64.NO_WRAP);

        boolean error = false;
        try {
            byte[] buffer = new byte[1024];
            int read = base64InputStream.read(buffer);
            while (read != -1) {
                outputStream.write(buffer, 0, read);
                read = base64InputStream.read(buffer);
            }
            base64InputStream.close();
        } catch (IOException ignore) {
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", ignore);
            error = true;
        } finally {
            try {
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", e);
                error = true;
            }
        }

        if (error) {
            if (onError != null) {
                onError.run();
            }
        }
        else if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /**
     * Does the whole upload on a new thread named UploadAudioThread. It Base64-encodes pathFileIn
     * into pathFileOut, then sends that text with the form fields through uploadFile. A failed
     * encoding posts onError; an upload that fails, or whose parsed result is not a success, posts
     * onNoConnection; only a successful result posts onSuccess. handlerWrapper must not be null,
     * since every outcome is posted through it.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper, final UserInfo userInfo, final String url, final String pathFileIn,
                                               final String pathFileOut, final Runnable onSuccess, final Runnable onError, final Runnable onNoConnection) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File audioFile = new File(pathFileIn);
                final File base64file = new File(pathFileOut);

                // encodeFileToBase64 runs synchronously on this worker thread, so the upload in
                // its success runnable starts only after the Base64 file is complete.
                encodeFileToBase64(audioFile.getAbsolutePath(), base64file.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Pair<String, String>> list = new ArrayList<>();
                        if (userInfo != null) {
                            list.add(new Pair<String, String>("fname", userInfo.getFirstName()));
                            list.add(new Pair<String, String>("lname", userInfo.getLastName()));
                            list.add(new Pair<String, String>("email", userInfo.getEmail()));
                            list.add(new Pair<String, String>("phone", userInfo.getTelephone()));

                            // The three tag fields are sent only when non-empty. Names, email and
                            // phone are sent whenever userInfo exists.
                            if (!TextUtils.isEmpty(userInfo.getTagType())) {
                                list.add(new Pair<String, String>("tag_type", userInfo.getTagType()));
                            }
                            if (!TextUtils.isEmpty(userInfo.getTagTime())) {
                                list.add(new Pair<String, String>("tag_time", userInfo.getTagTime()));
                            }
                            if (!TextUtils.isEmpty(userInfo.getTag())) {
                                list.add(new Pair<String, String>("tag", userInfo.getTag()));
                            }
                        }

                        list.add(new Pair("audio_fmt", "aac"));

                        // uploadFile also runs on this worker thread. Its outcome reaches
                        // onSuccess only after three handler posts: one from uploadFileTo, one
                        // from uploadFile and one from the runnable below.
                        uploadFile(url, list, base64file, handlerWrapper, new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
                                    @Override
                                    public void run() {
                                        // getParam returns the result that uploadFile set just
                                        // before it posted this runnable.
                                        UploadAudioResultParser.UploadAudioResult result = getParam();
                                        if (result.isSuccess()) {
                                            handlerWrapper.post(onSuccess);
                                        } else {
                                            LogFactory.get().e(MirabexHttpUtils.class, "Failt to upload audio, error: " +
                                                    result.getResultDescription());
                                            handlerWrapper.post(onNoConnection);
                                        }
                                    }
                                },
                                onNoConnection);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        handlerWrapper.post(onError);
                    }
                });
            }
        };
        Thread thread = new Thread(task, "UploadAudioThread");
        thread.start();
    }

    /**
     * Convenience overload using fixed names in the external cache directory. The recording must
     * already be at record_for_upload.m4a, and record_for_upload.base64 is overwritten on every
     * call.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper, final UserInfo userInfo, final String url,
                                               final Runnable onSuccess, final Runnable onError, final Runnable onNoConnection) {
        uploadRecordedAudio(handlerWrapper, userInfo, url,
                new File(context.getExternalCacheDir(), "record_for_upload.m4a").getAbsolutePath(),
                new File(context.getExternalCacheDir(), "record_for_upload.base64").getAbsolutePath(),
                onSuccess, onError, onNoConnection);
    }


    /**
     * Reads the whole file as UTF-8 text. It returns null when the file is missing or a read
     * fails, and ignores a failed close.
     */
    public static String readFileData(String fileName) {
        String result = null;

        InputStream in;
        try {
            in = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            return result;
        }

        try {
            InputStreamReader reader = new InputStreamReader(in, Charset.forName("utf-8"));
            try {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, count);
                }
                result = sb.toString();

            } finally {
                reader.close();
            }
        } catch (IOException e) {
            result = null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                /* ignore */
            }
        }
        return result;
    }


    /**
     * Sends parameters as a multipart/form-data POST built by hand. It runs synchronously on the
     * calling thread, so it belongs off the Android main thread, where network I/O is refused. The
     * URL first gets the static and then the dynamic common parameters. On status 200 the body is
     * passed to callback; another status, or a failure while sending, runs errorCallback, both on
     * this same thread.
     */
    public void uploadString(String uri, List<Pair<String, String>> parameters, RunnableWithParams<String> callback, Runnable errorCallback) {
        uri = setCommonDynamicParameters(setCommonStaticParameters(uri));
        HttpURLConnection httpUrlConnection;
        try {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");

            // The boundary is Asrf plus the current epoch milliseconds. Field values are not
            // checked against it.
            String name = "Asrf" + Calendar.getInstance().getTimeInMillis();
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + name);
            OutputStream outputStream = httpUrlConnection.getOutputStream();

            StringBuilder data = new StringBuilder();
            if (parameters != null && parameters.size() > 0) {
                String f = "--" + name + "\r\n";
                data.append(f);

                // Every pair but the last is followed by CRLF and a new delimiter; the last one
                // gets its CRLF from the closing line instead. For (a,1),(b,2) and boundary B, the
                // body is --B, the a header, a blank line, 1, --B, the b header, a blank line, 2,
                // then --B--, each separated by CRLF.
                for (int i = 0; i < parameters.size() - 1; ++i) {
                    Pair<String, String> pair = parameters.get(i);
                    data.append("Content-Disposition: form-data; name=\"").append(pair.getLeftValue()).append("\"").append("\r\n");
                    data.append("\r\n");
                    data.append(pair.getRightValue()).append("\r\n");
                    data.append(f);
                }

                Pair<String, String> pair = parameters.get(parameters.size() - 1);
                data.append("Content-Disposition: form-data; name=\"").append(pair.getLeftValue()).append("\"").append("\r\n");
                data.append("\r\n");
                data.append(pair.getRightValue());
            }
            // With null or empty parameters, the body is only the closing delimiter.
            data.append("\r\n--" + name + "--" + "\r\n");
            // getBytes encodes the whole body in the platform default charset.
            outputStream.write(data.toString().getBytes());

            outputStream.flush();

            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpUrlConnection.getInputStream();
                try {
                    InputStreamReader reader = new InputStreamReader(inputStream);
                    try {
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[1024];
                        int count;
                        while ((count = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, count);
                        }
                        String readedData = sb.toString();
                        // callback receives the body through setParam before run; every
                        // RunnableWithParams in this class is used that way.
                        callback.setParam(readedData);
                        callback.run();
                    } catch (Exception ue) {
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: read error", ue);
                    } finally {
                        reader.close();
                    }
                } catch (Exception ue) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: open input stream", ue);
                } finally {
                    inputStream.close();
                }
            } else {
                LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: Http responce !=OK, = " + httpUrlConnection.getResponseCode());
                errorCallback.run();
            }
        } catch (Exception ue) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem", ue);
            errorCallback.run();
        }
    }

    /**
     * The function upload file at the URL address.
     * @param parameters Parameters added to the request.
     * @param uploadData Data to upload.
     * @param uploadFileName Form field name for the uploaded data.
     * @param onUploadResult Callback with result of upload.
     * @param onError Callback on fail upload.
     */
    public void uploadAudio(String uri, ArrayList<Pair<String, String>> parameters, String uploadData, String uploadFileName, final HandlerWrapper handlerWrapper, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onUploadResult, final Runnable onError) {
        // Copies the caller's list so that list is not modified, then appends the upload data as
        // the final field named uploadFileName. uploadString runs on the calling thread, and the
        // parsed result or the error is posted through handlerWrapper.
        ArrayList<Pair<String, String>> listWithFile = new ArrayList<>(parameters);
        listWithFile.add(new Pair(uploadFileName, uploadData));

        uploadString(uri, listWithFile, new RunnableWithParams<String>() {
            @Override
            public void run() {
                final String param = getParam();
                final UploadAudioResultParser.UploadAudioResult result = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(param);
                onUploadResult.setParam(result);

                handlerWrapper.post(onUploadResult);
            }
        }, new Runnable() {
            @Override
            public void run() {
                handlerWrapper.post(onError);
            }
        });
    }

    /**
     * Adds parsing on top of uploadFileTo: the text response becomes an UploadAudioResult, and
     * onUploadResult is posted with it. A parse exception posts onError. uploadFileTo runs this
     * callback through a handler post, so parsing happens on the handler's thread.
     */
    public void uploadFile(String uri, ArrayList<Pair<String, String>> parameters, final File file, final HandlerWrapper handlerWrapper, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onUploadResult, final Runnable onError) {
        uploadFileTo(uri, parameters, file, handlerWrapper, new RunnableWithParams<String>() {
            @Override
            public void run() {
                try {
                    final String param = getParam();
                    final UploadAudioResultParser.UploadAudioResult result = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(param);
                    onUploadResult.setParam(result);
                    handlerWrapper.post(onUploadResult);
                } catch (Exception ignore) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Fail to parse result: " + getParam());
                    handlerWrapper.post(onError);
                }
            }
        }, onError);
    }


    /**
     * Blocking multipart POST like uploadString, except that every parameter field, including the
     * last, ends with a delimiter, and the file's contents go last in a field named audio. The
     * file is read whole as UTF-8 text through readFileData. Results and errors are posted through
     * handlerWrapper, which must not be null.
     */
    public void uploadFileTo(String uri, ArrayList<Pair<String, String>> parameters, final File file, final HandlerWrapper handlerWrapper, RunnableWithParams<String> callback, Runnable errorCallback) {
        uri = setCommonDynamicParameters(setCommonStaticParameters(uri));
        HttpURLConnection httpUrlConnection;
        try {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");

            String name = "Asrf" + Calendar.getInstance().getTimeInMillis();
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + name);
            OutputStream outputStream = httpUrlConnection.getOutputStream();

            StringBuilder data = new StringBuilder();

            String f = "--" + name + "\r\n";
            data.append(f);

            for (Pair<String, String> pair :   parameters) {
                data.append("Content-Disposition: form-data; name=\"" + pair.getLeftValue() + "\"\r\n");
                data.append("\r\n");
                data.append(pair.getRightValue()).append("\r\n");
                data.append(f);
            }

            // uploadRecordedAudio passes the Base64 file here, so the audio field carries text
            // rather than raw audio bytes.
            String audio = readFileData(file.getAbsolutePath());

            data.append("Content-Disposition: form-data; name=\"audio\"").append("\r\n");
            data.append("\r\n");
            data.append(audio);
            data.append("\r\n--" + name + "--" + "\r\n");
            outputStream.write(data.toString().getBytes());

            outputStream.flush();

            StringBuilder sb = null;
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpUrlConnection.getInputStream();
                try {
                    InputStreamReader reader = new InputStreamReader(inputStream);
                    try {
                        sb = new StringBuilder();
                        char[] buffer = new char[1024];
                        int count;
                        while ((count = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, count);
                        }
                    } catch (Exception ue) {
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", ue);
                    } finally {
                        reader.close();
                    }
                } catch (Exception ue) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", ue);
                } finally {
                    inputStream.close();
                }
                // sb stays null only when the reader could not be created, so that case is posted
                // as an error.
                if (sb != null) {
                    callback.setParam(sb.toString());
                    handlerWrapper.post(callback);
                } else {
                    LogFactory.get().e(MirabexHttpUtils.class, "Fail to read post data");
                    handlerWrapper.post(errorCallback);
                }
            } else {
                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + httpUrlConnection.getResponseCode());
                handlerWrapper.post(errorCallback);
            }
        } catch (Exception ue) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", ue);
            handlerWrapper.post(errorCallback);
        }
    }

    /**
     * Only 301, 302 and 303 count as redirects. openConnection treats every other non-200 status
     * as a failure.
     */
    public static boolean isItRedirectCode(int code) {
        return  code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER;
    }

    /**
     * Puts the station call sign in front of the JVM's http.agent property, the default User-Agent
     * for HttpURLConnection, and replaces the previous call sign when the station changes. An
     * empty callSign falls back to the SHARED_LAST_CALL_SIGN preference. Example: agent
     * OLD/Agent/X with stored OLD and new NEW splits into OLD, Agent and X, drops the segment
     * holding OLD, rejoins to Agent/X, then becomes NEW/Agent/X. Nothing happens when http.agent
     * is empty.
     */
    public static void updateUserAgent(Context context, String callSign) {
        String userAgent = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(userAgent)) {
            // remove old callSign from UserAgent
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String oldCallSign = preferences.getString(CALL_SIGN_USED_IN_USER_AGENT, null);

            if (StringUtils.isEmpty(callSign)) {
                callSign = preferences.getString("SHARED_LAST_CALL_SIGN", null);
            }

            // old callSign should be removed if the station has changed
            if (!TextUtils.isEmpty(oldCallSign)) {
                // Every slash-separated segment that contains the old call sign is dropped,
                // wherever it sits in the agent string.
                if (userAgent.contains(oldCallSign) && !oldCallSign.equalsIgnoreCase(callSign)) {
                    String[] versions = userAgent.split("/");
                    StringBuilder builder = new StringBuilder();
                    if (versions != null && versions.length > 0) {
                        for (int i = 0; i < versions.length - 1; ++i) {
                            if (!versions[i].contains(oldCallSign)) {
                                builder.append(versions[i]);
                                builder.append("/");
                            }
                        }
                        if (!versions[versions.length - 1].contains(oldCallSign)) {
                            builder.append(versions[versions.length - 1]);
                        }
                    }
                    userAgent = builder.toString();
                }
            }

            // Prefixing is skipped when the call sign is the one already recorded, so repeated
            // calls for the same station do not stack copies. The new call sign is committed as
            // the recorded one.
            if (!TextUtils.isEmpty(callSign) && !callSign.equals(oldCallSign)) {
                userAgent = callSign + "/" + userAgent;
                preferences.edit().putString(CALL_SIGN_USED_IN_USER_AGENT, callSign).commit();
            }
            System.setProperty("http.agent", userAgent);
        }
    }

    /**
     * Turns each file into a file: URI with Uri.fromFile and hands the list to sendEmail. Null or
     * empty files send the message without attachments.
     */
    public static boolean sendEmailWithFiles(Context context, String[] emails, String subject, String text, List<File> files) {
        boolean result;
        if (files != null && files.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File f : files) {
                uris.add(Uri.fromFile(f));
            }
            result = sendEmail(context, emails, subject, text, uris);
        } else {
            result = sendEmail(context, emails, subject, text, null);
        }
        return result;
    }

    /**
     * Opens the system chooser for an ACTION_SEND_MULTIPLE message/rfc822 intent and returns true
     * once it is started. It returns false without doing anything when emails is null or empty,
     * and also when no activity is found. An ArrayList of attachments is passed as it is, and any
     * other List is copied, because putParcelableArrayListExtra needs an ArrayList.
     */
    public static boolean sendEmail(Context context, String[] emails, String subject, String text, List<Uri> uriAttachmentsList) {
        boolean result = false;
        if (emails != null && emails.length > 0) {

            Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            email.setType("message/rfc822");
            email.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            email.putExtra(android.content.Intent.EXTRA_TEXT, text );

            if (uriAttachmentsList != null && uriAttachmentsList.size() > 0) {
                ArrayList<Uri> uriArrayList;
                if (uriAttachmentsList instanceof ArrayList<?>) {
                    uriArrayList = (ArrayList<Uri>) uriAttachmentsList;
                } else {
                    uriArrayList = new ArrayList<>(uriAttachmentsList);
                }
                email.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uriArrayList);
            }
            // let the user pick the app to send with
            try {
                context.startActivity(Intent.createChooser(email, context.getString(R.string.email_send_title)));
                result = true;
            }  catch (ActivityNotFoundException ignore) {

            }
        }
        return result;
    }

    /**
     * Number of single spaces written into the Base64 stream before and after the log content in
     * uploadLogs; 2100 bytes encode to 2800 characters each time.
     */
    private static final int ADDITIONAL_LOGS_SPACES = 2100;

    /**
     * On a new thread, POSTs a multipart form with a log_type field holding logsFrom and a
     * log_file field holding one Base64 stream. That stream holds padding, then either the file
     * logger's files, each under a name header, or the in-memory last logs, or a localized failure
     * text, then the ad logs and more padding. On status 200 the parsed UploadAudioResult goes to
     * onUploadResult; another status, or an exception while sending, posts onError. handlerWrapper
     * must not be null.
     */
    public void uploadLogs(final HandlerWrapper handlerWrapper, final String uploadUrl, final String logsFrom, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onUploadResult,
                           final Runnable onError) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String uri = uploadUrl;
                uri = setCommonStaticParameters(uri);
                uri = setCommonDynamicParameters(uri);
                HttpURLConnection httpUrlConnection = null;

                try {
                    URL url = new URL(uri);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.setConnectTimeout(60000 * 10); // wait for connection 10 minute
                    httpUrlConnection.setReadTimeout(60000 * 10); // wait for read 10 minute
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setRequestMethod("POST");

                    String name = "Asrf" + Calendar.getInstance().getTimeInMillis();
                    httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + name);
                    OutputStream outputStream = httpUrlConnection.getOutputStream();

                    StringBuilder data = new StringBuilder();

                    String f = "--" + name + "\r\n";
                    data.append(f);
                    data.append("Content-Disposition: form-data; name=\"log_type\"").append("\r\n");
                    data.append("\r\n");
                    data.append(logsFrom).append("\r\n");
                    data.append(f);
                    data.append("Content-Disposition: form-data; name=\"log_file\"").append("\r\n");
                    data.append("\r\n");


                    outputStream.write(data.toString().getBytes());

                    LogFactory.get().close();

                    // Everything written through this wrapper ends up Base64-encoded with NO_WRAP
                    // inside the log_file field. The form header and the closing delimiter go to
                    // the raw stream.
                    Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP);

                    boolean filesFound = false;

                    byte[] additionalLog = " ".getBytes();
                    for (int i = 0; i < ADDITIONAL_LOGS_SPACES ; ++i) {
                        base64OutputStream.write(additionalLog);
                    }
                    base64OutputStream.flush();

                    Log currentLog = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);

                    List<File> files = new ArrayList<>();

                    // Only a ToFileLoggerNoEncrypt can list its files. Any other logger, or none,
                    // leaves the list empty and moves on to the fallbacks below.
                    if (currentLog != null && currentLog instanceof ToFileLoggerNoEncrypt) {
                        files.addAll(((ToFileLoggerNoEncrypt)currentLog).listLogFiles());
                    }

                    if (files.size() > 0) {

                        byte[] buffer = new byte[1024];

                        for (File file : files) {
                            int read;
                            // A header line with the file's name comes before each file's content.
                            // A file whose read throws does not set filesFound.
                            base64OutputStream.write(("\n\n" + " ---" + file.getName() + "--- " + "\n").getBytes());
                            InputStream in = null;
                            try {
                                in = new FileInputStream(file);
                                while ((read = in.read(buffer)) != -1) {
                                    base64OutputStream.write(buffer, 0, read);
                                }
                                filesFound = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // no log files could be read, fall back to the last logs kept in memory
                    if (!filesFound) {
                        // The in-memory fallback is tried only when no log file was read through.
                        // Its header text is fixed.
                        currentLog = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                        if (currentLog != null && currentLog instanceof SaveLastLogger) {
                            final String logs = ((SaveLastLogger) currentLog).getLastLogs();
                            if (!TextUtils.isEmpty(logs)) {
                                base64OutputStream.write(("\n\n" + " --- Dump last logs " + Long.toString(20) + "kb --- " + "\n").getBytes());
                                base64OutputStream.write(logs.getBytes());
                                filesFound = true;
                            }
                        }
                    }

                    // When neither files nor in-memory logs gave any content, a localized failure
                    // message is written, so the field carries an explanation as well as the
                    // padding.
                    if (!filesFound) {
                        base64OutputStream.write(context.getString(R.string.email_fail_to_collect_logs_text).getBytes());
                    }

                    // write special logs
                    currentLog = LogFactory.getBy(LogFactory.LogNames.SPECIAL_AD);
                    // The ad logs are added whenever the SPECIAL_AD logger is a SaveLastLogger
                    // holding text, whatever was found above.
                    if (currentLog != null && currentLog instanceof SaveLastLogger) {
                        final String logs = ((SaveLastLogger) currentLog).getLastLogs();
                        if (!TextUtils.isEmpty(logs)) {
                            base64OutputStream.write(("\n\n" + " --- last ads logs " + Long.toString(20) + "kb --- " + "\n").getBytes());
                            base64OutputStream.write(logs.getBytes());
                        }
                    }

                    base64OutputStream.flush();

                    for (int i = 0; i < ADDITIONAL_LOGS_SPACES ; ++i) {
                        base64OutputStream.write(additionalLog);
                    }

                    base64OutputStream.flush();

                    outputStream.write(("\r\n--" + name + "--" + "\r\n").getBytes());
                    outputStream.flush();
                    base64OutputStream.close();

                    // On status 200 the response text is parsed as an UploadAudioResult, and
                    // onUploadResult is posted with it through the handler.
                    if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpUrlConnection.getInputStream();
                        try {
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            try {
                                StringBuilder sb = new StringBuilder();
                                char[] buffer = new char[1024];
                                int count;
                                while ((count = reader.read(buffer)) != -1) {
                                    sb.append(buffer, 0, count);
                                }
                                final String result = sb.toString();


                                final UploadAudioResultParser.UploadAudioResult parsedResult = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(result);
                                onUploadResult.setParam(parsedResult);
                                handlerWrapper.post(onUploadResult);
                            } catch (Exception ue) {
                                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", ue);
                            } finally {
                                reader.close();
                            }
                        } catch (Exception ue) {
                            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", ue);
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        // Any other status is logged with its code, and onError is posted.
                        int responseCode = httpUrlConnection.getResponseCode();
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + responseCode);
                        handlerWrapper.post(onError);
                    }
                } catch (Exception ue) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", ue);
                    handlerWrapper.post(onError);
                }
            }
        };
        Thread thread = new Thread(task, "UploadAudioThread");
        thread.start();
    }
}
