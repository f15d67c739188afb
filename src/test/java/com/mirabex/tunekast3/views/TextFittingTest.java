/*
 * Lays out the app's custom text and scroll views under Robolectric with native graphics, so text
 * is really measured, and checks how they fit. EllipsizingTextView and AutoEllipsizedTextView cut
 * text with the ellipsis to a line count or to the given height. AutoResizeTextView lowers its
 * text size for long text but not below its minimum. CenterLockHorizontalScrollView maps items to
 * centred scroll positions and back. The layout helper forces an exact width and height on a view,
 * as a parent would.
 */
package com.mirabex.tunekast3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The custom views' fitting rules: ellipsizing to lines or height, shrinking text, centring items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFittingTest {
    /**
     * Must run past two lines at 300 px wide and past three at 200 px, or the ellipsis assertions
     * below fail.
     */
    private static final String LONG = "The morning show brings the news, the weather and the traffic every "
            + "half hour, with interviews and the best music of the station until noon.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets layout params, measures with EXACTLY specs and lays out at the origin, so the view gets
     * exactly width by height.
     */
    private static void layout(View view, int width, int height) {
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void ellipsizingCutsLongTextToMaxLinesAndLeavesShortText() {
        EllipsizingTextView view = new EllipsizingTextView(context);
        view.setMaxLines(2);
        view.setText(LONG);
        layout(view, 300, 400);
        String shown = view.getText().toString();
        // The shown text is the failure message, so a failure prints what was displayed.
        assertTrue(shown, shown.endsWith(EllipsizingTextView.ELLIPSIS) && shown.length() < LONG.length());
        assertTrue(view.getLineCount() <= 2);
        // getFullText keeps the text as it was set, not the cut version shown.
        assertEquals(LONG, view.getFullText().toString());

        view.setText("News");
        layout(view, 301, 400);
        assertEquals("News", view.getText().toString());
    }

    @Test
    public void autoEllipsizedShowsTheLinesItsHeightHolds() {
        // Passing the mode constant as the whole spec works because UNSPECIFIED is 0, the same
        // value as an unspecified spec of size 0.
        TextView threeLines = new TextView(context); // the height a plain text view of three lines takes
        threeLines.setLines(3);
        threeLines.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        AutoEllipsizedTextView view = new AutoEllipsizedTextView(context);
        view.setTextWithEllipsizing(LONG);
        // Three lines of a plain text view with the same default text settings fill this height,
        // so exactly three lines must fit and the rest be cut.
        layout(view, 200, threeLines.getMeasuredHeight());
        assertTrue(view.getText().toString().endsWith(EllipsizingTextView.ELLIPSIS));
        assertEquals(3, view.getLineCount());
    }

    @Test
    public void autoResizeShrinksLongTextNoLowerThanMinimumAndKeepsFittingSize() {
        AutoResizeTextView view = new AutoResizeTextView(context);
        float max = 60;
        // MIN_TEXT_SIZE_SP is converted to pixels with the display metrics, because getTextSize
        // reports pixels.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, AutoResizeTextView.MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
        // Set in pixels so it compares directly with getTextSize; this is the upper bound the view
        // shrinks from.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
        view.setText(LONG);
        layout(view, 300, 200);
        assertTrue(view.getTextSize() < max);
        assertTrue(view.getTextSize() >= min);

        // No layout follows, so the size must already be back at max when setText returns; the
        // 0.01 tolerance allows for float rounding.
        view.setText("News");
        assertEquals(max, view.getTextSize(), 0.01f);
    }

    @Test
    public void centerLockScrollCentresItemsWithinRangeAndReportsTheCurrent() {
        CenterLockHorizontalScrollView scroll = new CenterLockHorizontalScrollView(context);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < 5; i++) {
            row.addView(new View(context), new LinearLayout.LayoutParams(100, 50));
        }
        scroll.addView(row);
        // Item width and count are given directly and must match the row: 5 children of 100 px
        // each.
        scroll.setItemWidth(100);
        scroll.setItemCount(5);
        final List<int[]> changes = new ArrayList<>();
        scroll.setOnCurrentItemChange(new CenterLockHorizontalScrollView.OnCurrentItemChange() {
            @Override
            public void onChange(int index, int size) {
                changes.add(new int[]{index, size});
            }
        });
        layout(scroll, 250, 50); // content 500 wide: scroll range 0..250

        assertEquals(0, scroll.getScrollXForItem(0)); // centre 50 - 125 clamped to 0
        assertEquals(125, scroll.getScrollXForItem(2)); // centre 250 - 125
        assertEquals(250, scroll.getScrollXForItem(4)); // centre 450 - 125 clamped to 250
        // Item 2 sits at 125 and item 3 at 225, and 140 must give item 2.
        assertEquals(2, scroll.getItemIndexForScrollX(140));
        // Item 3 sits at 225 and item 4 at the clamped 250; 249 must give 4, even though the
        // viewport centre, 249 + 125 = 374, lies within item 3.
        assertEquals(4, scroll.getItemIndexForScrollX(249));

        // Item 3's centre 350 minus half the 250 viewport is 225, inside the range, so no clamp
        // applies.
        scroll.scrollToItem(3, false);
        assertEquals(225, scroll.getScrollX());
        assertEquals(3, scroll.getCurrentItem());
        // A single callback arrives, carrying index 3 and the item count 5.
        assertEquals(1, changes.size());
        assertEquals(3, changes.get(0)[0]);
        assertEquals(5, changes.get(0)[1]);
        scroll.scrollToItem(3, false); // same item: no new callback
        assertEquals(1, changes.size());
    }
}
