/*
 * Builds and renders a vertical-list block that shows an RSS channel as rows of cells.
 * createBlockData takes the content lines from the base controller and may put a share line or a
 * title line before them. It then flags the first line as the block start and may append a "more"
 * line. createHolder inflates the views for each line type, and updateUi fills them from the
 * block's RssBlockData according to its state: cells are cleared while waiting and bound to
 * RssItems through setupCell once loaded. preloadData starts that data's polling, which drives the
 * state changes updateUi reads, and line heights and cell sizes come from the factory's
 * UiCalculations.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

import java.io.Serializable;

public class RssBlockController extends BlockItemController {
    /**
     * Serializable holder for a style array of shorts plus a single last-elements style value.
     */
    public static class RssBlockStyle implements Serializable {
        private static final long serialVersionUID = -2457695522431030214L;

        private short lastElementsStyle;
        /**
         * Starts as an empty array, so getStyle returns null only if setStyle was given null.
         */
        private short[] style = new short[0];

        public short getLastElementsStyle() {
            return lastElementsStyle;
        }

        /**
         * Replaces the style with a new array narrowed from s, while a null s leaves the current
         * array untouched. A null element throws NullPointerException on shortValue, and values
         * outside the short range wrap; for example 40000 becomes -25536.
         */
        public void copyStyleFrom(Integer[] s) {
            if (s != null) {
                style = new short[s.length];
                for (int i = 0; i < s.length; i++) {
                    style[i] = s[i].shortValue();
                }
            }
        }

        public void setLastElementsStyle(short lastElementsStyle) {
            this.lastElementsStyle = lastElementsStyle;
        }

        public short[] getStyle() {
            return style;
        }

        public void setStyle(short[] style) {
            this.style = style;
        }
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
        // Each block created here is passed to registerBlock before the base controller receives
        // it.
        RssBlockData blockData = new RssBlockData(this, item);
        registerBlock(blockData);
        return blockData;
    }

    /**
     * The cast relies on data having come from newBlockDataData; startPolling moves a block at
     * state 0 to the waiting state 1.
     */
    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((RssBlockData) data).startPolling();
    }

    @Override
    protected int getLineType(PageMasterItem item) {
        // Every content line of this block uses the RSS cell type, which createHolder turns into a
        // horizontal row of RSS cells.
        return BlockFactory.LineTypes.TYPE_RSS_CELL;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        // The base controller supplies the content lines; the rest of this method only adds header
        // and footer lines around them.
        VereticalUiBlockData data = super.createBlockData(item);
        VerticalUiLine titleBlockItem, shareBlockItem = null;

        titleBlockItem = null;

        String layoutTitle = item.getLayoutTitle();
        String layoutTitleImageUrl = item.getLayoutTitleImageUrl();
        boolean showTitle = false;
        // contentTypeId goes into the local id of every added line, together with line style 1 and
        // the line type, and updateUi later recovers the type through getLineTypeFromLocalId.
        int contentTypeId = factory.getContentBlockTypeByName(item.getLayoutContent());

        if (item.isLayoutShare()) {
            // A share line takes precedence over a title line. Any data type other than the two
            // share values leaves shareBlockItem null, so the title branch below is used instead.
            int dataType = BlockFactory.LayoutContentTypes.fromString(item.getLayoutContentType());

            // 10 is a Facebook share block, 20 a Twitter share block.
            if (dataType == 10 || dataType == 20) {

                shareBlockItem = new VerticalUiLine();

                shareBlockItem.setController(this);
                shareBlockItem.setData(data);
                shareBlockItem.setLineStyle(1);

                int localId = dataType == 10 ?
                        BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;

                shareBlockItem.setType(BlockFactory.getLocalId(true, shareBlockItem.getLineStyle(), contentTypeId, localId));
                // This reads the share-cell height, the same calculation id that createHolder sets
                // up from an inflated share view.
                shareBlockItem.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
            }
        }

        if (shareBlockItem == null) {

            // A title line is built only when there is no share line and either the title text or
            // the title image URL is non-empty.
            if (!TextUtils.isEmpty(layoutTitle) || !TextUtils.isEmpty(layoutTitleImageUrl)) {

                titleBlockItem = new VerticalUiLine();

                titleBlockItem.setController(this);
                titleBlockItem.setData(data);
                titleBlockItem.setLineStyle(1);
                titleBlockItem.setType(BlockFactory.getLocalId(true, titleBlockItem.getLineStyle(), contentTypeId, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
                // Uses the cached height of the title-cell calculation, which createHolder sets up
                // from a title view.
                titleBlockItem.setLineHeight(((TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell)).getCached
                        (CalculationTypes.Height));
            }
        }

        // Header lines are added only when the base produced content lines. An empty block gets no
        // header, no block-start flag and no more line, because showTitle stays false.
        if (data.getLines().size() > 0) {
            // With display-text value 1, each content line's height is recomputed for four text
            // lines, matching setMaxLines(4) in the cells. This runs before the header is
            // inserted, so only content lines are resized.
            if (item.getLayoutDisplayText() == 1) {
                UiCalculations uiCalculations = factory.getUiCalculations();
                VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);

                for (VerticalUiLine line : data.getLines()) {
                    line.setLineHeight(cellCalculation.calculateLineItemHeight(uiCalculations, line.getLineStyle(), 4));
                }
            }

            if (shareBlockItem != null) {
                // Inserting at index 0 keeps the header above the content lines.
                data.getLines().add(0, shareBlockItem);
            } else if (titleBlockItem != null)
                data.getLines().add(0, titleBlockItem);

            showTitle = true;
        }

        // Runs after the header is inserted, so the header if present, or otherwise the first
        // content line, carries the block-start flag.
        if (data.getLines().size() > 0) {
            data.getLines().get(0).setBlockStart(true);
        }

        // The more line is appended last, and only when content exists and there is a non-empty
        // more URL or at least one entry in the more-URL list.
        if (showTitle && (!TextUtils.isEmpty(item.getLayoutMoreUrl()) || item.getLayoutMoreUrls().size() > 0)) {
            // Adding more link.
            VerticalUiLine more = new VerticalUiLine();

            more.setController(this);
            more.setData(data);
            more.setLineStyle(1);
            more.setType(BlockFactory.getLocalId(true, more.getLineStyle(), contentTypeId, BlockFactory.LineTypes.TYPE_COMMON_MORE));
            more.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));

            data.getLines().add(more);
        }

        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, final ViewGroup parent, int lineStyle, int lineType, int
            itemsCount, boolean create) {
        VerticalItemView view = null;

        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            // Create More item.
            VerticalViewMoreCell more = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);

            view = more;

            factory.getMainActivity().getUiManager().setDefaultFontForView(view);

            more.initialize();

            // Layout params come from the recycler's layout manager and are set to full width with
            // a height that wraps the content.
            RecyclerView.LayoutParams linearLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();

            linearLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            linearLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            more.setLayoutParams(linearLayoutParams);
            more.setNextScreenTitle("");

            // Hands the new view to the more-cell calculation, the same id whose height
            // createBlockData reads for the more line.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
        } else if (lineType == BlockFactory.LineTypes.TYPE_RSS_CELL) {

            UiCalculations calculations = factory.getUiCalculations();

            VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);

            view = new VerticalItemView(getFactory().getContext());

            // One square image side is derived from the number of cells in the row.
            int viewSize = cellCalculation.getImageSize(calculations, itemsCount);

            // Stores the image side as a (width, height) pair that updateUi reads back and passes
            // on to setupCell.
            view.setTag(R.id.block_view_size_id_tag, new Pair(viewSize, viewSize));

            view.setLayoutParams(cellCalculation.setupLineItem(calculations, itemsCount, 4, factory.getLayoutManager()
                    .generateDefaultLayoutParams()));
            view.initialize();

            // This horizontal layout is the view's first child, and updateUi relies on
            // getChildAt(0) being this row and on child i being the cell for column i.
            LinearLayout line = new LinearLayout(getFactory().getContext());

            line.setOrientation(LinearLayout.HORIZONTAL);
            view.addView(line);

            int itemHeight = cellCalculation.getItemHeight(calculations, viewSize, 4);

            // Builds itemsCount cells, each viewSize wide and itemHeight tall, with its image
            // forced to a viewSize square.
            for (int i = 0; i < itemsCount; i++) {
                VerticalViewRssCell rssCell = (VerticalViewRssCell) factory.getInflater().inflate(R.layout.vertical_view_rss_cell, null);

                factory.getMainActivity().getUiManager().setDefaultFontForView(rssCell);

                rssCell.setLayoutParams(cellCalculation.setupCellView(new LinearLayout.LayoutParams(viewSize, itemHeight)));

                line.addView(rssCell);
                rssCell.initialize();

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rssCell.getImageView().getLayoutParams();

                lp.height = lp.width = viewSize;

                rssCell.getImageView().setLayoutParams(lp);

                rssCell.setMaxLines(4);
            }

        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            // Create title item.
            VerticalViewTitleCell title = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);

            view = title;

            factory.getMainActivity().getUiManager().setDefaultFontForView(view);

            title.initialize();

            title.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());

            factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK)

        {
            VerticalItemView share = null;

            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                share = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                view = share;
                factory.getMainActivity().getUiManager().setDefaultFontForView(view);
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                share = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                view = share;
                factory.getMainActivity().getUiManager().setDefaultFontForView(view);
            }

            if (view != null) {
                share.initialize();

                RecyclerView.LayoutParams linearLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();

                linearLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                linearLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

                share.setLayoutParams(linearLayoutParams);

                factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
            }
        }

        // The holder wraps whichever view the matching branch built and links it back to this
        // controller and the adapter.
        VerticalUiViewHolder holder = new VerticalUiViewHolder(view);

        holder.setController(this);
        holder.setAdapter(adapter);

        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {

        VerticalItemView view = (VerticalItemView) line.getViewHolder().itemView;
        // The line type is decoded from the local id that createBlockData composed.
        int viewType = BlockFactory.getLineTypeFromLocalId(line.getType());

        // Block states: 0 - not started, 1 - waiting for data, 2 - loaded.
        if (line.getData() != null && line.getData().getState() != 0) {
            // State 0 leaves the view untouched. State 1 clears content, and state 2 binds the
            // loaded channel.
            if (line.getData().getState() == 1) {

                if (viewType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
                    // Clear view for waiting state for RSS block.
                    if (view != null) {
                        // While waiting, every RSS cell in the row is cleared so it shows no
                        // content from a previous binding.
                        LinearLayout l = (LinearLayout) view.getChildAt(0);

                        for (int i = 0; i < l.getChildCount(); i++) {
                            VerticalViewRssCell cell = (VerticalViewRssCell) l.getChildAt(i);

                            cell.clearBlockData();
                        }
                    }

                } else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    view.clearBlockData();
                } else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    view.clearBlockData();
                    // The more line is still configured while waiting, so it stays usable before
                    // the feed arrives.
                    setupMoreForRss(line, (VerticalViewMoreCell) view);
                }

            } else if (line.getData().getState() == 2) {
                if (viewType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
                    RssChannel data = (RssChannel) line.getData().getModel();

                    // A negative data index or a missing channel leaves the cells as they were.
                    if (line.getDataIndex() >= 0 && data != null) {

                        LinearLayout l = (LinearLayout) view.getChildAt(0);
                        // Setup cells.
                        Pair size = (Pair) view.getTag(R.id.block_view_size_id_tag);

                        // The line style is used as the number of cells in the row, and cell i
                        // shows item dataIndex + i. With dataIndex 6, style 3 and 7 items, cell 0
                        // shows item 6, while cells 1 and 2 are cleared and get the no-image
                        // placeholder.
                        for (int i = 0; i < line.getLineStyle(); i++) {
                            int itemIndex = line.getDataIndex() + i;

                            if (itemIndex < data.getItems().size()) {
                                RssItem item = data.getItem(itemIndex);
                                VerticalViewRssCell cell = (VerticalViewRssCell) l.getChildAt(i);
                                // The cache key combines the item type from the local id, the
                                // column and the data index; column 2 at dataIndex 6 gives
                                // "rss_<type>_x2_y6".
                                String imageCacheKey = "rss_" +
                                        BlockFactory.getItemTypeFromLocalId(line.getType()) +
                                        "_x" + i +
                                        "_y" + line.getDataIndex();

                                setupCell(imageCacheKey, cell, item, (int) size.first, (int) size.second, line.getLineStyle(), line.getData().getPageItem());
                                cell.setData(line);
                            } else {
                                VerticalViewRssCell cell = (VerticalViewRssCell) l.getChildAt(i);

                                cell.clearBlockData();

                                factory.verticalUi().setImageToNoImage(cell.getImageView());
                            }
                        }
                    }
                } else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    setupMoreForRss(line, (VerticalViewMoreCell) view);
                } else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    setupTitle(view, line);
                }
            }
        }
    }

    /**
     * Binds one RssItem to a cell. The title becomes the content text, which is cleared again when
     * the page item's display-text value is 0. Link, source, guid and the image fields are set,
     * and the image is then loaded under atlasFileName using the atlas for the line style.
     */
    private void setupCell(String atlasFileName, VerticalViewRssCell cell, RssItem item, int imageWidth, int imageHeight, int lineStyle, PageMasterItem pageItem) {
        cell.setContentText(item.getTitle());

        if (pageItem.getLayoutDisplayText() == 0) {
            cell.clearText();
        }

        cell.setSource(item.getSource());
        cell.setGuid(item.getGuid());
        cell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
        cell.setAnalyticsEvent(pageItem.getEventName());

        cell.setMaxLines(4);


        RssItem.ImageInfo imageInfo = null;

        // Only the first image of an item is used; an item without images passes a null URL to the
        // image loader.
        if (item.getImages().size() > 0) {
            imageInfo = item.getImages().get(0);
        }

        cell.setUrl(item.getLink());

        if (imageInfo != null) {
            cell.setImgUrl(imageInfo.url);
            cell.setImgMd5(imageInfo.md5);
        }

        String url = null, md5 = null;
        Integer width = null, height = null;

        if (imageInfo != null) {
            // URL and md5 are passed on only together, and only when the URL is non-empty.
            if (!TextUtils.isEmpty(imageInfo.url)) {
                url = imageInfo.url;
                md5 = imageInfo.md5;
            }

            // Dimensions are passed only when both are positive; for example, 300 x 0 sends null
            // for both.
            if (imageInfo.width > 0 && imageInfo.height > 0) {
                width = imageInfo.width;
                height = imageInfo.height;
            }
        }

        getFactory().verticalUi().checkAndLoadImage(
                atlasFileName, url,
                md5, cell.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(lineStyle),
                width, height,
                true);

        // Hand the configured cell to the testing helper.
        factory.getTestingHelper().test(7350, cell, item, pageItem, this, factory, lineStyle);
    }
}
