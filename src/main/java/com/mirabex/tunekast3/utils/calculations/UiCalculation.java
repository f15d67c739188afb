/*
 * Base for the layout calculations, carrying a resource id and no-op or -1 defaults for caching,
 * lookup and view setup. Subclasses override the parts they use, so any method a subclass leaves
 * alone either does nothing or returns -1.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;

public class UiCalculation {
	protected int resourceId;

	public UiCalculation(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	/**
	 * By default, caching just runs calculate for All and discards the result.
	 */
	public void cahceCaculation(UiCalculations uiCalculations) {
		calculate(CalculationTypes.All, uiCalculations);
	}

	protected void put(CalculationTypes calculationType, float value) {
	}

	/**
	 * -1 means no cached value; subclasses use the same marker.
	 */
	public int getCached(CalculationTypes calculationType) {
		return -1;
	}

	public int calculate(CalculationTypes calculationType, UiCalculations uiCalculations) {
		return -1;
	}

	public int get(CalculationTypes calculationType, UiCalculations uiCalculations) {
		return -1;
	}

	public void setupView(View view, UiCalculations uiCalculations) {
	}

	public void setupViewWithParams(View view, UiCalculations uiCalculations, Object... params) {
	}
}
