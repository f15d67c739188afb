/*
 * Holds one station's configuration as a serializable bean: stream addresses, asset URLs paired
 * with MD5 strings, menu and player colors, menu layout, traffic and weather alert settings, and
 * ad-sync settings. Along with the typed fields, it keeps the raw JSON text it was given through
 * setJsonData. getJsonData writes the current streamUrls list into that text under "stream_urls"
 * and returns it. No method here parses the JSON into the typed fields, and no field write changes
 * the JSON apart from the stream list. The two nested static classes hold menu-type constants and
 * the ad-sync settings.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationProfile implements Serializable, JsonStorable {

	/**
	 * Fixed serialization identity: if it changes, StationProfile objects serialized earlier can
	 * no longer be read back through Java serialization.
	 */
	private static final long serialVersionUID = -3344261374879893492L;

	/**
	 * DEFAULT and LIVE share the value 0, and 0 is also what the int stationType starts as. A
	 * profile whose type was never set therefore compares equal to both constants.
	 */
	public static final int STATION_TYPE_DEFAULT = 0;
	public static final int STATION_TYPE_LIVE = 0;
	public static final int STATION_TYPE_PODCAST_PLAYER = 3;
	public static final String STATION_NAME = "station_name";

	// ------------------------
	// private Station data
	private String stationId;
	private String displayStationName;
	private String webSiteUrl;
	private String groupName;
	private int stationType;
	private String streamType;
	private String streamUrl;
	private String streamParameters;
	private String rssUrl;
	/**
	 * Each ...Url field below with a matching ...Md5 field pairs an asset address with a digest
	 * string. This class only stores the two values; nothing here computes or compares a digest.
	 */
	private String splashScreenUlr;
	private String splashScreenMd5;
	/**
	 * The duration is kept as the raw string it was set with; nothing in this class parses it into
	 * a number.
	 */
	private String splashDuration;
	private String logoUrl;
	private String logoMd5;
	private String iconUrl;
	private String iconMd5;
	private String listBackgroundUrl;
	private String listBackgroundMd5;
	private String mainBackgroundUrl;
	private String mainBackgroundMd5;
	private String appVersion;
	private String appVersionCtrl;
	private String appVersionText;
	private String appVersionUrl;
	private String appSharingUrl;
	private String navigationControlUrl;
	private String navigationControlMd5;
	private String promoUrl;
	private String currentUrl;
	private String hdLineUrl;
	private String sliderUrl;
	private String alertUrl;
	private String clickToCallUrl;
	private String nextScreenUrl;
	private String stationListUrl;
	private String podcastSearchUrl;
	private String menuOpen;
	private String privacyPolicyUrl;
	private String privacyPolicyMd5;
	private String privacyPolicySettingsUrl;
	private String alarmIntro;

	private String alarmUrl;
	private String adWifiCheck;
	private String analyticsCode;

	private String streamUrlSrc;
	/**
	 * Starts as an empty list, so addStreamUrls and getStreamUrl work before any setStreamUrls
	 * call. setStreamUrls can replace it with null. After that, addStreamUrls does nothing,
	 * getStreamUrl returns "", and getJsonData skips the merge.
	 */
	private List<String> streamUrls = new ArrayList<>();

	/**
	 * 1.0f means unscaled; the value keeps this default unless setMenuLogoScale is called.
	 */
	private float menuLogoScale = 1.0f;

	/**
	 * Starts at MenuTypes.DEFAULT, which is LEFT_WITH_OLD (3), not the int default 0, which would
	 * be OLD_RIGHT.
	 */
	private int menuType = MenuTypes.DEFAULT;
	/**
	 * These DEFAULT_* constants are never assigned to the int color fields in this class. Those
	 * fields start at 0, which as an Android ARGB color is fully transparent black. Callers must
	 * apply the defaults themselves.
	 */
	public static final int DEFAULT_MENU_BG_COLOR = Color.WHITE;
	public static final int DEFAULT_MENU_TEXT_COLOR = Color.BLACK;

	public static final int DEFAULT_PLAYER_BG_COLOR = Color.WHITE;
	public static final int DEFAULT_PLAYER_TEXT_COLOR = Color.WHITE;
	public static final int DEFAULT_PLAYER_TEXT_BG_COLOR = Color.BLACK;

	/**
	 * Each color is kept twice, as an int and as a string. No code here converts one to the other,
	 * so whoever sets one form must also set the other to keep them matching.
	 */
	private int menuBgColor;
	private String menuBgColorString;

	private String menuTextColorString;
	private int menuTextColor;

	private String playerBgColorString;
	private int playerBgColor;

	private String playerTextColorString;
	private int playerTextColor;

	private long adPrerollVideoRestartInBackground;
	private int loginSkipCounter;

	private String trafficUrl;
	private String trafficServiceUrl;
	private String trafficAudioUrl;
	private String trafficAlertEnabledImgUrl;
	private String trafficAlertEnabledImgMd5;
	private String trafficAlertPressedImgUrl;
	private String trafficAlertPressedImgMd5;
	private String weatherUrl;
	private String weatherAudioUrl;
	private String weatherAlertEnabledImgUrl;
	private String weatherAlertEnabledImgMd5;
	private String weatherAlertPressedImgUrl;
	private String weatherAlertPressedImgMd5;

	private String registrationUrl;
	private long audioMessageDuration;
	private String audioMessageUrl;

	private String pageMasterUrl;

	private String adSdkUrl;

	private String streamAlertUrl;
	/**
	 * Created eagerly and never replaced, since there is no setter. Callers get this same mutable
	 * instance from getAdSync and change its public fields in place.
	 */
	private AdSyncStationProfileModel adSync = new AdSyncStationProfileModel();
	private int channelCount;
	private int sampleRate;

	private int woSyncTimeout;
	private int woSyncState;

	private boolean fullMultistationMenu;
	private int rssHeadlines;

	private String callSign;
	private String multistationCallSign;

	private String breakingNewsUrl;

	private String noCoverMd5;
	private String noCoverUrl;

	private String appLogUrl;

	private String externalPolicySystemName;

	/**
	 * Kept as an int rather than a boolean. This class gives its values no meaning beyond storing
	 * them.
	 */
	private int tritonPassStreamUrl;

	private String externalPolicySystemUrl;
	private String internalPolicySystemUrl;

	private String tritonStationNameKey;

	private String tritonBroadcasterKey;

	private String tritonMountKey;
	// ------------------------

	private boolean isLoadComplete;

	/**
	 * Part of JsonStorable. The flag is only stored; nothing in this class sets it except
	 * setLoadComplete.
	 */
	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/**
	 * Raw JSON text as last given to setJsonData. getJsonData may overwrite it with a rewritten
	 * copy.
	 */
	private String jsonData;
	/**
	 * Defaults to true, unlike the other boolean fields, which start false.
	 */
	private boolean radioAutoOn = true;

	// =========================
	// JsonStorable interface
	@Override
	public String getJsonData(Context context) {
		// The Context argument is not used. When streamUrls is null or empty, jsonData is returned
		// exactly as stored, which may be null. Only a non-empty list triggers a rewrite.
		if(streamUrls != null && !streamUrls.isEmpty()) {
			try {
				// The stored text is parsed again on every call, and "stream_urls" is replaced as
				// a whole with the current list. Repeated calls therefore do not pile up entries.
				// For example, stored {"a":1} with streamUrls [u1, u2] becomes
				// {"a":1,"stream_urls":["u1","u2"]}, and a second call gives the same text.
				// Duplicate entries in the list are written out as duplicates.
				JSONObject obj = new JSONObject(jsonData);
				JSONArray urls = new JSONArray();
				for(String url : streamUrls) {
					urls.put(url);
				}
				obj.put("stream_urls", urls);
				// The rewritten text replaces jsonData, so this getter changes state. Later calls
				// start from the merged text, not from what setJsonData supplied.
				jsonData = obj.toString();
				System.gc();
			} catch(Exception e) {
				LogFactory.get().e(StationProfile.class, "getJsonDataError", e);
			}
		}
		return jsonData;
	}

	/**
	 * Its backing fields are declared further down, among the methods. The int form starts at 0
	 * and the string form starts at null until their setters are called.
	 */
	public int getPlayerTextBackgroundColor() {
		return playerTextBackgroundColor;
	}

	public String getPlayerTextBackgroundColorString() {
		return playerTextBackgroundColorString;
	}

	public void setPlayerTextBackgroundColorString(String playerTextBackgroundColorString) {
		this.playerTextBackgroundColorString = playerTextBackgroundColorString;
	}

	/**
	 * Another int/string color pair. As with the other colors, the two forms are set independently
	 * of each other.
	 */
	private int playerTextBackgroundColor;
	private String playerTextBackgroundColorString;

	public void setPlayerTextBackgroundColor(int playerTextBackgroundColor) {
		this.playerTextBackgroundColor = playerTextBackgroundColor;
	}

	public boolean isRadioAutoOn() {
		return radioAutoOn;
	}

	public void setRadioAutoOn(boolean radioAutoOn) {
		this.radioAutoOn = radioAutoOn;
	}

	public String getAlarmIntro() {
		return alarmIntro;
	}

	public void setAlarmIntro(String alarmIntro) {
		this.alarmIntro = alarmIntro;
	}

	public String getStreamAlertUrl() {
		return streamAlertUrl;
	}

	public void setStreamAlertUrl(String streamAlertUrl) {
		this.streamAlertUrl = streamAlertUrl;
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public String getTrafficServiceUrl() {
		return trafficServiceUrl;
	}

	public void setTrafficServiceUrl(String trafficServiceUrl) {
		this.trafficServiceUrl = trafficServiceUrl;
	}

	public String getAdSdkUrl() {
		return adSdkUrl;
	}

	public void setAdSdkUrl(String adSdkUrl) {
		this.adSdkUrl = adSdkUrl;
	}

	public String getTrafficAudioUrl() {
		return trafficAudioUrl;
	}

	public void setTrafficAudioUrl(String trafficAudioUrl) {
		this.trafficAudioUrl = trafficAudioUrl;
	}

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}

	public int getLoginSkipCounter() {
		return loginSkipCounter;
	}

	public void setLoginSkipCounter(int loginSkipCounter) {
		this.loginSkipCounter = loginSkipCounter;
	}

	/**
	 * Stores the text without parsing it. Malformed text is accepted here and only fails later
	 * inside getJsonData, where the error is logged. No typed field is filled from this text.
	 */
	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getStationType() {
		return stationType;
	}

	public void setStationType(int stationType) {
		this.stationType = stationType;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public long getAudioMessageDuration() {
		return audioMessageDuration;
	}

	public void setAudioMessageDuration(long audioMessageDuration) {
		this.audioMessageDuration = audioMessageDuration;
	}

	public String getAudioMessageUrl() {
		return audioMessageUrl;
	}

	public void setAudioMessageUrl(String audioMessageUrl) {
		this.audioMessageUrl = audioMessageUrl;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getStreamUrlSrc() {
		return streamUrlSrc;
	}

	public void setStreamUrlSrc(String streamUrlSrc) {
		this.streamUrlSrc = streamUrlSrc;
	}

	public String getStreamParameters() {
		return streamParameters;
	}

	public void setStreamParameters(String streamParameters) {
		this.streamParameters = streamParameters;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	/**
	 * Whatever the parameter is called, the value is stored as alarmUrl and is what getAlarmUrl
	 * returns.
	 */
	public void setAlarmUrl(String savePositionUrl) {
		this.alarmUrl = savePositionUrl;
	}

	public String getRssUrl() {
		return rssUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public String getSplashScreenUlr() {
		return splashScreenUlr;
	}

	public void setSplashScreenUlr(String splashScreenUlr) {
		this.splashScreenUlr = splashScreenUlr;
	}

	public String getSplashScreenMd5() {
		return splashScreenMd5;
	}

	public void setSplashScreenMd5(String splashScreenMd5) {
		this.splashScreenMd5 = splashScreenMd5;
	}

	public String getSplashDuration() {
		return splashDuration;
	}

	public void setSplashDuration(String splashDuration) {
		this.splashDuration = splashDuration;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public void setLogoMd5(String logoMd5) {
		this.logoMd5 = logoMd5;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String iconMd5) {
		this.iconMd5 = iconMd5;
	}

	public String getListBackgroundUrl() {
		return listBackgroundUrl;
	}

	public void setListBackgroundUrl(String listBackgroundUrl) {
		this.listBackgroundUrl = listBackgroundUrl;
	}

	public String getListBackgroundMd5() {
		return listBackgroundMd5;
	}

	public void setListBackgroundMd5(String listBackgroundMd5) {
		this.listBackgroundMd5 = listBackgroundMd5;
	}

	public String getMainBackgroundUrl() {
		return mainBackgroundUrl;
	}

	public void setMainBackgroundUrl(String mainBackgroundUrl) {
		this.mainBackgroundUrl = mainBackgroundUrl;
	}

	public String getMainBackgroundMd5() {
		return mainBackgroundMd5;
	}

	public void setMainBackgroundMd5(String mainBackgroundMd5) {
		this.mainBackgroundMd5 = mainBackgroundMd5;
	}

	public String getPageMasterUrl() {
		return pageMasterUrl;
	}

	public void setPageMasterUrl(String pageMasterUrl) {
		this.pageMasterUrl = pageMasterUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersionUrl() {
		return appVersionUrl;
	}

	public void setAppVersionUrl(String appVersionUrl) {
		this.appVersionUrl = appVersionUrl;
	}

	public String getAppVersionCtrl() {
		return appVersionCtrl;
	}

	public void setAppVersionCtrl(String appVersionCtrl) {
		this.appVersionCtrl = appVersionCtrl;
	}

	public String getAppSharingUrl() {
		// TextUtils.isEmpty is true for both null and "". In that case a warning is logged and
		// appVersionUrl is returned, and that value may itself be null. For example, appSharingUrl
		// "" with appVersionUrl "u" gives "u"; appSharingUrl "s" gives "s" and logs nothing.
		if (TextUtils.isEmpty(appSharingUrl)) {
			LogFactory.get().w(StationProfile.class, "Share app url is Empty, use AppVersionUrl=" + appVersionUrl);
			return appVersionUrl;
		} else {
			return appSharingUrl;
		}
	}

	public void setAppSharingUrl(String appSharingUrl) {
		this.appSharingUrl = appSharingUrl;
	}

	public String getAppVersionText() {
		return appVersionText;
	}

	public void setAppVersionText(String appVersionText) {
		this.appVersionText = appVersionText;
	}

	public long getAdPrerollVideoRestartInBackground() {
		return adPrerollVideoRestartInBackground;
	}

	public void setAdPrerollVideoRestartInBackground(long adPrerollVideoRestartInBackground) {
		this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
	}

	public String getNavigationControlUrl() {
		return navigationControlUrl;
	}

	public void setNavigationControlUrl(String navigationControlUrl) {
		this.navigationControlUrl = navigationControlUrl;
	}

	public String getNavigationControlMd5() {
		return navigationControlMd5;
	}

	public void setNavigationControlMd5(String navigationControlMd5) {
		this.navigationControlMd5 = navigationControlMd5;
	}

	public String getPromoUrl() {
		return promoUrl;
	}

	public void setPromoUrl(String promoUrl) {
		this.promoUrl = promoUrl;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public String getHdLineUrl() {
		return hdLineUrl;
	}

	public void setHdLineUrl(String hdLineUrl) {
		this.hdLineUrl = hdLineUrl;
	}

	public String getSliderUrl() {
		return sliderUrl;
	}

	public void setSliderUrl(String sliderUrl) {
		this.sliderUrl = sliderUrl;
	}

	public String getAlertUrl() {
		return alertUrl;
	}

	public void setAlertUrl(String alertUrl) {
		this.alertUrl = alertUrl;
	}

	public String getClickToCallUrl() {
		return clickToCallUrl;
	}

	public void setClickToCallUrl(String clickToCallUrl) {
		this.clickToCallUrl = clickToCallUrl;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getStationListUrl() {
		return stationListUrl;
	}

	public void setStationListUrl(String stationListUrl) {
		this.stationListUrl = stationListUrl;
	}

	public String getMenuOpen() {
		return menuOpen;
	}

	public void setMenuOpen(String menuOpen) {
		this.menuOpen = menuOpen;
	}

	/**
	 * Returns the live nested object, not a copy, so changes made by the caller show up in this
	 * profile and in its serialized form.
	 */
	public AdSyncStationProfileModel getAdSync() {
		return adSync;
	}

	public String getAdWifiCheck() {
		return adWifiCheck;
	}

	public void setAdWifiCheck(String adWifiCheck) {
		this.adWifiCheck = adWifiCheck;
	}

	public String getAnalyticsCode() {
		return analyticsCode;
	}

	public void setAnalyticsCode(String analyticsCode) {
		this.analyticsCode = analyticsCode;
	}

	public String getTrafficAlertEnabledImgUrl() {
		return trafficAlertEnabledImgUrl;
	}

	public void setTrafficAlertEnabledImgUrl(String trafficAlertEnabledImgUrl) {
		this.trafficAlertEnabledImgUrl = trafficAlertEnabledImgUrl;
	}

	public String getTrafficAlertEnabledImgMd5() {
		return trafficAlertEnabledImgMd5;
	}

	public void setTrafficAlertEnabledImgMd5(String trafficAlertEnabledImgMd5) {
		this.trafficAlertEnabledImgMd5 = trafficAlertEnabledImgMd5;
	}

	public String getTrafficAlertPressedImgUrl() {
		return trafficAlertPressedImgUrl;
	}

	public void setTrafficAlertPressedImgUrl(String trafficAlertPressedImgUrl) {
		this.trafficAlertPressedImgUrl = trafficAlertPressedImgUrl;
	}

	public String getTrafficAlertPressedImgMd5() {
		return trafficAlertPressedImgMd5;
	}

	public void setTrafficAlertPressedImgMd5(String trafficAlertPressedImgMd5) {
		this.trafficAlertPressedImgMd5 = trafficAlertPressedImgMd5;
	}

	public String getWeatherUrl() {
		return weatherUrl;
	}

	public void setWeatherUrl(String weatherUrl) {
		this.weatherUrl = weatherUrl;
	}

	public String getWeatherAudioUrl() {
		return weatherAudioUrl;
	}

	public void setWeatherAudioUrl(String weatherAudioUrl) {
		this.weatherAudioUrl = weatherAudioUrl;
	}

	public String getWeatherAlertEnabledImgUrl() {
		return weatherAlertEnabledImgUrl;
	}

	public void setWeatherAlertEnabledImgUrl(String weatherAlertEnabledImgUrl) {
		this.weatherAlertEnabledImgUrl = weatherAlertEnabledImgUrl;
	}

	public String getWeatherAlertEnabledImgMd5() {
		return weatherAlertEnabledImgMd5;
	}

	public void setWeatherAlertEnabledImgMd5(String weatherAlertEnabledImgMd5) {
		this.weatherAlertEnabledImgMd5 = weatherAlertEnabledImgMd5;
	}

	public String getWeatherAlertPressedImgUrl() {
		return weatherAlertPressedImgUrl;
	}

	public void setWeatherAlertPressedImgUrl(String weatherAlertPressedImgUrl) {
		this.weatherAlertPressedImgUrl = weatherAlertPressedImgUrl;
	}

	public String getWeatherAlertPressedImgMd5() {
		return weatherAlertPressedImgMd5;
	}

	public void setWeatherAlertPressedImgMd5(String weatherAlertPressedImgMd5) {
		this.weatherAlertPressedImgMd5 = weatherAlertPressedImgMd5;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	public String getPrivacyPolicyUrl() {
		return privacyPolicyUrl;
	}

	public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	public String getPrivacyPolicySettingsUrl() {
		return privacyPolicySettingsUrl;
	}

	public void setPrivacyPolicySettingsUrl(String privacyPolicySettingsUrl) {
		this.privacyPolicySettingsUrl = privacyPolicySettingsUrl;
	}

	public String getPrivacyPolicyMd5() {
		return privacyPolicyMd5;
	}

	public void setPrivacyPolicyMd5(String privacyPolicyMd5) {
		this.privacyPolicyMd5 = privacyPolicyMd5;
	}

	public String getInternalPolicySystemUrl() {
		return internalPolicySystemUrl;
	}

	public void setInternalPolicySystemUrl(String internalPolicySystemUrl) {
		this.internalPolicySystemUrl = internalPolicySystemUrl;
	}

	public String getExternalPolicySystemUrl() {
		return externalPolicySystemUrl;
	}

	public void setExternalPolicySystemUrl(String externalPolicySystemUrl) {
		this.externalPolicySystemUrl = externalPolicySystemUrl;
	}

	public String getExternalPolicySystemName() {
		return externalPolicySystemName;
	}

	public void setExternalPolicySystemName(String externalPolicySystemName) {
		this.externalPolicySystemName = externalPolicySystemName;
	}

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

	public String getTritonStationNameKey() {
		return tritonStationNameKey;
	}

	public void setTritonStationNameKey(String tritonStationNameKey) {
		this.tritonStationNameKey = tritonStationNameKey;
	}

	public int getTritonPassStreamUrl() {
		return tritonPassStreamUrl;
	}

	public void setTritonPassStreamUrl(int tritonPassStreamUrl) {
		this.tritonPassStreamUrl = tritonPassStreamUrl;
	}

	public int getWoSyncTimeout() {
		return woSyncTimeout;
	}

	public void setWoSyncTimeout(int woSyncTimeout) {
		this.woSyncTimeout = woSyncTimeout;
	}

	public int getWoSyncState() {
		return woSyncState;
	}

	public void setWoSyncState(int woSyncState) {
		this.woSyncState = woSyncState;
	}

	/**
	 * Returns the internal list itself. Adding to or removing from it changes what getStreamUrl
	 * returns and what getJsonData writes to "stream_urls".
	 */
	public List<String> getStreamUrls() {
		return streamUrls;
	}

	/**
	 * Stores the reference as given, with no copy, and null is allowed. Afterwards the caller and
	 * this profile share one list.
	 */
	public void setStreamUrls(List<String> streamUrls) {
		this.streamUrls = streamUrls;
	}

	/**
	 * Appends the entries in order and keeps duplicates. The call does nothing when the current
	 * list is null. With the initial ArrayList, a null argument makes addAll throw
	 * NullPointerException.
	 */
	public void addStreamUrls(List<String> streamUrls) {
		if (this.streamUrls != null) {
			this.streamUrls.addAll(streamUrls);
		}
	}

	/**
	 * Bounds-checked lookup that returns "" instead of throwing. For a list of size 2, index 0 or
	 * 1 returns that entry, while index 2 or -1 returns "". A null list also gives "". An entry
	 * stored as null is returned as null.
	 */
	public String getStreamUrl(int index) {
		if (streamUrls == null || index < 0 || index >= streamUrls.size()) {
			return "";
		}
		return streamUrls.get(index);
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public boolean isFullMultistationMenu() {
		return fullMultistationMenu;
	}

	public void setFullMultistationMenu(boolean fullMultistationMenu) {
		this.fullMultistationMenu = fullMultistationMenu;
	}

	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	public String getCallSign() {
		return callSign;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public String getMultistationCallSign() {
		return multistationCallSign;
	}

	public void setMultistationCallSign(String multistationCallSign) {
		this.multistationCallSign = multistationCallSign;
	}

	public String getBreakingNewsUrl() {
		return breakingNewsUrl;
	}

	public void setBreakingNewsUrl(String breakingNewsUrl) {
		this.breakingNewsUrl = breakingNewsUrl;
	}

	public String getNoCoverMd5() {
		return noCoverMd5;
	}

	public void setNoCoverMd5(String noCoverMd5) {
		this.noCoverMd5 = noCoverMd5;
	}

	public String getNoCoverUrl() {
		return noCoverUrl;
	}

	public void setNoCoverUrl(String noCoverUrl) {
		this.noCoverUrl = noCoverUrl;
	}

	public String getAppLogUrl() {
		return appLogUrl;
	}

	public void setAppLogUrl(String appLogUrl) {
		this.appLogUrl = appLogUrl;
	}

	public String getPodcastSearchUrl() {
		return podcastSearchUrl;
	}

	public void setPodcastSearchUrl(String podcastSearchUrl) {
		this.podcastSearchUrl = podcastSearchUrl;
	}

	public float getMenuLogoScale() {
		return menuLogoScale;
	}

	public void setMenuLogoScale(float menuLogoScale) {
		this.menuLogoScale = menuLogoScale;
	}

	public int getMenuType() {
		return menuType;
	}

	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}

	public int getMenuBgColor() {
		return menuBgColor;
	}

	public void setMenuBgColor(int menuBgColor) {
		this.menuBgColor = menuBgColor;
	}

	public String getMenuBgColorString() {
		return menuBgColorString;
	}

	public void setMenuBgColorString(String menuBgColorString) {
		this.menuBgColorString = menuBgColorString;
	}

	public String getMenuTextColorString() {
		return menuTextColorString;
	}

	public void setMenuTextColorString(String menuTextColorString) {
		this.menuTextColorString = menuTextColorString;
	}

	public int getMenuTextColor() {
		return menuTextColor;
	}

	public void setMenuTextColor(int menuTextColor) {
		this.menuTextColor = menuTextColor;
	}

	public String getPlayerBgColorString() {
		return playerBgColorString;
	}

	public void setPlayerBgColorString(String playerBgColorString) {
		this.playerBgColorString = playerBgColorString;
	}

	public int getPlayerBgColor() {
		return playerBgColor;
	}

	public void setPlayerBgColor(int playerBgColor) {
		this.playerBgColor = playerBgColor;
	}

	public String getPlayerTextColorString() {
		return playerTextColorString;
	}

	public void setPlayerTextColorString(String playerTextColorString) {
		this.playerTextColorString = playerTextColorString;
	}

	public int getPlayerTextColor() {
		return playerTextColor;
	}

	public void setPlayerTextColor(int playerTextColor) {
		this.playerTextColor = playerTextColor;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	/**
	 * Every input ends as MenuTypes.DEFAULT (3): "list" shares the default branch, and any other
	 * text falls into it. The isEmpty check comes first so that a null argument never reaches
	 * toLowerCase, which would throw NullPointerException. toLowerCase uses the device's default
	 * locale.
	 */
	public void menuTypeFromString(String menuType) {
		if (!TextUtils.isEmpty(menuType)) {
			switch (menuType.toLowerCase()) {
			case "list":
			default:
				this.menuType = MenuTypes.DEFAULT;
				break;
			}
		} else {
			this.menuType = MenuTypes.DEFAULT;
		}
	}

	@Override
	public String toString() {
		// Includes only part of the state. Colors, the stream URL list, traffic and weather
		// settings, ad-sync values, and jsonData do not appear in the output.
		return "StationProfile [stationId=" + stationId + " displayStationName=" + displayStationName + ", webSiteUrl="
				+ webSiteUrl + ", stationType=" + stationType + ", streamType=" + streamType + ", streamUrl="
				+ streamUrl + ", streamParameters=" + streamParameters + ", rssUrl=" + rssUrl + ", splashScreenUlr="
				+ splashScreenUlr + ", splashScreenMd5=" + splashScreenMd5 + ", splashDuration=" + splashDuration
				+ ", logoUrl=" + logoUrl + ", logoMd5=" + logoMd5 + ", iconUrl=" + iconUrl + ", iconMd5=" + iconMd5
				+ ", listBackgroundUrl=" + listBackgroundUrl + ", listBackgroundMd5=" + listBackgroundMd5
				+ ", mainBackgroundUrl=" + mainBackgroundUrl + ", mainBackgroundMd5=" + mainBackgroundMd5
				+ ", appVersion=" + appVersion + ", appVersionUrl=" + appVersionUrl + ", appVersionCtrl="
				+ appVersionCtrl + ", appVersionText=" + appVersionText + ", adPrerollVideoSiteId="
				+ navigationControlUrl + ", navigationControlMd5=" + navigationControlMd5 + ", promoUrl=" + promoUrl
				+ ", getCurrentUrl=" + currentUrl + ", hdLineUrl=" + hdLineUrl + ", sliderUrl=" + sliderUrl
				+ ", alertUrl=" + alertUrl + ", clickToCallUrl=" + clickToCallUrl + ", nextScreenUrl=" + nextScreenUrl
				+ ", stationListUrl=" + stationListUrl + ", podcastSearchUrl=" + podcastSearchUrl + ", menuOpen="
				+ menuOpen + ", adWifiCheck=" + adWifiCheck + ", analyticsCode=" + analyticsCode + "]";
	}

	/**
	 * Plain int constants, not an enum, so any int can be stored as menuType. Their values are not
	 * contiguous: OLD_RIGHT is 0, LEFT through RIGHT_WITH_OLD are 1 to 4, NO is 10, and DEFAULT is
	 * an alias for LEFT_WITH_OLD.
	 */
	public static class MenuTypes {
		public static final int LEFT = 1;
		public static final int RIGHT = 2;
		public static final int LEFT_WITH_OLD = 3;
		public static final int RIGHT_WITH_OLD = 4;
		public static final int OLD_RIGHT = 0;
		public static final int NO = 10;
		public static final int DEFAULT = LEFT_WITH_OLD;
	}

	/**
	 * Static, so it holds no hidden reference to an enclosing StationProfile. It must be
	 * Serializable because the outer class holds one in a non-transient field; otherwise
	 * serializing a StationProfile would throw NotSerializableException. Its fields are public
	 * with no accessors and are read and written directly.
	 */
	public static class AdSyncStationProfileModel implements Serializable {
		public String adSyncUrl;
		public long adSyncPoll;
		public int adSync;
	}

}
