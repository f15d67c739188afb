package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithScrollListener extends ScrollView {
	
	/** Callback (really trigger) on reaching end of scroll. */
	private Runnable onEndReached = null;
	
	public ScrollViewWithScrollListener (Context context) {
		super(context);
	}
	 
	public ScrollViewWithScrollListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public ScrollViewWithScrollListener(Context context, AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
	}
 
	/**
	 * Set on end reached callback. 
	 * @param callback Runnable to call on end reached.
	 */
	public void setOnEndReached(Runnable callback) {
		this.onEndReached = callback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Expects at least one child; ScrollView content is its last child.
		View view = getChildAt(getChildCount() - 1);
		
		// Fires only when the content bottom lands exactly on the viewport bottom, and again on
		// every scroll event that ends there.
		if( (view.getBottom() - (getHeight() + getScrollY())) == 0 ) {
			if(onEndReached != null) onEndReached.run();
		}
 
	}
}
