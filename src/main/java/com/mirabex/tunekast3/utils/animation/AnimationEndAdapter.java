/*
 * Gives empty start and repeat callbacks, so subclasses of this abstract listener implement only
 * the end callback.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public abstract class AnimationEndAdapter implements AnimationListener {
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
