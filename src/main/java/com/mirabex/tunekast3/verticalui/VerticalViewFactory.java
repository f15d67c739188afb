/*
 * A Guice singleton that gives vertical views a shared application context, a LayoutInflater built
 * from it, and the injected UiCalculations.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class VerticalViewFactory {

	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Field injection runs after the constructor returns, so this is still null while the
	 * constructor runs.
	 */
	@Inject
	private UiCalculations uiCalculations;
	
	@Inject
	public VerticalViewFactory(Context context) {
		// Keeps only the application context, so the singleton does not hold a shorter-lived
		// Activity.
		this.context = context.getApplicationContext();
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces both context and inflater, so later getInflater() calls use the new application
	 * context.
	 */
	public void updateContext(Context c){
		context = c.getApplicationContext();
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public LayoutInflater getInflater() {
		return inflater;
	}
		
	public UiCalculations getUiCalculations() {
		return uiCalculations;
	}
	
	public Context getContext() {
		return context;
	}
}
