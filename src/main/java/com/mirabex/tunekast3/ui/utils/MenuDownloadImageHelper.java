/*
 * Plain holder linking a menu item, the image view that receives its icon and the version number
 * of its download request.
 */
package com.mirabex.tunekast3.ui.utils;

import android.widget.ImageView;

import com.mirabex.tunekast3.models.MenuItem;

public class MenuDownloadImageHelper {

    public MenuItem item;
    public ImageView image;
    public int version;

    public MenuDownloadImageHelper() {}

    public MenuDownloadImageHelper(MenuItem item, int version, ImageView image) {
        this.item = item;
        this.version = version;
        this.image = image;
    }
}
