/* Stand-in for the axhive image cache (com.axhive.cache.atlas): a small working replacement
   with only the members TuneKast3 calls, written from its callers. */
package com.axhive.cache.atlas;

import android.graphics.Rect;

/** Lays out the cells of an atlas: one big bitmap that holds many images, one per cell. */
public interface AtlasImageDistributor {
	int getAtlasWidth();

	int getAtlasHeight();

	int getCellsCount();

	/** The area of cell index (0 .. getCellsCount() - 1) in the atlas bitmap. */
	Rect getCellRect(int index);
}
