/*
 * Polls for new content on a fixed-rate Timer. Each tick counts down the model's polling time, and
 * once the countdown expires or a forced refresh is pending, the ModelAdapter loads content. A
 * loaded model replaces the current one only when isUpdated agrees; then additional content loads
 * and the UIAdapter runs before the state returns to WAITING with a fresh countdown. A version
 * counter, bumped on each load, finish and setModel, makes stale callbacks drop their results.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controle Checking the level of new content to current content
 */
public class PollingController<T> {

	/**
	 * After 30000 ms in UPDATING, checkStateTime logs an error; the state itself is left
	 * unchanged.
	 */
	private static final int MAX_UPDATE_TIME_STATE = 30000;

	public static final int REASON_TIMEOUT = 1;

	public static final int REASON_FORCE = REASON_TIMEOUT + 1;

	private static final int WAITING = 10001;

	private static final int LOADING = 10002;

	private static final int UPDATING = 10003;

	private static final int LOADING_BY_TIME = 10004;

	/**
	 * Polling times below 1000 ms turn off timed loads: the countdown is set to Integer.MAX_VALUE,
	 * about 24 days.
	 */
	private static final int MIN_POLLING_TIME = 1000;

	private static final int TIMER_STEP = 2000;

	protected String logName;

	private Timer mainTimer;

	private boolean isStarted = false;

	private ModelAdapter<T> modelAdapter;

	private UIAdapter<T> UIAdapter;

	protected boolean forceRefreshOnStart;

	/**
	 * timer is the remaining countdown in ms; timer_step is the tick period.
	 */
	private int timer, timer_step;

	private T model;

	private int state;

	private long lastChangeStateTime;

	private int modelVersionCounter = 0;

	public PollingController() {
		logName = PollingController.this.getClass().getSimpleName();
	}

