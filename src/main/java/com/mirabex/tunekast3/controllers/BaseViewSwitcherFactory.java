/*
 * Base for page factories that build each page view on demand through createPage and keep a single
 * current page index. Navigation wraps at both ends: stepping past the last page returns page 0,
 * and stepping before page 0 returns the last page. Subclasses are expected to set context and
 * pageQuantity before the navigation methods are used.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.View;

public abstract class BaseViewSwitcherFactory implements ViewSwitcherFactoryInterface {

    protected Context context;

    /**
     * Число страниц
     */
    protected int pageQuantity;
    /**
     * Повторять при возможности
     */
    protected boolean repeat;
    /**
     * Not read or written by any method shown here; the current position is kept in
     * currentPageNumber.
     */
    protected int pageNumber;
    /**
     * Текущая страница
     */
    protected int currentPageNumber;

    protected int parentWidth;
    protected int parentHeight;

    @Override
    public View getFirstPage() {
        currentPageNumber = 0;
        return createPage(currentPageNumber);
    }

    @Override
    public View getLastPage() {
        // With pageQuantity 0 the index becomes -1 and createPage receives -1.
        currentPageNumber = pageQuantity - 1;
        return createPage(currentPageNumber);
    }

    @Override
    public int getCurrentPageNumber() {
        return currentPageNumber;
    }

    @Override
    public int getPageQuantity() {
        return pageQuantity;
    }

    @Override
    public boolean isRepeat() {
        return repeat;
    }

    @Override
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
    }

    @Override
    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
    }

    /**
     * Wraps around without reading repeat: with pageQuantity 3 and current page 2, the call goes
     * through getFirstPage and returns page 0.
     */
    @Override
    public View getNextPage() {
        View v = new View(context);
        if (currentPageNumber < pageQuantity - 1) {
            currentPageNumber++;
            v = createPage(currentPageNumber);
        } else {
            v = getFirstPage();
        }

        return v;
    }

    /**
     * From page 0 this goes to pageQuantity - 1; with 3 pages, calls from page 0 yield 2, then 1,
     * then 0.
     */
    @Override
    public View getPreviousPage() {
        if (currentPageNumber > 0) {
            currentPageNumber--;
            return createPage(currentPageNumber);
        } else {
            return getLastPage();
        }
    }


}
