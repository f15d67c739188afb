/*
 * Defines numeric menu action types and two families of lowercase string names, menu captions and
 * event names, then fills the shared aliases map so either kind of name resolves to an action
 * type. All keys are lowercased when the class is initialized, so a lookup only matches when the
 * caller lowercases its input the same way. Several caption and event constants lowercase to the
 * same string and therefore share one map entry.
 */
package com.mirabex.tunekast3.ui;

import java.util.HashMap;

public class MenuActions {

    /**
     * Action type codes; the values skip 7 and 15, and TYPE_DEFAULT and TYPE_WEB_ACTIVITY have no
     * alias below, so no lookup in aliases ever yields them.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_PLAYLIST = 1;
    public static final int TYPE_PODCASTS = 2;
    public static final int TYPE_YOUTUBE = 3;
    public static final int TYPE_VIDEOS = 4;
    public static final int TYPE_SCHEDULE = 5;
    public static final int TYPE_WEB_ACTIVITY = 6;
    public static final int TYPE_ALARMS = 8;
    public static final int TYPE_MULTISTATION = 9;
    public static final int TYPE_EXIT = 10;
    public static final int TYPE_CALL_STATION = 11;
    public static final int TYPE_SMS_STATION = 12;
    public static final int TYPE_TEXT_STATION = 13;
    public static final int TYPE_OPEN_MENU = 14;
    public static final int TYPE_WEATHER = 16;
    public static final int TYPE_SHARE = 17;
    public static final int TYPE_DOWNLOADS = 18;
    public static final int TYPE_NIELSEN = 19;
    public static final int TYPE_RSS_ITEMS = 20;
    public static final int TYPE_RECORD_AUDIO = 21;
    public static final int TYPE_TRAFFIC = 22;
    public static final int TYPE_SETTINGS = 23;
    public static final int TYPE_HELP = 24;
    public static final int TYPE_CUSTOM = 25;
    public static final int TYPE_WEB_SITE = 26;
    public static final int TYPE_GIGYA_LOGOUT = 27;
    public static final int TYPE_GIGYA_UPDATE_PROFILE = 28;

    /**
     * Maps a lowercase name to an action type. get returns null for any name not put below, for
     * example EVENT_AD, so a caller unboxing the result to int must check for null first. The map
     * is filled once, in the static block.
     */
    public static HashMap<String, Integer> aliases = new HashMap<String, Integer>();

    /**
     * Event names; toLowerCase flattens the camel case, so EVENT_PODCASTS is podcastshows and
     * EVENT_MOST_PLAYED is playlistmostplayed, and input must be matched in that form.
     */
    public static final String EVENT_CUSTOM = "custom".toLowerCase();
    public static final String EVENT_PODCASTS = "podcastShows".toLowerCase();
    public static final String EVENT_FACEBOOK = "facebook".toLowerCase();
    public static final String EVENT_SMS_STATION = "smsStation".toLowerCase();
    public static final String EVENT_ALARM = "alarm".toLowerCase();
    public static final String EVENT_RECORD_MESSAGE = "recordMessage".toLowerCase();
    public static final String EVENT_EXIT = "exit".toLowerCase();
    public static final String EVENT_VIDEOS = "videos".toLowerCase();
    public static final String EVENT_HELP = "help".toLowerCase();
    public static final String EVENT_YOUTUBE = "youtube".toLowerCase();
    public static final String EVENT_YOUTUBE_RSS = "youtubeRSS".toLowerCase();
    public static final String EVENT_MOST_PLAYED = "playlistMostPlayed".toLowerCase();
    public static final String EVENT_PLAYLIST = "playlist".toLowerCase();
    public static final String EVENT_SCHEDULE = "schedule".toLowerCase();
    public static final String EVENT_WEATHER = "weather".toLowerCase();
    public static final String EVENT_TRAFFIC = "traffic".toLowerCase();
    public static final String EVENT_STATIONS = "stations".toLowerCase();
    public static final String EVENT_PINTEREST = "pinterest".toLowerCase();
    public static final String EVENT_AD = "ad".toLowerCase();
    public static final String EVENT_CALL_STUDIO = "callStation".toLowerCase();
    public static final String EVENT_DOWNLOADS = "downloads".toLowerCase();
    public static final String EVENT_SETTINGS = "settings".toLowerCase();
    public static final String EVENT_INSTAGRAM = "instagram".toLowerCase();
    public static final String EVENT_TEXT_STATION = "textStation".toLowerCase();
    public static final String EVENT_SHARE_APP = "shareApp".toLowerCase();
    public static final String EVENT_TWITTER = "twitter".toLowerCase();
    public static final String EVENT_NIELSEN = "nielsen".toLowerCase();
    public static final String EVENT_WEBSITE = "website".toLowerCase();
    public static final String EVENT_GIGYA_LOGOUT = "logout".toLowerCase();
    public static final String EVENT_GIGYA_UPDATE_PROFILE = "profile".toLowerCase();

