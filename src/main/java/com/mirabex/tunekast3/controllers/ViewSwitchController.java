/*
 * Drives a ViewSwitcher as a swipeable pager whose pages come from a BaseViewSwitcherFactory.
 * After construction, initilize adds page 0 and attaches a touch listener that feeds a
 * GestureDetector. A fling asks the factory for the neighbouring page, adds it and animates to it
 * with slide animations. While a slide runs, lockSlider swallows touches; when the incoming slide
 * ends, the old page is removed, the animations are cleared and the optional FramedProgressBar
 * moves to the factory's current page number. clean removes all pages, optionally after a
 * fade-out.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;

public class ViewSwitchController {
    private ViewSwitcher mainView;
    private GestureDetector gestureScaner;
    /**
     * Set when a slide starts and cleared only when an incoming slide animation ends; while true,
     * touches on pages are consumed and never reach the gesture detector.
     */
    private boolean lockSlider = false;
    private Context context;
    /**
     * Page that was showing when the last fling began; it stays a child of the switcher during the
     * slide and is removed in onEndInAnimation.
     */
    private View viewForRemove;
    /**
     * First page, created as page 0 by either initilize overload.
     */
    private View pageWithButtons;

    private Animation leftOutAnimation;
    private Animation leftInAnimation;
    private Animation rightInAnimation;
    private Animation rightOutAnimation;

    private BaseViewSwitcherFactory pageCreater;
    private FramedProgressBar framedProgressBar;

    /**
     * The handler argument is not stored. The gesture detector is built here, so it exists before
     * initilize attaches touch listeners. queue becomes the factory's repeat flag, which lets
     * flings wrap from the last page to the first and back.
     */
    public ViewSwitchController(Context context, ViewSwitcher mainView, HandlerWrapper handler, FramedProgressBar framedProgressBar, BaseViewSwitcherFactory pageCreater, boolean queue) {
        this.context = context;
        LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Context setted.");
        this.framedProgressBar = framedProgressBar;
        LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Progress bar setted.");
        this.pageCreater = pageCreater;
        LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Factory setted.");
        this.mainView = mainView;
        LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. ViewSwitcher setted.");
        initializeGestureScaner();
        LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Gesture scanner initialized.");
        pageCreater.setRepeat(queue);
        LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Repeater setted.");
    }

    public BaseViewSwitcherFactory getPageCreater() {
        return pageCreater;
    }

    /**
     * Each animation getter loads its resource once and caches it. Only the two in-animations have
     * a listener that does work, so clean-up runs once per slide, when the arriving page finishes.
     */
    private Animation getLeftOutAnimation() {
        if (leftOutAnimation == null) {
            leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
            leftOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
            });
        }
        return leftOutAnimation;
    }

    private Animation getLeftInAnimation() {
        if (leftInAnimation == null) {
            leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
            leftInAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    onEndInAnimation();
                }
            });
        }
        return leftInAnimation;
    }

    /**
     * Unlocks touches, clears the switcher's animations (they are set again before each slide),
     * and removes the outgoing page so only the shown page stays. This keeps the child count at
     * one between slides, which ViewSwitcher needs because it accepts at most two children. The
     * progress bar is then synced with the factory's page number.
     */
    private void onEndInAnimation() {
        lockSlider = false;
        mainView.setInAnimation(null);
        mainView.setOutAnimation(null);
        mainView.removeView(viewForRemove);
        if (framedProgressBar != null) {
            framedProgressBar.setCurrent(pageCreater.getCurrentPageNumber());
        }
    }

    private Animation getRightInAnimation() {
        if (rightInAnimation == null) {
            rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
            rightInAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    onEndInAnimation();
                }
            });
        }
        return rightInAnimation;
    }

    private Animation getRightOutAnimation() {
        if (rightOutAnimation == null) {
            rightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
            rightOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
            });
        }
        return rightOutAnimation;
    }

    /**
     * Adds page 0 and wires its touches. The progress bar gets one more slot than
     * getPageQuantity(): with a quantity of 4 its count is set to 5.
     */
    public void initilize() {
        pageWithButtons = pageCreater.createPage(0);
        mainView.addView(pageWithButtons);
        initControlLayout(pageWithButtons);
        if (framedProgressBar != null) {
            framedProgressBar.setCount(pageCreater.getPageQuantity() + 1);
        }
    }

    /**
     * Same set-up as initilize(), then fades the whole switcher from transparent to opaque over
     * 1000 ms and runs the callback when the fade ends.
     */
    public void initilize(final Runnable runnable) {
        pageWithButtons = pageCreater.createPage(0);
        mainView.addView(pageWithButtons);
        initControlLayout(pageWithButtons);
        if (framedProgressBar != null) {
            framedProgressBar.setCount(pageCreater.getPageQuantity() + 1);
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                /*do nothing*/
            }

            public void onAnimationEnd(Animation animation) {
                runnable.run();
            }

            public void onAnimationRepeat(Animation animation) {
                /*do nothing*/
            }
        });
        mainView.startAnimation(alphaAnimation);
    }

    /**
     * Each page gets its own listener. On every unlocked touch the page's current size is handed
     * to the factory before the event reaches the detector. Returning true while locked consumes
     * the event, so no second fling can start during a slide.
     */
    private void initControlLayout(final View container) {
        container.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View touchedView, MotionEvent event) {
                if (!lockSlider) {
                    pageCreater.setParentHeight(container.getHeight());
                    pageCreater.setParentWidth(container.getWidth());
                    return gestureScaner.onTouchEvent(event);
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * onDown returns true so the detector keeps receiving the rest of the gesture. Taps go to the
     * factory's checkClick, scrolls are ignored, and any fling turns the page.
     */
    private void initializeGestureScaner() {
        gestureScaner = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent event) {
                return true;
            }

            public void onShowPress(MotionEvent event) {

            }

            public boolean onSingleTapUp(MotionEvent event) {
                pageCreater.checkClick(event);
                return true;
            }

            public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY) {
                return false;
            }

            public void onLongPress(MotionEvent event) {

            }

            public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
                // Only horizontal velocity decides: a positive velocityX (finger moving right)
                // goes to the previous page, zero or negative goes to the next. A mostly vertical
                // fling still turns a page, chosen by its horizontal part.
                if (velocityX > 0) {
                    swapLeft();
                } else {
                    swapRight();
                }
                return true;
            }
        });
    }

    /**
     * Advances one page. With a page quantity of 3, pages 0 and 1 move forward. At page 2 the
     * first page is shown only if the factory's repeat flag is set; otherwise nothing happens and
     * the slider stays unlocked.
     */
    private void swapRight() {
        viewForRemove = mainView.getCurrentView();
        if (pageCreater.getCurrentPageNumber() < pageCreater.getPageQuantity() - 1) {
            // Locking before the new page is added means touches that arrive during the slide are
            // ignored.
            lockSlider = true;
            mainView.setInAnimation(getRightInAnimation());
            mainView.setOutAnimation(getRightOutAnimation());
            View v = pageCreater.getNextPage();
            mainView.addView(v);
            initControlLayout(v);
            // The outgoing page is child 0 and the added page is child 1, so showNext displays the
            // new page.
            mainView.showNext();
        } else if (pageCreater.isRepeat()) {
            lockSlider = true;
            mainView.setInAnimation(getRightInAnimation());
            mainView.setOutAnimation(getRightOutAnimation());
            View v = pageCreater.getFirstPage();
            mainView.addView(v);
            initControlLayout(v);
            mainView.showNext();
        }
    }

    /**
     * Mirror of swapRight: from page 0 it wraps to the last page only when repeat is set.
     */
    private void swapLeft() {
        viewForRemove = mainView.getCurrentView();
        if (pageCreater.getCurrentPageNumber() > 0) {
            lockSlider = true;
            mainView.setInAnimation(getLeftInAnimation());
            mainView.setOutAnimation(getLeftOutAnimation());
            View v = pageCreater.getPreviousPage();
            mainView.addView(v);
            initControlLayout(v);
            // With the outgoing page at index 0 and the new one at 1, showPrevious wraps round to
            // index 1. It still shows the added page, only with the left-slide animations.
            mainView.showPrevious();
        } else if (pageCreater.isRepeat()) {
            lockSlider = true;
            mainView.setInAnimation(getLeftInAnimation());
            mainView.setOutAnimation(getLeftOutAnimation());
            View v = pageCreater.getLastPage();
            mainView.addView(v);
            initControlLayout(v);
            mainView.showPrevious();
        }
    }

    /**
     * Fades the switcher out over 1000 ms, then removes every page and runs the callback; if
     * mainView is null the callback never runs.
     */
    public void clean(final Runnable runnable) {
        if (mainView != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    /*do nothing*/
                }

                public void onAnimationEnd(Animation animation) {
                    mainView.removeAllViews();
                    runnable.run();
                }

                public void onAnimationRepeat(Animation animation) {
                    /*do nothing*/
                }
            });
            mainView.startAnimation(alphaAnimation);
        }
    }

    /**
     * Removes all pages at once, with no fade and no callback.
     */
    public void clean() {
        if (mainView != null) {
            mainView.removeAllViews();
        }
    }
}
