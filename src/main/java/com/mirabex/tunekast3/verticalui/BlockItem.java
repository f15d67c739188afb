/*
 * Defines the base for one content block on a vertical page, built from a PageMasterItem whose
 * parsed layout style gives the number of elements in each row. Call setPage before sizing,
 * createBlockPositions or setupTitle, because they read page and blockStyleCount without a null
 * check. createBlockPositions turns the style into BlockLine rows, each pointing back at this
 * block. getView and setupView then let subclasses build and fill the view through createView,
 * setupLoadingView and setupCompleteView. clear moves the block to the cleared state and stops
 * loading at most once.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

import roboguice.RoboGuice;

public abstract class BlockItem {
	public static final int STATE_NOT_INITIALIZED = 0;
	/**
	 * Nothing in this class sets this state; only STATE_NOT_INITIALIZED at construction and
	 * STATE_CLEARED in clear are assigned here.
	 */
	public static final int STATE_IN_WORK = 10;
	public static final int STATE_CLEARED = 15;
	
	protected Context context;
	protected int state = STATE_NOT_INITIALIZED; 
	/**
	 * Each entry is the number of elements in one row; the array length is the row count. It
	 * starts empty so sizing returns 0 before setPage.
	 */
	protected Integer[] blockStyleCount = {};
	protected PageMasterItem page = null;
	
	
	/**
	 * RoboGuice injects this object's annotated members using the given context, so any injected
	 * field stays unset until this runs.
	 */
	public void initialize(Context context) {
		this.context = context;
		RoboGuice.injectMembers(this.context, this);
	}
	
	public VerticalItemView getView(VerticalViewFactory viewFactory, BlockLine blockLine) {
		return createView(viewFactory, blockLine);
	}
	
	public abstract VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine blockLine);
	public abstract int getType();
	
	/**
	 * Picks one of three title layouts: a text title hides the image, an image URL with no text
	 * loads the image, and with neither the cell collapses to zero height. Views other than
	 * VerticalViewTitleCell are ignored.
	 */
	protected void setupTitle(View titleView, VerticalUiController viewController, BlockLine blockLine) {
		if (!(titleView instanceof VerticalViewTitleCell)) {
			return;
		}
		VerticalViewTitleCell viewTitleCell = (VerticalViewTitleCell)titleView;
		
		if (TextUtils.isEmpty(page.getLayoutTitle())) {
			String titleImageUrl = page.getLayoutTitleImageUrl();
			String titleImageMD5 = page.getLayoutTitleImageMd5();
			if (!TextUtils.isEmpty(titleImageUrl)) {
				viewController.refreshImageBackground(viewTitleCell.getTitleImageView());
				viewTitleCell.getTitleTextView().setText("");
				viewTitleCell.getTitleImageView().setVisibility(View.VISIBLE);
				viewController.getCalculations().setup(R.id.block_id_title_cell, titleView);
				int width = viewController.getCalculations().getScreenWidth();
				int height = viewController.getCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height);
				
				// The cache key joins the page content with the row index, so each row of each
				// content gets its own title image. The image fills the screen width and the
				// computed title cell height.
				viewController.loadImage("title_" + page.getLayoutContent() + "_y" + blockLine.getIndex(), 
						titleImageUrl, 
						titleImageMD5, 
						viewTitleCell.getTitleImageView(), 
						viewController.getTitlesMasterAtlasCache(), 
						width,
						height,
						true);
			} else {
				viewTitleCell.getTitleImageView().setVisibility(View.GONE);
				viewTitleCell.getTitleTextView().setText("");
				viewTitleCell.getLayoutParams().height = 0;
			}
		} else {
			viewTitleCell.getTitleImageView().setVisibility(View.GONE);
			viewTitleCell.getTitleTextView().setText(page.getLayoutTitle());
			viewController.getViewFactory().getUiCalculations().setup(R.id.block_id_title_cell, viewTitleCell);
		}
	}
	
	public boolean isComplete() {
		return false;
	}
	
	/**
	 * The base isComplete always returns false, so without an override every view goes through
	 * setupLoadingView.
	 */
	public void setupView(BlockLine blockLine, VerticalItemView itemView) {
		if (isComplete()) {
			setupCompleteView(blockLine, itemView);
		} else {
			setupLoadingView(blockLine, itemView);
		}
	}
	
	/**
	 * set basic page to block 
	 * @param page
	 */
	public void setPage(PageMasterItem page) {
		this.page = page;
		this.blockStyleCount = page.getParsedLayoutStyle();
	}
	
	/**
	 * Return estimate width of block item. May differ than real (absurd)
	 * @return
	 */
	public int getNearlyWidth(UiCalculations calculations) {
		return calculations.getScreenWidth();
	}
	
	/**
	 * Return estimate height of block item. May differ than real (absurd)
	 * @return
	 */
	public int getNearlyHeight(UiCalculations calculations) {
		int width = calculations.getScreenWidth();
		int y = 0;
		for (int index = 0; index < blockStyleCount.length; index++) {
			y += width / blockStyleCount[index];
		}
		return y;
	}
	
	/**
	 * Return real width of block item.
	 * @return
	 */
	public int getAccurateWidth(UiCalculations calculations) {
		return getNearlyWidth(calculations);
	}
	
	/**
	 * Return real height of block item.
	 * @return
	 */
	public int getAccurateHeight(UiCalculations calculations) {
		return getNearlyHeight(calculations);
	}
	
	public PageMasterItem getPage() {
		return page;
	}
	
	protected void setupLoadingView(BlockLine blockLine, VerticalItemView itemView) {
		
	}
	
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView itemView) {
		
	}
	
	public int getStyleElementsCount() {
		return blockStyleCount != null ? blockStyleCount.length : 0;
	}
	
	/**
	 * Returns 0 for an index out of range, so callers get 0 elements rather than an exception.
	 */
	public int getElementStyle(int index) {
		if (blockStyleCount != null && index >= 0 && index < blockStyleCount.length) {
			return blockStyleCount[index];
		}
		return 0;
	}

	public Object getContent() {
		return null;
	}
	
	public Object getElementAt(int index) {
		return null;
	}
	
	public byte getTextVisibility() {
		return 1;
	}
	
	
	public ArrayList<BlockLine> createBlockPositions(UiCalculations calculations) {
		ArrayList<BlockLine> lineList = new ArrayList<BlockLine>();
		int contentCount = getStyleElementsCount();
		int dataIndex = 0;
		int align = page.getParsedLayoutAlign();
		for (int index = 0; index < contentCount; index++) {
			BlockLine blockLine = new BlockLine();
			blockLine.setBlock(this);
			blockLine.setData(null);
			// The count is cast to short, so it must fit that range. A zero count makes an empty
			// index array and then divides by zero in the line height.
			short itemsInLine = (short)getElementStyle(index);
			int[] indexes = new int[itemsInLine];
			for (int indexItem = 0; indexItem < itemsInLine; indexItem++) {
				indexes[indexItem] = dataIndex; 
				dataIndex++;
			}
			blockLine.setDataModelIndex(indexes);
			blockLine.setElementsInView(itemsInLine);
			blockLine.setTextVisibility(page.getLayoutDisplayText());
			blockLine.setElementAlign((short)align);
			blockLine.setViewContentType((short)getType());
			blockLine.setLineHeight(calculations.getScreenWidth() / itemsInLine);
			lineList.add(blockLine);
		}
		return lineList;
	}
	
	public void prepareView(VerticalViewFactory viewFactory, BlockLine blockLine) {
		
	}

	public void updateContent(HandlerWrapper handlerWrapper) {
		
	}
	
	public void stopLoadData() {
		
	}
	
	/**
	 * The state check makes repeated calls harmless, so stopLoadData runs only on the first clear.
	 */
	public void clear() {
		if (state != STATE_CLEARED) {
			state = STATE_CLEARED;
			stopLoadData();
		}
	}
}
