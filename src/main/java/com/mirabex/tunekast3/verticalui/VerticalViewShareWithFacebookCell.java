/*
 * Share cell that posts the typed message through the share UI controller's wall-post call,
 * passing itself and the text, then hides the keyboard. Empty or null text is skipped: nothing is
 * posted and the keyboard is left as it is.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class VerticalViewShareWithFacebookCell extends VerticalViewShareCell {
    public VerticalViewShareWithFacebookCell(Context context) {
        super(context);
    }

    public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void doShare(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.controller.getShareUiController().fbPostToWall(this, text);
            hideKeyboard();
        }
    }
}
