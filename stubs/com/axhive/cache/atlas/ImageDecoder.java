/* Stand-in for the axhive image cache (com.axhive.cache.atlas): a small working replacement
   with only the members TuneKast3 calls, written from its callers. */
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.EnumSet;

/** Turns the raw bytes of an image (PNG, JPEG) into pixels. */
public interface ImageDecoder {

	/** How an image is placed in its target area. */
	enum CenteringOptions {
		/** Scale the image to fit the area, keeping its aspect. */
		Fit,
		/** Centre the fitted image horizontally (the rest of the area takes the background colour). */
		CenterHorizontal,
		/** Centre the fitted image vertically (the rest of the area takes the background colour). */
		CenterVertical,
		/** The image may be cut to the area. */
		Crop
	}

	/** Decodes the whole image to a new bitmap; null if the bytes are not an image. */
	Bitmap decode(byte[] rawBytes, boolean inInputShareable, boolean inPurgeable,
			Bitmap.Config inPreferredConfig);

	/** The size of the image, read from its header. */
	ImageSize getSize(byte[] rawBytes);

	/**
	 * Draws the image into targetArea of targetBitmap, placed by the centering options, the rest of
	 * the area painted with backgroundColor (if not null). Returns the size of the part of the area
	 * that holds the result (from its top-left corner), or null if the image can't be decoded.
	 */
	ImageSize decode(byte[] rawBytes, Bitmap targetBitmap, Rect targetArea,
			EnumSet<CenteringOptions> centering, Integer backgroundColor);
}
