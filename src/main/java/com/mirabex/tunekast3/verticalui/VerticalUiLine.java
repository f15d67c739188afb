/*
 * Plain holder for one row of the vertical list: its type and style ids, height, adapter position
 * and data index, plus links to its controller, block data and view holder. Controllers fill it in
 * createBlockData and read it back when binding views in updateUi.
 */
package com.mirabex.tunekast3.verticalui;

/**
 * Describes one row at UI
 */
public class VerticalUiLine {
	private int id;
	/** current index of model data to display at UI */
	private int dataIndex;
	/** only first line at the block is true */
	private boolean blockStart;
	/** line style */
	private int lineStyle;
	/** line type */
	private int type;
	private BlockItemController controller;
	private VereticalUiBlockData data;
	/**
	 * Null until the row is bound. The UI adapter checks it on the first line to choose between a
	 * range refresh and a full refresh.
	 */
	private VerticalUiViewHolder viewHolder;
	public Object tag;
	/** line height */
	private int lineHeight;
	/**
	 * Adapter position of the row. The UI adapter uses the first line's position as the start of
	 * the block's refresh range.
	 */
	private int position;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDataIndex() {
		return dataIndex;
	}

	public void setDataIndex(int dataIndex) {
		this.dataIndex = dataIndex;
	}

	public boolean isBlockStart() {
		return blockStart;
	}
	
	public void setBlockStart(boolean blockStart) {
		this.blockStart = blockStart;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public BlockItemController getController() {
		return controller;
	}
	
	public void setController(BlockItemController controller) {
		this.controller=controller;
	}

	public VerticalUiViewHolder getViewHolder() {
		return viewHolder;
	}

	public void setViewHolder(VerticalUiViewHolder viewHolder) {
		this.viewHolder=viewHolder;
	}

	
	public VereticalUiBlockData getData() {
		return data;
	}

	public void setData(VereticalUiBlockData data) {
		this.data=data;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
