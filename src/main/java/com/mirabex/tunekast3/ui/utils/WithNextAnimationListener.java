/*
 * Chains two animations on one view: when the first ends, the second starts on the same view,
 * while the start and repeat callbacks do nothing.
 */
package com.mirabex.tunekast3.ui.utils;

import android.view.View;
import android.view.animation.Animation;

public class WithNextAnimationListener implements Animation.AnimationListener {

    private View animatedView;
    private Animation nextAimation;


    public WithNextAnimationListener(View animatedView, Animation nextAimation) {
        this.animatedView = animatedView;
        this.nextAimation = nextAimation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Fires at the end of whichever animation this listener is attached to.
        this.animatedView.startAnimation(nextAimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
