/*
 * Updates a navigation menu when polling delivers new content. setFirstMenuController must run
 * before the first update, because updateUI cleans and reinitializes the controller it stores.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.os.Handler;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.controllers.ViewSwitchController;
import com.mirabex.tunekast3.models.NavigationControl;
import com.google.inject.Inject;

public class NavigationUIAdapter implements UIAdapter<NavigationControl> {

	private Context context;

	private Handler handler;

	private ViewSwitcher menuViewSwitcher;

	private ViewSwitchController firstMenuController;

	private ViewSwitchController menuController;

	@Inject
	public NavigationUIAdapter(Context context) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}

	@Override
	public void updateUI(NavigationControl messageContainer, Runnable runpollingController) {

		firstMenuController.clean();
		menuController.initilize();
		// Running the callback lets PollingController return to WAITING and restart its countdown;
		// without it the timer task stays in UPDATING.
		runpollingController.run();
	}

	/**
	 * A single controller fills both fields, so updateUI cleans and reinitializes the same one.
	 */
	public void setFirstMenuController(ViewSwitchController menucontroller) {
		this.firstMenuController = menucontroller;
		this.menuController = menucontroller;
	}
}
