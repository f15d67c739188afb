/*
 * Models a podcast: its identity, display fields, banner, interstitial and pre-roll ad settings,
 * paging state, and a growing list of Episode objects. Data comes in through the setters and
 * addEpisode, or through copyFrom for a subset of fields. getJsonData merges several display
 * fields into the raw JSON stored by setJsonData, for persistence through JsonStorable. isEol
 * derives the paging end from nextListUrl and eol. Equality and hashing depend only on podcastId,
 * so two instances with the same id are equal even when their episode lists differ.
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

public class PodcastEpisode implements Serializable, JsonStorable {

    /**
     * These three values select how pre-roll video and audio play; stateName turns any of them
     * into a readable label.
     */
    public static final int PRE_ROLL_VIDEO_AUDIO_TYPE_DEFAULT     = -1;
    public static final int PRE_ROLL_VIDEO_AUDIO_TYPE_PLAY_BOTH   = 0;
    public static final int PRE_ROLL_VIDEO_AUDIO_TYPE_PLAY_ONE    = 1;

    /**
     * This alias has the same value, -1, as DEFAULT, so only one of the two names can appear as a
     * case label in a single switch; stateName uses this alias.
     */
    public static final int PRE_ROLL_VIDEO_AUDIO_TYPE_PLAY_AUDIO   = PRE_ROLL_VIDEO_AUDIO_TYPE_DEFAULT;

    /**
     * A fixed id lets previously serialized instances deserialize while the fields stay
     * compatible; changing it makes those stored objects unreadable.
     */
    private static final long serialVersionUID = 3086225929412754568L;
    private boolean isLoadComplete;
    /**
     * Raw JSON text stored by setJsonData. getJsonData parses it and writes display fields over
     * it, so it must hold a JSON object for that method to return anything.
     */
    private String jsonData;
    private String podcastId;
    private String vpodcastId;
    private String imgHeight;
    private String imgWidth;
    private String name;
    private String tagId;
    private String podcastName;
    private String adListPartnerId;
    private String adListParameters;
    private String adListPollTime;
    private String adListSiteId;
    private String adListHeight;
    private String adListWidth;
    private String podcastDescription;
    private String imgUrlMd5;
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;
    private String categoryName;
    private String preRollAudioUrl;
    private String preRollAudioMd5;
    private int preRollVideoRestartTimeout;
    private int preRollVideoPreRollAudio;
    private String pageName;
    private boolean isVideo = false;
    private String eol;
    private String nextListUrl;
    /**
     * Starts as an empty list and is never reassigned by this class. getEpisodes hands out this
     * live list itself, so changes made through it show up here.
     */
    private List<Episode> episodes = new ArrayList<>();
    private String searchUrl;
    private String imgUrl;

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    private String preRollVideoSiteId;
    private String preRollVideoPartnerId;
    private int preRollVideoLibType;
    private String preRollVideoParameters;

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
        // Parses the stored JSON, then writes line1, img_url, img_md5, internal_name,
        // internal_video and search_url over any keys with the same names. If jsonData does not
        // parse as an object, the exception is logged, obj stays null and the method returns null.
        // With Android's JSONObject, putting a null value removes that key rather than storing
        // null.
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonData);
            obj.put("line1", podcastName);
            obj.put("img_url", imgUrl);
            obj.put("img_md5", imgUrlMd5);
            obj.put("internal_name", name);
            obj.put("internal_video", isVideo);
            obj.put("search_url", searchUrl);
        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to get json", e);
        }
        // Once parsing succeeds, obj is non-null, so a failure in a later put still returns the
        // partly updated object.
        return obj != null ? obj.toString() : null;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getVpodcastId() {
        return vpodcastId;
    }

    public void setVpodcastId(String vpodcastId) {
        this.vpodcastId = vpodcastId;
    }

    public String getEol() {
        return eol;
    }

    public boolean isEol() {
        // The list has ended when there is no next-page URL, or when eol is exactly "1". Example:
        // a non-empty nextListUrl with eol "0" gives false, so more pages can load; a null
        // nextListUrl gives true whatever eol holds.
        return TextUtils.isEmpty(nextListUrl) || (!TextUtils.isEmpty(eol) && "1".equals(eol));
    }

    public void setEol(String eol) {
        this.eol = eol;
    }

    public String getAdListPollTime() {
        return adListPollTime;
    }

    public void setAdListPollTime(String adPollTime) {
        this.adListPollTime = adPollTime;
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

    public String getName() {
        return name;
    }

    public void setName(String station_name) {
        this.name = station_name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String compressedPodcastLogoUrl) {
        this.imgUrl = compressedPodcastLogoUrl;
    }

    public String getImgUrlMd5() {
        return imgUrlMd5;
    }

    public void setImgUrlMd5(String imgUrlMd5) {
        this.imgUrlMd5 = imgUrlMd5;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(String podcastLogoWidth) {
        this.imgWidth = podcastLogoWidth;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(String podcastLogoHeight) {
        this.imgHeight = podcastLogoHeight;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tag_id) {
        this.tagId = tag_id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNextListUrl() {
        return nextListUrl;
    }

    public void setNextListUrl(String nextListUrl) {
        this.nextListUrl = nextListUrl;
    }

    public String getAdListSiteId() {
        return adListSiteId;
    }

    public void setAdListSiteId(String adListSiteId) {
        this.adListSiteId = adListSiteId;
    }

    public String getAdListPartnerId() {
        return adListPartnerId;
    }

    public void setAdListPartnerId(String adListPartnerId) {
        this.adListPartnerId = adListPartnerId;
    }

    public String getAdListParameters() {
        return adListParameters;
    }

    public void setAdListParameters(String adListParameters) {
        this.adListParameters = adListParameters;
    }

    public String getAdListWidth() {
        return adListWidth;
    }

    public void setAdListWidth(String adlistWidth) {
        this.adListWidth = adlistWidth;
    }

    public String getAdListHeight() {
        return adListHeight;
    }

    public void setAdListHeight(String adListHeight) {
        this.adListHeight = adListHeight;
    }

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPreRollAudioMd5() {
        return preRollAudioMd5;
    }

    public void setPreRollAudioMd5(String preRollAudioMd5) {
        this.preRollAudioMd5 = preRollAudioMd5;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public List<Episode> getEpisodes() {
        return episodes;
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

    public int getSize() {
        // Returns 0 rather than throwing if the list is null.
        return episodes != null ? episodes.size() : 0;
    }

    public void addEpisode(Episode episode) {
        // Appends without checking for null or duplicates, so the same Episode can appear more
        // than once.
        if (episodes != null)
            episodes.add(episode);
    }

    public Episode getEpisode(int index) {
        Episode episode = null;
        if (episodes != null) {
            // An out-of-range index returns null instead of throwing. For example, index 3 on a
            // list of three episodes, or index -1, both give null.
            if (index >= 0 && index < episodes.size())
                episode = episodes.get(index);
        }
        return episode;
    }

    public int getPreRollVideoLibType() {
        return preRollVideoLibType;
    }

    public void setPreRollVideoLibType(int preRollVideoLibType) {
        this.preRollVideoLibType = preRollVideoLibType;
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

    public void setPreRollVideoPartnerId(String preRollVideoPartnerId) {
        this.preRollVideoPartnerId = preRollVideoPartnerId;
    }

    public String getPreRollVideoParameters() {
        return preRollVideoParameters;
    }

    public void setPreRollVideoParameters(String preRollVideoParameters) {
        this.preRollVideoParameters = preRollVideoParameters;
    }

    public void clearPodcastEpisodes() {
        if (episodes != null) {
            // Empties the existing list object, so any reference obtained from getEpisodes also
            // sees it empty.
            episodes.clear();
        }
    }

    public static String stateName(int state) {
        String name = "";
        // Maps -1 to the audio-only label, 1 to play-one and 0 to play-both. Any other value, such
        // as 2, falls to the default label.
        switch (state) {
            case PRE_ROLL_VIDEO_AUDIO_TYPE_PLAY_AUDIO:
                name = "Old, play just Audio";
                break;
            case PRE_ROLL_VIDEO_AUDIO_TYPE_PLAY_ONE:
                name = "Play one Video or Audio";
                break;
            case PRE_ROLL_VIDEO_AUDIO_TYPE_PLAY_BOTH:
                name = "Play both Video and Audio";
                break;
            default:
                name = "Unknown, use default";
                break;
        }
        return name;
    }
    @Override
    public int hashCode() {
        // Hashes only podcastId, to match equals, so adding episodes never changes the hash. A
        // null id gives 31 * 1 + 0 = 31.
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
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a PodcastEpisode, even with the same id.
        if (getClass() != obj.getClass())
            return false;
        PodcastEpisode other = (PodcastEpisode) obj;
        // Two instances whose ids are both null count as equal.
        if (podcastId == null) {
            if (other.podcastId != null)
                return false;
        } else if (!podcastId.equals(other.podcastId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists most fields but leaves out isLoadComplete, jsonData, vpodcastId, tagId and the
        // episode list.
        return "PodcastEpisode{" +
                "podcastId='" + podcastId + "', " +
                "podcastName='" + podcastName + "', " +
                "podcastDescription='" + podcastDescription + "', " +
                "name='" + name + "', " +
                "imgUrl='" + imgUrl + "', " +
                "imgUrlMd5='" + imgUrlMd5 + "', " +
                "imgWidth='" + imgWidth + "', " +
                "imgHeight='" + imgHeight + "', " +
                "categoryName='" + categoryName + "', " +
                "nextListUrl='" + nextListUrl + "', " +
                "banner: (" +
                "SiteId='" + adListSiteId + "', " +
                "PollTime='" + adListPollTime + "', " +
                "PartnerId='" + adListPartnerId + "', " +
                "Parameters='" + adListParameters + "', " +
                "Width='" + adListWidth + "', " +
                "Height='" + adListHeight + "' ), " +
                "interstitial : (" +
                "SiteId='" + adInterstitialImageSiteId + "', " +
                "PartnerId='" + adInterstitialImagePartnerId + "', " +
                "Parameters='" + adInterstitialImageParameters + "', " +
                "Width='" + adInterstitialImageWidth + "', " +
                "Height='" + adInterstitialImageHeight + "' ), " +
                "preRollAudioUrl='" + preRollAudioUrl + "', " +
                "preRollAudioMd5='" + preRollAudioMd5 + "', " +
                "preRollVideoRestartTimeout=" + preRollVideoRestartTimeout + ", " +
                "preRollVideoPreRollAudio=" + preRollVideoPreRollAudio + ", " +
                "preRollVideo (" +
                "SiteId='" + preRollVideoSiteId + "', " +
                "PartnerId='" + preRollVideoPartnerId + "', " +
                "LibType='" + preRollVideoLibType + "', " +
                "Parameters='" + preRollVideoParameters + "' ), " +
                "pageName='" + pageName + "', " +
                "eol='" + eol + "', " +
                "searchUrl='" + searchUrl + "', " +
                "isVideo=" + isVideo +
                "}";
    }

    /**
     * Extract Interstitial object from containing preRollVideo data
     *
     * @return AdInterstitialData or null if no valid preroll data
     */
    public AdInterstitialData extractPreRollVideoData() {
        // Same rule as the cell master's version: both ids must be non-empty, while parameters and
        // library type pass through unchecked.
        if (!TextUtils.isEmpty(preRollVideoSiteId) && !TextUtils.isEmpty(preRollVideoPartnerId)) {
            AdInterstitialData data = new AdInterstitialData();
            data.setLoadComplete(true);
            data.setPartnerId(preRollVideoPartnerId);
            data.setSiteId(preRollVideoSiteId);
            data.setParameters(preRollVideoParameters);
            data.setAdLibType(preRollVideoLibType);
            return data;
        } else {
            return null;
        }
    }

    /**
     * Extract banner ad request properties for the list
     */
    public AdRequestProperties listGetAdProperties() {
        // Builds a new properties object on every call. Height, width and poll time reach the
        // FromString setters as the raw strings, null included.
        AdRequestProperties prop = new AdRequestProperties();
        prop.setPartnerId(getAdListPartnerId());
        prop.setSiteId(getAdListSiteId());
        prop.setAdParameters(getAdListParameters());
        prop.setHeightFromString(getAdListHeight());
        prop.setWidthFromString(getAdListWidth());
        prop.setPollTimeFromString(getAdListPollTime());
        return prop;
    }

    /**
     * Copies only the id, the banner ad fields, the category and eol; the name, images, pre-roll
     * settings, nextListUrl and the rest keep their current values. Because nextListUrl is not
     * copied, isEol here can differ from other's even after eol is copied.
     */
    public void copyFrom(PodcastEpisode other) {
        this.setPodcastId(other.getPodcastId());

        this.setAdListPartnerId(other.getAdListPartnerId());
        this.setAdListParameters(other.getAdListParameters());
        this.setAdListSiteId(other.getAdListSiteId());
        this.setAdListPollTime(other.getAdListPollTime());
        this.setAdListHeight(other.getAdListHeight());
        this.setAdListWidth(other.getAdListWidth());

        this.setCategoryName(other.getCategoryName());

        // Appends to the current list rather than replacing it, so calling copyFrom twice with the
        // same source lists each episode twice.
        this.episodes.addAll(other.getEpisodes());

        this.setEol(other.getEol());
    }
}
