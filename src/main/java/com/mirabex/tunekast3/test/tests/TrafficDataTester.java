/*
 * Supplies canned traffic and weather payloads, and station-profile overrides, to the test harness
 * through prepareTestData, keyed by an integer stage. The chosen scenario is held in type.
 * setConfiguration reads it from a JSON object (key "type", default 1) and saves that JSON under
 * the TRAFFIC_DATA_TESTER_CONFIG preference; getConfiguration reloads it from there when nothing
 * is cached. At stage 2050 updateProfileWithType rewrites the profile's three traffic URLs for the
 * scenario. Some of those URLs are internal_test addresses whose point and type query values match
 * the stages and branches handled here. The fixture arrays are parallel: index i of each describes
 * one legend entry or traffic item.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficLegendItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.TrafficMasterParser;
import com.mirabex.tunekast3.parsers.WeatherMasterParser;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class TrafficDataTester extends SimpleTester{

    /**
     * TYPE_DEFAULT shares the value 1 with TYPE_TRAFFIC_SERVICE_CORRECT, so the default scenario
     * takes the service-correct branch in updateProfileWithType.
     */
    public static final int TYPE_NO_TRAFFIC = 0;
    public static final int TYPE_DEFAULT = 1;

    public static final int TYPE_TRAFFIC_SERVICE_CORRECT = 1;
    public static final int TYPE_TRAFFIC_SERVICE_INCORRECT = 2;
    public static final int TYPE_TRAFFIC_SERVICE_EMPTY_DATA = 3;
    public static final int TYPE_TRAFFIC_SERVICE_EMPTY_URL= 4;

    /**
     * Web scenarios are numbered from 10, apart from the service codes 1 to 4. A type matching no
     * case leaves the profile's traffic URLs as they were, because updateProfileWithType has no
     * default branch.
     */
    public static final int TYPE_TRAFFIC_WEB_CORRECT = 10;
    public static final int TYPE_TRAFFIC_WEB_INCORRECT = 11;
    public static final int TYPE_TRAFFIC_WEB_NO_AUDIO = 12;
    public static final int TYPE_TRAFFIC_WEB_NO_WEB = 13;
    public static final int TYPE_TRAFFIC_WEB_EMPTY_DATA = 14;
    public static final int TYPE_TRAFFIC_WEB_EMPTY_AUDIO_DATA = 15;


    /**
     * The constructor overwrites this value through setConfiguration. The initial 1 only matters
     * for the JSON that getConfiguration builds when no preference is stored.
     */
    private int type = 1;

    /**
     * Used for the default SharedPreferences in getConfiguration and setConfiguration. The
     * constructor assigns it before calling them, since both read it.
     */
    private Context context;


    public TrafficDataTester(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        this.context = context;
        // Loads the stored or default JSON and passes it back through setConfiguration, so type
        // matches it; this also rewrites the preference.
        setConfiguration(getConfiguration());
    }


    /**
     * createTestTrafficMaster indexes itemImages, podcastAudios, testTitles and testIds with the
     * same i up to podcastAudios.length, so each must be at least that long (all have four
     * entries).
     */
    private final String [] itemImages = {
            "http://static.radio-app.example/covers/500/51xNPsEoLwL.jpg",
            "http://static.radio-app.example/covers/500/41OSsZZ2BXRZZ2B9L.jpg",
            "http://static.radio-app.example/covers/500/613jyUFGBJL.jpg",
            "http://static.radio-app.example/covers/500/51xCgy6ZZ2BbrL.jpg"
    };

    private final String [] podcastAudios = {
            "http://audio.station-one.example/audio/mp3/7353d7de-a4b5-4cea-a944-650bcb7f7efa.mp3",
            "http://podcast-tracker.example/podcast_track.mp3?iTunes=play&stationId=3381&episodeId=6666124&url=http%3A%2F%2Fpodcast.station-two.example%2Fshow%2F4263497.mp3&",
            "http://podcast-tracker.example/podcast_track.mp3?iTunes=play&stationId=3381&episodeId=6664741&url=http%3A%2F%2Fpodcast.station-two.example%2Fshow%2F4262296.mp3&",
            "http://podcast-tracker.example/podcast_track.mp3?iTunes=play&stationId=3381&episodeId=6659338&url=http%3A%2F%2Fpodcast.station-two.example%2Fshow%2F4258691.mp3&",
    };

    private final String[] testTitles = {"Test1", "test2", "test3", "test4"};
    private final String[] testIds = {"361", "112", "id3", "aaa"};

    /**
     * Legend fixtures, also parallel: entry i pairs an md5, an image, a road condition and a
     * title. createTestTrafficMaster loops up to legendItemMd5.length and reuses index i of these
     * arrays for traffic item i.
     */
    private  final String [] legendItemMd5 = {
            "297211e0e6c0924016415677137212b0",
            "e1f7cd5828c05f80162805d6a62132be",
            "bf9725aac0e579be5577dcd6a8370ffa",
            "9583c0e21ed3207114d6952eed38d93f"
    };

    private final String [] legendItemImage = {
        "http://static.radio-app.example/media/images/traffic/dot_green.png",
        "http://static.radio-app.example/media/images/traffic/dot_yellow.png",
        "http://static.radio-app.example/media/images/traffic/dot_red.png",
        "http://static.radio-app.example/media/images/traffic/dot_black.png"
    };

    private final int [] legendItemRoadCondition = {1,2,3,4};

    private final String[] legendItemTitle = {"Clear", "Slight Delays", "Expect Delays", "Blocked"};


    @Override
    public Object prepareTestData(int stage, Object data, Object... arguments) {
        // Each stage either replaces data with a new payload or edits it in place. Stages not
        // listed return data unchanged.
        switch (stage) {
            // Serializes an empty WeatherMaster and returns the text as a StringBuilder. This
            // answers the internal_test point=1124 URL set for TYPE_TRAFFIC_WEB_EMPTY_AUDIO_DATA.
            case 1124:
                WeatherMaster masterWeather = new WeatherMaster();
                WeatherMasterParser weatherParser = (WeatherMasterParser) RoboGuice.getInjector(LogFactory.getContext().getApplicationContext()).getInstance(ParserFactory.class).getParser(WeatherMaster.class);
                StringBuilder test = new StringBuilder(weatherParser.serialize(masterWeather, null).toString());
                data = test;
            break;
            case 1120:
                // Replaces the items of the passed TrafficMaster in place with four mock items.
                // data must be a TrafficMaster, or the cast throws ClassCastException.
                createMockItems((TrafficMaster) data, podcastAudios, testTitles, testIds);
            break;
            case 1121:
                // arguments[0] is read as a URL whose type query value picks the payload. "empty"
                // gives a serialized blank TrafficMaster; "correct" or anything else gives the
                // full generated master, as does a missing or empty argument.
                if (arguments != null && arguments.length > 0 && !TextUtils.isEmpty(arguments[0].toString())) {
                    Uri uri = Uri.parse(arguments[0].toString());
                    String value = uri.getQueryParameter("type");

                    switch (value) {
                        case "correct":
                            data = createTestTrafficMaster();
                            break;
                        case "empty":
                            TrafficMasterParser parser = (TrafficMasterParser) RoboGuice.getInjector(LogFactory.getContext().getApplicationContext()).getInstance(ParserFactory.class).getParser(TrafficMaster.class);
                            StringBuilder masterString = new StringBuilder(parser.generate(new TrafficMaster()).toString());
                            data = masterString;
                            break;
                        default:
                            data = createTestTrafficMaster();
                    }
                } else {
                    data = createTestTrafficMaster();
                }
                break;
            // Only a StationProfile is overridden; other objects pass through untouched.
            case 2050:
                if (data instanceof StationProfile) {
                    updateProfileWithType((StationProfile) data, type);
                }
                break;
            // Answers the internal_test point=1122 play-all URL set in createTestTrafficMaster,
            // returning the same generated master as the correct branch of 1121.
            case 1122:
                data = createTestTrafficMaster();
                break;
        }
        return data;
    }

    /**
     * Each listed scenario sets the service, web and audio URLs together, so none of the three
     * keeps a value from the real profile; an empty string marks a source as absent. For example,
     * type 3 points the service at the internal_test empty URL, which stage 1121 answers with a
     * serialized blank master.
     */
    private void updateProfileWithType(StationProfile profile, int type) {
        switch (type) {
            case TYPE_NO_TRAFFIC:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("");
                profile.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_CORRECT:
                profile.setTrafficServiceUrl("internal_test://?point=1121&type=correct");
                profile.setTrafficUrl("");
                profile.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_EMPTY_DATA:
                profile.setTrafficServiceUrl("internal_test://?point=1121&type=empty");
                profile.setTrafficUrl("");
                profile.setTrafficAudioUrl("");
                break;
            // Points the service at an external http address instead of an internal_test traffic
            // payload.
            case TYPE_TRAFFIC_SERVICE_INCORRECT:
                profile.setTrafficServiceUrl("http://google.com");
                profile.setTrafficUrl("");
                profile.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_EMPTY_URL:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("");
                profile.setTrafficAudioUrl("");

             break;
            case TYPE_TRAFFIC_WEB_CORRECT:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("https://traffic-widget.example/#/mobile/station");
                profile.setTrafficAudioUrl("https://ws.radio-app.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=100000000&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                break;
            case TYPE_TRAFFIC_WEB_EMPTY_AUDIO_DATA:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("https://traffic-widget.example/#/mobile/station");
                profile.setTrafficAudioUrl("internal_test://?point=1124&type=empty");
                break;
            case TYPE_TRAFFIC_WEB_INCORRECT:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("https://ws.radio-app.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=100000000&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                profile.setTrafficAudioUrl("https://ws.radio-app.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=100000000&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                break;
            case TYPE_TRAFFIC_WEB_NO_AUDIO:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("https://traffic-widget.example/#/mobile/station");
                profile.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_WEB_NO_WEB:
                profile.setTrafficServiceUrl("");
                profile.setTrafficUrl("");
                profile.setTrafficAudioUrl("https://ws.radio-app.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=100000000&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                break;
        }
    }

    /**
     * Builds one fully populated TrafficMaster from the fixture arrays and returns it serialized
     * by TrafficMasterParser. For i = 2, the legend entry has road condition 3; item 2 gets title
     * test3, id id3 and the same condition, md5 and image URL as legend entry 2.
     */
    private StringBuilder createTestTrafficMaster() {
        TrafficMaster master = new TrafficMaster();

        master.setAdListParameters("");
        master.setAdListSiteId("");
        master.setAdListPartnerId("");

        master.setCity("Test city");
        master.setPageTitle("Test page title");
        // The play-all URL leads back into this tester at stage 1122.
        master.setPlayAllUrl("internal_test://?point=1122");

        ArrayList<TrafficLegendItem> legendItems = new ArrayList<>();

        for(int i = 0; i < legendItemMd5.length; i++){
            TrafficLegendItem legendItem = new TrafficLegendItem();
            legendItem.setImgMd5(legendItemMd5[i]);
            legendItem.setImgUrl(legendItemImage[i]);
            legendItem.setRoadCondition(legendItemRoadCondition[i]);
            legendItem.setTitle(legendItemTitle[i]);
            legendItems.add(legendItem);
        }

        master.setLegendItems(legendItems);

        ArrayList<TrafficItem> items = new ArrayList<>();

        for(int i = 0; i < podcastAudios.length; i++) {
            TrafficItem item = new TrafficItem();
            item.setAudioUrl(podcastAudios[i]);
            item.setId(testIds[i]);
            item.setImageMd5("");
            item.setImageUrl(itemImages[i]);
            item.setLine1(testTitles[i]);
            item.setLine2("Test subtitle #"+i);
            item.setRoadCondition(legendItemRoadCondition[i]);
            item.setRoadConditionImageMd5(legendItemMd5[i]);
            item.setRoadConditionImageUrl(legendItemImage[i]);
            items.add(item);
        }

        master.setItems(items);

        master.setJsonData("");
        master.setLoadComplete(true);

        // The parser is looked up on every call from the application's RoboGuice injector through
        // ParserFactory. The text is wrapped in a StringBuilder, the type that stages 1121 and
        // 1122 return.
        TrafficMasterParser parser = (TrafficMasterParser) RoboGuice.getInjector(LogFactory.getContext().getApplicationContext()).getInstance(ParserFactory.class).getParser(TrafficMaster.class);
        return new StringBuilder(parser.generate(master).toString());
    }

    /**
     * Replaces the master's items with one item per URL, so titles and ids must be at least as
     * long as urls. nextInt(3) gives 0 to 2, so road condition is random in 1 to 3 and the value 4
     * never appears here. Image fields are left blank.
     */
    private void createMockItems(TrafficMaster master, String[] urls, String[] titles, String[] ids ) {
        ArrayList<TrafficItem> items = new ArrayList<>();
        Random random = new Random();

        for (int i = 0; i < urls.length; i++) {
            TrafficItem item = new TrafficItem();
            item.setAudioUrl(urls[i]);
            item.setId(ids[i]);
            item.setLine1(titles[i]);
            item.setLine2("Test #"+i);
            item.setRoadCondition(random.nextInt(3) + 1);
            item.setImageMd5("");
            item.setImageUrl("");
            items.add(item);
        }

        master.setItems(items);
    }

    @Override
    public void setConfiguration(Object configuration) {
        // Accepts a JSONObject or JSON text; anything else, including null, is handed to
        // SimpleTester.
        if (configuration != null && (configuration instanceof JSONObject || configuration instanceof String)) {
            JSONObject json = null;
            if (configuration instanceof String) {
                try {
                    json = new JSONObject((String) configuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                json = (JSONObject) configuration;
            }
            // A missing or non-numeric "type" falls back to 1.
            type = json.optInt("type", TYPE_DEFAULT);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit() writes synchronously, so the stored JSON is in place before this method
            // returns.
            prefs.edit().putString("TRAFFIC_DATA_TESTER_CONFIG", json.toString()).commit();
            // Caching the object here means getConfiguration returns it instead of reading
            // preferences again.
            this.configuration = json;
        } else {
            super.setConfiguration(configuration);
        }
    }

    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
        // The editor starts from the current JSON. When the user finishes, its result goes back
        // through setConfiguration, which updates type and saves it, and only then does the
        // caller's callback run.
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(context);

        builder.fromJson((JSONObject) (getConfiguration()));

        builder.compile(new Runnable() {
            @Override
            public void run() {
                setConfiguration(builder.getResult());
                onConfigurationComplete.run();
            }
        });

        return builder.getView();
    }

    @Override
    public Object getConfiguration() {
        // Lazy load: the stored preference comes first; otherwise a JSON holding only the current
        // type is built.
        if (configuration == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String configurationStr = prefs.getString("TRAFFIC_DATA_TESTER_CONFIG", null);
            try {
                if (TextUtils.isEmpty(configurationStr)) {
                    configuration = new JSONObject().put("type", type);
                } else {
                    configuration = new JSONObject(configurationStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A stored value that fails to parse leaves configuration null, so the next call
                // tries again.
                configuration = null;
            }
        }
        return configuration;
    }

    @Override
    public String getName() {
        return "Traffic Data Tester";
    }

}
