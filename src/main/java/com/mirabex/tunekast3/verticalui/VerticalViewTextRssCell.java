/*
 * Builds a text-only RSS cell: a fixed three-line text block on a fully rounded background, with a
 * loading placeholder until content is ready. initialize must run first; it finds the views, sets
 * radius and padding, starts in the loading state and installs the click handler. The setters
 * store url, source, guid and the next-screen title, which the handler reads when clicked to
 * broadcast either a video episode or web content. clearBlockData empties the text and fields and
 * hides the text for reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.mirabex.tunekast3.views.EllipsizingTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewTextRssCell extends VerticalItemView {
    private EllipsizingTextView contentView;
    private RoundedImageView loadingImage;
    private int imageSize;
    private String url = "";
    private String nextScreenTitle = "";
    private String source = "";
    private String guid = "";

    public VerticalViewTextRssCell(Context context) {
        super(context);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        float radius = this.controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        int padding = this.controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;

        VerticalUiCellCalculation cell = (VerticalUiCellCalculation) this.controller.getCalculations().getCalculation(R.id.n_vertical_cell_id);
        imageSize = cell.getRssInlineHeight(this.controller.getCalculations(), 3);

        this.loadingImage = (RoundedImageView) findViewById(R.id.vertical_view_rss_loading);
        this.loadingImage.setRadius(radius);
        this.loadingImage.setCornersEnabled(true, true, true, true);
        this.loadingImage.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, true, true, true, true));

        this.contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        // All four corners are rounded here, because no image sits beside the text.
        this.contentView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, true, true, true, true));

        this.setMaxLines(3);

        // Equal padding on every side, radius divided by four in whole pixels; a 12 px radius
        // gives 3 px.
        this.contentView.setPadding(padding, padding, padding, padding);

        // 0 falls to the default case, which applies the same gravity as 1.
        setTextAlign(0);
        // Starts with the placeholder visible and the text INVISIBLE, so the text still holds its
        // space.
        this.setIsLoading(true);
        this.setClickable(true);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
                // Written again below on the same key; the later putExtra replaces this value, so
                // the YouTube branch ends with video_episode.
                intent.putExtra("action_type", "web1");
                if (analyticsEvent != null && analyticsEvent.supported()) {
                    intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                }
                // The same YouTube-with-guid rule as the image cell, but the web branch sends no
                // image url or md5.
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
                }
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * An empty or null title falls back to the generic RSS title; there is no per-type default
     * here.
     */
    public void setNextScreenTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            nextScreenTitle = title;
        }
    }

    /**
     * Empty text hides the view with GONE, giving up its space. Calling setIsLoading(false)
     * afterwards makes it visible again, so call that first.
     */
    public void setContentText(String text) {
        if (TextUtils.isEmpty(text)) {
            this.contentView.setVisibility(View.GONE);
            this.contentView.setText("");
        } else {
            this.contentView.setText(text);
            this.contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Placeholder and text always take opposite states; while loading, the text is INVISIBLE
     * rather than GONE.
     */
    public void setIsLoading(boolean isLoading) {
        if (isLoading) {
            this.loadingImage.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(View.INVISIBLE);
        } else {
            this.contentView.setVisibility(View.VISIBLE);
            this.loadingImage.setVisibility(View.GONE);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String src) {
        source = src;
    }

    public void setGuid(String g) {
        guid = g;
    }

    /**
     * Sets the text directly and leaves visibility unchanged, unlike setContentText.
     */
    public void setText(String text) {
        this.contentView.setText(text);
    }

    /**
     * The values 1, 2 and 3 choose three gravities; any other value uses the same one as 1.
     */
    public void setTextAlign(int textAlign) {
        switch (textAlign) {
            case 1:
                this.contentView.setGravity(19);
                break;
            case 2:
                this.contentView.setGravity(17);
                break;
            case 3:
                this.contentView.setGravity(21);
                break;
            default:
                this.contentView.setGravity(19);
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        // Text ends INVISIBLE rather than GONE. The placeholder's visibility is left as it was;
        // only its background is refreshed.
        this.contentView.setText("");
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        this.controller.refreshImageBackground(this.loadingImage);
        this.contentView.setVisibility(View.INVISIBLE);
    }

    /**
     * All three line settings get one value, so the text view stays exactly that many lines tall.
     */
    public void setMaxLines(int maxLines) {
        this.contentView.setMinLines(maxLines);
        this.contentView.setMaxLines(maxLines);
        this.contentView.setLines(maxLines);
    }
}
