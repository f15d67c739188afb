/*
 * Chains two animations on one view: when the watched animation ends, the same view starts the
 * given next one.
 */
package com.mirabex.tunekast3.playerui.utils;

import android.view.View;
import android.view.animation.Animation;

public class WithNextAnimationListener implements Animation.AnimationListener {
	private View animatedView;
	private Animation nextAimation;

	public WithNextAnimationListener(View animatedView, Animation nextAimation) {
		super();
		this.animatedView = animatedView;
		this.nextAimation = nextAimation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The next animation starts only from this end callback, so an animation set to repeat
		// forever never hands over.
		animatedView.startAnimation(nextAimation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
