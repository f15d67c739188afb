package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * Animation listener doing nothing: subclasses override only the calls they need
 */
public class EmptyAnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
