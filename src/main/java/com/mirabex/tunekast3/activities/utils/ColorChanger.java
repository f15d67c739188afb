/*
 * Static helpers that build tinted drawables, checked/unchecked selectors and rounded shapes. The
 * selector builders map the checked state to the "selected" resource and the not-checked state to
 * the "unselected" one, recolouring only GradientDrawable instances. buildRoundedDrawable rounds
 * only the corners whose flags are true.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class ColorChanger {

    /**
     * A negated value in a state array means "not checked".
     */
    private static final int stateChecked = android.R.attr.state_checked;

    /**
     * SRC_ATOP paints the accent colour over the drawable's opaque pixels and keeps its
     * transparent areas transparent.
     */
    public static Drawable buildColoredDrawable(Context context, int imageResource, int accentColor) {
        Drawable drawable = context.getResources().getDrawable(imageResource);
        drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static Drawable buildButtonSelectorDrawable(Context context, int buttonResurceSelected, int buttonResurceUnselected, int baseColor) {
        StateListDrawable selectorDrawable = new StateListDrawable();

        Drawable oddSelectedButtonDrawable = context.getResources().getDrawable(buttonResurceSelected);
        Drawable oddUnselectedButtonDrawable = context.getResources().getDrawable(buttonResurceUnselected);

        // Only a GradientDrawable gets its fill changed; other drawable types keep their own
        // colours.
        if (oddSelectedButtonDrawable instanceof GradientDrawable) {
            oddSelectedButtonDrawable = ((GradientDrawable) oddSelectedButtonDrawable);
            ((GradientDrawable) oddSelectedButtonDrawable).setColor(baseColor);
        }
        // The checked entry is added first; StateListDrawable uses the first entry whose states
        // match.
        selectorDrawable.addState(new int[] { stateChecked }, oddSelectedButtonDrawable);
        selectorDrawable.addState(new int[] { -stateChecked }, oddUnselectedButtonDrawable);
        return selectorDrawable;
    }

    public static Drawable buildStrokedButtonSelectorDrawable(Context context, int buttonResurceSelected, int buttonResurceUnselected, int baseColor) {
        StateListDrawable selectorDrawable = new StateListDrawable();

        Drawable oddSelectedButtonDrawable = context.getResources().getDrawable(buttonResurceSelected);
        Drawable oddUnselectedButtonDrawable = context.getResources().getDrawable(buttonResurceUnselected);

        if (oddSelectedButtonDrawable instanceof GradientDrawable) {
            oddSelectedButtonDrawable = ((GradientDrawable) oddSelectedButtonDrawable);
            ((GradientDrawable) oddSelectedButtonDrawable).setColor(baseColor);
        }
        // The unselected shape gets a 1-pixel outline in baseColor, while the selected shape is
        // filled with it.
        if (oddUnselectedButtonDrawable instanceof GradientDrawable) {
            oddUnselectedButtonDrawable = ((GradientDrawable) oddUnselectedButtonDrawable);
            ((GradientDrawable) oddUnselectedButtonDrawable).setStroke(1, baseColor);
        }

        selectorDrawable.addState(new int[] { stateChecked }, oddSelectedButtonDrawable);
        selectorDrawable.addState(new int[] { -stateChecked }, oddUnselectedButtonDrawable);
        return selectorDrawable;
    }

    /**
     * The first colour is a resource id resolved here, while uncheckedColor is used as a colour
     * value directly.
     */
    public static ColorStateList buildTextColorSelector(Context context, int camCheckedColor, int uncheckedColor) {
        int baseColor = context.getResources().getColor(camCheckedColor);
        int[][] states = new int[][] { new int[] { stateChecked }, new int[] { -stateChecked }, };
        int[] colors = new int[] { baseColor, uncheckedColor };
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }


    public static Drawable buildRoundedDrawable(Context context, float radius, int color,
                                                boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        ShapeDrawable d = new ShapeDrawable();

        float radiusArray[];

        // Eight values form x/y radius pairs clockwise from the top-left corner: top-left,
        // top-right, bottom-right, bottom-left. Example: topLeft and bottomRight with a radius of
        // 8 give {8,8,0,0,8,8,0,0}.
        radiusArray = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

        if (topLeft) {
            radiusArray[0] = radiusArray[1] = radius;
        }
        if (topRight) {
            radiusArray[2] = radiusArray[3] = radius;
        }
        if (bottomRight) {
            radiusArray[4] = radiusArray[5] = radius;
        }
        if (bottomLeft) {
            radiusArray[6] = radiusArray[7] = radius;
        }

        d.setShape(new RoundRectShape(radiusArray, new RectF(), radiusArray));
        // The colour is set on the shape's paint, which fills the rounded rectangle.
        d.getPaint().setColor(color);
        return d;
    }
}
