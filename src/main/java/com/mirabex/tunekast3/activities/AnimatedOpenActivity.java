/*
 * Builds one-step slide-in and slide-out animation chains for a single view, for subclasses to
 * start. Each chain pairs the view with an animation loaded from a resource. Its listener shows
 * the view when opening starts and sets it to GONE when closing ends, then forwards start and end
 * events to an optional adapter. The visibility changes are posted through handlerWrapper rather
 * than applied inside the listener callback.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationItem;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that provides sliding open and close animation chains for a given view
 */
public class AnimatedOpenActivity extends BaseAdActivity
{

	/**
	 * The resource is loaded on each call, so every chain gets its own Animation instance.
	 */
	protected Animation getOpenTranslateAnimation()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slidingshow);
		return animation;
	}

	protected Animation getCloseTranslateAnimation()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slidingclose);
		return animation;
	}

	protected AnimationsChain getSlidingOpenAnimationChain(final View slider, final AnimationEndAdapter adapter)
	{
		List<AnimationItem> animationList = new ArrayList<AnimationItem>(1);
		animationList.add(new AnimationItem(slider, getOpenTranslateAnimation()));
		return new AnimationsChain(animationList, new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The slider is made VISIBLE as the slide-in starts, so the motion can be seen.
				handlerWrapper.post(new Runnable()
				{
					@Override
					public void run()
					{
						slider.setVisibility(View.VISIBLE);
					}
				});
				// The adapter may be null; events are then not forwarded.
				if (adapter != null)
				{
					adapter.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (adapter != null)
				{
					adapter.onAnimationEnd(animation);
				}
			}
		});

	}

	protected AnimationsChain getSlidingCloseAnimationChain(final View slider, final AnimationEndAdapter adapter)
	{
		List<AnimationItem> animationList = new ArrayList<AnimationItem>(1);
		animationList.add(new AnimationItem(slider, getCloseTranslateAnimation()));
		return new AnimationsChain(animationList, new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (adapter != null)
				{
					adapter.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// GONE is applied only after the slide-out ends, so the view stays on screen while
				// it moves out and takes no layout space afterwards.
				handlerWrapper.post(new Runnable()
				{
					@Override
					public void run()
					{
						slider.setVisibility(View.GONE);
					}
				});
				if (adapter != null)
				{
					adapter.onAnimationEnd(animation);
				}
			}
		});

	}

}
