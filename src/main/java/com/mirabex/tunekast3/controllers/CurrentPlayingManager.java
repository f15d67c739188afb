/*
 * Connects a poller that loads the currently playing station to a set of listeners. The host,
 * either the main activity or the Android Auto service, is supplied through WorkAdapter. The
 * constructor injects the poller and model adapter using the host's context, and start seeds both
 * the poller and lastLoaded with the host's starting CurrentMaster before polling begins. Each
 * result the poller delivers goes through uiAdapter, which records it as lastLoaded and posts
 * every registered listener to the host's handler. The listener set is only touched while holding
 * the manager's lock.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.HashSet;

import roboguice.RoboGuice;

public class CurrentPlayingManager {

	private HashSet<RunnableWithParams<CurrentMaster>> listeners = new HashSet<>();
	/**
	 * The poller hands each loaded model to updateUI. Listeners are only posted to the handler, so
	 * callback runs as soon as they are queued, not after they have executed.
	 */
	private UIAdapter<CurrentMaster> uiAdapter = new UIAdapter<CurrentMaster>() {
		@Override
		public void updateUI(CurrentMaster param, Runnable callback) {
			lastLoaded = param;
			fireListeners(param);
			callback.run();
		}
	};
	//define dependency
	@Inject
	private CurrentMasterModelAdapter modelAdapter;
	@Inject
	private CurrentPlayingPollingController poolingController;

	//adapter that must support interface for current playing stations work
	private WorkAdapter workAdapter;
	/**
	 * Holds the host's starting model until the first poll result replaces it; returned as is by
	 * getLastLoaded.
	 */
	private CurrentMaster lastLoaded;

	public CurrentPlayingManager(WorkAdapter workAdapter) {
		this.workAdapter = workAdapter;
		// Injection must finish here, because start, stop and requestRefresh all dereference the
		// injected poolingController.
		RoboGuice.injectMembers(this.workAdapter.context(), this);
	}

	public void requestRefresh(){
		poolingController.refresh();
	}

	public void start() {
		// getStartCurrentMaster is called twice. MainActivityAdapter asks the activity on each
		// call, while the Android Auto adapter returns the same stored object both times.
		poolingController.setModel(workAdapter.getStartCurrentMaster());
		lastLoaded = workAdapter.getStartCurrentMaster();
		poolingController.start(modelAdapter, uiAdapter, true, workAdapter.getBroadcastGroupAdapter());
	}

	public void stop() {
		poolingController.finish();
	}

	/**
	 * Unlike stop, this also drops every listener, so after a later start nobody is notified until
	 * listeners register again.
	 */
	public void dispose() {
		poolingController.finish();
		synchronized (this) {
			listeners.clear();
		}
	}

	/**
	 * The lock is held while posting, so a concurrent register or unregister waits until every
	 * listener has been queued. Listeners receive the value later, when the handler runs them.
	 */
	private void fireListeners(final CurrentMaster param) {
		synchronized (this) {
			for (RunnableWithParams<CurrentMaster> itemListener : listeners) {
				itemListener.setParam(param);
				workAdapter.handler().post(itemListener);
			}
		}
	}

	/**
	 * Runnable receives the current playing station as its parameter
	 * @param listener listener to notify
	 */
	public void registerListener(RunnableWithParams<CurrentMaster> listener) {
		synchronized (this) {
			// Listeners are kept in a HashSet, so registering the same listener twice still
			// notifies it once per result.
			listeners.add(listener);
		}
	}

	public void unregisterListener(RunnableWithParams<CurrentMaster> listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}

	public CurrentMaster getLastLoaded() {
		return lastLoaded;
	}

	/**
	 * Interface contain methods which after implementing can be used in current playing controller
	 */
	public interface WorkAdapter {
		HandlerWrapper handler();

		BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter();

		CurrentMaster getStartCurrentMaster();

		Context context();
	}

	/**
	 * Class allow connecting two components current playing & Main activity
	 */
	public static class MainActivityAdapter implements WorkAdapter {
		private MainActivity mainActivity;

		public MainActivityAdapter(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		@Override
		public HandlerWrapper handler() {
			return mainActivity.getHandlerWrapper();
		}

		@Override
		public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
			return mainActivity.getBroadcastGroupAdapter();
		}

		@Override
		public CurrentMaster getStartCurrentMaster() {
			return mainActivity.getStartCurrentMaster();
		}

		@Override
		public Context context() {
			return mainActivity;
		}
	}

	/**
	 * Class allow connecting two components current playing & Android auto service
	 */
	public static class AndroidAutoCurrentPlayingUiAdapter implements WorkAdapter {
		private AndroidAutoService service;
		/**
		 * Fixed at construction, so every call to getStartCurrentMaster returns this same object.
		 */
		private CurrentMaster currentMaster;

		public AndroidAutoCurrentPlayingUiAdapter(AndroidAutoService service, CurrentMaster currentMaster) {
			this.service = service;
			this.currentMaster = currentMaster;
		}

		@Override
		public HandlerWrapper handler() {
			return service.getHandler();
		}

		@Override
		public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
			return service.getBroadcastGroupAdapter();
		}

		@Override
		public CurrentMaster getStartCurrentMaster() {
			return currentMaster;
		}

		@Override
		public Context context() {
			// The application context, not the service itself, is what the manager's constructor
			// uses for injection.
			return service.getApplicationContext();
		}
	}
}
