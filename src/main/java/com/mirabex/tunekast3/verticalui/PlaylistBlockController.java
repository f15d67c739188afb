/*
 * Builds and draws a vertical-list block of playlist tiles. createBlockData takes the lines from
 * the base class, may put a title or share line in front, and may append a "more" line.
 * createHolder builds the view for each line type, and updateUi fills those views according to the
 * block data's state: 0 leaves them alone, 1 clears them, and 2 binds them to the CommonCellMaster
 * model. preloadData starts the block's polling, which is what moves that state. createHolder tags
 * each playlist row with its square image size, and updateUi reads that tag back when it binds the
 * tiles.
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
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

public class PlaylistBlockController extends BlockItemController {

	@Override
	protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
		// Each new block data is registered with this controller before it is returned; the
		// PlaylistBlockData constructor also sets up its own polling and adapters.
		PlaylistBlockData blockData = new PlaylistBlockData(this, pageItem);
		registerBlock(blockData);
		return blockData;
	}

	@Override
	public void preloadData(VereticalUiBlockData pageBlockData) {
		// The cast relies on newBlockDataData creating a PlaylistBlockData. startPolling moves the
		// state from 0 to 1 and starts fetching the model.
		PlaylistBlockData plbd = (PlaylistBlockData) pageBlockData;
		plbd.startPolling();
	}

	@Override
	public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {

		VereticalUiBlockData data = super.createBlockData(pageItem);
		String title = pageItem.getLayoutTitle();
		String titleUrl = pageItem.getLayoutTitleImageUrl();
		int contentBlockType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
		boolean noTitle = true;
		VerticalUiLine titleLine = null;
	
		if (pageItem.isLayoutShare()) {
			// A content type of 10 gives a Facebook share line and 20 a Twitter one; any other
			// value leaves noTitle true, so the ordinary title check below still runs.
			int layoutContentType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
			if (layoutContentType == 10 || layoutContentType == 20) {
				// a share line takes the place of the title line
				noTitle = false;
				titleLine = new VerticalUiLine();
				titleLine.setController(this);
				titleLine.setData(data);
				titleLine.setLineStyle(1);
				int type = layoutContentType == 10 ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK
						: BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
				titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), contentBlockType, type));
				titleLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
			}
		}

		// A title line is only built when no share line has taken the header slot and either the
		// title text or the title image URL is non-empty.
		if (noTitle && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleUrl))) {
			noTitle = false;
			titleLine = new VerticalUiLine();
			titleLine.setController(this);
			titleLine.setData(data);
			titleLine.setLineStyle(1);
			titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), contentBlockType, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
			titleLine.setLineHeight(((TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell))
					.getCached(CalculationTypes.Height));
		}

		boolean haveMore = true;

		if (data.getLines().size() > 0) {
			// With display text set to 1, each content line's height is recomputed with 2 as the
			// text-line argument. This runs before the header is inserted, so the header keeps its
			// own height.
			if (pageItem.getLayoutDisplayText() == 1) {
				UiCalculations uiCalculations = factory.getUiCalculations();
				VerticalUiCellCalculation playlistCalculation = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);

				for (VerticalUiLine line : data.getLines()) {
					int lineItemHeightDp = playlistCalculation.calculateLineItemHeight(uiCalculations, line.getLineStyle(), 2);
					line.setLineHeight(lineItemHeightDp);
				}
			}

			if (!noTitle) {
				// The header goes in at index 0 so it sits above the playlist rows. An empty block
				// skips this, so it shows neither a title nor a share line.
				data.getLines().add(0, titleLine);
			}

			haveMore = true;

		} else {
			// An empty block also gets no "more" line.
			haveMore = false;
		}

		if (data.getLines().size() > 0) {
			VerticalUiLine currLine = data.getLines().get(0);
			// The first line, which is the header if there is one, marks where the block starts.
			currLine.setBlockStart(true);
		}

		if (haveMore) {
			// A "more" line is added if either the single more URL is set or the list of more URLs
			// has entries.
			if (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || pageItem.getLayoutMoreUrls().size() > 0) {
				VerticalUiLine moreLine = new VerticalUiLine();
				moreLine.setController(this);
				moreLine.setData(data);
				moreLine.setLineStyle(1);
				moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), contentBlockType, BlockFactory.LineTypes.TYPE_COMMON_MORE));
				moreLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
				data.getLines().add(moreLine);
			}
		}

		return data;

	}
	
	@Override
	public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int lineType, int cellStyle,
			boolean fullScreen) {

		VerticalItemView rv = null;

		if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {

			VerticalViewMoreCell more = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
			rv = more;
			factory.getMainActivity().getUiManager().setDefaultFontForView(rv);
			more.initialize();

			// The "more" cell spans the full width and wraps its height.
			RecyclerView.LayoutParams rvLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
			rvLayoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
			rvLayoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
			more.setLayoutParams(rvLayoutParams);

			more.setNextScreenTitle("");

			// This is the same calculation id from which createBlockData reads the "more" line
			// height.
			factory.getUiCalculations().setup(R.id.block_id_more_cell, rv);
		} else if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {

			UiCalculations uiCalculations = factory.getUiCalculations();
			VerticalUiCellCalculation playlistCalculation = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);

			rv = new VerticalItemView(getFactory().getContext());

			// This is the side of each square tile image for a row of cellStyle tiles. It is
			// stored as a (size, size) pair, which updateUi passes to setupCell as the image width
			// and height.
			int size = playlistCalculation.getImageSize(uiCalculations, cellStyle);
			rv.setTag(R.id.block_view_size_id_tag, new Pair<Integer, Integer>(size, size));

			rv.setLayoutParams(playlistCalculation.setupLineItem(uiCalculations, cellStyle, 2, factory.getLayoutManager().generateDefaultLayoutParams()));

			rv.initialize();

			// The horizontal holder must be child 0 of rv, because updateUi reaches the tiles
			// through getChildAt(0).
			LinearLayout holder = new LinearLayout(getFactory().getContext());
			holder.setOrientation(LinearLayout.HORIZONTAL);

			rv.addView(holder);

			int cellHeight = playlistCalculation.getItemHeight(uiCalculations, size, 2);

			// cellStyle is also the number of tiles per row. For example, a cellStyle of 3
			// inflates three tiles, each size pixels wide and cellHeight tall.
			for (int i = 0; i < cellStyle; i++) {

				VerticalViewPlaylistCell rvN = (VerticalViewPlaylistCell) factory.getInflater().inflate(R.layout.vertical_view_playlist_cell, null);

				factory.getMainActivity().getUiManager().setDefaultFontForView(rvN);
				LinearLayout.LayoutParams cellViewLayoutParams = new LinearLayout.LayoutParams(size, cellHeight);
				rvN.setLayoutParams(playlistCalculation.setupCellView(cellViewLayoutParams));
				holder.addView(rvN);

				rvN.initialize();

				// After initialize, the image view is forced to size by size. The cast assumes the
				// image's parent is a RelativeLayout.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rvN.getImageView().getLayoutParams();
				lp.height = size;
				lp.width = size;
				rvN.getImageView().setLayoutParams(lp);
				rvN.setMaxTextViewLines(2);

			}

		} else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
			VerticalViewTitleCell title = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
			rv = title;
			factory.getMainActivity().getUiManager().setDefaultFontForView(rv);
			title.initialize();
			title.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
			// The title view is registered under the calculation whose cached height
			// createBlockData uses for title lines.
			factory.getUiCalculations().setup(R.id.block_id_title_cell, rv);
		} else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
			VerticalViewShareCell shareCell = null;
			if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
				shareCell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
				factory.getMainActivity().getUiManager().setDefaultFontForView(shareCell);
				rv = shareCell;
			} else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
				shareCell = (VerticalViewShareWithFacebookCell) factory.getInflater()
						.inflate(R.layout.vertical_view_share_fb_cell, null);
				factory.getMainActivity().getUiManager().setDefaultFontForView(shareCell);
				rv = shareCell;
			}
			
			// rv is only non-null once one of the two share layouts has been inflated, so
			// shareCell is set as well.
			if (rv != null) {
				shareCell.initialize();
				RecyclerView.LayoutParams rvLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
				rvLayoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
				rvLayoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
				shareCell.setLayoutParams(rvLayoutParams);
				// The share cell registers under the id that createBlockData queries for the share
				// line height.
				factory.getUiCalculations().setup(R.id.block_id_share_cell, rv);
			}
		}

		VerticalUiViewHolder holder = new VerticalUiViewHolder(rv);
		holder.setController(this);
		holder.setAdapter(adapter);
		holder.setBlockView(rv);
		return holder;
	}

	@Override
	public void updateUi(VerticalUiLine line) {

		VerticalItemView blockView = line.getViewHolder().getBlockView();
		int itemType = BlockFactory.getLineTypeFromLocalId(line.getType());

		// With no data, or a block still at state 0 (polling not started), the view is left
		// untouched.
		if (line.getData() == null || line.getData().getState() == 0) {
			return;
		}

		// At state 1, polling has started but no model has arrived, so the tiles and the title are
		// cleared; the "more" line is still set up.
		if (line.getData().getState() == 1) {
			if (itemType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
				if (blockView != null) {
					LinearLayout holder = (LinearLayout) blockView.getChildAt(0);
					for (int i = 0; i < holder.getChildCount(); i++) {
						VerticalViewPlaylistCell childRow = (VerticalViewPlaylistCell) holder.getChildAt(i);
						childRow.clearBlockData();
					}
				}
			} else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
				blockView.clearBlockData();
			} else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
				VerticalViewMoreCell more = (VerticalViewMoreCell) blockView;
				setupMore(line, more);
			}
		} else if (line.getData().getState() == 2) {

			if (itemType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {

				CommonCellMaster commonCellMaster = (CommonCellMaster) line.getData().getModel();

				// dataIndex is the model index of this row's first tile. A negative value, or a
				// missing model, leaves the row as it is.
				if (line.getDataIndex() >= 0 && commonCellMaster != null) {
					LinearLayout layout = (LinearLayout) blockView.getChildAt(0);
					Pair<Integer, Integer> imageSize = (Pair<Integer, Integer>) blockView.getTag(R.id.block_view_size_id_tag);

					// Tile i shows item dataIndex + i. For example, with a dataIndex of 6 and a
					// lineStyle of 3, the row shows items 6, 7 and 8, and the second tile is named
					// "playlist_<itemType>_x1_y6".
					for (int i = 0; i < line.getLineStyle(); i++) {
						CommonCellItem commonCell = commonCellMaster.getItem(line.getDataIndex() + i);

						VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) layout.getChildAt(i);
						if (commonCell != null) {
							cell.setVisibility(View.VISIBLE);
							setupCell("playlist_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_x" + i + "_y" + line.getDataIndex(), cell,
									commonCell, imageSize.first, imageSize.second, line.getLineStyle(), line.getData().getPageItem(),
									BlockFactory.getItemTypeFromLocalId(line.getType()));
						} else {
							// When there is no item, the tile is cleared and made INVISIBLE rather
							// than GONE, so the other tiles keep their positions and widths.
							cell.clearBlockData();
							cell.setVisibility(View.INVISIBLE);
						}
					}
				}
			} else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
				VerticalViewMoreCell more = (VerticalViewMoreCell) blockView;
				setupMore(line, more);
			} else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
				setupTitle(blockView, line);
			}
		}
	}

	protected void setupCell(String name, VerticalViewPlaylistCell cellViewHolder, CommonCellItem cellMaster, int imgWidth, int imgHeight, int cellsPerLine,
			PageMasterItem pageItem, int type) {

		// If the cell title is empty, the cell text is used as both the title and the next-screen
		// title, and the subtitle is blanked.
		if (TextUtils.isEmpty(cellMaster.getCellTitle())) {
			cellViewHolder.setTitleText(cellMaster.getCellText());
			cellViewHolder.setNextScreenTitle(cellMaster.getCellText());
			cellViewHolder.setSubtitleText("");
		} else {
			cellViewHolder.setTitleText(cellMaster.getCellTitle());
			cellViewHolder.setNextScreenTitle(cellMaster.getCellTitle());
			cellViewHolder.setSubtitleText(cellMaster.getCellSubtitle());
		}

		// Display text 0 hides the tile's text after it has been filled in above.
		if (pageItem.getLayoutDisplayText() == 0) {
			cellViewHolder.clearText();
		}

		cellViewHolder.setMaxTextViewLines(2);

		cellViewHolder.setUrl(cellMaster.getCellAtnUrl());
		cellViewHolder.setDestType(cellMaster.getCellAtnDest());
		cellViewHolder.setContentType(type);

		cellViewHolder.setImgUrl(cellMaster.getCellImg());
		cellViewHolder.setImgMd5(cellMaster.getCellImgMd5());

		cellViewHolder.setAnalyticsEvent(pageItem.getEventName());
		
		// The image goes into the tile's image view using the atlas chosen by tiles per row and
		// the dimensions from the row tag.
		getFactory().verticalUi().checkAndLoadImage(name, cellMaster.getCellImg(), cellMaster.getCellImgMd5(), cellViewHolder.getImageView(),
				factory.verticalUi().getAtlasForViewStyle(cellsPerLine), imgWidth, imgHeight, true);
	}

	@Override
	protected int getLineType(PageMasterItem pageItem) {
		// Reports the playlist-cell type as the line type for this controller's content lines.
		return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
	}
}
