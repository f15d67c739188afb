/*
 * Builds a title cell: an auto-resizing label on a rounded white background, plus a rounded image.
 * initialize sets a custom font, a starting size scaled by that font's factor, the corner radius
 * and horizontal padding. The getters expose the label and image so other code can fill them, and
 * clearBlockData empties the label and hides the image.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.views.AutoResizeTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewTitleCell extends VerticalItemView {
    private AutoResizeTextView titleTextView;
    private RoundedImageView titleImage;

    public VerticalViewTitleCell(Context context) {
        super(context);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.titleTextView = (AutoResizeTextView) findViewById(R.id.vertical_view_label_text);
        CustomFont font = this.controller.getUiManager().getCustomFont(11);
        this.titleTextView.setTypeface(font.getTypeface(), 1);
        this.titleTextView.enableSizeCache(false);

        float defaultSize = this.getResources().getDimension(R.dimen.small_text_size);
        // The starting size is the small text dimension times the font's scale; a 14 px dimension
        // with scale 1.2 gives 16.8 px. COMPLEX_UNIT_PX keeps the pixel value from being scaled
        // again for density.
        this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize * font.getScale());

        this.titleImage = (RoundedImageView) findViewById(R.id.vertical_view_label_image);
        // Uses the same radius dimension as the RSS cells, so corners match across cell types.
        float radius = this.controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        this.titleTextView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, true, true, true, true));
        this.titleImage.setRadius(radius);
        this.titleImage.setCornersEnabled(true, true, true, true);

        int padding = this.controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;
        // Padding is horizontal only, radius divided by four in whole pixels; the vertical padding
        // is zero.
        this.titleTextView.setPadding(padding, 0, padding, 0);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getTitleImageView() {
        return titleImage;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        this.titleTextView.setText("");
        controller.refreshImageBackground(this.titleImage);
        // Left hidden with GONE after clearing, so code filling getTitleImageView must make it
        // visible again.
        this.titleImage.setVisibility(View.GONE);
    }
}
