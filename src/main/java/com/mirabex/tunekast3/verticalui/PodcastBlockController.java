/*
 * Builds the rows of a podcast block in a vertical list, creates a view for each row type and
 * fills those views according to the block's loading state. newBlockDataData creates and registers
 * a PodcastBlockData, and preloadData starts its polling. createBlockData takes the item rows
 * built by the superclass, puts a share or title row and a search row in front of them, and adds a
 * "more" row at the end. createHolder inflates and sizes one view per row type. updateUi reads the
 * shared state of the block data: 0 draws nothing, 1 clears the cells, and 2 fills them from the
 * polled PodcastCellMaster through setupCell, setupSearch, setupTitle or setupMore.
 */
package com.mirabex.tunekast3.verticalui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

public class PodcastBlockController extends BlockItemController{
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
        // registerBlock is called with the new data before it is returned, so the data is
        // registered before any caller receives it.
        PodcastBlockData data = new PodcastBlockData(this, item);
        registerBlock(data);
        return data;
    }

    @Override
    public void preloadData(VereticalUiBlockData data) {
        // The cast only works for data made by newBlockDataData; any other VereticalUiBlockData
        // subclass throws ClassCastException here.
        PodcastBlockData pblock = (PodcastBlockData)data;
        pblock.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        // The superclass builds the item rows. Whether it produced any rows decides below whether
        // the header, search and more rows are added at all.
        VereticalUiBlockData data = super.createBlockData(item);
        String title = item.getLayoutTitle();
        String titleUrl = item.getLayoutTitleImageUrl();

        BlockFactory factory = getFactory();
        // styleLocalId is packed into the local id of every row built here, together with the line
        // style and the row type, through BlockFactory.getLocalId.
        int styleLocalId = factory.getContentBlockTypeByName(item.getLayoutContent());

        boolean shared = false;
        VerticalUiLine titleLine = null;
        if (item.isLayoutShare()) {
            // Content type 10 gives a Facebook share row and 20 a Twitter share row. Any other
            // value leaves shared false, so the plain title check below still runs.
            int share_type = BlockFactory.LayoutContentTypes.fromString(item.getLayoutContentType());
            if (share_type == 10
                    || share_type == 20) {
                titleLine = new VerticalUiLine();

                shared = true;
                titleLine.setController(this);
                titleLine.setData(data);

                titleLine.setLineStyle(1);
                int type = share_type == 10
                        ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK
                        : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), styleLocalId, type));
                // The share row's height is read from the calculation registered under the
                // share-cell id, which createHolder sets up with an inflated share view.
                int totalHeight = getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height);
                titleLine.setLineHeight(totalHeight);
            }
        }
        // A title row is only built when no share row was made and there is a title text or a
        // title image URL. A share row therefore takes the place of the title.
        if (!shared && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleUrl))) {
            titleLine = new VerticalUiLine();

            titleLine.setController(this);
            titleLine.setData(data);

            titleLine.setLineStyle(1);
            int type = BlockFactory.LineTypes.TYPE_COMMON_TITLE;
            titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), styleLocalId, type));

            UiCalculations _calculations = factory.getUiCalculations();
            TypedUiCalculation uiCalculation = (TypedUiCalculation) _calculations.getCalculation(R.id.block_id_title_cell);
            int totalHeight = uiCalculation.getCached(CalculationTypes.Height);
            titleLine.setLineHeight(totalHeight);
        }

        // The search row is always built, but it is only inserted when the superclass produced
        // item rows.
        VerticalUiLine line = new VerticalUiLine();
        line.setController(this);
        line.setData(data);

        line.setLineStyle(1);
        int type = BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL;
        line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), styleLocalId, type));

        UiCalculations _calculations = factory.getUiCalculations();
        // The search row's height is the sum of three cached values, for example a top margin of
        // 8, a height of 48 and a bottom margin of 8 give 72.
        int totalHeight = 0;
        {
            TypedUiCalculation uiCalculation = (TypedUiCalculation) _calculations.getCalculation(R.id.block_id_podcast_search_cell);
            totalHeight += uiCalculation.getCached(CalculationTypes.TopMargin);
            totalHeight += uiCalculation.getCached(CalculationTypes.Height);
            totalHeight += uiCalculation.getCached(CalculationTypes.BottomMargin);
        }

        line.setLineHeight(totalHeight);

        boolean hasLines = false;
        if (data.getLines().size() > 0) {
            hasLines = true;
            // With display text set to 1, each item row's height is recalculated with view style
            // 2, the same compound type that createHolder uses for playlist rows. This loop runs
            // before the title and search rows are inserted, so their heights are not overwritten.
            if (item.getLayoutDisplayText() == 1) {

                VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) _calculations.getCalculation(R.id.n_vertical_cell_id);
                int viewStyle = 2;
                for (VerticalUiLine _line : data.getLines()) {
                    int height = cellCalculation.calculateLineItemHeight(_calculations, _line.getLineStyle(), viewStyle);
                    _line.setLineHeight(height);
                }

            }
            // Resulting order: title or share row at 0, search row at 1, then the item rows.
            // Without a header the search row takes index 0.
            if (titleLine != null) {
                data.getLines().add(0, titleLine);
                data.getLines().add(1, line);
            } else {
                data.getLines().add(0, line);
            }
        }

        // The size check covers the case where the superclass produced no rows; then nothing was
        // inserted and there is no first row to mark as the block start.
        if (data.getLines().size() > 0)
            data.getLines().get(0).setBlockStart(true);

        if (hasLines) {
            // The "more" row needs item rows and either a single more URL or a non-empty list of
            // more URLs. It is appended after all other rows.
            if (!TextUtils.isEmpty(item.getLayoutMoreUrl()) || item.getLayoutMoreUrls().size() > 0) {
                VerticalUiLine moreLine = new VerticalUiLine();
                moreLine.setController(this);
                moreLine.setData(data);

                moreLine.setLineStyle(1);
                int more_type = BlockFactory.LineTypes.TYPE_COMMON_MORE;
                moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), styleLocalId, more_type));

                int moreHeight = getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height);
                moreLine.setLineHeight(moreHeight);

                data.getLines().add(moreLine);
            }
        }

        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup root, int viewStyle, int viewType, int lineStyle, boolean analyticsEnabled) {
        BlockFactory factory = getFactory();
        UiCalculations uiCalculations = factory.getUiCalculations();
        VerticalItemView view = null;
        LayoutInflater inflater = getFactory().getInflater();

        // The if blocks below are not exclusive. For the more and search types, the else branch of
        // the playlist check is also entered, but none of its type checks match, so the view set
        // here is kept.
        if (viewType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell block = (VerticalViewMoreCell) inflater.inflate(R.layout.vertical_view_more, null);
            view = block;
            factory.getMainActivity().getUiManager().setDefaultFontForView(view);

            block.initialize();
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;

            block.setLayoutParams(params);

            block.setNextScreenTitle("");

            // The inflated view is passed to the calculation under the more-cell id, and
            // createBlockData reads the "more" row height from that same id.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
        }

        if (viewType == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
            VerticalViewPodcastSearchCell block = (VerticalViewPodcastSearchCell) inflater.inflate(R.layout.vertical_view_podcast_search_cell, null);
            view = block;
            factory.getMainActivity().getUiManager().setDefaultFontForView(view);

            block.initialize();
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            block.setLayoutParams(params);

            factory.getUiCalculations().setup(R.id.block_id_podcast_search_cell, view);
        }

        if (viewType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
            // Compound type 2 matches the view style 2 that createBlockData uses to recalculate
            // item row heights when display text is on.
            int compoundType = 2;
            VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);

            LinearLayout layout;

            view = new VerticalItemView(getFactory().getContext());
            // The image size depends on the line style. It is stored as a square width and height
            // pair in the view tag, and updateUi reads that pair back to size image loading.
            int size = cellCalculation.getImageSize(uiCalculations, lineStyle);

            view.setTag(R.id.block_view_size_id_tag, new Pair<Integer, Integer>(size, size));
            view.setLayoutParams(cellCalculation.setupLineItem(uiCalculations, lineStyle, compoundType, factory.getLayoutManager().generateDefaultLayoutParams()));
            view.initialize();

            layout = new LinearLayout(getFactory().getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            view.addView(layout);

            LinearLayout.LayoutParams labelLayoutParams;

            int height = cellCalculation.getItemHeight(uiCalculations, size, 2);

            // lineStyle is the number of cells in one row. Each cell is sized to the image width
            // by the derived item height, and its image view is forced to a size-by-size square.
            // updateUi relies on there being exactly lineStyle children in this LinearLayout.
            for (int i = 0; i < lineStyle; ++i) {
                VerticalViewPlaylistCell item = (VerticalViewPlaylistCell) inflater.inflate(R.layout.vertical_view_playlist_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(item);
                labelLayoutParams = cellCalculation.setupCellView(new LinearLayout.LayoutParams(size, height));

                item.setLayoutParams(labelLayoutParams);
                layout.addView(item);

                item.initialize();

                // The cast assumes the playlist cell layout puts its image view inside a
                // RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.getImageView().getLayoutParams();
                layoutParams.height = size;
                layoutParams.width = size;
                item.getImageView().setLayoutParams(layoutParams);

                item.setMaxTextViewLines(2);
            }
        } else {
            // is it title?
            if (viewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                VerticalViewTitleCell block = (VerticalViewTitleCell) inflater.inflate(R.layout.vertical_view_title, null);
                view = block;
                factory.getMainActivity().getUiManager().setDefaultFontForView(view);

                block.initialize();
                view.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());

                factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
            } else if (viewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || viewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                if (viewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                    VerticalViewShareWithTwitterCell block = (VerticalViewShareWithTwitterCell) inflater.inflate(R.layout.vertical_view_share_twitter_cell, null);
                    view = block;
                    factory.getMainActivity().getUiManager().setDefaultFontForView(view);
                } else if (viewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                    VerticalViewShareWithFacebookCell block = (VerticalViewShareWithFacebookCell) inflater.inflate(R.layout.vertical_view_share_fb_cell, null);
                    view = block;
                    factory.getMainActivity().getUiManager().setDefaultFontForView(view);
                }

                if (view != null) {
                    ((VerticalViewShareCell)view).initialize();
                    RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                    params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    params.height = RecyclerView.LayoutParams.WRAP_CONTENT;

                    view.setLayoutParams(params);

                    factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
                }
            }
        }

        // If viewType matches none of the handled types, view is still null and the holder is
        // built around null.
        VerticalUiViewHolder result = new VerticalUiViewHolder(view);
        result.setController(this);
        result.setAdapter(adapter);
        result.setBlockView(view);

        return result;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        // The block view is read before the state check, so every row reaching this point is
        // expected to have a view holder.
        VerticalItemView view = (VerticalItemView) line.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        // State 0 means polling has not started, so nothing is drawn.
        if (line.getData() == null || line.getData().getState() == 0) return;

        // State 1 means polling has started but no model has arrived yet: playlist, search and
        // title views are cleared. The "more" row is filled anyway, because setupMore works from
        // the row and not from the polled model.
        if (line.getData().getState() == 1) {
            if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                if (view != null) {
                    LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
                    for (int i = 0; i < linearLayout.getChildCount(); ++i) {
                        VerticalViewPlaylistCell item = (VerticalViewPlaylistCell) linearLayout.getChildAt(i);
                        item.clearBlockData();
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
                view.clearBlockData();
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                view.clearBlockData();
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                VerticalViewMoreCell moreCell = (VerticalViewMoreCell) view;
                setupMore(line, moreCell);
            }
            return;
        }

        // State 2 means a model is available, and each row type is filled from it.
        if (line.getData().getState() == 2) {
            if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                PodcastCellMaster block = (PodcastCellMaster) line.getData().getModel();
                // A negative data index means the row has no items to show.
                if (line.getDataIndex() < 0) return;
                if (block == null)
                    return;

                LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
                Pair<Integer, Integer> px = (Pair<Integer, Integer>) view.getTag(R.id.block_view_size_id_tag);

                // Cell i shows model item dataIndex + i. With a line style of 3 and a data index
                // of 6, items 6, 7 and 8 are shown. When getItem returns null the cell is cleared
                // and made INVISIBLE, so it still takes its place in the row.
                for (int i = 0; i < line.getLineStyle(); ++i) {
                    PodcastCellItem cellData = (PodcastCellItem) block.getItem(line.getDataIndex() + i);
                    VerticalViewPlaylistCell item = (VerticalViewPlaylistCell) linearLayout.getChildAt(i);

                    if (cellData != null) {
                        item.setVisibility(View.VISIBLE);
                        // The image id combines item type, column and data index, for example
                        // "playlist_" + type + "_x1_y6", so each cell position gets its own key
                        // for image loading.
                        String imgId = "playlist_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_x" + i + "_y" + line.getDataIndex();
                        setupCell(imgId, item
                                , cellData
                                , block
                                , px.first
                                , px.second
                                , line.getLineStyle()
                                , line.getData().getPageItem()
                                , BlockFactory.getItemTypeFromLocalId(line.getType()));
                    } else {
                        item.clearBlockData();
                        item.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
                VerticalViewPodcastSearchCell block = (VerticalViewPodcastSearchCell) view;
                setupSearch(line, block);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                VerticalViewMoreCell moreCell = (VerticalViewMoreCell) view;
                setupMore(line, moreCell);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                setupTitle(view, line);
            }
        }
    }

    @Override
    protected int getLineType(PageMasterItem item) {
        // Every item row the superclass builds for this block uses the playlist cell type.
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }

    protected void setupSearch(VerticalUiLine line, VerticalViewPodcastSearchCell view) {
        // The search cell's target URL and screen title both come from the page item, not from the
        // polled model.
        view.setNextScreenUrl(line.getData().pageItem.getLayoutMoreUrl());
        view.setNextScreeTitle(line.getData().pageItem.getLayoutNxtScrnTitle());
    }

    protected void setupCell(String imgId
            , VerticalViewPlaylistCell item
            , PodcastCellItem cellData
            , PodcastCellMaster block
            , int width
            , int height
            , int viewStyle
            , PageMasterItem pageItem
            , int contentType) {
        // Cell-level fields win when they are non-empty; otherwise the episode's title and
        // next-screen URL are used.
        String title = TextUtils.isEmpty(cellData.getCellText()) ? cellData.getEpisodeTitle() : cellData.getCellText();
        String url = TextUtils.isEmpty(cellData.getCellAtnUrl()) ? cellData.getEpisodeNextScreemUrl() : cellData.getCellAtnUrl();
        String destinationType = cellData.getCellAtnDest();
        // Here the priority is the other way round: the page item's next-screen title wins over
        // the episode title.
        String nextScreenTitle = TextUtils.isEmpty(pageItem.getLayoutNxtScrnTitle()) ? cellData.getEpisodeTitle() : pageItem.getLayoutNxtScrnTitle();
        String imgUrl;
        String imgMd5;

        // The image URL and its MD5 are always taken from the same source, so the pair stays
        // consistent.
        if (TextUtils.isEmpty(cellData.getCellImg())) {
            imgUrl = cellData.getEpisodeImageUrl();
            imgMd5 = cellData.getEpisodeImageMd5();
        } else {
            imgUrl = cellData.getCellImg();
            imgMd5 = cellData.getCellImgMd5();
        }

        // With display text set to 0, clearText is called before the fields below are set.
        if (pageItem.getLayoutDisplayText() == 0) {
            item.clearText();
        }

        item.setTitleText(title);
        item.setSubtitleText("");
        item.setUrl(url);
        item.setDestType(destinationType);
        item.setNextScreenTitle(nextScreenTitle);
        item.setContentType(contentType);
        item.setImgUrl(imgUrl);
        item.setImgMd5(imgMd5);
        item.setAnalyticsEvent(pageItem.getEventName());
        item.setMaxTextViewLines(2);


        // The bundle becomes extra intent parameters of the cell, carrying the episode id, the
        // podcast id and the episode subtitle.
        Bundle bundle = new Bundle();
        bundle.putString("item_id", cellData.getEpisodeId());
        bundle.putString("podcast_id", cellData.getEpisodePodcastId());
        bundle.putString("LINE_ADDITONAL_NAME", cellData.getEpisodeSubtitle());

        // Pre-roll settings come from the whole block model. The video parameters are only added
        // when extractPreRollVideoData returns data; the parser then serializes that data to a
        // string.
        if (block != null) {
            AdInterstitialData data = block.extractPreRollVideoData();
            if (data != null) {
                AdInterstitialDataParser vastParser = (AdInterstitialDataParser) getFactory().getParserFacory().getParser(AdInterstitialData.class);
                bundle.putString("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS", vastParser.serialize(data, null).toString());
            }

            bundle.putString("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL", block.getAdPreRollAudioUrl());
            bundle.putInt("EXTRA_PODCAST_PRE_ROLL_STATE", block.getPreRollAudioVideo());
            bundle.putInt("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", block.getPreRollAudioVideoRestartTimeout());
        }

        item.setAdditionalIntentParameters(bundle);

        // The image is loaded under imgId with an atlas chosen by the view style (the line style
        // passed in), using the square size taken from the view tag.
        getFactory().verticalUi().checkAndLoadImage(
                imgId
                , imgUrl
                , imgMd5
                , item.getImageView()
                , getFactory().verticalUi().getAtlasForViewStyle(viewStyle)
                , width
                , height, true);

    }
}
