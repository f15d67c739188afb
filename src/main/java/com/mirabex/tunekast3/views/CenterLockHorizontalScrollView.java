package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Horizontal scroll view over a row of equal items (item width = item plus its margin) that
 * always comes to rest with one item centred: after a drag it moves to the item nearest the
 * centre; an auto-scroll timer moves to the next item (after the last, back to the first).
 * OnCurrentItemChange hears the index of the centred item.
 */
public class CenterLockHorizontalScrollView extends HorizontalScrollView {

    public interface OnCurrentItemChange {
        void onChange(int listChildIndex, int rlistSize);
    }

    private int itemWidth;
    private int itemCount;
    private int currentItem;
    private boolean touching;
    private OnCurrentItemChange onCurrentItemChange;

    public CenterLockHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public CenterLockHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CenterLockHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        setSmoothScrollingEnabled(true);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        if (currentItem >= itemCount) {
            currentItem = 0;
        }
    }

    public void setOnCurrentItemChange(OnCurrentItemChange onCurrentItemChange) {
        this.onCurrentItemChange = onCurrentItemChange;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Tells the listener the current item
     */
    public void performCallback() {
        if (onCurrentItemChange != null && itemCount > 0) {
            onCurrentItemChange.onChange(currentItem, itemCount);
        }
    }

    /**
     * Scroll position that puts the centre of item index at the centre of the view, within the
     * scroll range
     */
    public int getScrollXForItem(int index) {
        View item = getItemView(index);
        int center = item != null ? item.getLeft() + item.getWidth() / 2 : index * itemWidth + itemWidth / 2;
        int x = center - getWidth() / 2;
        int max = getMaxScrollX();
        return Math.max(0, Math.min(x, max));
    }

    /**
     * Index of the item whose centred position is nearest the scroll position
     */
    public int getItemIndexForScrollX(int scrollX) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < itemCount; i++) {
            int distance = Math.abs(getScrollXForItem(i) - scrollX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Scrolls (smoothly or at once) to centre item index
     */
    public void scrollToItem(int index, boolean smooth) {
        if (itemCount <= 0) {
            return;
        }
        index = Math.max(0, Math.min(index, itemCount - 1));
        int x = getScrollXForItem(index);
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
        if (index != currentItem) {
            currentItem = index;
            performCallback();
        }
    }

    /**
     * Every scrollTime ms moves to the next item, after the last to the first; the caller cancels
     * the returned timer
     */
    public Timer startAutoScrollTimer(long scrollTime) {
        Timer timer = new Timer("CarouselAutoScrollTimer");
        if (scrollTime > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!touching && itemCount > 1) {
                                scrollToItem(currentItem + 1 < itemCount ? currentItem + 1 : 0, true);
                            }
                        }
                    });
                }
            }, scrollTime, scrollTime);
        }
        return timer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // replaces the fling: rest on the item nearest the centre
                scrollToItem(getItemIndexForScrollX(getScrollX()), true);
                break;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && itemCount > 0) {
            scrollTo(getScrollXForItem(currentItem), 0);
        }
    }

    private View getItemView(int index) {
        View row = getChildCount() > 0 ? getChildAt(0) : null;
        if (row instanceof ViewGroup && index >= 0 && index < ((ViewGroup) row).getChildCount()) {
            View item = ((ViewGroup) row).getChildAt(index);
            if (item.getWidth() > 0) {
                return item;
            }
        }
        return null;
    }

    private int getMaxScrollX() {
        View row = getChildCount() > 0 ? getChildAt(0) : null;
        int contentWidth = row != null ? row.getWidth() : itemWidth * itemCount;
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }
}
