/*
 * Holds one episode cell's text fields as plain strings, on top of what CommonCellItem provides.
 * Every setter stores its argument as given and every getter returns it unchanged. There is no
 * parsing, validation or defaulting, so any field that was never set reads back as null.
 */
package com.mirabex.tunekast3.models;

public class PodcastCellItem extends CommonCellItem {

    private String episodeId;
    private String episodeTitle;
    private String episodeDescription;
    private String episodeSubtitle;
    private String episodeImageUrl;
    /**
     * Stored next to the image URL but never compared with it; nothing in this class computes or
     * checks this value.
     */
    private String episodeImageMd5;
    /**
     * Width and height are kept as strings, so a caller that needs numbers must parse them itself
     * and handle null or non-numeric text.
     */
    private String episodeImageWidth;
    private String episodeImageHeight;
    private String episodeTag;
    private String episodeCategoryName;
    private String episodeNextScreemUrl;
    /**
     * Kept separately from episodeId; nothing here links the two ids beyond storing both.
     */
    private String episodePodcastId;
    private String episodePodcastShow;
    private String episodePodcastHost;

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String id) {
        episodeId = id;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String title) {
        episodeTitle = title;
    }

    public String getEpisodeDescription() {
        return episodeDescription;
    }

    public void setEpisodeDescription(String description) {
        episodeDescription = description;
    }

    public String getEpisodeSubtitle() {
        return episodeSubtitle;
    }

    public void setEpisodeSubtitle(String subtitle) {
        episodeSubtitle = subtitle;
    }

    public String getEpisodeImageUrl() {
        return episodeImageUrl;
    }

    public void setEpisodeImageUrl(String url) {
        episodeImageUrl = url;
    }

    public String getEpisodeImageMd5() {
        return episodeImageMd5;
    }

    public void setEpisodeImageMd5(String md5) {
        episodeImageMd5 = md5;
    }

    public String getEpisodeImageWidth() {
        return episodeImageWidth;
    }

    /**
     * From here on, setters assign through this. because the parameter has the same name as the
     * field; the earlier setters use differently named parameters, with the same effect.
     */
    public void setEpisodeImageWidth(String episodeImageWidth) {
        this.episodeImageWidth = episodeImageWidth;
    }

    public String getEpisodeImageHeight() {
        return episodeImageHeight;
    }

    public void setEpisodeImageHeight(String episodeImageHeight) {
        this.episodeImageHeight = episodeImageHeight;
    }

    public String getEpisodeTag() {
        return episodeTag;
    }

    public void setEpisodeTag(String episodeTag) {
        this.episodeTag = episodeTag;
    }

    public String getEpisodeCategoryName() {
        return episodeCategoryName;
    }

    public void setEpisodeCategoryName(String episodeCategoryName) {
        this.episodeCategoryName = episodeCategoryName;
    }

    public String getEpisodeNextScreemUrl() {
        return episodeNextScreemUrl;
    }

    public void setEpisodeNextScreemUrl(String episodeNextScreemUrl) {
        this.episodeNextScreemUrl = episodeNextScreemUrl;
    }

    public String getEpisodePodcastId() {
        return episodePodcastId;
    }

    public void setEpisodePodcastId(String episodePodcastId) {
        this.episodePodcastId = episodePodcastId;
    }

    public String getEpisodePodcastShow() {
        return episodePodcastShow;
    }

    public void setEpisodePodcastShow(String episodePodcastShow) {
        this.episodePodcastShow = episodePodcastShow;
    }

    public String getEpisodePodcastHost() {
        return episodePodcastHost;
    }

    public void setEpisodePodcastHost(String episodePodcastHost) {
        this.episodePodcastHost = episodePodcastHost;
    }
}
