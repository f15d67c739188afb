/*
 * A BlockItem whose view is an empty, full-width strip in the list background color, as tall as
 * the value given to setHeight.
 */
package com.mirabex.tunekast3.verticalui;

import android.widget.AbsListView;

import com.mirabex.tunekast3.R;

public class FakeBlockItem extends BlockItem {

    private int height;

    @Override
    public VerticalItemView createView(VerticalViewFactory factory, BlockLine line) {
        VerticalItemView view = new VerticalItemView(context);
        view.setBackgroundColor(context.getResources().getColor(R.color.vertical_ui_list_background));

        // The height is read only when the view is created, so setHeight has to be called before
        // createView; it defaults to 0.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getHeight()));

        view.initialize();

        return view;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getType() {
        return -1;
    }

}
