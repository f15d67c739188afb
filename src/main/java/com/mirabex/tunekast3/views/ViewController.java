/*
 * Base for controllers that inflate a layout into a parent group, keep the context, view and
 * group, and offer empty lifecycle hooks for subclasses.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewController {
	protected Context context;
	protected View view;
	protected ViewGroup viewGroup;
	
	public ViewController (Context context) {
		this.context = context;
	}
	
	/**
	 * With a non-null parent, View.inflate attaches the layout and returns the parent, so view is
	 * vg itself and children are found through it.
	 */
	public void initializeUi(ViewGroup vg, int viewId) {
		this.viewGroup = vg;		
		
		// Inflate view.
		view = View.inflate(context, viewId, vg);
	}
	
	public ViewGroup getViewGroup() {
		return viewGroup;
	}
	
	public Context getContext() {
		return context;
	}
	
	public View getView() {
		return view;
	}

	/**
	 * Lifecycle event processors (like for Activities).
	 */
	public void onActivityPause() {}
	public void onActivityResume() {}
	public void onActivityDestroy() {}	
}
