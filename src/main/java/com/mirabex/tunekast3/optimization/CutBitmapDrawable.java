/*
 * Measures and draws only the smallest rectangle of a bitmap that holds pixels different from the
 * ignored color. The constructor scans the source once to find the top row, bottom row, left
 * column and right column of that rectangle. The intrinsic size and the draw method then only read
 * those bounds. A bitmap made entirely of the ignored color is flagged empty, reports a 0x0 size
 * and draws nothing.
 */
package com.mirabex.tunekast3.optimization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class CutBitmapDrawable extends BitmapDrawable {
    private Bitmap source;
    /**
     * The four bounds are inclusive source pixel coordinates. Draw turns them into an exclusive
     * rectangle by adding one to the right and bottom edges.
     */
    private int topRow;
    private int bottomRow;
    private int leftColumn;
    private int rightColumn;
    private int heightWithColor = 0;
    private int widthWithColor = 0;
    private int offset = 2;
    private int ignoredColor;
    private String name;
    private boolean emptyBitmap;

    /**
     * Every pixel test goes through getPixel, so the cost grows with the pixel count. Each of the
     * four scans stops at its first hit by pushing both loop counters past their limits.
     */
    public CutBitmapDrawable(Bitmap source, int ignoredColor, String name, int offset) {
        this.name = name;
        this.offset = offset;
        this.ignoredColor = ignoredColor;
        this.source = source;
        int width = source.getWidth();
        int height = source.getHeight();

        boolean first = true;

        // The top scan moves row by row from the top. first stays true only if no pixel in the
        // whole bitmap differs from ignoredColor.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (this.source.getPixel(j, i) != ignoredColor) {
                    topRow = i;
                    i = height;
                    j = width;
                    first = false;
                }
            }
        }

        if (!first) {
            emptyBitmap = false;

            // The later scans only search rows already known to hold color. Bottom runs from the
            // last row up to topRow, and left and right only look at rows topRow to bottomRow, so
            // each scan is sure to hit.
            for (int i = height - 1; i >= topRow; i--) {
                for (int j = 0; j < width; j++) {
                    if (this.source.getPixel(j, i) != ignoredColor) {
                        bottomRow = i;
                        i = topRow;
                        j = width;

                    }
                }
            }

            for (int i = 0; i < width; i++) {
                for (int j = topRow; j <= bottomRow; j++) {
                    if (this.source.getPixel(i, j) != ignoredColor) {
                        leftColumn = i;
                        j = bottomRow + 1;
                        i = width;
                    }
                }
            }

            for (int i = width - 1; i >= leftColumn; i--) {
                for (int j = topRow; j <= bottomRow; j++) {
                    if (this.source.getPixel(i, j) != ignoredColor) {
                        rightColumn = i;
                        j = bottomRow + 1;
                        i = leftColumn;
                    }
                }
            }

            rightColumn = rightColumn + 0;
            if (rightColumn > width) {
                rightColumn = width;
            }

            leftColumn = leftColumn - 0;
            if (leftColumn < 0) {
                leftColumn = 0;
            }

            topRow = topRow - 0;
            if (topRow < 0) {
                topRow = 0;
            }

            bottomRow = bottomRow + 0;
            if (bottomRow > height) {
                bottomRow = height;
            }


            // One is added because the bounds are inclusive. Colored pixels in columns 3 to 6 and
            // rows 2 to 4 give a size of 4 by 3.
            widthWithColor = (rightColumn + 1 - leftColumn);
            heightWithColor = (bottomRow + 1 - topRow);
        } else {
            emptyBitmap = true;
            widthWithColor = 0;
            heightWithColor = 0;
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public int getIntrinsicHeight() {
        return heightWithColor;
    }

    @Override
    public int getIntrinsicWidth() {
        return widthWithColor;
    }

    @Override
    public void draw(Canvas canvas) {
        // Copies the found rectangle to the canvas origin at its own size. getBounds is not read,
        // so placement and scaling come only from the canvas transform.
        if (!emptyBitmap) {
            canvas.drawBitmap(source, new Rect(leftColumn, topRow, rightColumn + 1, bottomRow + 1),
                    new Rect(0, 0, widthWithColor, heightWithColor),
                    getPaint());
        }
    }
}
