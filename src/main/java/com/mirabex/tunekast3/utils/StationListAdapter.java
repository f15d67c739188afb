/*
 * Builds rows of the station selection list from multistation items, reusing inflated rows through
 * a ViewHolder kept in each view's tag. Each item is drawn as a divider title, a podcast row or a
 * station row, and the two non-divider kinds start an icon load from the atlas cache. Every load
 * stamps the ImageView with a random token and a retry count in its tags; the load callback
 * ignores results whose token no longer matches, and a failed load is retried on the activity's
 * handler after 500 ms while tries remain.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;

import java.util.List;
import java.util.Random;

public class StationListAdapter extends ArrayAdapter<MultistationItem> {

    /**
     * Seeded with the current time; supplies the tokens that tie each image load to the ImageView
     * it was started for.
     */
    private Random random = new Random(System.currentTimeMillis());
    private BaseActivity activity;
    private AtlasCache atlasCache;
    private View.OnClickListener onItemClick;
    /**
     * Icon size in pixels, read with the height in setProperties from the item image dimensions
     * and passed to every load.
     */
    private int itemImageWidth;
    private int itemImageHeight;

    public StationListAdapter(Context context, int textViewResourceId,
                              List<MultistationItem> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Call before any row is built, since getView reads the activity, click listener, cache and
     * icon sizes stored here.
     */
    public void setProperties(BaseActivity activity, View.OnClickListener onItemClick, AtlasCache atlasCache) {
        this.activity = activity;
        this.onItemClick = onItemClick;
        this.atlasCache = atlasCache;
        itemImageWidth = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_width);
        itemImageHeight = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_height);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final MultistationItem station = this.getItem(position);

        // A new row is inflated only when the list offers no recycled view; font, click listener
        // and holder are set once here and kept on reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.select_station_item, null);
            activity.getUiManager().setDefaultFontForView(convertView);

            VerticalViewAdapter.disableDrawingCaches(convertView);
            convertView.setOnClickListener(onItemClick);

            holder.normalLayout = (RelativeLayout) convertView.findViewById(R.id.select_station_item_normal_layout);
            holder.label = (TextView) convertView.findViewById(R.id.select_station_item_label);
            holder.description = (TextView) convertView.findViewById(R.id.select_station_item_descr);
            holder.icon = (ImageView) convertView.findViewById(R.id.select_station_item_icon);

            holder.dividerLayout = (RelativeLayout) convertView.findViewById(R.id.select_station_item_divider_layout);
            holder.dividerTitle = (TextView) convertView.findViewById(R.id.select_station_item_divider_title);

            // Recycled views come back with this tag, which the else branch reads back as the
            // holder.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both layouts are set in every branch because a recycled view may last have shown the
        // other kind of item.
        if (station.isDivider()) {
            holder.normalLayout.setVisibility(View.GONE);
            holder.dividerLayout.setVisibility(View.VISIBLE);
            holder.dividerTitle.setText(station.getText1());
        } else if (station.isPodcast()) {
            holder.normalLayout.setVisibility(View.VISIBLE);
            holder.dividerLayout.setVisibility(View.GONE);
            holder.label.setText(station.get_podcastLine1());
            holder.description.setText(station.get_podcastLine2());
            // The empty bitmap replaces any icon left from a recycled row until the new load
            // delivers a drawable.
            holder.icon.setImageBitmap(atlasCache.getEmptyBitmap());
            // The podcast id is also passed to the cache as the image name.
            holder.id = station.get_podcastId();
            loadImage(station.get_podcastImgUrl(), station.get_podcastImgMd5(), holder.id,
                    holder.icon, itemImageWidth, itemImageHeight);
        } else {
            holder.normalLayout.setVisibility(View.VISIBLE);
            holder.dividerLayout.setVisibility(View.GONE);
            holder.label.setText(station.getDisplayStationName());
            holder.description.setText(station.getAddress());
            holder.icon.setImageBitmap(atlasCache.getEmptyBitmap());
            holder.id = station.getStationId();
            loadImage(station.getIcon(), station.getIconMd5(), holder.id,
                    holder.icon, itemImageWidth, itemImageHeight);
        }
        return convertView;
    }

    /**
     * Views of one row, kept in the row's tag; id holds the podcast or station id of the item last
     * bound and starts empty.
     */
    public static class ViewHolder {
        public RelativeLayout normalLayout;
        public TextView label;
        public TextView description;
        public ImageView icon;
        public RelativeLayout dividerLayout;
        public TextView dividerTitle;
        public String id = "";
    }

    /**
     * Retries allowed after the first failed load, so one icon gets at most four attempts.
     */
    protected static final int MAX_TRIES_COUNT = 3;

    private void loadImage(final String url,
                           final String md5, final String name, final ImageView imageView,
                           final int width, final int height) {
        // A fresh token per load: when a recycled row starts loading another item, the token on
        // its ImageView changes and results of the older load are dropped.
        final long randomNumber = random.nextLong();
        imageView.setTag(R.id.random_number, randomNumber);
        // Resets the retry count, which a previous item's load on this reused ImageView may have
        // used up.
        imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
        internalLoadImage(url, md5, name, imageView, width, height, randomNumber);
    }

    /**
     * One load attempt; retries pass the same token, so their results count only while no newer
     * load has been started on this ImageView.
     */
    private void internalLoadImage(final String url,
                                   final String md5, final String name, final ImageView imageView,
                                   final int width, final int height, final long randomNumber) {
        atlasCache.loadOrGetDrawable(url, name, md5, width, height,
                true, null, new AtlasCache.LoadDrawableCallback() {

                    @Override
                    public void loaded(Drawable drawable, Object data) {
                        // A missing or non-Long token means loadImage never stamped this view, so
                        // the result is ignored.
                        if (!(imageView.getTag(R.id.random_number) instanceof Long)) {
                            return;
                        }
                        long expectedRandomNumber = ((Long) imageView
                                .getTag(R.id.random_number)).longValue();
                        // A different token means a newer load took over this ImageView, so this
                        // stale result must not overwrite its icon.
                        if (expectedRandomNumber != randomNumber) {
                            return;
                        }
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        } else {
                            LogFactory.get().i(PlaylistActivity.class,
                                    "Bitmap is not loaded");
                            boolean retry = true;
                            // With no count the view is set to 0 and this one retry still happens,
                            // so the next failure stops.
                            if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                LogFactory
                                        .get()
                                        .w(PlaylistActivity.class,
                                                "Left tries not found. Trying only once");
                                imageView.setTag(R.id.left_tries, 0);
                            } else {
                                int leftTries = ((Integer) imageView
                                        .getTag(R.id.left_tries)).intValue();
                                // Example: starting at 3, failures leave 2, 1 and 0 and retry each
                                // time; the fourth failure finds 0 and stops.
                                if (leftTries <= 0) {
                                    retry = false;
                                    LogFactory
                                            .get()
                                            .i(PlaylistActivity.class,
                                                    "Can't load image. Skipping.");
                                } else {
                                    leftTries--;
                                    imageView.setTag(R.id.left_tries, leftTries);
                                    LogFactory
                                            .get()
                                            .i(PlaylistActivity.class,
                                                    "Left " + leftTries
                                                            + " tries. Retrying");
                                }
                            }
                            if (retry) {
                                // The retry waits 500 ms and runs through the activity's handler
                                // with the same token, so its result is discarded if the row was
                                // rebound meanwhile.
                                activity
                                        .getHandlerWrapper()
                                        .postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                internalLoadImage(url, md5, name,
                                                        imageView, width, height,
                                                        randomNumber);
                                            }
                                        }, 500);
                            }
                        }
                    }
                }, activity.getHandlerWrapper().getHandler());
    }
}
