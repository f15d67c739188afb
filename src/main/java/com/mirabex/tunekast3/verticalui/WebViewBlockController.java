/*
 * Builds and binds the rows of a web-view content block in the vertical main screen.
 * createBlockData() takes the lines from the base controller, can prepend a share or title header
 * line, and marks the first line as the block start. createHolder() inflates a view per line type.
 * For web-view cells it wraps a VerticalViewWebViewCell inside a plain VerticalItemView container,
 * and updateUi() reaches the cell through getChildAt(0). updateUi() either clears views or, for a
 * web-view cell, sizes the container from the item's image dimensions and text, then lets
 * setupCell() copy the item's fields into the cell and request its image.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

public class WebViewBlockController extends BlockItemController {


    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        // Each new block is registered with the controller before it is returned.
        WebViewBlockData blockData = new WebViewBlockData(this, pageItem);
        registerBlock(blockData);
        return blockData;
    }

    @Override
    public void preloadData(VereticalUiBlockData blockData) {
       ((WebViewBlockData) blockData).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData data = super.createBlockData(pageItem);

        String line1Info       = pageItem.getLayoutTitle();
        String line2Info       = pageItem.getLayoutTitleImageUrl();

        // The content type id is folded into every header line's local id, so line types stay
        // distinct per content type.
        int contentTypeInt = getFactory().getContentBlockTypeByName(pageItem.getLayoutContent());
        VerticalUiLine addLine = null;
        VerticalUiLine commonLine;
        boolean facebookedAdded = false;

        // A share header is built only for layout content types 10 and 20: 10 maps to a Facebook
        // share line and 20 to a Twitter one. Any other value falls through to the title check
        // below.
        if (pageItem.isLayoutShare()) {
            String types = pageItem.getLayoutContentType();

            int siType = BlockFactory.LayoutContentTypes.fromString(types);

            if (siType == 10 || siType == 20) {
                commonLine = addLine = new VerticalUiLine();
                commonLine.setController(this);
                commonLine.setData(data);
                commonLine.setLineStyle(1);
                int lineType = (siType == 10) ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK
                        : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;


                commonLine.setType(BlockFactory.getLocalId(true, commonLine.getLineStyle(),
                        contentTypeInt, lineType));
                commonLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
                facebookedAdded = true;
            }


        }

        // A title header is added only when no share header was made and the layout has either a
        // title or a title image URL.
        if (( !facebookedAdded ) && (!TextUtils.isEmpty(line1Info) || !TextUtils.isEmpty(line2Info))) {
            commonLine = addLine = new VerticalUiLine();
            commonLine.setController(this);
            commonLine.setData(data);
            commonLine.setLineStyle(1);

            commonLine.setType(BlockFactory.getLocalId(true, commonLine.getLineStyle(),
                    contentTypeInt, BlockFactory.LineTypes.TYPE_COMMON_TITLE));

            TypedUiCalculation d = (TypedUiCalculation) getFactory().getUiCalculations().getCalculation(R.id.block_id_title_cell);
            commonLine.setLineHeight(d.getCached(CalculationTypes.Height));
        }


        // Headers are attached only when the base data produced at least one line, so an empty
        // block stays empty.
        if (data.getLines().size() > 0) {

            if (pageItem.getLayoutDisplayText() == 1) { //display text

                UiCalculations c =  getFactory().getUiCalculations();
                VerticalUiCellCalculation calc = (VerticalUiCellCalculation)
                        c.getCalculation(R.id.n_vertical_cell_id);

                int margin = calc.getMargin();

                for (VerticalUiLine l:data.getLines()) {
                    int size = calc.getImageSize(c, l.getLineStyle());
                    // Every existing line gets the height of a cell with three lines of medium
                    // text plus half a margin. This matches the container height that
                    // createHolder() sets, plus the top margin it applies.
                    l.setLineHeight(calc.getItemHeightWithFontSize(c,size, 3,  R.dimen.medium_text_size) + (margin / 2));

                }
            }

            if (addLine != null) {
                // The header is inserted after the resize loop, so it keeps the share or title
                // height set above.
                data.getLines().add(0, addLine);
            }
        }


        if (data.getLines().size() > 0) {
            // Whichever line ends up first, header or cell, is flagged as the start of the block.
            data.getLines().get(0).setBlockStart(true);
        }
        return data;
    }

    /**
     * Each branch inflates its own layout. The share and title branches also register the view
     * with its UI calculation. A line type matched by none of the branches leaves view null when
     * it reaches the holder.
     */
    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int lineType, int lineStyle, boolean forLoading) {

        RecyclerView.LayoutParams params;
        VerticalItemView view = null;

        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {

            VerticalViewMoreCell tmpView = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(tmpView);

            view = tmpView;
            tmpView.initialize();
            params = factory.getLayoutManager().generateDefaultLayoutParams();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            params.width = -1;
            params.height = -2;
            tmpView.setLayoutParams(params);
            tmpView.setNextScreenTitle("");

            factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
        } else if (lineType == BlockFactory.LineTypes.TYPE_WEBVIEW_CELL) {

            UiCalculations c =  getFactory().getUiCalculations();
            VerticalUiCellCalculation calc = (VerticalUiCellCalculation)
                    c.getCalculation(R.id.n_vertical_cell_id);

            // The plain container carries the RecyclerView params and margins; updateUi() later
            // replaces its height with the measured one.
            view = new VerticalItemView(getFactory().getContext());
            int size = calc.getImageSize(c, lineStyle);

            int imageHeight =  calc.getItemHeightWithFontSize(c,size, 3,  R.dimen.medium_text_size);

            int margin = calc.getMargin();

            params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = -1;
            params.height = imageHeight;
            // A top margin of half the gap and no bottom margin means stacked cells are separated
            // by half a margin each.
            params.setMargins(margin, margin / 2, margin ,0);

            view.setLayoutParams(params);
            view.initialize();

            VerticalViewWebViewCell tmpView = (VerticalViewWebViewCell) factory.getInflater().inflate(R.layout.vertical_view_webview_cell, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(tmpView);

            // The inner cell fills its container and is added as child 0, which is the index
            // updateUi() reads.
            tmpView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            view.addView(tmpView);
            tmpView.initialize();
            tmpView.setMaxLines(3);

        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell tmpView = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(tmpView);

            view = tmpView;
            tmpView.initialize();
            tmpView.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());

            factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
        } else if ((lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) || ( lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK)) {
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                VerticalViewShareWithTwitterCell tmpView = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(tmpView);
                view = tmpView;
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                VerticalViewShareWithFacebookCell tmpView = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(tmpView);
                view = tmpView;
            }

            if (view != null){
                view.initialize();
                params = factory.getLayoutManager().generateDefaultLayoutParams();
                params.width = -1;
                params.height = -2;
                view.setLayoutParams(params);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
            }

        }

        VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(view);

        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView lineView = line.getViewHolder().getBlockView();

        int oldType = BlockFactory.getLineTypeFromLocalId(line.getType());

        // A state of 0 or missing data leaves the views untouched. State 1 clears the views, and
        // state 2 binds the model.
        if (line.getData() != null && line.getData().getState() != 0) {
            if (line.getData().getState() == 1) {

                if (oldType == BlockFactory.LineTypes.TYPE_WEBVIEW_CELL) {
                    if (lineView != null) {
                        ((VerticalViewWebViewCell)lineView.getChildAt(0)).clearBlockData();
                    }
                } else if (oldType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    lineView.clearBlockData();
                } else if (oldType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    lineView.clearBlockData();
                    setupMore(line, (VerticalViewMoreCell) lineView);
                }

            } else if (line.getData().getState() == 2) {



                if (oldType == BlockFactory.LineTypes.TYPE_WEBVIEW_CELL) {
                    WebViewCellMaster cellsMaster = (WebViewCellMaster) line.getData().getModel();
                    if (line.getDataIndex() >= 0 && cellsMaster != null) {
                        WebViewCellItem cellItem = cellsMaster.getItem(line.getDataIndex());


                        // With screen width 1080 and margin 20, an item of "2080" by "1000"
                        // becomes 1040 by 500.
                        Pair<Integer, Integer> creativeSize = calcBlockSizeByImageSize(cellItem.getCellImageWidth(), cellItem.getCellImageHeight());

                        // Short images are raised to the atlas minimum height. For example, with a
                        // minimum of 300, a height of 250 becomes 300 and a height of 500 stays
                        // 500.
                        int graphicsContainerHeight = (creativeSize.second < factory.getUiCalculations().getMinimalHeightForLargeImagesFromAtlas()) ?
                                factory.getUiCalculations().getMinimalHeightForLargeImagesFromAtlas() :
                                creativeSize.second;

                        VerticalUiCellCalculation calculation =
                                (VerticalUiCellCalculation) factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id);

                        int containerHeight = graphicsContainerHeight + calculation.getMargin();

                        VerticalViewWebViewCell vForUpdate = (VerticalViewWebViewCell) lineView.getChildAt(0);

                        if (!TextUtils.isEmpty(cellItem.getCellText())) {
                            CustomFont defaultMain = factory.getMainActivity().getUiManager().getDefaultFont();
                            int heightForText = factory.getUiCalculations().getHeightForTextForRes(
                                    R.dimen.medium_text_size,
                                    defaultMain.getTypeface(),
                                    defaultMain.getScale());

                            RelativeLayout.LayoutParams atlasCellParams = (RelativeLayout.LayoutParams) vForUpdate.getTitleView().getLayoutParams();
                            // The title strip gets one text line's height plus the rounded padding
                            // at both top and bottom, and the container grows by the same amount.
                            atlasCellParams.height = heightForText + calculation.getBottomRoundedPadding()*2;
                            vForUpdate.getTitleView().setLayoutParams(atlasCellParams);

                            containerHeight += (heightForText + calculation.getBottomRoundedPadding()*2);

                            vForUpdate.showTitle();
                        } else {
                            vForUpdate.hideTitleView();
                        }

                        // The container height is graphics + margin + optional title. For example,
                        // 500 + 20 + (40 + 2 × 8) = 576.
                        RecyclerView.LayoutParams commonCellParams = (RecyclerView.LayoutParams) lineView.getLayoutParams();
                        commonCellParams.height = containerHeight;
                        lineView.setLayoutParams(commonCellParams);

                        int lineStyle = line.getLineStyle();
                        // The id combines the layout content with the data index, for example
                        // "web_view_news_x0_y2", and is passed to the image loader as the view
                        // name.
                        String blockViewId =  "web_view_" + line.getData().getPageItem().getLayoutContent() + "_x0_y" + line.getDataIndex();

                        vForUpdate.setData(line);

                        setupCell(blockViewId,
                                vForUpdate,
                                cellItem,
                                creativeSize.first,
                                creativeSize.second,
                                lineStyle,
                                line.getData().pageItem,
                                0);

                        // The margin is subtracted again, so in the example above the line height
                        // is 556.
                        line.setLineHeight(containerHeight - calculation.getMargin());
                    }
                } else if (oldType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    setupMore(line, (VerticalViewMoreCell) lineView);
                }  else if (oldType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    setupTitle(lineView, line);
                }
            }
        }

    }

    // Images wider than the available width are scaled down, keeping the aspect ratio
    private Pair<Integer, Integer> calcBlockSizeByImageSize(String imageWidth, String imageHeight) {
        Pair<Integer, Integer> results;
        int finalWidth, finalHeight;
        int marginBetweenTwoElements = (((VerticalUiCellCalculation)
                factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id)).getMargin());
        // The width limit is the screen width minus a margin on each side.
        int widthLimit = factory.getUiCalculations().getScreenWidth() - 2 * marginBetweenTwoElements;

        // A missing or non-numeric width falls back to the limit, and a bad height falls back to
        // the same value, giving a square.
        try {
            finalWidth = Integer.valueOf(imageWidth);
        } catch (Exception e) {
            finalWidth = widthLimit;
        }

        try {
            finalHeight = Integer.valueOf(imageHeight);
        } catch (Exception e) {
            finalHeight = widthLimit;
        }

        if (finalWidth > widthLimit) {
            // A height of 0 here makes the ratio infinite, and the scaled height becomes 0.
            float sizeKoefficient = (float) finalWidth / (float) finalHeight;
            finalHeight = (int) (widthLimit / sizeKoefficient);
            finalWidth = widthLimit;
        }

        results = new Pair<Integer, Integer>(finalWidth, finalHeight);
        return results;
    }


    /**
     * setTitleText() shows or hides the title strip before setMaxLines() fixes it at three lines.
     * The width and height are the scaled creative size, used for the image load, while the image
     * view itself takes the parent's width and the given height.
     */
    protected void setupCell(String name,
            VerticalViewWebViewCell v,
            WebViewCellItem cellItem,
            int width,
            int height,
            int viewStyle,
            PageMasterItem pageItem,
            int dataIndex) {
        v.setWebController(this);
        v.setTitleText(cellItem.getCellText());
        v.setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, height);
        v.setUrl(cellItem.getCellAtnUrl());


        // For data index 15 or 16, an empty cell destination falls back to the layout content.
        // updateUi() passes 0, so its cells always use the cell's own destination.
        if (15 == dataIndex) {
            if (TextUtils.isEmpty(cellItem.getCellAtnDest())) {
                v.setDestType(pageItem.getLayoutContent());
            } else {
                v.setDestType(cellItem.getCellAtnDest());
            }
        } else if (16 == dataIndex) {
            if (TextUtils.isEmpty(cellItem.getCellAtnDest())) {
                v.setDestType(pageItem.getLayoutContent());
            } else {
                v.setDestType(cellItem.getCellAtnDest());
            }
        }
       else
            {
            v.setDestType(cellItem.getCellAtnDest());
        }

        v.setMaxLines(3);

        v.setLine1(cellItem.getCellText());

        v.setImgUrl(cellItem.getCellImg());
        v.setImgMd5(cellItem.getCellImgMd5());

        v.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());

        v.setPauseAudio(pageItem.isLayoutPauseRadio());
        v.setAnalyticsEvent(pageItem.getEventName());
        // With text display off, only the text is emptied. Visibility set by setTitleText() stays,
        // so a non-empty title keeps its strip.
        if (pageItem.getLayoutDisplayText() == 0){
            v.clearText();
        }

        // The image is requested with the atlas chosen for the line style and the scaled size
        // computed in updateUi().
        getFactory().verticalUi().checkAndLoadImage(name, cellItem.getCellImg(), cellItem.getCellImgMd5(),
                v.getImageView(), factory.verticalUi().getAtlasForViewStyle(viewStyle), width, height, true);

    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_WEBVIEW_CELL;
    }


}
