package com.mirabex.tunekast3.polling;

/**
 * Interface to update UI
 */
public interface UIAdapter<T> {
	/**
	 * Implementations must call runAfterFinish, or polling stays in UPDATING.
	 */
	public void updateUI(T container, Runnable runAfterFinish);
}
