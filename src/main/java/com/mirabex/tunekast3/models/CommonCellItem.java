/*
 * Carries the display and action data for one generic cell as strings: an image reference with its
 * checksum, text, title, subtitle, an action link with its destination, and an audio link.
 * Instances serialize under a fixed serialVersionUID and compare by value across all nine fields.
 * hashCode is built from the same fields, so equal items land together in hash-based collections.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * A common object for cell item.
 */
public class CommonCellItem implements Serializable {

    /**
     * Fixed, so stored serialized copies stay readable while the field set remains compatible.
     * Changing the fields without revisiting this value can break reading of those copies.
     */
    private static final long serialVersionUID = 7861609996334103657L;
    private String cellId;
    private String cellImg;
    private String cellImgMd5;
    private String cellText;
    private String cellAtnUrl;
    private String cellAtnDest;
    private String cellTitle;
    private String cellSubtitle;
    private String audioUrl;

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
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

    public String getCellText() {
        return cellText;
    }

    public void setCellText(String cellText) {
        this.cellText = cellText;
    }

    public String getCellAtnUrl() {
        return cellAtnUrl;
    }

    public void setCellAtnUrl(String cellAtnUrl) {
        this.cellAtnUrl = cellAtnUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getCellAtnDest() {
        return cellAtnDest;
    }

    public void setCellAtnDest(String cellAtnDest) {
        this.cellAtnDest = cellAtnDest;
    }

    public String getCellTitle() {
        return cellTitle;
    }

    public void setCellTitle(String cellTitle) {
        this.cellTitle = cellTitle;
    }

    public String getCellSubtitle() {
        return cellSubtitle;
    }

    public void setCellSubtitle(String cellSubtitle) {
        this.cellSubtitle = cellSubtitle;
    }

    @Override
    public String toString() {
        // Lists all nine fields for logging with shortened labels, and null fields print as null.
        return "VerticalUiCellItem [Id=" + cellId + ", Img=" + cellImg
                + ", ImgMd5=" + cellImgMd5 + ", Text=" + cellText + ", title="
                + cellTitle + ", subtitle=" + cellSubtitle + ", AtnUrl="
                + cellAtnUrl + ", audioUrl=" + audioUrl + ", AtnDest="
                + cellAtnDest + "]";
    }

    @Override
    public boolean equals(Object obj) {
        // An exact class match is required, so a subclass instance never compares equal to a base
        // instance.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommonCellItem other = (CommonCellItem) obj;

        // Each ternary works the same way: when this field is null, a non-null field on the other
        // side is a mismatch; otherwise a failed equals is a mismatch. The first mismatching field
        // ends the check.
        if (cellId == null ? other.cellId != null : !cellId.equals(other.cellId)) {
            return false;
        }
        if (cellImg == null ? other.cellImg != null : !cellImg.equals(other.cellImg)) {
            return false;
        }
        if (cellImgMd5 == null ? other.cellImgMd5 != null : !cellImgMd5.equals(other.cellImgMd5)) {
            return false;
        }
        if(cellText == null ? other.cellText != null : !cellText.equals(other.cellText)) {
            return false;
        }
        if(cellTitle == null ? other.cellTitle != null : !cellTitle.equals(other.cellTitle)) {
            return false;
        }
        if(cellSubtitle == null ? other.cellSubtitle != null : !cellSubtitle.equals(other.cellSubtitle)) {
            return false;
        }
        if(cellAtnUrl == null ? other.cellAtnUrl != null : !cellAtnUrl.equals(other.cellAtnUrl)) {
            return false;
        }
        if(audioUrl == null ? other.audioUrl != null : !audioUrl.equals(other.audioUrl)) {
            return false;
        }
        if(cellAtnDest == null ? other.cellAtnDest != null : !cellAtnDest.equals(other.cellAtnDest)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Unlike CarouselCellItem, the seed is the cellId hash itself rather than 1. An item with
        // every field null therefore hashes to 0, and one with only cellAtnDest set hashes to
        // exactly that string's hash. Each later field multiplies the running value by 31 before
        // adding, and int overflow wraps silently.
        int hash = (cellId == null ? 0 : cellId.hashCode());

        hash = hash * 31 + (cellImg == null ? 0 : cellImg.hashCode());

        hash = hash * 31 + (cellImgMd5 == null ? 0 : cellImgMd5.hashCode());

        hash = hash * 31 + (cellText == null ? 0 : cellText.hashCode());

        hash = hash * 31 + (cellTitle == null ? 0 : cellTitle.hashCode());

        hash = hash * 31 + (cellSubtitle == null ? 0 : cellSubtitle.hashCode());

        hash = hash * 31 + (cellAtnUrl == null ? 0 : cellAtnUrl.hashCode());

        hash = hash * 31 + (audioUrl == null ? 0 : audioUrl.hashCode());

        hash = hash * 31 + (cellAtnDest == null ? 0 : cellAtnDest.hashCode());

        // Covers the same nine fields that equals compares, so equal items always get equal
        // hashes.
        return hash;
    }
}
