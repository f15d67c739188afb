/*
 * Holds one scaled dimension for a single measurement type and applies it to a view. The value is
 * computed from a height- or width-scaled dimension resource on first get or cahceCaculation and
 * kept in one float. Any other type caches -1. setupView writes it to the matching layout field,
 * and setupViewWithParams can also set the opposite size.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class OneDirectionCalculation extends UiCalculation {
	/**
	 * The only type this instance answers for; requests for other types get -1.
	 */
	private CalculationTypes type;
	private int dimenId;
	/**
	 * Single slot holding the value; put overwrites it whatever type is passed.
	 */
	private float cachedCalculation;
	private boolean isCached;

	public OneDirectionCalculation(int resourceId, int dimenId, CalculationTypes type) {
		super(resourceId);
		this.type = type;
		this.dimenId = dimenId;
		isCached = false;
		cachedCalculation = -1;
	}

	@Override
	public int get(CalculationTypes calculationType, UiCalculations uiCalculations) {
		if (type == calculationType) {
			if (!isCached) {
				cahceCaculation(uiCalculations);
			}
			return (int) cachedCalculation;
		}
		return -1;
	}

	@Override
	protected void put(CalculationTypes calculationType, float value) {
		this.cachedCalculation = value;
	}

	@Override
	public int getCached(CalculationTypes calculationType) {
		if (isCached) {
			return (int) cachedCalculation;
		}
		return super.getCached(calculationType);
	}

	@Override
	public void cahceCaculation(UiCalculations uiCalculations) {
		if (type == CalculationTypes.Height) {
			cachedCalculation = uiCalculations.scaledHeightDimen(dimenId);
		} else if (type == CalculationTypes.Width) {
			cachedCalculation = uiCalculations.scaledWidthDimen(dimenId);
		} else {
			cachedCalculation = -1;
		}
		isCached = true;
	}

	@Override
	public void setupView(View view, UiCalculations uiCalculations) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (type == CalculationTypes.Width) {
			layoutParams.width = getCached(type);
		} else if (type == CalculationTypes.Height) {
			layoutParams.height = getCached(type);
		} else if (type == CalculationTypes.RightMargin) {
			((RelativeLayout.LayoutParams) layoutParams).rightMargin = getCached(type);
		} else if (type == CalculationTypes.LeftMargin) {
			((RelativeLayout.LayoutParams) layoutParams).leftMargin = getCached(type);
		} else if (type == CalculationTypes.TopMargin) {
			((RelativeLayout.LayoutParams) layoutParams).topMargin = getCached(type);
		} else if (type == CalculationTypes.BottomMargin) {
			((RelativeLayout.LayoutParams) layoutParams).bottomMargin = getCached(type);
		}
		view.setLayoutParams(layoutParams);

	}

	// First param, if an Integer, sets the size in the other direction
	@Override
	public void setupViewWithParams(View view, UiCalculations uiCalculations, Object... params) {
		// Any other first param, or none, falls through to plain setupView. A margin type also
		// ignores the integer.
		if (params.length >= 1 && params[0] instanceof Integer) {
			int cached = getCached(type);
			int otherSize = (Integer) params[0];
			if (type == CalculationTypes.Height) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = cached;
				layoutParams.width = otherSize;
				view.setLayoutParams(layoutParams);
			} else if (type == CalculationTypes.Width) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.width = cached;
				layoutParams.height = otherSize;
				view.setLayoutParams(layoutParams);
			} else {
				setupView(view, uiCalculations);
			}
		} else {
			setupView(view, uiCalculations);
		}
	}

}
