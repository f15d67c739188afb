/*
 * Holds the per-row state of a RecyclerView item: the block controller, the vertical item view and
 * the adapter, each set and read through plain accessors. Construction turns off drawing caches
 * across the whole row view tree and keeps the holder recyclable.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalUiViewHolder extends RecyclerView.ViewHolder {
    private BlockItemController controller;
    private VerticalItemView blockView;

    private MainScreenRecyclerAdapter adapter;

    public VerticalUiViewHolder(View view) {
        super(view);
        // Recurses through every descendant, so nested children lose their drawing cache too, not
        // only the root row view.
        VerticalViewAdapter.disableDrawingCaches(view);
        setIsRecyclable(true);
    }

    public void setAdapter(MainScreenRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public BlockItemController getController() {
        return controller;
    }

    public VerticalItemView getBlockView() {
        return blockView;
    }

    public void setBlockView(VerticalItemView blockView) {
        this.blockView = blockView;
    }
}
