/*
 * Draws an image clipped to a rounded rectangle, where each corner can be rounded or left square.
 * setRadius and setCornersEnabled fill the per-corner radii and rebuild the clip path.
 * onSizeChanged rebuilds the path for the view's bounds, and onDraw clips the canvas before the
 * image is drawn. The setters and path rebuilds lock on the instance.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.axhive.logging.LogFactory;

@SuppressWarnings("UnusedDeclaration")
public class RoundedImageView extends AppCompatImageView
{
    // once clipping has failed, it is skipped for all instances
    private static boolean failedToCallDrawAtLeastOneTime;

    private float radius = 0;
    /**
     * Index order is top-left, top-right, bottom-right, bottom-left, the same order as the
     * setCornersEnabled arguments.
     */
    private boolean cornersEnabled[] = { true, true, true, true } ;
    /**
     * Holds an x and y radius per corner, so corner i uses slots 2i and 2i+1.
     */
    private float[] corners = new float[]{0,0,0,0,0,0,0,0};
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    private void init()
    {
        // All constructors begin with a radius of 40 on every corner.
        setRadius(40);
    }

    public void setRadius(float radius)
    {
        synchronized (this) {
            this.radius = radius;
            updateCorners();
        }
    }

    private void updateCorners()
    {
        for(int i=0; i<cornersEnabled.length; ++i ) {
            // For example, setCornersEnabled(false, true, true, false) at radius 40 yields
            // {0,0,40,40,40,40,0,0}.
            if ( cornersEnabled[i] )
                corners[i*2] = corners[i*2+1] = radius;
            else
                corners[i*2] = corners[i*2+1] = 0;
        }
        clipPath.reset();
        // Until onSizeChanged gives clipRect real bounds, this builds a path over an empty
        // rectangle.
        clipPath.addRoundRect(clipRect, corners, Path.Direction.CW);
        invalidate();
    }

    public void setCornersEnabled(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft)
    {
        synchronized (this) {
            cornersEnabled[0] = topLeft;
            cornersEnabled[1] = topRight;
            cornersEnabled[2] = bottomRight;
            cornersEnabled[3] = bottomLeft;
            updateCorners();
        }
    }

    public boolean isCornerEnabled(int cornerIdx)
    {
        synchronized (this) {
            if ( cornerIdx < 0 || cornerIdx >= cornersEnabled.length)
                throw new IllegalArgumentException("Corner index should be in [0..3] range!");
            // Valid indices are 0 to 3, in the same order as the setCornersEnabled parameters.
            return cornersEnabled[cornerIdx];
        }
    }

    public float getRadius()
    {
        return radius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        clipPath.reset();
        // Uses local coordinates, so the clip covers the whole view.
        clipRect.set(0, 0, getWidth(), getHeight());
        synchronized (this) {
            clipPath.addRoundRect(clipRect, corners, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (!failedToCallDrawAtLeastOneTime) {
            try {
                // Clipping before super.onDraw keeps image pixels outside the rounded corners from
                // being drawn.
                c.clipPath( clipPath );
            } catch (Throwable err) {
                // Static, so one failure turns clipping off for every instance of this class.
                failedToCallDrawAtLeastOneTime = true;
                LogFactory.get().e(RoundedImageView.class, "Fail to draw", err);
            }
        }
        // The image is drawn whether or not the clip succeeded.
        super.onDraw(c);
    }
}
