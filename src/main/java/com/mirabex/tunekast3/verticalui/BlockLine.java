/*
 * Describes one row of a block: the BlockItem it comes from, which data items it shows through
 * dataModelIndexes, how many elements sit side by side, its alignment, text visibility, content
 * type and height. BlockItem.createBlockPositions fills these rows. equals treats rows as alike
 * when their view content type, element count and text visibility match.
 */
package com.mirabex.tunekast3.verticalui;

/**
 * Item model in factory. 
 * Contains information about content and its
 * placement
 */
public class BlockLine {
	/**
	 * Position of the row in the list. It is used in the title image cache key and is 0 until
	 * setIndex is called.
	 */
	private int index = 0;
	private BlockItem block = null;
	private Object data = null;
	/**
	 * Indexes into the block's data, one per element in the row; it starts empty.
	 */
	private int[] dataModelIndexes = {};
	private short elementAlign;
	private short elementsInView = 0;
	private byte textVisibility = 1;
	private short viewContentType = 0;
	/**
	 * Only kept here and returned by its getter; this class never reads it.
	 */
	private int localViewId = 0; 
	private int lineHeight;
	private boolean visible = true;
	private boolean blockStart = false;

	
	
	public boolean isBlockStart() {
		return blockStart;
	}
	public void setBlockStart(boolean blockStart) {
		this.blockStart = blockStart;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public int[] getDataModelIndex() {
		return dataModelIndexes;
	}
	public void setDataModelIndex(int[] dataModelIndex) {
		this.dataModelIndexes = dataModelIndex;
	}
	public BlockItem getBlock() {
		return block;
	}
	public void setBlock(BlockItem block) {
		this.block = block;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int ordinalIndex) {
		this.index = ordinalIndex;
	}
	public short getElementAlign() {
		return elementAlign;
	}
	public void setElementAlign(short elementAlign) {
		this.elementAlign = elementAlign;
	}
	public short getElementsInView() {
		return elementsInView;
	}
	public void setElementsInView(short elementsInView) {
		this.elementsInView = elementsInView;
	}
	public byte getTextVisibility() {
		return textVisibility;
	}
	public void setTextVisibility(byte textVisibility) {
		this.textVisibility = textVisibility;
	}
	public int getLocalViewId() {
		return localViewId;
	}
	public void setLocalViewId(int localViewId) {
		this.localViewId = localViewId;
	}
	public short getViewContentType() {
		return viewContentType;
	}
	public void setViewContentType(short viewContentType) {
		this.viewContentType = viewContentType;
	}
	
	public int getLineHeight() {
		return lineHeight;
	}
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}


	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof BlockLine) {
			BlockLine secondLine = (BlockLine)o;
			return 	secondLine.getViewContentType() == getViewContentType() &&
					secondLine.getElementsInView() == getElementsInView() &&
					secondLine.getTextVisibility() == getTextVisibility();
		} else {
			return super.equals(o);
		}
		
	}
}
