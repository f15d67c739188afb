/* Stand-in for the axhive image cache (com.axhive.cache.atlas): a small working replacement
   with only the members TuneKast3 calls, written from its callers. */
package com.axhive.cache.atlas;

/** Width and height of an image, or of the part of an atlas cell an image was drawn into. */
public class ImageSize {
	private final int width;
	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
