package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Level meter of the recorded sound: one vertical line per amplitude received, the newest at the
 * right, older ones moving left; as many as fit the width are kept. The recorder thread adds
 * amplitudes, the UI redraws with invalidate().
 */
public class AudioRecorderVisualizerView extends View {

    /** Width of one line and the gap after it, dp */
    public static final float LINE_WIDTH_DP = 1.5f;
    public static final float LINE_GAP_DP = 1f;

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineStep;

    public AudioRecorderVisualizerView(Context context) {
        this(context, null);
    }

    public AudioRecorderVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecorderVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(getResources().getColor(R.color.color_recorder_visualizer));
        linePaint.setStrokeWidth(LINE_WIDTH_DP * density);
        lineStep = (LINE_WIDTH_DP + LINE_GAP_DP) * density;
    }

    /**
     * Adds one sample (16-bit PCM value) as a line of height |amplitude| / 32768 of the view
     */
    public void updateVisualizer(int amplitude) {
        float level = Math.min(1f, Math.abs(amplitude) / 32768f);
        synchronized (amplitudes) {
            amplitudes.add(level);
            int max = getMaxLines();
            while (amplitudes.size() > max) {
                amplitudes.remove(0);
            }
        }
    }

    public void clearAmplitudes() {
        synchronized (amplitudes) {
            amplitudes.clear();
        }
    }

    private int getMaxLines() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // before layout keep a screen's width worth
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return Math.max(1, (int) (width / lineStep));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float middle = getPaddingTop() + height / 2;
        float x = getWidth() - getPaddingRight() - lineStep / 2;
        synchronized (amplitudes) {
            for (int i = amplitudes.size() - 1; i >= 0 && x >= getPaddingLeft(); i--) {
                float half = Math.max(1f, amplitudes.get(i) * height / 2);
                canvas.drawLine(x, middle - half, x, middle + half, linePaint);
                x -= lineStep;
            }
        }
    }
}
