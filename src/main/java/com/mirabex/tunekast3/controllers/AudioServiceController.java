/*
 * Coordinates the app's playback through one MediaServiceFacade. That covers live radio streams,
 * podcast episodes, the podcast-app slider playlist, stream and episode pre-roll ads, breaking
 * news, weather, traffic and alarm-intro audio, plus a separate local MediaPlayer for alarm
 * sounds. runNextPlay drives the start sequence: breaking news first, then the stream pre-roll,
 * then radio or podcasts. Their async callbacks record a StateController state and call
 * runNextPlay again while their request id is still current. Episodes go through playEpisode,
 * which steps EpisodeInfo's pre-roll state and re-posts itself until doPlayEpisode starts the
 * audio. Facade events arrive as local broadcasts and are handed to the MediaServiceFilter list
 * registered for the event's context; configure must precede initialize, and dispose tears down
 * what initialize built.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServicePodcastAppFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceTrafficAudioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.mirabex.tunekast3.utils.weather.WeatherState;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.client.CloseableHttpClient;
import com.axhive.apachehttp.impl.client.HttpClientBuilder;
import com.axhive.apachehttp.impl.client.LaxRedirectStrategy;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * Guice keeps one instance per injector, so the playlist, request ids, timers and receivers below
 * are shared by every caller that injects this controller.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject, ClosableEntity {

	/**
	 * Snapshot that storeCurrent fills from the facade's current context and state and that
	 * restoreCurrent reads to resume playback; callers only hold it as an Object, so its fields
	 * stay private to this class.
	 */
	@SuppressWarnings("unused")
	private class StoreData {

		/**
		 * True when the facade state was playing (1) or buffering (2) at the moment of the
		 * snapshot; restoreCurrent starts audio again only in that case.
		 */
		private boolean isPlaying = false;

		/**
		 * Set for contexts 0, 2 and 4 (stream, pre-roll and news), so any of them is restored as
		 * the radio start sequence through playRadio.
		 */
		private boolean isStream = false;

		private boolean isCurrentPlaying = false;

		private boolean isPodcast = false;

		private boolean isPodcastApp = false;

		private boolean isWeather = false;

		private int currentPlayingItemId = -1;

		private int serviceContext;

		private int serviceState;

		/**
		 * Captured only for context 6, so a restore continues the weather sequence with the same
		 * listener and position.
		 */
		private WeatherAudioListener weatherAudioListener = null;

		private WeatherState weatherState = null;

		/**
		 * These three are copied from episodeInfo only for contexts 1 and 9 and stay null for
		 * every other context.
		 */
		private String podcastUrl = null;

		private String episodePrerollUrl = null;

		private String podcastId = null;

	}

	/**
	 * Mutable description of the episode to play plus the progress of its pre-roll ad request;
	 * playEpisode advances prerollRequest through the constants below and calls itself again after
	 * each asynchronous step.
	 */
	public static class EpisodeInfo {

		/**
		 * playEpisode moves a request from NOT_REQUESTED either straight to COMPLETE when there is
		 * no pre-roll URL, or to PROCESS while the helper fetches; the helper's callbacks set
		 * ERROR or SUCCESS, SUCCESS becomes STARTED once the ad audio is handed to the facade, and
		 * ERROR becomes COMPLETE when the episode starts.
		 */
		public static final int PREROLL_NOT_REQUESTED = 0;

		public static final int PREROLL_REQUEST_PROCESS = 1;

		public static final int PREROLL_REQUEST_ERROR = 2;

		public static final int PREROLL_REQUEST_SUCCESS = 3;

		public static final int PREROLL_REQUEST_STARTED = 4;

		public static final int PREROLL_REQUEST_COMPLETE = 5;

		/**
		 * Facade context the episode plays under, 1 for an episode and 9 for the podcast app as
		 * contextToStr labels them; doPlayEpisode applies the stored podcast-app position only for
		 * 9.
		 */
		private int playContext;

		private String episodeUrl;

		private String episodeId;

		private String prerollUrl;

		/**
		 * Starts at NOT_REQUESTED, which makes the next playEpisode stop current audio and request
		 * the ad.
		 */
		private int prerollRequest = PREROLL_NOT_REQUESTED;

		private PrerollAudio prerollAudio;

		public String getEpisodeUrl() {
			return episodeUrl;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public void setEpisodeId(String episodeId) {
			this.episodeId = episodeId;
		}

		/**
		 * Replacing the URL also drops any fetched ad and resets the request to NOT_REQUESTED, so
		 * the next playEpisode issues a fresh request for the new URL instead of reusing an old
		 * ad.
		 */
		public void changePrerollStateAndUrl(String prerollUrl) {
			this.prerollUrl = prerollUrl;
			prerollRequest = PREROLL_NOT_REQUESTED;
			prerollAudio = null;
		}

		/**
		 * Changes only the URL and leaves the pre-roll state alone; the enclosing controller pairs
		 * it with changePrerollStateAndUrl and the id when switching episodes.
		 */
		private void changeEpisode(String url) {
			this.episodeUrl = url;
		}

		public PrerollAudio getPrerollAudio() {
			return prerollAudio;
		}

		public void setPrerollAudio(PrerollAudio prerollAudio) {
			this.prerollAudio = prerollAudio;
		}

		public String getPrerollUrl() {
			return prerollUrl;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int prerollRequest) {
			this.prerollRequest = prerollRequest;
		}

		/**
		 * Field-by-field copy, so the two EpisodeInfo objects stay separate while both refer to
		 * the same PrerollAudio object.
		 */
		public void copy(EpisodeInfo episodeInfo) {
			episodeId = episodeInfo.episodeId;
			episodeUrl = episodeInfo.episodeUrl;
			prerollRequest = episodeInfo.prerollRequest;
			prerollAudio = episodeInfo.prerollAudio;
			prerollUrl = episodeInfo.prerollUrl;
			playContext = episodeInfo.playContext;
		}

	}

	/**
	 * Configuration passed to configure as a plain Object and unpacked by initialize; stationType
	 * 0 is a radio station driven by stream URLs, while other types carry a SliderMaster, and
	 * runNextPlay starts the podcast app for anything but 0.
	 */
	public static class ControllerInitializer {

		private List<String> streamUrlList;

		private SliderMaster sliderMaster;

		private String prerollAudioUrl;

		private String breakingNewsUrl;

		private String streamAlertUrl;

		private boolean autoStartAudio;

		private int stationType;

		/**
		 * Copied into the controller only when the useTriton config property is true; startLive
		 * lets a stream start with an empty URL list when this value is 0 and useTriton is set.
		 */
		private int passTritonUrl;

		private String tritonMountKey;

		private String tritonBroadcastKey;

		private String tritonStationNameKey;

		public int getStationType() {
			return stationType;
		}

		public SliderMaster getSliderMaster() {
			return sliderMaster;
		}

		public String getBreakingNewsUrl() {
			return breakingNewsUrl;
		}

		public String getPrerollAudioUrl() {
			return prerollAudioUrl;
		}

		public String getStreamAlertUrl() {
			return streamAlertUrl;
		}

		public boolean isAutoStartAudio() {
			return autoStartAudio;
		}

		public List<String> getStreamUrlList() {
			return streamUrlList;
		}

		/**
		 * Radio form: stores the given URL list reference as is, which may be null, and leaves
		 * sliderMaster null.
		 */
		public ControllerInitializer(int stationType, List<String> streamUrlList, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl, boolean autoStartAudio, int passTritonUrl, String tritonMountKey, String tritonBroadcastKey, String tritonStationNameKey) {
			super();
			this.stationType = stationType;
			this.streamUrlList = streamUrlList;
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
			this.sliderMaster = null;
			this.autoStartAudio = autoStartAudio;
			this.passTritonUrl = passTritonUrl;
			this.tritonMountKey = tritonMountKey;
			this.tritonBroadcastKey = tritonBroadcastKey;
			this.tritonStationNameKey = tritonStationNameKey;
		}

		/**
		 * Slider form: starts with an empty URL list, so configure and initialize see zero stream
		 * URLs instead of null.
		 */
		public ControllerInitializer(int stationType, SliderMaster sliderMaster, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl, boolean autoStartAudio, int passTritonUrl, String tritonMountKey, String tritonBroadcastKey, String tritonStationNameKey) {
			super();
			this.stationType = stationType;
			this.streamUrlList = new ArrayList<String>();
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
			this.sliderMaster = sliderMaster;
			this.autoStartAudio = autoStartAudio;
			this.passTritonUrl = passTritonUrl;
			this.tritonMountKey = tritonMountKey;
			this.tritonBroadcastKey = tritonBroadcastKey;
			this.tritonStationNameKey = tritonStationNameKey;
		}

	}

	/**
	 * Default SharedPreferences keys for the podcast app's last episode id and position;
	 * storePodcastAppCurrentPosition writes them and initialize reads them back.
	 */
	public static final String SHARED_PODCAST_APP_LAST_POSITION = "SHARED_PODCAST_APP_LAST_POSITION";

	public static final String SHARED_PODCAST_APP_LAST_ID = "SHARED_PODCAST_APP_LAST_ID";

	/**
	 * Milliseconds between podcast-app position saves, used by the timer as both its first delay
	 * and its period.
	 */
	public static final long STORE_PODCAST_APP_POSITION_PERIOD = 1000;

	/**
	 * Extras carried by ACTION_UPDATE_PLAYER_UI broadcasts; audioServiceReceiver reads them back,
	 * defaulting to -1, and passes them to uiManager.receiveMessage.
	 */
	public static final String EXTRA_ACTION = "UiActionExtra";

	public static final String EXTRA_CATEGORY = "UiCategoryExtra";

	public static final String ACTION_UPDATE_PLAYER_UI = "com.mirabex.WSOXFMPlayerUi.Update";

	public static final int NEWS_CONTEXT_START_PLAY = 0;

	public static final int NEWS_CONTEXT_WAS_ERROR = 1;

	public static final int NEWS_CONTEXT_PREVIOUS_ENDS = 2;

	/**
	 * Minimum wall-clock gap in milliseconds between two service restarts: a NEED_RESTART_ACTION
	 * 800 ms after the last restart is only logged, one 1500 ms after it rebuilds the service.
	 */
	public static final int MAX_RESTART_SERVICE_DELLAY = 1300;

	/**
	 * Passed as the first playNative argument for the stream pre-roll and breaking news; the other
	 * playNative calls in this class pass an empty string.
	 */
	@InjectResource(R.string.default_play_context)
	private String defaultPlayContext;

	/**
	 * Local MediaPlayer on the alarm stream, separate from the facade; prepareAlarm creates it and
	 * shutdownAlarm or dispose stop and release it.
	 */
	private MediaPlayer additionalMediaPLayer;

	@Inject
	private TestingHelper testingHelper;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private PrerollAudioHelper prerollAudioHelper;

	@Inject
	private EpisodeHistoryController historyController;

	@Inject
	private ObjectManagerHelper managerHelper;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private WeatherHelper weatherHelper;

	@Inject
	private TrafficHelper trafficHelper;

	@Inject
	private AlarmIntroHelper alarmIntroHelper;

	@Inject
	private StateController stateController;

	@Inject
	private NielsenHelper nielsenHelper;

	@Inject
	private Config config;

	/**
	 * Set by configure and read by both initialize methods, so configure has to run first.
	 */
	private ControllerInitializer audioParams;

	/**
	 * Wall-clock millis of the last restartService; the initial 0 lets the first restart request
	 * through.
	 */
	private long lastResetServiceTime = 0;

	private Context appContext;

	// stream data
	private List<String> streamUrlList = new ArrayList<String>();

	public int getPassTritonStreamUrlKey() {
		return passTritonStreamUrlKey;
	}

	public void setPassTritonStreamUrlKey(int passTritonStreamUrlKey) {
		this.passTritonStreamUrlKey = passTritonStreamUrlKey;
	}

	private String tritonMountKey;

	public String getTritonMountKey() {
		return tritonMountKey;
	}

	public void setTritonMountKey(String tritonMountKey) {
		this.tritonMountKey = tritonMountKey;
	}

	public String getTritonBroadcasterKey() {
		return tritonBroadcasterKey;
	}

	public void setTritonBroadcasterKey(String tritonBroadcasterKey) {
		this.tritonBroadcasterKey = tritonBroadcasterKey;
	}

	public String getTritonStrtionNameKey() {
		return tritonStrtionNameKey;
	}

	public void setTritonStrtionNameKey(String tritonStrtionNameKey) {
		this.tritonStrtionNameKey = tritonStrtionNameKey;
	}

	private String tritonBroadcasterKey;

	private String tritonStrtionNameKey;

	/**
	 * Created lazily by a tracking-call thread and set back to null after its client closes, so
	 * the next tracking call builds a new one.
	 */
	private BasicHttpClientConnectionManager connectionManager;

	private String prerollAudioUrl, breakingNewsUrl, streamAlertUrl;

	/**
	 * Id of the one pre-roll or breaking-news request whose callbacks may still act; both kinds
	 * share it, so starting either makes late callbacks of the other one be ignored, and
	 * resetCurrentRequestId silences both.
	 */
	private int currentRequestId;

	/**
	 * Pre-incremented by getNextRequestId, so issued ids start at 1.
	 */
	private int nextRequestId = 0;

	/**
	 * Round-robin position in the stream pre-roll's tracking URLs, kept across ads by
	 * getNextTrackingUrl.
	 */
	private int currentTrackingUrl = 0;

	/**
	 * Latest stream pre-roll response, set in the request callback and read by
	 * playStreamPreRollAudio; initialize and dispose clear it.
	 */
	private PrerollAudio preRollAudioData;

	/**
	 * Current breaking-news response, walked item by item through currentBreakingNews;
	 * onBreakingNewsFinishPlaying sets it back to null.
	 */
	private BreakingNews breakingNews;

	private boolean isClosed;

	/**
	 * Set when a video start paused the radio or the podcast app; the video stop broadcast checks
	 * it and calls runNextPlay to resume.
	 */
	private boolean streamInterrupt = false;

	/**
	 * True between the alarm player's onPrepared and the next stop; the alarm play methods retry
	 * every 200 ms until it is set.
	 */
	private boolean isMediaPlayerPrepeared = false;

	/**
	 * Tells a pending waitAndRun retry to give up instead of starting the alarm; that retry clears
	 * it.
	 */
	private boolean isMediaPlayerStoping = false;

	/**
	 * Mode requested by the last playAlarmOnce or playAlarmLoop call, so a waitAndRun retry
	 * resumes in the same mode.
	 */
	private boolean isMediaPLayerLoop = false;

	/**
	 * Read from the useTriton config property in initialize; when true runNextPlay skips both the
	 * breaking-news and the stream pre-roll steps.
	 */
	private boolean useTriton;

	@Inject
	private MediaServiceFacade mediaServiceFacade;
	private int passTritonStreamUrlKey;

	@Inject
	private UiManager uiManager;

	/**
	 * Index of the next breaking-news item to try; once playBreakingNews starts an item it points
	 * one past it, which is why the UI timer reads index minus one.
	 */
	private int currentBreakingNews = 0;

	/**
	 * Podcast-app resume position, loaded from preferences in initialize and used by doPlayEpisode
	 * as the start position for context 9 unless restarting.
	 */
	private int lastPodcastAppPosition = 0;

	private String lastPodcastAppEpisodeId = null;

	/**
	 * When true, podcastPlayerGetFirstItemToPlay starts from the last saved episode id instead of
	 * the first audio slider cell; initialize and the context-9 branch of stopEpisode set it.
	 */
	private boolean podcastAppNeedRestore = false;

	/**
	 * Holds the state episodeInfo had just before the last changeEpisodeUrl.
	 */
	private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();

	private EpisodeInfo episodeInfo = new EpisodeInfo();

	/**
	 * Ordered playlist used by next/previous and switchAndStartItemFromList; episodesSet mirrors
	 * its ids so addEpisodesToPlayList can skip duplicates, and both are changed under this
	 * object's lock.
	 */
	private DownloadMaster episodesPlaylist = new DownloadMaster();

	private HashSet<String> episodesSet = new HashSet<String>();

	private int episodePlaylistIndex = 0;

	/**
	 * Episodes staged before playback; playEpisode moves them into the playlist when a new episode
	 * starts. Guarded by the list's own monitor rather than by this.
	 */
	private ArrayList<DownloadItem> episodesPlaylistCandidate = new ArrayList<DownloadItem>();

	private SliderMaster sliderMaster = null;

	private int stationType = 0;

	private boolean autoStartAudio = true;

	private Timer storePodacstAppPositionTimer;

	/**
	 * Item that playDownloadItem last started; switchToNextOrPreviousEpisode steps from its
	 * position in the playlist.
	 */
	private DownloadItem currentEpisode = null;

	private String currentUiState = null;

    /**
     * Built in initialize around a Handler on the main looper; network callbacks and timer tasks
     * hand their follow-up work to it through post.
     */
    private HandlerWrapper handlerWrapper;

	/**
	 * Result handed to switchToNextOrPreviousEpisode's callback: the episode current at the time
	 * of the call and the one chosen, which is null for an empty playlist.
	 */
	public static class SwitchEpisodeInfo {

		public SwitchEpisodeInfo(
			DownloadItem currentEpisode,
			DownloadItem nextEpisode
		) {
			this.currentEpisode = currentEpisode;
			this.nextEpisode = nextEpisode;
		}

		public DownloadItem currentEpisode;

		public DownloadItem nextEpisode;

	}

	public void clearEpisodesPlaylistCandidate() {
		synchronized (episodesPlaylistCandidate) {
			episodesPlaylistCandidate.clear();
		}
	}

	/**
	 * Builds one DownloadItem per episode and copies the podcast-level name, image, pre-roll and
	 * interstitial data onto each; trackingUrl is stored as the track name, and a null
	 * podcastEpisode or episode list adds nothing.
	 */
	public void addEpisodesPlaylistCandidate(PodcastEpisode podcastEpisode, String trackingUrl) {
		synchronized (episodesPlaylistCandidate) {
			if (podcastEpisode != null && podcastEpisode.getEpisodes() != null) {
				for (Episode episode : podcastEpisode.getEpisodes()) {
					DownloadItem newEpisode = new DownloadItem();
					newEpisode.setEpisode(episode);
					newEpisode.setPodcastId(podcastEpisode.getPodcastId());
					newEpisode.setPodcastDescription(podcastEpisode.getPodcastDescription());
					newEpisode.setPodcastName(podcastEpisode.getPodcastName());
					newEpisode.setPodcastImgUrl(podcastEpisode.getImgUrl());
					newEpisode.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
					newEpisode.setPodcastImgHeight(podcastEpisode.getImgHeight());
					newEpisode.setPodcastImgWidth(podcastEpisode.getImgWidth());
					newEpisode.setTrackName(trackingUrl);
					newEpisode.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
					newEpisode.setPodcastPreRollVideoPeriod(podcastEpisode.getPreRollVideoRestartTimeout());
					newEpisode.setPodcastPreRollAudioVideoState(podcastEpisode.getPreRollVideoPreRollAudio());
					newEpisode.setAdInterstitialData(podcastEpisode.extractPreRollVideoData());
					episodesPlaylistCandidate.add(newEpisode);
				}
			}
		}
	}

	/**
	 * episodesSet.add returns false for an id already present, so each id enters the playlist once
	 * and the first copy keeps its position. playEpisode calls this while holding the candidate
	 * list's monitor, giving the lock order candidates then this.
	 */
	public void addEpisodesToPlayList(ArrayList<DownloadItem> episodes) {
		synchronized (this) {
			for (DownloadItem episode : episodes) {
				if (episodesSet.add(episode.getId())) {
					episodesPlaylist.getItems().add(episode);
				}
			}
		}
	}

	/**
	 * An index of -1 marks no selection; switchToNextOrPreviousEpisode recomputes the index from
	 * currentEpisode before using it.
	 */
	public void clearEpisodesPlaylist() {
		synchronized (this) {
			episodesSet.clear();
			episodesPlaylist.getItems().clear();
			episodePlaylistIndex = -1;
		}
	}

	public void removeEpisodeFormPlaylist(String episodeId) {
		synchronized (this) {
			episodesPlaylist.removeItemWithId(episodeId);
			episodesSet.remove(episodeId);
		}
	}

	/**
	 * Wraps a slider cell as an item marked load-complete with empty podcast fields; its id comes
	 * from sliderIdToPodcastSliderId and so carries the slider prefix. Null in gives null out.
	 */
	public static DownloadItem sliderItemToDownloadItem(SliderMasterItem sliderItem) {
		if (sliderItem != null) {
			DownloadItem item = new DownloadItem();
			Episode episode = new Episode();
			episode.setAudioUrl(sliderItem.getCellAtnUrl());
			episode.setEpisodeTitle(sliderItem.getLine1());
			episode.setEpisodeDescription(sliderItem.getLine2());
			episode.setId(sliderIdToPodcastSliderId(sliderItem));
			episode.setLoadComplete(true);
			item.setEpisode(episode);
			item.setPodcastId("");
			item.setPodcastDescription("");
			item.setPodcastName("");
			String cellAtnImg = sliderItem.getCellAtnImg();
			String cellAtnImgMd5 = sliderItem.getCellImgMd5();
			String cellAtnImgHeigh = sliderItem.getCellAtnImgHeigh();
			String cellAtnImgWidth = sliderItem.getCellAtnImgWidth();
			// A cell without an alternate image falls back to its main image and the main image's
			// size fields.
			if (TextUtils.isEmpty(cellAtnImg)) {
				cellAtnImg = sliderItem.getCellImg();
				cellAtnImgMd5 = sliderItem.getCellImgMd5();
				cellAtnImgHeigh = sliderItem.getCellImgWidth();
				cellAtnImgWidth = sliderItem.getCellImgHeight();
			}
			item.setPodcastImgUrl(cellAtnImg);
			item.setPodcastImgMd5(cellAtnImgMd5);
			item.setPodcastImgHeight(cellAtnImgWidth);
			item.setPodcastImgWidth(cellAtnImgHeigh);
			item.setTrackName("");
			return item;
		} else {
			return null;
		}
	}

	/**
	 * Reverse of sliderItemToDownloadItem; the cell id is the item id with its six-character
	 * prefix cut off, so the item id must have come from sliderIdToPodcastSliderId, and the item
	 * needs a non-null episode.
	 */
	public static SliderMasterItem downloadsItemToSliderItem(DownloadItem item) {
		if (item != null) {
			SliderMasterItem sliderItem = new SliderMasterItem();
			Episode episode = item.getEpisode();
			sliderItem.setCellAtnUrl(episode.getAudioUrl());
			sliderItem.setLine1(episode.getEpisodeTitle());
			sliderItem.setLine2(episode.getEpisodeDescription());
			sliderItem.setSliderCellId(podcastSliderIdToSliderId(item.getId()));
			sliderItem.setCellAtnImg(item.getPodcastImgUrl());
			sliderItem.setCellAtnImgMd5(item.getPodcastImgMd5());
			sliderItem.setCellAtnImgHeigh(item.getPodcastImgHeight());
			sliderItem.setCellAtnImgWidth(item.getPodcastImgWidth());
			return sliderItem;
		} else {
			return null;
		}
	}

	public boolean isAutoStartAudio() {
		return autoStartAudio;
	}

	public void setAutoStartAudio(boolean autoStartAudio) {
		this.autoStartAudio = autoStartAudio;
	}

	public DownloadItem getCurrentEpisode() {
		return currentEpisode;
	}

	public void setCurrentEpisode(DownloadItem currentEpisode) {
		this.currentEpisode = currentEpisode;
	}

	/**
	 * Locates currentEpisode in the playlist, or starts at 0 when it is absent, and steps one
	 * place with wrap-around before posting the result to the handler. With 3 items and the
	 * current one at index 2, next gives 0 and previous gives 1; with an empty playlist the index
	 * ends at 0 or -1 and the chosen item is null.
	 */
	public void switchToNextOrPreviousEpisode(
			final RunnableWithParams<SwitchEpisodeInfo> resultRuannable,
			boolean toNext) {
		DownloadItem nextItem;
		synchronized (this) {
			if (currentEpisode != null) {
				episodePlaylistIndex = episodesPlaylist
						.getItemIndexById(currentEpisode.getId());
				if (episodePlaylistIndex < 0) {
					episodePlaylistIndex = 0;
				}
			} else {
				episodePlaylistIndex = 0;
			}
			if (toNext) {
				episodePlaylistIndex++;
				if (episodePlaylistIndex >= episodesPlaylist.size()) {
					episodePlaylistIndex = 0;
				}
			} else {
				episodePlaylistIndex--;
				if (episodePlaylistIndex < 0) {
					episodePlaylistIndex = episodesPlaylist.size() - 1;
				}
			}
			if (episodePlaylistIndex >= 0 &&
					episodePlaylistIndex < episodesPlaylist.size()) {
				nextItem = episodesPlaylist.getItems().get(episodePlaylistIndex);
			} else {
				nextItem = null;
			}
		}
		// The param is set before posting, so the runnable sees both items when the handler runs
		// it.
		resultRuannable.setParam(new SwitchEpisodeInfo(currentEpisode, nextItem));
        handlerWrapper.post(resultRuannable);
	}

	/**
	 * A finished, error-free download whose file still exists plays from its local path; anything
	 * else streams from the episode's audio URL. Context 1 also records the item as the
	 * notification player's last podcast.
	 */
	public void playDownloadItem(DownloadItem item, String prerollUrl, int context, boolean switchContext) {
		if (context == 1) {
			NotificationPlayer.saveLastPlayerType(appContext, 1);
			NotificationPlayer.saveLastPlayerPodcast(appContext, item);
		}
		if (item.isDownloadComplete() && !item.hasDownloadErrors() && item.checkFileExist()) {
			changeEpisodeUrl(item.getId(), item.getFilePath(), prerollUrl, context);
		} else {
			changeEpisodeUrl(item.getId(), item.getEpisode().getAudioUrl(), prerollUrl, context);
		}
		// Set before playEpisode so the podcast-app resume logic and the next/previous lookup see
		// the new item.
		currentEpisode = item;
		playEpisode(switchContext);
	}

	/**
	 * An unknown id falls back to the first playlist item; the item is always started in context 1
	 * with its own pre-roll URL and switchContext true.
	 */
	public void switchAndStartItemFromList(String itemId) {
		synchronized (this) {
			episodePlaylistIndex = episodesPlaylist.getItemIndexById(itemId);
			if (episodePlaylistIndex < 0) {
				episodePlaylistIndex = 0;
			}
			DownloadItem nextItem = episodesPlaylist.getItems().get(episodePlaylistIndex);
			playDownloadItem(nextItem, nextItem.getPodcastPreRollAudioUrl(), 1, true);
		}
	}

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	private void log_e(String msg) {
		LogFactory.get().e(AudioServiceController.class, msg);
	}

	private void log_e(String msg, Throwable e) {
		LogFactory.get().e(AudioServiceController.class, msg, e);
	}

	/**
	 * Unknown codes still get a label, e.g. 9 gives PodcastApp(9) and 7 gives Unknown(7).
	 */
	public static String contextToStr(int context) {
		String label = null;
		switch (context) {
			case 1:
				label = "Episode";
				break;
			case 0:
				label = "Stream";
				break;
			case 4:
				label = "News";
				break;
			case 2:
				label = "PreRoll";
				break;
			case 9:
				label = "PodcastApp";
				break;
			default:
				label = "Unknown";
		}
		return label + "(" + context + ")";
	}

	/**
	 * Re-sends the playback state to UI categories 10 and 25 after a resume; radio or podcast-app
	 * playback reports action 10, anything else, including an episode in context 1, reports action
	 * 30.
	 */
	public void updateViewAfterResume() {
		if (isPlaying() && (isRadioPlaying() || isPodcastApp())) {
			if (isBuffering()) {
				uiManager.receiveMessage(10, 50, null);
				uiManager.receiveMessage(25, 50, null);
			} else {
				uiManager.receiveMessage(10, 10, null);
				uiManager.receiveMessage(25, 10, null);
			}
		} else {
			uiManager.receiveMessage(10, 30, null);
			uiManager.receiveMessage(25, 30, null);
		}
	}

	private IntentFilter getUiIntentFilter() {
		IntentFilter iF = new IntentFilter();
		iF.addAction(ACTION_UPDATE_PLAYER_UI);
		return iF;
	}

	/**
	 * Records the time first so restart requests arriving during the rebuild fall inside
	 * MAX_RESTART_SERVICE_DELLAY and are ignored. storeCurrent has to run before dispose, which
	 * stops the audio and drops the facade that storeCurrent reads; after the helper rebuild,
	 * restoreCurrent resumes from the snapshot and the UI gets category 20, action 30.
	 */
	private void restartService() {
		lastResetServiceTime = Calendar.getInstance().getTimeInMillis();
		ObjectManagerHelper myManagerHelper = managerHelper;
		StorageDAO myStorageDAO = storageDAO;
		Context myAppContext = appContext;
		Object storedData = storeCurrent();
		dispose();
		ObjectManagerHelper.Builder.create(
			myAppContext,
			myManagerHelper,
			3
		).setStorageDAO(myStorageDAO).prepareAll();
		restoreCurrent(storedData);
		updateUi(20, 30);
	}

	/**
	 * Looks up the device's country and calls streamAlertUrl on a new background thread only for a
	 * US country code; null data, errors and timeouts are only logged. The URL field is read when
	 * that thread runs, not when the check passed.
	 */
	private void callStreamAlertUrl() {
		mirabexHttpUtils.getGeoIpInfo_telize(handlerWrapper, new DataCallback<GeoIpInfo>() {
			@Override
			public void onReady(GeoIpInfo data) {
				if (data != null) {
					if (data.getCountryCode() == null || !"US".equalsIgnoreCase(data.getCountryCode())) {
						log("Try notify StreamAlert: county code is not US, info:" + data);
					} else {
						log("Try notify StreamAlert: stream alert url:" + streamAlertUrl + ", info:" + data);
						new Thread(new Runnable() {

							@Override
							public void run() {
								log("Try notify StreamAlert: call stream alert url");
								MirabexHttpUtils.downloadString(streamAlertUrl);
							}
						}, "NotifyStreamAlert").start();
					}
				} else {
					log_e("Try notify StreamAlert: received data is null");
				}
			}

			@Override
			public void onError(Exception e) {
				log_e("Try notify StreamAlert: get geiIp Error", e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				log_e("Try notify StreamAlert: get geiIp Timeout", e);
			}
		});
	}

	/**
	 * Filters keyed by facade context; mediaServiceReceiver picks the list for a broadcast's
	 * context and tries its filters in registration order.
	 */
	private HashMap<Integer, ArrayList<MediaServiceFilter>> mediaServiceFilters = new HashMap<Integer, ArrayList<MediaServiceFilter>>();

	/**
	 * Creates the list for a context on first use; null is ignored, while the same filter can be
	 * added twice.
	 */
	public void registerMediaServiceFilter(MediaServiceFilter filter) {
		if (filter != null) {
			Integer context = filter.getFilterContext();
			ArrayList<MediaServiceFilter> filters = mediaServiceFilters.get(context);
			if (filters == null) {
				filters = new ArrayList<MediaServiceFilter>();
				mediaServiceFilters.put(context, filters);
			}
			filters.add(filter);
		}
	}

	public void unregisterMediaServiceFilter(MediaServiceFilter filter) {
		if (filter != null) {
			Integer context = filter.getFilterContext();
			ArrayList<MediaServiceFilter> filters = mediaServiceFilters.get(context);
			if (filters != null) {
				filters.remove(filter);
			}
		}
	}

	/**
	 * Listener of the running weather sequence, replaced by startWeatherAudio and by
	 * restoreCurrent.
	 */
	private WeatherAudioListener weatherAudioListener = null;

	private WeatherState weatherState = new WeatherState();

	/**
	 * Clears and re-registers one filter per playback kind, each given this controller;
	 * registration order decides which filter of a context gets the first chance at an event.
	 */
	public void initializeMediaServiceFilters() {
		mediaServiceFilters.clear();
		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		registerMediaServiceFilter(radioFilter);
		radioFilter.setNielsenHelper(nielsenHelper);
		registerMediaServiceFilter(new MediaServiceEpisodeFilter(this));
		registerMediaServiceFilter(new MediaServicePodcastAppFilter(this));
		registerMediaServiceFilter(new MediaServiceAdBeforeStreamFilter(this));
		registerMediaServiceFilter(new MediaServiceBreakingNewsFilter(this));
		registerMediaServiceFilter(new MediaServiceWeatherAudioFilter(this));
		registerMediaServiceFilter(new MediaServiceAlarmIntroFilter(this));
		registerMediaServiceFilter(new MediaServiceTrafficAudioFilter(this));
	}

	/**
	 * Native, Triton and clib playback events, buffering and restart notices, the app's own
	 * error-stop action and the video activity's start and stop actions all arrive on the one
	 * receiver below.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter iF = new IntentFilter();
		iF.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
		iF.addAction(MediaPlayerService.START_NATIVE_ACTION);
		iF.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
		iF.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
		iF.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);

		iF.addAction(MediaPlayerService.BUFFERING_TRITON_ACTION);
		iF.addAction(MediaPlayerService.START_TRITON_ACTION);
		iF.addAction(MediaPlayerService.STOP_TRITON_ACTION);
		iF.addAction(MediaPlayerService.PAUSE_TRITON_ACTION);
		iF.addAction(MediaPlayerService.RESUME_TRITON_ACTION);


		iF.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);
		iF.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
		iF.addAction(MediaPlayerService.STREAM_BUFERRING_ACTION);
		iF.addAction(MediaPlayerService.START_CLIB_ACTION);
		iF.addAction(MediaPlayerService.STOP_CLIB_ACTION);
		iF.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);
		iF.addAction("com.mirabex.tunekast3.errorNotifyStop");
		iF.addAction(MediaPlayerService.NEED_RESTART_ACTION);

		iF.addAction("com.mirabex.WSOXFM.VideoActivity.StartAction");
		iF.addAction("com.mirabex.WSOXFM.VideoActivity.StopAction");
		return iF;
	}

	private boolean mediaServiceReceiverIsRegister = false;

	/**
	 * For playback events, walks the filter list registered for the intent's context extra and
	 * stops at the first filter returning true; a context without a list drops the event.
	 * Reconnect, error-stop, restart and video actions are handled here directly, and nothing
	 * happens once dispose has nulled the facade.
	 */
	private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mediaServiceFacade != null) {
				String action = intent.getAction();
				// Both extras default to -1 when the sender left them out, and -1 selects no
				// filter list.
				int currentContext = intent.getIntExtra("context", -1);
				int stopFromState = intent.getIntExtra("stop_context", -1);
				ArrayList<MediaServiceFilter> filters = mediaServiceFilters.get(currentContext);
				if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
					if (filters != null) {
						for (MediaServiceFilter filter : filters) {
							if (filter.onBufferingNative()) {
								log("Buffering native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.BUFFERING_CLIB_ACTION
						.equals(action)) {
					if (filters != null) {
						for (MediaServiceFilter filter : filters) {
							if (filter.onBufferingClib()) {
								log("Buffering clib. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.STREAM_BUFERRING_ACTION
						.equals(action)) {
					if (filters != null) {
						int bufferingPercent = intent.getIntExtra(
								MediaPlayerService.BUFFER_PERCENT, 0);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStreamBuffering(bufferingPercent)) {
								log("Stream Buffering percent ("
										+ Integer.toString(bufferingPercent)
										+ ") :" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.BUFFERING_TRITON_ACTION
						.equals(action)) {
					if (filters != null) {
						for (MediaServiceFilter filter : filters) {
							if (filter.onBufferingTriton()) {
								log("Buffering native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.START_NATIVE_ACTION
						.equals(action)) {
					if (filters != null) {
						// Each event is passed to testingHelper.test with its own code and
						// arguments before the filters see it.
						testingHelper.test(6110, filters);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStartNative()) {
								log("Start native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.STOP_NATIVE_ACTION
						.equals(action)) {
					if (filters != null) {
						// The state at stop travels in the native_position extra, defaulting to
						// -1.
						int stateAtStop = intent.getIntExtra("native_position", -1);
						testingHelper.test(
								6111,
								filters,
								stopFromState,
								stateAtStop
						);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStopNative(stopFromState, stateAtStop)) {
								log("Stop native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.PAUSE_NATIVE_ACTION
						.equals(action)) {
					if (filters != null) {
						int position = intent.getIntExtra("native_position", -1);
						testingHelper.test(
								6112,
								filters,
								position
						);
						for (MediaServiceFilter filter : filters) {
							if (filter.onPauseNative(position)) {
								log("Pause native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.RESUME_NATIVE_ACTION
						.equals(action)) {
					if (filters != null) {
						testingHelper.test(
								6113,
								filters
						);
						for (MediaServiceFilter filter : filters) {
							if (filter.onResumeNative()) {
								log("Resume native. by:" + filter.getName());
								break;
							}
						}
					}
				}  else if (MediaPlayerService.START_TRITON_ACTION
						.equals(action)) {
					if (filters != null) {
						testingHelper.test(6110, filters);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStartTriton()) {
								log("Start native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.STOP_TRITON_ACTION
						.equals(action)) {
					if (filters != null) {
						int stateAtStop = intent.getIntExtra("native_position", -1);
						testingHelper.test(
								6111,
								filters,
								stopFromState,
								stateAtStop
						);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStopTriton(stopFromState, stateAtStop)) {
								log("Stop native. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.BUFFER_UPDATE_ACTION
						.equals(intent.getAction())) {
					if (filters != null) {
						int bufferingPercent = intent.getIntExtra(
								MediaPlayerService.BUFFER_PERCENT, 0);
						for (MediaServiceFilter filter : filters) {
							if (filter
									.onBufferingPercentNative(bufferingPercent)) {
								break;
							}
						}
					}
				} else if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
					if (filters != null) {
						testingHelper.test(6114, filters);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStartClib()) {
								log("Start clib. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
					if (filters != null) {
						testingHelper.test(6115, filters, stopFromState);
						for (MediaServiceFilter filter : filters) {
							if (filter.onStopClib(stopFromState)) {
								log("Stop clib. by:" + filter.getName());
								break;
							}
						}
					}
				} else if (MediaPlayerService.RECONNECTED_STREAM_ACTION
						.equals(action)) {
					log("Reconnect stream, context="
							+ contextToStr(currentContext));
					testingHelper.test(6116, filters, currentContext);
					updateUi(10, 60);
				} else if ("com.mirabex.tunekast3.errorNotifyStop".equals(action)) {
					log("Error - notify stop action - call stream_error broadcast, context="
							+ currentContext);
					// SHOW_ERROR_MESSAGE defaults to true, so a sender must set it false to
					// suppress the toast; the stream alert call runs in both cases.
					boolean needShowMessage = intent.getBooleanExtra(
							"SHOW_ERROR_MESSAGE",
							true);
					if (needShowMessage) {
						log("receive stream error, and show error message");
						testingHelper.test(6117, filters, currentContext);
						CustomToast.showToast(
								appContext,
								appContext.getString(
									R.string.stream_error_message
								)
						);
						updateUi(10, 100);
					} else {
						log("receive stream error, but no need to show message");
					}
					callStreamAlertUrl();
				} else if (MediaPlayerService.NEED_RESTART_ACTION.equals(action)) {
					// Wall-clock difference from the last restart, compared against
					// MAX_RESTART_SERVICE_DELLAY.
					long timeFromLastReset = Calendar.getInstance()
							.getTimeInMillis() - lastResetServiceTime;
					testingHelper.test(6118, filters,
							timeFromLastReset, currentContext);
					if (timeFromLastReset > MAX_RESTART_SERVICE_DELLAY) {
						restartService();
					} else {
						log("Need restart service, but the previous restart has been recently ("
								+ timeFromLastReset + ")");
					}
				} else if ("com.mirabex.WSOXFM.VideoActivity.StartAction".equals(action)) {
					log("video started, context="
							+ contextToStr(currentContext));
					testingHelper.test(6119, filters);
					// Radio contexts are paused and marked interrupted; a context 1 episode is
					// stopped without the flag, so the video stop does not resume it, while the
					// podcast app (9) is paused and flagged for resume.
					if (isPlaying()) {
						if (isRadio()) {
							log("stop radio");
							pauseRadio();
							streamInterrupt = true;
						} else {
							int currentContext2 = getRawAudioServiceContext();
							if (currentContext2 == 1) {
								log("stop episode");
								stopEpisode();
							} else if (currentContext2 == 9) {
								log("pause podcast app");
								streamInterrupt = true;
								pauseEpisode();
							}
						}
					}
				} else if ("com.mirabex.WSOXFM.VideoActivity.StopAction".equals(action)) {
					log("video stopped, context="
							+ contextToStr(currentContext));
					testingHelper.test(6120, filters);
					// runNextPlay resumes radio or, for podcast stations, startPodcastApp, which
					// continues the episode when the facade is still in context 9 with an episode
					// URL.
					if (isStreamInterrupt()) {
						log("resume radio or podcast app after video");
						runNextPlay();
					}
				}
			}
		}
	};

	/**
	 * Sends UI updates as a local broadcast rather than calling uiManager directly;
	 * audioServiceReceiver, registered in initialize, turns them back into
	 * uiManager.receiveMessage. extra is merged into the intent's extras.
	 */
	public void updateUi(final int mainCategory, final int secondaryCategory, Bundle extra) {
		Intent intent = new Intent(ACTION_UPDATE_PLAYER_UI);
		intent.putExtra(EXTRA_CATEGORY, mainCategory);
		intent.putExtra(EXTRA_ACTION, secondaryCategory);
		if (extra != null) {
			intent.putExtras(extra);
		}
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	public void updateUi(int mainCategory, int secondaryCategory) {
		updateUi(mainCategory, secondaryCategory, null);
	}

	/**
	 * Receives the ACTION_UPDATE_PLAYER_UI broadcasts sent by updateUi, and any others with that
	 * action, and forwards category, action and extras to uiManager.
	 */
	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int category = intent.getIntExtra(EXTRA_CATEGORY, -1);
			int action = intent.getIntExtra(EXTRA_ACTION, -1);
			uiManager.receiveMessage(category, action, intent.getExtras());
		}
	};

	/**
	 * These four checks define the facade state codes used in this class, 0 stopped, 1 playing, 2
	 * buffering and 3 paused, and each returns false once the facade is gone.
	 */
	public boolean isPlaying() {
		return mediaServiceFacade != null
				&& mediaServiceFacade.getState() == 1;
	}

	public boolean isBuffering() {
		return mediaServiceFacade != null
				&& mediaServiceFacade.getState() == 2;
	}

	public boolean isPaused() {
		return mediaServiceFacade != null
				&& mediaServiceFacade.getState() == 3;
	}

	public boolean isStopped() {
		return mediaServiceFacade != null
				&& mediaServiceFacade.getState() == 0;
	}

	public boolean isPlayingOrBuffering() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			int state = mediaServiceFacade.getState();
			if (state == 1 || state == 2) {
				result = true;
			}
		}
		return result;
	}

	public boolean isPausedOrStopped() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			int state = mediaServiceFacade.getState();
			if (state == 3 || state == 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True for pre-roll (2), breaking news (4) or weather (6) audio that is playing or buffering.
	 */
	public boolean isPlayingNotRadio() {
		boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
		boolean breakingNews = mediaServiceFacade.getContext() == 4;
		boolean weather = mediaServiceFacade.getContext() == 6;
		return mediaServiceFacade != null
				&& (isPlaying() || isBuffering())
				&& (adBeforeStream || breakingNews || weather);
	}

	public boolean getRawIsMediaServiceAvalable() {
		return mediaServiceFacade != null;
	}

	/**
	 * Returns 0 without a facade, the same value as the stopped state.
	 */
	public int getRawAudioServiceState() {
		if (mediaServiceFacade != null) {
			return mediaServiceFacade.getState();
		}
		return 0;
	}

	public boolean isEpisodeOrPodcastApp() {
		return mediaServiceFacade != null
				&& (mediaServiceFacade.getContext() == 1
				|| mediaServiceFacade.getContext() == 9);
	}

	public boolean isEpisode() {
		if (mediaServiceFacade != null) {
			return MediaPlayerService.isEpisodeContext(mediaServiceFacade.getContext());
		} else {
			return false;
		}
	}

	public boolean isPodcastApp() {
		if (mediaServiceFacade != null) {
			return MediaPlayerService.isPodcastAppContext(mediaServiceFacade.getContext());
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 without a facade, the same value as the stream context.
	 */
	public int getRawAudioServiceContext() {
		if (mediaServiceFacade != null) {
			return mediaServiceFacade.getContext();
		}
		return 0;
	}

	// ///////////////////////////////////////////////////////////
	// ManagedObject interface
	// ///////////////////////////////////////////////////////////
	@Override
	public int getName() {
		return 0;
	}

	/**
	 * Only the inverse of isClosed, so it is true before the first initialize as well as after it.
	 */
	@Override
	public boolean isInitialized() {
		return !isClosed;
	}

	/**
	 * Only stores the initializer and logs its size; the cast fails for anything that is not a
	 * ControllerInitializer, and a null leaves audioParams null, which initialize then needs to be
	 * non-null.
	 */
	@Override
	public void configure(Context context, Object initializer) {
		this.audioParams = (ControllerInitializer)initializer;
		if (audioParams == null) {
			log("configure: audioParams == null");
		} else {
			if (audioParams.stationType == 0) {
				// from radio
				if (audioParams.getStreamUrlList() == null) {
					log("configure: audioParams.getStreamUrlList() == null");
				} else {
					log("configure: audioParams.getStreamUrlList().size() = "
							+ audioParams.getStreamUrlList().size());
				}
			} else {
				if (audioParams.sliderMaster == null) {
					log("configure: Slider master == null");
				} else {
					log("configure: Slider master size: " + audioParams.sliderMaster.getSliderMasterItems().size());
				}
			}
		}
	}

	/**
	 * Unpacks audioParams into the private initialize, using the application context;
	 * secondaryCategory is not read.
	 */
	@Override
	public void initialize(Context context, int secondaryCategory) {
		initialize(audioParams.getStationType(),
				context.getApplicationContext(), audioParams.getStreamUrlList(),
				audioParams.getSliderMaster(),
				audioParams.getPrerollAudioUrl(),
				audioParams.getBreakingNewsUrl(),
				audioParams.getStreamAlertUrl(),
				audioParams.isAutoStartAudio());
	}

	/**
	 * Filters and the handler wrapper are created before the facade is initialized and the
	 * receivers registered, since broadcasts and facade callbacks use both. Breaking-news and
	 * pre-roll states are reset to 0 so the next runNextPlay considers both again, and the
	 * podcast-app resume point is reloaded from preferences.
	 */
	private void initialize(int stationType, Context appContext, List<String> streamUrls, SliderMaster sliderMaster, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl, boolean autoStartAudio) {
		this.stationType = stationType;
		this.autoStartAudio = autoStartAudio;
		this.appContext = appContext;
		initializeMediaServiceFilters();
		isClosed = false;
        this.handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
		streamUrlList.clear();
		if (streamUrls != null) {
			log("initialize: streamUrlList.size() = " + streamUrls.size());
			streamUrlList.addAll(streamUrls);
		} else {
			log("initialize: streamUrlList == null");
		}
		this.sliderMaster = sliderMaster;
		this.prerollAudioUrl = prerollAudioUrl;
		this.breakingNewsUrl = breakingNewsUrl;
		this.streamAlertUrl = streamAlertUrl;
		breakingNews = null;
		preRollAudioData = null;
		podcastAppNeedRestore = true;
		// A missing or non-true property gives false; only with true are the Triton keys copied
		// from audioParams.
		useTriton = Boolean.parseBoolean(config.getProperty("useTriton"));
		if(useTriton) {
			passTritonStreamUrlKey = audioParams.passTritonUrl;
			tritonMountKey = audioParams.tritonMountKey;
			tritonBroadcasterKey = audioParams.tritonBroadcastKey;
			tritonStrtionNameKey = audioParams.tritonStationNameKey;

		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		lastPodcastAppEpisodeId = pref.getString(SHARED_PODCAST_APP_LAST_ID, null);
		lastPodcastAppPosition = pref.getInt(SHARED_PODCAST_APP_LAST_POSITION, 0);
		stateController.setAppContext(appContext);
		stateController.load();
		stateController.setBreakingNewsState(0);
		stateController.setPreRollAudioState(0);
		stateController.setBreakingNewsPlayed(false);
		stateController.setAudioAdPlayed(false);
		// In case system time is changed
		if (SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime()) {
			// elapsedRealtime counts from boot, so a stored request time larger than it belongs to
			// an earlier boot; resetting it to 0 keeps the elapsed difference non-negative.
			stateController.setLastRequestBreakingNewsTime(0);
		}
		if (SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollVideoTime()) {
			stateController.setLastRequestPreRollAudioTime(0);
		}
		// dispose nulls the facade, so initializing again after a restart fetches an instance from
		// the RoboGuice injector.
		if (mediaServiceFacade == null) {
			mediaServiceFacade = RoboGuice.getInjector(appContext).getInstance(
					MediaServiceFacade.class);
		}
		mediaServiceFacade.initialize(appContext,
                handlerWrapper);
		// Once the service is ready, its start context becomes stream (0) for radio stations and
		// podcast app (9) for station type 3; other types leave it unchanged.
		mediaServiceFacade.isServiceReadyAsync(new Runnable() {
			public void run() {
				if (AudioServiceController.this.stationType == 0) {
					mediaServiceFacade.setServiceStartContext(0);
				} else if (AudioServiceController.this.stationType == 3) {
					mediaServiceFacade.setServiceStartContext(9);
				}
			}
		}, handlerWrapper);
		// audioManager is static, so playClickSound and the volume methods use whatever the latest
		// initialize stored.
		audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(mediaServiceReceiver, getIntentFilter());
		LocalBroadcastManager.getInstance(appContext).registerReceiver(audioServiceReceiver, getUiIntentFilter());
		// Lets dispose unregister both receivers exactly once.
		mediaServiceReceiverIsRegister = true;
		// createPodcastListFromSlider reads sliderMaster directly, so station type 3 needs an
		// initializer that carries a slider.
		if (stationType == 3) {
			// podcasts
			createPodcastListFromSlider(null);
		}
		nielsenHelper.initializeSdk(appContext, new NielsenHelper.NielsenEventListener() {
			@Override
			public void onEvent(long timestampMs, int code, String message) {
				LogFactory.get().i(NielsenHelper.class, "Nielsen (" + code + ") " + message);
			}
		});
		// Copies the alarm sound files off the calling thread so initialize returns without
		// waiting for disk writes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkAndCopyAudioFilesFromAssets();
			}
		}).start();

		log("Initialize");
	}

	/**
	 * Stops timers and audio while the facade and handler still exist, then tears both down;
	 * receivers are unregistered only if initialize registered them. Afterwards isClosed is true
	 * and the facade null, so the query methods return their no-facade defaults until the next
	 * initialize.
	 */
	@Override
	public void dispose() {
		stopStorePodacstAppPositionTimer();
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stopAnyAudio();
		if (handlerWrapper != null) {
			handlerWrapper.dispoce();
		}
		if (nielsenHelper != null) {
			nielsenHelper.stop(appContext);
		}
		if (mediaServiceFacade != null) {
			mediaServiceFacade.onDestroy();
			mediaServiceFacade = null;
		}
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.stop();
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
		isClosed = true;
		isMediaPlayerPrepeared = false;
		if (stateController != null) {
			stateController.clearOnResume();
		}
		if (mediaServiceReceiverIsRegister) {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
					mediaServiceReceiver);
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
					audioServiceReceiver);
			mediaServiceReceiverIsRegister = false;
		}
		if (streamUrlList != null) {
			streamUrlList.clear();
		}
		// Both episode infos are blanked together with their pre-roll state, so nothing from
		// before the dispose is resumed by playEpisode.
		if (episodeInfo != null) {
			episodeInfo.changeEpisode(null);
			episodeInfo.changePrerollStateAndUrl(null);
		}
		if (previousEpisodeInfo != null) {
			previousEpisodeInfo.changeEpisode(null);
			previousEpisodeInfo.changePrerollStateAndUrl(null);
		}
		prerollAudioUrl = null;
		breakingNewsUrl = null;
		preRollAudioData = null;
		streamInterrupt = false;
		isMediaPlayerPrepeared = false;
		isMediaPlayerStoping = false;
		isMediaPLayerLoop = false;
	}

	/**
	 * Copies the current info into previousEpisodeInfo before overwriting it, then resets the
	 * pre-roll request for the new URL so the next playEpisode runs the full pre-roll sequence.
	 * stopEpisode passes empty strings here to blank the episode.
	 */
	public void changeEpisodeUrl(String episodeId, String url, String prerollUrl, int context) {
		previousEpisodeInfo.copy(episodeInfo);
		episodeInfo.changeEpisode(url);
		episodeInfo.playContext = context;
		episodeInfo.changePrerollStateAndUrl(prerollUrl);
		episodeInfo.setEpisodeId(episodeId);
	}

	// ///////////////////////////////////////////////////////////
	// pre roll audio
	// ///////////////////////////////////////////////////////////
	private synchronized int getCurrentRequestId() {
		return currentRequestId;
	}

	/**
	 * Each new pre-roll or breaking-news request takes a fresh id, so callbacks of any earlier
	 * request see a mismatch and do nothing.
	 */
	private synchronized int setNextCurrentRequestId() {
		currentRequestId = getNextRequestId();
		return currentRequestId;
	}

	/**
	 * Issued ids start at 1, so -1 matches no outstanding request and cancels whatever is pending.
	 */
	private synchronized void resetCurrentRequestId() {
		currentRequestId = -1;
	}

	private synchronized int getNextRequestId() {
		return ++nextRequestId;
	}

	/**
	 * Returns the URL at the rotating index and advances it modulo the list size; an empty list
	 * returns an empty string and leaves the index alone. With 3 URLs and index 2 it returns the
	 * third URL and the index becomes 0; taking the modulo on read also keeps a stale index in
	 * range, e.g. index 2 on a two-URL list reads index 0.
	 */
	private synchronized String getNextTrackingUrl(List<String> urls) {
		String res = "";
		if (urls.size() > 0) {
			res = urls.get(Math.abs(currentTrackingUrl) % urls.size());
			currentTrackingUrl = Math.abs(currentTrackingUrl + 1) % urls.size();
		}
		return res;
	}

	/**
	 * Fetches the stream pre-roll ad and reports back by setting the pre-roll state, 2 received, 3
	 * failed or 6 when there is no URL, and calling runNextPlay on the handler, where checkPreRoll
	 * acts on it. Callbacks whose id no longer matches currentRequestId are dropped, so pauseRadio
	 * or a newer request silences this one.
	 */
	private void requestPreRollAudio() {
		log("requestPreRollAudio.");
		if (!TextUtils.isEmpty(prerollAudioUrl)) {
			log("request breaking news url=" + prerollAudioUrl);
			updateUi(10, 50);
			updateUi(25, 50);
			// Callbacks synchronize on the same object, so one arriving early on another thread
			// waits until the id and request are set up.
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				log("Requesting pre roll");
				// The field itself is replaced by testingHelper.prepareTestData's result, so later
				// requests use the returned URL too.
				prerollAudioUrl = testingHelper.prepareTestData(
						6140,
						prerollAudioUrl,
						AudioServiceController.this
				);
				mirabexHttpUtils.getPrerollAudio(prerollAudioUrl, handlerWrapper, new DataCallback<PrerollAudio>() {

					@Override
					public void onReady(PrerollAudio data) {
						log("Requesting pre-roll - onReady");
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								if (data != null) {
									log("received pre roll audio: " + preRollAudioData);
                                    preRollAudioData = data;
									// The ad's interval is multiplied by 1000L before being
									// stored, e.g. 300 becomes 300000.
									stateController.setUpdateIntervalForPreRollAudio(preRollAudioData.getAudioInterval() * 1000L);
                                    handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											stateController.setPreRollAudioState(2);
											log("Requesting pre-roll - ready - call play");
											runNextPlay();
										}
									});
								} else {
									log("Pre roll audio: receive null");
                                    handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											stateController.setPreRollAudioState(3);
											runNextPlay();
										}
									});
								}
							} else {
								log("requestId != getCurrentRequestId(). requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
							}
						}
					}

					@Override
					public void onError(Exception e) {
						log("Requesting pre-roll - onError");
						synchronized (AudioServiceController.this) {
							log_e("Preroll audio url error" + e);
							if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										runNextPlay();
									}
								});
							} else {
								log_e("Preroll audio url error and requests not equals! requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
							}
						}
					}

					@Override
					public void onTimeout(SocketTimeoutException e) {
						log("Requesting pre-roll - onTimeout");
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								log_e("Preroll audio url timout" + e);
                                handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										runNextPlay();
									}
								});
							}
						}
					}

				});
			}
		} else {
            // Without a URL the ad step is marked finished (6) on the handler, so the next
            // runNextPlay moves past it.
            handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					log("Requesting pre-roll - url is empty, call play");
					stateController.setPreRollAudioState(6);
					runNextPlay();
				}
			});
		}
	}

	/**
	 * Plays the received ad through playNative in context 2 and fires one tracking URL; radio
	 * stations call prepareStream with the stream URLs first. Without a facade, ad data or ad URL
	 * the step is marked finished (6) and playRadio continues the sequence.
	 */
	private void playStreamPreRollAudio() {
		log("Play pre roll");
		if (mediaServiceFacade != null && preRollAudioData != null) {
			if (StringUtils.isNotEmpty(preRollAudioData.getAudioUrl())) {
				log("play pre roll url: " + preRollAudioData.getAudioUrl());
				stateController.setPreRollAudioState(4);
				if (stationType == 0) {
					mediaServiceFacade.prepareStream(streamUrlList);
				}
				mediaServiceFacade.playNative(
						defaultPlayContext,
						preRollAudioData.getAudioUrl(),
						0,
						2,
						true
				);
                // Each ad play takes the next tracking URL in rotation rather than calling all of
                // them.
                callPrerollTrackUrl(getNextTrackingUrl(preRollAudioData.getAudioTrackingUrls()));
			} else {
				log("play pre roll url is null - finish");
				stateController.setPreRollAudioState(6);
				playRadio();
			}
		} else {
			log("Play pre roll: no pre roll data or service is null - call finish pre roll");
			stateController.setPreRollAudioState(6);
			playRadio();
		}
	}

	public void resetStartSequence() {
		log("resetStartSequence");
		stateController.clearOnResume();
	}

	/**
	 * A negative time means no request time is recorded. success returns the state to 0, where
	 * checkPreRoll asks stateController whether a new ad is due; failure sets 6, which
	 * checkPreRoll passes over.
	 */
	public void onPreRollAudioFinished(long lastRequestPreRollAudioTime, boolean willPlayRadio, boolean runNextPlay, boolean success) {
		log("onPreRollAudioFinished, will call next: " + willPlayRadio + ", will runNext: " + runNextPlay);
		if (lastRequestPreRollAudioTime >= 0) {
			log("onPreRollAudioFinished: save time (" + lastRequestPreRollAudioTime + ")");
			stateController.setLastRequestPreRollAudioTime(lastRequestPreRollAudioTime);
		} else {
			log("onPreRollAudioFinished: don`t save time >= 0 = " + lastRequestPreRollAudioTime);
		}
		if (success) {
			stateController.setPreRollAudioState(0);
		} else {
			stateController.setPreRollAudioState(6);
		}
		if (willPlayRadio) {
			playRadio();
		}
		if (runNextPlay) {
			runNextPlay();
		}
	}

	// //////////////////////////////////////////////////////////
	// Breaking news
	// //////////////////////////////////////////////////////////
	public void onBreakingNewsFinishPlaying(long lastReqestBreakingNewsTime, boolean willPlayRadio, boolean runNextPlay) {
		breakingNews = null;
		log("onBreakingNewsFinishPlaying, will call next: " + willPlayRadio + ", will runNext: " + runNextPlay);
		if (lastReqestBreakingNewsTime >= 0) {
			log("onBreakingNewsFinishPlaying: save time (" + lastReqestBreakingNewsTime + ")");
			stateController.setLastRequestBreakingNewsTime(lastReqestBreakingNewsTime);
		} else {
			log("onBreakingNewsFinishPlaying: don`t save time >= 0 = " + lastReqestBreakingNewsTime);
		}
		Intent breakingNewsFinishIntent = new Intent(
				MediaPlayerService.METADATA_RECEIVED);
		breakingNewsFinishIntent.putExtra(
				"CurrentMasterIntentType",
				CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(
				breakingNewsFinishIntent);
		stateController.setBreakingNewsState(6);
		if (willPlayRadio) {
			playRadio();
		}
		if (runNextPlay) {
			runNextPlay();
		}
	}

	/**
	 * Sends a GET to the tracking URL on a new thread with a 20 s connect and 30 s socket timeout,
	 * following redirects through LaxRedirectStrategy; the response body is not read, and only a
	 * non-200 status or an exception is logged. An empty URL returns at once.
	 */
	private void callPrerollTrackUrl(final String trackUrl) {
		if (!StringUtils.isNotEmpty(trackUrl)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (connectionManager == null) {
						connectionManager = new BasicHttpClientConnectionManager();
					}

					CloseableHttpClient httpClient = HttpClientBuilder
						.create()
						.setConnectionManager(connectionManager)
						.setDefaultRequestConfig(
							RequestConfig
								.custom()
								.setSocketTimeout(30000)
								.setConnectTimeout(20000)
								.setRedirectsEnabled(true)
								.build()
						)
						.setRedirectStrategy(new LaxRedirectStrategy())
						.build();
					HttpGet httpGet = new HttpGet(trackUrl);

					CloseableHttpResponse httpResponse = httpClient
							.execute(httpGet);

					if (httpResponse.getStatusLine() == null
							|| httpResponse.getStatusLine().getStatusCode() != 200) {
						log_e("callPrerollTrackUrl status != 200");
					}
					httpClient.close();
					// The manager is dropped with its client, so each tracking call starts from a
					// fresh connection manager.
					connectionManager = null;
				} catch (Exception e) {
					log_e("callPrerollTrackUrl  error", e);
				}
			}
		}).start();
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	/**
	 * Captures what is playing so it can be resumed after a restart, a weather sequence or traffic
	 * audio: stream, pre-roll and news all become isStream, episodes and the podcast app keep
	 * their URL, pre-roll URL and id, and weather keeps its state and listener. It reads the
	 * facade directly, so it needs an initialized controller.
	 */
	public Object storeCurrent() {
		final int currentMediaContext = mediaServiceFacade.getContext();
		final int currentMediaState = mediaServiceFacade.getState();
		log("StoreCurrent, context :" + currentMediaContext + ", state:"
				+ currentMediaState);
		StoreData data = new StoreData();
		data.isPlaying = currentMediaState == 2 || currentMediaState == 1;
		data.currentPlayingItemId = -1;
		data.weatherState = new WeatherState();
		data.podcastUrl = null;
		data.episodePrerollUrl = null;
		data.podcastId = null;
		switch (currentMediaContext) {
			case 2:
			case 0:
				data.isStream = true;
				break;
			case 1:
				data.isPodcast = true;
				data.podcastUrl = episodeInfo.getEpisodeUrl();
				data.episodePrerollUrl = episodeInfo.getPrerollUrl();
				data.podcastId = episodeInfo.getEpisodeId();
				break;
			case 6:
				data.isWeather = true;
				data.weatherState = weatherState;
				data.weatherAudioListener = weatherAudioListener;
				break;
			case 4:
				data.isStream = true;
				break;
			case 9:
				data.isPodcastApp = true;
				data.podcastUrl = episodeInfo.getEpisodeUrl();
				data.episodePrerollUrl = episodeInfo.getPrerollUrl();
				data.podcastId = episodeInfo.getEpisodeId();
				break;
			default:
				break;
		}
		return data;
	}

	/**
	 * A playing episode or podcast app gets its URL and id back with the pre-roll reset, so
	 * playEpisode requests the ad again; a playing stream restarts through playRadio and weather
	 * continues from the saved state. For stopped audio only a context 1 episode's URL or the
	 * weather state is put back, without starting playback; anything that is not a StoreData is
	 * ignored.
	 */
	public void restoreCurrent(Object restoreData) {
		if (restoreData == null || !(restoreData instanceof StoreData)) {
			log("Restore Current: restore data is null.");
			return;
		}
		StoreData data = (StoreData) restoreData;
		log("RestoreCurrent, state:" + data.serviceState + ", context:"
				+ data.serviceContext);
		if (data.isPlaying) {
			if (data.isPodcast) {
				log("Restore Current: start Podcast (url=" + data.podcastUrl + ").");
				episodeInfo.episodeUrl = data.podcastUrl;
				episodeInfo.prerollAudio = null;
				episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
				episodeInfo.playContext = 1;
				episodeInfo.prerollUrl = data.episodePrerollUrl;
				episodeInfo.episodeId = data.podcastId;
				// restart false keeps the saved history position instead of starting from zero.
				playEpisode(false);
			} else if (data.isPodcastApp) {
				log("Restore Current: start PodcastApp (url=" + data.podcastUrl + ").");
				episodeInfo.episodeUrl = data.podcastUrl;
				episodeInfo.playContext = 9;
				episodeInfo.prerollAudio = null;
				episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
				episodeInfo.prerollUrl = data.episodePrerollUrl;
				episodeInfo.episodeId = data.podcastId;
				playEpisode(false);
			} else if (data.isStream) {
				log("Restore Current: start Radio.");
				playRadio();
			} else if (data.isWeather) {
				log("Restore Current: start Weather audio.");
				weatherAudioListener = data.weatherAudioListener;
				weatherState = data.weatherState;
				playNextWeatherAudio();
			} else {
				log("Restore Current: can`t restore, unknown play state, state:"
						+ data.serviceState + ", context:" + data.serviceContext);
			}
		} else {
			log("Restore Current: audio was stopped.");
			if (data.isPodcast) {
				log("Restore Current: start Podcast (url=" + data.podcastUrl + ").");
				episodeInfo.episodeUrl = data.podcastUrl;
				episodeInfo.prerollAudio = null;
				episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
				episodeInfo.prerollUrl = data.episodePrerollUrl;
				episodeInfo.episodeId = data.podcastId;
			} else if (data.isWeather) {
				log("Restore Current: start Weather audio.");
				weatherAudioListener = data.weatherAudioListener;
				weatherState = data.weatherState;
				weatherState.next(0);
			} else {
				log("Restore Current: can`t restore, unknown play state, state:"
						+ data.serviceState + ", context:" + data.serviceContext);
			}
		}

	}

	/**
	 * Failures reach the listener's location, weather or service callbacks. On success the state
	 * is reset with the new weather and pre-roll and stepped once; a sequence already finished is
	 * reported as a service error, otherwise current playback is snapshotted into the listener
	 * before the first weather clip plays.
	 */
	public void startWeatherAudio(String searchQuery, WeatherAudioListener listener) {
		weatherAudioListener = listener;
		weatherHelper.requestWeatherAudio(appContext,
				searchQuery,
				handlerWrapper,
				new RunnableWithParams<Integer>() {
					@Override
					public void run() {
						weatherAudioListener.onFailReceiveLocation(getParam());
					}

				}, new Runnable() {
					@Override
					public void run() {
						weatherAudioListener.onFailReceiveWeather();
					}
				}, new RunnableWithParams<String>() {
					@Override
					public void run() {
						weatherAudioListener.onErrorFromService(getParam());
					}

				}, new RunnableWithParams<WeatherHelper.WeatherDataHolder>() {
					@Override
					public void run() {
						weatherState.reset();
						weatherState.setWeather(getParam().weather);
						weatherState.prerollAudio = getParam().prerollAudio;
						weatherState.next(0);
						if (weatherState.finished) {
							weatherAudioListener.onErrorFromService("Fail to start weather sequence");
						} else {
							// The snapshot is taken before weather audio replaces the current
							// playback, so the listener can restore it afterwards.
							Object storeAudioData = storeCurrent();
							weatherAudioListener.setStoredAudioServiceState(storeAudioData);
							playNextWeatherAudio();
						}
					}

				}
		);
	}

	private AlarmIntroHelper.AlarmIntroListener alarmIntroListener = null;

	/**
	 * Plays the alarm intro in context 7, which isAlarmIntoPlay checks; with no URL the listener's
	 * onError runs at once through continueAlarmIntro(true).
	 */
	public void playPlarmIntro(AlarmIntroHelper.AlarmIntroListener listener) {
		String alarmIntroUrl = alarmIntroHelper.getAlarmIntroUrl(appContext);
		alarmIntroListener = listener;
		if (!TextUtils.isEmpty(alarmIntroUrl)) {
			if (stationType == 0) {
				mediaServiceFacade.prepareStream(streamUrlList);
			}
			mediaServiceFacade.playNative(
					"",
					alarmIntroUrl,
					0,
					7,
					false
			);
		} else {
			continueAlarmIntro(true);
		}
	}

	/**
	 * Advances the weather state until it yields a non-empty URL and plays that in context 6,
	 * stepping over empty entries; if the state finishes or will not advance before any audio
	 * starts, the listener is told playback stopped.
	 */
	public void playNextWeatherAudio() {
		boolean hasAudio = false;
		boolean next = true;
		do {
			next = weatherState.next(1);
			if (!weatherState.finished && next) {
				String playUrl = weatherState.currentUrl();
				if (!TextUtils.isEmpty(playUrl)) {
					mediaServiceFacade.playNative(
							"",
							playUrl,
							0,
							6,
							false
					);
					hasAudio = true;
				} else {
					next = weatherState.next(4);
				}
			}
		} while (!hasAudio && next && !weatherState.finished);
		if (!hasAudio) {
			weatherAudioListener.onAudioStopped();
		}
	}

	/**
	 * Reports the intro's end to the listener given to playPlarmIntro; with none set it only logs.
	 */
	public void continueAlarmIntro(boolean hasError) {
		if (alarmIntroListener != null) {
			if (hasError) {
				alarmIntroListener.onError();
			} else {
				alarmIntroListener.onComplete();
			}
		} else {
			log_e("Alarm intro : onAlarmIntroFinished is null");
		}
	}

	public void stopWeatherAudio() {
		if (isWeatherAudioPlay()) {
			weatherHelper.incrementRequestCounter();
			mediaServiceFacade.stopNative(0, false);
		}
	}

	public void stopAlarmIntro() {
		if (isAlarmIntoPlay()) {
			mediaServiceFacade.stopNative(0, false);
		}
	}

	/**
	 * Defers runNextPlay to the handler and skips it while uiManager is in TV mode; filters and
	 * callbacks call this to continue the start sequence.
	 */
	public void playRadio() {
        handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				if (!uiManager.isTvMode()) {
					runNextPlay();
				}
			}
		});
	}

	public void callEpisodePlay() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				playEpisode(false);
			}
		});
	}

	/**
	 * Returns true while news holds up the stream start: a request just started, one is in flight,
	 * or an item is playing or about to play. Finished (6) and not-yet-due cases return false, and
	 * a failed fetch (3) is turned into finished so later calls pass too.
	 */
	private boolean checkOrStartBreakingNews() {
		int newsState = stateController.getBreakingNewsState();
		boolean result = false;
		switch (newsState) {
			case 6:
				log("Action: finish with news");
				break;
			case 0:
				log("Action: not requested news");
				setBreakingNewsPlaying(false);
				if (stateController.isItTimeToBreakingNews()) {
					log("Action: request news times: ( "
							+ (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime())
							+ " ), delay = "
							+ stateController.getRequestIntervalForBreakingNews());
					stateController.setBreakingNewsState(1);
					loadnAndStartBreakingNews();
					result = true;
				} else {
					log("Action: need`t request news - time not ends. Need wait( "
							+ (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime())
							+ " ), delay = "
							+ stateController.getRequestIntervalForBreakingNews());
				}
				break;
			case 4:
				log("Action: news playing");
				result = true;
				break;
			case 1:
				log("Action: news in process");
				result = true;
				break;
			case 2:
				log("Action: news received - play news");
				playBreakingNews();
				result = true;
				break;
			case 3:
				log("Action: fail to receive news");
				stateController.setBreakingNewsState(6);
				break;
		}
		log("NextPlay: Breaking news - ok");
		return result;
	}

	/**
	 * Returns true while the stream pre-roll holds up the stream; unlike news, an in-flight
	 * request (1) returns false, so runNextPlay may start the stream before the ad response
	 * arrives.
	 */
	private boolean checkPreRoll() {
		log("NextPlay: Pre roll audio");
		int preRollState = stateController.getPreRollAudioState();
		boolean result = false;
		switch (preRollState) {
			case 6:
				log("Action: audio ad - finished");
				break;
			case 0:
				log("Action: audio ad - not requested");
				if (stateController.isItTimeToPreRollVIdeo()) {
					log("Action: audio ad - request times( "
							+ (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollVideoTime())
							+ " ), delay = "
							+ stateController.getRequestIntervalForPreRollAudio());
					stateController.setPreRollAudioState(1);
					requestPreRollAudio();
					result = true;
				} else {
					log("Action: need`t ad audio - time not ends. Need wait( "
							+ (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollVideoTime())
							+ " ), delay = "
							+ stateController.getRequestIntervalForPreRollAudio());
				}
				break;
			case 4:
				log("Action: audio ad is playing");
				result = true;
				break;
			case 1:
				log("Action: audio ad - in process");
				break;
			case 2:
				log("Action: audio ad - received - play");
				result = true;
				playStreamPreRollAudio();
				break;
			case 3:
				log("Action: audio ad - fail to receive");
				stateController.setPreRollAudioState(6);
				break;
		}
		return result;
	}

	/**
	 * Waits until the facade is ready, then starts the stream with a copy of the URL list taken at
	 * that moment. An empty list is accepted only with Triton enabled and passTritonStreamUrlKey
	 * 0; otherwise the UI gets action 30, playback is stopped and the error-stop broadcast is
	 * sent, which the receiver above answers with the error toast.
	 */
	private void startLive() {
		if (streamUrlList == null) {
			log("runNextPlay: streamUrlList == null");
		} else {
			log("runNextPlay: streamUrlList.size() = " + streamUrlList.size());
		}
		boolean useTriton= Boolean.parseBoolean(config.getProperty("useTriton"));
		if ((streamUrlList != null && (!streamUrlList.isEmpty())) || (passTritonStreamUrlKey == 0 && useTriton)) {
			if (mediaServiceFacade != null) {
				log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
				mediaServiceFacade.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						if (mediaServiceFacade != null) {
							log("NextPlay: START PLAY STREAM");
							// Copied so later changes to streamUrlList do not reach the list
							// handed to the facade.
							ArrayList<String> urls = new ArrayList<String>(
									streamUrlList.size());
							urls.addAll(streamUrlList);
							mediaServiceFacade.play(urls,
									0,
									true,
									AudioServiceController.this.useTriton,
									tritonMountKey,
									tritonBroadcasterKey,
									tritonStrtionNameKey,
									passTritonStreamUrlKey
							);
							NotificationPlayer.saveLastPlayerType(
									appContext,
									0
							);
						} else {
							log("NextPlay: can`t start stream - facade == null");
						}
					}
				}, handlerWrapper);
			}
		} else {
			log("Radio url is mepty!");
			updateUi(10, 30);
			mediaServiceFacade.stopNative(false);
			mediaServiceFacade.stop(false);
			nielsenHelper.stop(appContext);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
		}
	}

	/**
	 * Rebuilds the candidates from the slider on each call; after a stop or a fresh initialize it
	 * prefers the last saved episode id.
	 */
	public DownloadItem podcastPlayerGetFirstItemToPlay() {
		DownloadItem firstEpiosdeToPlay = null;
		if (podcastAppNeedRestore) {
			firstEpiosdeToPlay = createPodcastListFromSlider(lastPodcastAppEpisodeId);
		} else {
			firstEpiosdeToPlay = createPodcastListFromSlider(null);
		}
		return firstEpiosdeToPlay;
	}

	/**
	 * With a non-empty slider, waits for the facade and either continues the interrupted
	 * podcast-app episode, when the context is still 9 with an episode URL, or stops any episode
	 * and starts the chosen first item in context 9 without a pre-roll URL.
	 */
	private void startPodcastApp() {
		if (sliderMaster == null) {
			log("runNextPlay: sliderMaster == null");
		} else {
			log("runNextPlay: sliderMaster.size() = " + sliderMaster.getSliderMasterItems().size());
		}
		if (sliderMaster != null && sliderMaster.getSliderMasterItems().size() > 0) {
			if (mediaServiceFacade != null) {
				log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
				mediaServiceFacade.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						// restore from interrupt
						if (getRawAudioServiceContext() == 9
								&& !TextUtils.isEmpty(episodeInfo.getEpisodeUrl())) {
							NotificationPlayer.saveLastPlayerType(
									appContext,
									9
							);
							NotificationPlayer.saveLastPlayerPodcast(
									appContext,
									currentEpisode
							);
							// continue from interrupt position
							playEpisode(false);
						} else {
							stopEpisode();
							// start from zero
							DownloadItem firstEpiosdeToPlay = podcastPlayerGetFirstItemToPlay();
							NotificationPlayer.saveLastPlayerType(
									appContext,
									9
							);
							NotificationPlayer.saveLastPlayerPodcast(
									appContext,
									firstEpiosdeToPlay
							);
							playDownloadItem(
									firstEpiosdeToPlay,
									null,
									9,
									false
							);
						}
					}
				}, handlerWrapper);
			}
		} else {
			log("Podcasts url is mepty!");
			updateUi(10, 30);
			mediaServiceFacade.stopNative(false);
			mediaServiceFacade.stop(false);
			nielsenHelper.stop(appContext);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
		}
	}

	/**
	 * Single entry point of the start sequence, re-entered by each async step: breaking news
	 * first, then the stream pre-roll, then radio or podcasts, each gate returning early while its
	 * step is pending. The final start runs only when nothing is playing or buffering, so repeated
	 * calls leave running audio alone.
	 */
	public void runNextPlay() {
		log("--NextPlay--");
		if (!checkBeforeAction(BeforeActionsListener.ACTION_PLAY_STREAM)) {
			log("Action was canceled: play stream");
			return;
		}
		// with Triton the breaking news check is skipped
		boolean breakingNewsDone = useTriton ? true : !checkOrStartBreakingNews();
		if (!breakingNewsDone) {
			return;
		}
		log("NextPlay: breaking news - WAS");

		// The pre-roll is checked when no ad video was displayed, or when one was displayed and
		// breaking news also played.
		boolean needSpecialLogicWithAd = stateController.isAdVideoDisplayed() && stateController.isBreakingNewsPlayed();
		boolean notAdVideoDisplayed = 	!stateController.isAdVideoDisplayed();

		StationLoaderHelper.isFirstStart(appContext);
		boolean waitPreroll = useTriton ? false : (needSpecialLogicWithAd || notAdVideoDisplayed) && checkPreRoll();
		if (waitPreroll) {
			log("NextPlay: Pre roll audio - not used!");
		} else {
			log("NextPlay: Pre roll audio - was");
			if (mediaServiceFacade != null && !isPlayingOrBuffering()) {
				log("Action: play radio or podcasts!");
                if (stationType == 0) {
                    // radio
                    startLive();
                } else {
                    // podcast
                    startPodcastApp();
                }
            }
		}
	}

	/**
	 * Prefixes the cell id with slider, so cell id 42 gives slider42; a cell without an id uses
	 * its URL-encoded audio URL instead.
	 */
	public static String sliderIdToPodcastSliderId(SliderMasterItem item) {
		if (TextUtils.isEmpty(item.getSliderCellId())) {
			return "slider" + URLEncoder.encode(item.getCellAtnUrl());
		} else {
			return "slider" + item.getSliderCellId();
		}
	}

	/**
	 * Strips the six-character prefix, so slider42 becomes 42; a string shorter than six
	 * characters makes substring throw.
	 */
	public static String podcastSliderIdToSliderId(String podcastId) {
		return podcastId.substring(6);
	}

	/**
	 * Clears the playlist and refills the candidates with every audio slider cell, returning the
	 * item to start with: the first audio cell, or with lastEpisodeId the matching cell, falling
	 * back to the first audio cell when nothing matches. Returns null when the slider has no audio
	 * cells; the playlist itself stays empty until playEpisode moves the candidates in.
	 */
	private DownloadItem createPodcastListFromSlider(String lastEpisodeId) {
		clearEpisodesPlaylist();
		DownloadItem firstEpiosdeToPlay = null;
		DownloadItem secondEpiosdeToPlay = null;
		boolean needRestore = !TextUtils.isEmpty(lastEpisodeId);
		synchronized (episodesPlaylistCandidate) {
			episodesPlaylistCandidate.clear();
			DownloadItem newEpisode = null;
			for (SliderMasterItem sliderMasterItem : sliderMaster.getSliderMasterItems()) {
				if ("audio".equalsIgnoreCase(sliderMasterItem.getCellAtnType())) {
					newEpisode = sliderItemToDownloadItem(sliderMasterItem);
					episodesPlaylistCandidate.add(newEpisode);
					if (firstEpiosdeToPlay == null) {
						if (needRestore) {
							if (secondEpiosdeToPlay == null) {
								secondEpiosdeToPlay = newEpisode;
							}
							if (lastEpisodeId.equalsIgnoreCase(newEpisode.getId())) {
								firstEpiosdeToPlay = newEpisode;
								needRestore = false;
							}
						} else {
							firstEpiosdeToPlay = newEpisode;
						}
					}
				}
			}
		}
		if (firstEpiosdeToPlay == null) {
			firstEpiosdeToPlay = secondEpiosdeToPlay;
		}
		return firstEpiosdeToPlay;
	}

	/**
	 * Same pattern as requestPreRollAudio for breaking news: a fresh request id, then on the
	 * handler state 2 with the data or 3 on null, error or timeout before runNextPlay, with stale
	 * ids dropped. An empty URL marks the fetch failed and continues through playRadio.
	 */
	private void loadnAndStartBreakingNews() {
		log("loadnAndStartBreakingNews");
		if (StringUtils.isNotEmpty(breakingNewsUrl)) {
			log("breakign news url:" + breakingNewsUrl);
			updateUi(10, 50);
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				final OnDataReady<BreakingNews> readyBreakingNews = new OnDataReady<BreakingNews>() {
					@Override
					public void onReady(final BreakingNews data) {
						log("receive breaking news: " + data);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								if (data != null) {
									breakingNews = data;
									// The news interval is multiplied by 1000 before being stored,
									// e.g. 600 becomes 600000, and the item index restarts at 0
									// for the new data.
									stateController.setUpdateIntervalForBreakingNews(breakingNews.getInterval() * 1000);
									currentBreakingNews = 0;
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            log("receive breaking news: call next play");
                                            stateController.setBreakingNewsState(2);
                                            runNextPlay();
                                        }
                                    });
								} else {
									log_e("Breaking news: receive null");
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setBreakingNewsState(3);
                                            runNextPlay();
                                        }
                                    });
								}
							}
						}
					}
				};
				mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>() {

					@Override
					public void onReady(BreakingNews data) {
						readyBreakingNews.onReady(data);
					}

					@Override
					public void onError(Exception e) {
						log_e("Breaking news url error " + e);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										runNextPlay();
									}
								});
							}
						}
					}

					@Override
					public void onTimeout(SocketTimeoutException e) {
						log_e("Breaking news url timout " + e);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										runNextPlay();
									}
								});
							}
						}
					}

				});
			}
		} else {
			log("breaking news url is null");
			stateController.setBreakingNewsState(3);
			playRadio();
		}
	}

	public void setBreakingNewsPlaying(boolean played) {
		stateController.setBreakingNewsPlayed(played);
	}

	/**
	 * Plays the next breaking-news item that has an audio URL in context 4, skipping items without
	 * one, and broadcasts its JSON to the UI. For items [no audio, audio], index 0 is skipped,
	 * item 1 plays and the index ends at 2. With nothing left, the news finishes with the current
	 * time recorded, or -1 when there was no data, and runNextPlay continues.
	 */
	public void playBreakingNews() {
		log("playBreakingNews");
		if (mediaServiceFacade != null) {
			stateController.setBreakingNewsState(4);
			boolean playing = false;
			boolean finished = false;
			BreakingNewsItem breakingNewsItem = null;
			while (!finished) {
				if (breakingNews != null
						&& currentBreakingNews < breakingNews.itemsCount()) {
					breakingNewsItem = breakingNews.itemAt(currentBreakingNews);
					if (breakingNewsItem != null
							&& !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
						finished = true;
						playing = true;
						log("play breaking news item: " + breakingNewsItem.getAudioUrl());
						if (stationType == 0) {
							mediaServiceFacade.prepareStream(streamUrlList);
						}
						mediaServiceFacade.playNative(
								defaultPlayContext,
								breakingNewsItem.getAudioUrl(),
								0,
								4,
								true
						);
						Intent intent = new Intent(
								MediaPlayerService.METADATA_RECEIVED);
						intent.putExtra(
								"CurrentMasterIntentType",
								CurrentMasterFactory.INTENT_BREAKING_NEWS);
						intent.putExtra(
								"BREAING_NEWS_DATA",
								breakingNewsItem.getJsonData(appContext));
						LocalBroadcastManager.getInstance(appContext)
								.sendBroadcast(intent);
					}
				} else {
					finished = true;
				}
				// Incremented on every pass, including the one that started playback, so
				// afterwards the index is one past the playing item.
				currentBreakingNews++;
			}
			if (playing) {
				log("Play breaking news index=" + (currentBreakingNews - 1)
						+ ", audio url="
						+ breakingNewsItem.getAudioUrl());
			} else {
				if (breakingNews == null) {
					log("no breaking news");
					onBreakingNewsFinishPlaying(-1, false, true);
				} else {
					onBreakingNewsFinishPlaying(
							SystemClock.elapsedRealtime(), false, true);
				}
			}
		}
	}

	// Periodically resends the current breaking news item so the UI stays up to date
	private final static long BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

	private Timer timerForPeriodicallyBreakingNewsUIUpdate;

	/**
	 * Replaces any running timer with one that every second re-broadcasts the item at
	 * currentBreakingNews - 1 through the handler, e.g. item 1 when the index is 2. Once
	 * stateController reports no news processing it cancels itself, still sending that tick's
	 * update.
	 */
	private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
		log("startTimerForPeriodicallyBreakingNewsUIUpdate");
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");
		timerForPeriodicallyBreakingNewsUIUpdate = new Timer("timerForPeriodicallyBreakingNewsUIUpdate");
		timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
                handlerWrapper.post(new Runnable() {
                    public void run() {
						log("updating breaking news UI");
						if (stateController != null && !stateController.isProcessingBreakingNews()) {
							log("currently not breaking news - stopping timer");
							stopTimerForPeriodicallyBreakingNewsUIUpdate();
						}
						BreakingNewsItem breakingNewsItem = null;
						if (breakingNews != null && breakingNews.itemsCount() > currentBreakingNews - 1 && (currentBreakingNews - 1) >= 0) {
							breakingNewsItem = breakingNews.itemAt(currentBreakingNews - 1);
						} else {
							log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
						}
						if (breakingNewsItem != null && !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
							Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
							intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
							intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData(getAppContext()));
							LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
							log("sending breaking news update UI");
						} else {
							log("breakingNewsItem = null or item.audioUrl is empty");
						}
					}
				});
			}
		}, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
	}

	/**
	 * Synchronized with the start method so a stop and a restart cannot interleave on the timer
	 * field.
	 */
	public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		log("stopTimerForPeriodicallyBreakingNewsUIUpdate");
		if (timerForPeriodicallyBreakingNewsUIUpdate != null) {
			timerForPeriodicallyBreakingNewsUIUpdate.cancel();
			timerForPeriodicallyBreakingNewsUIUpdate = null;
			log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");
		}
	}

	/**
	 * While news or a pre-roll ad is processing, the pending request is cancelled by invalidating
	 * the id and the native player stopped. Otherwise pre-roll, news or weather audio is paused
	 * natively, and the stream itself is stopped after stateController.clearOnResume.
	 */
	public void pauseRadio() {
		log("pauseRadio");
		if (stateController.isProcessingBreakingNews()
				|| stateController.isProcessingPreRollAudio()) {
			log("stopping (episode / radio / ad) radio.");
			resetCurrentRequestId();
			updateUi(10, 30);
			streamInterrupt = false;
			mediaServiceFacade.stopNative(0, false);
		} else if (mediaServiceFacade != null && isRadioPlaying()) {
			log("pauseRadio: radio is playing");
			if (isPlayingNotRadio()) {
				log("pauseRadio: radio not stopping.");
				mediaServiceFacade.pauseNative(false);
				if (stateController.getBreakingNewsState() == 4) {
					stateController.setBreakingNewsState(6);
				}
				if (stateController.getBreakingNewsState() == 4) {
					stateController.setPreRollAudioState(6);
				}
			} else {
				stateController.clearOnResume();
				mediaServiceFacade.stop(0, false, useTriton);
			}
		}
	}

	public int getEpisodePreRollState() {
		return episodeInfo.getPrerollRequest();
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	/**
	 * True once the episode's ad step is over, whether the ad completed or its request failed.
	 */
	public boolean isEpisodeAdComplete() {
		int prerollRequestState = episodeInfo.getPrerollRequest();
		return prerollRequestState == EpisodeInfo.PREROLL_REQUEST_COMPLETE
				|| prerollRequestState == EpisodeInfo.PREROLL_REQUEST_ERROR;
	}

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	// ///////////////////////////////////////////////////////////
	// Episode
	// ///////////////////////////////////////////////////////////
	public void playEpisode(boolean restart) {
		if (!checkBeforeAction(BeforeActionsListener.ACTION_PLAY_PODCAST)) {
			log("Action was canceled: play episode");
			return;
		}
		log("playEpisode");
		if(!StringUtils.isNotEmpty(episodeInfo.getEpisodeUrl())){
			log("playEpisode: url is empty!");
			return;
		}
		log("playEpisode: url = " + episodeInfo.getEpisodeUrl());
		if (mediaServiceFacade != null) {
			stateController.clearOnResume();
			// A paused same episode whose pre-roll was never requested, e.g. after
			// changeEpisodeUrl reset it, goes through the request path again instead of resuming.
			final boolean preLollNotRequested = episodeInfo.getPrerollRequest() == EpisodeInfo.PREROLL_NOT_REQUESTED;
			// resume the paused episode
			if (isEpisodeSame() && isPaused() && !preLollNotRequested) {
				log("playEpisode: resume native");
				mediaServiceFacade.resumeNative(false);
			} else {
				// play new url
				synchronized (episodesPlaylistCandidate) {
					if (episodesPlaylistCandidate.size() > 0) {
						addEpisodesToPlayList(episodesPlaylistCandidate);
						episodesPlaylistCandidate.clear();
					}
				}
				switch (episodeInfo.getPrerollRequest()) {
					case EpisodeInfo.PREROLL_NOT_REQUESTED:
						final String prerollUrl = episodeInfo.getPrerollUrl();
						// Running radio is stopped together with its measurement via
						// nielsenHelper; a running episode or podcast app is stopped natively
						// instead.
						if (isRadioPlaying()) {
							mediaServiceFacade.stop(2, false, useTriton);
							nielsenHelper.stop(appContext);
						} else if (mediaServiceFacade.getContext() == 1
								|| mediaServiceFacade.getContext() == 9) {
							mediaServiceFacade.stopNative(2, false);
						}
						// The facade stores the episode id here, which isEpisodeSame later
						// compares with episodeInfo.
						mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
						updateUi(20, 30);
						updateUi(20, 800);
						// Without an ad URL the state jumps to COMPLETE and the re-posted call
						// plays the episode directly.
						if (TextUtils.isEmpty(prerollUrl)) {
							log("playEpisode: request preroll fail - url is null, start episode audio");
							episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                            handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									AudioServiceController.this.playEpisode(restart);
								}
							});
						} else {
							episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PROCESS);
							// The helper's failure callback sets ERROR and its success callback
							// stores the ad and sets SUCCESS; both re-post playEpisode with the
							// same restart flag.
							prerollAudioHelper.requestPrerollAudio(prerollUrl, handlerWrapper, new Runnable() {
								@Override
								public void run() {
									log("playEpisode: request preroll fail, start episode audio");
									episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_ERROR);

                                    handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											AudioServiceController.this.playEpisode(restart);
										}
									});
								}
							}, new RunnableWithParams<PrerollAudio>() {
								@Override
								public void run() {
									log("playEpisode: receive preroll audio, start preroll");
									episodeInfo.setPrerollAudio(getParam());
									episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_SUCCESS);
                                    handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											AudioServiceController.this.playEpisode(restart);
										}
									});
								}
							});
							updateUi(20, 50);
						}
						break;
					case EpisodeInfo.PREROLL_REQUEST_PROCESS:
						log("playEpisode: wait for preroll request");
						break;
					case EpisodeInfo.PREROLL_REQUEST_ERROR:
						log("playEpisode: fail, to get preroll - play episode");
						episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
						doPlayEpisode(restart);
						updateUi(20, 30);
						updateUi(20, 801);
						break;
					case EpisodeInfo.PREROLL_REQUEST_SUCCESS:
						log("playEpisode: received preroll - start preroll");
						// The ad plays under the episode's own context, and the next playEpisode
						// call in the STARTED state plays the episode itself.
						episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_STARTED);
						String audioUrl = episodeInfo.getPrerollAudio().getAudioUrl();
						if (!TextUtils.isEmpty(audioUrl)) {
							mediaServiceFacade.playNative("", audioUrl, 0, episodeInfo.playContext,	false);

							String trackUrl = episodeInfo.getPrerollAudio().getFirstNotEmptyTrackingUrl();
							if (!TextUtils.isEmpty(trackUrl)) {
								callPrerollTrackUrl(trackUrl);
							}
						} else {
							log("playEpisode: preroll url empty - play episode");
							episodeInfo
									.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
							doPlayEpisode(restart);
							updateUi(20, 30);
							updateUi(20, 801);
						}
						break;
					case EpisodeInfo.PREROLL_REQUEST_STARTED:
						log("playEpisode: preroll complete - play preroll");
						doPlayEpisode(restart);
						updateUi(20, 30);
						updateUi(20, 800);
						break;
					case EpisodeInfo.PREROLL_REQUEST_COMPLETE:
						log("playEpisode: preroll complete - play episode");
						doPlayEpisode(restart);
						updateUi(20, 30);
						updateUi(20, 801);
						break;
				}
			}
		}
	}

	/**
	 * Starts at the saved history position, 0 when none is stored (-1) or when restart is set,
	 * which also writes 0 back to history. For the podcast app (9) the stored podcast-app position
	 * replaces it unless restarting, the UI receives the slider id, and the periodic position
	 * saver starts.
	 */
	private void doPlayEpisode(boolean restart) {
		historyController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
		int position = historyController.getEpsiodePosition(episodeInfo.getEpisodeId());
		if (position == -1) {
			position = 0;
		}
		if (restart) {
			// force to zero position
			historyController.savePosition(episodeInfo.getEpisodeId(), 0);
			position = 0;
		}
		// testingHelper may hand back a different EpisodeInfo, which then replaces the field.
		episodeInfo = testingHelper.prepareTestData(6130, episodeInfo);
		if (episodeInfo.playContext == 9) {
			if (!restart) {
				position = lastPodcastAppPosition;
			}
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_SLIDER_ID", episodeInfo.episodeId);
			updateUi(25, 1000, bundle);
			mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
			mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
			startStorePodacstAppPositionTimer();
		} else {
			mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
		}
	}

	/**
	 * -1 marks an unknown position and is not saved.
	 */
	public void saveLastEpisodePosition(int position) {
		if (position != -1) {
			historyController.savePositionForCurrentEpisode(position);
		}
	}

	/**
	 * Acts only when the facade's stored id matches episodeInfo: playing audio is paused and
	 * buffering audio stopped; clearOnResume runs whenever the facade exists.
	 */
	public void pauseEpisode() {
		log("pauseEpisode");
		if (mediaServiceFacade != null) {
			if (isEpisodeSame()) {
				log("pauseEpisode: same episode");
				if (isPlaying()) {
					log("pauseEpisode: pause episode");
					mediaServiceFacade.pauseNative(false);
				} else if (isBuffering()) {
					log("pauseEpisode: stop episode");
					mediaServiceFacade.stopNative(false);
				}
			} else {
				log("pauseEpisode: not same episodes");
			}
			stateController.clearOnResume();
		}
	}

	/**
	 * Keeps the facade's native position and the current episode id in memory, and writes the id
	 * to preferences when it is non-empty, plus the position when storeStoredPosition is true. The
	 * timer calls this from its own thread, hence the synchronization.
	 */
	public synchronized void storePodcastAppCurrentPosition(boolean storeStoredPosition) {
		lastPodcastAppPosition = mediaServiceFacade.getNativePosition();
		lastPodcastAppEpisodeId = currentEpisode == null ? null : currentEpisode.getId();
		if (!TextUtils.isEmpty(lastPodcastAppEpisodeId)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			editor.putString(SHARED_PODCAST_APP_LAST_ID, lastPodcastAppEpisodeId);
			if (storeStoredPosition) {
				editor.putInt(SHARED_PODCAST_APP_LAST_POSITION, lastPodcastAppPosition);
			}
			// commit writes synchronously and blocks the calling thread until stored.
			editor.commit();
		}
	}

	/**
	 * Every STORE_PODCAST_APP_POSITION_PERIOD ms saves the position while the podcast app is
	 * playing; paused or buffering ticks save nothing, and the timer cancels itself once the
	 * facade leaves context 9.
	 */
	public void startStorePodacstAppPositionTimer() {
		synchronized (this) {
			stopStorePodacstAppPositionTimer();
			storePodacstAppPositionTimer = new Timer("StorePositionTimer");
			storePodacstAppPositionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					int currentState = getRawAudioServiceState();
					int currentContext = getRawAudioServiceContext();
					if (currentContext == 9) {
						if (currentState == 1) {
							storePodcastAppCurrentPosition(true);
						}
					} else {
						stopStorePodacstAppPositionTimer();
					}
				}
			}, STORE_PODCAST_APP_POSITION_PERIOD,
			STORE_PODCAST_APP_POSITION_PERIOD);
		}
	}

	public void stopStorePodacstAppPositionTimer() {
		synchronized (this) {
			if (storePodacstAppPositionTimer != null) {
				storePodacstAppPositionTimer.cancel();
				storePodacstAppPositionTimer = null;
			}
		}
	}

	/**
	 * Acts only on audio that is not stopped: context 1 is stopped and its URL, pre-roll and
	 * facade id blanked, while context 9 first saves its position and flags a restore so the next
	 * podcast-app start resumes that episode. Other contexts are left alone.
	 */
	public void stopEpisode() {
		log("stopEpisode");
		int rawState = getRawAudioServiceState();
		int rawContext = getRawAudioServiceContext();
		if (rawState != 0) {
			if (rawContext == 1) {
				log("do stop episode");
				// erase data
				mediaServiceFacade.stopNative(0, false);
				// With an empty URL, playEpisode refuses to start until a new episode is set.
				changeEpisodeUrl("", "", "", episodeInfo.playContext);
				mediaServiceFacade.setEpisodeAudioUrl("");
				stateController.clearOnResume();
			} else if (rawContext == 9) {
				log("do stop podcast app");
				// remeber place for next play
				storePodcastAppCurrentPosition(true);
				podcastAppNeedRestore = true;
				// erase data
				mediaServiceFacade.stopNative(0, false);
				changeEpisodeUrl("", "", "", episodeInfo.playContext);
				mediaServiceFacade.setEpisodeAudioUrl("");
				stateController.clearOnResume();
			}
		}
	}

	public boolean isRadioInterrupted() {
		return streamInterrupt;
	}

	public boolean isRadio() {
		return mediaServiceFacade != null ? MediaPlayerService.isRadioContext(mediaServiceFacade.getContext()) : false;
	}

	/**
	 * Counts stream, pre-roll and news contexts while playing or buffering, and also any news or
	 * pre-roll processing reported by stateController, so it is true during a network fetch before
	 * audio starts.
	 */
	public boolean isRadioPlaying() {
		boolean playingStream = false;
		if (mediaServiceFacade != null) {
			boolean stream = mediaServiceFacade.getContext() == 0;
			boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
			boolean breakingNews = mediaServiceFacade.getContext() == 4;
			log("========================= isPlaying=" + isPlaying() + " isBuffering=" + isBuffering() + " adBeforeStream=" + adBeforeStream + "breakingNews" + breakingNews + " stream=" + stream);
			playingStream = ((isPlaying() || isBuffering()) && (adBeforeStream || stream || breakingNews)) || stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio();
		}
		return playingStream;
	}

	public boolean isRadioStopped() {
		boolean isStopped = false;
		if (mediaServiceFacade != null) {
			boolean stream = mediaServiceFacade.getContext() == 0;
			boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
			boolean breakingNews = mediaServiceFacade.getContext() == 4;
			isStopped = (isPaused() || isStopped()) && (breakingNews || adBeforeStream || stream);
		}
		return isStopped;
	}

	public boolean isEpisodePlaying() {
		boolean playingEpisode = false;
		if (mediaServiceFacade != null) {
			boolean episode = mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9;
			playingEpisode = (isPlaying() || isBuffering()) && episode;
		}
		return playingEpisode;
	}

	public boolean isEpisodePlayOrPaused() {
		boolean playingEpisode = false;
		if (mediaServiceFacade != null) {
			boolean episode = mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9;
			playingEpisode = (isPlaying() || isBuffering() || isPaused()) && episode;
		}
		return playingEpisode;
	}

	public boolean isEpisodeStopped() {
		boolean playingEpisode = false;
		if (mediaServiceFacade != null) {
			boolean episode = mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9;
			playingEpisode = (isStopped() || isPaused()) && episode;
		}
		return playingEpisode;
	}

	public String getEpisodeAudioUrl() {
		return mediaServiceFacade != null ? mediaServiceFacade
				.getEpisodeAudioUrl() : null;
	}

	/**
	 * Compares episodeInfo's id, ignoring case, with the value this class stores in the facade
	 * through setEpisodeAudioUrl, which is an episode id rather than a URL; an empty value on
	 * either side means not the same.
	 */
	public boolean isEpisodeSame() {
		String plyingUrl = "";
		if (mediaServiceFacade != null) {
			plyingUrl = mediaServiceFacade.getEpisodeAudioUrl();
		}
		boolean isAvalable = !TextUtils.isEmpty(episodeInfo.getEpisodeId()) && !TextUtils.isEmpty(plyingUrl);
		return isAvalable && episodeInfo.getEpisodeId().equalsIgnoreCase(plyingUrl);
	}

	public String getCurrentServiceUrl() {
		if (mediaServiceFacade != null) {
			return mediaServiceFacade.getUrl();
		} else {
			return "";
		}
	}

	public int getEpisodeDuration() {
		return mediaServiceFacade != null ? mediaServiceFacade.getNativeDuration() : 0;
	}

	public int getEpisodePosition() {
		return mediaServiceFacade != null ? mediaServiceFacade.getNativePosition() : 0;
	}

	public void seekPlayingPosition(int position) {
		log("Seeking #1 to " + position);
		if (mediaServiceFacade != null) {
			log("Seeking #2 to " + position);
			mediaServiceFacade.seekNative(position);
		}
	}

	/**
	 * Static, so it outlives a single controller and is shared by the static playClickSound.
	 */
	private static AudioManager audioManager;

	/**
	 * These volume methods return 0 until initialize has stored the audio manager.
	 */
	public int getMaxVolume() {
		if (audioManager != null) {
			return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		} else {
			return 0;
		}
	}

	public int getVolume() {
		if (audioManager != null) {
			return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		} else {
			return 0;
		}
	}

	/**
	 * Flags 0 change the music volume without showing the system volume UI.
	 */
	public void setVolume(int val) {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
		}
	}

	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public boolean isWeatherAudioPlay() {
		boolean isWeatherActive = false;
		if (mediaServiceFacade != null) {
			boolean isWeather = mediaServiceFacade.getContext() == 6;
			isWeatherActive = (isPlaying() || isBuffering()) && isWeather;
		}
		return isWeatherActive;
	}

	public boolean isAlarmIntoPlay() {
		boolean isAlarmIntoActive = false;
		if (mediaServiceFacade != null) {
			boolean isAlarmIntro = mediaServiceFacade.getContext() == 7;
			isAlarmIntoActive = (isPlaying() || isBuffering()) && isAlarmIntro;
		}
		return isAlarmIntoActive;
	}

	public boolean isWeatherAudioPaused() {
		boolean isWeatherNotActive = false;
		if (mediaServiceFacade != null) {
			boolean isWeather = mediaServiceFacade.getContext() == 6;
			isWeatherNotActive = isPaused() && isWeather;
		}
		return isWeatherNotActive;
	}

	/**
	 * Needs an initialized controller, since the static audio manager is set in initialize.
	 */
	public static void playClickSound() {
		audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1);
	}

	/**
	 * Builds a fresh alarm-stream player for the named file, preferring a copy in the external
	 * alarms folder and falling back to the asset of the same name. Preparation is asynchronous:
	 * onPrepared sets the prepared flag and runs onPrepareComplete. A missing asset releases the
	 * player and leaves the field null.
	 */
	public void prepareAlarm(String mp3, final Runnable onPrepareComplete) {
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.release();
		}
		additionalMediaPLayer = new MediaPlayer();
		isMediaPlayerPrepeared = false;
		FileDescriptor fDescriptor = null;
		long fOffset = 0;
		long fLength = 0;
		String filesPath = appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/";
		File file = new File(filesPath, mp3);
		if (!file.exists()) {
			try {
				AssetFileDescriptor assetFd = appContext.getAssets().openFd(mp3);
				fDescriptor = assetFd.getFileDescriptor();
				fOffset = assetFd.getStartOffset();
				fLength = assetFd.getLength();
			} catch (IOException e) {
				log_e("prepare alarm : can`t open file from assets.", e);
				additionalMediaPLayer.release();
				additionalMediaPLayer = null;
				return;
			}
		}
		additionalMediaPLayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		additionalMediaPLayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						isMediaPlayerPrepeared = true;
						if (onPrepareComplete != null) {
							onPrepareComplete.run();
						}
					}
				});
		additionalMediaPLayer.setLooping(false);
		try {

			if (file.exists()) {
				additionalMediaPLayer.setDataSource(file.getPath());
			} else {
				additionalMediaPLayer.setDataSource(fDescriptor, fOffset, fLength);
			}
			additionalMediaPLayer.prepareAsync();
		} catch (Exception e) {
			log_e("prepare alarm : can`t open play from assets.", e);
		}
	}

	/**
	 * volume is a fraction of the alarm stream's maximum, truncated, e.g. 0.5 with a maximum of 7
	 * gives 3.
	 */
	public void setAlarmVolume(float volume) {
		int specVolume = (int) (volume * audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, specVolume, 0);
	}

	// secondary player

	private Runnable waitAndRun = new Runnable() {

		// Retry step posted after 200 ms by the alarm play methods: a stop request arriving
		// meanwhile cancels it, otherwise the last requested mode is tried again.
		@Override
		public void run() {
			if (isMediaPlayerStoping) {
				// stop await
				isMediaPlayerStoping = false;
			} else {
				if (isMediaPLayerLoop) {
					playAlarmLoop();
				} else {
					playAlarmOnce();
				}
			}
		}
	};

	/**
	 * A prepared player in loop mode has looping switched off, is stopped and re-prepared, and is
	 * retried after 200 ms; a prepared one-shot player restarts from 0. An unprepared player is
	 * polled every 200 ms until onPrepared.
	 */
	public void playAlarmOnce() {
		isMediaPLayerLoop = false;
		if (isMediaPlayerPrepeared) {
			//need change mode.
			if (additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(false);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				// simple seek to begin
				additionalMediaPLayer.seekTo(0);
				additionalMediaPLayer.start();
			}
		} else {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	/**
	 * Mirror of playAlarmOnce: a prepared one-shot player is switched to looping and re-prepared
	 * before the retry, and a prepared looping player just starts.
	 */
	public void playAlarmLoop() {
		isMediaPLayerLoop = true;
		if (isMediaPlayerPrepeared) {
			//need change mode.
			if (!additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(true);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.start();
			}
		} else {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	/**
	 * A prepared player is stopped and prepared again so it can start later; before preparation
	 * only the stopping flag is set, which cancels the next waitAndRun retry.
	 */
	public void stopPlayAlarm() {
		if (isMediaPlayerPrepeared) {
			isMediaPlayerPrepeared = false;
			if (additionalMediaPLayer != null) {
				additionalMediaPLayer.stop();
				additionalMediaPLayer.prepareAsync();
			}
		} else {
			isMediaPlayerStoping = true;
		}
	}

	/**
	 * Plays the newest traffic clip in context 8. When something else was playing, a storeCurrent
	 * snapshot goes to trafficHelper first so it can be restored; for the same traffic id a paused
	 * or stopped clip is stopped before replaying, and a new id replaces the current one. A
	 * missing facade, id or URL does nothing.
	 */
	public void playTraffic(boolean playAll, String trafficId, String newestTraffic) {
		if (mediaServiceFacade != null && !TextUtils.isEmpty(trafficId) &&
			!TextUtils.isEmpty(newestTraffic)) {
			trafficHelper.setPlayAll(playAll);
			final int currentContext = mediaServiceFacade.getContext();
			final int currentState = mediaServiceFacade.getState();
			boolean isTrafficContext = currentContext == 8;
			boolean isFinished = currentState == 3 || currentState == 0;
			if (isTrafficContext) {
				if (trafficId.equalsIgnoreCase(trafficHelper.getCurrentTrafficId())) {
					//the same traffic check for pausing
					if (isFinished) {
						mediaServiceFacade.stopNative(0, false);
					}
					mediaServiceFacade.playNative(
							"",
							newestTraffic,
							0,
							8,
							false
					);
				} else {
					//another traffic!
					trafficHelper.setCurrentTrafficId(trafficId);
					mediaServiceFacade.playNative(
							"",
							newestTraffic,
							0,
							8,
							false
					);
				}
			} else {
				Object serviceState = storeCurrent();
				trafficHelper.setServiceState(serviceState);
				trafficHelper.setCurrentTrafficId(trafficId);
				mediaServiceFacade.playNative(
						"",
						newestTraffic,
						0,
						8,
						false
				);
			}
		}
	}

	/**
	 * True for context 8 while not paused or stopped, so buffering traffic counts as playing.
	 */
	public boolean isPlayTraffic() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			final int currentContext = mediaServiceFacade.getContext();
			final int currentState = mediaServiceFacade.getState();
			result = currentContext == 8;
			result = result &&
					(currentState != 3 && currentState != 0);
		}
		return result;
	}

	public boolean isPlayTrafficWithId(String trafficId) {
		boolean result = false;
		if (mediaServiceFacade != null && !TextUtils.isEmpty(trafficId)) {
			final int currentContext = mediaServiceFacade.getContext();
			final int currentState = mediaServiceFacade.getState();
			boolean isTrafficContext = currentContext == 8;
			boolean isFinished = currentState == 3 || currentState == 0;
			String currentTrafficId = trafficHelper.getCurrentTrafficId();
			if (isTrafficContext && !isFinished) {
				if (trafficId.equalsIgnoreCase(currentTrafficId)) {
					result = true;
				}
			}
		}
		return result;
	}


	/**
	 * Only affects traffic that is playing or buffering; pause selects stopNative with 2,
	 * otherwise 0.
	 */
	public void stopTraffic(boolean pause) {
		if (mediaServiceFacade != null) {
			final int currentContext = mediaServiceFacade.getContext();
			final int currentState = mediaServiceFacade.getState();
			boolean isTrafficContext = currentContext == 8;
			boolean isPlayOrBuffer = currentState == 2 || currentState == 1;
			if (isTrafficContext && isPlayOrBuffer) {
				if (pause) {
					mediaServiceFacade.stopNative(2, false);
				} else {
					mediaServiceFacade.stopNative(0, false);
				}
			}
		}
	}


	public TrafficHelper getTrafficHelper() {
		return trafficHelper;
	}

	/**
	 * Percentage truncated toward zero, e.g. volume 7 of a maximum 15 gives 46.
	 */
	public int getVolumePercent() {
		if (audioManager != null) {
			float maxMediaVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float middleMediaVOlume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			return (int) (middleMediaVOlume / maxMediaVolume * 100f);
		} else {
			return 0;
		}
	}

	public void isReadyAsync(Runnable onReady, HandlerWrapper handlerWrapper) {
		mediaServiceFacade.isReadyAsync(onReady, handlerWrapper);
	}

	/**
	 * Sets the stopping flag when the player is not yet prepared so a pending retry gives up, then
	 * releases the player and clears the field.
	 */
	public void shutdownAlarm() {
		if (additionalMediaPLayer != null) {
			if (isMediaPlayerPrepeared) {
				additionalMediaPLayer.stop();
			} else {
				isMediaPlayerStoping = true;
			}
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	public boolean isServiceReady() {
		return mediaServiceFacade.isReady();
	}

	public Context getAppContext() {
		return appContext;
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public StateController getStateController() {
		return stateController;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	/**
	 * Stops only playing or buffering audio, choosing by context: an episode (1) is paused, the
	 * podcast app (9) stopped with its position saved, stream, pre-roll and news go through
	 * pauseRadio, traffic stops after the helper's request generator is updated, and weather
	 * stops; other contexts are only logged.
	 */
	public void stopAnyAudio() {
		int state = getRawAudioServiceState();
		// playing or buffering
		boolean hasAudio = state == 1 || state == 2;
		if (hasAudio) {
			int context = getRawAudioServiceContext();
			switch (context) {
				case 1:
					pauseEpisode();
					break;
				case 9:
					stopEpisode();
					break;
				case 4:
				case 2:
				case 0:
					pauseRadio();
					break;
				case 8:
					trafficHelper.updateRequestGenerator();
					stopTraffic(false);
					break;
				case 6:
					stopWeatherAudio();
					break;
				default:
					log_e("Stop-any-audio, unknown context : " + context + ", playState : " + state);
					break;
			}
		}
	}

	/**
	 * Defers prepareStream until the facade reports ready, posting through the given handler
	 * wrapper.
	 */
	public void prepareStream(HandlerWrapper handlerWrapper, final List<String> streamUrlList) {
		mediaServiceFacade.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				mediaServiceFacade.prepareStream(streamUrlList);
			}
		}, handlerWrapper);
	}

	public boolean isPrerollAudio() {
		return getRawAudioServiceContext() == 2;
	}

	public TestingHelper getTestingHelper() {
		return testingHelper;
	}

	public WeatherState getWeatherState() {
		return weatherState;
	}

	/**
	 * Runs on the background thread started by initialize and copies beep.mp3 and
	 * command_not_available.mp3 from assets into the external alarms folder, keeping files already
	 * there, so prepareAlarm finds them on disk.
	 */
	private void checkAndCopyAudioFilesFromAssets() {
		String alarmDirPath = appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/";
		File alarmDir = new File(alarmDirPath);
		if (!alarmDir.exists()) {
			alarmDir.mkdirs();
		}
		File beepFile = new File(alarmDirPath, "beep.mp3");
		try {
			InputStream is = appContext.getResources().getAssets().open("beep.mp3");
			saveStreamToFile(true, is, beepFile);
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class,
					"Fail to open beep.mp3", e);
		}
		File skipFile = new File(alarmDirPath, "command_not_available.mp3");
		try {
			InputStream is = appContext.getResources().getAssets().open("command_not_available.mp3");
			saveStreamToFile(true, is, skipFile);
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class,
					"Fail to open command_not_available.mp3", e);
		}
	}

	/**
	 * With keepExisting and an existing file it returns true without reading the stream. Otherwise
	 * it copies in 1 KB chunks and closes both streams in finally; a read or write error, or
	 * failing to open the file, returns false.
	 */
	public static boolean saveStreamToFile(boolean keepExisting, InputStream is,
			File destFile) {
		FileOutputStream os;
		boolean result = true;
		if (keepExisting && destFile.exists()) {
			return result;
		}
		try {
			os = new FileOutputStream(destFile);
			byte[] buf = new byte[1024];
			int read = 0;
			try {
				while ((read = is.read(buf)) != -1) {
					os.write(buf, 0, read);
				}
			} catch (Exception e) {
				result = false;
				LogFactory.get().e(AudioServiceController.class,
						"Save file error", e);
			} finally {
				os.close();
				is.close();
			}
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class,
					"Create / open file error", e);
			result = false;
		}

		return result;
	}

	/**
	 * At most one veto listener per action code; checkBeforeAction allows the action when none is
	 * registered.
	 */
	private HashMap<Integer, BeforeActionsListener> beforeActionListeners = new HashMap<Integer, AudioServiceController.BeforeActionsListener>();

	public interface BeforeActionsListener {

		public static final int ACTION_PLAY_STREAM = 10;

		public static final int ACTION_PLAY_PODCAST = 10;

		boolean canExecuteAction(int action);

	}

	/**
	 * A second registration for the same action replaces the first.
	 */
	public void registerBeforeActionsListener(int action, BeforeActionsListener listener) {
		synchronized (this) {
			beforeActionListeners.put(action, listener);
		}
	}

	public void unregisterListener(int action) {
		synchronized (this) {
			beforeActionListeners.remove(action);
		}
	}

	/**
	 * Lets a registered listener cancel a stream or episode start; without a listener the action
	 * proceeds.
	 */
	private boolean checkBeforeAction(int action) {
		BeforeActionsListener listener = beforeActionListeners.get(action);
		if (listener != null) {
			return listener.canExecuteAction(action);
		}
		return true;
	}
}
