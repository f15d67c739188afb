/*
 * Configures the singleton atlas for carousel images: cells as wide as the carousel large image
 * size and half as high, on a white background, with images fitted and lazy initialization off.
 * Every id is cached, the distributor is built with 1 and ROWS_COUNT, and up to 30 requests may
 * queue instead of the base 15.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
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
public class CarouselAtlasCache extends TunekastAtlasCache {
	private AtlasImageDistributor imageDistributor;
	public static final int ROWS_COUNT = 20;

	private int width;
	private int height;

	@Inject
	public CarouselAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {
		width = UiCalculations.getCarouselLargeImagesSize(context);
		// Truncated toward zero: a width of 301 gives a height of 150.
		height = (int) (width * 0.5f);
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
		return EnumSet.of(CenteringOptions.Fit);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(255, 255, 255, 255);
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if (imageDistributor == null) {
			// Built on first use from the sizes preInit stored during the base constructor; width
			// and height have no field initializers, so those values survive after super()
			// returns.
			imageDistributor = new SimpleRectangleImageDistributor(1, ROWS_COUNT, width, height);
		}
		return imageDistributor;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		return 30;
	}
}
