/*
 * Computes and caches the main menu layout: its size, margins, item cells a third of the menu's
 * width and height, and an ad slot fitted inside one item with the base ad's aspect ratio kept.
 * cahceCaculation must run first. It fills the inherited SparseArray under the int keys declared
 * here, and the getters and setup methods only read those entries, returning -1 for anything not
 * yet stored. The base ad size is read from resources once and then reused, unless
 * debugSetBaseAdItemSizes replaces it.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.vector.Vector2f;
import com.axhive.logging.LogFactory;

public class MainMenuCalculations extends TypedUiCalculation {
	/**
	 * Keys into typedCaculations, used instead of CalculationTypes ordinals; get(int) and the
	 * setup methods read them back.
	 */
	public final static int MENU_WIDTH = 0;
	public final static int MENU_HEIGHT = 1;

	public final static int CONTENT_MARGIN = 2;
	public final static int SIDES_MARGIN = 3;

	public final static int ITEM_WIDTH = 4;
	public final static int ITEM_HEIGHT = 5;

	public final static int AD_ITEM_WIDTH = 6;
	public final static int AD_ITEM_HEIGHT = 7;
	public final static int AD_ITEM_TOP_MARGIN = 8;
	public final static int AD_ITEM_LEFT_MARGIN = 9;


	//Base ad sizes from resources
	private Float internalBaseAdItemWidth = null;
	private Float internalBaseAdItemHeight = null;

	/**
	 * Loads once, so a later debugSetBaseAdItemSizes(null, null) makes the next call reload from
	 * resources.
	 */
	private float getBaseAdItemWidth(UiCalculations uiCalculations) {
		if (internalBaseAdItemWidth == null) {
			internalBaseAdItemWidth = uiCalculations.dimen(R.dimen.n_main_menu_ad_base_width);
		}
		return internalBaseAdItemWidth;
	}

	private float getBaseAdItemHeight(UiCalculations uiCalculations) {
		if (internalBaseAdItemHeight == null) {
			internalBaseAdItemHeight = uiCalculations.dimen(R.dimen.n_main_menu_ad_base_height);
		}
		return internalBaseAdItemHeight;
	}

	public MainMenuCalculations(int resourceId) {
		super(resourceId);
	}

	@Override
	public void cahceCaculation(UiCalculations uiCalculations) {
		Vector2f menuSize = new Vector2f();
		uiCalculations.fitSize(uiCalculations.dimen(R.dimen.n_main_menu_width), uiCalculations.dimen(R.dimen.n_main_menu_height), menuSize);
		// The fitted menu width is expected to match the screen width within 0.0001; otherwise the
		// mismatch is logged and the screen width is forced.
		if(Math.abs(menuSize.x - uiCalculations.getScreenWidth()) > 0.0001f) {
			LogFactory.get().e(UiCalculations.class, "Incorrect menu background size calculation! wait=" + uiCalculations.getScreenWidth() + ", have=" + menuSize.x);
			menuSize.x = uiCalculations.getScreenWidth();
		}

		float sidesMargin = uiCalculations.scaledWidth(uiCalculations.dimen(R.dimen.n_main_menu_sides_margin));
		float contentMargin = uiCalculations.scaledWidth(uiCalculations.dimen(R.dimen.n_main_menu_content_margin));
		// Only the width loses the side margins; the stored menu height is the fitted height
		// unchanged.
		menuSize.x -= 2 * sidesMargin;

		float height = menuSize.y - contentMargin;
		float itemHeight = height / ((float) 3);
		float width = menuSize.x;
		float itemWidth = width / ((float) 3);

		float baseAdWidth = getBaseAdItemWidth(uiCalculations);
		float baseAdHeight = getBaseAdItemHeight(uiCalculations);

		// Ad height if the ad filled the item's full width, e.g. itemWidth 300 with a 320x250 base
		// gives 300*250/320 = 234.375.
		float adItemHeightFittedByWidth = (float) itemWidth * ((float) baseAdHeight) / ((float) baseAdWidth);
		float adItemWidth = itemWidth;
		float adItemHeight = itemHeight;
		float adItemLeftMargin = 0.0f;
		float adItemTopMargin = 0.0f;
		// If that height overflows the cell, the ad is fitted by height and centred horizontally.
		// Otherwise it is fitted by width and centred vertically.
		if (adItemHeightFittedByWidth > itemHeight) {
			//Width will be truncated
			float adItemFittedWidthByHeight = (float) itemHeight * ((float) baseAdWidth) / ((float) baseAdHeight);
			// E.g. itemHeight 200, base 320x250: fitted width 256, left margin (300-256)/2 = 22,
			// and the stored width becomes 300-22 = 278.
			adItemLeftMargin = (itemWidth - adItemFittedWidthByHeight) / ((float) 2);
			adItemWidth = itemWidth - adItemLeftMargin;
		} else {
			// E.g. itemHeight 300 with fitted height 234.375: top margin 32.8125, stored height
			// 300-32.8125 = 267.1875.
			adItemTopMargin = (itemHeight - adItemHeightFittedByWidth) / ((float) 2);
			adItemHeight = itemHeight - adItemTopMargin;
		}

		// Both ad offsets also include the content margin, so they apply from the menu's content
		// edge.
		adItemTopMargin += contentMargin;
		adItemLeftMargin += contentMargin;

		this.typedCaculations.put(MENU_WIDTH, width);
		this.typedCaculations.put(MENU_HEIGHT, menuSize.y);
		this.typedCaculations.put(CONTENT_MARGIN, contentMargin);
		this.typedCaculations.put(SIDES_MARGIN, sidesMargin);
		this.typedCaculations.put(ITEM_WIDTH, itemWidth);
		this.typedCaculations.put(ITEM_HEIGHT, itemHeight);
		this.typedCaculations.put(AD_ITEM_WIDTH, adItemWidth);
		this.typedCaculations.put(AD_ITEM_HEIGHT, adItemHeight);
		this.typedCaculations.put(AD_ITEM_LEFT_MARGIN, adItemLeftMargin);
		this.typedCaculations.put(AD_ITEM_TOP_MARGIN, adItemTopMargin);
	}

	/**
	 * Truncates the cached float toward zero. Returns -1 when cahceCaculation has not stored that
	 * key yet.
	 */
	public int get(int calculationType) {
		Float value = typedCaculations.get(calculationType);
		return value == null ? -1 : value.intValue();
	}

	public int getMenuWidth() {
		return get(MENU_WIDTH);
	}

	public int getMenuHeight() {
		return get(MENU_HEIGHT);
	}

	public int getContentMargin() {
		return get(CONTENT_MARGIN);
	}

	public int getSidesMargin() {
		return get(SIDES_MARGIN);
	}

	public int getItemWidth() {
		return get(ITEM_WIDTH);
	}

	public int getItemHeight() {
		return get(ITEM_HEIGHT);
	}

	/**
	 * Applies only the ad size; the layout params must already exist on the view.
	 */
	public void setupMenuAdView(View adView, UiCalculations uiCalculations) {
		int adWidth = get(AD_ITEM_WIDTH);
		int adHeight = get(AD_ITEM_HEIGHT);

		ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
		layoutParams.width = adWidth;
		layoutParams.height = adHeight;
		adView.setLayoutParams(layoutParams);
	}

	/**
	 * Pins the button to its parent's top-left corner, then offsets it by the cached ad margins.
	 * The params must be RelativeLayout.LayoutParams or the cast throws.
	 */
	public void setupMenuAdButton(ViewGroup button, UiCalculations uiCalculations) {
		int adWidth = get(AD_ITEM_WIDTH);
		int adHeight = get(AD_ITEM_HEIGHT);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
		layoutParams.width = adWidth;
		layoutParams.height = adHeight;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(get(AD_ITEM_LEFT_MARGIN), get(AD_ITEM_TOP_MARGIN), 0, 0);
		button.setLayoutParams(layoutParams);
	}

	@Override
	public int get(CalculationTypes calculationType, UiCalculations uiCalculations) {
		LogFactory.get().e(UiCalculations.class, "Error! MainMenuCalculations do not use CalculationTypes, use getXXX methods!");
		return -1;
	}

	/**
	 * Overrides the lazily loaded base ad size; takes effect on the next cahceCaculation.
	 */
	public void debugSetBaseAdItemSizes(Float width, Float height) {
		this.internalBaseAdItemWidth = width;
		this.internalBaseAdItemHeight = height;
	}
}
