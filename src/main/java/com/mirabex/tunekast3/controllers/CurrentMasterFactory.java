/*
 * Single-page view factory that shows the currently playing item: no page when there is no item
 * and exactly one page when there is. createPage inflates the item layout, makes the image as tall
 * as the screen is wide, and loads the item's image through AtlasCache, applying the result on the
 * handler from handlerWrapper. checkClick sends a local broadcast that carries the item's action,
 * texts and image data, for listeners registered on that action.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class CurrentMasterFactory extends BaseViewSwitcherFactory {

    /**
     * May be null; pageQuantity, createPage and checkClick all branch on it.
     */
    private CurrentPlayingDisplayableItem item;
    private int width = 0;
    private AtlasCache currentMasterAtlasCache;
    public static final String INTENT_TYPE = "CurrentMasterIntentType";
    public static final String INTENT_BREAING_NEWS_DATA = "BREAING_NEWS_DATA";
    public static int INTENT_DEFAULT = 0;
    private HandlerWrapper handlerWrapper;
    public static int INTENT_BREAKING_NEWS = 1;
    public static int INTENT_BREAKING_NEWS_FINISH = 2;
    private boolean isBreakingNews;

    /**
     * Filled by RoboGuice.injectMembers at the end of the constructor; createPage depends on this
     * field and on uiCalculations.
     */
    @Inject
    private UiManager uiManager;

    @Inject
    private UiCalculations uiCalculations;


    public interface CurrentPlayingDisplayableItem {

        String playDisplayableGetDescription();

        String playDisplayableGetCellImageUrl();

        String playDisplayableGetCellImageMd5();

        String playDisplayableGetCellAtmType();

        String playDisplayableGetCellAtmUrl();

        String playDisplayableGetTitle();

        String getId();

        boolean playDisplayableIsBreakingNews();

    }

    public CurrentMasterFactory(Context context, CurrentPlayingDisplayableItem item,
                                AtlasCache currentMasterAtlasCache, HandlerWrapper handlerWrapper,
                                int width) {
        this.context = context;
        this.currentMasterAtlasCache = currentMasterAtlasCache;
        this.width = width;
        this.pageQuantity = 0;
        this.item = item;
        this.handlerWrapper = handlerWrapper;

        // Page count depends only on whether an item was given: 1 with an item, 0 without.
        if (this.item != null) {

            this.pageQuantity = 1;
        }
        // Runs after every field is assigned, so the injected fields are set once the constructor
        // returns.
        RoboGuice.injectMembers(context, this);
    }

    /**
     * Ignores its argument, so the page count stays fixed by the constructor.
     */
    @Override
    public void setPageQuantity(int pageQuantity) {
    }

    @Override
    public View createPage(int position) {

        // Inflated without a parent, so the root's layout parameters only take effect once a
        // caller adds the view to a container.
        View layout = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.curent_master_item, null);


        uiManager.setDefaultFontForView(layout);

        final ImageView imageCurrentView =
                (ImageView) layout.findViewById(R.id.currentMasterImageView);

        ViewGroup.LayoutParams layoutParams = imageCurrentView.getLayoutParams();
        // The image height is set to the screen width; its width is left as the layout defines it.
        layoutParams.height = uiCalculations.getScreenWidth();
        imageCurrentView.setLayoutParams(layoutParams);

        isBreakingNews = false;

        if (item != null) {

            isBreakingNews = item.playDisplayableIsBreakingNews();

            // The load request passes the item's image URL, a name built from the item id, the
            // image MD5 and the width given to the constructor.
            currentMasterAtlasCache.loadOrGetDrawable(item.playDisplayableGetCellImageUrl(),
                    "currentPlayingImage_" + item.getId(),
                    item.playDisplayableGetCellImageMd5(), width, null, true, null, new
                            AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(final Drawable finalDrawable, Object object) {


                            // The drawable is applied inside a Runnable posted to this handler, so
                            // the view is changed on that handler's thread whichever thread
                            // delivered the callback.
                            handlerWrapper.getHandler().post(new Runnable() {
                                @Override
                                public void run() {

                                    // A failed or empty load falls back to the cache's empty
                                    // drawable, so the image view always ends up with a drawable
                                    // set.
                                    if (finalDrawable == null) {
                                        imageCurrentView.setImageDrawable(currentMasterAtlasCache
                                                .getEmptyDrawable());

                                    } else {
                                        imageCurrentView.setImageDrawable(finalDrawable);
                                    }

                                }
                            });


                        }
                    }, handlerWrapper.getHandler());
        } else {

            // With no item, the empty drawable is shown and no load is started.
            imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
        }

        return layout;
    }

    @Override
    public void checkClick(MotionEvent event) {

        if (item != null) {

            Intent intent = new Intent();
            intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type", item
                    .playDisplayableGetCellAtmType());
            intent.putExtra("action_url", item
                    .playDisplayableGetCellAtmUrl());
            intent.putExtra("line1", item.playDisplayableGetTitle
                    ());
            intent.putExtra("line2", item
                    .playDisplayableGetDescription());
            intent.putExtra("img_url", item
                    .playDisplayableGetCellImageUrl());
            intent.putExtra("img_md5", item
                    .playDisplayableGetCellImageMd5());

            // Delivered only within this process through LocalBroadcastManager, to receivers
            // registered for this action.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }

    }


}
