/*
 * Sends each ad message both to the application's general log and to a dedicated ad log, tagging
 * it with the class given at construction.
 */
package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

public class AdLoggerHelper {

	private Class clazz;
	private Log adLogger;

	public AdLoggerHelper(Class clazz) {
		super();
		this.clazz = clazz;
		adLogger = LogFactory.getBy(LogFactory.LogNames.SPECIAL_AD);
		// Falls back to the dummy log when no dedicated ad log exists, so the logging methods
		// never need a null check on adLogger.
		if(adLogger == null){
			adLogger = LogFactory.getBy(LogFactory.LogNames.DUMMY);
		}
	}

	public void e(String message, Throwable e) {
		LogFactory.get().e(clazz, message, e);
		adLogger.e(clazz, message, e);
	}

	public void e(String message) {
		LogFactory.get().e(clazz, message);
		adLogger.e(clazz, message);
	}

	public void i(String message) {
		LogFactory.get().i(clazz, message);
		adLogger.e(clazz, message);
	}

	public void w(String message) {
		LogFactory.get().w(clazz, message);
		adLogger.w(clazz, message);
	}
}
