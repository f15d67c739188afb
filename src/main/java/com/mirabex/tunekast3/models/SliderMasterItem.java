/*
 * Holds one slider cell as received strings: an image with its md5 and size, four text lines each
 * with a colour and alpha, a bar image, and an action image with its type and url. Every field is
 * set and read through accessors with no checks, so any of them may be null. Through
 * CurrentMasterFactory.CurrentPlayingDisplayableItem the cell can be shown as the current item:
 * the interface methods below only forward to these fields, line1 as title, line2 as description,
 * cellImg and its md5 as the image, cellAtnType and cellAtnUrl as the action, and sliderCellId as
 * the id.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import java.io.Serializable;

/** A cell of the slider (station type 3, the podcast app): line1 is its title, line2 its description. */
public class SliderMasterItem implements Serializable, CurrentMasterFactory.CurrentPlayingDisplayableItem {
	private static final long serialVersionUID = 7702251469063377820L;

	/**
	 * The id the cell is known by; getId() returns it for the displayable interface.
	 */
	private String sliderCellId;
	private String cellImg;
	private String cellImgMd5;
	private String cellImgWidth;
	/**
	 * Sizes are kept as the strings received, not numbers; a reader must parse them and handle
	 * null or non-numeric text.
	 */
	private String cellImgHeight;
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
	private String cellBarImg;
	private String cellBarImgMd5;
	private String cellBarImgWidth;
	private String cellBarImgHeight;
	/**
	 * The action part: cellAtnImg with its md5 and size, plus cellAtnType and cellAtnUrl, which
	 * the interface exposes through playDisplayableGetCellAtmType and
	 * playDisplayableGetCellAtmUrl.
	 */
	private String cellAtnImg;
	private String cellAtnImgMd5;
	private String cellAtnImgWidth;
	private String cellAtnImgHeigh;
	private String cellAtnType;
	private String cellAtnUrl;
	private String cellType;
	private String cellMd5;

	public String getSliderCellId() {
		return sliderCellId;
	}

	public void setSliderCellId(String sliderCellId) {
		this.sliderCellId = sliderCellId;
	}

	public String getCellImg() {
		return cellImg;
	}

	public void setCellImg(String cellImg) {
		this.cellImg = cellImg;
	}

	public String getCellImgMd5() {
		return cellImgMd5;
	}

	public void setCellImgMd5(String cellImgMd5) {
		this.cellImgMd5 = cellImgMd5;
	}

	public String getCellImgWidth() {
		return cellImgWidth;
	}

	public void setCellImgWidth(String cellImgWidth) {
		this.cellImgWidth = cellImgWidth;
	}

	public String getCellImgHeight() {
		return cellImgHeight;
	}

	public void setCellImgHeight(String cellImgHeight) {
		this.cellImgHeight = cellImgHeight;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setLine1Color(String line1Color) {
		this.line1Color = line1Color;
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

	public void setLine2Color(String line2Color) {
		this.line2Color = line2Color;
	}

	public void setLine2Alpha(String line2Alpha) {
		this.line2Alpha = line2Alpha;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public void setLine3Color(String line3Color) {
		this.line3Color = line3Color;
	}

	public void setLine3Alpha(String line3Alpha) {
		this.line3Alpha = line3Alpha;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public void setLine4Color(String line4Color) {
		this.line4Color = line4Color;
	}

	public void setLine4Alpha(String line4Alpha) {
		this.line4Alpha = line4Alpha;
	}

	public void setCellBarImg(String cellBarImg) {
		this.cellBarImg = cellBarImg;
	}

	public void setCellBarImgMd5(String cellBarImgMd5) {
		this.cellBarImgMd5 = cellBarImgMd5;
	}

	public void setCellBarImgWidth(String cellBarImgWidth) {
		this.cellBarImgWidth = cellBarImgWidth;
	}

	public void setCellBarImgHeight(String cellBarImgHeight) {
		this.cellBarImgHeight = cellBarImgHeight;
	}

	public String getCellAtnImg() {
		return cellAtnImg;
	}

	public void setCellAtnImg(String cellAtnImg) {
		this.cellAtnImg = cellAtnImg;
	}

	public void setCellAtnImgMd5(String cellAtnImgMd5) {
		this.cellAtnImgMd5 = cellAtnImgMd5;
	}

	public String getCellAtnImgWidth() {
		return cellAtnImgWidth;
	}

	public void setCellAtnImgWidth(String cellAtnImgWidth) {
		this.cellAtnImgWidth = cellAtnImgWidth;
	}

	public String getCellAtnImgHeigh() {
		return cellAtnImgHeigh;
	}

	public void setCellAtnImgHeigh(String cellAtnImgHeigh) {
		this.cellAtnImgHeigh = cellAtnImgHeigh;
	}

	public String getCellAtnType() {
		return cellAtnType;
	}

	public void setCellAtnType(String cellAtnType) {
		this.cellAtnType = cellAtnType;
	}

	public String getCellAtnUrl() {
		return cellAtnUrl;
	}

	public void setCellAtnUrl(String cellAtnUrl) {
		this.cellAtnUrl = cellAtnUrl;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public void setCellMd5(String cellMd5) {
		this.cellMd5 = cellMd5;
	}

	/**
	 * Returns line2 as it is, null included; no other line is used as a fallback.
	 */
	@Override
	public String playDisplayableGetDescription() {
		return getLine2();
	}

	@Override
	public String playDisplayableGetCellImageUrl() {
		return getCellImg();
	}

	@Override
	public String playDisplayableGetCellImageMd5() {
		return getCellImgMd5();
	}

	@Override
	public String playDisplayableGetCellAtmType() {
		return getCellAtnType();
	}

	@Override
	public String playDisplayableGetCellAtmUrl() {
		return getCellAtnUrl();
	}

	/**
	 * The title is line1 alone; line3 and line4 play no part in the displayable form.
	 */
	@Override
	public String playDisplayableGetTitle() {
		return getLine1();
	}

	@Override
	public String getId() {
		return sliderCellId;
	}

	/**
	 * A slider cell is never reported as breaking news, whatever its fields hold.
	 */
	@Override
	public boolean playDisplayableIsBreakingNews() {
		return false;
	}
}