	public void setLogName(String name) {
		logName = name;
	}

	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> UIAdapter, boolean forceRefreshOnStart, int timer_step, Object privateData) {
		LogFactory.get().i(logName, "Start polling");
		// Repeated starts are ignored until finish clears isStarted.
		if (!isStarted) {
			LogFactory.get().i(logName, "Start polling yes, started");
			this.forceRefreshOnStart = forceRefreshOnStart;
			this.modelAdapter = modelAdapter;
			this.UIAdapter = UIAdapter;
			mainTimer = new Timer(logName + "-Timer");
			this.timer_step = timer_step;
			// The first tick comes one step after start, and the countdown starts from the current
			// model's polling time.
			mainTimer.scheduleAtFixedRate(createTimerTask(modelAdapter.getPollingTime(model)), timer_step, timer_step);
			isStarted = true;
		}
	}

	/**
	 * Start polling
	 * 
	 * @param modelAdapter
	 *            - (ModelAdapter) loads the model and gives the polling URL and time
	 * @param UIAdapter
	 *            - (UIAdapter) interface which updating UI
	 * @param forceRefreshOnStart
	 *            - (boolean) reload content immediately or by timeout
	 * @param privateData
	 *            - (Object) custom data (MetaDataDrivenPollingController
	 *            expects a BroadcastManager.BroadcastGroupAdapter here)
	 */
	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> UIAdapter, boolean forceRefreshOnStart, Object privateData) {
		start(modelAdapter, UIAdapter, forceRefreshOnStart, TIMER_STEP, privateData);
	}

	/**
	 * Break Polling
	 */
	public void finish() {
		LogFactory.get().i(logName, "Finish poolong");
		if (mainTimer != null) {
			mainTimer.cancel();
			mainTimer = null;
		}
		// Bumping the version makes loads still in flight ignore their results.
		increaseModelVersion();
		isStarted = false;
	}

	protected void changeState(int newState) {
		// The timestamp moves only on a real change, so checkStateTime measures how long the
		// current state has lasted.
		if (state != newState)
			lastChangeStateTime = Calendar.getInstance().getTimeInMillis();
		state = newState;
	}

	private void checkStateTime() {
		long time = Calendar.getInstance().getTimeInMillis();
		long waitingtime = time - lastChangeStateTime;
		if (state == UPDATING && waitingtime > MAX_UPDATE_TIME_STATE) {
			LogFactory.get().e(logName, "Polling controller (" + this.getClass().getSimpleName() + ") are to long in Update state (" + waitingtime + ")");
			// Resetting the timestamp limits the error to one log per 30 s while the state stays
			// in UPDATING.
			lastChangeStateTime = Calendar.getInstance().getTimeInMillis();
		}
	}

	protected TimerTask createTimerTask(int pollingTime) {
		changeState(WAITING);
		timer = pollingTime < MIN_POLLING_TIME ? Integer.MAX_VALUE : pollingTime;
		return new TimerTask() {
			long prevTime = 0;

			@Override
			public void run() {
				// A pending forced refresh overrides the current state, even in the middle of a
				// countdown.
				if (forceRefreshOnStart) {
					LogFactory.get().i(logName, "timer task: force refresh");
					changeState(LOADING);
				}
				switch (state) {
				case WAITING: {
					// The first tick assumes one step has passed; later ticks use wall-clock time,
					// and fall back to the step if the clock went backwards.
					long elapsedTime = timer_step;
					if (prevTime > 0) {
						long currentTime = System.currentTimeMillis();
						if (currentTime > prevTime)
							elapsedTime = currentTime - prevTime;
						prevTime = currentTime;
					} else
						prevTime = System.currentTimeMillis();
					// Example: a 10000 ms polling time with a 2000 ms step reaches 0 on the fifth
					// tick, and the sixth tick loads.
					timer -= elapsedTime;
					if (timer <= 0)
						changeState(LOADING_BY_TIME);
					break;
				}
				case LOADING_BY_TIME: {
					changeState(UPDATING);
					loadContentAndUpdateUI(REASON_TIMEOUT);
					if (forceRefreshOnStart)
						forceRefreshOnStart = false;
					break;
				}
				case LOADING: {
					changeState(UPDATING);
					loadContentAndUpdateUI(REASON_FORCE);
					if (forceRefreshOnStart)
						forceRefreshOnStart = false;
					break;
				}
				// Only the load callbacks leave UPDATING, by setting WAITING.
				case UPDATING: {
					break;
				}
				}
				checkStateTime();
			}

		};
	}

	/**
	 * General method for updating UI
	 * 
	 * @param reason
	 *            - why the content is loaded (REASON_TIMEOUT, REASON_FORCE, ...)
	 */
	protected void loadContentAndUpdateUI(final int reason) {
		LogFactory.get().i(logName, "load content");
		// The captured version lets the callbacks detect a newer load, setModel or finish.
		final int modelVersion = increaseModelVersion();
		modelAdapter.load(modelAdapter.getPollingUrl(model), reason, new DataCallback<T>() {
			@Override
			public void onReady(T container) {
				LogFactory.get().i(logName, "load content: onReady class=" + (container == null ? "<null>" : container.getClass().getSimpleName()));
				if (modelVersion != getModelVersionCounter())
					return;
				// If isUpdated is false, the old model stays and the countdown restarts without a
				// UI update.
				if (modelAdapter.isUpdated(model, container))
					{
					model = container;
					modelAdapter.loadAdditionalContent(container, reason, new Runnable() {

						@Override
						public void run() {
							LogFactory.get().i(logName, "load content: loadAdditionalContent");
							if (modelVersion != getModelVersionCounter())
								return;
							UIAdapter.updateUI(model, new Runnable() {
								@Override
								public void run() {
									changeState(WAITING);
									timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
								}
							});
						}
					});
					}
				else {
					changeState(WAITING);
					timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
				}
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().i(logName, "load content:  onError = " + e);
				// Errors and timeouts keep the model and restart the countdown, so the next
				// attempt waits a full polling time.
				changeState(WAITING);
				timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().i(logName, "load content: onTimeout " + e);
				changeState(WAITING);
				timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
			}
		});
	}

	public synchronized int getModelVersionCounter() {
		return modelVersionCounter;
	}

	/**
	 * Synchronized so that increments and reads stay consistent between the timer thread and other
	 * callers.
	 */
	private synchronized int increaseModelVersion() {
		modelVersionCounter++;
		return modelVersionCounter;
	}

	public T getModel() {
		return model;
	}

	public void setModel(T model) {
		// Bumping first means a load in flight cannot overwrite the model set here.
		increaseModelVersion();
		this.model = model;
	}
}
