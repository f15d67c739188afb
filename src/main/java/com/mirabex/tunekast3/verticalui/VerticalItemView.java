/*
 * Base RelativeLayout for vertical list cells. It holds the line the cell is bound to, an
 * analytics event, a style and a size. initialize must be called after construction because it
 * injects the controller field through RoboGuice; controllers call it after creating or inflating
 * the view.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.models.BaseModel;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Base class for all vertical UI cells
 */
public class VerticalItemView extends RelativeLayout {

	protected BaseModel.AnalyticsEventSupport analyticsEvent;
	private int					viewStyle;
	private int					viewWidth;
	private int					viewHeight;
	protected VerticalUiLine	data;
	@Inject protected VerticalUiController controller;
	
	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalItemView(Context context) {
		super(context);
	}

	/**
	 * Needs layout params to be set already, since it writes into them instead of creating new
	 * ones. It does not request a layout itself.
	 */
	public void setSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		ViewGroup.LayoutParams layout = getLayoutParams();
		layout.width = viewWidth;
		layout.height = viewHeight;
	}

	public int getViewStyle() {
		return viewStyle;
	}

	public void setViewStyle(int viewStyle) {
		this.viewStyle = viewStyle;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public VerticalUiLine getData() {
		return data;
	}

	public void setData(VerticalUiLine data) {
		this.data = data;
	}
	
	public void setAnalyticsEvent(BaseModel.AnalyticsEventSupport analyticsEvent) {
		this.analyticsEvent = analyticsEvent;
	}
	
	public void initialize() {
		RoboGuice.injectMembers(getContext(), this);
	}

	/**
	 * Builds a debug string of the view tree, recursing into child groups. For example, a
	 * LinearLayout holding one TextView gives "LinearLayout = [TextView,  ]".
	 */
	public static String logViewTypes(ViewGroup view) {
		StringBuilder s = new StringBuilder();
		if (view == null) {
			s.append("view is null");
		} else {
			s.append(view.getClass().getSimpleName()+" = [");
			for (int i = 0; i < view.getChildCount(); i++) {
				View v = view.getChildAt(i);
				if (v instanceof ViewGroup) {
					String result=logViewTypes((ViewGroup)v);
					s.append(result);
					s.append(", ");
				} else {
					String result=v.getClass().getSimpleName();
					s.append(result);
					s.append(", ");
				}
			}
			s.append(" ]");
		}
		return s.toString();
	}

	/**
	 * Drops the bound line and analytics event; controllers call this while a block is loading so
	 * stale bindings are not kept.
	 */
	public void clearBlockData() {
		data = null;
		analyticsEvent = null;
	}
}
