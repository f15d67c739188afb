/*
 * Stores calculated values in a SparseArray keyed by CalculationTypes ordinal, or by raw int keys
 * through putRaw and getRaw. get falls back to calculate on a miss, while getCached returns -1
 * instead.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.util.SparseArray;

public class TypedUiCalculation extends UiCalculation {
	/**
	 * Keys from ordinals and raw int keys share this one map, so equal numbers refer to the same
	 * entry.
	 */
	protected SparseArray<Float> typedCaculations;

	public TypedUiCalculation(int resourceId) {
		super(resourceId);
		typedCaculations = new SparseArray<>();
	}

	public SparseArray<Float> getTypedCaculations() {
		return typedCaculations;
	}

	@Override
	public int get(CalculationTypes calculationType, UiCalculations uiCalculations) {
		Float value = typedCaculations.get(calculationType.ordinal());
		return value == null ? calculate(calculationType, uiCalculations) : value.intValue();
	}

	@Override
	public int getCached(CalculationTypes calculationType) {
		Float value = typedCaculations.get(calculationType.ordinal());
		return value == null ? -1 : value.intValue();
	}

	@Override
	protected void put(CalculationTypes calculationType, float value) {
		typedCaculations.put(calculationType.ordinal(), value);
	}

	/**
	 * The key is not tied to the enum, so a caller can store values under any int.
	 */
	public void putRaw(int typeKey, float value) {
		typedCaculations.put(typeKey, Float.valueOf(value));
	}

	/**
	 * Returns null rather than -1 for a missing key.
	 */
	public Float getRaw(int type) {
		return typedCaculations.get(type);
	}

}
