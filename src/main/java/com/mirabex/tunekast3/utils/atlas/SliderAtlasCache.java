/*
 * Configures the singleton atlas for slider images, whose cell size comes from the "SliderHeight"
 * value in the default shared preferences, so preInit has nothing to compute. Images are centered
 * horizontally and fitted on opaque black, every id is cached, initialization is lazy, and both
 * the request queue and the thread pool are raised to 20.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.Config;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class SliderAtlasCache extends TunekastAtlasCache {
	private AtlasImageDistributor imageDistributor;

	private int itemsCount = -1;

	/**
	 * Field initializers run after the base constructor returns, so -1 is only set from that point
	 * on.
	 */
	private int itemHeight = -1;
	@Inject
	private Config config;

	@Inject
	public SliderAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {

	}

	@Override
	protected boolean needCache(String id) {
		return true;
	}

	@Override
	protected boolean lazyInitialization() {
		return true;
	}

	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String id) {
		return EnumSet.of(CenteringOptions.CenterHorizontal,
				CenteringOptions.Fit);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(255, 0, 0, 0);
	}

	/**
	 * Returns the same cached itemHeight value as getItemHeight, so cells are square.
	 */
	protected int getItemWidth() {
		// A value of -1 means the preference has not been read yet. A stored 0, or a call during
		// the base constructor while the field still holds its default 0, falls back to 200.
		if (itemHeight < 0) {
			itemHeight = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("SliderHeight", 200);
		}
		if (itemHeight == 0) {
			itemHeight = 200;
		}

		return itemHeight;
	}

	protected int getItemHeight() {
		if (itemHeight < 0) {
			itemHeight = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("SliderHeight", 200);
		}
		if (itemHeight == 0) {
			itemHeight = 200;
		}

		return itemHeight;
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if (imageDistributor == null) {
			// Both sizes come from the one itemHeight value; for example, a stored SliderHeight of
			// 320 gives 320 by 320 cells.
			imageDistributor = new SimpleRectangleImageDistributor(1, 5, getItemWidth(), getItemHeight());
		}
		return imageDistributor;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		return 20;
	}

	@Override
	protected int getThreadPoolSize() {
		// Four times the base pool of 5.
		return 20;
	}

}
