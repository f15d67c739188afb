/*
 * Builds a list cell that shows an RSS item as clipped text beside a rounded image, with a loading
 * placeholder shown until content arrives. initialize must run first: it finds the child views,
 * derives corner radius, padding and image size from the controller's calculations, and installs
 * the click handler. The setters store url, source, guid, image url, md5 and the next-screen title
 * in fields that the click handler reads only when a click happens, to build a local broadcast.
 * clearBlockData resets those fields and the views, so a recycled cell starts again from the
 * placeholder state.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.mirabex.tunekast3.views.EllipsizingTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewRssTextImageCell extends VerticalItemView {
    private EllipsizingTextView contentView;
    private RoundedImageView contentImageView;
    private RoundedImageView loadingImageView;
    /**
     * Side length in pixels, passed as both width and height to the image loader in
     * setContentImage; set in initialize.
     */
    private int imageSize;
    /**
     * Click-handler inputs start empty rather than null, and clearBlockData resets them to empty,
     * so a recycled cell cannot broadcast the previous item's values.
     */
    private String url = "";
    private String source = "";
    private String guid = "";
    private String imgUrl = "";
    private String imgMd5 = "";
    /**
     * Sent as the next screen's title or as line2; setNextScreenTitle replaces empty input with a
     * localized default.
     */
    private String nextScreenTitle = "";

    public VerticalViewRssTextImageCell(Context context) {
        super(context);
    }

    public VerticalViewRssTextImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewRssTextImageCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The same dimension gives the corner radius and, divided by four in whole pixels, the
        // padding; a 12 px radius gives 3 px padding, and any radius under 4 px gives 0.
        float radius = this.controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        int padding = this.controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;

        // The cast requires the calculation registered under the cell id to be a
        // VerticalUiCellCalculation, otherwise it throws ClassCastException.
        VerticalUiCellCalculation cell = (VerticalUiCellCalculation) this.controller.getCalculations().getCalculation(R.id.n_vertical_cell_id);
        int margin = cell.getMargin();
        // Requested with 3, the same count later passed to setMaxLines; change both together.
        this.imageSize = cell.getRssInlineHeight(this.controller.getCalculations(), 3);

        this.loadingImageView = (RoundedImageView) findViewById(R.id.vertical_view_rss_loading);
        this.loadingImageView.setRadius(radius);
        // The loading placeholder is rounded on all four corners, since it stands alone while
        // nothing is loaded.
        this.loadingImageView.setCornersEnabled(true, true, true, true);
        this.loadingImageView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, true, true, true, true));

        this.contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        // Must come after contentView is found, because setMaxLines dereferences it.
        this.setMaxLines(3);

        // The text background and the image (below) use complementary corner flags, so the pair
        // shows rounded corners only where neither meets the other.
        this.contentView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, false, true, true, false));
        // The leading side uses the cell margin instead of the small padding used on the other
        // three sides.
        this.contentView.setPadding(margin, padding, padding, padding);

        this.contentImageView = (RoundedImageView) findViewById(R.id.vertical_view_rss_content_image);
        // Clears any drawable set by the layout, so nothing shows before setContentImage loads
        // one.
        this.contentImageView.setImageDrawable(null);
        this.contentImageView.setRadius(radius);
        this.contentImageView.setCornersEnabled(true, false, false, true);
        this.contentImageView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, true, false, false, true));

        this.setClickable(true);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item type 12 opens the weather screen, 13 the traffic screen
                if (data != null
                        && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {

                    // The weather and traffic branches send a menu-item broadcast naming the menu
                    // entry with USE_NAME set, and take the next-screen url from the station
                    // profile, not from the url field.
                    Intent dataIntent = new Intent();
                    dataIntent.setAction("com.mirabex.WSOXFM.menuItemClicked");
                    dataIntent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
                    dataIntent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
                    dataIntent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                    dataIntent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
                    dataIntent.putExtra("nxt_scrn_title", nextScreenTitle);
                    // The analytics extra is added only when an event exists and reports itself
                    // supported.
                    if (analyticsEvent != null && analyticsEvent.supported()) {
                        dataIntent.putExtra("com.mirabex.WSOXFM" + ".EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(dataIntent);
                } else if (data != null
                        && BlockFactory.getItemTypeFromLocalId(data.getType()) == 13) {

                    Intent dataIntent = new Intent();
                    dataIntent.setAction("com.mirabex.WSOXFM.menuItemClicked");
                    dataIntent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
                    dataIntent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                    dataIntent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                    dataIntent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
                    dataIntent.putExtra("nxt_scrn_title", nextScreenTitle);
                    if (analyticsEvent != null && analyticsEvent.supported()) {
                        dataIntent.putExtra("com.mirabex.WSOXFM" + ".EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(dataIntent);
                } else {
                    // Every other item type, and the case where data is null, sends the generic
                    // item-clicked broadcast.
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
                    // YouTube items with a guid open as a video episode; the source is compared
                    // ignoring case. A YouTube item without a guid, or any other source, opens as
                    // web content and also carries the stored image url and md5.
                    if (!TextUtils.isEmpty(source)
                            && "youtube".equalsIgnoreCase(source)
                            && !TextUtils.isEmpty(guid)) {
                        intent.putExtra("action_type", "video_episode");
                        intent.putExtra("line2", nextScreenTitle);
                        intent.putExtra("action_url", url);
                        intent.putExtra("action_guid", guid);
                    } else {
                        intent.putExtra("action_type", "web1");
                        intent.putExtra("action_url", url);
                        intent.putExtra("line2", nextScreenTitle);
                        intent.putExtra("img_url", imgUrl);
                        intent.putExtra("img_md5", imgMd5);
                    }
                    if (analyticsEvent != null && analyticsEvent.supported()) {
                        intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }

            }
        });
        // Text and image stay hidden until setContentText shows them.
        this.hideContent();
    }

    public void setContentStyle(int style) { }

    /**
     * An empty or null title falls back to the weather title for type-12 items and to the generic
     * RSS title otherwise, including when data is null. This reads data, so the weather default
     * needs block data set first.
     */
    public void setNextScreenTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            if (data != null
                    && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {
                nextScreenTitle = getResources().getString(R.string.weather_title);
            } else {
                nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
            }
        } else {
            nextScreenTitle = title;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String id) {
        guid = id;
    }

    /**
     * Shows both text and image even when the text is empty, so an empty item still takes its
     * space; null becomes empty text.
     */
    public void setContentText(String text) {
        this.contentImageView.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(text)) {
            this.contentView.setText("");
        } else {
            this.contentView.setText(text);
        }
    }

    public ImageView getContentImageView() {
        return contentImageView;
    }

    public void setContentImage(String localId, String imageUrl, String md5) {
        // Dereferences getData() before the url check, so block data with a controller must
        // already be set.
        VerticalUiController verticalUiController = this.getData().getController().getFactory().verticalUi();

        // Without an image url, the image becomes INVISIBLE rather than GONE, keeping its layout
        // space while showing nothing. The loading placeholder is hidden in both branches.
        if (TextUtils.isEmpty(imageUrl)) {
            this.contentImageView.setVisibility(View.INVISIBLE);
            this.contentImageView.setImageDrawable(null);
            loadingImageView.setVisibility(View.GONE);
        } else {
            contentImageView.setVisibility(View.VISIBLE);
            loadingImageView.setVisibility(View.GONE);
            // Loads into contentImageView at imageSize by imageSize through the playlist atlas
            // cache, passing localId and md5 on to the loader.
            verticalUiController.checkAndLoadImage(localId, imageUrl, md5, this.contentImageView, this.controller.getPodcastPlaylistAtlasCache(), this.imageSize, this.imageSize, true);
        }
    }

    public void setImgMd5(String md5) {
        imgMd5 = md5;
    }

    public void setImgUrl(String url) {
        imgUrl = url;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        // Returns the cell to its starting state: text and image emptied and hidden, loading
        // placeholder shown with a refreshed background, and every click field reset to empty.
        this.contentView.setText("");
        this.contentView.setVisibility(View.GONE);
        this.contentImageView.setImageDrawable(null);
        this.contentImageView.setVisibility(View.GONE);
        this.loadingImageView.setVisibility(View.VISIBLE);
        controller.refreshImageBackground(this.loadingImageView);
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }

    public void hideContent() {
        this.contentView.setVisibility(View.GONE);
        this.contentImageView.setVisibility(View.GONE);
    }


    /**
     * Min, max and exact line counts are all set to one value, so the text view stays exactly that
     * many lines tall, whatever the text length.
     */
    public void setMaxLines(int maxLines) {
        this.contentView.setMinLines(maxLines);
        this.contentView.setMaxLines(maxLines);
        this.contentView.setLines(maxLines);
    }
}
