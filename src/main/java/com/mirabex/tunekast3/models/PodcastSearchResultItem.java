/*
 * Holds one search-result row that is either a podcast (type TYPE_PODCAST_EPISODES) or a single
 * episode (any other type), and uses that type to decide what a podcast list shows and how the row
 * is opened. The listGet* methods pick line and combined-image fields for podcasts and show,
 * episode and cell fields otherwise. getActivityClass and setupBundle then choose the screen to
 * open and fill its Bundle. For an episode opened without downloads, the item's fields are packed
 * into an Episode and a DownloadItem, which is serialized to a JSON string through the parser
 * factory. Equality is keyed on the podcast id plus, when present, the episode id.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.PodcastEpisodeActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

public class PodcastSearchResultItem implements Serializable, JsonStorable, PodcastActivity.PodcastListItem {

    /**
     * The type field starts at 0, which matches neither constant, so an item whose setType was
     * never called takes the episode branch of every type check below.
     */
    public final static int TYPE_PODCAST_EPISODES = 1;
    public final static int TYPE_EPISODE = 2;
    
	private String podcastId;
	private String podcastEpisodeId;
	private String lineName;
	private String lineDescription;
	private String lineAdditionalDescription;
	private String imageUrl;
	private String imageUrlMd5;
	private String imageSquareUrl;
	private String imageSquareMd5;
	private String imageWidth;
	private String imageHeight;
	private String imageTagId;
	private String categoryName;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellText;
	private String cellAtn;
	private String audioUrl;
	private String cellDest;
	private String podcastHost;
	private String podcastShow;
	private String podcastEpisodeDescription;
	private int preRollVideoRestartTimeout;
	private int preRollVideoPreRollAudio;

	private String preRollVideoSiteId;
	private int preRollVideoLibType;
    private String preRollVideoPartnerId;
	private String preRollVideoParameters;
	
	private String viewType;
	
    /**
     * Only stored here: getJsonData returns whatever setJsonData last set, or null, and is never
     * rebuilt from the fields.
     */
    private String jsonData;
    private boolean isLoadComplete;
    
    private String nxtScrnUrl;

    /**
     * Either TYPE_PODCAST_EPISODES or TYPE_EPISODE; every isPodcastEpisodesType check tests this
     * value.
     */
    private int type;
    
    private String preRollAudioUrl;
	
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * The context argument is unused; the stored string is returned as is.
     */
    public String getJsonData(Context context) {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
	 * @return podcastId
	 */
	public String getPodcastId() {
		return podcastId;
	}
	/**
	 * @param podcastId 
     */
	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
	}
	
	/**
	 * @return podcastEpisodeId
	 */
	public String getPodcastEpisodeId() {
		return podcastEpisodeId;
	}
	/**
	 * @param podcastEpisodeId 
     */
	public void setPodcastEpisodeId(String podcastEpisodeId) {
		this.podcastEpisodeId = podcastEpisodeId;
	}
	
	/**
	 * @return lineName
	 */
	public String getLineName() {
		return lineName;
	}
	/**
	 * @param lineName 
     */
	public void setLineName(String lineName) {
		this.lineName = lineName;
	}
	
	/**
	 * @return lineDescription
	 */
	public String getLineDescription() {
		return lineDescription;
	}
	/**
	 * @param lineDescription 
     */
	public void setLineDescription(String lineDescription) {
		this.lineDescription = lineDescription;
	}
	
	/**
	 * @return lineAdditionalDescription
	 */
	public String getLineAdditionalDescription() {
		return lineAdditionalDescription;
	}
	/**
	 * @param lineAdditionalDescription 
     */
	public void setLineAdditionalDescription(String lineAdditionalDescription) {
		this.lineAdditionalDescription = lineAdditionalDescription;
	}
	
	/**
	 * @return imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}
	/**
	 * @param imageUrl 
     */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	/**
	 * @return imageUrlMd5
	 */
	public String getImageUrlMd5() {
		return imageUrlMd5;
	}
	/**
	 * @param imageUrlMd5 
     */
	public void setImageUrlMd5(String imageUrlMd5) {
		this.imageUrlMd5 = imageUrlMd5;
	}

	/**
	 * @return imageSquareUrl
	 */
	public String getImageSquareUrl() {
		return imageSquareUrl;
	}
	/**
	 * @param imageSquareUrl
     */
	public void setImageSquareUrl(String imageSquareUrl) {
		this.imageSquareUrl = imageSquareUrl;
	}

	/**
	 * @return imageSquareMd5
	 */
	public String getImageSquareMd5() {
		return imageSquareMd5;
	}
	/**
	 * @param imageUrlMd5Square
     */
	public void setImageSquareMd5(String imageUrlMd5Square) {
		this.imageSquareMd5 = imageUrlMd5Square;
	}

    /**
	 * @return imageWidth
	 */
	public String getImageWidth() {
		return imageWidth;
	}
	/**
	 * @param imageWidth 
     */
	public void setImageWidth(String imageWidth) {
		this.imageWidth = imageWidth;
	}

    /**
	 * @return imageHeight
	 */
	public String getImageHeight() {
		return imageHeight;
	}
	/**
	 * @param imageHeight 
     */
	public void setImageHeight(String imageHeight) {
		this.imageHeight = imageHeight;
	}

    /**
	 * @return imageTagId
	 */
	public String getImageTagId() {
		return imageTagId;
	}
	/**
	 * @param imageTagId 
     */
	public void setImageTagId(String imageTagId) {
		this.imageTagId = imageTagId;
	}

    /**
	 * @return categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}
	/**
	 * @param categoryName 
     */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	
	/**
	 * @return cellImageUrl
	 */
	public String getCellImageUrl() {
		return cellImageUrl;
	}
	/**
	 * @param cellImageUrl 
     */
	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}
	
	/**
	 * @return cellImageMd5
	 */
	public String getCellImageMd5() {
		return cellImageMd5;
	}
	/**
	 * @param cellImageMd5 
     */
	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}
	
	/**
	 * @return cellText
	 */
	public String getCellText() {
		return cellText;
	}
	/**
	 * @param cellText 
     */
	public void setCellText(String cellText) {
		this.cellText = cellText;
	}
	
	/**
	 * @return cellAtn
	 */
	public String getCellAtn() {
		return cellAtn;
	}
	/**
	 * @param cellAtnUel 
     */
	public void setCellAtn(String cellAtnUel) {
		this.cellAtn = cellAtnUel;
	}
	
	/**
	 * @return audioUrl
	 */
	public String getAudioUrl() {
		return audioUrl;
	}
	/**
	 * @param audioUrl 
     */
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	
	/**
	 * @return cellDest
	 */
	public String getCellDest() {
		return cellDest;
	}
	/**
	 * @param cellDest 
     */
	public void setCellDest(String cellDest) {
		this.cellDest = cellDest;
	}
	
	/**
	 * @return podcastHost
	 */
	public String getPodcastHost() {
		return podcastHost;
	}
	/**
	 * @param podcastHost 
     */
	public void setPodcastHost(String podcastHost) {
		this.podcastHost = podcastHost;
	}
	
	/**
	 * @return podcastShow
	 */
	public String getPodcastShow() {
		return podcastShow;
	}
	/**
	 * @param podcastShow 
     */
	public void setPodcastShow(String podcastShow) {
		this.podcastShow = podcastShow;
	}
	
	/**
	 * @return podcastEpisodeDescription
	 */
	public String getPodcastEpisodeDescription() {
		return podcastEpisodeDescription;
	}
	/**
	 * @param podcastEpisodeDescription 
     */
	public void setPodcastEpisodeDescription(String podcastEpisodeDescription) {
		this.podcastEpisodeDescription = podcastEpisodeDescription;
	}
	
	/**
	 * @return viewType
	 */
	public String getViewType() {
		return viewType;
	}
	/**
	 * @param viewType 
     */
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
	
	public String getNxtScrnUrl() {
    	return nxtScrnUrl;
    }

	public void setNxtScrnUrl(String nxtScrnUrl) {
    	this.nxtScrnUrl = nxtScrnUrl;
    }

	/**
	 * @return imageSquareUrl or imageUrl
	 */
	public String getAnyImageUrl() {
		// Prefers the square image; a null or empty square URL falls back to imageUrl, which may
		// itself be null.
		return TextUtils.isEmpty(imageSquareUrl) ? imageUrl : imageSquareUrl;
	}

	/**
	 * The choice here depends only on whether imageSquareMd5 is empty, independently of which URL
	 * getAnyImageUrl picked.
	 */
	public String getMd5ForAnyImage() {
		return TextUtils.isEmpty(imageSquareMd5) ? imageUrlMd5 : imageSquareMd5;
	}

	@Override
	public int hashCode() {
		// Hashes only podcastId. This agrees with equals, because two equal items always have the
		// same podcastId or both have null.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((podcastId == null) ? 0 : podcastId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PodcastSearchResultItem other = (PodcastSearchResultItem) obj;
		// With a null podcastId, any other item with a null podcastId is equal, whatever its
		// episode id. With an id but no episode id, the other item must have the same podcastId
		// and also a null episode id. Otherwise both ids must match. For example, ids ("7", null)
		// and ("7", "3") are not equal.
		if (podcastId == null) {
			if (other.podcastId != null)
				return false;
		} else if (podcastEpisodeId == null) {
			if (other.podcastEpisodeId != null || !podcastId.equals(other.podcastId))
				return false;
		} else if (!podcastId.equals(other.podcastId) || !podcastEpisodeId.equals(other.podcastEpisodeId))
			return false;
		return true;
	}

	public int getType() {
    	return type;
    }

    public boolean isPodcastEpisodesType() {
    	return type == TYPE_PODCAST_EPISODES; 
    }

    public boolean isEpidodesType() {
    	return type == TYPE_EPISODE; 
    }

	public void setType(int type) {
    	this.type = type;
    }

	@Override
	public String toString() {
		return "PodcastSearchResultItem{" +
				"podcastId='" + podcastId + '\'' +
				", podcastEpisodeId='" + podcastEpisodeId + '\'' +
				", lineName='" + lineName + '\'' +
				", lineDescription='" + lineDescription + '\'' +
				", lineAdditionalDescription='" + lineAdditionalDescription + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", imageUrlMd5='" + imageUrlMd5 + '\'' +
				", imageSquareUrl='" + imageSquareUrl + '\'' +
				", imageSquareMd5='" + imageSquareMd5 + '\'' +
				", imageWidth='" + imageWidth + '\'' +
				", imageHeight='" + imageHeight + '\'' +
				", imageTagId='" + imageTagId + '\'' +
				", categoryName='" + categoryName + '\'' +
				", cellImageUrl='" + cellImageUrl + '\'' +
				", cellImageMd5='" + cellImageMd5 + '\'' +
				", cellText='" + cellText + '\'' +
				", cellAtn='" + cellAtn + '\'' +
				", audioUrl='" + audioUrl + '\'' +
				", cellDest='" + cellDest + '\'' +
				", podcastHost='" + podcastHost + '\'' +
				", podcastShow='" + podcastShow + '\'' +
				", podcastEpisodeDescription='" + podcastEpisodeDescription + '\'' +
				", preRollVideoRestartTimeout=" + preRollVideoRestartTimeout +
				", preRollVideoPreRollAudio=" + preRollVideoPreRollAudio +
				", preRollVideo (SiteId='" + preRollVideoSiteId + '\'' +
				", LibType='" + preRollVideoLibType + '\'' +
				", PartnerId='" + preRollVideoPartnerId + '\'' +
				", Parameters='" + preRollVideoParameters + '\'' +
				" )" +
				", viewType='" + viewType + '\'' +
				", jsonData='" + jsonData + '\'' +
				", nxtScrnUrl='" + nxtScrnUrl + '\'' +
				'}';
	}

	/**
	 * Podcast rows show lineName, lineDescription and the square-or-plain image. Every other row
	 * shows podcastShow, podcastEpisodeDescription and the cell image fields.
	 */
	@Override
	public String listGetName() {
		return isPodcastEpisodesType() ? getLineName() : getPodcastShow();
	}

	@Override
	public String listGetDescription() {
		return isPodcastEpisodesType() ? getLineDescription() : getPodcastEpisodeDescription();
	}

	@Override
	public String listGetImageUrl() {
		return isPodcastEpisodesType() ? getAnyImageUrl() : getCellImageUrl();
	}

	@Override
	public String listGetImageMd5() {
		return isPodcastEpisodesType() ? getMd5ForAnyImage() : getCellImageMd5();
	}

	@Override
	public String listGetImageWidth() {
		// Non-podcast rows return an empty string rather than null for the width, and likewise for
		// the height below.
		return isPodcastEpisodesType() ? getImageWidth() : "";
	}

	@Override
	public String listGetImageHeight() {
		return isPodcastEpisodesType() ? getImageHeight() : "";
	}

	@Override
	public void setupBundle(ParserFactory parserFactory, Bundle bundle, boolean useDownloads) {
		 // There are three cases. A podcast passes its descriptions and next-screen URL. An
		 // episode with downloads passes only the next-screen URL as "uri". Any other episode
		 // passes a serialized DownloadItem built from this item.
		 if (isPodcastEpisodesType()) {
			 bundle.putString("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", getLineAdditionalDescription());
			 bundle.putString("EXTRA_PODCAST_DESCRIPTION", getLineDescription());
			 bundle.putString("SHARED_NEXT_SCREEN_URL", getNxtScrnUrl());
		 } else if (useDownloads) {
		   // This Bundle carries no DownloadItem; the receiving screen gets only the URL and the
		   // finish-on-completion flag.
		   bundle.putString("uri", getNxtScrnUrl());
		   bundle.putBoolean("finish_on_completion", true);
		 } else {
			 // The Episode is assembled from this row: an empty duration, podcastShow used as the
			 // title, and the episode id taken from podcastEpisodeId.
			 Episode episode = new Episode();
			 episode.setAudioUrl(getAudioUrl());
			 episode.setDuration("");
			 episode.setEpisodeDescription(getPodcastEpisodeDescription());
			 episode.setEpisodeTitle(getPodcastShow());
			 episode.setId(getPodcastEpisodeId());

			 final DownloadItem downloadItem = new DownloadItem();
			 downloadItem.setEpisode(episode);
			 downloadItem.setPodcastId(getPodcastId());
			 downloadItem.setPodcastImgUrl(getAnyImageUrl());
			 downloadItem.setPodcastImgMd5(getMd5ForAnyImage());
			 downloadItem.setPodcastImgHeight(getImageHeight());
			 downloadItem.setPodcastImgWidth(getImageWidth());
			 downloadItem.setPodcastName(getPodcastShow());
			 // This can be null when no site id or partner id is set, so a DownloadItem may carry
			 // no interstitial data.
			 downloadItem.setAdInterstitialData(extractPreRollVideoData());
			 downloadItem.setPodcastPreRollVideoPeriod(getPreRollVideoRestartTimeout());
			 downloadItem.setPodcastPreRollAudioVideoState(getPreRollVideoPreRollAudio());
			 downloadItem.setPodcastPreRollAudioUrl(getPreRollAudioUrl());
			 // The description falls back through podcastEpisodeDescription, then lineDescription,
			 // and is never null. For example, null then "About" gives "About", and two empty
			 // values give "".
			 String description = getPodcastEpisodeDescription();
			 if (TextUtils.isEmpty(description)) {
				 description = getLineDescription();
				 if (TextUtils.isEmpty(description)) {
					 description = "";
				 }
			 }
			 downloadItem.setPodcastDescription(description);
			 downloadItem.setTrackName(getLineAdditionalDescription());

			 // These flags tell the receiving screen not to use downloads and to disable
			 // next/previous episode navigation for this one-off episode.
			 bundle.putBoolean("EXTRA_USE_DOWNLOADS", false);
			 bundle.putBoolean("EXTRA_DISABLE_NEXT_PREV_EPISODE", true);

			 // This assumes the factory returns a DownloadItemParser for DownloadItem.class; any
			 // other parser type makes the cast throw ClassCastException. The JSON string is
			 // stored under the key "DownloadItem", the simple class name.
			 DownloadItemParser downloadItemParser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
			 String stringValue = downloadItemParser.serialize(downloadItem, null).toString();
			 bundle.putString(DownloadItem.class.getSimpleName(), stringValue);
		 }
	}

	public int getPreRollVideoRestartTimeout() {
		return preRollVideoRestartTimeout;
	}

	public void setPreRollVideoRestartTimeout(int preRollVideoRestartTimeout) {
		this.preRollVideoRestartTimeout = preRollVideoRestartTimeout;
	}

	public int getPreRollVideoPreRollAudio() {
		return preRollVideoPreRollAudio;
	}

	public void setPreRollVideoPreRollAudio(int preRollVideoPreRollAudio) {
		this.preRollVideoPreRollAudio = preRollVideoPreRollAudio;
	}

	public String getPreRollVideoSiteId() {
		return preRollVideoSiteId;
	}

	public void setPreRollVideoSiteId(String preRollVideoSiteId) {
		this.preRollVideoSiteId = preRollVideoSiteId;
	}

	public String getPreRollVideoPartnerId() {
		return preRollVideoPartnerId;
	}

	public int getPreRollVideoLibType() {
		return preRollVideoLibType;
	}

	public void setPreRollVideoLibType(int preRollVideoLibType) {
		this.preRollVideoLibType = preRollVideoLibType;
	}

	public void setPreRollVideoPartnerId(String preRollVideoPartnerId) {
		this.preRollVideoPartnerId = preRollVideoPartnerId;
	}

	public String getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(String preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}


	@Override
	public Class getActivityClass(boolean downloadsEnabled) {
		// These choices follow the same type test and boolean as setupBundle's branches. When both
		// are given the same flag, PodcastEpisodeActivity gets the podcast extras, VideoActivity
		// gets the "uri" bundle, and EpisodeActivity gets the serialized DownloadItem.
		if (isPodcastEpisodesType()) return PodcastEpisodeActivity.class;
		else {
			return downloadsEnabled ? VideoActivity.class : EpisodeActivity.class;
		}
	}

	public String getPreRollAudioUrl() {
		return preRollAudioUrl;
	}

	public void setPreRollAudioUrl(String preRollAudioUrl) {
		this.preRollAudioUrl = preRollAudioUrl;
	}

	public AdInterstitialData extractPreRollVideoData() {

		// Both the site id and the partner id must be non-empty. Parameters and lib type are
		// copied as they are, even when they are null or 0.
		if (TextUtils.isEmpty(preRollVideoSiteId) || TextUtils.isEmpty(preRollVideoPartnerId)) return null;

		AdInterstitialData adInterstitialData = new AdInterstitialData();
		// The object is marked complete because it is built entirely from values this item already
		// holds, not loaded later.
		adInterstitialData.setLoadComplete(true);
		adInterstitialData.setPartnerId(preRollVideoPartnerId);
		adInterstitialData.setSiteId(preRollVideoSiteId);
		adInterstitialData.setParameters(preRollVideoParameters);
		adInterstitialData.setAdLibType(preRollVideoLibType);
		return adInterstitialData;
	}
}
