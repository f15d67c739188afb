/*
 * Feeds a shared list of VerticalUiLine objects to a RecyclerView. Each line's type serves as its
 * view type, which onCreateViewHolder decodes into item type, line type, cells per row and text
 * visibility before asking the matching controller for a holder. On bind, the line records its
 * holder and position before the holder's controller updates it. That stored position is what
 * block data later uses to refresh just its own range. The list is held by reference, so changes
 * made through getAllLines show up in the adapter directly.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class MainScreenRecyclerAdapter extends RecyclerView.Adapter<VerticalUiViewHolder> {
    private BlockFactory factory;
    private Context context;
    private LayoutInflater layoutInflater;

    private ArrayList<VerticalUiLine> allLines;

    private AtomicInteger idGenerator = new AtomicInteger(1);

    public MainScreenRecyclerAdapter(Context context, ArrayList<VerticalUiLine> allLines, BlockFactory factory) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.factory = factory;
        this.allLines = allLines;
        RoboGuice.injectMembers(context, this);
    }

    public ArrayList<VerticalUiLine> getAllLines() {
        return allLines;
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position gives -1 instead of throwing.
        if (position >= 0 && position < allLines.size()) {
            return allLines.get(position).getType();
        }
        return -1;
    }

    @Override
    public VerticalUiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int itemType = BlockFactory.getItemTypeFromLocalId(viewType);
        int cellsInRow = BlockFactory.getItemsCountFromLocalId(viewType);
        boolean hideText = BlockFactory.getTextVisibilityFromLocalId(viewType);
        int lineType = BlockFactory.getLineTypeFromLocalId(viewType);
        BlockItemController controller = factory.getOrCreateBlockControllerForType(itemType);
        // The decoded item type and line type arrive in the controller's viewType and style
        // parameters.
        return controller.createHolder(this, parent, itemType, lineType, cellsInRow, hideText);
    }

    @Override
    public void onBindViewHolder(VerticalUiViewHolder holder, int position) {
        VerticalUiLine line = allLines.get(position);
        line.setViewHolder(holder);
        line.setPosition(position);
        holder.getController().updateUi(line);
    }

    @Override
    public int getItemCount() {
        return allLines.size();
    }

    @Override
    public long getItemId(int position) {
        VerticalUiLine line = allLines.get(position);
        // Ids are assigned on first request: a line with id 0 gets the next counter value and
        // keeps it afterwards. Because incrementAndGet starts from 1, the first id given out is 2.
        if (line.getId() == 0) {
            line.setId(idGenerator.incrementAndGet());
        }
        return line.getId();
    }

    private VerticalUiLine errorFakeBlockLine;

    public void setErrorFakeBlockLine(VerticalUiLine errorFakeBlockLine) {
        this.errorFakeBlockLine = errorFakeBlockLine;
    }

    public boolean isValidItem(VerticalUiLine line) {
        // A line is valid when it is non-null and is not the registered error spacer line; the
        // comparison is by identity.
        return line != null && line != errorFakeBlockLine;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public Context getContext() {
        return context;
    }
}
