/*
 * Holds one slider cell of the now-playing display as plain text fields and exposes a few of them
 * through the CurrentMasterFactory.CurrentPlayingDisplayableItem interface. Every value, including
 * sizes, colours and alphas, is kept as a String exactly as set, with no parsing or validation
 * here. The playDisplayable methods map the generic display slots onto specific fields: the title
 * comes from line2, the description from line3 and the id from sliderCellId. The JsonStorable
 * methods only store and return a raw JSON string and a load flag, so whatever fills the other
 * fields must set those two separately.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

public class CurrentMasterItem implements Serializable, JsonStorable, CurrentMasterFactory.CurrentPlayingDisplayableItem {
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -1846774613632910648L;

	/**
	 * Also returned by getId, so this is the identity the display interface sees for the cell.
	 */
	private String sliderCellId;
	/**
	 * Main cell image; its width and height are kept as strings, so callers must parse them before
	 * using them as numbers.
	 */
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellImageWidth;
	private String cellImageHeight;

	/**
	 * Four text lines, each with its own colour and alpha string; line2 and line3 double as the
	 * displayable title and description.
	 */
	private String line1;
	private String line1Color;
	private String line1Alpha;
	private String line2;
	private String line2Color;
	private String line2Alpha;
	private String line3;
	private String line3Color;
	private String line3Alpha;
	private String line4;
	private String line4Color;
	private String line4Alpha;

	/**
	 * Bar image with its own hash and string dimensions, set independently of the main cell image.
	 */
	private String cellBarImageUrl;
	private String cellBarImageMd5;
	private String cellBarImageWidth;
	private String cellBarImageHeight;

	/**
	 * Image and link for the atm slot; cellAtmType and cellAtmUrl are what the display interface
	 * reports for it.
	 */
	private String cellAtmImageUrl;
	private String cellAtmImageMd5;
	private String cellAtmImageWidth;
	private String cellAtmImageHeight;
	private String cellAtmType;
	private String cellAtmUrl;

	/**
	 * Merchant and lyrics links plus a whole-cell hash; cellMd5 is the value handed out as the
	 * displayable image hash.
	 */
	private String cellType;
	private String merchantSourceId;
	private String merchantSongUrl;
	private String merchantAlbumUrl;
	private String merchantArtistUrl;
	private String merchantVideoUrl;
	private String lyricsUrl;
	private String cellMd5;

	/**
	 * Raw JSON text as last given to setJsonData; it is not regenerated from the fields, so it can
	 * differ from them after other setters run.
	 */
	private String jsonData;
	/**
	 * Both flags default to false until set; isLoadComplete is only read and written through the
	 * JsonStorable accessors.
	 */
	private boolean isLoadComplete;
	private boolean isBreakingNews;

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
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public String getSliderCellId() {
		return sliderCellId;
	}

	public void setSliderCellId(String sliderCellId) {
		this.sliderCellId = sliderCellId;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}

	public String getCellImageWidth() {
		return cellImageWidth;
	}

	public void setCellImageWidth(String cellImageWidth) {
		this.cellImageWidth = cellImageWidth;
	}

	public String getCellImageHeight() {
		return cellImageHeight;
	}

	public void setCellImageHeight(String cellImageHeight) {
		this.cellImageHeight = cellImageHeight;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine1Color() {
		return line1Color;
	}

	public void setLine1Color(String line1Color) {
		this.line1Color = line1Color;
	}

	public String getLine1Alpha() {
		return line1Alpha;
	}

	public void setLine1Alpha(String line1Alpha) {
		this.line1Alpha = line1Alpha;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine2Color() {
		return line2Color;
	}

	public void setLine2Color(String line2Color) {
		this.line2Color = line2Color;
	}

	public String getLine2Alpha() {
		return line2Alpha;
	}

	public void setLine2Alpha(String line2Alpha) {
		this.line2Alpha = line2Alpha;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getLine3Color() {
		return line3Color;
	}

	public void setLine3Color(String line3Color) {
		this.line3Color = line3Color;
	}

	public String getLine3Alpha() {
		return line3Alpha;
	}

	public void setLine3Alpha(String line3Alpha) {
		this.line3Alpha = line3Alpha;
	}

	public String getLine4() {
		return line4;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public String getLine4Color() {
		return line4Color;
	}

	public void setLine4Color(String line4Color) {
		this.line4Color = line4Color;
	}

	public String getLine4Alpha() {
		return line4Alpha;
	}

	public void setLine4Alpha(String line4Alpha) {
		this.line4Alpha = line4Alpha;
	}

	public String getCellBarImageUrl() {
		return cellBarImageUrl;
	}

	public void setCellBarImageUrl(String cellBarImageUrl) {
		this.cellBarImageUrl = cellBarImageUrl;
	}

	public String getCellBarImageMd5() {
		return cellBarImageMd5;
	}

	public void setCellBarImageMd5(String cellBarImageMd5) {
		this.cellBarImageMd5 = cellBarImageMd5;
	}

	public String getCellBarImageWidth() {
		return cellBarImageWidth;
	}

	public void setCellBarImageWidth(String cellBarImageWidth) {
		this.cellBarImageWidth = cellBarImageWidth;
	}

	public String getCellBarImageHeight() {
		return cellBarImageHeight;
	}

	public void setCellBarImageHeight(String cellBarImageHeight) {
		this.cellBarImageHeight = cellBarImageHeight;
	}

	public String getCellAtmImageUrl() {
		return cellAtmImageUrl;
	}

	public void setCellAtmImageUrl(String cellAtmImageUrl) {
		this.cellAtmImageUrl = cellAtmImageUrl;
	}

	public String getCellAtmImageMd5() {
		return cellAtmImageMd5;
	}

	public void setCellAtmImageMd5(String cellAtmImageMd5) {
		this.cellAtmImageMd5 = cellAtmImageMd5;
	}

	public String getCellAtmImageWidth() {
		return cellAtmImageWidth;
	}

	public void setCellAtmImageWidth(String cellAtmImageWidth) {
		this.cellAtmImageWidth = cellAtmImageWidth;
	}

	public String getCellAtmImageHeight() {
		return cellAtmImageHeight;
	}

	public void setCellAtmImageHeight(String cellAtmImageHeight) {
		this.cellAtmImageHeight = cellAtmImageHeight;
	}

	public String getCellAtmType() {
		return cellAtmType;
	}

	public void setCellAtmType(String cellAtmType) {
		this.cellAtmType = cellAtmType;
	}

	public String getCellAtmUrl() {
		return cellAtmUrl;
	}

	public void setCellAtmUrl(String cellAtmUrl) {
		this.cellAtmUrl = cellAtmUrl;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public String getMerchantSourceId() {
		return merchantSourceId;
	}

	public void setMerchantSourceId(String merchantSourceId) {
		this.merchantSourceId = merchantSourceId;
	}

	public String getMerchantSongUrl() {
		return merchantSongUrl;
	}

	public void setMerchantSongUrl(String merchantSongUrl) {
		this.merchantSongUrl = merchantSongUrl;
	}

	public String getMerchantAlbumUrl() {
		return merchantAlbumUrl;
	}

	public void setMerchantAlbumUrl(String merchantAlbumUrl) {
		this.merchantAlbumUrl = merchantAlbumUrl;
	}

	public String getMerchantArtistUrl() {
		return merchantArtistUrl;
	}

	public void setMerchantArtistUrl(String merchantArtistUrl) {
		this.merchantArtistUrl = merchantArtistUrl;
	}

	public String getMerchantVideoUrl() {
		return merchantVideoUrl;
	}

	public void setMerchantVideoUrl(String merchantVideoUrl) {
		this.merchantVideoUrl = merchantVideoUrl;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = lyricsUrl;
	}

	public String getCellMd5() {
		return cellMd5;
	}

	public void setCellMd5(String cellMd5) {
		this.cellMd5 = cellMd5;
	}

	public boolean isBreakingNews() {
		return isBreakingNews;
	}

	@Override
	public String playDisplayableGetCellImageUrl() {
		return getCellImageUrl();
	}

	@Override
	public String playDisplayableGetCellImageMd5() {
		return getCellMd5();
	}

	@Override
	public String playDisplayableGetCellAtmType() {
		return getCellAtmType();
	}

	@Override
	public String playDisplayableGetCellAtmUrl() {
		return getCellAtmUrl();
	}

	@Override
	public String playDisplayableGetTitle() {
		return getLine2();
	}

	@Override
	public String getId() {
		return sliderCellId;
	}

	@Override
	public String playDisplayableGetDescription() {
		return getLine3();
	}

	@Override
	public boolean playDisplayableIsBreakingNews() {
		return isBreakingNews();
	}

	public void setBreakingNews(boolean isBreakingNews) {
		this.isBreakingNews = isBreakingNews;
	}

	@Override
	public String toString() {
		return "CurrentMasterItem [sliderCellId=" + sliderCellId
				+ ", cellImageUrl=" + cellImageUrl + ", cellImageMd5="
				+ cellImageMd5 + ", cellImageWidth=" + cellImageWidth
				+ ", cellImageHeight=" + cellImageHeight + ", line1=" + line1
				+ ", line1Color=" + line1Color + ", line1Alpha=" + line1Alpha
				+ ", line2=" + line2 + ", line2Color=" + line2Color
				+ ", line2Alpha=" + line2Alpha + ", line3=" + line3
				+ ", line3Color=" + line3Color + ", line3Alpha=" + line3Alpha
				+ ", line4=" + line4 + ", line4Color=" + line4Color
				+ ", line4Alpha=" + line4Alpha + ", cellBarImageUrl="
				+ cellBarImageUrl + ", cellBarImageMd5=" + cellBarImageMd5
				+ ", cellBarImageWidth=" + cellBarImageWidth
				+ ", cellBarImageHeight=" + cellBarImageHeight
				+ ", cellAtmImageUrl=" + cellAtmImageUrl
				+ ", cellAtmImageMd5=" + cellAtmImageMd5
				+ ", cellAtmImageWidth=" + cellAtmImageWidth
				+ ", cellAtmImageHeight=" + cellAtmImageHeight
				+ ", cellAtmType=" + cellAtmType + ", cellAtmUrl="
				+ cellAtmUrl + ", cellType=" + cellType + ", merchantSourceId="
				+ merchantSourceId + ", merchantSongUrl=" + merchantSongUrl
				+ ", merchantAlbumUrl=" + merchantAlbumUrl
				+ ", merchantArtistUrl=" + merchantArtistUrl
				+ ", merchantVideoUrl=" + merchantVideoUrl + ", lyricsUrl="
				+ lyricsUrl + ", cellMd5=" + cellMd5 + ", isBreakingNews="
				+ isBreakingNews + "]";
	}
}
