/*
 * Holds one page-based listing of a channel's video episodes along with the paging data, error
 * details and cached JSON text from the fetch that produced it. Episodes accumulate through
 * addEpisode, and isEol uses the page token and the total count to decide whether more pages
 * remain. getJsonData fills its cache from generateJson only when no text has been set.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class YoutubeChannel implements Serializable, JsonStorable {
	private static final long serialVersionUID = 7973233489748981382L;
	private String channelId;
	private String kind;
	private String etag;
	private String nextPageToken;
	private int pageInfoResultsPerPage;
	private int pageInfoTotalResults;
	private String ErrorCode;
	private String ErrorMessage;
	private boolean hasError;
	private String url;
	private String title;
	private String jsonData;
	private boolean isLoadComplete;
	private List<YoutubeVideoEpisode> episodes = new ArrayList<>();

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public String getJsonData(Context context) {
		// Treats both null and empty cached text as missing, then stores the generated text so
		// later calls return it without regenerating.
		if (TextUtils.isEmpty(jsonData)) {
			jsonData = generateJson().toString();
		}

		return jsonData;
	}

	public JSONObject generateJson() {
		JSONObject result = new JSONObject();

		return result;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public List<YoutubeVideoEpisode> getEpisodes() {
		return episodes;
	}

	public int getSize() {
		// Returns 0 rather than failing if the list is null.
		if (episodes != null) {
			return episodes.size();
		}
		return 0;
	}

	public void addEpisode(YoutubeVideoEpisode episode) {
		if (episodes != null) {
			episodes.add(episode);
		}
	}

	/**
	 * Negative or out-of-range positions return null instead of throwing.
	 */
	public YoutubeVideoEpisode getEpisode(int position) {
		if (episodes != null && position >= 0 && position < episodes.size()) {
			return episodes.get(position);
		}
		return null;
	}

	/**
	 * Empties the episode list in place, so any reference obtained earlier from getEpisodes sees
	 * the clear as well.
	 */
	public void clearPodcastEpisodes() {
		if (episodes != null) {
			episodes.clear();
		}
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}

	public int getPageInfoResultsPerPage() {
		return pageInfoResultsPerPage;
	}

	public void setPageInfoResultsPerPage(int pageInfoResultsPerPage) {
		this.pageInfoResultsPerPage = pageInfoResultsPerPage;
	}

	public int getPageInfoTotalResults() {
		return pageInfoTotalResults;
	}

	public void setPageInfoTotalResults(int pageInfoTotalResults) {
		this.pageInfoTotalResults = pageInfoTotalResults;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String errorCode) {
		ErrorCode = errorCode;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	public boolean hasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Reports the end of the listing when the loaded count reaches the reported total or when no
	 * next-page token exists; for example, 50 episodes of 120 with a token gives false, while the
	 * same counts with a null or empty token give true.
	 */
	public boolean isEol() {
		return episodes.size() >= getPageInfoTotalResults()
				|| TextUtils.isEmpty(nextPageToken);
	}

}
