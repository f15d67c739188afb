/* Stand-in for the axhive image cache (com.axhive.cache.atlas): a small working replacement
   with only the members TuneKast3 calls, written from its callers. */
package com.axhive.cache.atlas;

import android.graphics.Rect;

/** A grid of columns x rows cells, each cellWidth x cellHeight pixels. */
public class SimpleRectangleImageDistributor implements AtlasImageDistributor {
	private final int columns;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;

	public SimpleRectangleImageDistributor(int columns, int rows, int cellWidth, int cellHeight) {
		this.columns = Math.max(1, columns);
		this.rows = Math.max(1, rows);
		this.cellWidth = Math.max(1, cellWidth);
		this.cellHeight = Math.max(1, cellHeight);
	}

	@Override
	public int getAtlasWidth() {
		return columns * cellWidth;
	}

	@Override
	public int getAtlasHeight() {
		return rows * cellHeight;
	}

	@Override
	public int getCellsCount() {
		return columns * rows;
	}

	@Override
	public Rect getCellRect(int index) {
		int left = (index % columns) * cellWidth;
		int top = (index / columns) * cellHeight;
		return new Rect(left, top, left + cellWidth, top + cellHeight);
	}
}
