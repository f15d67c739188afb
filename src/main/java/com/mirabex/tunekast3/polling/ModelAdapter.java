/*
 * Contract the polling controller uses: it loads asynchronously through a callback, decides
 * whether a model replaces the old one, and gives polling time and URL.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

/**
 * Class which loading model
 */
public interface ModelAdapter<T> {
	public void load(String url, int reason, DataCallback<T> callback);

	public boolean isUpdated(T oldT, T newT);

	public int getPollingTime(T messageContainer);

	public String getPollingUrl(T messageContainer);

	/**
	 * The continuation must be run for PollingController to reach the UI update and return to
	 * waiting.
	 */
	public void loadAdditionalContent(T messageContainer, int reason, Runnable continuation);
}
