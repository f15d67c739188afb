/*
 * Pairs a view with the animation it plays, and can chain that animation to another item. When the
 * animation ends, a listener given at construction is told first, and then the next item's
 * animation starts on its own view. setAnimationListener instead puts a plain listener on the
 * animation, which is how a chain's last item gets the caller's listener.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class AnimationItem {
	private Animation animation;
	private View view;
	private AnimationListener prevListener;

	public AnimationItem(View view, Animation animation,
			AnimationListener prevListener) {
		this.view = view;
		this.animation = animation;
		this.prevListener = prevListener;
	}

	public AnimationItem(View view, Animation animation) {
		this(view, animation, null);
	}

	public void setAnimationListener(AnimationListener listener) {
		animation.setAnimationListener(listener);
	}

	public void startAnimation() {
		this.view.startAnimation(animation);
	}

	/**
	 * Replaces whatever listener the animation had; the constructor's listener still hears the end
	 * because the new listener forwards the event to it.
	 */
	public void createAnimationListener(AnimationItem nextItem) {
		StartNextAnimationListener listener = new StartNextAnimationListener(
				nextItem, prevListener);
		animation.setAnimationListener(listener);
	}

	public final class StartNextAnimationListener extends AnimationEndAdapter {
		private AnimationItem nextItem;
		private AnimationListener prevListener;

		public StartNextAnimationListener(AnimationItem nextItem) {
			this(nextItem, null);
		}

		public StartNextAnimationListener(AnimationItem nextItem,
				AnimationListener prevListener) {
			this.prevListener = prevListener;
			this.nextItem = nextItem;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (prevListener != null) {
				prevListener.onAnimationEnd(animation);
			}
			nextItem.startAnimation();
		}
	}
}
