/*
 * A single flip-clock digit built from four stacked image halves: a back and a front view for the
 * top half and for the bottom half. Setting a new value loads the old and new digit images for
 * both halves by resource name, then either swaps them at once or runs two rotations in a row. The
 * first rotation folds one front half away. The second rotation, started from the first one's end
 * callback, folds the other front half into place. The direction, the new images and the running
 * animations are kept in fields because those callbacks read them after flip has returned.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;

public class FlipDigit extends RelativeLayout {

    public enum FlipDirection {FLIP_AUTO, FLIP_PREVIOUS, FLIP_NEXT}

    /**
     * Durations in milliseconds: 200 ms for the half that folds away and 300 ms for the half that
     * folds in, so a whole flip takes about 500 ms.
     */
    private static final int FIRST_ANIM_LENGTH = 200;
    private static final int SECOND_ANIM_LENGTH = 300;
    /**
     * One Camera serves every instance, so rotateX locks on it while it builds a matrix.
     */
    private static final Camera camera = new Camera();

    /**
     * Highest digit shown, from 0 to 9; the value wraps to 0 after it and back to it from 0.
     */
    private int max_digit = 9;
    private int curNumber = 0;

    private Animation animat1 = null;
    private Animation animat2 = null;

    private ImageView up_back = null;
    private ImageView up = null;
    private ImageView down_back = null;
    private ImageView down = null;

    /**
     * New top and bottom images of the flip in progress; the second animation's end callback puts
     * one of them on a back view.
     */
    private Drawable imageUpNew = null;
    private Drawable imageDownNew = null;

    /**
     * Direction of the flip in progress. The listeners read it after flip returns, so starting
     * another flip changes what they do.
     */
    private boolean backward = false;

    public FlipDigit(Context context) {
        super(context);
        init(null, 0);
    }

    public FlipDigit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FlipDigit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflation must come first so the four halves exist before attributes such as padding are
        // applied to them.
        inflate(getContext(), R.layout.flip_digit_layout, this);
        up_back = findViewById(R.id.flip_up_back);
        up = findViewById(R.id.flip_up);
        down_back = findViewById(R.id.flip_down_back);
        down = findViewById(R.id.flip_down);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.FlipDigit, defStyle, 0
            );

            // index 0: digit padding, index 1: maximum digit
            int padding = (int) a.getDimension(0, 0);
            // A padding of zero or less leaves the layout's own padding in place.
            if (padding > 0) {
                setDigitPadding(padding);
            }

            // The maximum from XML is clamped by setMaxDigit, so a value such as 12 becomes 9.
            setMaxDigit(a.getInteger(1, 9));

            a.recycle();
        }
    }

    public void setDigitPadding(int padding) {
        // Top halves get no bottom padding and bottom halves no top padding, so the two halves
        // meet at the seam with no gap.
        up_back.setPadding(padding, padding, padding, 0);
        up.setPadding(padding, padding, padding, 0);
        down_back.setPadding(padding, 0, padding, padding);
        down.setPadding(padding, 0, padding, padding);
    }

    public int getMaxDigit() {
        return max_digit;
    }

    public void setMaxDigit(int max_digit) {
        // Clamps into 0..9, the range of digit drawables this view loads by name; for example -2
        // becomes 0.
        if (max_digit < 0)
            max_digit = 0;

        if (max_digit > 9)
            max_digit = 9;

        this.max_digit = max_digit;
    }

    public int getCurrentDigit() {
        return curNumber;
    }

    public void setCurrentDigit(int number, boolean immediate, FlipDirection direct) {
        // The value is clamped into 0..max_digit before comparing, so with max_digit 5 a request
        // for 8 shows 5. An equal value starts no flip.
        if (number < 0) {
            number = 0;
        }
        if (number > max_digit) {
            number = max_digit;
        }

        if (number != curNumber) {
            int lastNumber = curNumber;
            curNumber = number;

            flip(lastNumber, curNumber, immediate, direct);
        }
    }

    public void setCurrentDigit(int number, boolean immediate) {
        setCurrentDigit(number, immediate, FlipDirection.FLIP_AUTO);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void flip(int fromDi, int toDi, boolean immediate, FlipDirection direct) {
        // An explicit direction wins. With FLIP_AUTO, the wrap cases count as one step: with max
        // 9, going 9 to 0 flips forward, 0 to 9 flips backward, and otherwise a larger old value,
        // as in 7 to 3, flips backward.
        if (direct == FlipDirection.FLIP_PREVIOUS) {
            backward = true;
        } else if (direct == FlipDirection.FLIP_NEXT) {
            backward = false;
        } else {
            if (fromDi == max_digit && toDi == 0) {
                backward = false;
            } else if (fromDi == 0 && toDi == max_digit) {
                backward = true;
            } else {
                if (fromDi > toDi) {
                    backward = true;
                } else {
                    backward = false;
                }
            }
        }

        // Clears any animation still attached to the two front halves from an earlier flip before
        // their images are replaced.
        if (backward) {
            if (up.getAnimation() != null) {
                up.getAnimation().cancel();
            }
            if (down.getAnimation() != null) {
                down.getAnimation().reset();
            }

        } else {
            if (up.getAnimation() != null) {
                up.getAnimation().reset();
            }
            if (down.getAnimation() != null) {
                down.getAnimation().cancel();
            }

        }

        // Resource ids are looked up by name, for example d_up_3 and d_down_3 for digit 3. A name
        // that does not exist yields id 0, and getDrawable then throws.
        int resU1 = getResources().getIdentifier("d_up_" + fromDi, "drawable", getContext().getPackageName());
        int resU2 = getResources().getIdentifier("d_up_" + toDi, "drawable", getContext().getPackageName());
        int resD1 = getResources().getIdentifier("d_down_" + fromDi, "drawable", getContext().getPackageName());
        int resD2 = getResources().getIdentifier("d_down_" + toDi, "drawable", getContext().getPackageName());
        Drawable imageUpOld = getResources().getDrawable(resU1);
        imageUpNew = getResources().getDrawable(resU2);
        Drawable imageDownOld = getResources().getDrawable(resD1);
        imageDownNew = getResources().getDrawable(resD2);

        // Backward flips fold the bottom half up, so the bottom shows the new image behind and the
        // old image in front, while the top shows the old image behind. Forward flips mirror this:
        // the top shows the new image behind and the old image in front.
        if (backward) {
            up_back.setImageDrawable(imageUpOld);
            up.setImageDrawable(imageUpNew);

            down_back.setImageDrawable(imageDownNew);
            down.setImageDrawable(imageDownOld);
        } else {
            up_back.setImageDrawable(imageUpNew);
            up.setImageDrawable(imageUpOld);

            down_back.setImageDrawable(imageDownOld);
            down.setImageDrawable(imageDownNew);
        }
        // Both front halves stay invisible. They are only drawn while an animation is attached to
        // them.
        up.setVisibility(View.INVISIBLE);
        down.setVisibility(View.INVISIBLE);

        // Without animation, the one back view still holding an old image gets its new image, so
        // both back halves now show the new digit.
        if (immediate) {
            if (backward) {
                up_back.setImageDrawable(imageUpNew);
            } else {
                down_back.setImageDrawable(imageDownNew);
            }
        } else {
            // First stage: the old front half turns from flat to 90 degrees, edge-on. It starts
            // from the bottom half going backward and from the top half going forward.
            animat1 = new FlipAnimation(backward, backward);
            animat1.setDuration(FIRST_ANIM_LENGTH);

            animat1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation a) {

                }

                @Override
                public void onAnimationRepeat(Animation a) {

                }

                @Override
                public void onAnimationEnd(Animation a) {
                    animat1 = null;

                    // Second stage, on the opposite half: it turns from 90 degrees back to flat,
                    // showing the new image as the card lands.
                    animat2 = new FlipAnimation(!backward, backward);
                    animat2.setDuration(SECOND_ANIM_LENGTH);

                    animat2.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation a) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {

                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            // Once the front half stops animating it is no longer drawn, so the
                            // back view underneath must take the new image to keep showing the new
                            // digit.
                            if (backward) {
                                up_back.setImageDrawable(imageUpNew);
                            } else {
                                down_back.setImageDrawable(imageDownNew);
                            }
                            animat2 = null;
                        }
                    });

                    if (backward) {
                        up.startAnimation(animat2);
                    } else {
                        down.startAnimation(animat2);
                    }
                }

            });

            if (backward) {
                down.startAnimation(animat1);
            } else {
                up.startAnimation(animat1);
            }
        }
    }

    public void changeToPrev() {
        // Post-decrement keeps the old value for the flip; going below 0 wraps to max_digit, so 0
        // becomes 9 when max is 9.
        int lastNumber = curNumber--;
        if (curNumber < 0) {
            curNumber = max_digit;
        }

        // Any exception from flip, such as a missing drawable, is swallowed. curNumber already
        // holds the new value by then.
        try {
            flip(lastNumber, curNumber, false, FlipDirection.FLIP_PREVIOUS);
        } catch (Exception ignored) {
        }
    }

    public void changeToNext() {
        // Post-increment keeps the old value; passing max_digit wraps to 0.
        int lastNumber = curNumber++;
        if (curNumber > max_digit) {
            curNumber = 0;
        }

        try {
            flip(lastNumber, curNumber, false, FlipDirection.FLIP_NEXT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rotates one half about the horizontal seam between the halves. The down flag chooses the
     * pivot edge, and the backward flag chooses whether the rotation runs toward or away from
     * edge-on.
     */
    private class FlipAnimation extends Animation {
        private int mWidth = 0;
        private int mHeight = 0;

        private boolean mDown;
        private boolean mBackward;

        private Matrix mTranslateBefore = new Matrix();
        private Matrix mTranslateAfter = new Matrix();
        private Matrix mRotation = new Matrix();

        public FlipAnimation(boolean down, boolean backward) {
            mDown = down;
            mBackward = backward;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.mWidth = width;
            this.mHeight = height;

            // The pivot is the centre of the edge touching the seam: the top edge (w/2, 0) for the
            // bottom half and the bottom edge (w/2, h) for the top half. Integer division rounds
            // w/2 down.
            if (this.mDown) {
                mTranslateBefore.setTranslate(+this.mWidth / 2, 0);
                mTranslateAfter.setTranslate(-this.mWidth / 2, 0);
            } else {
                mTranslateBefore.setTranslate(+this.mWidth / 2, this.mHeight);
                mTranslateAfter.setTranslate(-this.mWidth / 2, -this.mHeight);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float a = 0;

            // Angles for each case: bottom backward goes from 0 to 90, bottom forward from 90 to
            // 0, top forward from 0 to -90, and top backward from -90 to 0. A quarter turn leaves
            // the half edge-on and out of sight.
            if (mDown) {
                if (mBackward)
                    a = 90.0f * interpolatedTime;
                else
                    a = 90.0f * (1.0f - interpolatedTime);
            } else {
                if (!mBackward)
                    a = -90.0f * interpolatedTime;
                else
                    a = -90.0f * (1.0f - interpolatedTime);
            }

            FlipDigit.rotateX(mRotation, a);
            // The matrix is translateBefore × rotation × translateAfter. A point is first moved so
            // the pivot sits at the origin, then rotated, then moved back.
            t.getMatrix().setConcat(mTranslateBefore, mRotation);
            t.getMatrix().preConcat(mTranslateAfter);
        }

    }

    private static void rotateX(Matrix matrix, float a) {
        synchronized (camera) {
            // save and restore keep each rotation from adding onto the shared camera's earlier
            // state.
            camera.save();
            camera.rotateX(a);
            camera.getMatrix(matrix);
            camera.restore();
        }
    }
}
