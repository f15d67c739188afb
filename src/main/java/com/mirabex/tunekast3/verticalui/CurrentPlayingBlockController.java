/*
 * Drives the single now-playing block of the vertical home list. It builds one full-width cell,
 * fills it with the current item and turns taps on it into a local broadcast. For station type 3,
 * preloadData and updateUi both fetch the podcast player lazily, and getCurrentSliderMasterItem
 * combines that player with the audio service's current episode. For station type 0, the first
 * item of the current playing manager's last loaded CurrentMaster is used. createHolder stores the
 * cell size as a view tag that updateUi reads back when loading the image, so a bound holder must
 * come from createHolder.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

public class CurrentPlayingBlockController extends BlockItemController {
    /**
     * Looked up lazily in preloadData or updateUi, and only for station type 3. While it is null,
     * getCurrentSliderMasterItem returns null.
     */
    private NewRadioPlayer podcastAppPlayer;
    /**
     * When non-null, this takes precedence over the audio service's current episode in
     * getCurrentSliderMasterItem. clear resets it to null.
     */
    private SliderMasterItem lastSelectedSlider = null;

    private boolean topSliderReady = false;

    public void initialize(BlockFactory verticalViewFactory, int position) {
        super.initialize(verticalViewFactory, position);
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        // Each new data object is registered with the controller before being returned, so the
        // controller knows of it before any caller uses it.
        VereticalUiBlockData data = new CurrentPlayingBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }

    /**
     * prepare runs first because it reads the station type that the check below depends on. The
     * cast assumes the data was made by newBlockDataData.
     */
    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((CurrentPlayingBlockData)data).prepare();
        // The player is looked up once and then kept; later calls skip the lookup until clear sets
        // it back to null.
        if (podcastAppPlayer == null) {
            // station type 3 is a podcast station
            if (((CurrentPlayingBlockData)data).getStationType() == 3) {
                podcastAppPlayer = (NewRadioPlayer) factory.getMainActivity().getUiManager()
                        .playerOfClass(25, NewRadioPlayer.class);
            }
        }
    }

    /**
     * Returns the remembered selection if there is one. Otherwise it returns the slider entry for
     * the audio service's current episode id, found with getSliderItemByIdOrFirst. Yields null
     * when there is no podcast player or no current episode.
     */
    private SliderMasterItem getCurrentSliderMasterItem() {
        SliderMasterItem result = null;
        if (podcastAppPlayer != null) {
            if (lastSelectedSlider == null) {
                DownloadItem item = factory.getMainActivity().getAudioServiceController().getCurrentEpisode();
                if (item != null) {
                    result = NewRadioPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(),
                            item.getId());
                }
            } else {
                result = lastSelectedSlider;
            }
        }
        return result;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageMasterItem) {
        VereticalUiBlockData result = super.createBlockData(pageMasterItem);
        // Marks the first line as the block start; when the base class returns no lines, nothing
        // is marked.
        if (result.getLines().size() > 0) {
            VerticalUiLine line = result.getLines().get(0);
            line.setBlockStart(true);
        }
        return result;
    }

    public int getNearlyWidth(UiCalculations uiCalcultaions) {
        return uiCalcultaions.getScreenWidth();
    }

    /**
     * Integer division of the screen width by the row count, e.g. a 1080 px screen with cellsInRow
     * 2 gives 540 px and with 1 gives a square 1080 px block. A rowsCount of 0 throws
     * ArithmeticException.
     */
    public int getNearlyHeight(UiCalculations uiCalcultaions, int rowsCount) {
        return uiCalcultaions.getScreenWidth() / rowsCount;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int style, int cellsInRow, boolean hideText) {
        int width = getNearlyWidth(getFactory().getUiCalculations());
        int height = getNearlyHeight(getFactory().getUiCalculations(), cellsInRow);
        // The width and height are kept as a tag on the block view so updateUi can use the same
        // size when loading the image.
        Pair<Integer, Integer> size = new Pair<Integer, Integer>(width, height);

        VerticalItemView blockView = new VerticalItemView(getFactory().getContext());
        blockView.setTag(R.id.block_view_size_id_tag, size);
        blockView.setBackgroundDrawable(new ColorDrawable(
                factory.getContext().getResources().getColor(R.color.vertical_ui_cell_background)));

        VerticalUiCellCalculation verticalCellCalculations = (VerticalUiCellCalculation) factory.getUiCalculations().
                getCalculation(R.id.n_vertical_cell_id);
        int margin = verticalCellCalculations.getMargin();

        RecyclerView.LayoutParams blockLayoutParams = (RecyclerView.LayoutParams) factory.getLayoutManager().
                generateDefaultLayoutParams();
        blockLayoutParams.width = width;
        blockLayoutParams.height = height;
        // Only half of the vertical cell margin is used as the gap below the block.
        blockLayoutParams.bottomMargin = margin / 2;
        blockView.setLayoutParams(blockLayoutParams);

        factory.getUiCalculations().setup(R.id.block_id_cell, blockView);
        blockView.initialize();

        LinearLayout cellsParent = new LinearLayout(getFactory().getContext());
        cellsParent.setOrientation(LinearLayout.HORIZONTAL);
        // updateUi reaches the cells through getChildAt(0) on the block view, so it expects this
        // horizontal layout at child index 0.
        blockView.addView(cellsParent);

        VerticalViewCurrentPlayingCell row = (VerticalViewCurrentPlayingCell) factory.getInflater().
                    inflate(R.layout.curent_master_item, null);
        getFactory().getMainActivity().getUiManager().setDefaultFontForView(row);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With a weight of 1 and match-parent size, the single cell fills the whole row.
        params.weight = 1;
        row.setLayoutParams(params);
        cellsParent.addView(row);
        row.initialize();
        // The loading drawable stays until updateUi loads the real image in state 2.
        row.getImageView().setImageResource(R.drawable.loading);
        RelativeLayout.LayoutParams rowlayoutParams = (RelativeLayout.LayoutParams)row.getImageView().getLayoutParams();
        // The image height is set to the block height, so the picture spans the block vertically.
        rowlayoutParams.height = height;
        row.getImageView().setLayoutParams(rowlayoutParams);

        // The item is resolved at tap time rather than from what the cell shows, so a tap follows
        // the latest current item. A cell with no bound data ignores taps.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerticalViewCurrentPlayingCell row = (VerticalViewCurrentPlayingCell)v;
                if (row.getData() != null) {
                    CurrentMasterFactory.CurrentPlayingDisplayableItem item = null;
                    int stationType = ((CurrentPlayingBlockData)row.getData().getData()).getStationType();
                    if (stationType == 0) {
                        CurrentMaster currentMaster = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                        // The size is checked before index 0 is read, so an empty CurrentMaster
                        // leaves item null and the tap sends nothing.
                        if (currentMaster != null && currentMaster.getSize() > 0) {
                            item = currentMaster.getCurrentMasterItem(0);
                        }
                    } else if (stationType == 3) {
                        item = getCurrentSliderMasterItem();
                    }
                    // A null item, including any station type other than 0 or 3, is passed on and
                    // ignored by handlerCurrentPlayingClick.
                    handlerCurrentPlayingClick(getFactory().getContext(), item);
                }
            }
        });

        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(blockView);
        viewHolder.setController(this);
        viewHolder.setAdapter(adapter);
        viewHolder.setBlockView(blockView);
        return viewHolder;
    }

    /**
     * Packs the item's action type, action URL, two text lines, image URL and image MD5 into an
     * intent extra each. It sends the intent through LocalBroadcastManager, so only receivers
     * registered in this process for the same action get it; a null item sends nothing.
     */
    public static void handlerCurrentPlayingClick(Context context, CurrentMasterFactory.CurrentPlayingDisplayableItem item) {
        if (item != null) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");

            intent.putExtra("action_type", item.playDisplayableGetCellAtmType());
            intent.putExtra("action_url", item.playDisplayableGetCellAtmUrl());
            intent.putExtra("line1", item.playDisplayableGetTitle());
            intent.putExtra("line2", item.playDisplayableGetDescription());
            intent.putExtra("img_url", item.playDisplayableGetCellImageUrl());
            intent.putExtra("img_md5", item.playDisplayableGetCellImageMd5());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Binds a line according to its data state. State 1 resets every cell to the loading image,
     * and state 2 fills the first cell with the current item. State 0, or no data at all, leaves
     * the view untouched.
     */
    public void updateUi(VerticalUiLine line) {
        // Repeats the lazy player lookup from preloadData so that getCurrentSliderMasterItem below
        // has the player when a podcast line is bound.
        if (podcastAppPlayer == null && line.getData() != null) {
            if (((CurrentPlayingBlockData)line.getData()).getStationType() == 3) {
                podcastAppPlayer = (NewRadioPlayer) factory.getMainActivity().getUiManager()
                        .playerOfClass(25, NewRadioPlayer.class);
            }
        }
        VerticalItemView blockView = line.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        if (line.getData() != null && line.getData().getState() != 0) {
            if (line.getData().getState() == 1) {
                if (lineType == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    if (blockView != null) {
                        LinearLayout cellsParent = (LinearLayout) blockView.getChildAt(0);
                        // Each cell's bound data is cleared and its image reset, so an old picture
                        // is not shown while loading.
                        for (int i = 0; i < cellsParent.getChildCount(); i++) {
                            VerticalViewCurrentPlayingCell row =
                                    (VerticalViewCurrentPlayingCell) cellsParent.getChildAt(i);
                            row.clearBlockData();
                            row.getImageView().setImageResource(R.drawable.loading);
                        }
                    }
                }
            } else if (line.getData().getState() == 2) {
                if (lineType == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    CurrentMasterFactory.CurrentPlayingDisplayableItem item = null;
                    int stationType = ((CurrentPlayingBlockData)line.getData()).getStationType();
                    if (stationType == 0) {
                        CurrentMaster currentMaster = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                        if (currentMaster != null) {
                            item = currentMaster.getCurrentMasterItem(0);
                        }
                    } else if (stationType == 3) {
                        item = getCurrentSliderMasterItem();
                    }
                    // When no item is found, the cell keeps whatever it showed before.
                    if (item != null) {
                        LinearLayout cellsParent = (LinearLayout) blockView.getChildAt(0);
                        // Reads back the width and height pair that createHolder stored on this
                        // view.
                        Pair<Integer, Integer> p = (Pair<Integer, Integer>) blockView.getTag(R.id.block_view_size_id_tag);
                        VerticalViewCurrentPlayingCell row =
                                (VerticalViewCurrentPlayingCell) cellsParent.getChildAt(0);
                        // The load tag is a fixed prefix followed by the image MD5, e.g. MD5 abc
                        // gives current_playig_abc, so the same image always gets the same tag.
                        setupCell("current_playig_" + item.playDisplayableGetCellImageMd5(), row, item,
                                p.first, p.second, line.getLineStyle(),
                                line.getData().getPageItem(), BlockFactory.getItemTypeFromLocalId(line.getType()));
                    }
                }
            }
        }
    }

    /**
     * Gives the item and the page item's event name to the cell. It then asks the vertical UI to
     * load the image at the block size, using the atlas for the line style.
     */
    protected void setupCell(String tag, VerticalViewCurrentPlayingCell cell,
                             CurrentMasterFactory.CurrentPlayingDisplayableItem item, int width, int height,
                             int style, PageMasterItem pageMasterItem, int currentRow) {
        cell.setDisplayableItem(item);
        cell.setAnalyticsEvent(pageMasterItem.getEventName());
        getFactory().verticalUi().checkAndLoadImage(tag, item.playDisplayableGetCellImageUrl(),
                item.playDisplayableGetCellImageMd5(), cell.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(style), width, height, true);
    }

    @Override
    protected int getLineType(PageMasterItem pageMasterItem) {
        return BlockFactory.LineTypes.TYPE_CURRENT_MASTER;
    }

    @Override
    public void clear() {
        // After the base clear, the cached player and slider are dropped, so the next preloadData
        // or updateUi looks the player up again.
        super.clear();
        podcastAppPlayer = null;
        lastSelectedSlider = null;
    }
}
