/*
 * Lists the layout measurements that calculations store by ordinal and apply to views.
 */
package com.mirabex.tunekast3.utils.calculations;

public enum CalculationTypes {
	All,
	Width,
	Height,
	TopMargin,
	BottomMargin,
	LeftMargin,
	RightMargin
}
