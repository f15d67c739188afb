/*
 * Registry of app components implementing ManagedObject, keyed by the integer ids in Names. It
 * drives their lifecycle through the stages in Initializer. register stores an object, then
 * configures and initializes it for the current stage. initialization calls initialize on every
 * registered object with a new stage, and each object decides whether that stage concerns it.
 * finalization disposes them all. Exceptions from configure, initialize or dispose are caught and
 * logged, so one failing component does not stop the others. register, unregister, initialization
 * and finalization are synchronized; get and isInitialized are not.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.util.SparseArray;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.NotificationManager;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Before using any objects from this class call initialization(Context context, int currentInitState)
 * */
@Singleton
public class ObjectManager {

	@Inject
	private SmartLog slog;

	public synchronized void register(Context context, ManagedObject obj, int currentInitState, Object config) {
		if(obj != null){
			slog.i("register : " + Names.log(obj.getName()));
			// The object is stored before configure and initialize run, so it stays registered
			// even if either throws. A second object with the same name replaces the first without
			// disposing it.
			this.instances.put(obj.getName(), obj);
			try {
				obj.configure(context, config);
				// configure always runs before initialize, with the same context.
				obj.initialize(context, currentInitState);
			} catch (Throwable e) {
				slog.e("Fail to configure or initialize: " + Names.log(obj.getName()), e);
			}
		}else{
			slog.e("Passed object is null");
		}
	}

	public synchronized ManagedObject unregister(int name) {
		ManagedObject obj = instances.get(name);
		// Deleting an absent key does nothing. The removed object is not disposed, so the caller
		// owns its cleanup.
		instances.delete(name);

		if(obj != null)
			slog.i("Unregister name : " + Names.log(name));
		else
			slog.e("Passed object did`t found in instances, name : " + Names.log(name));
		return obj;
	}

	public synchronized void initialization(Context context, int currentInitState) {
		slog.i("Start Initialization");
		// SparseArray keeps keys sorted, so objects are visited in ascending id order. For
		// example, AUDIO_SERVICE_CONTROLLER (0) is initialized before EPISODE_HISTORY_CONTROLLER
		// (5).
		for (int i = 0; i < instances.size(); i++) {
			ManagedObject item = instances.valueAt(i);
			int name = instances.keyAt(i);
			slog.i("Init : " + Names.log(name));
			try {
				item.initialize(context, currentInitState);
			} catch (Throwable e) {
				slog.e("Fail to initialize : " + Names.log(name), e);
			}
		}
	}

	public synchronized void finalization() {
		slog.i("Start finalization");
		// Objects are disposed in ascending id order but stay registered, so a later
		// initialization reaches them again.
		for (int i = 0; i < instances.size(); i++) {
			ManagedObject item = instances.valueAt(i);
			int name = instances.keyAt(i);
			slog.i("Dispose : " + Names.log(name));
			try {
				item.dispose();
			} catch (Throwable e) {
				slog.e("Fail to dispose : " + Names.log(name), e);
			}
		}
	}

	public interface ManagedObject {
		int getName();

		void configure(Context context, Object config);

		void initialize(Context context, int currentInitState);

		void dispose();

		boolean isInitialized();
	}

	/**
	 * Keyed by each object's getName().
	 */
	private SparseArray<ManagedObject> instances = new SparseArray<>();

	public ManagedObject get(int name) {
		ManagedObject obj = instances.get(name);
		if(obj == null){
			slog.e("Passed object did`t found in instances, name : " + Names.log(name));
		}
		return obj;
	}

	/**
	 * Returns false both for an unregistered name, which is also logged as an error, and for an
	 * object that reports itself uninitialized.
	 */
	public boolean isInitialized(int name){
		ManagedObject obj = instances.get(name);
		if(obj == null){
			slog.e("Passed object did`t found in instances, name : " + Names.log(name));
			return false;
		}
		return obj.isInitialized();
	}

	/*
		Here we list instances supported asynchronous load
	* */
	public static class Names {
		/**
		 * Ids must be unique because register keys objects by them; 2 and 11 are not used.
		 */
		public static final int AUDIO_SERVICE_CONTROLLER = 0;
		public static final int INTERSTITIAL_CONTROLLER = 1;
		public static final int PODCAST_DOWNLOADER = 3;
		public static final int VERTICAL_UI_CONTROLLER = 4;
		public static final int EPISODE_HISTORY_CONTROLLER = 5;
		public static final int AD_SYNC_CONTROLLER = 6;
		public static final int BROADCAST_MANAGER = 7;
		public static final int DATA_MANAGER = 8;
		public static final int LOCATION_PROVIDER = 9;
		public static final int METADATA_STORAGE = 10;
		public static final int NOTIFICATION_MANAGER = 12;

		/**
		 * Any id not listed here maps to the "<e: Unresloved name>" placeholder instead of
		 * throwing.
		 */
		public static String resloverName(int name){
			switch (name){
				case AUDIO_SERVICE_CONTROLLER: return AudioServiceController.class.getSimpleName();
				case INTERSTITIAL_CONTROLLER: return InterstitialController.class.getSimpleName();
				case PODCAST_DOWNLOADER: return PodcastDownloader.class.getSimpleName();
				case VERTICAL_UI_CONTROLLER: return VerticalUiController.class.getSimpleName();
				case EPISODE_HISTORY_CONTROLLER: return "EpisodeHistory";
				case AD_SYNC_CONTROLLER: return AdSyncController.class.getSimpleName();
				case BROADCAST_MANAGER: return BroadcastManager.class.getSimpleName();
				case DATA_MANAGER: return DataManager.class.getSimpleName();
				case LOCATION_PROVIDER: return LocationProvider.class.getSimpleName();
				case METADATA_STORAGE: return MetadataStorage.class.getSimpleName();
				case NOTIFICATION_MANAGER: return NotificationManager.class.getSimpleName();
				default: return "<e: Unresloved name>";
			}
		}

		public static String log(int name){
			// For example, log(5) gives "(EpisodeHistory, 5)".
			return "(" + resloverName(name) + ", " + name + ")";
		}
	}

	/*
		Here we listing stages of initialization.
	* */
	public static class Initializer {
		/**
			Start load object from Application.class
		*/
		public static final int MAIN_ACTIVITY = 1;

		/**
			Start first screen load from MainActivity class, when we haven`t MainActivity instance
		*/
		public static final int RESTORE_BASE_ACTIVITY = 2;

		/**
			Just on create from MainActivity class
		*/
		public static final int ON_CREATE = 3;

		/**
			End initialization from SplashActivity class
		*/
		public static final int SPLASH_LOADED = 4;
	}
}
