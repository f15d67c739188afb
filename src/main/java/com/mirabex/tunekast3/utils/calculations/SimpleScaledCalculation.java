/*
 * Sizes a view from two independent dimension resources, one scaled by screen height and one by
 * screen width, without keeping an aspect ratio. Each instance registers itself with the
 * UiCalculations passed to its constructor, and setupView copies the cached height and width into
 * the view's layout params.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;

public class SimpleScaledCalculation extends TypedUiCalculation {
	private int heightDimenId;
	private int widthDimenId;

	/**
	 * Takes the height dimension before the width. Registering here adds the instance before its
	 * fields are fully used.
	 */
	public SimpleScaledCalculation(int resourceId, int heightDimenId, int widthDimenId, UiCalculations uiCalculations) {
		super(resourceId);
		this.heightDimenId = heightDimenId;
		this.widthDimenId = widthDimenId;
		uiCalculations.addCalculation(this);
	}

	@Override
	public void cahceCaculation(UiCalculations uiCalculations) {

		float height = uiCalculations.scaledHeightDimen(heightDimenId);
		float width = uiCalculations.scaledWidthDimen(widthDimenId);

		put(CalculationTypes.Width, width);
		put(CalculationTypes.Height, height);
	}

	@Override
	public void setupView(View view, UiCalculations uiCalculations) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = getCached(CalculationTypes.Height);
		layoutParams.width = getCached(CalculationTypes.Width);
		view.setLayoutParams(layoutParams);

	}

}
