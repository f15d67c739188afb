/*
 * Sizes a TextureView to the largest box that fits the parent's measure-spec sizes while keeping
 * the video's proportions. setVideoSize stores the video dimensions and requests a layout;
 * onMeasure then computes the fitted size and reports it to an optional listener.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoAspectRatioView extends TextureView {
    /**
     * Until both dimensions are positive, default TextureView measuring applies.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private OnMeasureCompletionListener onMeasureCompletionListener;

    public VideoAspectRatioView(Context context) {
        super(context);
    }

    public VideoAspectRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoAspectRatioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OnMeasureCompletionListener getOnMeasureCompletionListener() {
        return onMeasureCompletionListener;
    }

    public void setOnMeasureCompletionListener(OnMeasureCompletionListener onMeasureCompletionListener) {
        this.onMeasureCompletionListener = onMeasureCompletionListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int width;
            int height;
            // Each ratio is how many times the video exceeds the spec on that axis; dividing both
            // dimensions by the larger keeps proportion and fits both axes.
            float videoAspectRatio = (float) mVideoHeight / (float) MeasureSpec.getSize(heightMeasureSpec);
            float windowSpecsAspectRatio = (float) mVideoWidth / (float) MeasureSpec.getSize(widthMeasureSpec);
            if (videoAspectRatio > windowSpecsAspectRatio) {
                height = (int) Math.ceil((float) mVideoHeight / videoAspectRatio);
                width = (int) Math.ceil((float) mVideoWidth / videoAspectRatio);
            } else {
                // Example: video 1920x1080 in a 1000x1000 spec gives 1.08 and 1.92, so both divide
                // by 1.92, giving 1000x563 after rounding up.
                height = (int) Math.ceil((float) mVideoHeight / windowSpecsAspectRatio);
                width = (int) Math.ceil((float) mVideoWidth / windowSpecsAspectRatio);
            }
            setMeasuredDimension(width, height);
            if (onMeasureCompletionListener != null) {
                onMeasureCompletionListener.onMeasureCompleted(width, height);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setVideoSize(int width, int height) throws Exception {
        this.mVideoWidth = width;
        this.mVideoHeight = height;
        // requestLayout re-runs onMeasure with the new size; invalidate redraws.
        requestLayout();
        invalidate();
    }

    public interface OnMeasureCompletionListener {
        void onMeasureCompleted(int width, int height);
    }


}
