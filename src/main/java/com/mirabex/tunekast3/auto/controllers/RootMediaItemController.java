/*
 * Serves the browse tree. The root id, which is empty or "root" in any case, returns one media
 * item for each registered controller that supplies display info. Any other id is handed to the
 * first registered controller whose isMatch accepts it. Controllers are registered through add,
 * and that order is both the listing order and the search order.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiController;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Implements main menu item controller.
 */

public class RootMediaItemController extends MediaItemController {
    public static final String ROOT = "root";

    /**
     * getMainMenu hands out this same list rather than a copy, so a caller that adds to or removes
     * from it changes what the root lists and searches.
     */
    private ArrayList<MediaItemController> menu = new ArrayList<>();
    private boolean needAddLastItemLoading = false;

    public RootMediaItemController(UiController player, int titleId) {
        super(player, titleId);
        // The cast throws ClassCastException unless player is an AutoUiController, so this
        // controller only works with the Auto UI.
        RoboGuice.injectMembers(((AutoUiController) player).getContext(), this);
    }

    public ArrayList<MediaItemController> getMainMenu() {
        return menu;
    }

    public void add(MediaItemController item) {
        menu.add(item);
    }

    private Context getContext() {
        return ((AutoUiController) player).getContext();
    }

    public synchronized void setNeedAddLastItemLoading(boolean value) {
        this.needAddLastItemLoading = value;
    }

    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        if (TextUtils.isEmpty(parentId) || ROOT.equalsIgnoreCase(parentId)) {
            result.sendResult(listMenuItems());
        } else {
            // The first controller that matches wins, so a later controller that accepts the same
            // id is never consulted.
            boolean matchItem = false;
            // searching for item
            for (MediaItemController item : menu) {
                if (item.isMatch(parentId)) {
                    matchItem = true;
                    item.getChildrenFor(parentId, result);
                    break;
                }
            }
            if (! matchItem) {
                // An unknown id gets no sendResult call here; the result is only detached.
                result.detach();
            }
        }
    }

    private List<MediaBrowserCompat.MediaItem> listMenuItems() {
        ArrayList<MediaBrowserCompat.MediaItem> res = new ArrayList<>();

        for (MediaItemController item : menu) {
            DisplayInfo info = item.getMenuDisplayItem();

            // A controller that returns null display info is left out of the root listing but can
            // still be reached by id.
            if (info != null) {
                MediaDescriptionCompat description = info.toMediaDescription();

                // hasSubMenu is asked with a null id for the top-level entry: true marks the item
                // browsable, false marks it playable.
                int mediaType = item.hasSubMenu(null) ?
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

                res.add(new MediaBrowserCompat.MediaItem(description, mediaType));
            }
        }

        return res;
    }
}
