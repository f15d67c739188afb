/*
 * Share cell that sends the typed message through the share UI controller's tweet call, passing
 * itself and the text, then hides the keyboard. Empty or null messages are skipped, so nothing is
 * sent and the keyboard is left as it is. initialize adds nothing beyond the base setup.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class VerticalViewShareWithTwitterCell extends VerticalViewShareCell {
    public VerticalViewShareWithTwitterCell(Context context) {
        super(context);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected void doShare(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.controller.getShareUiController().tweet(this, text);
            hideKeyboard();
        }
    }
}
