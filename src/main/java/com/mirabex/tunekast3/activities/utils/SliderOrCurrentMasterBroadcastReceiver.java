/*
 * Receives broadcasts that describe an action for a host BaseActivity and carries it out on that
 * activity's UI thread. Text, image, podcast and pre-roll extras are read and missing ones are
 * replaced with empty strings. The action_type value then picks how action_url is handled: routing
 * it through a shared UriContentController into one of the web activities, opening the browser, or
 * building an intent for song info, audio, video or a YouTube episode. An analytics event named in
 * the intent is sent whether or not any action follows.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.axhive.utils.StringUtils;

import roboguice.RoboGuice;

public class SliderOrCurrentMasterBroadcastReceiver extends BroadcastReceiver {
    /**
     * The receiver is tied to this activity. It provides the context for every launch, plus the
     * HTTP utilities, handler and analytics the receiver uses.
     */
    private BaseActivity activity;

    /**
     * A single controller is reused for every broadcast. Each web branch reconfigures it through
     * its chained setters before resolving the URL.
     */
    private UriContentController uriController;
    private ParserFactory parserFactory;

    /**
     * The ParserFactory is taken from the RoboGuice injector of the application context. It is
     * later used to parse pre-roll ad data and to serialize download items.
     */
    public SliderOrCurrentMasterBroadcastReceiver(BaseActivity activity) {
        super();
        this.activity = activity;
        parserFactory = RoboGuice
                .getInjector(activity.getApplicationContext())
                .getInstance(ParserFactory.class);
        uriController = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null, activity.getMirabexHttpUtils(), activity.getHandlerWrapper());
    }

    @Override
    public void onReceive(final Context context, final Intent actionIntent) {
        // All handling is posted to the activity's UI thread, so the UI work and activity launches
        // run there rather than inside onReceive itself.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lAction;
                String lUrl;
                String line1;
                String line2;

                String podId;
                String imgUrl;
                String imgId;
                String addName;
                String addDescr;

                lAction = actionIntent.getStringExtra("action_type");
                lUrl = actionIntent.getStringExtra("action_url");
                line1 = actionIntent.getStringExtra("line1");
                String analyticEventName = actionIntent.getStringExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT");

                // This runs before the action is validated, so a broadcast with only an analytics
                // name still records the event.
                if (!TextUtils.isEmpty(analyticEventName)) {
                    activity.getAnalyticsHelper().event(analyticEventName);
                }

                // Blank extras become empty strings, so the titles and podcast fields set further
                // down are never null.
                if (StringUtils.isEmpty(line1)) {
                    line1 = "";
                }
                addName = actionIntent.getStringExtra("LINE_ADDITONAL_NAME");
                if (StringUtils.isEmpty(addName)) {
                    addName = "";
                }
                addDescr = actionIntent.getStringExtra("LINE_ADDITONAL_DESCRIPTION");
                if (StringUtils.isEmpty(addDescr)) {
                    addDescr = "";
                }
                line2 = actionIntent.getStringExtra("line2");
                if (StringUtils.isEmpty(line2)) {
                    line2 = "";
                }

                podId = actionIntent.getStringExtra("podcast_id");
                if (StringUtils.isEmpty(podId)) {
                    podId = "";
                }

                imgUrl = actionIntent.getStringExtra("img_url");
                if (StringUtils.isEmpty(imgUrl)) {
                    imgUrl = "";
                }
                imgId = actionIntent.getStringExtra("img_md5");
                if (StringUtils.isEmpty(imgId)) {
                    imgId = "";
                }

                // Both the action type and the URL must be non-empty. If either is missing, or the
                // type matches none of the branches below, nothing is opened.
                if (StringUtils.isNotEmpty(lAction) && StringUtils.isNotEmpty(lUrl)) {
                    // One intent is shared by the branches that launch an activity directly; the
                    // web, web1 and web2 branches leave it unused.
                    final Intent intent = new Intent();
                    if (lAction.equals("web")) {
                        uriController
                                .resloverHttp(true)
                                .webActiviy(WebInfoActivity.class, "content_url")
                                .resloverUrl(lUrl, activity);
                    } else if (lAction.equals("web1") || lAction.equals("webview")) {
                        uriController
                                .resloverHttp(true)
                                .webActiviy(WebControlsActivity.class, "content_url")
                                .resloverUrl(lUrl, activity);
                    } else if (lAction.equals("web2")) {
                        // go to the url by the http - use only internal-browser
                        uriController
                                .resloverHttp(true)
                                .setWebActiviy(WebContentActivity.class, "content_url", "content_title", line2)
                                .resloverUrl(lUrl, activity);
                    } else if (lAction.equals("web3")) {
                        // fall back to the external browser when the url isn't resolved
                        uriController
                                .resloverHttp(false);
                        if (!uriController.resloverUrl(lUrl, activity)) {
                            if (!lUrl.startsWith("http://") && !lUrl.startsWith("https://")) {
                                lUrl = "http://" + lUrl;
                            }
                            MirabexAppUtils.openBrowser(activity, lUrl);
                        }
                    } else if (lAction.equalsIgnoreCase("web4")) {
                        intent.setClass(activity, WebControlsActivity.class);
                        intent.setPackage(activity.getPackageName());
                        intent.putExtra("content_title", line2);
                        intent.putExtra("content_url", lUrl);
                        MirabexAppUtils.openActivity(activity, WebControlsActivity.class, intent);
                    } else if (lAction.equals("normal") || lAction.equals("song_info")) {
                        // show the song-info webView
                        intent.putExtra("nxt_scrn_url", lUrl);
                        intent.putExtra("nxt_scrn_title", line2);
                        intent.setClass(activity, SongInfoActivity.class);
                        intent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, SongInfoActivity.class, intent);
                    } else if (lAction.equals("external")) {
                        // No package is set here, so Android resolves ACTION_VIEW against any
                        // installed app that can open the URI.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(lUrl));
                        activity.startActivity(intent);
                    } else if (lAction.equals("audio") || lAction.equals("play_audio")) {
                        // The broadcast text becomes a standalone Episode: line1 is the title,
                        // line2 the description and the URL the audio source.
                        Episode episode = new Episode();
                        episode.setEpisodeTitle(line1);
                        episode.setEpisodeDescription(line2);
                        episode.setAudioUrl(lUrl);
                        String itemId = actionIntent.getStringExtra("item_id");
                        // The given item_id is used when present. Otherwise an id is generated
                        // from the audio URL, so the same URL maps to the same generated id.
                        episode.setId(TextUtils.isEmpty(itemId) ? DownloadsAudioIdGenerator.generateIdFrom(lUrl) : itemId);

                        intent.setClass(activity, EpisodeActivity.class);
                        intent.setPackage(activity.getPackageName());

                        DownloadItem item = new DownloadItem();
                        item.setPodcastId(podId);
                        item.setEpisode(episode);
                        item.setPodcastImgUrl(imgUrl);
                        item.setPodcastImgMd5(imgId);
                        // Image size and track name are not part of the broadcast, so they are set
                        // to empty strings.
                        item.setPodcastImgHeight("");
                        item.setPodcastImgWidth("");
                        item.setPodcastName(addName);
                        item.setPodcastDescription(addDescr);
                        item.setTrackName("");

                        String preRollVideoParams = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS");
                        if (!TextUtils.isEmpty(preRollVideoParams)) {
                            // Pre-roll video ad data arrives as a serialized string and is parsed
                            // into AdInterstitialData only when it is non-empty.
                            AdInterstitialDataParser dataParser = (AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class);
                            AdInterstitialData adData = dataParser.parse(preRollVideoParams);
                            item.setAdInterstitialData(adData);
                        }

                        item.setPodcastPreRollAudioUrl(actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL"));
                        // If the extras are missing, the pre-roll state defaults to -1 and the
                        // interval to 0.
                        item.setPodcastPreRollAudioVideoState(actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_STATE", -1));
                        item.setPodcastPreRollVideoPeriod(actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", 0));

                        // Tells the episode screen not to use downloads for this item.
                        intent.putExtra("EXTRA_USE_DOWNLOADS", false);
                        DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
                        // The whole DownloadItem is serialized to a string and passed under the
                        // class's simple name as the extra key.
                        String itemSerialized = parser.serialize(item, null).toString();
                        intent.putExtra(DownloadItem.class.getSimpleName(), itemSerialized);
                        MirabexAppUtils.openActivity(activity, EpisodeActivity.class, intent);
                    } else if (lAction.equals("video") || lAction.equals("media") || lAction.equals("play_video")) {
                        // The video screen is asked to finish when playback completes.
                        intent.putExtra("finish_on_completion", true);
                        intent.putExtra(VideoActivity.URI_PARAMETER, lUrl);

                        String preRollVideoParams = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS");
                        if (!TextUtils.isEmpty(preRollVideoParams)) {
                            intent.putExtra("PREROLL_VIDEO_PARAMETERS", preRollVideoParams);
                        }
                        // The pre-roll type and reset timeout are forwarded only when the
                        // broadcast carries a pre-roll state. The raw video parameters are
                        // forwarded separately whenever they are non-empty.
                        if (actionIntent.hasExtra("EXTRA_PODCAST_PRE_ROLL_STATE")) {
                            intent.putExtra("PREROLL_VIDEO_TYPE", actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_STATE", -1));
                            intent.putExtra("PREROLL_VIDEO_RESET_TIMEOUT", actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", 0));
                        }
                        intent.setClass(activity, VideoActivity.class);
                        intent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, EpisodeActivity.class, intent);
                    } else if (lAction.equals("video_episode")) {
                        // The video id comes from the action_guid extra. For this branch
                        // action_url is only required to be non-empty and is not otherwise used.
                        intent.putExtra("EXTRA_VIDEO_ID", actionIntent.getStringExtra("action_guid"));
                        intent.putExtra("EXTRA_NEED_TO_SHOW_AD_VIDEO", true);
                        intent.setClass(activity, YoutubeEpisodeActivity.class);
                        intent.setPackage(activity.getPackageName());
                        MirabexAppUtils.openActivity(activity, YoutubeEpisodeActivity.class, intent);
                    }
                }

            }
        });
    }

}
