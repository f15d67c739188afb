/*
 * Keeps the text at the largest size that fits the padded content box by searching again whenever
 * the text, view size, line limits or maximum size change. Each trigger calls adjustTextSize,
 * which uses the size cached for the text's length or bisects between the minimum and maximum by
 * laying the text out with a copy of the view's paint. The initialized flag holds the overrides
 * back until init has run. Changes that alter what fits clear the cache; text changes keep it.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits the view (width, height and maxLines).
 * The size set with setTextSize is the largest size used; MIN_TEXT_SIZE_SP the smallest.
 * Sizes found are cached per text length while the view keeps its size (enableSizeCache).
 */
public class AutoResizeTextView extends TextView {

    public static final float MIN_TEXT_SIZE_SP = 8;

    // no initializers: TextView's constructor calls the overridden methods before they would run
    private float maxTextSize;
    private float minTextSize;
    private boolean sizeCacheEnabled;
    private SparseArray<Float> sizeCache;
    private TextPaint testPaint;
    private boolean initialized;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Takes the size in effect once TextView's constructor has finished, such as one set from XML,
     * as the maximum, then sets initialized so the overrides start acting and fits the text once.
     */
    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        sizeCacheEnabled = true;
        sizeCache = new SparseArray<>();
        testPaint = new TextPaint(getPaint());
        initialized = true;
        adjustTextSize();
    }

    /**
     * Turns the cache of found sizes on or off (off: the size is searched on every change)
     */
    public void enableSizeCache(boolean enable) {
        sizeCacheEnabled = enable;
        sizeCache.clear();
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        float px = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        // Before init, sizeCache is still null, so the call goes straight to TextView; init later
        // reads that size back as the maximum.
        if (!initialized) {
            super.setTextSize(unit, size);
            return;
        }
        // After init the requested size becomes only the upper bound; adjustTextSize may show a
        // smaller one.
        maxTextSize = px;
        sizeCache.clear();
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (initialized) {
            sizeCache.clear();
            adjustTextSize();
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        if (initialized) {
            sizeCache.clear();
            adjustTextSize();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (initialized) {
            adjustTextSize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (initialized && (w != oldw || h != oldh)) {
            sizeCache.clear();
            adjustTextSize();
        }
    }

    private void adjustTextSize() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout, with zero width or height, the maximum is shown; onSizeChanged runs the
        // search once there is room.
        if (width <= 0 || height <= 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            return;
        }
        CharSequence text = getText();
        // Keyed by length alone, so two different texts of equal length share one cached size
        // until the cache is cleared; null text uses key 0.
        int key = text == null ? 0 : text.length();
        Float size = sizeCacheEnabled ? sizeCache.get(key) : null;
        if (size == null) {
            size = findFittingSize(text == null ? "" : text, width, height);
            if (sizeCacheEnabled) {
                sizeCache.put(key, size);
            }
        }
        // Calling super.setTextSize only on a change avoids asking for another layout when the
        // size is already right.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Largest size in [minTextSize, maxTextSize] (to half a pixel) at which the text fits
     */
    private float findFittingSize(CharSequence text, int width, int height) {
        // If the maximum is not above the minimum, the maximum is returned even when it does not
        // fit. Example: max 40px, min 16px; 40 fails, mid 28 fits (low 28), mid 34 fails (high
        // 34), and so on until the gap is at most 0.5. If nothing fits, low stays at the minimum.
        if (fits(text, maxTextSize, width, height) || maxTextSize <= minTextSize) {
            return maxTextSize;
        }
        float low = minTextSize;
        float high = maxTextSize;
        while (high - low > 0.5f) {
            float mid = (low + high) / 2;
            if (fits(text, mid, width, height)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        // Copies the view's paint each time, so typeface and spacing match, and changes only the
        // copy's size; the shown paint is untouched.
        testPaint.set(getPaint());
        testPaint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, testPaint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // A non-positive value counts as no line limit.
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        if (layout.getHeight() > height) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
            // a word wider than the view is broken inside: smaller
            int start = layout.getLineStart(i);
            // i > 0 keeps charAt(start - 1) in range, and start < text.length() skips an empty
            // last line; non-whitespace on both sides of the break means a word was split.
            if (i > 0 && start < text.length() && !Character.isWhitespace(text.charAt(start - 1))
                    && !Character.isWhitespace(text.charAt(start))) {
                return false;
            }
        }
        return true;
    }
}
