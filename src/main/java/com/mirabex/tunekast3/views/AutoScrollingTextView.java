package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One line of text drawn by the view itself. Text wider than the view scrolls to the left in a
 * loop (a pause at the start, then a copy of the text follows the first after a gap) while
 * scrolling is started; text that fits stays still, centred when setCenteredText(true).
 */
public class AutoScrollingTextView extends View {

    /** Scroll speed, dp per second */
    public static final float SCROLL_SPEED_DP = 30;
    /** Pause at the start of each loop, ms */
    public static final long START_PAUSE = 2000;
    /** Frame interval while scrolling, ms */
    public static final long FRAME_DELAY = 30;
    /** Gap between the text and its following copy, dp */
    public static final float GAP_DP = 40;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private boolean centeredText;
    private boolean scrolling;
    private float offset;
    private long loopStart;
    private final float density;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (scrolling) {
                step(SystemClock.uptimeMillis());
                invalidate();
                // text that fits is only checked now and then (it may change)
                postDelayed(this, needsScrolling() ? FRAME_DELAY : START_PAUSE);
            }
        }
    };

    public AutoScrollingTextView(Context context) {
        this(context, null);
    }

    public AutoScrollingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.BLACK);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        offset = 0;
        loopStart = SystemClock.uptimeMillis();
        requestLayout();
        invalidate();
    }

    public String getText() {
        return text;
    }

    /**
     * Text size in pixels
     */
    public void setTextSize(float size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface, int style) {
        Typeface tf = typeface == null ? Typeface.defaultFromStyle(style) : Typeface.create(typeface, style);
        paint.setTypeface(tf);
        int missing = style & ~tf.getStyle();
        paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
        paint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0);
        requestLayout();
        invalidate();
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setTextBold(boolean bold) {
        setTypeface(paint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setLetterSpacing(float letterSpacing) {
        if (Build.VERSION.SDK_INT >= 21) {
            paint.setLetterSpacing(letterSpacing);
            invalidate();
        }
    }

    public void setCenteredText(boolean centered) {
        centeredText = centered;
        invalidate();
    }

    public void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            offset = 0;
            loopStart = SystemClock.uptimeMillis();
            removeCallbacks(frame);
            post(frame);
        }
    }

    public void stopScrolling() {
        scrolling = false;
        removeCallbacks(frame);
        offset = 0;
        invalidate();
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * true when the text is wider than the room for it, so it scrolls
     */
    public boolean needsScrolling() {
        return paint.measureText(text) > getAvailableWidth();
    }

    private int getAvailableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Scroll position at time now: 0 during the start pause, then growing at SCROLL_SPEED_DP
     * until text and gap have passed, when a new loop starts
     */
    void step(long now) {
        if (!needsScrolling()) {
            offset = 0;
            loopStart = now;
            return;
        }
        float loopLength = paint.measureText(text) + GAP_DP * density;
        long moving = now - loopStart - START_PAUSE;
        float position = moving <= 0 ? 0 : moving * SCROLL_SPEED_DP * density / 1000f;
        if (position >= loopLength) {
            offset = 0;
            loopStart = now;
        } else {
            offset = position;
        }
    }

    float getScrollOffset() {
        return offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int desiredWidth = (int) Math.ceil(paint.measureText(text)) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = fm.descent - fm.ascent + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrolling) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int available = getAvailableWidth();
        float textWidth = paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float baseline = getPaddingTop() + (contentHeight - (fm.descent - fm.ascent)) / 2 - fm.ascent;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
        if (textWidth <= available) {
            float x = centeredText ? getPaddingLeft() + (available - textWidth) / 2 : getPaddingLeft();
            canvas.drawText(text, x, baseline, paint);
        } else {
            float x = getPaddingLeft() - offset;
            canvas.drawText(text, x, baseline, paint);
            if (offset > 0) {
                canvas.drawText(text, x + textWidth + GAP_DP * density, baseline, paint);
            }
        }
        canvas.restore();
    }
}
