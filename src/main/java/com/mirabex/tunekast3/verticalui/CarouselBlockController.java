/*
 * Builds and binds a carousel block in a vertical list UI. createBlockData takes the lines made by
 * the base class, may resize them, and adds at most one header line, either a share line or a
 * title line. createHolder builds a view for each line type. For carousel lines that view is
 * nested as item view, then rounded frame, then center-lock horizontal scroll view, then a
 * horizontal LinearLayout of carousel cells, and updateUi finds each part through getChildAt(0) in
 * that same order. updateUi does nothing in state 0, clears views in state 1 and binds the
 * CarouselCellMaster model in state 2. The scroll view's current-item callback keeps images loaded
 * only for a window of cells around the current item.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CarouselCellItem;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.mirabex.tunekast3.views.CenterLockHorizontalScrollView;
import com.mirabex.tunekast3.views.RoundedFrameLayout;
import com.axhive.logging.LogFactory;

public class CarouselBlockController extends BlockItemController {
    /**
     * Placeholder item width given to a new scroll view before any data is bound; updateUi
     * replaces it with the margin plus the computed item width.
     */
    private static final int INITIAL_ITEM_SIZE = 2048;

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem model) {
        // Each call creates a fresh CarouselBlockData, hands it this controller and registers it
        // before returning it.
        VereticalUiBlockData dataNode = new CarouselBlockData(this, model);
        registerBlock(dataNode);
        return dataNode;
    }

    @Override
    public void preloadData(VereticalUiBlockData data) {
        // The cast assumes the data was created by newBlockDataData; any other
        // VereticalUiBlockData subtype throws ClassCastException here.
        CarouselBlockData carData = (CarouselBlockData) data;
        carData.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem model) {
        // The base call supplies the block data and its lines; the rest of this method only
        // changes line heights and may prepend one header line.
        VereticalUiBlockData blockData = super.createBlockData(model);
        String layoutTitle = model.getLayoutTitle();
        String layoutTitleImgUrl = model.getLayoutTitleImageUrl();
        int layoutContent = factory.getContentBlockTypeByName(model.getLayoutContent());

        boolean special = false;
        VerticalUiLine line = null;
        if (model.isLayoutShare()) {
            int shareType = BlockFactory.LayoutContentTypes.fromString(model.getLayoutContentType());
            // Only these two share types produce a share line: 10 maps to the Facebook share line
            // type and 20 to the Twitter one. Any other value falls through to the title check
            // below.
            if (shareType == 10 || shareType == 20) {
                special = true;

                line = new VerticalUiLine();
                line.setController(this);
                line.setData(blockData);
                line.setLineStyle(1);

                int lineType = (shareType == 10) ?
                        BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK :
                        BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), layoutContent, lineType));
                // The share line takes its height from the share cell calculation, which
                // createHolder sets up with a share view.
                line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
            }
        }


        // The share line wins over the title, so a block has at most one header line. A title line
        // needs a non-empty title or a non-empty title image URL.
        if (!special && (!TextUtils.isEmpty(layoutTitle) || !TextUtils.isEmpty(layoutTitleImgUrl))) {
            line = new VerticalUiLine();
            line.setController(this);
            line.setData(blockData);
            line.setLineStyle(1);
            line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), layoutContent, BlockFactory.LineTypes.TYPE_COMMON_TITLE));

            TypedUiCalculation titleCalculation = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell);
            // The title height is read from the cached value of the title cell calculation, which
            // createHolder sets up with the title view.
            line.setLineHeight(titleCalculation.getCached(CalculationTypes.Height));
        }

        if (blockData.getLines().size() > 0) {

            // With display text set to 1, every line already in the block gets its height
            // recomputed before the header is inserted, so the header keeps its own height.
            if (model.getLayoutDisplayText() == 1) {
                UiCalculations calc = factory.getUiCalculations();
                VerticalUiCellCalculation lineCalculation = (VerticalUiCellCalculation) calc.getCalculation(R.id.n_vertical_cell_id);
                for (VerticalUiLine l : blockData.getLines()) {
                    int h = lineCalculation.getImageSize(calc, l.getLineStyle());
                    int th = lineCalculation.getItemHeightWithFontSize(calc, h, 3, R.dimen.medium_text_size);

                    // Extra height is twice the cell margin plus the cells margin dimen. For
                    // example, th 300, margin 10 and cells margin 8 give 300 + 28 = 328.
                    int mh = 2 * lineCalculation.getMargin() + calc.dimenInPixels(R.dimen.vertical_ui_cells_margin);
                    l.setLineHeight(th + mh);
                }
            }

            if (line != null) {
                // The header goes in at index 0 only when the block has other lines, so a block
                // with no lines gets no header either.
                blockData.getLines().add(0, line);
            }
        }
        if (blockData.getLines().size() > 0) {
            // The first line, whether header or carousel line, is flagged as the start of the
            // block.
            blockData.getLines().get(0).setBlockStart(true);
        }

        return blockData;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int lineType, int lineStyle, boolean duringInit) {
        VerticalItemView blockView = null;
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell dc = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            blockView = dc;
            // The default font is applied before initialize, and the size calculation is
            // registered after the layout params are set.
            factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);

            dc.initialize();

            RecyclerView.LayoutParams rLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();

            rLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dc.setLayoutParams(rLayoutParams);

            dc.setNextScreenTitle("");
            factory.getUiCalculations().setup(R.id.block_id_more_cell, blockView);
        } else if (lineType == BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {

            UiCalculations calc = factory.getUiCalculations();
            VerticalUiCellCalculation c = (VerticalUiCellCalculation) calc.getCalculation(R.id.n_vertical_cell_id);

            blockView = new VerticalItemView(getFactory().getContext());

            // Item height is the image size for this line style plus room for three lines of
            // medium text.
            int imgSize = c.getImageSize(calc, lineStyle);
            int h = c.getItemHeightWithFontSize(calc, imgSize, 3, R.dimen.medium_text_size);

            int margin = c.getMargin();

            ViewGroup.LayoutParams rLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            rLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rLayoutParams.height = h;
            ((RecyclerView.LayoutParams) rLayoutParams).setMargins(margin, margin / 2, margin, margin / 2);
            blockView.setLayoutParams(rLayoutParams);

            blockView.initialize();

            // Create container for rounded frame
            RoundedFrameLayout rfl = new RoundedFrameLayout(getFactory().getContext());
            // The rounded frame starts full width and centered; updateUi narrows it to the
            // computed item width.
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rfl.setLayoutParams(rlParams);
            rfl.setRadius(factory.getUiCalculations().dimen(R.dimen.n_vertical_cell_image_radius));

            CenterLockHorizontalScrollView scrollView = new CenterLockHorizontalScrollView(getFactory().getContext());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout linearLayout = new LinearLayout(getFactory().getContext());
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);


            // Create empty child view - cell
            final VerticalViewCarouselCell carouselCell = (VerticalViewCarouselCell) factory.getInflater().inflate(R.layout.vertical_view_carousel_cell, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(carouselCell);
            int marginValue = calc.dimenInPixels(R.dimen.vertical_ui_cells_margin);

            LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cellLayoutParams.setMargins(0, 0, marginValue, 0);
            carouselCell.setLayoutParams(cellLayoutParams);
            carouselCell.initialize();

            // Width 2048 and count 1 are temporary values until updateUi knows the real item width
            // and count.
            scrollView.setItemWidth(INITIAL_ITEM_SIZE);
            scrollView.setItemCount(1);

            // The nesting order built here must match the getChildAt(0) chain in updateUi, or its
            // casts fail.
            linearLayout.addView(carouselCell);

            scrollView.addView(linearLayout);
            rfl.addView(scrollView);
            blockView.addView(rfl);


        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {

            // Title views keep the layout manager's default params and register with the title
            // calculation that createBlockData reads heights from.
            VerticalViewTitleCell tc = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            blockView = tc;

            factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);

            tc.initialize();

            RecyclerView.LayoutParams rLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            tc.setLayoutParams(rLayoutParams);
            factory.getUiCalculations().setup(R.id.block_id_title_cell, blockView);

        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER ||
                lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {

            VerticalViewShareCell dc = null;
            blockView = null;

            // The two share types differ only in layout resource and cell class.
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                dc = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(dc);
                blockView = dc;
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                dc = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(dc);
                blockView = dc;
            }

            // Guards against a null view, although both branches above assign one whenever this
            // outer branch is entered.
            if (null != blockView) {

                dc.initialize();

                RecyclerView.LayoutParams rLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
                rLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dc.setLayoutParams(rLayoutParams);

                factory.getUiCalculations().setup(R.id.block_id_share_cell, blockView);
            }
        }

        VerticalUiViewHolder holder = new VerticalUiViewHolder(blockView);
        // The holder is linked to this controller, the adapter and the block view, which updateUi
        // reaches through line.getViewHolder().
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(blockView);

        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {

        VerticalItemView blockView = line.getViewHolder().getBlockView();
        // Line type is decoded from the line's local id, the same id createBlockData encoded
        // through BlockFactory.getLocalId.
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

        // Missing data or state 0 leaves the view as it is.
        if (line.getData() == null || line.getData().getState() == 0) {
            return;
        } else if (line.getData().getState() == 1) {
            if (lineType == BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {
                RoundedFrameLayout rfl = (RoundedFrameLayout) blockView.getChildAt(0);
                CenterLockHorizontalScrollView scrollView = (CenterLockHorizontalScrollView) rfl.getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);

                // State 1 clears every carousel cell but keeps them, so the cell count survives
                // until the next bind.
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    ((VerticalViewCarouselCell) linearLayout.getChildAt(i)).clearBlockData();
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                blockView.clearBlockData();
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                VerticalViewMoreCell m = (VerticalViewMoreCell) blockView;
                blockView.clearBlockData();

                // The more cell is cleared and then set up again, while other line types in state
                // 1 are only cleared.
                setupMore(line, m);
            }

        } else if (line.getData().getState() == 2) {
            if (lineType == BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {
                CarouselCellMaster m = (CarouselCellMaster) line.getData().getModel();
                // A negative data index or a null model aborts binding, and the previous contents
                // stay.
                if (line.getDataIndex() < 0 || m == null) {
                    return;
                }

                int eltsCount = m.size();
                int marginValue = factory.getUiCalculations().dimenInPixels(R.dimen.vertical_ui_cells_margin);

                RoundedFrameLayout rfl = (RoundedFrameLayout) blockView.getChildAt(0);
                CenterLockHorizontalScrollView scrollView = (CenterLockHorizontalScrollView) rfl.getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);

                CarouselBlockData d = (CarouselBlockData) line.getData();

                // Init autoscroll timer for carousel block
                d.stopAutoScrollTimer();
                // A new auto-scroll timer is started with the page item's scroll time only if
                // isAutoScrollTimerPresent reports none after the stop call.
                if (!d.isAutoScrollTimerPresent()) {
                    d.setAutoScrollTimer(scrollView.startAutoScrollTimer(d.getPageItem().getLayoutScrollTime()));
                }

                // Setup size
                Pair<Integer, Integer> sz = calcBlockSizeByImageSize(d.getPageItem().getLayoutItemMaxWidth(), d.getPageItem().getLayoutItemMaxHeight());
                int w = sz.first; // item width
                int h = sz.second; // item height

                // init
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rfl.getLayoutParams();
                // The rounded frame is as wide as one item, so only the current item is shown
                // through it.
                rlParams.width = w;
                rfl.setLayoutParams(rlParams);

                int maxHeight = -1;

                // The child count is trimmed from the end or grown with new cells of width w until
                // it equals the model size. Existing cells are reused and their width is reset in
                // the loop below.
                if (linearLayout.getChildCount() != eltsCount) {
                    // Bring the number of children to the number of items
                    while (linearLayout.getChildCount() > eltsCount) {
                        linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
                    }

                    while (linearLayout.getChildCount() < eltsCount) {
                        final VerticalViewCarouselCell carouselCell = (VerticalViewCarouselCell) factory.getInflater().inflate(R.layout.vertical_view_carousel_cell, null);
                        factory.getMainActivity().getUiManager().setDefaultFontForView(carouselCell);
                        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);

                        cellLayoutParams.setMargins(0, 0, marginValue, 0);
                        carouselCell.setLayoutParams(cellLayoutParams);
                        carouselCell.initialize();

                        linearLayout.addView(carouselCell);
                    }
                }

                final LinearLayout finalLinearLayout = linearLayout;

                // Init callback for container with fast child replacing while scrolling
                scrollView.setItemWidth(marginValue + w);
                scrollView.setItemCount(eltsCount);
                // On each current-item change, cells inside a window of R items around the current
                // index, where R is getRowsCountInDependOfTotalCarousels, load their cached image,
                // and all others get the loading drawable.
                scrollView.setOnCurrentItemChange(new CenterLockHorizontalScrollView.OnCurrentItemChange() {
                    @Override
                    public void onChange(int listChildIndex, int rlistSize) {

                        // Mark the items around the current one whose images are kept loaded
                        boolean[] isItemToRender = new boolean[rlistSize];

                        LogFactory.get().i(CarouselBlockController.class, "CAROUSEL: current = " + listChildIndex);

                        // When R is at least the number of items, every cell is rendered.
                        if (factory.verticalUi().getRowsCountInDependOfTotalCarousels() >= rlistSize) {
                            for (int i = 0; i < rlistSize; i++) {
                                isItemToRender[i] = true;
                            }
                        } else {

                            // The window runs (R - 1) / 2 items to each side of the current item,
                            // and one extra item on the right when R is even. With R 4 and current
                            // 5, that gives 4 to 7.
                            int s = listChildIndex - (factory.verticalUi().getRowsCountInDependOfTotalCarousels() - 1) / 2;
                            int e = listChildIndex + (factory.verticalUi().getRowsCountInDependOfTotalCarousels() - 1) / 2;

                            if (factory.verticalUi().getRowsCountInDependOfTotalCarousels() % 2 == 0) {
                                e++;
                            }

                            // The ends wrap around the list. With 10 items, R 3 and current 0, s
                            // becomes 9 and e stays 1, so items 9, 0 and 1 are rendered.
                            if (s < 0) {
                                s += rlistSize;
                            }

                            if (e >= rlistSize) {
                                e -= rlistSize;
                            }

                            // Starting one before s lets the pre-increment mark s first. When s is
                            // 0 this starts at -1, and the increment then yields 0.
                            int it = s - 1;
                            while (it != e) {
                                if (++it >= rlistSize) {
                                    it = 0;
                                }

                                isItemToRender[it] = true;
                            }
                        }

                        for (int i = 0; i < rlistSize; i++) { // add images
                            VerticalViewCarouselCell car = (VerticalViewCarouselCell) finalLinearLayout.getChildAt(i);
                            if (isItemToRender[i]) {
                                car.loadImageFromCache();
                            } else {
                                // Both image tags are reset along with the placeholder so the cell
                                // no longer keeps its previous image identity.
                                car.getImageView().setImageResource(R.drawable.loading);
                                car.getImageView().setTag(R.id.vertical_ui_image_md5, "");
                                car.getImageView().setTag(R.id.block_id_image, 0);
                            }
                        }
                    }
                });

                for (int idx = 0; idx < eltsCount; idx++) {

                    // Items are read starting at the line's data index, so the model must hold at
                    // least dataIndex plus the element count items.
                    CarouselCellItem el = m.getItem(line.getDataIndex() + idx);


                    VerticalUiCellCalculation cellCalc = (VerticalUiCellCalculation) factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id);

                    int calculatedHeight = 0 + cellCalc.getMargin();

                    VerticalViewCarouselCell carouselCell = (VerticalViewCarouselCell) linearLayout.getChildAt(idx);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) carouselCell.getLayoutParams();
                    params.width = w;
                    carouselCell.setLayoutParams(params);

                    // Setup captions height manually
                    CustomFont font = factory.getMainActivity().getUiManager().getDefaultFont();
                    int textHeightPx = factory.getUiCalculations().getHeightForTextForRes(
                            R.dimen.medium_text_size,
                            font.getTypeface(),
                            font.getScale());

                    // Caption height is twice the bottom rounded padding plus three lines of
                    // medium text, and it is zero when captions are hidden.
                    int winHeight = cellCalc.getBottomRoundedPadding() * 2 + textHeightPx * 3;

                    boolean displayCaption = d.pageItem.isLayoutDisplayCaption();
                    if (!displayCaption) {
                        winHeight = 0;
                    }

                    RelativeLayout.LayoutParams textBoxParams = (RelativeLayout.LayoutParams) carouselCell.getTextBoxLayout().getLayoutParams();
                    textBoxParams.height = winHeight;
                    carouselCell.getTextBoxLayout().setLayoutParams(textBoxParams);

                    calculatedHeight += winHeight;

                    if (idx == 0)
                        LogFactory.get().i(CarouselBlockController.class, "CAROUSEL: TEXT_H: " + winHeight);

                    // h is shared by every iteration, so the caption height is taken off it only
                    // once, on the first cell. With h 400, caption 90 and margin 10, h becomes 310
                    // and each cell's calculated height is 10 + 90 + 310 = 410.
                    if (idx == 0) {
                        h -= winHeight;
                    }

                    calculatedHeight += h;
                    // Because every cell gets the same h and caption height, maxHeight ends up
                    // equal to the first cell's calculated height.
                    maxHeight = (calculatedHeight > maxHeight) ? calculatedHeight : maxHeight;

                    int logicalImageType = line.getLineStyle();
                    // The logical image name combines the layout content, the cell index and the
                    // data index, so each cell and line pair gets its own name.
                    String uniqueName = "carousel_" + line.getData().getPageItem().getLayoutContent() + "_x" + idx + "_y" + line.getDataIndex();
                    carouselCell.showCaptions(displayCaption);
                    carouselCell.setData(line);

                    // blockTypeName is passed as 0, so setupCell always takes the branch that uses
                    // the cell's own destination.
                    setupCell(uniqueName, carouselCell, el, idx, eltsCount, w, h, logicalImageType, line.getData().pageItem, 0);
                }

                // The scroll view's callback is invoked once all cells are bound.
                scrollView.performCallback();

                // The line height is taken from an unspecified measure, while the view's layout
                // height is set separately to maxHeight.
                blockView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                int lineHeight = blockView.getMeasuredHeight();

                RecyclerView.LayoutParams rLayoutParams = (RecyclerView.LayoutParams) blockView.getLayoutParams();
                rLayoutParams.height = maxHeight;
                blockView.setLayoutParams(rLayoutParams);

                line.setLineHeight(lineHeight);

            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                VerticalViewMoreCell m = (VerticalViewMoreCell) blockView;
                setupMore(line, m);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                setupTitle(blockView, line);
            }
        } else {
            return;
        }
    }

    /**
     * Keeps the requested size unless it is wider than the screen minus two cell margins. In that
     * case it scales down and keeps the aspect ratio: with a 1040 pixel limit, a 1200 by 600 image
     * has ratio 2.0 and becomes 1040 by 520.
     */
    private Pair<Integer, Integer> calcBlockSizeByImageSize(int width, int height) {
        VerticalUiCellCalculation c = (VerticalUiCellCalculation) factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id);
        int w = factory.getUiCalculations().getScreenWidth() - 2 * c.getMargin(); // Screen width without side margins

        if (width > w) { // Apply factor
            float imageAspectRatio = (float) width / height; // New values of w, h
            height = (int) (w / imageAspectRatio);
            width = w;
        }

        return new Pair<>(width, height);
    }

    /**
     * Copies one CarouselCellItem and page-level settings into a cell view. The counter is
     * 1-based, so index 0 of 5 shows as 1 of 5. Block types 15 and 16 fall back to the layout
     * content when the cell's destination is empty, and every other type uses the cell's
     * destination as it is.
     */
    protected void setupCell(String imageUid, final VerticalViewCarouselCell forView, CarouselCellItem cell, int cellIndex, int cellCount, int itemWidth, int itemHeight, int logicalImageType, PageMasterItem data, int blockTypeName) {
        forView.setCarouselController(this);
        forView.setTitleText(cell.getCellText());
        forView.setCounterText(cellIndex + 1, cellCount);
        forView.setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        forView.setUrl(cell.getCellAtnUrl()); // Content Action URL

        if (15 == blockTypeName) {
            if (TextUtils.isEmpty(cell.getCellAtnDest())) {
                forView.setDestType(data.getLayoutContent());
            } else {
                forView.setDestType(cell.getCellAtnDest());
            }
        } else if (16 == blockTypeName) {
            if (TextUtils.isEmpty(cell.getCellAtnDest())) {
                forView.setDestType(data.getLayoutContent());
            } else {
                forView.setDestType(cell.getCellAtnDest());
            }
        } else {
            forView.setDestType(cell.getCellAtnDest());
        }
        forView.setLine1(cell.getCellText());

        forView.setImgUrl(cell.getCellImg());
        forView.setImgMd5(cell.getCellImgMd5());

        forView.setImageLogicalName(imageUid);
        forView.setNextScreenTitle(data.getLayoutNxtScrnTitle());
        forView.setPauseAudio(data.isLayoutPauseRadio());
        forView.setAnalyticsEvent(data.getEventName());

        // With display text set to 0, the captions just set are cleared again.
        if (data.getLayoutDisplayText() == 0) {
            forView.clearText();
        }
    }

    @Override
    protected int getLineType(PageMasterItem model) {
        return BlockFactory.LineTypes.TYPE_CAROUSEL_CELL;
    }
}
