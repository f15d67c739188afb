package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

/**
 * Ellipsizing text view that also fits the text into its height: the text takes no more lines
 * than fit between the view's top and bottom padding (and no more than maxLines), the last shown
 * line ending with an ellipsis.
 */
public class AutoEllipsizedTextView extends EllipsizingTextView {

    public AutoEllipsizedTextView(Context context) {
        super(context);
    }

    public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the text; what is shown is cut to the lines that fit once the view is laid out
     */
    public void setTextWithEllipsizing(String text) {
        setText(text == null ? "" : text);
        requestLayout();
    }

    @Override
    protected int getAvailableLines(Layout fullLayout) {
        int lines = super.getAvailableLines(fullLayout);
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (height > 0) {
            // a line fits when its glyphs (baseline + descent) are inside the height
            float descent = getPaint().descent();
            int fitting = 0;
            while (fitting < fullLayout.getLineCount()
                    && fullLayout.getLineBaseline(fitting) + descent <= height + 0.5f) {
                fitting++;
            }
            lines = Math.min(lines, Math.max(1, fitting));
        }
        return lines;
    }
}
