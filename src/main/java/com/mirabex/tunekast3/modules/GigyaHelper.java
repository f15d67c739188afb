/*
 * Decides whether the user may go on without logging in, and forwards login, logout, profile and
 * permission calls to the module registered as "Gigya". Each method looks the module up lazily and
 * caches it in module. When the module is not a GigyaExtension, status calls return 0 and start or
 * showLogin report a fixed Results code. canSkip keeps a skip counter in default shared
 * preferences, capped by the station profile's counter. register uses getUserStatus to block audio
 * actions.
 */
package com.mirabex.tunekast3.modules;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

public class GigyaHelper {

	public static final String SHARED_SKIP_COUNTER = "SHARED_SKIP_COUNTER";

	@Inject private DataManager dataManager;
	@Inject private ApplicationModuleFactory applicationModuleFactory;
	@Inject private Config config;

	private ApplicationModule module;

	/**
	 * Codes returned by getUserStatus and passed to onResult. The values 0 and 1 also appear as
	 * literals in the status methods.
	 */
	public static class Results {
		public static final int MODULE_NOT_USED = 0;
		public static final int CAN_CONTINUE    = 1;
		public static final int NOT_INITIALIZAED = 10;
		public static final int ERROR_OR_CANCEL = 11;
	}

	public int getUserStatus() {
		int result;
		// A skippable login reports CAN_CONTINUE without using up a skip, since canSkip is called
		// with false.
		if (canSkip(false)) {
			result = 1;
		} else {
			if (module == null) {
				module = applicationModuleFactory.getModule("Gigya");
			}
			result = module instanceof GigyaExtension ? ((GigyaExtension) module).getStatus() : 0;
		}
		return result;
	}

	public int getUserStatusWithoutOfSkipFlag() {
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		return (module instanceof GigyaExtension) ? ((GigyaExtension) module).getStatus() : 0;
	}

	public void register(AudioServiceController controller) {
		// Allows an action only when the status is CAN_CONTINUE or MODULE_NOT_USED. Any other
		// status from the extension blocks it.
		controller.registerBeforeActionsListener(10, new AudioServiceController.BeforeActionsListener() {
			@Override
			public boolean canExecuteAction(int actionId) {
				int status = getUserStatus();
				return status == GigyaHelper.Results.CAN_CONTINUE || status == GigyaHelper.Results.MODULE_NOT_USED;
			}
		});
	}


	public boolean canSkip(boolean decrementInternalSkipCounter) {
		Log logger = LogFactory.get();
		boolean result = true;
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		if ((module != null) && (module instanceof GigyaExtension)) {
			if (config.isEnabled("skipLoginEnabled")) {
				int stationSkipCounter = dataManager.getStationProfile().getLoginSkipCounter();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(dataManager.getContext());
				// A missing stored counter reads as Integer.MAX_VALUE, so the first call with a
				// positive station counter copies that counter in.
				int internalSkipCounter = sp.getInt(SHARED_SKIP_COUNTER, Integer.MAX_VALUE);
				// A negative station counter forbids skipping. Zero allows skipping on every call
				// and resets the stored counter to MAX_VALUE.
				if (stationSkipCounter < 0) {
					result = false;
					logger.i(GigyaHelper.class, "Can not skip login, reason : station skip " + stationSkipCounter + " < 0.");
				} else if (stationSkipCounter == 0) {
					result = true;
					sp.edit().putInt(SHARED_SKIP_COUNTER, Integer.MAX_VALUE).commit();
					logger.i(GigyaHelper.class, "Can skip login, reason : station skip " + stationSkipCounter + " == 0.");
				} else {
					// This step only lowers the stored counter to the station value and never
					// raises it.
					if (stationSkipCounter < internalSkipCounter) {
						//station < internal
						sp.edit().putInt(SHARED_SKIP_COUNTER, stationSkipCounter).commit();
						internalSkipCounter = stationSkipCounter;
					}
					if (internalSkipCounter == 0) {
						//internal = 0
						result = false;
						logger.i(GigyaHelper.class, "Can not skip login, reason : internal skip" + stationSkipCounter + " == 0.");
					} else {
						//station >= internal > 0
						result = true;
						logger.i(GigyaHelper.class, "Can skip login, reason : internal skip" + stationSkipCounter + " > 0.");
					}
					// Example with station counter 3 and nothing stored: the stored value becomes
					// 3, skipping is allowed, and 2 is saved. After three decrementing calls it is
					// 0, so the fourth call refuses. The clamp keeps it from going below 0.
					if (decrementInternalSkipCounter) {
						internalSkipCounter --;
						if (internalSkipCounter < 0) {
							internalSkipCounter = 0;
						}
						sp.edit().putInt(SHARED_SKIP_COUNTER, internalSkipCounter).commit();
						logger.i(GigyaHelper.class, "Decrement internal skip counter =" + internalSkipCounter);
					}
				}
			} else {
				result = true;
				logger.i(GigyaHelper.class, "Can Skip login, reason - disabled in config");
			}
		} else {
			// Without a GigyaExtension, skipping is always allowed.
			result = true;
			logger.i(GigyaHelper.class, "Can Skip login, reason - ");
		}
		return result;
	}

	public void start(BaseActivity activity, RunnableWithParams<Integer> onResult) {
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		if (module instanceof GigyaExtension) {
			((GigyaExtension) module).start(activity, onResult, this);
		} else {
			// Without the extension, start reports MODULE_NOT_USED, while showLogin reports
			// NOT_INITIALIZAED.
			onResult.setAndRun(Results.MODULE_NOT_USED);
		}
	}

	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		return (module instanceof GigyaExtension) ? ((GigyaExtension) module).onRequestPermissionsResult(requestCode, permissions, grantResults) : false;
	}

	public void showUpdateProfileDialog(BaseActivity activity) {
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		if (module instanceof GigyaExtension) {
			((GigyaExtension) module).showUpdateProfileDialog(activity);
		}
	}

	public void logOut(BaseActivity activity, RunnableWithParams<Boolean> onSuccess) {
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		if (module instanceof GigyaExtension) {
			((GigyaExtension) module).logout(activity, onSuccess);
		}
	}

	public void showLogin(BaseActivity activity, RunnableWithParams<Integer> onResult) {
		if (module == null) {
			module = applicationModuleFactory.getModule("Gigya");
		}
		if (module instanceof GigyaExtension) {
			((GigyaExtension) module).startLogin(activity, onResult, this);
		} else {
			onResult.setAndRun(Results.NOT_INITIALIZAED);
		}
	}


//==============================================================================================================================================================================================

	public interface GigyaExtension {
		void start(final BaseActivity activity, final RunnableWithParams<Integer> onResult, GigyaHelper helper);
		void logout(BaseActivity activity, RunnableWithParams<Boolean> onSuccess);
		boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
		int getStatus();
		void showUpdateProfileDialog(BaseActivity activity);
		void startLogin(BaseActivity activity, RunnableWithParams<Integer> onResult, GigyaHelper helper);
	}

}