    /**
     * Menu caption names, lowercased the same way; captions with spaces such as record message
     * keep the space, so spacing in input must match exactly.
     */
    public static final String PLAYLIST_MENU_NAME = "Playlist".toLowerCase();
    public static final String MOSTPLAYED_MENU_NAME = "Most Played".toLowerCase();
    public static final String PODCAST_MENU_NAME = "Podcasts".toLowerCase();
    public static final String PODCAST_SHOWS_MENI_NAME = "podcast_shows".toLowerCase();
    public static final String YOUTUBE_MENU_NAME = "Youtube".toLowerCase();
    public static final String VIDEOS_MENU_NAME = "Videos".toLowerCase();
    public static final String SCHEDULE_MENU_NAME = "Schedule".toLowerCase();
    public static final String TWITTER_MENU_NAME = "Twitter".toLowerCase();
    public static final String TWEETS_MENU_NAME = "Tweets".toLowerCase();
    public static final String NIELSEN_MENU_NAME = "Nielsen".toLowerCase();
    public static final String DOWNLOADS_MENU_NAME = "Downloads".toLowerCase();
    public static final String FACEBOOK_MENU_NAME = "Facebook".toLowerCase();
    public static final String FB_MENU_NAME = "FB".toLowerCase();
    public static final String ALARM_MENU_NAME = "Alarm".toLowerCase();
    public static final String MULTI_STATION_MENU_NAME = "Stations".toLowerCase();
    public static final String WEATHER_MENU_NAME = "Weather".toLowerCase();
    public static final String RECORD_MESSAGE_NAME = "Record message".toLowerCase();
    public static final String TRAFFIC_NAME = "Traffic".toLowerCase();
    public static final String CALL_STATION = "call station".toLowerCase();
    public static final String CALL_SHOW = "call show".toLowerCase();
    public static final String SMS_STATION = "sms station".toLowerCase();
    public static final String TEXT_STATION = "Text The Station".toLowerCase();
    public static final String SETTINGS_MENU_NAME = "Settings".toLowerCase();
    public static final String HELP_MENU_NAME = "Help".toLowerCase();
    public static final String DO_SHARE = "Share".toLowerCase();
    public static final String GIGYA_LOGOUT = "Logout".toLowerCase();
    public static final String GIGYA_UPDATE_PROFILE = "Profile".toLowerCase();
    public static final String OPEN_MENU = "Open menu".toLowerCase();
    public static final String EXIT = "Exit".toLowerCase();
    public static final String RSS_ITEMS = "rss_list_display".toLowerCase();
    public static final String CUSTOM_MENU_NAME = "Custom".toLowerCase();

