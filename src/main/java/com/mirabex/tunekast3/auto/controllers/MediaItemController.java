/*
 * Base class for one branch of the Android Auto media tree. The Auto controller asks each branch
 * whether a media id belongs to it, whether it opens a submenu, what entry it adds to the root
 * menu and what children it lists, and passes it playback hooks. Every hook here is a default that
 * returns false or null or does nothing, so a subclass overrides only what its branch supports.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaItemController extends UiControl {
    protected ArrayList<String> searchTags;

    public MediaItemController(UiController player, int placement) {
        super(player, placement);
    }

    public boolean hasSubMenu(String mediaId) {
        return false;
    }

    public boolean isMatch(String mediaId) {
        return false;
    }

    public DisplayInfo getMenuDisplayItem() {
        return null;
    }

    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching defers the answer to a later sendResult call; no list is sent here.
        result.detach();
    }

    public boolean supportSwitchTo(boolean next) {
        return false;
    }

    public void switchTo(boolean next) {

    }

    public void pauseOrStop() {

    }

    public void resumeOrStart() {

    }

    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        return null;
    }

    public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> results, String query) {

    }

    public void playPauseWithId(String mediaId) {

    }

    public AutoUiController asAuto() {
        // Throws ClassCastException if the player passed to the constructor is not an
        // AutoUiController.
        return (AutoUiController) player;
    }
}
