/*
 * Pages horizontally between full-size child views: each child is measured to the container's
 * exact size and laid out side by side, and the container scrolls so that one child fills it at a
 * time. Touch moves drag the scroll position. On release, a fling or the nearest half-screen picks
 * a target, and snapToScreen animates to it with a Scroller. computeScroll steps that animation
 * each frame and, once it ends, commits nextScreen into currentScreen and tells the listener.
 * While nextScreen holds a pending target, new touch-downs are ignored.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class TunekastViewSwitcher extends ViewGroup {

    /**
     * Serves both as the VelocityTracker unit (1000 gives pixels per second) and as the fling
     * threshold, so a release faster than 1000 px/s counts as a fling.
     */
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Marks that no snap is pending in nextScreen.
     */
    private static final int INVALID_SCREEN = -1;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchState = TOUCH_STATE_REST;
    private float lastMotionX;
    private int touchSlop;
    private int maximumVelocity;
    private int currentScreen;
    /**
     * Holds the target of a running snap; computeScroll resets it to INVALID_SCREEN after
     * notifying the listener.
     */
    private int nextScreen = INVALID_SCREEN;
    /**
     * Lets the first measure pass apply a currentScreen that was set before the view had a width.
     */
    private boolean firstLayout = true;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private OnScreenSwitchListener screenSwitchListener;

    public TunekastViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TunekastViewSwitcher(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        scroller = new Scroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Caps the velocity read in ACTION_UP.
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Only exact sizes are accepted in both directions, since each page is given the
        // container's own size; anything else throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        // The children are given the same width and height as the workspace
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // On the first measure the width is known, so the scroll offset moves to currentScreen;
        // screen 2 at width 480 scrolls to x=960.
        if (firstLayout) {
            scrollTo(currentScreen * width, 0);
            firstLayout = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right, each at its measured width; GONE children are skipped
        // and take no space.
        int childLeft = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    /**
     * Aborts any running animation first, because snapToScreen ignores requests while the Scroller
     * is busy; after the abort the snap to current does start.
     */
    public void doActionDownForSwipeAnimation(int current) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        snapToScreen(current);

        touchState = TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A touch-down during a pending snap is ignored, so the listener gets no single-touch
            // event until computeScroll has committed the screen.
            if (nextScreen == INVALID_SCREEN) {
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                if (touchState == TOUCH_STATE_REST && screenSwitchListener != null) {
                    screenSwitchListener.onSingleTouchEvent(event);
                }
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Dragging starts only once the finger has moved past the system touch slop from
            // lastMotionX; below that, the gesture can still end as a tap.
            final int deltaX = (int) Math.abs(x - lastMotionX);
            final boolean xMoved = deltaX > touchSlop;

            if (xMoved) {
                // Scroll if the user moved far enough along the X axis
                touchState = TOUCH_STATE_SCROLLING;
            }

            if (touchState == TOUCH_STATE_SCROLLING) {
                // Scroll to follow the motion event
                final int deltaMove = (int) (lastMotionX - x);
                lastMotionX = x;
                final int scrollX = getScrollX();
                // Scrolling is clamped to the content. Going left, it stops at 0: scrollX 30 with
                // deltaMove -50 scrolls by -30. Going right, it stops where the last child's right
                // edge meets the view's edge: with three 480-pixel children and scrollX 900,
                // 1440-900-480 leaves 60 to scroll.
                if (deltaMove < 0) {
                    if (scrollX > 0) {
                        scrollBy(Math.max(-scrollX, deltaMove), 0);
                    }
                } else if (deltaMove > 0) {
                    final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                    if (availableToScroll > 0) {
                        scrollBy(Math.min(availableToScroll, deltaMove), 0);
                    }
                }

                if (screenSwitchListener != null) {
                    screenSwitchListener.onScrollingEvent(event);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            if (touchState == TOUCH_STATE_SCROLLING) {
                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(SNAP_VELOCITY, maximumVelocity);
                // A positive velocityX is a rightward fling, which moves to the previous screen.
                // The bounds checks keep the index within 0..childCount-1, and any slower release
                // falls back to the nearest screen.
                int velocityX = (int) velocityTracker.getXVelocity();

                if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                    // Fling hard enough to move left
                    snapToScreen(currentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                    // Fling hard enough to move right
                    snapToScreen(currentScreen + 1);
                } else {
                    snapToDestination();
                }

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
            } else if (touchState == TOUCH_STATE_REST && screenSwitchListener != null && nextScreen == INVALID_SCREEN) {
                screenSwitchListener.onSingleTouchEvent(event);
            }

            touchState = TOUCH_STATE_REST;
            break;

        case MotionEvent.ACTION_CANCEL:
            touchState = TOUCH_STATE_REST;
            break;
        }

        return true;
    }

    /**
     * Rounds the scroll position to the nearest screen: at width 480, scrollX 719 gives
     * (719+240)/480 = 1, and scrollX 720 gives 2.
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
        snapToScreen(whichScreen);
    }

    /**
     * Does nothing while an animation is still running. Otherwise it clamps the target and
     * animates from the current scroll to target*width at one millisecond per pixel, so a
     * 480-pixel move lasts 480 ms.
     */
    public void snapToScreen(int whichScreen) {
        if (!scroller.isFinished()) {
            return;
        }

        nextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

        final int newX = nextScreen * getWidth();
        final int delta = newX - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, (int) (Math.abs(delta) * 1.0F));

        // The redraw leads to computeScroll, which advances the Scroller.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's current position and requests another frame until the
        // animation finishes; only then is the pending screen committed and reported.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (nextScreen != INVALID_SCREEN) {
            currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));

            if (screenSwitchListener != null) {
                screenSwitchListener.onScreenSwitched(currentScreen);
            }

            nextScreen = INVALID_SCREEN;
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Jumps without animation or a listener call; with no children the index clamps to 0. Before
     * layout getWidth is 0, so the first onMeasure pass reapplies the offset.
     */
    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        scrollTo(this.currentScreen * getWidth(), 0);
        invalidate();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        screenSwitchListener = onScreenSwitchListener;
    }

    /**
     * onSingleTouchEvent receives the down and up events of a gesture that did not drag, and
     * onScrollingEvent receives each move while dragging.
     */
    public static interface OnScreenSwitchListener {
        /**
         * Notifies listeners about the new screen. Runs when the snap to a screen has completed.
         */
        void onScreenSwitched(int screen);

        void onSingleTouchEvent(MotionEvent paramMotionEvent);

        void onScrollingEvent(MotionEvent paramMotionEvent);
    }
}
