/*
 * A serializable value object holding the strings that describe one carousel cell: an image
 * reference with its pixel size and checksum, display text, and an action link with its
 * destination. Equality and hashing both cover all eight fields, so two separately built cells
 * with the same content count as the same cell in lists and hash-based collections.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class CarouselCellItem implements Serializable {
    private String cellId;
    private String cellImg;
    /**
     * Image dimensions are kept as text exactly as set; nothing in this class parses, checks or
     * converts them.
     */
    private String cellImageWidth;
    private String cellImageHeight;
    /**
     * Stored next to cellImg only as given; this class never computes it or checks it against the
     * image.
     */
    private String cellImgMd5;
    private String cellText;
    private String cellAtnUrl;
    private String cellAtnDest;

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

    public String getCellAtnDest() {
        return cellAtnDest;
    }

    public void setCellAtnDest(String cellAtnDest) {
        this.cellAtnDest = cellAtnDest;
    }

    @Override
    public String toString() {
        // Lists all eight fields for logging, and any null field prints as the text null.
        return "VerticalUiCellItem [cellId=" + cellId + ", cellImg="
                + cellImg + ", cellImageWidth=" + cellImageWidth
                + ", cellImageHeight=" + cellImageHeight + ", cellImgMd5="
                + cellImgMd5 + ", cellText=" + cellText + ", cellAtnUrl="
                + cellAtnUrl + ", cellAtnDest=" + cellAtnDest + "]";
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into a running value with multiplier 31, with null counting as
        // 0, so the result depends on field order. With every field null the result is 31^8, which
        // wraps in int arithmetic to -1807454463.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((cellAtnDest == null) ? 0 : cellAtnDest.hashCode());
        result = prime * result
                + ((cellAtnUrl == null) ? 0 : cellAtnUrl.hashCode());
        result = prime * result + ((cellId == null) ? 0 : cellId.hashCode());
        result = prime * result
                + ((cellImg == null) ? 0 : cellImg.hashCode());
        result = prime * result
                + ((cellImageWidth == null) ? 0 : cellImageWidth.hashCode());
        result = prime * result
                + ((cellImageHeight == null) ? 0 : cellImageHeight.hashCode());
        result = prime * result
                + ((cellImgMd5 == null) ? 0 : cellImgMd5.hashCode());
        result = prime * result
                + ((cellText == null) ? 0 : cellText.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // CarouselCellItem. Two nulls count as equal, and a null against a non-null counts as
        // different. The eight fields compared are the same ones hashCode uses, which keeps equal
        // items hashing alike.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CarouselCellItem other = (CarouselCellItem) obj;
        // Each field check returns false on the first mismatch, and later fields are not examined.
        if (cellAtnDest == null) {
            if (other.cellAtnDest != null)
                return false;
        } else if (!cellAtnDest.equals(other.cellAtnDest))
            return false;
        if (cellAtnUrl == null) {
            if (other.cellAtnUrl != null)
                return false;
        } else if (!cellAtnUrl.equals(other.cellAtnUrl))
            return false;
        if (cellId == null) {
            if (other.cellId != null)
                return false;
        } else if (!cellId.equals(other.cellId))
            return false;
        if (cellImg == null) {
            if (other.cellImg != null)
                return false;
        } else if (!cellImg.equals(other.cellImg))
            return false;
        if (cellImageWidth == null) {
            if (other.cellImageWidth != null)
                return false;
        } else if (!cellImageWidth.equals(other.cellImageWidth))
            return false;
        if (cellImageHeight == null) {
            if (other.cellImageHeight != null)
                return false;
        } else if (!cellImageHeight.equals(other.cellImageHeight))
            return false;
        if (cellImgMd5 == null) {
            if (other.cellImgMd5 != null)
                return false;
        } else if (!cellImgMd5.equals(other.cellImgMd5))
            return false;
        if (cellText == null) {
            if (other.cellText != null)
                return false;
        } else if (!cellText.equals(other.cellText))
            return false;
        // Reached only when all eight fields matched.
        return true;
    }

}
