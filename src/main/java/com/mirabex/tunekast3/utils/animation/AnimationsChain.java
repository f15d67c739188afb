/*
 * Wires a list of items so each one's end starts the next, and gives the last item the caller's
 * listener.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation.AnimationListener;

import java.util.List;

public class AnimationsChain {
	private List<AnimationItem> items;

	public AnimationsChain(List<AnimationItem> items, AnimationListener listener) {
		this.items = items;

		// Index of the last item: with one item the loop is skipped and that item gets the
		// listener, and an empty list makes get(-1) throw.
		int countItems = items.size() - 1;
		for (int i = 0; i < countItems; i++) {
			items.get(i).createAnimationListener(items.get(i + 1));
		}

		items.get(countItems).setAnimationListener(listener);
	}

	public void startAnimation() {
		items.get(0).startAnimation();
	}
}
