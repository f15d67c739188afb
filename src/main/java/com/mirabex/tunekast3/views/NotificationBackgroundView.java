/*
 * A plain view whose only behaviour is a solid-colour background, white unless useBackgroundColor
 * is called with another colour.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class NotificationBackgroundView extends View {
    public static final int DEFAULT_COLOR = Color.WHITE;

    public NotificationBackgroundView(Context context) {
        super(context);
        useBackgroundColor(DEFAULT_COLOR);
    }

    public NotificationBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        useBackgroundColor(DEFAULT_COLOR);
    }

    public NotificationBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        useBackgroundColor(DEFAULT_COLOR);
    }

    public void useBackgroundColor(int color) {
        ColorDrawable bg = new ColorDrawable(color);
        // setBackground exists from API 16 (Jelly Bean) on. Older devices use the older
        // setBackgroundDrawable, which sets the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        } else {
            setBackgroundDrawable(bg);
        }
    }
}
