/*
 * Builds and refreshes the recycler rows of an ad block. createBlockData turns each entry of the
 * page item's parsed layout style into one line, whose tag holds a per-cell status array, and
 * createHolder builds a matching row of equally weighted ad cells. updateUi reads the block state
 * kept by AdBlockData; in AD_LOAD_FAIL it walks each cell's status, requests ads for cells marked
 * not requested or refresh, and sizes the row to the tallest loaded ad. Ad load callbacks write
 * status back into the line tag and ask the adapter to rebind, which runs updateUi again. The
 * heightFound flag and the last bound line are single controller fields shared by all lines.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class AdBlockController extends BlockItemController {

    /**
     * Null until initialize runs; AdBlockData logs through getLogger, so initialize must come
     * before any polling callback.
     */
    private AdLoggerHelper logger;

    /**
     * Last line passed to updateUi; hideAd and showAd act only on this line's view, not on every
     * line of the block.
     */
    private VerticalUiLine verticalUiLine;
    /**
     * Only read and cleared here; when it is true, the next AD_LOAD_FAIL bind resets it and
     * triggers one extra adapter refresh.
     */
    private boolean noVisibleAdCells = false;
    /**
     * Cleared whenever an ad is requested or a load callback fires. It is set once the tallest
     * loaded ad proves shorter than the square minimum; after that, binds set the row height
     * straight from the measured ads without notifying the adapter.
     */
    private boolean heightFound = false;

    @Override
    public void initialize(BlockFactory factory, int width) {
        super.initialize(factory, width);

        logger = new AdLoggerHelper(AdBlockController.class);
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        AdBlockData res = new AdBlockData(this, pageItem);
        registerBlock(res);
        return res;
    }

    @Override
    public void preloadData(VereticalUiBlockData blockData) {
        AdBlockData adBlockData = (AdBlockData) blockData;
        // Polling is what eventually moves the block out of AD_LOADING, so no cell is drawn or
        // requested before this call.
        adBlockData.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData res = newBlockDataData(pageItem);
        res.pageItem = pageItem;

        // Running offset of the first model item each line shows. For example, layout style {2, 3}
        // gives lines starting at items 0 and 2, covering items 0–1 and 2–4.
        int lineDataIndex = 0;
        for (int i = 0; i < pageItem.getParsedLayoutStyle().length; i++) {
            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(res);
            line.setViewHolder(null);
            int len = pageItem.getParsedLayoutStyle()[i];
            line.setLineStyle(len);
            line.setDataIndex(lineDataIndex);
            // The view type combines the cell count, the block type named by the layout content,
            // and TYPE_AD_CELL through BlockFactory.getLocalId.
            line.setType(BlockFactory.getLocalId(true, pageItem.getParsedLayoutStyle()[i],
                    factory.getContentBlockTypeByName(
                            pageItem.getLayoutContent()), getLineType(pageItem)));
            lineDataIndex += line.getLineStyle();
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());

            // Every cell starts as AD_NOT_REQUESTED, so the first AD_LOAD_FAIL bind requests an ad
            // for each one. The array length equals the line style, which updateUi and the load
            // callback index by cell position.
            int[] cellTag = new int[len];
            for (int j = 0; j < len; j++) {
                cellTag[j] = AdBlockData.AD_NOT_REQUESTED;
            }
            line.tag = cellTag;

            // The starting height is a square cell: a 1080 px screen with 3 cells gives 360.
            // updateUi later treats this value as the row's minimum height.
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / len);
            res.lines.add(line);
        }
        // Only the first line is flagged as the start of the block.
        if (res.getLines().size() > 0) {
            res.getLines().get(0).setBlockStart(true);
        }
        return res;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_AD_CELL;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter,
                                             ViewGroup parent, int viewType, int lineType, int lineStyle, boolean isBlockStart) {
        VerticalItemView itemView = null;
        // For any other line type itemView stays null, and the holder is built around a null view.
        if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL) {
            UiCalculations uiCalculations = factory.getUiCalculations();

            int adItemsCellsMaxAmount = lineStyle;
            // Cells are square, for example 1080 / 2 = 540 px each; a line style of 0 would divide
            // by zero here.
            int adItemsCellSize = uiCalculations.getScreenWidth() / adItemsCellsMaxAmount;

            VerticalUiCellCalculation cellCalculation =
                    (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);
            int adItemsCellMargin = cellCalculation.getMargin();

            Pair<Integer, Integer> viewSize = new Pair<>(
                    adItemsCellSize,
                    adItemsCellSize);

            itemView = new VerticalItemView(getFactory().getContext());
            itemView.setTag(R.id.block_view_size_id_tag, viewSize);
            itemView.setBackgroundColor(Color.WHITE);


            RecyclerView.LayoutParams lp = factory.getLayoutManager().generateDefaultLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = adItemsCellSize;
            // The top margin is half of the other three margins.
            lp.setMargins(adItemsCellMargin, adItemsCellMargin / 2, adItemsCellMargin, adItemsCellMargin);

            itemView.setLayoutParams(lp);
            itemView.initialize();

            // The container is added as the item view's child, and updateUi, hideAd and showAd
            // read it back with getChildAt(0).
            LinearLayout adCellsContainer = new LinearLayout(getFactory().getContext());
            adCellsContainer.setOrientation(LinearLayout.HORIZONTAL);
            itemView.addView(adCellsContainer);

            for (int i = 0; i < adItemsCellsMaxAmount; i++) {
                VerticalViewAdCell adCell = (VerticalViewAdCell) factory
                        .getInflater().inflate(R.layout.vertical_view_ad_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(adCell);
                // The position tag is read by the onAdLoaded callback to find this cell's slot in
                // the line's status array.
                adCell.setTag(R.id.block_view_cell_position_id_tag, i);

                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Each cell has weight 1 under MATCH_PARENT, so the cells split the row width
                // equally.
                clp.weight = 1;
                adCell.setLayoutParams(clp);
                adCell.setAdRequestController(factory.getRequestController());
                adCellsContainer.addView(adCell);

                adCell.initialize();
            }
        }

        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(itemView);
        viewHolder.setController(this);
        viewHolder.setAdapter(adapter);
        viewHolder.setBlockView(itemView);
        return viewHolder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        this.verticalUiLine = line;
        VerticalItemView view = line.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

        VereticalUiBlockData adBlockData = line.getData();
        if (adBlockData == null) {
            return;
        }
        // While the block is still AD_LOADING, the bind leaves the row as created.
        if (adBlockData.getState() == AdBlockData.AD_LOADING) {
            return;
        }

        // AD_LOAD_SUCCESS is set by startPolling before any model arrives. In this state each cell
        // only shows its placeholder image, unless its banner wrapper is tagged as having an ad to
        // show.
        if (adBlockData.getState() == AdBlockData.AD_LOAD_SUCCESS) {
            if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL && view != null) {
                LinearLayout adCellsContainer = (LinearLayout) view.getChildAt(0);
                for (int i = 0; i < adCellsContainer.getChildCount(); i++) {
                    VerticalViewAdCell adCell = (VerticalViewAdCell) adCellsContainer.getChildAt(i);
                    adCell.getAdParentView().setVisibility(View.VISIBLE);
                    Boolean bannerHasAdToShow = null;
                    if (adCell.getAdWrapper() != null) {
                        bannerHasAdToShow = (Boolean) adCell.getAdWrapper().getTag(R.id.ad_banner_has_ad_to_show);
                    }
                    if (bannerHasAdToShow != null && bannerHasAdToShow) {
                        adCell.getAdLoadingImage().setVisibility(View.GONE);
                    } else {
                        adCell.getAdLoadingImage().setVisibility(View.VISIBLE);
                        factory.verticalUi().refreshImageBackground(adCell.getAdLoadingImage());
                    }
                }
            }
        } else if (adBlockData.getState() == AdBlockData.AD_LOAD_FAIL) {
            // AD_LOAD_FAIL is the state AdBlockData enters once a model has been loaded, so this
            // branch does the per-cell ad rendering.
            if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL) {
                AdCellMaster adCellMaster = (AdCellMaster) adBlockData.getModel();
                if (adCellMaster == null) {
                    return;
                }
                int maxCellHeight = -1;
                int[] cellTag = (int[]) line.tag;
                LinearLayout adCellsContainer = (LinearLayout) view.getChildAt(0);

                // Cell i of this line shows model item dataStart + i, matching the offsets set in
                // createBlockData.
                int dataStart = line.getDataIndex();
                if (cellTag != null && cellTag.length > 0) {
                    for (int i = 0; i < line.getLineStyle(); i++) {
                        VerticalViewAdCell adCell =
                                (VerticalViewAdCell) adCellsContainer.getChildAt(i);
                        // The cell keeps this line so its load callback can reach the status array
                        // through getData().tag.
                        adCell.setData(line);

                        AdCellItem adCellItem = adCellMaster.getItem(dataStart + i);
                        switch (cellTag[i]) {
                            case AdBlockData.AD_LOADING:
                                displayLoadingRequestAd(adCell);
                                break;
                            case AdBlockData.AD_LOAD_SUCCESS:
                                displayAd(adCell);
                                // Only cells whose ad has loaded count toward the row height.
                                int currentCellHeight = adCell.getViewHeight();
                                if (currentCellHeight > maxCellHeight) {
                                    maxCellHeight = currentCellHeight;
                                }
                                adCell.centerAdByWidth();
                                break;
                            case AdBlockData.AD_LOAD_FAIL:
                                displayLoadingRequestAd(adCell);
                                break;
                            case AdBlockData.AD_REFRESH:
                                // The status is marked AD_LOADING right after the request, so
                                // rebinds that happen before the callback arrive do not request
                                // again.
                                setupAndRequestAd(adCell, adCellItem, "setup-view-state:refrash");
                                cellTag[i] = AdBlockData.AD_LOADING;
                                displayLoadingRequestAd(adCell);
                                break;
                            case AdBlockData.AD_NOT_REQUESTED:
                                setupAndRequestAd(adCell, adCellItem, "setup-view-state:not requested");
                                cellTag[i] = AdBlockData.AD_LOADING;
                                displayLoadingRequestAd(adCell);
                                break;
                            default:
                                displayLoadingRequestAd(adCell);
                                break;
                        }
                        adCell.setViewJsutCreated(false);
                    }
                }

                // Example: the tallest ad is 250 px and the margin dimen is 16, giving 266. If
                // heightFound is set, the row becomes 266 with no notify. Otherwise, against a 360
                // minimum the row stays 360 and heightFound is set. A 400 px ad gives 416, plus 20
                // is 436; the next bind then measures 416 < 436, sets heightFound and settles at
                // 436.
                if (maxCellHeight > 0) {
                    // Update line height
                    maxCellHeight = maxCellHeight + factory.getUiCalculations().dimenInPixels(R.dimen.vertical_ui_cells_margin);

                    if (heightFound) {
                        ViewGroup.LayoutParams vlp = view.getLayoutParams();
                        vlp.height = maxCellHeight;
                        view.setLayoutParams(vlp);
                        line.setLineHeight(maxCellHeight);
                    } else {
                        int miniMumCellHeight = line.getLineHeight();

                        if (maxCellHeight < miniMumCellHeight) {
                            heightFound = true;
                            ViewGroup.LayoutParams vlp = view.getLayoutParams();
                            vlp.height = miniMumCellHeight;
                            view.setLayoutParams(vlp);
                            line.setLineHeight(miniMumCellHeight);
                            // A notify happens only while heightFound was clear, so each height
                            // change rebinds the rows at most once before the flag settles it.
                            factory.notifyAdapterDataChanged();
                        } else {
                            maxCellHeight = maxCellHeight + 20;
                            ViewGroup.LayoutParams vlp = view.getLayoutParams();
                            vlp.height = maxCellHeight;
                            view.setLayoutParams(vlp);
                            line.setLineHeight(maxCellHeight);
                            factory.notifyAdapterDataChanged();
                        }
                    }
                }

                if (noVisibleAdCells) {
                    noVisibleAdCells = false;
                    factory.notifyAdapterDataChanged();
                }
            }
        }
    }

    @Override
    public void hideAd() {
        // Removes the banner from every cell of the last bound line and tags it as having no ad,
        // so the placeholder image shows again.
        super.hideAd();

        if (verticalUiLine != null) {
            VerticalItemView view = verticalUiLine.getViewHolder().getBlockView();
            if (view != null) {
                LinearLayout adCellsContainer = (LinearLayout) view.getChildAt(0);

                for (int i = 0; i < adCellsContainer.getChildCount(); i++) {
                    VerticalViewAdCell adCell = (VerticalViewAdCell) adCellsContainer.getChildAt(i);
                    if (adCell.getAdWrapper() != null) {
                        adCell.getAdWrapper().removeBanner();
                        adCell.getAdWrapper().setTag(R.id.ad_banner_has_ad_to_show, false);
                        displayLoadingRequestAd(adCell);
                    }
                }
            }
        }
    }

    @Override
    public void showAd() {
        super.showAd();

        if (verticalUiLine != null) {
            VerticalItemView view = verticalUiLine.getViewHolder().getBlockView();
            if (view != null) {
                LinearLayout adCellsContainer = (LinearLayout) view.getChildAt(0);
                for (int i = 0; i < adCellsContainer.getChildCount(); i++) {
                    VerticalViewAdCell adCell = (VerticalViewAdCell) adCellsContainer.getChildAt(i);
                }
            }
        }
    }

    private void displayAd(VerticalViewAdCell cell) {
        cell.getAdParentView().setVisibility(View.VISIBLE);
        cell.getAdLoadingImage().setVisibility(View.GONE);
    }

    private void hideAd(VerticalViewAdCell cell) {
        cell.getAdLoadingImage().setVisibility(View.GONE);
    }

    /**
     * The placeholder stays hidden only when the wrapper has an ad view and its tag is true.
     * Otherwise the placeholder is shown and filled from the current master atlas cache.
     */
    private void displayLoadingRequestAd(VerticalViewAdCell cell) {
        cell.getAdParentView().setVisibility(View.VISIBLE);
        Boolean hasAdToShow = null;
        if (cell.getAdWrapper() != null && cell.getAdWrapper().getAdView() != null) {
            hasAdToShow = (Boolean) cell.getAdWrapper().getTag(R.id.ad_banner_has_ad_to_show);
        }
        LogFactory.get().i("AdBlockController", "hasAdToShow = " + hasAdToShow);
        if (hasAdToShow != null && hasAdToShow) {
            cell.getAdLoadingImage().setVisibility(View.GONE);
        } else {
            cell.getAdLoadingImage().setVisibility(View.VISIBLE);
            factory.verticalUi().setImageNoCover(
                    factory.verticalUi().getCurrentMasterAtlasCache(), cell.getAdLoadingImage());
        }
    }

    /**
     * Binds the model item to the cell and installs the load callback, then clears heightFound so
     * the next binds re-measure the row before the ad is requested.
     */
    private void setupAndRequestAd(VerticalViewAdCell adCell, AdCellItem adCellItem, String tag) {

        adCell.setAdCellItem(adCellItem);
        if (adCell.getAdWrapper() != null) {
            adCell.getAdWrapper().notifyAddedToListView();
        }

        adCell.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {
            @Override
            public void run() {
                VerticalViewAdCell adCell = getParam();

                // A pending sync marker on the cell is cleared once the load result arrives.
                if ((Boolean) adCell.getTag(R.id.block_view_cell_ad_sync_tag) != null) {
                    adCell.setTag(R.id.block_view_cell_ad_sync_tag, null);
                }

                Integer adPosition = (Integer) adCell.getTag(R.id.block_view_cell_position_id_tag);
                int[] cellTag = (int[]) adCell.getData().tag;

                // The slot is set to AD_LOAD_SUCCESS or AD_LOAD_FAIL, which the next updateUi
                // turns into a shown ad or a placeholder.
                if (adPosition != null && cellTag != null) {
                    if (adCell.isAdLoaded()) {
                        cellTag[adPosition] = AdBlockData.AD_LOAD_SUCCESS;
                        displayAd(adCell);
                    } else {
                        cellTag[adPosition] = AdBlockData.AD_LOAD_FAIL;
                    }
                }
                heightFound = false;
                // Rebinding runs updateUi again, where newly loaded cells add to the measured row
                // height.
                factory.notifyAdapterDataChanged();
            }
        });
        heightFound = false;
        adCell.requestAd(false);
    }

    public AdLoggerHelper getLogger() {
        return logger;
    }

}
