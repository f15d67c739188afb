/*
 * Describes a navigation menu: element count, display time, background image urls each paired with
 * an md5, polling settings, and two menu item lists that are set independently. Counting helpers
 * look at the full list and skip entries named "ad" or "empty", while lookup by app reference name
 * searches only the ad-free list. The equals overload compares the scalar settings first, then the
 * items not named "empty" pair by pair through their simple string form, and logs an error when
 * they differ.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class NavigationControl extends BaseModel {

    /**
     * Key names exposed for other code; nothing in this class reads them.
     */
    public final static String BACKGROUND_NAME = "background_name";
    public final static String CLOSE_BACKGROUND_NAME = "close_background_name";
    public final static String SEMI_BACKGROUND_NAME = "semi_background_name";
    public final static String CONTROL_BACKGROUND_NAME = "control_background_name";

    private static final long serialVersionUID = -7622854972358377623L;
    private int elementCount;
    private int displayTime;
    private String backgroundUrl;
    private String closeBackgroundUrl;
    private String closeBackgroundMd5;
    private String semiBackgroundUrl;
    private String semiBackgroundMd5;
    private String controlBackgroundUrl;
    private String controlBackgroundMd5;

    /**
     * Compared in equals alongside backgroundUrl, unlike the other md5 fields.
     */
    private String backgroundMd5;
    /**
     * Full menu, which can include entries named "ad" and "empty"; counting and equality filter
     * those by name.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    /**
     * Not derived from menuItems here; it is only replaced through setMenuItemsWithoutAd and
     * searched by findByNameOrAppRefName.
     */
    private ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();
    private int pollingTime;
    private String pollingUrl;

    public int getElementCount() {
        return elementCount;
    }

    public void setElementCount(int count) {
        elementCount = count;
    }

    public int getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(int time) {
        displayTime = time;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String url) {
        backgroundUrl = url;
    }

    public String getCloseBackgroundUrl() {
        return closeBackgroundUrl;
    }

    public void setCloseBackgroundUrl(String closeBackgroundUrl) {
        this.closeBackgroundUrl = closeBackgroundUrl;
    }

    public String getCloseBackgroundMd5() {
        return closeBackgroundMd5;
    }

    public void setCloseBackgroundMd5(String md5) {
        closeBackgroundMd5 = md5;
    }

    public String getSemiBackgroundUrl() {
        return semiBackgroundUrl;
    }

    public void setSemiBackgroundUrl(String semiBackgroundUrl) {
        this.semiBackgroundUrl = semiBackgroundUrl;
    }

    public String getSemiBackgroundMd5() {
        return semiBackgroundMd5;
    }

    public void setSemiBackgroundMd5(String semiBackgroundMd5) {
        this.semiBackgroundMd5 = semiBackgroundMd5;
    }

    public String getControlBackgroundUrl() {
        return controlBackgroundUrl;
    }

    public void setControlBackgroundUrl(String controlBackgroundUrl) {
        this.controlBackgroundUrl = controlBackgroundUrl;
    }

    public String getControlBackgroundMd5() {
        return controlBackgroundMd5;
    }

    public void setControlBackgroundMd5(String controlBackgroundMd5) {
        this.controlBackgroundMd5 = controlBackgroundMd5;
    }

    public String getBackgroundMd5() {
        return backgroundMd5;
    }

    public void setBackgroundMd5(String md5) {
        backgroundMd5 = md5;
    }

    public ArrayList<MenuItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public ArrayList<MenuItem> getMenuItemsWithoutAd() {
        return menuItemsWithoutAd;
    }

    public void setMenuItemsWithoutAd(ArrayList<MenuItem> items) {
        this.menuItemsWithoutAd = items;
    }

    /**
     * Counts every entry, including "ad" and "empty" ones.
     */
    public int getSize() {
        return null != menuItems ? menuItems.size() : 0;
    }

    /**
     * Counts entries whose name is not exactly "ad", case-sensitive, and gives 0 for a null list.
     * For example, [news, ad, music] gives 2.
     */
    public int getSizeWithoutAd() {
        int size = 0;
        if (null != menuItems) {
            for (int i = 0; i < menuItems.size(); i++) {
                if (!menuItems.get(i).getName().equals ("ad")) {
                    ++size;
                }
            }
        }
        return size;
    }

    public int getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public String getPollingUrl() {
        return pollingUrl;
    }

    public void setPollingUrl(String pollingUrl) {
        this.pollingUrl = pollingUrl;
    }

    /**
     * Skips entries named exactly "empty". Unlike getSize, there is no null check, so menuItems
     * must be set.
     */
    public int getCountOfNonEmptyItems() {
        int size = 0;
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = menuItems.get(i);
            if (!item.getName().equals ("empty")) {
                ++size;
            }
        }
        return size;
    }

    /**
     * Preserves menu order, which equals relies on to compare items by position.
     */
    private ArrayList<MenuItem> getNonEmptyItems() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        for (MenuItem item : menuItems) {
            if (!item.getName().equals ("empty")) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Leaves out the close, semi and control backgrounds and the ad-free list.
     */
    @Override
    public String toString() {
        return "NavigationControl [countOfElement=" + elementCount + ", displayTime=" + displayTime
                + ", backgroundUrl=" + backgroundUrl + ", backgroundMd5=" + backgroundMd5
                + ", menuItems=" + menuItems + "pollingTime =" + pollingTime + "pollingUrl = " + pollingUrl + "]";
    }

    /**
     * Matches only the app reference name, ignoring case, and returns the first hit in
     * menuItemsWithoutAd. A null or empty argument returns null.
     */
    public MenuItem findByNameOrAppRefName(final String nameOrRefName) {
        MenuItem res = null;
        if (!TextUtils.isEmpty(nameOrRefName)) {
            Iterator<MenuItem> iter = menuItemsWithoutAd.iterator();
            while (iter.hasNext()) {
                MenuItem item = iter.next();
                if (nameOrRefName.equalsIgnoreCase(item.getAppRefName())) {
                    res = item;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and equals(Object) calls do
     * not use it. This object's backgroundUrl, backgroundMd5 and pollingUrl are dereferenced, so
     * they must be non-null; a null on the other side just makes the result false.
     */
    public boolean equals (NavigationControl another) {
        boolean res = elementCount == another.elementCount &&
                displayTime == another.displayTime &&
                backgroundUrl.equals(another.backgroundUrl) &&
                backgroundMd5.equals(another.backgroundMd5) &&
                pollingUrl.equals(another.pollingUrl) &&
                pollingTime == another.pollingTime &&
                getCountOfNonEmptyItems() == another.getCountOfNonEmptyItems();

        // The non-empty counts already matched, so indexing theirs by i stays in range. The loop
        // keeps going after a mismatch, but the result stays false.
        if (res) {
            ArrayList<MenuItem> mine = getNonEmptyItems();
            ArrayList<MenuItem> theirs = another.getNonEmptyItems();
            for (int i = 0; i < mine.size(); i++) {
                if (!mine.get(i).toSimpleString().equals(theirs.get(i).toSimpleString())) {
                    res = false;
                }
            }
        }

        if (!res) {
            LogFactory.get().e(NavigationControl.class, "navigation controls are not equal");
        }

        return res;
    }
}