    static {
        // The playlist caption and event both lowercase to playlist, so these two puts hit one
        // key; since a later put with the same key overwrites the earlier value, giving such a
        // pair different types would keep only the last.
        aliases.put(PLAYLIST_MENU_NAME, TYPE_PLAYLIST);
        aliases.put(MOSTPLAYED_MENU_NAME, TYPE_PLAYLIST);
        aliases.put(EVENT_MOST_PLAYED, TYPE_PLAYLIST);
        aliases.put(EVENT_PLAYLIST, TYPE_PLAYLIST);

        // The caption podcasts, the name podcast_shows and the event podcastshows are three
        // distinct keys that all resolve to TYPE_PODCASTS.
        aliases.put(PODCAST_MENU_NAME, TYPE_PODCASTS);
        aliases.put(PODCAST_SHOWS_MENI_NAME, TYPE_PODCASTS);
        aliases.put(EVENT_PODCASTS, TYPE_PODCASTS);
        
        aliases.put(YOUTUBE_MENU_NAME, TYPE_YOUTUBE);
        aliases.put(EVENT_YOUTUBE, TYPE_YOUTUBE);
        
        // The youtubeRSS event resolves to TYPE_RSS_ITEMS, not to TYPE_YOUTUBE.
        aliases.put(EVENT_YOUTUBE_RSS, TYPE_RSS_ITEMS);
        
        aliases.put(VIDEOS_MENU_NAME, TYPE_VIDEOS);
        aliases.put(EVENT_VIDEOS, TYPE_VIDEOS);
        
        aliases.put(SCHEDULE_MENU_NAME, TYPE_SCHEDULE);
        aliases.put(EVENT_SCHEDULE, TYPE_SCHEDULE);

        // The feed names in this group and the next all resolve to TYPE_RSS_ITEMS, the same type
        // RSS_ITEMS maps to below.
        aliases.put(TWITTER_MENU_NAME, TYPE_RSS_ITEMS);
        aliases.put(TWEETS_MENU_NAME, TYPE_RSS_ITEMS);
        aliases.put(EVENT_TWITTER, TYPE_RSS_ITEMS);
        aliases.put(EVENT_PINTEREST, TYPE_RSS_ITEMS);
        aliases.put(EVENT_INSTAGRAM, TYPE_RSS_ITEMS);
        
        aliases.put(FACEBOOK_MENU_NAME, TYPE_RSS_ITEMS);
        aliases.put(FB_MENU_NAME, TYPE_RSS_ITEMS);
        aliases.put(EVENT_FACEBOOK, TYPE_RSS_ITEMS);

        // Only the event name reaches TYPE_WEB_SITE; no caption key maps to it.
        aliases.put(EVENT_WEBSITE, TYPE_WEB_SITE);

        
        aliases.put(ALARM_MENU_NAME, TYPE_ALARMS);
        aliases.put(EVENT_ALARM, TYPE_ALARMS);
        
        aliases.put(MULTI_STATION_MENU_NAME, TYPE_MULTISTATION);
        aliases.put(EVENT_STATIONS, TYPE_MULTISTATION);
        
        aliases.put(EXIT, TYPE_EXIT);
        aliases.put(EVENT_EXIT, TYPE_EXIT);
        
        // TYPE_OPEN_MENU has a single caption key, open menu, and no event name.
        aliases.put(OPEN_MENU, TYPE_OPEN_MENU);
        
        // Two captions and one event name resolve to TYPE_CALL_STATION; EVENT_CALL_STUDIO
        // lowercases to callstation.
        aliases.put(CALL_STATION, TYPE_CALL_STATION);
        aliases.put(CALL_SHOW, TYPE_CALL_STATION);
        aliases.put(EVENT_CALL_STUDIO, TYPE_CALL_STATION);
        
        aliases.put(SMS_STATION, TYPE_SMS_STATION);
        aliases.put(EVENT_SMS_STATION, TYPE_SMS_STATION);

        // The caption lowercases to text the station, with spaces, while the event is textstation;
        // both are needed as separate keys.
        aliases.put(TEXT_STATION, TYPE_TEXT_STATION);
        aliases.put(EVENT_TEXT_STATION, TYPE_TEXT_STATION);

        aliases.put(WEATHER_MENU_NAME, TYPE_WEATHER);
        aliases.put(EVENT_WEATHER, TYPE_WEATHER);

        // The caption share and the event shareapp resolve to different types, TYPE_SHARE and
        // TYPE_CUSTOM respectively.
        aliases.put(DO_SHARE, TYPE_SHARE);
        aliases.put(EVENT_SHARE_APP, TYPE_CUSTOM);

        aliases.put(DOWNLOADS_MENU_NAME, TYPE_DOWNLOADS);
        aliases.put(EVENT_DOWNLOADS, TYPE_DOWNLOADS);

        aliases.put(NIELSEN_MENU_NAME, TYPE_NIELSEN);
        aliases.put(EVENT_NIELSEN, TYPE_NIELSEN);
        
        aliases.put(RSS_ITEMS, TYPE_RSS_ITEMS);

        aliases.put(RECORD_MESSAGE_NAME, TYPE_RECORD_AUDIO);
        aliases.put(EVENT_RECORD_MESSAGE, TYPE_RECORD_AUDIO);

        aliases.put(TRAFFIC_NAME, TYPE_TRAFFIC);
        aliases.put(EVENT_TRAFFIC, TYPE_TRAFFIC);

        aliases.put(SETTINGS_MENU_NAME, TYPE_SETTINGS);
        aliases.put(EVENT_SETTINGS, TYPE_SETTINGS);

        // Help is put event first, unlike the other pairs; the order has no effect because both
        // keys are the same string with the same value.
        aliases.put(EVENT_HELP, TYPE_HELP);
        aliases.put(HELP_MENU_NAME, TYPE_HELP);
        
        // Caption and event both lowercase to custom, giving one entry.
        aliases.put(EVENT_CUSTOM, TYPE_CUSTOM);
        aliases.put(CUSTOM_MENU_NAME, TYPE_CUSTOM);

        // Logout and profile likewise collapse caption and event into one key each.
        aliases.put(EVENT_GIGYA_LOGOUT, TYPE_GIGYA_LOGOUT);
        aliases.put(GIGYA_LOGOUT, TYPE_GIGYA_LOGOUT);

        aliases.put(EVENT_GIGYA_UPDATE_PROFILE, TYPE_GIGYA_UPDATE_PROFILE);
        aliases.put(GIGYA_UPDATE_PROFILE, TYPE_GIGYA_UPDATE_PROFILE);
    }

}
