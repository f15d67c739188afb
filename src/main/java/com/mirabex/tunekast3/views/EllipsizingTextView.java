package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ends its text with an ellipsis when the text takes more lines than the view
 * allows (maxLines / lines), on any number of lines. getText() is the shown text, getFullText()
 * the text as set.
 */
public class EllipsizingTextView extends TextView {

    public static final String ELLIPSIS = "\u2026";

    // no initializers: TextView's constructor already sets the text through onTextChanged
    private CharSequence fullText;
    private boolean settingShownText;
    private boolean stale;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CharSequence getFullText() {
        return fullText != null ? fullText : getText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!settingShownText) {
            fullText = text == null ? "" : text.toString();
            stale = true;
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        stale = true;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        stale = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        stale = true;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        stale = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stale = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (stale) {
            fitText();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stale) {
            fitText();
        }
        super.onDraw(canvas);
    }

    /**
     * Lines the text may take, Integer.MAX_VALUE for no limit
     */
    protected int getAvailableLines(Layout fullLayout) {
        int maxLines = getMaxLines();
        return maxLines > 0 ? maxLines : Integer.MAX_VALUE;
    }

    /**
     * Shows the full text, or its longest beginning that with the ellipsis fits the available
     * lines at the view's width
     */
    protected void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        stale = false;
        CharSequence full = getFullText();
        Layout fullLayout = createLayout(full, width);
        int lines = Math.max(1, getAvailableLines(fullLayout));
        CharSequence shown = fullLayout.getLineCount() <= lines ? full : ellipsize(full, width, lines);
        if (!TextUtils.equals(shown, getText())) {
            settingShownText = true;
            setText(shown);
            settingShownText = false;
        }
    }

    /**
     * The longest beginning of text that with the ellipsis takes at most maxLines at width
     */
    protected CharSequence ellipsize(CharSequence text, int width, int maxLines) {
        Layout layout = createLayout(text, width);
        if (layout.getLineCount() <= maxLines) {
            return text;
        }
        String working = text.subSequence(0, layout.getLineEnd(maxLines - 1)).toString();
        while (working.length() > 0) {
            working = trimEnd(working);
            String candidate = working + ELLIPSIS;
            if (createLayout(candidate, width).getLineCount() <= maxLines) {
                return candidate;
            }
            working = working.substring(0, working.length() - 1);
        }
        return ELLIPSIS;
    }

    protected Layout createLayout(CharSequence text, int width) {
        TextPaint paint = getPaint();
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }

    private static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }
}
