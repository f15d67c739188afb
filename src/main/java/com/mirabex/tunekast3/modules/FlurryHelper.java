/*
 * Forwards analytics events and session calls to the module registered as "Flurry" when it
 * implements FlurryExtension; otherwise each call does nothing. The module is looked up on every
 * call until a lookup returns non-null, and is then cached in module.
 */
package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;

public class FlurryHelper {

	@Inject private ApplicationModuleFactory applicationModuleFactory;
	private ApplicationModule module;

	public void event(String eventName) {
		if (module == null) {
			module = applicationModuleFactory.getModule("Flurry");
		}
		if (module instanceof FlurryExtension) {
			((FlurryExtension) module).event(eventName);
		}
	}

	public void startSession() {
		if (module == null) {
			module = applicationModuleFactory.getModule("Flurry");
		}
		if (module instanceof FlurryExtension) {
			((FlurryExtension) module).startSession();
		}
	}

	/**
	 * Maps to the extension's stopSession.
	 */
	public void endSession() {
		if (module == null) {
			module = applicationModuleFactory.getModule("Flurry");
		}
		if (module instanceof FlurryExtension) {
			((FlurryExtension) module).stopSession();
		}
	}

	/**
	 * The extension decides whether an active session is ended first.
	 */
	public void restartSession() {
		if (module == null) {
			module = applicationModuleFactory.getModule("Flurry");
		}
		if (module instanceof FlurryExtension) {
			((FlurryExtension) module).restartSession();
		}
	}

	public interface FlurryExtension {
		void event(String eventName);
		void startSession();
		void stopSession();
		void restartSession();
	}
}
