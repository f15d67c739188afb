/*
 * Loads the enabled-state image of menu items on one background thread, caches each result by item
 * name, and hands it to a view helper through the menu controller's handler. Callers take a
 * version from getNextCounter for each helper; the loaded image is applied only if the helper
 * still holds that version when the posted task runs, so a helper rebound to another item ignores
 * an older load.
 */
package com.mirabex.tunekast3.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.ui.MenuController;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MenuImagesDownloader {

    private Executor executor;
    private MenuController menu;
    private HashMap<String, Drawable> images = new HashMap<String, Drawable>();
    /**
     * Shared sequence for request versions; incrementAndGet makes the first value 1 and keeps
     * values distinct across threads.
     */
    private AtomicInteger counter = new AtomicInteger();
    private Drawable defaultDrawable = null;
    private Context context;

    public MenuImagesDownloader(Context context, MenuController menu) {
        this.menu = menu;
        this.context = context;
        // One worker thread, so queued requests run one at a time in the order addRequest submits
        // them.
        this.executor = Executors.newSingleThreadExecutor();
    }

    public int getNextCounter() {
        return counter.incrementAndGet();
    }

    /**
     * Returns null for a name with nothing stored yet, since the map only holds what a successful
     * load or putDrawable put there.
     */
    public Drawable getByName(String name) {
        return this.images.get(name);
    }

    public void putDrawable(String key, Drawable value) {
        this.images.put(key, value);
    }

    public Drawable getDefaultDrawable() {
        return defaultDrawable;
    }

    /**
     * The version argument becomes the request id that the posted task later compares with
     * helper.version.
     */
    public void addRequest(MenuImagesDownloader.MenuDownloadImageHelper imageView, MenuItem item, int version) {
        RequestRunnable runnable = new RequestRunnable(imageView, item, version);
        executor.execute(runnable);
    }

    private class RequestRunnable implements Runnable {
        private MenuDownloadImageHelper helper;
        private MenuItem item;
        private int requestId;

        public RequestRunnable(MenuImagesDownloader.MenuDownloadImageHelper helper, MenuItem item, int requestId) {
            this.helper = helper;
            this.item = item;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // The item name plus "_enabled" and the item's md5 go to the loader with the
            // controller's image loader and decoder; a null result skips both caching and posting,
            // leaving the view as it was.
            SimpleTrimDrawable drawable = SimpleTrimDrawable.loadSimpleTrimDrawable(context, this.item.getEnableUrl(),
                    this.item.getName() + "_enabled", this.item.getEnableMd5(), menu.getImageLoader(), menu.getImageDecoder());
            if (drawable != null) {
                images.put(item.getName(), drawable);
                menu.getHandler().post(new RunnableWithParams<Drawable>(drawable) {
                    @Override
                    public void run() {

                        // Only apply the image if the helper was not reused for a newer request
                        if (helper.version == requestId) {
                            helper.setDrawableToView(getParam());
                        }

                    }
                });
            }
        }
    }

    public static abstract class MenuDownloadImageHelper {
        public MenuItem item;
        public int version;
        public Object imageView;
        public Object tag;

        public MenuDownloadImageHelper(MenuItem item, int version, Object imageView) {
            this.item = item;
            this.version = version;
            this.imageView = imageView;
        }

        public abstract void setDrawableToView(Drawable drawable);
    }
}
