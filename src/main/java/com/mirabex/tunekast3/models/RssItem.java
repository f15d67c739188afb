/*
 * Serializable feed entry with its images, whose equals and hashCode decide when two parsed items
 * count as the same. ImageInfo equality covers url, md5, size and credit, while its hash uses only
 * url and size. RssItem equality covers title, link, source, guid, feed URL and images, while its
 * hash uses only title, link and guid. Each hash uses a subset of the fields its equals compares,
 * so equal objects always share a hash.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class RssItem implements Serializable {
	private static final long serialVersionUID = -1398513660745720871L;

	/** An image of the item: from the feed's image, media:thumbnail or the first img of its text. */
	public static class ImageInfo implements Serializable {
		private static final long serialVersionUID = 5046376291853024117L;

		/**
		 * Public and mutable; changing one after the image sits in a hash-based collection changes
		 * its hash.
		 */
		public String url;
		public String md5;
		public int width;
		public int height;
		public String credit;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// md5 and credit are left out, so images that differ only in them share a hash but are
			// not equal.
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			result = prime * result + width;
			result = prime * result + height;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			ImageInfo other = (ImageInfo) obj;
			// TextUtils.equals treats two nulls as equal, so images missing the same strings still
			// match.
			return TextUtils.equals(url, other.url) && TextUtils.equals(md5, other.md5)
					&& width == other.width && height == other.height
					&& TextUtils.equals(credit, other.credit);
		}
	}

	private String title;
	private String link;
	private String source;
	private String guid;
	private String rssUrl;
	private Date pubDate;
	/**
	 * Starts empty, not null; addImage needs a non-null list, so a null passed to setImages makes
	 * later addImage calls throw.
	 */
	private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public ArrayList<ImageInfo> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageInfo> images) {
		this.images = images;
	}

	public void addImage(ImageInfo image) {
		images.add(image);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Source, feed URL and images are left out; a subset of what equals compares keeps equal
		// items on equal hashes.
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		return result;
	}

	/** Items are the same when they show the same: the publication date, set to "now" when missing, is left out. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RssItem other = (RssItem) obj;
		// List equality compares images in order through ImageInfo.equals, so the same images in
		// another order make the items unequal.
		return TextUtils.equals(title, other.title) && TextUtils.equals(link, other.link)
				&& TextUtils.equals(source, other.source) && TextUtils.equals(guid, other.guid)
				&& TextUtils.equals(rssUrl, other.rssUrl)
				&& (images == null ? other.images == null : images.equals(other.images));
	}
}
