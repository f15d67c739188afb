/*
 * Builds a StationProfile from a station configuration JSON response by copying dozens of keyed
 * fields with defaults, turning hex colour strings into colour ints, and assembling the list of
 * stream URLs. Both public entry points call parseInternal. It passes the text, the parsed JSON
 * and the finished profile through the injected TestingHelper at checkpoints 1100, 1101 and 2050,
 * and continues with whatever those calls return. Stream URLs come from the stream URL itself,
 * from the File entries of a downloaded .pls playlist, or from the stream_urls JSON array. Query
 * parameters from stream_params are merged into URLs by parseAndApplyStreamParams.
 */
package com.mirabex.tunekast3.parsers;

import android.graphics.Color;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationProfileParser implements ParserWithParams<StationProfile>
{
    /**
     * Set by the Guice injector. A parser built with new and no injector leaves this and config
     * null, and parseInternal dereferences both at once.
     */
    @Inject
    private TestingHelper helper;

    /**
     * Read on each parse for the useTriton property, which decides whether stream URLs are filled
     * in at all.
     */
    @Inject
    private Config config;

    /**
     * Always asks for stream URLs to be loaded. For a .pls stream URL this means a blocking
     * network read inside the parse.
     */
    @Override public StationProfile parse(final String responseText)
    {
        return parseInternal(responseText, true);
    }

    /**
     * Only a Boolean argument is honoured. Null or any other type, such as the String "false",
     * leaves the default of true.
     */
    @Override public StationProfile parseWithParams(final String responseText, final Object loadStreamUrls)
    {
        boolean loadUrls = true;

        if(loadStreamUrls != null && loadStreamUrls instanceof Boolean)
        {
            loadUrls = (boolean)loadStreamUrls;
        }

        return parseInternal(responseText, loadUrls);
    }

    /**
     * Returns null only when the text is empty after checkpoint 1100. The profile is created
     * before the JSON is parsed, so malformed text yields a non-null profile without the
     * load-complete flag.
     */
    private StationProfile parseInternal(final String responseText_orig, final boolean loadStreamUrls)
    {
        StationProfile stationProfile = null;
        // From here on, the value returned by the helper is what gets parsed and stored, not
        // responseText_orig.
        String responseText = helper.prepareTestData(1100, responseText_orig, loadStreamUrls);
        helper.test(1100, responseText);

        if(!TextUtils.isEmpty(responseText))
        {
            try
            {
                stationProfile = new StationProfile();

                JSONObject jsonRoot = new JSONObject(responseText);
                // Every field below is read from jsonMaster, while setJsonData stores
                // responseText. If the helper returns a different object, the stored JSON and the
                // parsed fields can differ.
                final JSONObject jsonMaster = helper.prepareTestData(1101, jsonRoot, responseText, loadStreamUrls);

                stationProfile.setJsonData(responseText);

                stationProfile.setDisplayStationName(jsonMaster.optString("display_station_name", ""));
                stationProfile.setWebSiteUrl(jsonMaster.optString("website_url", ""));

				// only types 0 and 3 are accepted, anything else falls back to 0
				int stationType = jsonMaster.optInt("station_type", 0);
                if(stationType != 0
                        && stationType != 3)
				{
					stationType = 0;
				}
				stationProfile.setStationType(stationType);

                stationProfile.setStreamType(jsonMaster.optString("stream_type", ""));
                stationProfile.setStationId(jsonMaster.optString("station_id", ""));

                stationProfile.setStreamParameters(jsonMaster.optString("stream_params", ""));

                stationProfile.setStreamUrlSrc(jsonMaster.optString("stream_src_url", ""));

                // Must follow the two setters above, because it reads the source URL and
                // parameters back through the getters. For example, an empty stream_params leaves
                // the source URL unchanged.
                stationProfile.setStreamUrl(parseAndApplyStreamParams(stationProfile.getStreamUrlSrc(), stationProfile.getStreamParameters()));

                stationProfile.setRssUrl(jsonMaster.optString("rss_url", ""));
                stationProfile.setSplashScreenUlr(jsonMaster.optString("splash_scrn_url", ""));
                stationProfile.setSplashScreenMd5(jsonMaster.optString("splash_scrn_md5", ""));
                stationProfile.setSplashDuration(jsonMaster.optString("splash_duration", ""));
                stationProfile.setLogoUrl(jsonMaster.optString("logo_url", ""));
                stationProfile.setLogoMd5(jsonMaster.optString("logo_md5", ""));
                stationProfile.setIconUrl(jsonMaster.optString("icon_url", ""));
                stationProfile.setIconMd5(jsonMaster.optString("icon_md5", ""));
                stationProfile.setNoCoverUrl(jsonMaster.optString("no_cover_url", ""));
                stationProfile.setNoCoverMd5(jsonMaster.optString("no_cover_md5", ""));
                stationProfile.setListBackgroundUrl(jsonMaster.optString("list_bg_url", ""));
                stationProfile.setListBackgroundMd5(jsonMaster.optString("list_bg_md5", ""));
                stationProfile.setMainBackgroundUrl(jsonMaster.optString("main_bg_url", ""));
                stationProfile.setMainBackgroundMd5(jsonMaster.optString("main_bg_md5", ""));
                stationProfile.setAppVersion(jsonMaster.optString("app_ver", ""));
                stationProfile.setAppSharingUrl(jsonMaster.optString("app_sharing_url", ""));
                stationProfile.setAppVersionUrl(jsonMaster.optString("app_ver_url", ""));
                // This key defaults to "0" rather than "", so a missing value still reads as a
                // number-like string.
                stationProfile.setAppVersionCtrl(jsonMaster.optString("app_ver_ctrl", "0"));
                stationProfile.setAppVersionText(jsonMaster.optString("app_ver_text", ""));
                stationProfile.setAppLogUrl(jsonMaster.optString("app_log_url", ""));
                stationProfile.setAdPrerollVideoRestartInBackground(jsonMaster.optLong("ad_pre_roll_video_restart", 0));
                stationProfile.setNavigationControlUrl(jsonMaster.optString("nav_cntrl_url", ""));
                stationProfile.setNavigationControlMd5(jsonMaster.optString("nav_cntrl_md5", ""));
                stationProfile.setPromoUrl(jsonMaster.optString("promo_url", ""));
                stationProfile.setCurrentUrl(jsonMaster.optString("get_curr_url", ""));
                stationProfile.setPageMasterUrl(jsonMaster.optString("page_url", ""));
                stationProfile.setHdLineUrl(jsonMaster.optString("hdline_url", ""));
                stationProfile.setSliderUrl(jsonMaster.optString("slider_url", ""));
                stationProfile.setAlertUrl(jsonMaster.optString("alert_url", ""));
                stationProfile.setClickToCallUrl(jsonMaster.optString("click_to_call_url", ""));
                stationProfile.setAlarmIntro(jsonMaster.optString("alarm_intro", ""));
                stationProfile.setNextScreenUrl(jsonMaster.optString("nxt_scrn_url", ""));
                stationProfile.setStationListUrl(jsonMaster.optString("station_list_url", ""));
                stationProfile.setMenuOpen(jsonMaster.optString("menu_open", ""));
                stationProfile.setAdWifiCheck(jsonMaster.optString("ad_wifi_check", ""));
                stationProfile.setAnalyticsCode(jsonMaster.optString("analytics_code", ""));
                // -1 marks a missing sample rate or channel count, so callers can tell "not given"
                // from a real value.
                stationProfile.setSampleRate(jsonMaster.optInt("sample_rate", -1));
                stationProfile.setChannelCount(jsonMaster.optInt("channel_count", -1));
                stationProfile.setAlarmUrl(jsonMaster.optString("alarm_url", ""));
                stationProfile.setGroupName(jsonMaster.optString("group_name", ""));
                // True only for exactly 1. A missing key, 0, 2 or any other value gives false.
                stationProfile.setFullMultistationMenu(jsonMaster.optInt("ms_full_menu", 0) == 1);
                stationProfile.setCallSign(jsonMaster.optString("call_sign", ""));
                stationProfile.setMultistationCallSign(jsonMaster.optString("multi_master_call_sign", ""));
                stationProfile.setRegistrationUrl(jsonMaster.optString("registration_url", ""));
                // A missing key and an explicit 0 both end up as 60, while negative values are
                // kept. For example, 0 becomes 60 and 30 stays 30. The result is stored further
                // down, after the policy fields.
                int woSyncTimeoutOpt = jsonMaster.optInt("wo_sync_timeout", 60);
                woSyncTimeoutOpt = woSyncTimeoutOpt == 0 ? 60 : woSyncTimeoutOpt;

                // No default is passed, so a missing key yields "" through the one-argument
                // optString.
                stationProfile.setPrivacyPolicyUrl(jsonMaster.optString("privacy_policy_url"));
                stationProfile.setPrivacyPolicyMd5(jsonMaster.optString("privacy_policy_md5"));



                stationProfile.setPrivacyPolicySettingsUrl(jsonMaster.optString("privacy_policy_settings_url"));



                stationProfile.setInternalPolicySystemUrl(jsonMaster.optString("internal_policy_system_url"));
                stationProfile.setExternalPolicySystemUrl(jsonMaster.optString("external_policy_system_url"));
                stationProfile.setExternalPolicySystemName(jsonMaster.optString("external_policy_system_name"));

                stationProfile.setWoSyncTimeout(woSyncTimeoutOpt);
                stationProfile.setWoSyncState(jsonMaster.optInt("wo_sync_state", 0));

                String temp = jsonMaster.optString("triton_broadcaster_key", "");
                stationProfile.setTritonBroadcasterKey(temp);

                temp = jsonMaster.optString("triton_mount_key", "");
                stationProfile.setTritonMountKey(temp);

                temp = jsonMaster.optString("triton_station_name_key", "");
                stationProfile.setTritonStationNameKey(temp);

                // The default of 1 matters for the stream URL block below: a missing key lets URLs
                // load even when useTriton is true.
                stationProfile.setTritonPassStreamUrl(jsonMaster.optInt("triton_pass_stream_url", 1));

                stationProfile.setTrafficUrl(jsonMaster.optString("traffic_url", ""));
                stationProfile.setTrafficServiceUrl(jsonMaster.optString("traffic_service_url", ""));
                stationProfile.setTrafficAudioUrl(jsonMaster.optString("traffic_audio_url", ""));
                stationProfile.setTrafficAlertEnabledImgMd5(jsonMaster.optString("traffic_alert_img_en_md5", ""));
                stationProfile.setTrafficAlertEnabledImgUrl(jsonMaster.optString("traffic_alert_img_en_url", ""));
                stationProfile.setTrafficAlertPressedImgMd5(jsonMaster.optString("traffic_alert_img_pressed_md5", ""));
                stationProfile.setTrafficAlertPressedImgUrl(jsonMaster.optString("traffic_alert_img_pressed_url", ""));

                stationProfile.setWeatherUrl(jsonMaster.optString("weather_url", ""));
                stationProfile.setWeatherAudioUrl(jsonMaster.optString("weather_audio_url", ""));
                stationProfile.setWeatherAlertEnabledImgUrl(jsonMaster.optString("weather_alert_img_en_url", ""));
                stationProfile.setWeatherAlertEnabledImgMd5(jsonMaster.optString("weather_alert_img_en_md5", ""));
                stationProfile.setWeatherAlertPressedImgUrl(jsonMaster.optString("weather_alert_img_pressed_url", ""));
                stationProfile.setWeatherAlertPressedImgMd5(jsonMaster.optString("weather_alert_img_pressed_md5", ""));

                // The ad sync settings are written straight into the object returned by getAdSync
                // rather than through setters.
                stationProfile.getAdSync().adSync = jsonMaster.optInt("ad_sync", 0);
                stationProfile.getAdSync().adSyncPoll = jsonMaster.optLong("ad_sync_poll", 0);
                stationProfile.getAdSync().adSyncUrl = jsonMaster.optString("ad_sync_url", "");

                stationProfile.setAdSdkUrl(jsonMaster.optString("ad_sdk_url", ""));

                stationProfile.setPodcastSearchUrl(jsonMaster.optString("audio_podcast_shows_search", ""));
                // Defaults to 1, so a missing key turns the option on. Only an explicit value
                // other than 1 turns it off.
                stationProfile.setRadioAutoOn(jsonMaster.optInt("radio_auto_on", 1) == 1);
                stationProfile.setBreakingNewsUrl(jsonMaster.optString("breaking_audio_url", ""));

                stationProfile.setStreamAlertUrl(jsonMaster.optString("stream_alert_url", ""));

                int rssHeadlineCount = jsonMaster.optInt("rss_headlines", 0);
                // Zero and a missing key both become Integer.MAX_VALUE. For example, rss_headlines
                // 5 stays 5.
                rssHeadlineCount = rssHeadlineCount == 0 ? Integer.MAX_VALUE : rssHeadlineCount;
                stationProfile.setRssHeadlines(rssHeadlineCount);
                stationProfile.setLoginSkipCounter(jsonMaster.optInt("login_skip", Integer.MAX_VALUE));

                stationProfile.menuTypeFromString(jsonMaster.optString("menu_type", ""));
                // Each colour block below stores the raw hex string and then prefixes "#" for
                // Color.parseColor. For example, "1A2B3C" becomes "#1A2B3C". Text such as "blue"
                // becomes "#blue", which parseColor rejects, so the block's fallback colour is
                // used, as it is for an empty string. The string is kept even when it could not be
                // parsed.
                stationProfile.setMenuBgColorString(jsonMaster.optString("menu_bg_hex", ""));

                // Fallback for the menu background is white, used for both empty and unparseable
                // values.
                if(!TextUtils.isEmpty(stationProfile.getMenuBgColorString()))
                {
                    try
                    {
                        stationProfile.setMenuBgColor(Color.parseColor("#" + stationProfile.getMenuBgColorString()));
                    }
                    catch(Exception e)
                    {
                        LogFactory.get().w(StationProfileParser.class, "menu bg color problem", e);
                        stationProfile.setMenuBgColor(Color.WHITE);
                    }
                }
                else
                {
                    stationProfile.setMenuBgColor(Color.WHITE);
                }

                stationProfile.setMenuTextColorString(jsonMaster.optString("menu_text_hex", ""));

                // Fallback for the menu text is black.
                if(!TextUtils.isEmpty(stationProfile.getMenuTextColorString()))
                {
                    try
                    {
                        stationProfile.setMenuTextColor(Color.parseColor("#" + stationProfile.getMenuTextColorString()));
                    }
                    catch(Exception e)
                    {
                        LogFactory.get().w(StationProfileParser.class, "menu text color problem", e);
                        stationProfile.setMenuTextColor(Color.BLACK);
                    }
                }
                else
                {
                    stationProfile.setMenuTextColor(Color.BLACK);
                }

                stationProfile.setPlayerBgColorString(jsonMaster.optString("player_bg_hex", ""));

                // Fallback for the player background is white.
                if(!TextUtils.isEmpty(stationProfile.getPlayerBgColorString()))
                {
                    try
                    {
                        stationProfile.setPlayerBgColor(Color.parseColor("#" + stationProfile.getPlayerBgColorString()));
                    }
                    catch(Exception e)
                    {
                        LogFactory.get().w(StationProfileParser.class, "player bg color problem", e);
                        stationProfile.setPlayerBgColor(Color.WHITE);
                    }
                }
                else
                {
                    stationProfile.setPlayerBgColor(Color.WHITE);
                }

                stationProfile.setPlayerTextColorString(jsonMaster.optString("player_text_hex", ""));

                // Fallback for the player text is white.
                if(!TextUtils.isEmpty(stationProfile.getPlayerTextColorString()))
                {
                    try
                    {
                        stationProfile.setPlayerTextColor(Color.parseColor("#" + stationProfile.getPlayerTextColorString()));
                    }
                    catch(Exception e)
                    {
                        LogFactory.get().w(StationProfileParser.class, "player text color problem", e);
                        stationProfile.setPlayerTextColor(Color.WHITE);
                    }
                }
                else
                {
                    stationProfile.setPlayerTextColor(Color.WHITE);
                }

                stationProfile.setPlayerTextBackgroundColorString(jsonMaster.optString("player_text_background_hex", ""));

                // Fallback for the player text background is black.
                if(!TextUtils.isEmpty(stationProfile.getPlayerTextBackgroundColorString()))
                {
                    try
                    {
                        stationProfile.setPlayerTextBackgroundColor(Color.parseColor("#" + stationProfile.getPlayerTextBackgroundColorString()));
                    }
                    catch(Exception e)
                    {
                        LogFactory.get().w(StationProfileParser.class, "menu text background color problem", e);
                        stationProfile.setPlayerTextBackgroundColor(Color.BLACK);
                    }
                }
                else
                {
                    stationProfile.setPlayerTextBackgroundColor(Color.BLACK);
                }

                // Converts a percentage to a scale factor. For example, 150 gives 1.5f, and the
                // default 100 gives 1.0f.
                stationProfile.setMenuLogoScale(((float)jsonMaster.optInt("menu_logo_scale", 100))/100.0f);
                stationProfile.setAudioMessageDuration(jsonMaster.optInt("audio_message_duration", 0)*1000); //number of seconds * 1000 milliseconds
                stationProfile.setAudioMessageUrl(jsonMaster.optString("audio_message_url", ""));

                LogFactory.get().i(StationProfileParser.class, "loadStreamUrls = " + loadStreamUrls);

                //apply default play URLS or just URLs from the TritonSDK...
                boolean useTriton = Boolean.parseBoolean(config.getProperty("useTriton"));
                // Boolean.parseBoolean gives false for a missing property or any text other than
                // "true" in any case. The condition reduces to this: URLs are filled in unless
                // useTriton is true and triton_pass_stream_url is not 1.
                if(!useTriton || (stationProfile.getTritonPassStreamUrl() == 1 && useTriton))
                {
                    // When true, URLs are derived from the stream URL, which may require a network
                    // read. When false, they come only from the stream_urls array in the JSON.
                    if(loadStreamUrls)
                    {
                        String stationStreamUrl = stationProfile.getStreamUrl(); //contains including parameters
                        if(StringUtils.isNotEmpty(stationStreamUrl))
                        {
                            int idx = stationStreamUrl.indexOf(".pls");
                            if(idx != -1)
                            {
                                LogFactory.get().i(StationProfileParser.class, "loading playlist");
                                //need to apply stream parameters to playlist...
                                stationProfile.addStreamUrls(parseStreamUrls(stationStreamUrl, stationProfile.getStreamParameters()));
                            }
                            else
                            {
                                // Any URL without ".pls" is used directly as the only stream URL.
                                LogFactory.get().i(StationProfileParser.class, "only one url");
                                List<String> streamUrls = new ArrayList<>();
                                streamUrls.add(stationStreamUrl);
                                stationProfile.addStreamUrls(streamUrls);
                            }
                        }
                    }
                    else
                    {
                        // A JSONException from getString below jumps to the outer catch. The
                        // profile then comes back without setLoadComplete and without checkpoint
                        // 2050.
                        JSONArray jsonUrls_inner = jsonMaster.optJSONArray("stream_urls");
                        if(jsonUrls_inner != null)
                        {
                            List<String> streamUrls = new ArrayList<>();

                            for(int i = 0; i < jsonUrls_inner.length(); i++)
                            {
                                streamUrls.add(jsonUrls_inner.getString(i));
                            }

                            stationProfile.addStreamUrls(streamUrls);
                        }
                        else
                        {
                            LogFactory.get().i(StationProfileParser.class, "stream_urls == null");
                        }
                    }
                }

                LogFactory.get().i(StationProfileParser.class, "stationProfile.getStreamUrls().size() = " + stationProfile.getStreamUrls().size());

                stationProfile.setLoadComplete(true);

                // Runs only after a full successful parse, and the profile returned by the helper
                // replaces the one built here.
                stationProfile = helper.prepareTestData(2050, stationProfile, responseText, loadStreamUrls, jsonMaster);
                helper.test(2050, stationProfile, responseText, loadStreamUrls, jsonMaster);
            }
            catch (JSONException e)
            {
                // Only JSONException is caught: from the root parse or the stream_urls array. The
                // partly filled profile is still returned, and runtime exceptions from other calls
                // propagate to the caller.
                LogFactory.get().e(StationProfileParser.class, "Fail to parse", e);
            }
        }

        System.gc();

        return stationProfile;
    }

    /**
     * Merges "name=value" pairs from streamParams into urlSrc, one at a time, feeding each result
     * into the next MirabexHttpUtils.replaceParameter call. For example, "?br=128&fmt=aac" is
     * trimmed, loses the leading "?", and applies br=128 then fmt=aac. An empty streamParams
     * splits to a single empty piece that is skipped, so urlSrc comes back unchanged.
     */
    private String parseAndApplyStreamParams(String urlSrc, String streamParams)
    {
        streamParams = streamParams.trim();

        if(streamParams.startsWith("?"))
        {
            streamParams = streamParams.substring(1);
        }

        String[] params_src = streamParams.split("&");
        String urlResult = urlSrc;

        for(String param_name_value : params_src)
        {
            String[] name_value = param_name_value.split("=");
            // Pieces without exactly one "=" are skipped. "flag" gives one part and "a=b=c" gives
            // three. "k=" also gives one part, because String.split drops the trailing empty
            // value. "=v" passes with an empty name.
            if(name_value.length == 2)
            {
                if(StringUtils.isNotEmpty(name_value[0]) || StringUtils.isNotEmpty(name_value[1]))
                {
                    urlResult = MirabexHttpUtils.replaceParameter(urlResult, name_value[0], name_value[1]);
                }
            }
        }

        return urlResult;
    }

    /**
     * Downloads a .pls playlist synchronously and returns the URL from each File entry, with
     * streamParams applied. On any error the entries collected so far are returned, which is an
     * empty list if the playlist could not be opened.
     */
    private List<String> parseStreamUrls(String playListUrl, String streamParams)
    {
        List<String> streamUrls = new ArrayList<String>();
        BufferedReader bufferedReader = null;

        try
        {
            LogFactory.get().i(StationProfileParser.class, "Load and parse stream urls from : " + playListUrl);
            URL urlPlayList = new URL(playListUrl);

            // InputStreamReader without a charset decodes the playlist with the platform default
            // charset.
            bufferedReader = new BufferedReader(new InputStreamReader(urlPlayList.openStream()));

            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                // Taking at most four characters keeps short or empty lines from throwing. The
                // case-insensitive match accepts both "File1=…" and "file2=…".
                if("File".equalsIgnoreCase(line.substring(0, Math.min(4, line.length()))))
                {
                    //found stream url in pls file, add it to list

                    int idx = line.indexOf("=");
                    if(idx > -1)
                    {
                        String streamUrlLoaded = line.substring(idx + 1).trim(); //contains without parameters
                        String streamUrl = parseAndApplyStreamParams(streamUrlLoaded, streamParams);
                        streamUrls.add(streamUrl);
                    }
                }
            }
        }

        catch(Exception ex)
        {
            LogFactory.get().e(StationProfileParser.class, "Error in load .pls file", ex);
        }
        finally
        {
            // Exceptions while closing are logged rather than thrown. This includes the case where
            // the URL could not be opened and the reader was never assigned.
            try
            {
                bufferedReader.close();
            }
            catch(Exception ex)
            {
                LogFactory.get().e(StationProfileParser.class, "Error in playlist parsing", ex);
            }
        }

        return streamUrls;
    }
}
