/*
 * Builds and fills a vertical-UI block that shows RSS headlines as inline text-and-image cells.
 * createBlockData takes the content lines the base controller made, puts a share or title line in
 * front of them and a more line after them, and tags each line with a local id that packs its line
 * type. createHolder builds a view for that type, and updateUi decodes the type again to fill the
 * view. What updateUi draws depends on the state kept by RssTextImageBlockData: 0 draws nothing, 1
 * sizes and clears placeholders, and 2 binds items from the loaded RssChannel. preloadData starts
 * that block data's polling, which moves the state forward.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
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

public class RssTextImageBlockController extends BlockItemController {

    /**
     * Creates the block data type this controller works with. preloadData casts its argument to
     * this type, so block data handed to it has to be made here.
     */
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        RssTextImageBlockData ret = new RssTextImageBlockData(this, pageItem);
        registerBlock(ret);
        return ret;
    }

    @Override
    public void preloadData(VereticalUiBlockData blockData) {
        ((RssTextImageBlockData) blockData).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        // Lines already present after the base call count as the content lines, and the share,
        // title and more lines built below are placed around them.
        VereticalUiBlockData ret = super.createBlockData(pageItem);

        String title = pageItem.getLayoutTitle();
        String titleImageUrl = pageItem.getLayoutTitleImageUrl();
        // Content block type looked up from the layout content name. It is packed into every local
        // id made here, next to the line style and the line type.
        int lineStyle = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
        boolean hasTitle = false;
        boolean hasContent = false;
        VerticalUiLine titleLine = null;

        // share line replaces the title: 10 = Facebook, 20 = Twitter
        if (pageItem.isLayoutShare()) {
            // Only the two layout content types checked below produce a share line. Setting
            // hasTitle then stops a common title line from also being built.
            int layoutType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
            if (layoutType == 10 || layoutType == 20) {
                hasTitle = true;
                titleLine = new VerticalUiLine();
                titleLine.setController(this);
                titleLine.setData(ret);
                titleLine.setLineStyle(1);
                int titleType = (layoutType == 10 ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER);
                // The local id packs the flag, line style 1, the content block type and the line
                // type into one int. updateUi gets the line type back from it with
                // getLineTypeFromLocalId.
                titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), lineStyle, titleType));
                titleLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
            }
        }


        // A common title is built only when no share line was built, and only when either the
        // title text or the title image URL is non-empty.
        if (!hasTitle && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
            titleLine = new VerticalUiLine();
            titleLine.setController(this);
            titleLine.setData(ret);
            titleLine.setLineStyle(1);
            titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), lineStyle, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
            TypedUiCalculation cellCalculation = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell);
            titleLine.setLineHeight(cellCalculation.getCached(CalculationTypes.Height));
        }

        // The title line is inserted only when content lines exist, so a block without content
        // gets neither a title nor a more line.
        if (ret.getLines().size() > 0) {
            // When display text is 1, every content line gets the same fixed height: the cell
            // margin plus the inline height for 3 text lines. For example, a margin of 8 and an
            // inline height of 120 give 128.
            if (pageItem.getLayoutDisplayText() == 1) {
                UiCalculations calculations = factory.getUiCalculations();
                VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);
                int lineHeight = cellCalculation.getMargin() +
                        cellCalculation.getRssInlineHeight(calculations, 3);
                for (VerticalUiLine line : ret.getLines()) {
                    line.setLineHeight(lineHeight);
                }
            }
            if (titleLine != null) {
                // The title is inserted at index 0 after the height loop, so it keeps its own
                // height instead of the content height.
                ret.getLines().add(0, titleLine);
            }
            hasContent = true;
        }

        // Marks whichever line ends up first: the title or share line if there is one, otherwise
        // the first content line.
        if (ret.getLines().size() > 0) {
            ((VerticalUiLine) ret.getLines().get(0)).setBlockStart(true);
        }

        // The more line is appended last. It is added only when content exists and there is either
        // a more URL or a non-empty list of more URLs.
        if (hasContent && (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || pageItem.getLayoutMoreUrls().size() > 0)) {
            VerticalUiLine moreLine = new VerticalUiLine();
            moreLine.setController(this);
            moreLine.setData(ret);
            moreLine.setLineStyle(1);
            moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), lineStyle, BlockFactory.LineTypes.TYPE_COMMON_MORE));
            moreLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
            ret.getLines().add(moreLine);
        }

        return ret;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter mainScreenRecyclerAdapter, ViewGroup parent, int localId, int lineType, int columnCount, boolean isFragment) {
        VerticalItemView itemView = null;

        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            // setup more cell
            itemView = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(itemView);
            ((VerticalViewMoreCell) itemView).initialize();
            RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(layoutParams);
            ((VerticalViewMoreCell) itemView).setNextScreenTitle("");
            factory.getUiCalculations().setup(R.id.block_id_more_cell, itemView);
        } else if (lineType == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {

            UiCalculations calculations = factory.getUiCalculations();
            VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);

            itemView = new VerticalItemView(factory.getContext());
            // The row container takes its layout params from the inline-item calculation for the
            // given column count.
            itemView.setLayoutParams(cellCalculation.setupRssInlineItem(calculations, columnCount, factory.getLayoutManager().generateDefaultLayoutParams()));
            itemView.initialize();

            LinearLayout content = new LinearLayout(getFactory().getContext());
            content.setOrientation(LinearLayout.HORIZONTAL);
            itemView.addView(content);

            // One cell is made per column, side by side in the horizontal layout. updateUi looks
            // cells up by child index from 0 up to the line style, so it expects at least that
            // many cells here.
            for (int i = 0; i < columnCount; i++) {
                VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) factory.getInflater().inflate(R.layout.vertical_view_rss_image_layout, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
                cell.setLayoutParams(cellCalculation.setupRssInlineCellView(new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), calculations, 3));
                content.addView(cell);
                cell.initialize();

                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) cell.getContentImageView().getLayoutParams();
                // The image is square, and each side equals the inline height for 3 text lines,
                // which matches the 3 max lines set on the text.
                imageLayoutParams.height = cellCalculation.getRssInlineHeight(calculations, 3);
                imageLayoutParams.width = cellCalculation.getRssInlineHeight(calculations, 3);
                cell.getContentImageView().setLayoutParams(imageLayoutParams);
                cell.setMaxLines(3);
            }
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            // The title cell is registered under the title cell id, which is the id
            // createBlockData reads a cached height from for title lines.
            itemView = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(itemView);
            ((VerticalViewTitleCell) itemView).initialize();
            itemView.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
            factory.getUiCalculations().setup(R.id.block_id_title_cell, itemView);
        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER
                || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {

            // Each share type inflates its own layout. Both are then treated as share cells and
            // registered under the one share cell id.
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                itemView =
                        (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(itemView);
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                itemView =
                        (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(itemView);
            }

            if(itemView != null) {
                ((VerticalViewShareCell)itemView).initialize();
                RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemView.setLayoutParams(layoutParams);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, itemView);
            }
        }


        // setup view holder
        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(itemView);
        viewHolder.setController(this);
        viewHolder.setAdapter(mainScreenRecyclerAdapter);
        viewHolder.setBlockView(itemView);
        return viewHolder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        // The item view is read before the data null check. When the data is null, nothing is
        // changed.
        VerticalItemView itemView = ((VerticalItemView) line.getViewHolder().itemView);

        // The line type is decoded from the local id that createBlockData packed.
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        if(line.getData() == null){
            return;
        }

       // State 0 means polling has not started for this block, so the view is left as it is.
       if (line.getData().getState() == 0) {
           return;
       } else if (line.getData().getState() == 1) {
            if (lineType == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
                int height = 0;
                if (itemView != null) {
                    LinearLayout content = (LinearLayout) itemView.getChildAt(0);
                    for (int i = 0; i < content.getChildCount(); i++) {
                        VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) content.getChildAt(i);
                        cell.measure(0, 0);
                        height = Math.max(cell.getMeasuredHeight(), height);
                        cell.clearBlockData();
                    }
                    line.setLineHeight(height);
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                itemView.clearBlockData();
                setupTitle(itemView, line);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                itemView.clearBlockData();
                setupMoreForRss(line, (VerticalViewMoreCell) itemView);
            }
        } else if (line.getData().getState() == 2) {
            if (lineType == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
                RssChannel channel = (RssChannel) line.getData().getModel();
                // A negative data index or a missing channel leaves the row as it is.
                if (line.getDataIndex() < 0 || channel == null) {
                    return;
                }

                LinearLayout content = (LinearLayout) itemView.getChildAt(0);
                // The row height is the whole row's unspecified measurement plus its top and
                // bottom margins, read before the cells are rebound.
                itemView.measure(0, 0);
                int height = itemView.getMeasuredHeight() +
                        ((RecyclerView.LayoutParams) itemView.getLayoutParams()).topMargin +
                        ((RecyclerView.LayoutParams) itemView.getLayoutParams()).bottomMargin;

                // The line style gives the number of columns, and column i shows item dataIndex +
                // i. For dataIndex 4 and style 2, items 4 and 5 are shown. If the channel has only
                // 5 items, column 1 is cleared and shows the no-image picture.
                for (int i = 0; i < line.getLineStyle(); i++) {

                    int itemIndex = line.getDataIndex() + i;

                    if (itemIndex < channel.getItems().size()) {
                        RssItem item = channel.getItem(itemIndex);
                        VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) content.getChildAt(i);
                        // The image cache key combines the layout content, the column and the item
                        // index. For example, column 1 and item 5 give a key ending in _x1_y5.
                        String imageCacheKey = "rss_text_image_" + line.getData().getPageItem().getLayoutContent() + "_x" + i + "_y" + itemIndex;
                        setupCell(cell, imageCacheKey, item, line.getLineStyle(), line.getData().getPageItem().getParsedLayoutAlign(), line);
                    } else {
                        VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) content.getChildAt(i);
                        cell.clearBlockData();
                        factory.verticalUi().setImageToNoImage(cell.getContentImageView());
                        // Any missing item sets the height to 0, so a row that is not fully filled
                        // is collapsed.
                        height = 0;
                    }
                }
                line.setLineHeight(height);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                setupMoreForRss(line, (VerticalViewMoreCell) itemView);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                setupTitle(itemView, line);
            }
        }
    }

    /**
     * Binds one RSS item to a cell: the title as text and the first image if the item has one,
     * otherwise nulls. It also sets the line's analytics event, style and next screen title, and
     * the item's source, guid and link.
     */
    private void setupCell(VerticalViewRssTextImageCell cell, String imageCacheKey,
                           RssItem item, int lineStyle, int align, VerticalUiLine line) {
        cell.setData(line);
        cell.setContentText(item.getTitle());
        cell.setAnalyticsEvent(line.getData().getPageItem().getEventName());

        if (item.getImages().size() > 0) {
            RssItem.ImageInfo imageInfo = (RssItem.ImageInfo) item.getImages().get(0);
            cell.setContentImage(imageCacheKey, imageInfo.url, imageInfo.md5);
        } else {
            cell.setContentImage(null, null, null);
        }

        // Max lines is set to 3 again here. This is the same count used for the image size and the
        // inline height.
        cell.setMaxLines(3);
        cell.setContentStyle(lineStyle);
        cell.setSource(item.getSource());
        cell.setGuid(item.getGuid());
        cell.setNextScreenTitle(line.getData().getPageItem().getLayoutNxtScrnTitle());
        cell.setUrl(item.getLink());
    }

    /**
     * Every page item handled here yields the RSS text-image cell type.
     */
    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL;
    }
}
