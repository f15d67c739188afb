/*
 * Holds the song details of one request: ids, cover art, page name, eight display lines, review
 * and lyrics links, audio and video urls, merchant links and a list of song strings. Callers fill
 * it through setters, addSong appends to the list in order, and url records the address the data
 * came from. As a JsonStorable it keeps the received text and a completion flag; getJsonData hands
 * back that text with url added, so the stored form keeps its source.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfo implements Serializable, JsonStorable {
	private static final long serialVersionUID = -5370932286317493671L;

	private String songId;
	private String artistId;
	private String albumId;
	private String coverArt;
	private String pageName;
	private String line1;
	private String line2;
	private String line3;
	private String line4;
	private String line5;
	private String line6;
	private String line7;
	private String line8;
	private String albumReview;
	private String lyricsUrl;
	private String audioUrl;
	private String videoUrl;
	private String merchantName;
	private String merchantSourceId;
	private String mercSongUrl;
	private String mercAlbumUrl;
	private String mercArtistUrl;
	private String mercVideoUrl;
	private String timeTaken;
	private String url;
	/**
	 * Kept in the order addSong was called; duplicates and nulls are kept as given.
	 */
	private List<String> songs = new ArrayList<String>();

	private String jsonData;
	private boolean isLoadComplete;

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/** The received data, with the url it came from (set after loading) as "internal_url". */
	@Override
	public String getJsonData(Context context) {
		// Empty or null data skips the rewrite and is returned as is, so nothing is built when no
		// data was loaded.
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				// A new object is parsed on every call, so the stored jsonData itself never gains
				// the key.
				JSONObject json = new JSONObject(jsonData);
				// org.json drops a key whose value is null, so with no url set the result has no
				// internal_url at all, and any internal_url already in the data is removed.
				json.put("internal_url", url);
				return json.toString();
			} catch (JSONException e) {
				// Text that is not a JSON object ends up here; the failure is logged and the
				// unchanged text is returned instead.
				LogFactory.get().e(SongInfo.class, "fail to get json", e);
			}
		}
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void addSong(String song) {
		songs.add(song);
	}

	/**
	 * No bounds check: an index outside 0 to getSize() - 1 throws IndexOutOfBoundsException, so
	 * check getSize() first.
	 */
	public String getSong(int index) {
		return songs.get(index);
	}

	public int getSize() {
		return songs.size();
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public void setCoverArt(String coverArt) {
		this.coverArt = coverArt;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine4() {
		return line4;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public String getLine5() {
		return line5;
	}

	public void setLine5(String line5) {
		this.line5 = line5;
	}

	public String getLine6() {
		return line6;
	}

	public void setLine6(String line6) {
		this.line6 = line6;
	}

	public String getLine7() {
		return line7;
	}

	public void setLine7(String line7) {
		this.line7 = line7;
	}

	public void setLine8(String line8) {
		this.line8 = line8;
	}

	public void setAlbumReview(String albumReview) {
		this.albumReview = albumReview;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = lyricsUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setMerchantSourceId(String merchantSourceId) {
		this.merchantSourceId = merchantSourceId;
	}

	public String getMercSongUrl() {
		return mercSongUrl;
	}

	public void setMercSongUrl(String mercSongUrl) {
		this.mercSongUrl = mercSongUrl;
	}

	public void setMercAlbumUrl(String mercAlbumUrl) {
		this.mercAlbumUrl = mercAlbumUrl;
	}

	public void setMercArtistUrl(String mercArtistUrl) {
		this.mercArtistUrl = mercArtistUrl;
	}

	public void setMercVideoUrl(String mercVideoUrl) {
		this.mercVideoUrl = mercVideoUrl;
	}

	public void setTimeTaken(String timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
