/*
 * Custom view that draws count icons in one row: progressDrawable at every position except index
 * current, which uses currDrawable. Each icon is preceded by drawXPadding, and the row is placed
 * inside the view according to drawGravity. Only setCurrent requests a redraw; the other setters
 * take effect at the next draw.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FramedProgressBar extends View {
  private Drawable progressDrawable;
  private Drawable currDrawable;

  /**
   * Number of icons; nothing is drawn while it is 0 or while progressDrawable is null.
   */
  private int count;
  /**
   * Zero-based index of the highlighted icon.
   */
  private int current;

  private int drawGravity;
  private int drawXPadding;

  public FramedProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public FramedProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FramedProgressBar(Context context) {
    super(context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // If currDrawable is unset, it is set to progressDrawable here and kept, so getCurrDrawable
    // returns it afterwards.
    if (progressDrawable != null && count != 0) {
      if (currDrawable == null) {
        currDrawable = progressDrawable;
      }
      canvas.save();
      int delta = 0;
      int width = progressDrawable.getIntrinsicWidth();
      int height = progressDrawable.getIntrinsicHeight();

      int currWidth = currDrawable.getIntrinsicWidth();
      int currHeight = currDrawable.getIntrinsicHeight();

      if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
        // Row width is count-1 normal icons with their padding, plus the current icon and two
        // paddings; e.g. count 3, width 10, currWidth 20 and padding 5 give 2*15+10+20 = 60, so
        // right gravity in a 100-px view sets delta to 40. Any other horizontal gravity keeps
        // delta at 0.
        delta = getWidth() - ((count - 1) * (drawXPadding + width) + (2 * drawXPadding) + currWidth);
      } else if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
        delta = (getWidth() - ((count - 1) * (drawXPadding + width) + (2 * drawXPadding) + currWidth)) / 2;
      }
      int y = 0;

      // The vertical offset uses the taller of the two drawables; top or any other vertical
      // gravity keeps y at 0.
      if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
        int maxHeight = Math.max(currHeight, height);
        y = getHeight() - maxHeight;
      } else if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
        int maxHeight = Math.max(currHeight, height);
        y = (getHeight() - maxHeight) / 2;
      }

      for (int i = 0; i < count; ++i) {
        if (i == current) {
          int x = delta + drawXPadding + (i * (width + drawXPadding));
          currDrawable.setBounds(x, y, x + currWidth, y + currHeight);
          currDrawable.draw(canvas);
        } else {
          int x;
          // Icons after current are shifted by currWidth instead of width; e.g. with width 10,
          // currWidth 20, padding 5, current 1 and delta 0, icon 0 sits at x 5, the current icon
          // spans 20 to 40, and icon 2 starts at 5+15+25 = 45.
          if (i < current) {
            x = drawXPadding + delta + (i * (width + drawXPadding));
          } else {
            x = drawXPadding + delta + ((i == 0 ? 0 : (i - 1)) * (width + drawXPadding)) + (drawXPadding + currWidth);
          }
          progressDrawable.setBounds(x, y, x + width, y + height);
          progressDrawable.draw(canvas);
        }
      }
      canvas.restore();
    }
  }

  public Drawable getProgressDrawable() {
    return progressDrawable;
  }

  public void setProgressDrawable(Drawable progressDrawable) {
    this.progressDrawable = progressDrawable;
  }

  public Drawable getCurrDrawable() {
    return currDrawable;
  }

  public void setCurrDrawable(Drawable currDrawable) {
    this.currDrawable = currDrawable;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getCurrent() {
    return current;
  }

  public void setCurrent(int current) {
    this.current = current;
    invalidate();
  }

  public int getDrawGravity() {
    return drawGravity;
  }

  public void setDrawGravity(int drawGravity) {
    this.drawGravity = drawGravity;
  }

  public int getDrawXPadding() {
    return drawXPadding;
  }

  public void setDrawXPadding(int drawXPadding) {
    this.drawXPadding = drawXPadding;
  }
}
