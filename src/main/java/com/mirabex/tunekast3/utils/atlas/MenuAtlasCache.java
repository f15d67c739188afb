/*
 * Configures the singleton atlas for menu images: square cells of the menu image size, cropped to
 * fill, on opaque black and stored as ARGB_4444 bitmaps. Every id is cached, lazy initialization
 * is off, and the distributor is built with counts 18 and 3.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class MenuAtlasCache extends TunekastAtlasCache {
	private AtlasImageDistributor imageDistributor;

	private int width;

	@Inject
	public MenuAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {
		width = UiCalculations.getMenuImagesSize(context);
	}

	@Override
	protected boolean needCache(String id) {
		return true;
	}

	@Override
	protected boolean lazyInitialization() {
		return false;
	}

	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String id) {
		return EnumSet.of(CenteringOptions.Crop);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(255, 0, 0, 0);
	}

	@Override
	protected Bitmap.Config getBitmapFormat() {
		// Overrides the atlas bitmap format; the base class's empty bitmap format is ARGB_4444 as
		// well.
		return Bitmap.Config.ARGB_4444;
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if (imageDistributor == null) {
			imageDistributor = new SimpleRectangleImageDistributor(18, 3, width, width);
		}
		return imageDistributor;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		// 54 is 18 times 3, the product of the two counts given to the distributor.
		return 54;
	}
}
