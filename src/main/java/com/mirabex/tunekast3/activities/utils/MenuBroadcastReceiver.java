/*
 * Turns menu-selection broadcasts into app actions. onReceive reads the item's extras, maps its
 * reference name or extras string to a numeric action code through the MenuActions alias table,
 * and switches on that code. Most codes open a screen, either through openWebActivity, which
 * copies the broadcast's title and URL under new keys, or through the Builder, which assembles an
 * explicit intent. Weather and traffic first wait for a location result before building their
 * URLs. Several codes report an event through one UriContentController that every broadcast
 * shares, so branches that reconfigure it call clear() first. Codes without a case, including the
 * fallback 0, go to performWebSiteAction.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;

import java.io.Serializable;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Every branch reaches back into the MainActivity given at construction for the station profile,
 * HTTP utilities, handler wrapper, location provider and UI controllers.
 */
public class MenuBroadcastReceiver extends BroadcastReceiver {

    private MainActivity activity;
    private OmnitureHelper omnitureHelper;
    private NielsenHelper nielsenHelper;
    private TestingHelper testingHelper;

    /**
     * One resolver is shared by every broadcast, and its builder-style setters change state that
     * persists between calls. That is why the call and share-by-SMS branches start with clear(),
     * while other branches only use its request helpers.
     */
    private UriContentController uriReslover;

    public MenuBroadcastReceiver(MainActivity activity,OmnitureHelper omnitureHelper, NielsenHelper nielsenHelper, TestingHelper testingHelper) {
        this.activity = activity;
        this.omnitureHelper = omnitureHelper;
        this.nielsenHelper = nielsenHelper;
        this.testingHelper = testingHelper;
        // The resolver keeps whatever getMirabexHttpUtils and getHandlerWrapper return at this
        // moment. The boolean and null arguments are only its starting configuration, which the
        // call and SMS branches replace.
        uriReslover = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null, activity.getMirabexHttpUtils(), activity.getHandlerWrapper());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any of these extras may be absent: missing strings come back null and USE_NAME defaults
        // to false, which stops extractItemType from looking up the extras string.
        String menuItemExtras = intent.getStringExtra("com.mirabex.WSOXFM.menuItemExtras");
        String analyticEvent = intent.getStringExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT");
        String appRefName = intent.getStringExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME");
        boolean useAppRefName = intent.getBooleanExtra("com.mirabex.WSOXFM.USE_NAME", false);

        // The analytics event is sent before dispatch, so it fires even when the item resolves to
        // the fallback web branch.
        if(!TextUtils.isEmpty(analyticEvent)){
            activity.getAnalyticsHelper().event(analyticEvent);
        }

        // Example: refName "Podcast" is lowercased to "podcast" and looked up first. The extras
        // string is tried only if that misses and USE_NAME is true. If both miss, the result is 0.
        Integer itemType = extractItemType(menuItemExtras, appRefName, useAppRefName, 0);

