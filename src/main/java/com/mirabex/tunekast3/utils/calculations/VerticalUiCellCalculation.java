/*
 * Lays out cells of a vertical grid list: image size from screen width, cells per line and a
 * margin, item height from the image plus a padding and text lines, and the RecyclerView and
 * LinearLayout params that use them. margin, halfMargin and bottomRoundedPadding are zero until
 * cahceCaculation loads them from dimensions, so sizes computed before that use no margins. Fonts
 * come from the CustomFont given at construction.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.axhive.logging.LogFactory;

public class VerticalUiCellCalculation extends UiCalculation {
	/**
	 * Pixel spacing between cells; halfMargin is its integer half, applied on each side of a cell.
	 */
	int margin;
	int halfMargin;
	int bottomRoundedPadding;

	CustomFont font;

	public VerticalUiCellCalculation(int resourceId, CustomFont font) {
		super(resourceId);
		this.font = font;
	}

	public int getItemWidth() {
		return 0;
	}

	/**
	 * Integer division; lineCount must be at least 1. E.g. screen 1080, margin 24, three per line:
	 * (1080-2*24)/3 = 344.
	 */
	public int getImageSize(UiCalculations calculations, int lineCount) {
		return (calculations.getScreenWidth() - (lineCount - 1) * margin) / lineCount;
	}

	public int getItemHeight(UiCalculations calculations, int imageSize, int lineCount) {
		return getItemHeightWithFontSize(calculations, imageSize, lineCount, R.dimen.vui_item_title_text_size);
	}

	/**
	 * One text height per line, e.g. image 344, padding 16, two lines of 40 gives 344+16+80 = 440.
	 */
	public int getItemHeightWithFontSize(UiCalculations calculations, int imageSize, int lineCount, int fontDimen) {
		int textHeight = calculations.getHeightForTextForRes(fontDimen, font.getTypeface(), font.getScale()) * lineCount;
		return imageSize + bottomRoundedPadding + textHeight;
	}

	public RecyclerView.LayoutParams setupLineItemWithFontSize(UiCalculations uiCalculations, int itemType, int lineCount, int dimenId, RecyclerView.LayoutParams layoutParams) {
		// itemType is passed as the number of cells per line here, while lineCount is the number
		// of text lines.
		int imageSize = getImageSize(uiCalculations, itemType);
		int itemHeight = getItemHeightWithFontSize(uiCalculations, imageSize, lineCount, dimenId);

		// -1 is MATCH_PARENT, so the row spans the list width while its height is fixed.
		layoutParams.width = -1;
		layoutParams.height = itemHeight;

		layoutParams.leftMargin = halfMargin;
		layoutParams.rightMargin = halfMargin;
		layoutParams.topMargin = halfMargin;
		layoutParams.bottomMargin = halfMargin;

		return layoutParams;
	}


	public int calculateLineItemHeight(UiCalculations uiCalculations, int itemType, int lineCount) {
		int imageSize = getImageSize(uiCalculations, itemType);
		int ritemHeight = getItemHeight(uiCalculations, imageSize, lineCount);
		// Adds the top and bottom half margins that setupLineItem sets, giving the full vertical
		// space one row takes.
		return halfMargin + ritemHeight + halfMargin;
	}

	public RecyclerView.LayoutParams setupLineItem(UiCalculations uiCalculations, int itemType, int lineCount, RecyclerView.LayoutParams layoutParams) {
		int imageSize = getImageSize(uiCalculations, itemType);
		int ritemHeight = getItemHeight(uiCalculations, imageSize, lineCount);

		layoutParams.width = -1;
		layoutParams.height = ritemHeight;

		layoutParams.leftMargin = halfMargin;
		layoutParams.rightMargin = halfMargin;
		layoutParams.topMargin = halfMargin;
		layoutParams.bottomMargin = halfMargin;

		return layoutParams;
	}

	public RecyclerView.LayoutParams setupRssInlineItem(UiCalculations uiCalculations, int itemType, RecyclerView.LayoutParams layoutParams) {
		layoutParams.width = -1;
		// -2 is WRAP_CONTENT; unlike grid rows, inline RSS rows use the full margin on the sides.
		layoutParams.height = -2;

		layoutParams.leftMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.topMargin = halfMargin;
		layoutParams.bottomMargin = halfMargin;

		return layoutParams;
	}

	public LinearLayout.LayoutParams setupRssInlineCellView(LinearLayout.LayoutParams layoutParams, UiCalculations uiCalculations, int itemType) {
		// Weight 1 gives each cell an equal share of the row's width.
		layoutParams.weight = (float) 1;

		// Here itemType is used as the number of text lines.
		layoutParams.height = getRssInlineHeight(uiCalculations, itemType);

		return layoutParams;
	}

	public LinearLayout.LayoutParams setupCellView(LinearLayout.LayoutParams layoutParams) {
		layoutParams.weight = (float) 1;
		layoutParams.leftMargin = halfMargin;
		layoutParams.rightMargin = halfMargin;
		// The bottom margin equals the image corner radius dimension, not the cell margin.
		layoutParams.bottomMargin = bottomRoundedPadding;
		return layoutParams;
	}


	public int getBottomRoundedPadding() {
		return bottomRoundedPadding;
	}


	/**
	 * The image is square, with each side from getImageSize, and the params must be RelativeLayout
	 * ones.
	 */
	public void setupImageSize(UiCalculations uiCalculations, int itemType, View imageView) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		int imageSize = getImageSize(uiCalculations, itemType);
		layoutParams.height = imageSize;
		layoutParams.width = imageSize;
		imageView.setLayoutParams(layoutParams);
	}

	@Override
	public void cahceCaculation(UiCalculations uiCalculations) {
		margin = uiCalculations.dimenInPixels(R.dimen.vertical_ui_cells_margin);
		// Integer halving drops an odd pixel, e.g. 25 gives 12.
		halfMargin = margin / 2;

		bottomRoundedPadding = uiCalculations.dimenInPixels(R.dimen.n_vertical_cell_image_radius);
	}

	public int getRssInlineHeight(UiCalculations uiCalculations, int itemType) {
		// Height is the larger of a scaled image size and itemType text lines at the font's scale,
		// truncated to int.
		float rssHeight = uiCalculations.scaledHeightDimen(R.dimen.vui_rss_text_image_item_size);
		int rssTextSize = uiCalculations.dimenInPixels(R.dimen.vui_item_title_text_size);
		float scale = font.getScale();
		float lineHeight = (uiCalculations.getHeightForText((float) rssTextSize * scale, font.getTypeface()));
		float height = lineHeight * (float) itemType;
		return (int) Math.max((float) rssHeight, height);
	}


	public int getMargin() {
		return margin;
	}

	@Override
	public int get(CalculationTypes calculationType, UiCalculations uiCalculations) {
		LogFactory.get().e(UiCalculations.class, "Error! MainMenuCalculations do not use CalculationTypes, use getXXX methods!");
		return -1;
	}

}
