/*
 * Holds one podcast's metadata as strings filled in through setters, and presents it to
 * PodcastActivity through the list-item interface: name, description, a square-first image URL
 * with its matching MD5, and image size. When an item is chosen, setupBundle copies its name,
 * descriptions and next-screen URL into a Bundle under fixed string keys, and getActivityClass
 * names PodcastEpisodeActivity as the screen to open. Equality and hashing depend on podcastId
 * alone. Raw JSON text and a load-complete flag are kept for JsonStorable, and this class only
 * stores and returns them.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.PodcastEpisodeActivity;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * This class holds data for list item of Podcast list.
 */
public class PodcastItem implements Serializable, JsonStorable, PodcastActivity.PodcastListItem {

    /**
     * Kept fixed so Java serialization can read back stored instances; changing it makes reading
     * previously serialized objects fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1396423422925049854L;

    private boolean isLoadComplete;
    /**
     * Raw JSON text held for JsonStorable; it is null until setJsonData is called, and no method
     * here parses it.
     */
    private String jsonData;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * The context argument is ignored; the stored string is returned as is.
     */
    @Override
    public String getJsonData(Context context) {
        return this.jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /** The podcast id. */
    private String podcastId;

    /** The podcast name. */
    private String podcastName;

    /** The podcast description. */
    private String podcastDescription;

    /** The podcast additional description. */
    private String podcastAdditionalDescription;

    /** The podcast img url. */
    private String imgUrl;

    /** The podcast square img url. */
    private String imgSquareUrl;

    /** MD5 of the podcast img url */
    private String imgUrlMd5;

    /** MD5 of the podcast square img url */
    private String imgSquareMd5;

    /** The podcast image width. */
    private String imgWidth;

    /** The podcast image height. */
    private String imgHeight;

    /** The podcast tag id. */
    private String tagId;

    /** The podcast category name. */
    private String categoryName;

    /** The podcast next screen url. */
    private String nxtScrnUrl;

    public String getPodcastId() {
        return this.podcastId;
    }

    public void setPodcastId(final String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPodcastName() {
        return this.podcastName;
    }

    public void setPodcastName(final String podcastName) {
        this.podcastName = podcastName;
    }

    public String getPodcastDescription() {
        return this.podcastDescription;
    }

    public void setPodcastDescription(final String podcastDescription) {
        this.podcastDescription = podcastDescription;
    }

    public String getPodcastAdditionalDescription() {
        return this.podcastAdditionalDescription;
    }

    public void setPodcastAdditionalDescription(final String podcastAdditionalDescription) {
        this.podcastAdditionalDescription = podcastAdditionalDescription;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    /**
     * Prefers the square image and falls back to imgUrl when the square URL is null or empty; for
     * example imgSquareUrl "" with imgUrl "a.png" gives "a.png".
     */
    public String getAnyImageUrl() {
        return TextUtils.isEmpty(imgSquareUrl) ? imgUrl : imgSquareUrl;
    }

    /**
     * Chooses by the square URL, not by the MD5 fields, so the hash always pairs with the URL from
     * getAnyImageUrl; if the square URL is set but its MD5 is null, null is returned with no
     * fallback to imgUrlMd5.
     */
    public String getMd5ForAnyImage() {
        return TextUtils.isEmpty(imgSquareUrl) ? imgUrlMd5 : imgSquareMd5;
    }

    public void setImgUrl(final String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgSquareUrl() {
        return this.imgSquareUrl;
    }

    public void setImgSquareUrl(final String imgSquareUrl) {
        this.imgSquareUrl = imgSquareUrl;
    }

    public String getImgUrlMd5() {
        return this.imgUrlMd5;
    }

    public void setImgUrlMd5(final String imgUrlMd5) {
        this.imgUrlMd5 = imgUrlMd5;
    }

    public String getImgSquareMd5() {
        return this.imgSquareMd5;
    }

    public void setImgSquareMd5(final String imgSquareMd5) {
        this.imgSquareMd5 = imgSquareMd5;
    }

    /**
     * Width and height are kept as strings and are not parsed in this class.
     */
    public String getImgWidth() {
        return this.imgWidth;
    }

    public void setImgWidth(final String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getImgHeight() {
        return this.imgHeight;
    }

    public void setImgHeight(final String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getTagId() {
        return this.tagId;
    }

    public void setTagId(final String tagId) {
        this.tagId = tagId;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    public void setCategoryName(final String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNxtScrnUrl() {
        return this.nxtScrnUrl;
    }

    public void setNxtScrnUrl(final String nxtScrnUrl) {
        this.nxtScrnUrl = nxtScrnUrl;
    }

    @Override
    public int hashCode() {
        // Only podcastId feeds the hash, matching equals; an item with a null id hashes to 31 * 1
        // + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.podcastId == null) ? 0 : this.podcastId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a PodcastItem even
        // with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PodcastItem other = (PodcastItem) obj;
        // Items are equal when their ids match even if names or images differ, and two items with
        // null ids are equal, so sets and contains checks treat such items as duplicates.
        if (this.podcastId == null) {
            if (other.podcastId != null) {
                return false;
            }
        } else if (!this.podcastId.equals(other.podcastId)) {
            return false;
        }
        return true;
    }

    /**
     * Lists most fields but leaves out imgSquareMd5, the image size, the JSON text and the load
     * flag.
     */
    @Override
    public String toString() {
        return "PodcastItem [podcastId=" + this.podcastId + ", podcastName=" + this.podcastName + ", podcastDescription="
                + this.podcastDescription + ", podcastAdditionalDescription=" + this.podcastAdditionalDescription
                + ", imgUrl=" + this.imgUrl + ", imgSquareUrl=" + this.imgSquareUrl + ", imgUrlMd5=" + this.imgUrlMd5
                + ", tagId=" + this.tagId + ", categoryName=" + this.categoryName + ", nxtScrnUrl=" + this.nxtScrnUrl
                + "]";
    }

    @Override
    public String listGetName() {
        return getPodcastName();
    }

    @Override
    public String listGetDescription() {
        return getPodcastDescription();
    }

    /**
     * Goes through the square-first choice rather than imgUrl, and listGetImageMd5 follows the
     * same choice so URL and hash stay paired.
     */
    @Override
    public String listGetImageUrl() {
        return getAnyImageUrl();
    }

    @Override
    public String listGetImageMd5() {
        return getMd5ForAnyImage();
    }

    @Override
    public String listGetImageWidth() {
        return getImgWidth();
    }

    @Override
    public String listGetImageHeight() {
        return getImgHeight();
    }

    /**
     * Values are put as given, so null fields become null Bundle entries; the receiving screen
     * must read the same key strings exactly as spelled here.
     */
    @Override
    public void setupBundle(final ParserFactory parserFactory, final Bundle bundle, final boolean isVideo){
        bundle.putBoolean("isVideo", isVideo);
        bundle.putString("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", getPodcastAdditionalDescription());
        bundle.putString("EXTRA_PODCAST_DESCRIPTION", getPodcastDescription());
        bundle.putString("EXTRA_PODCAST_NAME", getPodcastName());
        bundle.putString("SHARED_NEXT_SCREEN_URL", getNxtScrnUrl());
    }

    /**
     * isVideo is ignored: every item opens PodcastEpisodeActivity.
     */
    @Override
    public Class getActivityClass(final boolean isVideo) {
        return PodcastEpisodeActivity.class;
    }
}
