/*
 * Records one podcast episode download: the episode, the local file and its hash, byte progress,
 * an error code, podcast display data, optional interstitial ad data and pre-roll settings. The
 * copy constructor gives callers a separate record that shares the episode object but owns its own
 * ad data. JSON output is produced on demand by a DownloadItemParser taken from the application's
 * RoboGuice injector rather than read from the stored jsonData field. Identity comes from the
 * episode, so an item without an episode has a null id.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

import roboguice.RoboGuice;

public class DownloadItem implements Serializable, JsonStorable {
	/**
	 * Serialization version id; changing it stops previously serialized downloads from loading.
	 */
	private static final long serialVersionUID = 7896660012312666621L;

	private Episode episode;
	private boolean isDownloadComplete;

	private String fileMd5;
	private String filePath;
	private String podcastId;
	/**
	 * Byte counters start at zero; nothing here keeps downloadedBytes at or below totalBytes.
	 */
	private long totalBytes;
	private long downloadedBytes;
	private String jsonData;

	private String trackName;
	private String podcastImgUrl;
	private String podcastImgMd5;
	private String podcastImgWidth;
	private String podcastImgHeight;
	private String podcastName;
	private String podcastDescription;
	/**
	 * Zero means no error; any other value makes hasDownloadErrors return true.
	 */
	private int errorCode;
	private AdInterstitialData adInterstitialData;
	private int podcastPreRollAudioVideoState;
	private int podcastPreRollVideoPeriod;
	private String podcastPreRollAudioUrl;

	/**
	 * Sets only the download state; podcast fields, errorCode and pre-roll values keep their Java
	 * defaults of null or zero.
	 */
	public DownloadItem() {
		episode = null;
		isDownloadComplete = false;
		fileMd5 = null;
		filePath = null;
		totalBytes = 0;
		downloadedBytes = 0;
		jsonData = null;
	}

	/**
	 * Field-by-field copy: the episode and all strings are shared references, while a non-null
	 * adInterstitialData is rebuilt as a new object so changes to it do not reach the source item.
	 */
	public DownloadItem(Context context, DownloadItem other) {
		episode = other.episode;
		isDownloadComplete = other.isDownloadComplete;
		errorCode = other.errorCode;
		fileMd5 = other.fileMd5;
		filePath = other.filePath;
		totalBytes = other.totalBytes;
		downloadedBytes = other.downloadedBytes;
		jsonData = other.jsonData;

		podcastId = other.getPodcastId();
		podcastImgUrl = other.podcastImgUrl;
		podcastImgMd5 = other.podcastImgMd5;
		podcastImgWidth = other.podcastImgWidth;
		podcastImgHeight = other.podcastImgHeight;
		podcastName = other.podcastName;
		podcastDescription = other.podcastDescription;
		trackName = other.trackName;

		// A null source ad object leaves this copy's ad data null as well.
		if (other.adInterstitialData != null) {
			adInterstitialData = new AdInterstitialData();
			adInterstitialData.setLoadComplete(other.adInterstitialData
					.getLoadComplete());
			adInterstitialData.setParameters(other.adInterstitialData
					.getParameters());
			adInterstitialData.setSiteId(other.adInterstitialData.getSiteId());
			adInterstitialData.setAdLibType(other.adInterstitialData
					.getAdLibType());
			adInterstitialData.setPartnerId(other.adInterstitialData
					.getPartnerId());
			// The ad's JSON is read through its own getJsonData with the same context, so a
			// context is needed even for an in-memory copy.
			adInterstitialData.setJsonData(other.adInterstitialData
					.getJsonData(context));
		}

		podcastPreRollAudioVideoState = other.podcastPreRollAudioVideoState;
		podcastPreRollVideoPeriod = other.podcastPreRollVideoPeriod;
		podcastPreRollAudioUrl = other.podcastPreRollAudioUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String getJsonData(Context context) {
		// The parser is resolved from the injector on every call, so the context must belong to an
		// application that has RoboGuice set up.
		DownloadItemParser parser = (DownloadItemParser) RoboGuice
				.getInjector(context.getApplicationContext())
				.getInstance(ParserFactory.class)
				.getParser(DownloadItem.class);
		// Serializes the current field values each time; the jsonData field set by setJsonData is
		// not consulted, and a null parser result yields a null string.
		JSONObject jsonResult = parser.serialize(this, null);
		return jsonResult == null ? null : jsonResult.toString();
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}

	public Episode getEpisode() {
		return episode;
	}

	public boolean isDownloadComplete() {
		return isDownloadComplete;
	}

	public void setDownloadComplete(boolean isDownloadComplete) {
		this.isDownloadComplete = isDownloadComplete;
	}

	public boolean hasDownloadErrors() {
		return errorCode != 0;
	}

	/**
	 * filePath must be set first: a null path makes the File constructor throw
	 * NullPointerException, which is why DownloadMaster checks for an empty path before calling
	 * this.
	 */
	public boolean checkFileExist() {
		File file = new File(filePath);
		return file.exists();
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public String getPodcastImgUrl() {
		return podcastImgUrl;
	}

	public void setPodcastImgUrl(String podcastImgUrl) {
		this.podcastImgUrl = podcastImgUrl;
	}

	public String getPodcastImgMd5() {
		return podcastImgMd5;
	}

	public void setPodcastImgMd5(String podcastImgMd5) {
		this.podcastImgMd5 = podcastImgMd5;
	}

	public String getPodcastImgWidth() {
		return podcastImgWidth;
	}

	public void setPodcastImgWidth(String podcastImgWidth) {
		this.podcastImgWidth = podcastImgWidth;
	}

	public String getPodcastImgHeight() {
		return podcastImgHeight;
	}

	public void setPodcastImgHeight(String podcastImgHeight) {
		this.podcastImgHeight = podcastImgHeight;
	}

	public String getPodcastName() {
		return podcastName;
	}

	public void setPodcastName(String podcastName) {
		this.podcastName = podcastName;
	}

	public String getPodcastDescription() {
		return podcastDescription;
	}

	public void setPodcastDescription(String podcastDescription) {
		this.podcastDescription = podcastDescription;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	/**
	 * Builds a share label from podcast name and episode title: name "Show" and title "Ep 1" give
	 * "Show : Ep 1", an empty name gives just the title, an empty title gives just the name, and
	 * both empty give an empty string, never null.
	 */
	public String getSharedTrackName() {
		String result = "";

		if (TextUtils.isEmpty(podcastName)) {
			if (episode != null && !TextUtils.isEmpty(episode.getEpisodeTitle())) {
				result = episode.getEpisodeTitle();
			}
		} else if (episode != null && !TextUtils.isEmpty(episode.getEpisodeTitle())) {
			result = podcastName + " : " + episode.getEpisodeTitle();
		} else {
			result = podcastName;
		}

		return result;
	}

	public String getId() {
		// Delegates to the episode, so items without an episode have a null id and cannot be told
		// apart by id.
		return episode == null ? null : episode.getId();
	}

	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
	}

	public AdInterstitialData getAdInterstitialData() {
		return adInterstitialData;
	}

	public void setAdInterstitialData(AdInterstitialData adInterstitialData) {
		this.adInterstitialData = adInterstitialData;
	}

	public int getPodcastPreRollAudioVideoState() {
		return podcastPreRollAudioVideoState;
	}

	public void setPodcastPreRollAudioVideoState(
			int podcastPreRollAudioVideoState) {
		this.podcastPreRollAudioVideoState = podcastPreRollAudioVideoState;
	}

	public int getPodcastPreRollVideoPeriod() {
		return podcastPreRollVideoPeriod;
	}

	public void setPodcastPreRollVideoPeriod(int podcastPreRollVideoPeriod) {
		this.podcastPreRollVideoPeriod = podcastPreRollVideoPeriod;
	}

	public String getPodcastPreRollAudioUrl() {
		return podcastPreRollAudioUrl;
	}

	public void setPodcastPreRollAudioUrl(String podcastPreRollAudioUrl) {
		this.podcastPreRollAudioUrl = podcastPreRollAudioUrl;
	}

	@Override
	public String toString() {
		return "DownloadItem ["
				+ "id= " + getId()
				+ ", isDownloadComplete="
				+ isDownloadComplete + ", filePath=" + filePath
				+ ", totalBytes=" + totalBytes + ", podcastId=" + podcastId
				+ ", downloadedBytes=" + downloadedBytes + ", errorCode="
				+ errorCode + ", podcastImgUrl=" + podcastImgUrl
				+ ", podcastName=" + podcastName + ", podcastDescription="
				+ podcastDescription
				+ (episode == null ? "<no-episode>" : "audio_url=" + episode.getAudioUrl())
				+ "]";
	}

	public String getPodcastId() {
		return podcastId;
	}

	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
	}
}
