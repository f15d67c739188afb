/*
 * Base for a screen controller: holds injected services, the controls it owns keyed by id, and
 * lists of controls registered per action. onMessage fans a message out to the controls registered
 * for its action, running them on the handler; finalize clears registrations and finalizes every
 * control. Subclasses supply getCategory and may override the createView then setupView lifecycle
 * and back-press handling. Nested classes define int codes for categories, actions and back-press
 * results, with string names for logging.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class UiController
{

	/**
	 * Not injected; must be set through setHandler before onMessage finds any listener, since it
	 * posts there.
	 */
	protected HandlerWrapper handler;

	@Inject
	protected AudioServiceController audioController;
	@Inject
	protected UiCalculations         uiCalculations;

	@Inject
	protected UiManager uiManager;

	/**
	 * Each control here has its finalize called when this controller is finalized.
	 */
	protected HashMap<Integer, UiControl> controls = new HashMap<Integer, UiControl>();

	/**
	 * Registering the same control twice for an action adds it twice, so it receives each message
	 * twice; unregisterListener removes one occurrence.
	 */
	protected HashMap<Integer, ArrayList<UiControl>> listenersByAction = new HashMap<Integer, ArrayList<UiControl>>();

	/**
	 * Encodes two answers: whether the press was handled and whether to drop the controller from
	 * the back-press stack; e.g. HANDLED_NOT_REMOVE (3) is handled but not removed.
	 */
	public static class BackPressedResult {
		public static final int NOT_HANDLED_REMOVE = 0;
		public static final int NOT_HANDLED_NOT_REMOVE = 1;
		public static final int HANDLED_REMOVE = 2;
		public static final int HANDLED_NOT_REMOVE = 3;

		public static boolean handled(int handledResult) {
			return handledResult == HANDLED_REMOVE || handledResult == HANDLED_NOT_REMOVE;
		}

		public static boolean needRemove(int handledResult) {
			return handledResult == NOT_HANDLED_REMOVE || handledResult == HANDLED_REMOVE;
		}
	}

	// Every Class should have a unique id for the context.
	public static final class Category
	{
		public static final int INVALID_CATEGOTY  = -1;
		public static final int SYSTEM_CATEGOTY   = 0;
		public static final int RADIO_PLAYER      = 10;
		public static final int PODCAST_PLAYER    = 20;
		public static final int PODCAST_APP_PLAYER = 25;
		public static final int ALARM_INTRO       = 40;
		public static final int TRAFFIC           = 50;
		public static final int WEATHER           = 60;
		public static final int MAIN_MENU         = 70;
		public static final int SHARE             = 80;
		public static final int VERTICAL_UI_SHARE = 90;
		public static final int ANDROID_AUTO      = 100;
		public static final int NOTIFICATION_PLAYER = 110;

		/**
		 * Returns INVALID_CATEGOTY (-1) when the intent has no "UiCategoryExtra".
		 */
		public static int fromIntent(final Intent intent)
		{
			return intent.getIntExtra("UiCategoryExtra", INVALID_CATEGOTY);
		}

		/**
		 * PODCAST_APP_PLAYER and ALARM_INTRO have no case, so they map to "Unknown".
		 */
		public static String asString(int category)
		{
			final String result;

			switch (category)
			{
				case INVALID_CATEGOTY:
					result = "Invalid";
					break;

				case SYSTEM_CATEGOTY:
					result = "System";
					break;

				case RADIO_PLAYER:
					result = "Radio Player";
					break;

				case PODCAST_PLAYER:
					result = "Podcast Player";
					break;

				case WEATHER:
					result = "Weather";
					break;

				case TRAFFIC:
					result = "Traffic";
					break;

				case MAIN_MENU:
					result = "Main Menu";
					break;

				case SHARE:
					result = "Share";
					break;

				case VERTICAL_UI_SHARE:
					result = "Vertical Ui Share";
					break;

				case ANDROID_AUTO:
					result = "Android Auto";
					break;

				case NOTIFICATION_PLAYER:
					result = "Notification Player";
					break;

				default:
					result = "Unknown";
			}
			return result;
		}
	}

	public static final class Action
	{
		public static final int INVALID_ACTION   = -1;
		public static final int ERROR            = 100;
		public static final int AUDIO_METADATA   = 200;   // AudioMetadata
		public static final int START_PLAY       = 10;
		public static final int PAUSE            = 20;
		public static final int RESUME           = 25;
		public static final int STOP             = 30;
		public static final int RECONNECTED 	 = 60;
		public static final int PROGRESS_CHANGED = 40;
		public static final int START_BUFFERING  = 50;
		public static final int ACTIVITY_PAUSE   = 300;
		public static final int ACTIVITY_RESUME  = 301;

		// Menu clicking
		public static final int OPEN_MENU        = 700;
		public static final int CLOSE_MENU       = 701;
		public static final int MENU_CHANGE_STATE= 702;

		public static final int DOWNLOAD_PROGRESS =  500;
		public static final int DOWNLOAD_STARTED  =  501;
		public static final int DOWNLOAD_COMPLETE =  502;

		public static final int SLIDER_CHANGED = 1000;
		public static final int ANDROID_AUTO_ACTION_NEXT		=	900;
		public static final int ANDROID_AUTO_ACTION_PREVIOUS	=	901;

		public static final int LOCK_FOR_PREROLL_AUDIO = 800;
		public static final int UNLOCK_FOR_PREROLL_AUDIO = 801;
		public static final int LOCK_FOR_PREROLL_VIDEO = 802;
		public static final int UNLOCK_FOR_PREROLL_VIDEO = 803;

		/**
		 * Returns INVALID_ACTION (-1) when the intent has no "UiActionExtra".
		 */
		public static int fromIntent(final Intent intent)
		{
			return intent.getIntExtra("UiActionExtra", INVALID_ACTION);
		}

		/**
		 * Actions without a case, such as RESUME, ERROR or the download codes, map to "Unknown".
		 */
		public static String asString(int action)
		{
			final String result;

			switch (action)
			{
				case INVALID_ACTION:
					result = "Invalid";
					break;

				case AUDIO_METADATA:
					result = "Metadata";
					break;

				case START_PLAY:
					result = "Play";
					break;

				case PAUSE:
					result = "Pause";
					break;

				case STOP:
					result = "Stop";
					break;

				case ACTIVITY_PAUSE:
					result = "Pause activity";
					break;

				case ACTIVITY_RESUME:
					result = "Resume activity";
					break;

				case START_BUFFERING:
					result = "Buffering";
					break;

				case PROGRESS_CHANGED:
					result = "Progress";
					break;
				case LOCK_FOR_PREROLL_AUDIO:
					result = "Lock for audio";
					break;
				case UNLOCK_FOR_PREROLL_AUDIO:
					result = "Unlock for audio";
					break;
				case LOCK_FOR_PREROLL_VIDEO:
					result = "Lock for video";
					break;
				case UNLOCK_FOR_PREROLL_VIDEO:
					result = "Unlock for video";
					break;

				case OPEN_MENU:
					result = "Open menu";
					break;

				case CLOSE_MENU:
					result = "Close menu";
					break;

				default:
					result = "Unknown";

			}
			return result;
		}

	}

	public Context getAppContext()
	{
		// Depends on the injected audioController.
		return audioController.getAppContext();
	}

	/**
	 * Returns category - action pair as string
	 *
	 * @param category - Category identifier
	 * @param action   - Action identifier
	 */
	public static String asString(int category, int action)
	{
		// Example: asString(80, 10) gives "Share - Play".
		return Category.asString(category) + " - " + Action.asString(action);
	}

	/**
	 * Returns True, if the current message category / action is related to
	 * this context.
	 */
	public boolean isMyContext(int category)
	{
		return false;
	}

	public View getView()
	{
		return null;
	}

	public void setHandler(HandlerWrapper handler)
	{
		this.handler = handler;
	}

	public HandlerWrapper getHandler()
	{
		return handler;
	}

	/**
	 * Null or empty varargs register nothing; each action goes through the two-argument overload.
	 */
	public void registerListener(UiControl control, int... actionIds)
	{
		if (actionIds != null && actionIds.length > 0)
		{
			for (int action : actionIds)
			{
				registerListener(action, control);
			}
		}
	}

	public void registerListener(int action, UiControl control)
	{
		ArrayList<UiControl> listeners = listenersByAction.get(action);

		// The list is created on first registration for an action and stays in the map afterward.
		if (listeners == null)
		{
			listeners = new ArrayList<>();
			listeners.add(control);

			listenersByAction.put(action, listeners);
		}
		else
		{
			listeners.add(control);
		}
	}

	public void unregisterListener(int action, UiControl control)
	{
		ArrayList<UiControl> listeners = listenersByAction.get(action);

		// No-op for an action that was never registered; an emptied list stays in the map.
		if (listeners != null)
		{
			listeners.remove(control);
		}
	}

	/**
	 * The category is only passed through; lookup is by action alone.
	 */
	public void onMessage(int category, final int action, final Bundle data)
	{
		// The live list is captured, not copied, so changes made before the posted runnable runs
		// decide who gets the message.
		final ArrayList<UiControl> listeners = listenersByAction.get(action);
		// Nothing is posted when no control listens for the action.
		if (listeners != null && listeners.size() > 0)
		{
			UiManager.MessageRunnable r = new UiManager.MessageRunnable(category, action, data)
			{

				@Override
				public void run()
				{
					for (UiControl c : listeners)
					{
						c.onMessage(category, action, data);
					}
				}
			};
			handler.post(r);
		}
	}

	public void initialize()
	{

	}

	public void finalize()
	{
		// Clearing each list, not just the map, empties the lists already captured by pending
		// onMessage runnables, so they deliver to no one.
		for (ArrayList<UiControl> listeners : listenersByAction.values())
		{
			listeners.clear();
		}

		listenersByAction.clear();

		for (UiControl c : controls.values())
		{
			c.finalize();
		}
		controls.clear();
	}

	public HashMap<Integer, UiControl> getControls()
	{
		return controls;
	}

	public AudioServiceController getAudioController()
	{
		return audioController;
	}

	public UiManager getUiManager()
	{
		return uiManager;
	}

	public UiCalculations getUiCalculations()
	{
		return uiCalculations;
	}

	public UiControl getControl(int id)
	{
		return controls.get(id);
	}

	public <T extends UiControl> T getControlAs(int id)
	{
		// Unchecked cast: a wrong T fails with ClassCastException where the result is assigned; an
		// unknown id gives null.
		return (T) controls.get(id);
	}

	public abstract int getCategory();

	/**
	 * Called when view for current player should be set.
	 */
	public View createView(View parentView)
	{
		return null;
	}

	/**
	 * Should be called after createView
	 */
	public void setupView()
	{

	}

	public void setView(View v)
	{

	}

	/**
	 * By default the press is not handled and the controller is dropped from the back-press stack.
	 */
	public int handleBackPressed(Activity activity) { return BackPressedResult.NOT_HANDLED_REMOVE; }
}