        switch (itemType) {
            // Codes 6 and 24 both open WebContentActivity with the broadcast title and URL,
            // without consulting view_type.
            case 6: // web content
                openWebActivity(activity, WebContentActivity.class, intent);
                break;

            case 11: // call
                final String contentUrl = intent.getStringExtra("nxt_scrn_url");
                // The screen URL passes through prepareTestData with id 5010, and from here on the
                // returned value, not the raw extra, is what gets tested and resolved.
                final String fakeContentUrl = testingHelper.prepareTestData(5010, contentUrl);

                // When the profile has a click-to-call URL, a JSON request is sent without
                // waiting: its callbacks only log, and the resolution below runs straight away.
                String callParamUrl = activity.getStationProfile().getClickToCallUrl();
                if(!callParamUrl.isEmpty()) {
                    activity.getMirabexHttpUtils().getJSONData(callParamUrl, activity.getHandlerWrapper(), new DataCallback<JSONObject>() {
                        @Override
                        public void onReady(JSONObject data) {
                            if (data != null) {
                                // optInt yields -1 when err_code is missing or not numeric, so -1
                                // logs nothing, 0 logs success, and any other value logs a failure
                                // with that code.
                                int errorCode = data.optInt("err_code", -1);
                                if (errorCode != 0 && errorCode != -1)
                                    Log.i("MenuBroadcastReceiver", "CALL_STATION: Request failed with code " + Integer.toString(errorCode));
                                else if (errorCode == 0)
                                    Log.i("MenuBroadcastReceiver", "CALL_STATION: Request success");
                            } else
                                Log.i("MenuBroadcastReceiver", "CALL_STATION: Request is ready but data is null");
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i("MenuBroadcastReceiver", "CALL_STATION: Unable to handle request", e);
                        }

                        @Override
                        public void onTimeout(SocketTimeoutException e) {
                            Log.i("MenuBroadcastReceiver", "CALL_STATION: Request timeout", e);
                        }
                    });
                }

                testingHelper.test(5010, fakeContentUrl);

                // The reset comes first so that flags left by an earlier broadcast, such as
                // justReslobeUrl from the SMS branch, do not carry into this call.
                uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUsePhone(true).sendSmsOrPhoneEvents(true);
                uriReslover.resloverUrl(fakeContentUrl, activity);

                // The onCall report is queued on the activity's handler wrapper rather than run
                // inline within onReceive.
                activity.getHandlerWrapper().post(new Runnable() {
                    @Override
                    public void run() {
                        omnitureHelper.onCall(activity);
                    }
                });
                break;

            case 12: { // share by sms
                final String uri = intent.getStringExtra("nxt_scrn_url");
                final String fakeUrl = testingHelper.prepareTestData(5000, uri);

                testingHelper.test(5000, fakeUrl);
                String smsUrl;
                boolean smsHandled;
                boolean telHandled;
                // Unlike the call branch, justReslobeUrl(true) is set here, and the outcome is
                // read back through getReslovedUrl, isSmsHandled and isTelHandled, so this code
                // builds the SENDTO intent itself.
                uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUseSms(true).sendSmsOrPhoneEvents(false).justReslobeUrl(true);
                if(uriReslover.resloverUrl(fakeUrl, activity)){
                    smsUrl = uriReslover.getReslovedUrl();
                    smsHandled = uriReslover.isSmsHandled();
                    telHandled = uriReslover.isTelHandled();
                }else{
                    smsUrl = "smsto:" + fakeUrl;
                    smsHandled = true;
                    telHandled = false;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsUrl));
                // Both extras travel with the SENDTO intent to whichever app handles it; the body
                // is left empty for the user to write.
                sendIntent.putExtra("sms_body", "");
                sendIntent.putExtra("compose_mode", true);
                // A null from resolveActivity means no installed app handles SENDTO for this URI.
                // The not-supported dialog is shown instead, since startActivity would throw
                // ActivityNotFoundException.
                if (activity.getPackageManager().resolveActivity(sendIntent, 0) != null) {
                    activity.startActivity(sendIntent);

                    activity.getHandlerWrapper().post(new Runnable() {
                        @Override
                        public void run() {
                            omnitureHelper.onShared(activity);
                        }
                    });
                    // The follow-up request follows the resolver's flags. SMS alone sends
                    // makeTelOrSmsUrl(false) with the SMS callbacks, tel alone sends
                    // makeTelOrSmsUrl(true) with the tel callbacks, both together only log an
                    // error, and neither sends nothing.
                    if(smsHandled && telHandled){
                        LogFactory.get().e(MenuBroadcastReceiver.class, "Error. Tel and Sms handled together!");
                    }else if(smsHandled){
                        uriReslover.makeAdditionalRequest(uriReslover.makeTelOrSmsUrl(false), uriReslover.onSmsSuccess, uriReslover.onSmsFail);
                    }else if(telHandled){
                        uriReslover.makeAdditionalRequest(uriReslover.makeTelOrSmsUrl(true), uriReslover.onTelSuccess, uriReslover.onTelFail);
                    }
                }else{
                    // The empty click handler is enough, because an AlertDialog button dismisses
                    // the dialog by itself.
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.call_device_not_supperted)).setCancelable(true).setPositiveButton(R.string.sms_ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int id) {
                                    //close the dialog
                                }
                            }).show();
                }
                break;
            }

            case 13: // text station
                // TextStationActivity gets the screen URL under contentUrl rather than
                // nxt_scrn_url, together with the station's display name.
                new MenuBroadcastReceiver.Builder(activity, TextStationActivity.class)
                        .andExtra("contentUrl", intent.getStringExtra("nxt_scrn_url"))
                        .andExtra("stationName", activity.getStationProfile().getDisplayStationName())
                        .andExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"))
                        .openActivity();
                break;

            case 8: // alarm
                // The alarm setup opens first, and the event request is sent right after without
                // depending on what happens in that screen; the two RunnableWithLog objects carry
                // the success and failure messages.
                activity.openAlarmSetup();
                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("alarm", "alarm"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Alarms request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Alarms request fail"));
                break;

            case 10: // continue in background
                activity.showContinueInBackgroundDialog();
                break;

            case 9: // multi stations
                activity.openMultiStations();
                break;

            case 14: // close button
                // The menu toggle is posted to the handler, with a null check on the handler
                // wrapper now and on the menu controller when it runs, so a missing one skips the
                // call.
                if (activity.getHandlerWrapper() != null) {
                    activity.getHandlerWrapper().post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.getMenuController() != null)
                                activity.getMenuController().openCloseMenu();
                        }
                    });
                }
                break;

            case 3: // youtube
                final String rsrcUrl = intent.getStringExtra("nxt_scrn_url");
                // An absent or empty URL shows a toast, and the break leaves the whole switch, so
                // nothing opens.
                if (TextUtils.isEmpty(rsrcUrl)) {
                    CustomToast.showToast(activity, "Sorry this feature not avalable now");
                    break;
                }
                // When getChannelId finds no channel, the URL is shown as a web page under
                // content_url and content_title. Otherwise the channel id, not the URL, goes to
                // YoutubeChannelActivity as nxt_scrn_url.
                final String channelId = YoutubeChannelActivity.getChannelId(rsrcUrl);
                if (TextUtils.isEmpty(channelId)) {
                    new MenuBroadcastReceiver.Builder(activity, WebContentActivity.class)
                            .andExtra("content_url", rsrcUrl)
                            .andExtra("content_title", intent.getStringExtra("nxt_scrn_title"))
                            .openActivity();
                } else {
                    new MenuBroadcastReceiver.Builder(activity, YoutubeChannelActivity.class)
                            .andTitleAndUrl(intent.getStringExtra("nxt_scrn_title"), channelId)
                            .openActivity();
                }

                break;

            case 1: // playlist
                // extractTitleAndUrlFromBroadcast copies nxt_scrn_title and nxt_scrn_url
                // unchanged, so these screens receive the same keys the broadcast used.
                new MenuBroadcastReceiver.Builder(activity, PlaylistActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .andExtra("station_name", activity.getStationProfile().getDisplayStationName())
                        .openActivity();

                break;

            case 2: // podcast
                // The search text defaults to an empty string when the broadcast carries no
                // EXTRA_SEARCH_TEXT.
                new MenuBroadcastReceiver.Builder(activity, PodcastActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .andExtra("isVideo", false)
                        .andExtra("EXTRA_PODCAST_SEARCH_TEXT", intent.getExtras().getString("com.mirabex.WSOXFM.EXTRA_SEARCH_TEXT", ""))
                        .openActivity();
                break;

            case 4: // video podcast
                // Video podcasts reuse PodcastActivity, set apart only by isVideo true and by the
                // absence of the search text that code 2 passes.
                new MenuBroadcastReceiver.Builder(activity, PodcastActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .andExtra("isVideo", true)
                        .openActivity();
                break;
            case 18: //Downloads
                new MenuBroadcastReceiver.Builder(activity, DownloadsActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .openActivity();
                // Like alarm and settings, downloads opens its screen and then reports a fixed
                // event name through the shared resolver without reconfiguring it.
                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("downloads", "downloads"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Downloads request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Downloads request fail"));
                break;
            case 5: //Schedule
                new MenuBroadcastReceiver.Builder(activity, ScheduleActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .openActivity();
                break;
            case 20: // follow us
                // Besides the broadcast title and URL, the RSS screen gets a fixed headline count
                // of 20, the station's no-cover URL, the EXTENDED_DATA serializable as its style,
                // and src_url as the follow-us link. The count and the style pick the int and
                // Serializable overloads of andExtra.
                new MenuBroadcastReceiver.Builder(activity, RssActivity.class)
                        .andExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"))
                        .andExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"))
                        .andExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName())
                        .andExtra("SHARED_RSS_HEADLINES", 20)
                        .andExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl())
                        .andExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"))
                        .andExtra("SHARED_RSS_FOLLOW_US_URL", intent.getStringExtra("src_url"))
                        .openActivity();
                break;

            case 24: // web content
                openWebActivity(activity, WebContentActivity.class, intent);
                break;

            case 25: // custom item, reported as an event
                // Custom items open exactly as an unmatched item would. They then report an event
                // named by the raw menuItemExtras string, which can be null when only the
                // reference name matched.
                performWebSiteAction(intent);
                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("custom", menuItemExtras),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Custom = " + menuItemExtras + " request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Custom = " + menuItemExtras + " request fail"));
                break;
            case 26: // web site by view type
                performWebSiteAction(intent);
                break;
            case 21: // audio message
                // Devices without FEATURE_MICROPHONE get a dialog instead of the recorder.
                // Otherwise the recorder receives the station's audio message duration as its
                // maximum.
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.microphone_device_not_supperted)).setCancelable(true).setPositiveButton(R.string.sms_ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int id) {
                                    di.cancel();
                                }
                            }).show();

                } else {
                    new MenuBroadcastReceiver.Builder(activity, AudioRecorderActivity.class)
                            .andExtra("SHARED_MAX_RECORD_DURATION", activity.getStationProfile().getAudioMessageDuration())
                            .openActivity();
                }
                break;
            case 19: // opt out
                // An empty opt-out URL shows a dialog and leaves the switch early. Otherwise the
                // setup screen opens that URL under a fixed title string.
                String optOutUrl = nielsenHelper.getOupOutUrl();
                if (TextUtils.isEmpty(optOutUrl)) {
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.nielsen_no_opt_out_url)).setCancelable(true).setPositiveButton(R.string.sms_ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int id) {
                                    di.cancel();
                                }
                            }).show();
                    break;
                }
                new MenuBroadcastReceiver.Builder(activity, NielsenSetupActivity.class)
                        .andExtra("content_url", optOutUrl)
                        .andExtra("content_title", activity.getString(R.string.nielsen_no_opt_out_title))
                        .openActivity();
                break;
            case 22: { // traffic
                // The profile values are captured in finals so the deferred runnable uses the
                // values read at the time of the tap.
                final StationProfile stationProfile = activity.getStationProfile();
                final String fWebUrl = stationProfile.getTrafficUrl();
                final String fAudioUrl = stationProfile.getTrafficAudioUrl();
                final String fUrl = stationProfile.getTrafficServiceUrl();

                // A traffic service URL takes precedence: when it is set, TrafficActivity opens
                // directly and no location is requested.
                if (!TextUtils.isEmpty(fUrl)) {
                    new MenuBroadcastReceiver.Builder(activity, TrafficActivity.class)
                            .andExtra("nxt_scrn_url", fUrl)
                            .openActivity();
                } else {
                    // This runs only after the location request below reports result 0. It builds
                    // both URLs and then opens WeatherActivity with audio_type 11.
                    Runnable runShowTraffic = new Runnable() {
                        @Override
                        public void run() {
                            String url = fWebUrl;

                            if (!TextUtils.isEmpty(url)) {
                                // Common dynamic parameters are applied only to non-empty URLs, so
                                // an absent traffic URL stays empty and is later left out of the
                                // intent.
                                url = activity.getMirabexHttpUtils().setCommonDynamicParameters(url);
                            }
                            String audioUrl = fAudioUrl;
                            if (!TextUtils.isEmpty(audioUrl)) {
                                audioUrl = activity.getMirabexHttpUtils().setCommonDynamicParameters(audioUrl);
                            }

                            // location() is read again here rather than taken from the request
                            // result, and a null value ends in the location-problem message.
                            LocationPair location = activity.getLocationProvider().location();

                            if (location != null) {
                                String fakeUrl, fakeAudioUrl;
                                // With the fake-location test feature on, TestingHelper's fixed
                                // coordinates replace lat and lon; otherwise the device's
                                // coordinates are used. Each URL goes through two nested
                                // replaceParameter calls, lat first and then lon, and an empty URL
                                // becomes null.
                                if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                                    if (!TextUtils.isEmpty(url)) {
                                        fakeUrl = MirabexHttpUtils.replaceParameter(
                                                MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE),
                                                "lon", TestingHelper.FAKE_LONNGITUDE);
                                    } else {
                                        fakeUrl = null;
                                    }
                                    if (!TextUtils.isEmpty(audioUrl)) {
                                        fakeAudioUrl = MirabexHttpUtils.replaceParameter(
                                                MirabexHttpUtils.replaceParameter(audioUrl, "lat", TestingHelper.FAKE_LATITUDE),
                                                "lon", TestingHelper.FAKE_LONNGITUDE);
                                    } else {
                                        fakeAudioUrl = null;
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(url)) {
                                        fakeUrl = MirabexHttpUtils.replaceParameter(
                                                MirabexHttpUtils.replaceParameter(url, "lat", location.getLat()),
                                                "lon", location.getLon());
                                    } else {
                                        fakeUrl = null;
                                    }

                                    if (!TextUtils.isEmpty(audioUrl)) {
                                        fakeAudioUrl = MirabexHttpUtils.replaceParameter(
                                                MirabexHttpUtils.replaceParameter(audioUrl, "lat", location.getLat()),
                                                "lon", location.getLon());
                                    } else {
                                        fakeAudioUrl = null;
                                    }
                                }

                                Intent trafficIntent = new Intent();
                                // Empty URLs are left out of the intent altogether, unlike the
                                // weather branch, which always puts both.
                                if (!TextUtils.isEmpty(fakeUrl)) {
                                    trafficIntent.putExtra("content_url", fakeUrl);
                                }
                                if (!TextUtils.isEmpty(fakeAudioUrl)) {
                                    trafficIntent.putExtra("audio_url", fakeAudioUrl);
                                }
                                trafficIntent.putExtra("audio_type", 11);
                                trafficIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                                trafficIntent.setClass(activity, WeatherActivity.class);
                                MirabexAppUtils.openActivity(activity, WeatherActivity.class, trafficIntent);
                            } else {
                                DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                            }
                        }
                    };

                    LocationProvider locationProvider = activity.getLocationProvider();
                    // getLastLocation reports through this callback: 0 runs the traffic runnable,
                    // 1 and 3 show their messages, and any other result does nothing.
                    locationProvider.getLastLocation(activity, null, activity.getString(R.string.gps_disabled_weather_traffic), true, new RunnableWithParams<LocationProvider.RequestResult>() {
                        @Override
                        public void run() {
                            switch (getParam().result) {
                                case 0:
                                    runShowTraffic.run();
                                    break;
                                case 1:
                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_need_for_continue));
                                    break;
                                case 3:
                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                                    break;

                            }
                        }
                    });
                }
                break;

            }
            case 16: { // weather
                Runnable runStartWeatherAudio = new Runnable() {
                    @Override
                    public void run() {
                        // Unlike traffic, the weather URL comes from the broadcast and is not
                        // checked for empty before parameters are applied and lat and lon are
                        // replaced.
                        String url = intent.getStringExtra("nxt_scrn_url");
                        url = activity.getMirabexHttpUtils().setCommonDynamicParameters(url);
                        // The weather audio URL always passes through setCommonDynamicParameters;
                        // an empty result skips the lat and lon substitution and is passed on as
                        // is.
                        final String audioUrl = activity.getMirabexHttpUtils().setCommonDynamicParameters(activity.getStationProfile().getWeatherAudioUrl());
                        LocationPair location = activity.getLocationProvider().location();

                        if (location != null) {
                            String fakeUrl, fakeAudioUrl;
                            if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                                fakeUrl = MirabexHttpUtils.replaceParameter(
                                        MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE),
                                        "lon", TestingHelper.FAKE_LONNGITUDE);

                                if (!TextUtils.isEmpty(audioUrl))
                                    fakeAudioUrl = MirabexHttpUtils.replaceParameter(
                                            MirabexHttpUtils.replaceParameter(audioUrl, "lat", TestingHelper.FAKE_LATITUDE),
                                            "lon", TestingHelper.FAKE_LONNGITUDE);
                                else
                                    fakeAudioUrl = audioUrl;
                            } else {
                                fakeUrl = MirabexHttpUtils.replaceParameter(
                                        MirabexHttpUtils.replaceParameter(url, "lat", location.getLat()),
                                        "lon", location.getLon());

                                if (!TextUtils.isEmpty(audioUrl))
                                    fakeAudioUrl = MirabexHttpUtils.replaceParameter(
                                            MirabexHttpUtils.replaceParameter(audioUrl, "lat", location.getLat()),
                                            "lon", location.getLon());
                                else
                                    fakeAudioUrl = audioUrl;
                            }

                            // Both content_url and audio_url are always put, even when empty.
                            // audio_type 10 sets weather apart from traffic's 11 in the shared
                            // WeatherActivity.
                            Intent weatherIntent = new Intent();
                            weatherIntent.putExtra("content_url", fakeUrl);
                            weatherIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                            weatherIntent.putExtra("audio_type", 10);
                            weatherIntent.putExtra("audio_url", fakeAudioUrl);
                            weatherIntent.setClass(activity, WeatherActivity.class);
                            MirabexAppUtils.openActivity(activity, WeatherActivity.class, weatherIntent);
                        } else {
                            DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                        }
                    }
                };

                LocationProvider locationProvider = activity.getLocationProvider();
                // The same result codes as traffic: 0 builds and opens the weather screen, 1 and 3
                // show messages, and any other result does nothing.
                locationProvider.getLastLocation(activity, null, activity.getString(R.string.gps_disabled_weather_traffic), true, new RunnableWithParams<LocationProvider.RequestResult>() {
                    @Override
                    public void run() {
                        switch (getParam().result) {
                            case 0:
                                runStartWeatherAudio.run();
                                break;
                            case 1:
                                DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_need_for_continue));
                                break;
                            case 3:
                                DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                                break;

                        }
                    }
                });
                break;

            }
            case 23: // settings
                new MenuBroadcastReceiver.Builder(activity, SettingsActivity.class)
                        .openActivity();
                // Settings, like alarm and downloads, reports a fixed event name through the
                // shared resolver after opening its screen.
                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("settings", "settings"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Settings request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Settings request fail"));
                break;
            case 17: // share
                // runOnUiThread keeps the menu call and openShareMenu on the UI thread. The menu
                // controller is null-checked, but the share menu opens either way.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.getMenuController() != null)
                            activity.getMenuController().openCloseMenu();
                        activity.openShareMenu();
                    }
                });
                break;
            case 27: { // login / logout
                // logOut reports through a Boolean param. The menu is refreshed in both outcomes,
                // and getPlayer(70) is cast to MenuController, so that slot must hold one or the
                // cast throws.
                activity.getGigiyHelper().logOut(activity, new RunnableWithParams<Boolean>() {
                    @Override
                    public void run() {
                        ((MenuController) activity.getUiManager().getPlayer(70)).updateMenuInDependOfGigya();
                        // On a confirmed logout the steps run in this order: clear queued
                        // interstitial requests, send message 803 to targets 10 and 25, stop any
                        // audio, send message 30 to the same targets, then refresh the overlay.
                        if (getParam()) {
                            LogFactory.get().i(MenuBroadcastReceiver.class, "User say: logout");

                            activity.getInterstitialController().clearRequestsQueue();
                            activity.getUiManager().receiveMessage(10, 803, null);
                            activity.getUiManager().receiveMessage(25, 803, null);
                            //stop audio
                            activity.getAudioServiceController().stopAnyAudio();

                            activity.getUiManager().receiveMessage(10, 30, null);
                            activity.getUiManager().receiveMessage(25, 30, null);
                            activity.updateGigyaOverlay();

                        } else {
                            LogFactory.get().i(MenuBroadcastReceiver.class, "User say: not logout");
                        }
                    }
                });
                break;
            }
            case 28: { // my notifications
                // Status 1 shows the update-profile dialog. Any other status starts the helper's
                // flow and refreshes the menu when its callback runs.
                if (activity.getGigiyHelper().getUserStatusWithoutOfSkipFlag() == 1) {
                    activity.getGigiyHelper().showUpdateProfileDialog(activity);
                } else {
                    activity.getGigiyHelper().start(activity, new RunnableWithParams<Integer>() {
                        @Override
                        public void run() {
                            ((MenuController) activity.getUiManager().getPlayer(70)).updateMenuInDependOfGigya();
                        }
                    });
                }
                break;
            }
            default:
                // Unmatched codes, including the default 0 from extractItemType, are opened
                // according to view_type.
                performWebSiteAction(intent);
        }
    }

    /**
     * Maps view_type case-insensitively. Absent, empty, web2 and unknown values open
     * WebContentActivity; web opens WebInfoActivity; web1 opens WebControlsActivity without a
     * title; web4 opens it with one; web3 hands nxt_scrn_url to openBrowser.
     */
    void performWebSiteAction(Intent intent) {
        String viewType = intent.getStringExtra("view_type");

        if (TextUtils.isEmpty(viewType)) {
            openWebActivity(activity, WebContentActivity.class, intent);
            return;
        }

        if ("web".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebInfoActivity.class, intent);
        } else if ("web1".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebControlsActivity.class, intent, false);
        } else if ("web2".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebContentActivity.class, intent);
        } else if ("web3".equalsIgnoreCase(viewType)) {
            MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
        } else if ("web4".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebControlsActivity.class, intent);
        } else {
            openWebActivity(activity, WebContentActivity.class, intent);
        }
    }

    /**
     * The title is included by default; only the web1 path in performWebSiteAction passes false.
     */
    private void openWebActivity(Activity activity, Class c, Intent intent) {
        openWebActivity(activity, c, intent, true);
    }

    /**
     * Builds an explicit intent limited to this app's package and renames the broadcast keys:
     * nxt_scrn_title becomes content_title and nxt_scrn_url becomes content_url. An absent extra
     * is put as null.
     */
    private void openWebActivity(Activity activity, Class c, Intent intent, boolean isSetTitle) {
        final Intent i = new Intent();
        i.setClass(activity, c);
        i.setPackage(activity.getPackageName());
        if (isSetTitle) {
            i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
        }
        i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));

        MirabexAppUtils.openActivity(activity, c, i);
    }

    /**
     * Collects extras into one explicit intent bound to startActivityClass and this app's package.
     * Each andExtra returns the builder for chaining, and openActivity launches through
     * MirabexAppUtils; every branch builds a fresh one.
     */
    private static class Builder {
        private Activity activity;
        private Intent intent = new Intent();
        private Class startActivityClass;

        public Builder(Activity activity, Class startActivityClass) {
            this.intent.setClass(activity, startActivityClass);
            this.intent.setPackage(activity.getPackageName());
            this.startActivityClass = startActivityClass;
            this.activity = activity;
        }

        public Builder extractTitleAndUrlFromBroadcast(Intent broadcastIntent) {
            intent.putExtra("nxt_scrn_title", broadcastIntent.getStringExtra("nxt_scrn_title"));
            intent.putExtra("nxt_scrn_url", broadcastIntent.getStringExtra("nxt_scrn_url"));
            return this;
        }

        public Builder andTitleAndUrl(String title, String url) {
            intent.putExtra("nxt_scrn_title", title);
            intent.putExtra("nxt_scrn_url", url);
            return this;
        }

        public Builder andExtra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public Builder andExtra(String key, boolean value) {
            intent.putExtra(key, value);
            return this;
        }

        public Builder andExtra(String key, int value) {
            intent.putExtra(key, value);
            return this;
        }


        /**
         * Chosen for values whose static type is Serializable, such as the result of
         * getSerializableExtra. String arguments resolve to the more specific String overload
         * instead.
         */
        public Builder andExtra(String key, Serializable value) {
            intent.putExtra(key, value);
            return this;
        }

        /**
         * Passes both the target class and the prepared intent to MirabexAppUtils.openActivity.
         */
        public void openActivity() {
            MirabexAppUtils.openActivity(activity, startActivityClass, intent);
        }
    }

    /**
     * Returns null when nothing matches. A non-empty refName is always tried first, lowercased.
     * menuItemExtra is tried only when useRefName is true, either as a fallback after refName
     * misses or alone when refName is empty; with refName null and useRefName false, no lookup
     * happens.
     */
    public static Integer extractItemType(String menuItemExtra, String refName, boolean useRefName){
        Integer itemType = null;
        if(!TextUtils.isEmpty(refName)){
            itemType = MenuActions.aliases.get(refName.toLowerCase());
            if(useRefName && itemType == null && !TextUtils.isEmpty(menuItemExtra)){
                itemType = MenuActions.aliases.get(menuItemExtra.toLowerCase());
            }
        }else if(useRefName && !TextUtils.isEmpty(menuItemExtra)) {
            itemType = MenuActions.aliases.get(menuItemExtra.toLowerCase());
        }
        return itemType;
    }

    /**
     * Gives callers defaultType instead of null. onReceive passes 0, which has no case, so
     * unresolved items reach the default branch.
     */
    public static Integer extractItemType(String menuItemExtra, String refName, boolean useRefName, int defaultType){
        Integer itemType = extractItemType(menuItemExtra, refName, useRefName);
        if(itemType == null){
            return defaultType;
        }else{
            return itemType;
        }
    }
}
