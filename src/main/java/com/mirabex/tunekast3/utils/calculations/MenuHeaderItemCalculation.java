/*
 * Sizes a menu header's station logo row: its height is a height-scaled dimension multiplied by an
 * adjustable scale, and its top margin is a second scaled dimension. setScale recomputes the cache
 * at once, and setupView copies the cached values into RelativeLayout params.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;

public class MenuHeaderItemCalculation extends TypedUiCalculation {
	/**
	 * Multiplier for the logo height only; it defaults to 1 and leaves the top margin unaffected.
	 */
	private float scale = 1;

	public MenuHeaderItemCalculation(int resourceId) {
		super(resourceId);
	}

	@Override
	public void setupView(final View view, final UiCalculations uiCalculations) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.topMargin = getCached(CalculationTypes.TopMargin);
		layoutParams.height = getCached(CalculationTypes.Height);
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void cahceCaculation(UiCalculations uiCalculations) {
		float station_logo_size = uiCalculations.scaledHeightDimen(R.dimen.n_menu_logo_size) * scale;
		float imageMargin = uiCalculations.scaledHeightDimen(R.dimen.p_menu_station_logo_image_margin);

		put(CalculationTypes.Height, station_logo_size);
		put(CalculationTypes.TopMargin, imageMargin);
	}

	/**
	 * Recomputes immediately, so views set up after this call get the new height.
	 */
	public void setScale(float scale, UiCalculations uiCalculations) {
		this.scale = scale;
		cahceCaculation(uiCalculations);
	}

	public float getScale() {
		return scale;
	}
}
