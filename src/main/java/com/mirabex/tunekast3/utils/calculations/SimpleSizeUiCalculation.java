/*
 * Sizes a view by fitting a width and a height dimension resource together through
 * UiCalculations.fitSize and caching the resulting pair. setupView then copies both cached values
 * into the view's layout params.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.utils.vector.Vector2f;

public class SimpleSizeUiCalculation extends TypedUiCalculation {

	protected int widthResourceId;
	protected int heightResourceId;

	public SimpleSizeUiCalculation(int resourceId, int widthResourceId, int heightResourceId) {
		super(resourceId);
		this.widthResourceId = widthResourceId;
		this.heightResourceId = heightResourceId;
	}

	@Override
	public void cahceCaculation(UiCalculations uiCalculations) {
		Vector2f size = new Vector2f();
		uiCalculations.fitSize(uiCalculations.dimen(widthResourceId), uiCalculations.dimen(heightResourceId), size);
		put(CalculationTypes.Width, size.x);
		put(CalculationTypes.Height, size.y);
	}

	@Override
	public void setupView(View view, UiCalculations uiCalculations) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = getCached(CalculationTypes.Width);
		layoutParams.height = getCached(CalculationTypes.Height);
		view.setLayoutParams(layoutParams);
	}

}
