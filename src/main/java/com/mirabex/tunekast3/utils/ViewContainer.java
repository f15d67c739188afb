/*
 * Wraps a parent View and caches its child views by ID, looking each one up with findViewById only
 * on first use and keeping the result, null included, in the items map. The typed getters and
 * setter shortcuts all go through getView, and most setters silently skip a missing view. Each
 * cache entry also records which listener kinds have been attached. The firstTime* methods use
 * this to attach a listener only once per view and kind, while setOnClickListener and
 * addTextChangedListener attach on every call and still mark the kind as set.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewContainer {

	/**
	 * Keys stored in an entry's listener set; they only need to differ from one another.
	 */
	private static final String ON_TOUCH_LISTENER = "onTouchListener";
	private static final String ON_CHECKED_CHANGE_LISTENER = "onCheckedChangeListener";
	private static final String ON_CLICK_LISTENER = "onClickListener";
	private static final String ADD_TEXT_CHANGE_LISTENER = "addTextChangeListener";
	
	private View parentView;
	/**
	 * Cache keyed by view ID; an entry is created on first access and never removed.
	 */
	private Map<Integer, ViewContainerEntry> items;

	public ViewContainer(View parentView) {
		this.parentView = parentView;
		items = new HashMap<Integer, ViewContainerEntry>();
	}

	/**
	 * Находит в {@link #items} айтем для вьюхи с айди viewId 
	 * и ложит эту вьюху в {@link ViewContainerEntry}.
	 * 
	 * @param viewId
	 */
	private void internalGetView(int viewId) {
		// No setter records the empty listener type, so this call only fills the cache, and its
		// boolean result is not used.
		internalGetView(viewId, "");
	}

	/**
	 * Метод является обёрткой для {@link #items} 
	 * Если элемента с viewId нет в {@link #items} то получает его по viewId 
	 * и создает {@link ViewContainerEntry} 
	 * и ложит финальный ViewContainerEntry в {@link #items}
	 * @param viewId
	 * @param listenerType
	 * @return <code>true</code> если в ViewContainerEntry нет listenerType, иначе <code>false</code>
	 */
	private boolean internalGetView(int viewId, String listenerType) {
		// if there are no items for this view get it
		if (!items.containsKey(viewId)) {

			View view = parentView.findViewById(viewId);

			// A missing view is logged and still cached as a null entry, so later calls for this
			// ID return null without searching again.
			if (view == null) {
				LogFactory.get().e(ViewContainer.class, "View with ID " + viewId + " not found");
			}

			// store the new container
			items.put(viewId, new ViewContainerEntry(view));
		}
		// Relies on the entry created above, so items.get cannot return null here.
		boolean noListener = !items.get(viewId).isListenerSet(listenerType);
		
		return noListener;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		internalGetView(viewId);
		// The cast is unchecked, so a wrong target type fails with ClassCastException only where
		// the caller assigns the result.
		return (T) items.get(viewId).getView();
	}
	
	public TextView getTextView(int viewId) {
		// Throws ClassCastException if the view with this ID is not a TextView; a missing view
		// casts to null.
		return (TextView) getView(viewId);
	}

	public ImageView getImageView(int viewId) {
		return (ImageView) getView(viewId);
	}

	/**
	 * Returns null both for a missing view and for a view that is not a TextView.
	 */
	public CharSequence getText(int viewId) {
		View v = getView(viewId);
		if (v instanceof TextView) {
			return ((TextView)v).getText();
		}
		return null;
	}

	public String getTextAsString(int viewId) {
		TextView textView = getTextView(viewId);
		// TextView will be != null, but if not will pass empty string 
		return textView!=null?textView.getText().toString():"";
	}
	
	/**
	 * Enables disables view by id
	 * @param viewId
	 * @param value
	 */
	public void setEnabled(int viewId, boolean value) {
		View view = getView(viewId);
		if (view != null) {
			view.setEnabled(value);
		}
	}
    @SuppressWarnings("deprecation")
	public void setBackgroundDrawable(int viewId, Drawable background) {
    	View view = getView(viewId);
    	if (view != null) {
    		view.setBackgroundDrawable(background);
    	}
    }

	public void setTextSize(int viewId, int size) {
    	TextView view = getTextView(viewId);
    	if (view != null) {
    		view.setTextSize(size);
    	}
    }

	public void setBackgroundResource (int viewId, int background) {
    	View view = getView(viewId);
    	if(view != null) {
    		view.setBackgroundResource(background);
    	}
    }// setBackgroundResource()
    
    public void setLayoutParams (int viewId, ViewGroup.LayoutParams layoutParams) {
    	View view = getView(viewId);
    	if(view != null) {
    		view.setLayoutParams(layoutParams);
    	}
    }
    
	/**
	 * Записывает в {@link #items} слушатель listener
	 * listenerType
	 * @param viewId
	 * @param listenerType
	 */
	private void setListener(int viewId, String listenerType) {
		// Requires an existing entry for viewId; every caller reaches this point after getView has
		// created one.
		items.get(viewId).setListener(listenerType);
	}

	/**
	 * Устанавливает слушатель listener для вьюхи viewId
	 * 
	 * @param viewId
	 * @param listener
	 */
	public void firstTimeSetOnClickListener(int viewId, View.OnClickListener listener) {
		// Proceeds only if no click listener has been recorded for this view, so a second call
		// with another listener is ignored. If the view is missing, nothing is recorded.
		if (internalGetView(viewId, ON_CLICK_LISTENER)) {
			View theView = getView(viewId);
			if (theView != null) {
				theView.setOnClickListener(listener);
				setListener(viewId, ON_CLICK_LISTENER);
			}
		}
	}

	public void firstTimeSetOnTouchListener(int viewId, View.OnTouchListener listener) {
		if (internalGetView(viewId, ON_TOUCH_LISTENER)) {
			View theView = getView(viewId);
			if (theView != null) {
				theView.setOnTouchListener(listener);
				setListener(viewId, ON_TOUCH_LISTENER);
			}
		}
	}

	public void firstTimeSetOnCheckedChangeListener(int viewId, CompoundButton.OnCheckedChangeListener listener) {
		if (internalGetView(viewId, ON_CHECKED_CHANGE_LISTENER)) {
			// Throws ClassCastException if the view is not a CompoundButton.
			CompoundButton cb = (CompoundButton) getView(viewId);
			if (cb != null) {
				cb.setOnCheckedChangeListener(listener);
				setListener(viewId, ON_CHECKED_CHANGE_LISTENER);
			}
		}
	}


	/**
	 * Unlike firstTimeSetOnClickListener, this replaces any earlier listener; marking the click
	 * kind as set then blocks later firstTimeSetOnClickListener calls.
	 */
	public void setOnClickListener(int viewId, View.OnClickListener listener) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.setOnClickListener(listener);
			setListener(viewId, ON_CLICK_LISTENER);
		}
	}

	public void firstTimeAddTextChangedListener(int viewId,	TextWatcher textWatcher) {
		if (internalGetView(viewId, ADD_TEXT_CHANGE_LISTENER)) {
			TextView editText = getTextView(viewId);
			if (editText != null) {
				editText.addTextChangedListener(textWatcher);
				setListener(viewId, ADD_TEXT_CHANGE_LISTENER);					
			}
		}			
	}

	/**
	 * A TextView keeps every watcher added to it, so each call adds one more; marking the kind as
	 * set blocks later firstTimeAddTextChangedListener calls.
	 */
	public void addTextChangedListener(int viewId, TextWatcher textWatcher) {
		TextView editText = getTextView(viewId);
		if (editText != null) {
			editText.addTextChangedListener(textWatcher);
			setListener(viewId, ADD_TEXT_CHANGE_LISTENER);					
		}
	}


	/**
	 * Sets visibility
	 * @param viewId
	 * @param value
	 */
	public void setVisibility(int viewId, int value) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.setVisibility(value);
		}
	}

	public void setText(int viewId, String text) {
		
		View view = getView(viewId);
		
		if(view != null) {
			// TextView is tested first; TextSwitcher is not a TextView subclass, so it reaches the
			// second branch, and other view types are left unchanged.
			if (view instanceof TextView) {
				((TextView)view).setText(text);
			} else if (view instanceof TextSwitcher) {
				((TextSwitcher)view).setText(text);
			}
		}
	}
	
	public void setText(int viewId, int resText) {
		TextView textView = getTextView(viewId);
		if (textView != null) {
			textView.setText(resText);
		}
	}

	public void setImageDrawable(int viewId, Drawable icon) {
		ImageView imageView = getImageView(viewId);
		if (imageView != null) {
			imageView.setImageDrawable(icon);
		}
	}

	public void getHitRect(int viewId, Rect rect) {
		View view = getView(viewId);
		if (view != null) {
			view.getHitRect(rect);
		}
	}

	public void setTag(int viewId, Object value) {
		View view = getView(viewId);
		if (view != null) {
			view.setTag(value);
		}
	}

	public void setTag(int viewId, int localId, Object value) {
		// Looks the view up twice, and the cache serves both lookups.
		if (getView(viewId) != null)
			getView(viewId).setTag(localId, value);
	}

	public void setImageBitmap(int viewId, Bitmap bitmap) {
		if (getImageView(viewId) != null)
			getImageView(viewId).setImageBitmap(bitmap);
	}

	public Object getTag(int viewId) {
		return getView(viewId).getTag();
	}

	public void setTextColor(int viewId, int color) {
		TextView textView = getTextView(viewId);
		if (textView != null) {
			textView.setTextColor(color);
		}
	}

	public void setChecked(int viewId, boolean isChecked) {
		CompoundButton button = (CompoundButton)getView(viewId);
		if (button != null) {
			button.setChecked(isChecked);
		}
	}

	public void setImageResource(int viewId, int resId) {
		ImageView imageView = getImageView(viewId);
		if (imageView != null) {
			imageView.setImageResource(resId);
		}
	}

	/**
	 * Returns visibility
	 * @param viewId
	 * @return
	 */
	public int getVisibility(int viewId) {
		// A missing view reports GONE, so callers treat it as absent rather than visible.
		View theView = getView(viewId);
		if (theView != null) {
			return theView.getVisibility();
		} else {
			return View.GONE;
		}
	}

	public boolean isEnabled(int viewId) {
		// A missing view reports false, as it also does in requestFocus.
		View theView = getView(viewId);
		if (theView != null) {
			return theView.isEnabled();
		} else {
			return false;
		}
	}

	public boolean requestFocus(int viewId) {
		View theView = getView(viewId);
		if (theView != null) {
			return theView.requestFocus();
		} else {
			return false;
		}
	}

	public void clearFocus(int viewId) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.clearFocus();
		}
	}

	public void startAnimation(int viewId, Animation animation) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.startAnimation(animation);
		}
	}

	public void setBackgroundColor(int viewId, int color) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.setBackgroundColor(color);
		}
	}

	public void setClickable(int viewId, boolean isClickable) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.setClickable(isClickable);
		}
	}
	
	public void setPadding(int viewId, int left, int top, int right, int bottom) {
		View theView = getView(viewId);
		if (theView != null) {
			theView.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Holds View and supported listeners for it
	 *
	 */
	private class ViewContainerEntry {
		/**
		 * View, associated with the entry
		 */
		private View view;
		
		/**
		 * Set of listeners currently set for the View
		 */
		private Set<String> setListeners;

		/**
		 * The view may be null when the lookup failed; the listener set starts empty.
		 */
		public ViewContainerEntry(View view) {
			this.view = view;
			this.setListeners = new HashSet<String>();
		}
		
		/**
		 * Add new listener type to the set
		 * @param listenerType
		 */
		void setListener(String listenerType) {
			// HashSet ignores duplicates, so marking a kind twice has no further effect.
			setListeners.add(listenerType);
		}
		
		/**
		 * Returns true if listener of this type was set to the view
		 * @param listenerType
		 * @return
		 */
		boolean isListenerSet(String listenerType) {
			return setListeners.contains(listenerType);
		}

		public View getView() {
			return view;
		}	
	}

}
