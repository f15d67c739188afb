/*
 * Declares what a swipeable pager needs from its page source: page creation and navigation by
 * current number, tap handling, a wrap-around flag, the page count and the parent view's size.
 */
package com.mirabex.tunekast3.controllers;

import android.view.MotionEvent;
import android.view.View;

public interface ViewSwitcherFactoryInterface {
    View createPage(int i);

    void checkClick(MotionEvent event);

    int getCurrentPageNumber();

    View getNextPage();

    View getPreviousPage();

    View getFirstPage();

    View getLastPage();

    int getPageQuantity();

    void setRepeat(boolean repeat);

    boolean isRepeat();

    void setParentHeight(int height);

    void setParentWidth(int width);

    void setPageQuantity(int quantity);
}
