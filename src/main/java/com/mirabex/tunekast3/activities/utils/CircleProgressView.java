/*
 * Draws a circular progress ring: a full base circle and, inset one stroke width inside it, an arc
 * that starts at the top and sweeps clockwise in proportion to progress divided by maxValue. Both
 * paints stroke with the width taken from player_download_circle_size and start with the same
 * colour, which the colour setters can change. The rectangles are created in the constructor,
 * before the view has a size, and are resized in onLayout.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

public class CircleProgressView extends View {


    private float progress;
    private float maxValue;

    private float angle;

    private RectF baseCircle;
    private RectF progressCircle;
    private Paint progressCirclePaint;
    private Paint baseCirclePaint;

    private float strokeWidth;

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createCircle();


    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCircle();
    }

    public CircleProgressView(Context context) {
        super(context);
        createCircle();
    }


    public void setProgressColor(int color) {
        progressCirclePaint.setColor(color);
    }

    public void setBaseColor(int color) {
        baseCirclePaint.setColor(color);
    }

    private void createCircle() {
        maxValue = 100;
        progress = 0;
        angle = 0;
        strokeWidth = getResources().getDimension(R.dimen.player_download_circle_size);

        // The base rectangle is inset 2 × strokeWidth from each edge and the progress rectangle 3
        // × strokeWidth. Example: with a stroke of 4 in a 100×100 view, the base spans 8..92 and
        // the progress arc spans 12..88.
        baseCircle = new RectF(2 * strokeWidth, 2 * strokeWidth, this.getWidth() - 2 * strokeWidth, this.getHeight() - 2 * strokeWidth);
        progressCircle = new RectF(2 * strokeWidth + strokeWidth, 2 * strokeWidth + strokeWidth, this.getWidth() - 2 * strokeWidth - strokeWidth, this.getHeight() - 2 * strokeWidth - strokeWidth);

        progressCirclePaint = new Paint();
        progressCirclePaint.setStyle(Paint.Style.STROKE);
        progressCirclePaint.setStrokeWidth(strokeWidth);
        progressCirclePaint.setColor(getContext().getResources().getColor(R.color.podcast_download_progress_color));

        baseCirclePaint = new Paint();
        baseCirclePaint.setStyle(Paint.Style.STROKE);
        baseCirclePaint.setStrokeWidth(strokeWidth);
        baseCirclePaint.setColor(getContext().getResources().getColor(R.color.podcast_download_progress_color));

    }


    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(baseCircle, 0, 360, false, baseCirclePaint);
        // Android measures angles clockwise from 3 o'clock, so a start of 270 is the top and a
        // positive sweep runs clockwise.
        canvas.drawArc(progressCircle, 270, angle, false, progressCirclePaint);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // right − left and bottom − top give the view's own width and height, because drawing uses
        // local coordinates.
        baseCircle.set(2 * strokeWidth, 2 * strokeWidth, right - left - 2 * strokeWidth, bottom - top - 2 * strokeWidth);
        progressCircle.set(2 * strokeWidth + strokeWidth, 2 * strokeWidth + strokeWidth, right - left - 2 * strokeWidth - strokeWidth, bottom - top - 2 * strokeWidth - strokeWidth);

        postInvalidate();
    }

    /**
     * The stored progress is capped at maxValue, and the sweep angle is recomputed as progress ×
     * 360 / maxValue. Example: with a max of 100 and progress of 25, the sweep is 90°.
     * postInvalidate lets callers use this from any thread.
     */
    public void setProgress(float progress) {
        if (progress > this.maxValue) {
            this.progress = this.maxValue;
        } else {
            this.progress = progress;
        }
        this.angle = (progress * 360.0f) / this.maxValue;

        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Changing the maximum does not recompute the angle; the change takes effect on the next
     * setProgress.
     */
    public void setMaxValue(int maxs) {
        this.maxValue = maxs;
    }

    public float getMaxValue() {
        return this.maxValue;
    }
}
