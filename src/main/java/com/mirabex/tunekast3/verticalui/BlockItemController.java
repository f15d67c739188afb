/*
 * Builds VereticalUiBlockData objects for pages, each with one VerticalUiLine per layout style
 * row, and keeps them in a map keyed by ids that the factory hands out. The controller listens for
 * activity lifecycle events once registered with the VerticalUiController. It forwards resume and
 * pause to every block it owns, and forwards ad show and hide only to the AdBlockData blocks. It
 * also fills the title and more cells that lines point to. clear unregisters the listener and
 * clears and drops every block, so call it when the controller's blocks are no longer shown.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

import java.util.HashMap;

import roboguice.RoboGuice;

public class BlockItemController implements VerticalUiController.ActivityListener {

	/**
	 * Row counts of text per cell for each content kind; nothing in this class reads them.
	 */
	public static final int DEFAULT_TEXT_LINES_IN_CELL = 4;
	public static final int RSS_TEXT_IMAGE_LINES_IN_CELL = 3;
	public static final int WEB_TEXT_LINES_IN_CELL = 3;
	public static final int CAROUSEL_TEXT_LINES_IN_CELL = 3;
	public static final int PLAYLIST_LINES_IN_CELL = 2;


	protected BlockFactory factory;
	protected int type;
	/**
	 * Holds every block this controller created, keyed by factory id, so lifecycle and clear calls
	 * can reach them.
	 */
	protected HashMap<Integer, VereticalUiBlockData> dataMap = new HashMap<Integer, VereticalUiBlockData>();
	/**
	 * Keeps registration to a single call, so events are not delivered twice and unregister is not
	 * called when nothing was registered.
	 */
	protected boolean activityListenerRegistered = false;
	
	
	public void initialize(BlockFactory factory, int type) {
		this.type = type;
		this.factory = factory;
		RoboGuice.injectMembers(factory.getContext(), this);
	}
	
	public BlockFactory getFactory() {
		return factory;
	}
	
	/**
	 * Every block made here is registered at once, so it gets an id and receives lifecycle events.
	 */
	protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
		VereticalUiBlockData result = new VereticalUiBlockData(this, pageItem);
		registerBlock(result);
		return result;
	}
	
	protected void registerBlock(VereticalUiBlockData blockData) {
		// Ids come from the factory, so they stay distinct across controllers that share that
		// factory.
		blockData.setId(factory.getNextBlockDataId());
		dataMap.put(blockData.getId(), blockData);
	}
	
	public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
		VereticalUiBlockData result = newBlockDataData(pageItem);
		result.pageItem = pageItem;
		
		// content type 70 gets no lines while no location is known
		boolean createLines = true;
		if(BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType()) == 70) {
			if(getFactory().getMainActivity().getLocationProvider().location() == null) {
				createLines = false;
			}
		}
		
		if(createLines) {
			int dataIndex = 0;
			for (int i = 0; i < pageItem.getParsedLayoutStyle().length; i++) {
				VerticalUiLine line = new VerticalUiLine();
				line.setController(this);
				line.setData(result);
				line.setBlockStart(false);
				line.setViewHolder(null);
				int lineStyle = pageItem.getParsedLayoutStyle()[i];
				line.setLineStyle(lineStyle);
				line.setDataIndex(dataIndex);
				// The view type combines the line's element count, the content block type and this
				// controller's line type, so lines whose layout differs get different view types.
				line.setType(BlockFactory.getLocalId(true, lineStyle, factory.getContentBlockTypeByName(pageItem.getLayoutContent()), getLineType(pageItem)));
				dataIndex += line.getLineStyle();
				int screenWidth = factory.getUiCalculations().getScreenWidth();
				line.setLineHeight(screenWidth / line.getLineStyle());
				result.getLines().add(line);
			}
		}
		return result;
	}
	
	/**
	 * Works like the page-based title setup, but reads the page from the line's data and sizes the
	 * image to leave room for the cell margin.
	 */
	protected void setupTitle(View titleView, VerticalUiLine blockLine) {
		if (!(titleView instanceof VerticalViewTitleCell)) {
			return;
		}
		VerticalViewTitleCell viewTitleCell = (VerticalViewTitleCell)titleView;
		
		
		PageMasterItem page = blockLine.getData().getPageItem();

		if (TextUtils.isEmpty(page.getLayoutTitle())) {
			String titleImageUrl = page.getLayoutTitleImageUrl();
			String titleImageMD5 = page.getLayoutTitleImageMd5();
			if (!TextUtils.isEmpty(titleImageUrl)) {
				viewTitleCell.getTitleTextView().setText("");
				viewTitleCell.getTitleImageView().setVisibility(View.VISIBLE);
				factory.getUiCalculations().setup(R.id.block_id_title_cell, titleView);
				int width = factory.getUiCalculations().getScreenWidth();
				int height = factory.getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height);
				
				int type = blockLine.getType();
				// The key joins the item type from the line's view type with the line's data
				// index, so separate title images are cached per content type and position.
				String identifier = "title_" + BlockFactory.getItemTypeFromLocalId(type) + "_y" + blockLine.getDataIndex();
				
				// The margin is removed from both sides: a 1080-pixel screen with a 16-pixel
				// margin loads a 1048-pixel-wide image.
				int padding = getFactory().getContext().getResources().getDimensionPixelSize(R.dimen.vertical_ui_cells_margin);
				getFactory().verticalUi().newLoadImage(	identifier, 
						titleImageUrl, 
						titleImageMD5, 
						viewTitleCell.getTitleImageView(), 
						factory.verticalUi().getTitlesMasterAtlasCache(),
						width - padding * 2,
						height);
			} else {
				viewTitleCell.getTitleImageView().setVisibility(View.GONE);
				viewTitleCell.getTitleTextView().setText("");
				viewTitleCell.getLayoutParams().height = 0;
			}
		} else {
			viewTitleCell.getTitleImageView().setVisibility(View.GONE);
			viewTitleCell.getTitleTextView().setText(page.getLayoutTitle());
			factory.getUiCalculations().setup(R.id.block_id_title_cell, viewTitleCell);
		}
	}
	
	/**
	 * The base returns TYPE_ERROR_FAKE, and that value becomes part of every line type built in
	 * createBlockData.
	 */
	protected int getLineType(PageMasterItem pageItem) {
		return BlockFactory.LineTypes.TYPE_ERROR_FAKE;
	}
	
	/**
	 * The base creates no holder and returns null.
	 */
	public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int line, int viewType, int lineGroup, boolean forceNotStart) {
		return null;
	}
	
	@Override
	public void onResume(Activity activity) {
		for (VereticalUiBlockData dataBlock : dataMap.values()) {
			dataBlock.resume();
		}
	}
	
	@Override
	public void onPause(Activity activity) {
		for (VereticalUiBlockData dataBlock : dataMap.values()) {
			dataBlock.pause();
		}
	}
	
	/**
	 * Only AdBlockData blocks are paused here; other blocks keep running.
	 */
	@Override
	public void hideAd() {
		for (VereticalUiBlockData dataBlock : dataMap.values()) {
			if (dataBlock instanceof AdBlockData) {
				((AdBlockData)dataBlock).pause();
			}
		}
	}

	@Override
	public void showAd() {
		for (VereticalUiBlockData dataBlock : dataMap.values()) {
			if (dataBlock instanceof AdBlockData) {
				((AdBlockData)dataBlock).resume();
			}
		}
	}

	/**
	 * Unregisters first, so lifecycle events cannot reach blocks while they are being cleared. The
	 * map is emptied afterwards, so later events reach nothing.
	 */
	public void clear() {
		unregisterActivityListener(factory.verticalUi());
		for (VereticalUiBlockData dataBlock : dataMap.values()) {
			dataBlock.clear();
		}
		dataMap.clear();
	}
	
	public void registerActivityListener(VerticalUiController controller) {
		if (!activityListenerRegistered) {
			controller.registerActivityListener(this);
			activityListenerRegistered = true;
		}
	}
	
	public void unregisterActivityListener(VerticalUiController controller) {
		if (activityListenerRegistered) {
			controller.unregisterActivityListener(this);
			activityListenerRegistered = false;
		}
	}
	

	protected void setupMore(VerticalUiLine blockLine, VerticalViewMoreCell moreCell) {
		PageMasterItem page = blockLine.getData().getPageItem();
		
		moreCell.setUrl(page.getLayoutMoreUrl());
		moreCell.setSrcUrl(page.getLayoutSrcUrl());
		moreCell.setDestType(page.getLayoutMoreDest());
		moreCell.setNextScreenTitle(page.getLayoutNxtScrnTitle());
		
		moreCell.setLine1(page.getLayoutNxtScrnTitle());
		moreCell.setAnalyticsEvent(page.getEventName());
		
		// The cell is marked ready before the title cell dimensions are applied.
		moreCell.setReady(true);
		factory.getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
	}
	
	
	public void preloadData(VereticalUiBlockData data) {
		//do preloading data, if needed
	}
	
	public void updateUi(VerticalUiLine line) {
	}
	
	/**
	 * Joins the main more URL and each non-empty extra URL, each followed by a newline. With main
	 * "a" and extras ["b", "", "c"] the result is "a\nb\nc\n", and empty entries are skipped.
	 */
	protected void setupMoreForRss(VerticalUiLine blockLine, VerticalViewMoreCell moreCell) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(blockLine.getData().getPageItem().getLayoutMoreUrl())) {
			sb.append(blockLine.getData().getPageItem().getLayoutMoreUrl()).append('\n');
		}
		for (int index = 0; index < blockLine.getData().getPageItem().getLayoutMoreUrls().size(); index++) {
			if (!TextUtils.isEmpty((CharSequence) blockLine.getData().getPageItem().getLayoutMoreUrls().get(index))) {
				sb.append((String) blockLine.getData().getPageItem().getLayoutMoreUrls().get(index)).append('\n');
			}
		}
		moreCell.setUrl(sb.toString());
		moreCell.setSrcUrl(blockLine.getData().getPageItem().getLayoutSrcUrl());
		moreCell.setData(blockLine);
		moreCell.setReady(true);
		moreCell.setDestType(blockLine.getData().getPageItem().getLayoutMoreDest());
		moreCell.setLine1(blockLine.getData().getPageItem().getLayoutNxtScrnTitle());
		moreCell.setAnalyticsEvent(blockLine.getData().getPageItem().getEventName());
		// Passes the page's layout style, with a last elements style of 2, to the more cell as
		// extended data.
		RssBlockController.RssBlockStyle extendedData = new RssBlockController.RssBlockStyle();
		extendedData.setLastElementsStyle((short)2);
		extendedData.copyStyleFrom(blockLine.getData().getPageItem().getParsedLayoutStyle());
		moreCell.setExtendedData(extendedData);
		factory.getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
	}

}
