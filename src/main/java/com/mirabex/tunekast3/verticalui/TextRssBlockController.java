/*
 * Builds and binds the rows of a block that shows RSS headlines as text. createBlockData takes the
 * lines made by the base class and gives each the height of a three-line RSS row. It then adds an
 * optional leading title or share row and a trailing "more" row. newBlockDataData creates and
 * registers a TextRssBlockData, and preloadData starts its polling. createHolder builds the view
 * tree for each line type, and updateUi fills it by block state: while loading, cells are cleared
 * and marked as loading; once ready, each cell shows the polled channel item at the line's data
 * index plus its column.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.mirabex.tunekast3.verticalui.BlockFactory.LayoutContentTypes;
import com.mirabex.tunekast3.verticalui.BlockFactory.LineTypes;

/**
 * Produces Blocks with Text RSS
 */
public class TextRssBlockController extends BlockItemController {

	@Override
	protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
		// The block data is created with this controller so its adapters can reach the factory,
		// and it is registered before being returned.
		TextRssBlockData blockData = new TextRssBlockData(this, pageItem);
		registerBlock(blockData);
		return blockData;
	}

	@Override
	public void preloadData(VereticalUiBlockData blockData) {
		// The cast relies on the block having come from newBlockDataData. startPolling also moves
		// a block that is still not initialized into STATE_LOAD_DATA, so updateUi starts showing
		// loading cells.
		TextRssBlockData textRssBlockData = (TextRssBlockData) blockData;
		textRssBlockData.startPolling();
	}

	@Override
	public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
		// The base class supplies the block and any content lines; this method only sets their
		// heights and adds rows around them.
		VereticalUiBlockData blockData = super.createBlockData(pageItem);
		VerticalUiLine titleLine=null;
		String title = pageItem.getLayoutTitle();
		String imageUrl = pageItem.getLayoutTitleImageUrl();
		boolean addTitle = true;
		boolean hasContent = false;
		
		// contentType goes into every getLocalId call below, together with the line style and the
		// line type.
		int contentType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
		int typeId;

		if (pageItem.isLayoutShare()) {
			int shareType = LayoutContentTypes.fromString(pageItem.getLayoutContentType());
			// 10 - share with facebook, 20 - share with twitter
			if (shareType == 10 || shareType == 20) {
				// Clearing addTitle lets the share row take the title slot, so the plain title
				// check below is skipped even when a title or image exists.
				addTitle = false;
				titleLine = new VerticalUiLine();
				titleLine.setController(this);
				titleLine.setData(blockData);
                titleLine.setLineStyle(1);
                int titleType = shareType == 10 ? LineTypes.TYPE_SHARE_WITH_FACEBOOK : LineTypes.TYPE_SHARE_WITH_TWITTER;
				typeId = BlockFactory.getLocalId(true, titleLine.getLineStyle(), contentType, titleType);
                titleLine.setType(typeId);
                // The share row height comes from the share-cell calculation, which createHolder
                // feeds through setup with a real share view.
                int h = getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height);
                titleLine.setLineHeight(h);
            }
        }
		// A title row needs either title text or an image URL. If both are empty, titleLine stays
		// null unless a share row was built above.
		if (addTitle && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(imageUrl))) {
			titleLine = new VerticalUiLine();
			titleLine.setController(this);
			titleLine.setData(blockData);
			titleLine.setLineStyle(1);
			typeId = BlockFactory.getLocalId(true, titleLine.getLineStyle(), contentType, LineTypes.TYPE_COMMON_TITLE);
			titleLine.setType(typeId);
			// The stored height of the title calculation is read rather than recomputed.
			// createHolder's setup call for block_id_title_cell supplies the view it is based on.
			int h = ((TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell)).getCached(CalculationTypes.Height);
			titleLine.setLineHeight(h);
		}

		
		// Title and more rows are kept only when content lines exist, so a block with no content
		// lines ends up with no lines at all.
		if (blockData.lines.size() > 0) {

			UiCalculations calculations = factory.getUiCalculations();
			VerticalUiCellCalculation mainCell = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);
			// Every content line gets the same height: the main cell margin above and below plus
			// the inline RSS height for three text lines. For example, a margin of 8 and an inline
			// height of 120 give 136.
			int lineHeight = mainCell.getMargin() * 2 + mainCell.getRssInlineHeight(calculations, 3);

			for (VerticalUiLine line : blockData.lines) {
				line.setLineHeight(lineHeight);
			}
			if (titleLine != null) {
				// The title or share row is inserted at index 0 after the height loop, so it keeps
				// its own height instead of the RSS row height.
				blockData.lines.add(0, titleLine);
			}
			hasContent = true;
		}

		if (blockData.lines.size() > 0) {
			// Whatever comes first (the title, share or first content row) is flagged as the start
			// of the block.
			blockData.lines.get(0).setBlockStart(true);
		}

		// A more row needs content plus either a single more URL or a non-empty URL list. It is
		// appended last so it follows every content row.
		if (hasContent && (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || pageItem.getLayoutMoreUrls().size() > 0)) {
			VerticalUiLine moreLine = new VerticalUiLine();
			moreLine.setController(this);
			moreLine.setData(blockData);
			moreLine.setLineStyle(1);
			typeId = BlockFactory.getLocalId(true, moreLine.getLineStyle(), contentType, LineTypes.TYPE_COMMON_MORE);
			moreLine.setType(typeId);
			moreLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
			blockData.lines.add(moreLine);
		}

		return blockData;
	}

	@Override
	public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int lineId, int lineType, int lineStyle, boolean isLeftItem) {
        VerticalItemView blockView=null;

        // Branches on the bare line type. For the title, share and more types, the new view is
        // handed to the matching UI calculation via setup, which is where createBlockData takes
        // those row heights from.
        if (lineType == LineTypes.TYPE_COMMON_MORE) {
            LayoutInflater inflater = factory.getInflater();
            //create view
            VerticalViewMoreCell view = (VerticalViewMoreCell) inflater.inflate(R.layout.vertical_view_more, null);
            blockView = view;
            factory.getMainActivity().getUiManager().setDefaultFontForView(view);
            view.initialize();

            RecyclerView.LayoutParams blockLayout = factory.getLayoutManager().generateDefaultLayoutParams();
            blockLayout.width = RecyclerView.LayoutParams.MATCH_PARENT;
            blockLayout.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(blockLayout);

            // The next-screen title starts blank; updateUi configures the more cell through
            // setupMoreForRss.
            String nextScreenTitle = "";
            view.setNextScreenTitle(nextScreenTitle);
            getFactory().getUiCalculations().setup(R.id.block_id_more_cell, blockView);
        } else if (lineType == LineTypes.TYPE_TEXT_RSS_CELL) {
            UiCalculations uiCalculations = factory.getUiCalculations();
            VerticalUiCellCalculation mainCell = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);

            //create main container
            blockView = new VerticalItemView(getFactory().getContext());
            RecyclerView.LayoutParams itemLayout = factory.getLayoutManager().generateDefaultLayoutParams();
            itemLayout = mainCell.setupRssInlineItem(uiCalculations, lineStyle, itemLayout);
            blockView.setLayoutParams(itemLayout);
            blockView.initialize();

            LinearLayout container = new LinearLayout(factory.getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
            blockView.addView(container);

            // lineStyle sets how many cells sit side by side. Cell i later shows the item at
            // dataIndex + i.
            for (int i = 0; i < lineStyle; i++) {
                //create view
                LayoutInflater inflater = factory.getInflater();
                VerticalViewTextRssCell view = (VerticalViewTextRssCell) inflater.inflate(R.layout.vertical_view_text_rss_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(view);
                LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cellLayout = mainCell.setupRssInlineCellView(cellLayout, uiCalculations, 3);

                view.setLayoutParams(cellLayout);
                container.addView(view);
                view.initialize();
                // Each cell is capped at three lines, matching the 3 passed to
                // setupRssInlineCellView here and to getRssInlineHeight in createBlockData.
                view.setMaxLines(3);
            }

        } else if (lineType == LineTypes.TYPE_COMMON_TITLE) {
			LayoutInflater inflater = factory.getInflater();
			VerticalViewTitleCell view = (VerticalViewTitleCell) inflater.inflate(R.layout.vertical_view_title, null);
			blockView = view;
            factory.getMainActivity().getUiManager().setDefaultFontForView(view);
            view.initialize();

			view.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
			getFactory().getUiCalculations().setup(R.id.block_id_title_cell, blockView);

        } else if (lineType == LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == LineTypes.TYPE_SHARE_WITH_FACEBOOK){
            VerticalViewShareCell view = null;
            if (lineType == LineTypes.TYPE_SHARE_WITH_TWITTER) {
                LayoutInflater inflater = factory.getInflater();
				view = (VerticalViewShareWithTwitterCell) inflater.inflate(R.layout.vertical_view_share_twitter_cell, null);
                blockView=view;
				factory.getMainActivity().getUiManager().setDefaultFontForView(view);
            } else if (lineType == LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                LayoutInflater inflater = factory.getInflater();
                view = (VerticalViewShareWithFacebookCell) inflater.inflate(R.layout.vertical_view_share_fb_cell, null);
                blockView = view;
                factory.getMainActivity().getUiManager().setDefaultFontForView(view);
            }
            if (blockView!=null) {
                view.initialize();

                RecyclerView.LayoutParams blockLayout = factory.getLayoutManager().generateDefaultLayoutParams();
                blockLayout.width = RecyclerView.LayoutParams.MATCH_PARENT;
                blockLayout.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(blockLayout);
                getFactory().getUiCalculations().setup(R.id.block_id_share_cell, blockView);
            }
        }
		VerticalUiViewHolder vh = new VerticalUiViewHolder(blockView);
		vh.setController(this);
		vh.setAdapter(adapter);
		vh.setBlockView(blockView);
        return vh;
	}

	@Override
	public void updateUi(VerticalUiLine line) {
        VerticalItemView view = (VerticalItemView) line.getViewHolder().itemView;
		// The stored type is a local id; getLineTypeFromLocalId recovers the bare line type that
		// createHolder switched on.
		int type = BlockFactory.getLineTypeFromLocalId(line.getType());
		// Nothing is bound while the block is still STATE_NOT_INITIALIZED, which startPolling or
		// the first finished load moves it out of.
		if (line.getData() != null && line.getData().getState() != VereticalUiBlockData.STATE_NOT_INITIALIZED) {
			if (line.getData().getState() == VereticalUiBlockData.STATE_LOAD_DATA) {
	
				// While loading, each cell shows its loading state and drops its old binding. The
				// line height becomes the sum of the cells' last measured heights.
				if (type == LineTypes.TYPE_TEXT_RSS_CELL) {
					if (view != null) {
						LinearLayout container = (LinearLayout) view.getChildAt(0);
						int lineHeight = 0;
						for (int i = 0; i < container.getChildCount(); i++) {
							VerticalViewTextRssCell cell = (VerticalViewTextRssCell) container.getChildAt(i);
							cell.setIsLoading(true);
							cell.clearBlockData();
							lineHeight += cell.getMeasuredHeight();
						}
						line.setLineHeight(lineHeight);
					}
				} else if (type == LineTypes.TYPE_COMMON_TITLE) {
					view.clearBlockData();
				} else if (type== LineTypes.TYPE_COMMON_MORE) {
					view.clearBlockData();
					// The more row is reconfigured in both the loading and the ready state.
					setupMoreForRss(line, (VerticalViewMoreCell) view);
				}
				
			} else if (line.getData().getState() == VereticalUiBlockData.STATE_READY) {
				if (type == LineTypes.TYPE_TEXT_RSS_CELL) { // build inline news blocks
					RssChannel rss=(RssChannel)line.getData().getModel();
					// With a negative data index or no model yet, the row is left as it is.
					if (line.getDataIndex() >= 0 && rss!=null) {
						LinearLayout container = (LinearLayout) view.getChildAt(0);
						int lineHeight = 0;
                        // Measuring with 0 means an UNSPECIFIED spec, so the row reports its
                        // natural height. The row's RecyclerView top and bottom margins are then
                        // added to it.
                        view.measure(0,0);
						lineHeight=view.getMeasuredHeight()+((RecyclerView.LayoutParams)view.getLayoutParams()).topMargin+((RecyclerView.LayoutParams)view.getLayoutParams()).bottomMargin;
						
						for (int i = 0; i < line.getLineStyle(); i++) {
							// Example: with dataIndex 4 and lineStyle 2 the row shows items 4 and
							// 5. If the feed has only 5 items, the second cell is cleared and put
							// into the loading state instead.
							int newsIndex = line.getDataIndex() + i;
							if (newsIndex < rss.getItems().size()) {
								RssItem rssItem = rss.getItem(newsIndex);
								VerticalViewTextRssCell cell = (VerticalViewTextRssCell) container.getChildAt(i);
								cell.setIsLoading(false);
								setupCell(cell, rssItem, line.getLineStyle(), line.getData().getPageItem());
								// Binding the line stores it in the cell's data field, which
								// clearBlockData resets.
								cell.setData(line);
							} else {
								VerticalViewTextRssCell cell = (VerticalViewTextRssCell) container.getChildAt(i);
								cell.setIsLoading(true);
								cell.clearBlockData();
								lineHeight = cell.getMeasuredHeight();
							}
						}
						line.setLineHeight(lineHeight);
					}
				} else if (type == LineTypes.TYPE_COMMON_MORE) {
					setupMoreForRss(line, (VerticalViewMoreCell) view);
                } else if (type == LineTypes.TYPE_COMMON_TITLE){
					setupTitle(view, line);
                }
			}
		}
	}

    /**
     * Copies one RSS item onto a cell. The title is used both as content text and as text, along
     * with the source, guid and link; alignment, next-screen title and analytics event come from
     * the page item.
     */
    private void setupCell(VerticalViewTextRssCell cell, RssItem item, int lines, PageMasterItem pageItem) {
        cell.setContentText(item.getTitle());
        cell.setSource(item.getSource());
        cell.setGuid(item.getGuid());
        cell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
        cell.setTextAlign(pageItem.getParsedLayoutAlign());
        cell.setText(item.getTitle());
        cell.setUrl(item.getLink());
        cell.setAnalyticsEvent(pageItem.getEventName());
    }

	@Override
	protected int getLineType(PageMasterItem pageItem) {
		// Every content line made by this controller uses the text RSS cell type, which
		// createHolder builds into a row of lineStyle cells.
		return LineTypes.TYPE_TEXT_RSS_CELL;
	}

}
