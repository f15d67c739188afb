/*
 * Builds one parser instance for each model type and hands it out by the model's class. The
 * constructor calls registerParsers, which calls add once per pairing; add creates the parser by
 * reflection, has RoboGuice fill its injected fields from the context, and stores it in the map.
 * Callers then use getParser, or getParserWithParams when they need the extra parameter argument.
 * The registered parser objects are shared by every caller of this factory, which Guice keeps as a
 * single instance.
 */
package com.mirabex.tunekast3.parsers;

import android.content.Context;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CarouselCellItem;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.InitMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.LyricsHelperData;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RegistrationData;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

import org.json.JSONObject;

import roboguice.RoboGuice;

@Singleton
public class ParserFactory {

    /**
     * Keyed by the exact model class; a second add with the same key would replace the earlier
     * parser.
     */
    private HashMap<Class, Parser> parsers = new HashMap<Class, Parser>();
    /**
     * Kept only so that add can pass it to RoboGuice.injectMembers while the parsers are being
     * registered.
     */
    private Context context;

    @Inject
    public ParserFactory(Context context) {
        this.context = context;
        registerParsers();
    }

    /**
     * Needs the parser class to have a public no-argument constructor. Injection happens before
     * the parser is put in the map, so a stored parser already has its injected fields set.
     */
    private void add(Class modelClass, Class parserClass) {
        try {
            Parser parser = (Parser) parserClass.newInstance();
            RoboGuice.injectMembers(context, parser);
            parsers.put(modelClass, parser);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each model class maps to the parser that reads it, and item parsers sit beside their master
     * parsers.
     */
    private void registerParsers() {
        add(InitMaster.class, InitMasterParser.class);
        add(StationProfile.class, StationProfileParser.class);
        add(MenuItem.class, MenuItemParser.class);
        add(NavigationControl.class, NavigationControlParser.class);

        add(CurrentMaster.class, CurrentMasterParser.class);
        add(CurrentMasterItem.class, CurrentMasterItemParser.class);

        add(Ticker.class, TickerParser.class);
        add(SliderMaster.class, SliderMasterParser.class);
        add(Playlist.class, PlaylistParser.class);
        add(Lyrics.class, LyricsParser.class);
        add(SongInfo.class, SongInfoParser.class);
        add(Podcast.class, PodcastParser.class);
        add(PodcastEpisode.class, PodcastEpisodeParser.class);
        add(PodcastItem.class, PodcastItemParser.class);
        add(Episode.class, EpisodeParser.class);

        add(Schedule.class, ScheduleParser.class);
        add(PrerollAudio.class, PrerollAudioParser.class);
        add(TextStation.class, TextStationParser.class);
        add(LyricsHelperData.class, LyricsHelperDataParser.class);
        add(AlarmSetup.class, AlarmSetupParser.class);
        add(MultistationMaster.class, MultistationMasterParser.class);
        add(MultistationItem.class, MultistationItemParser.class);
        add(AdInterstitialData.class, AdInterstitialDataParser.class);
        add(BreakingNews.class, BreakingNewsParser.class);
        add(DownloadMaster.class, DownloadMasterParser.class);
        add(DownloadItem.class, DownloadItemParser.class);
        add(YoutubeChannel.class, YoutubeChannelParser.class);
        add(PageMasterItem.class, PageMasterItemParser.class);
        add(PageMaster.class, PageMasterParser.class);
        add(CommonCellItem.class, CommonCellItemParser.class);
        add(CommonCellMaster.class, CommonCellMasterParser.class);
        add(WebViewCellItem.class, WebViewCellItemParser.class);
        add(WebViewCellMaster.class, WebViewCellMasterParser.class);
        add(CarouselCellItem.class, CarouselCellItemParser.class);
        add(CarouselCellMaster.class, CarouselCellMasterParser.class);
        add(AdCellItem.class, AdCellItemParser.class);
        add(AdCellMaster.class, AdCellMasterParser.class);
        add(GeoIpInfo.class, GeoIpInfoParser.class);
        add(UserInfo.class, UserInfoParser.class);
        // The result type is a nested class of its own parser, so it is registered through that
        // parser's name.
        add(UploadAudioResultParser.UploadAudioResult.class, UploadAudioResultParser.class);
        add(AdSyncData.class, AdSyncParser.class);
        add(EpisodeHistoryMaster.class, EpisodeHistoryMasterParser.class);
        add(TrafficMaster.class, TrafficMasterParser.class);
        add(PodcastSearchResult.class, PodcastSearchResultParser.class);
        add(PodcastSearchResultItem.class, PodcastSearchResultItemParser.class);
        add(BreakingNewsItem.class, BreakingNewsItemJsonParser.class);
        add(WeatherItem.class, WeatherItemParser.class);
        add(WeatherMaster.class, WeatherMasterParser.class);
        add(PodcastCellItem.class, PodcastCellItemParser.class);
        add(PodcastCellMaster.class, PodcastCellMasterParser.class);
        add(RegistrationData.class, RegistrationDataParser.class);
        // A plain JSONObject is also a valid key, for callers that want the JSON itself rather
        // than a model.
        add(JSONObject.class, MirabexJSONObjectParser.class);
        add(AdMaster.class, AdMasterParser.class);
        add(WideOrbitPreroll.class, WideOrbitPrerollParser.class);
    }

    /**
     * Returns null for any class that was not registered. HashMap lookup on a Class key matches
     * only that exact class, so PodcastCellItem finds its own parser and never falls back to the
     * CommonCellItem entry.
     */
    public <T> Parser<T> getParser(Class<T> modelClass) {
        return parsers.get(modelClass);
    }

    /**
     * Returns null both when nothing is registered and when the parser lacks parseWithParams, so
     * callers must check for null before calling it.
     */
    public <T> ParserWithParams<T> getParserWithParams(Class<T> modelClass) {
        Parser<?> parser = getParser(modelClass);
        if (parser instanceof ParserWithParams) {
            // The cast is unchecked; the type argument is taken on trust from the registration for
            // modelClass.
            return (ParserWithParams<T>) parser;
        } else {
            return null;
        }
    }
}
