/*
 * Configures the singleton atlas for the notification player image: one square cell whose side is
 * the notification_player_normal_image_size dimension, on opaque black, with an empty centering
 * set. needCache is false and lazy initialization is off, and getImageSize lets callers read the
 * same side.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;

import com.mirabex.tunekast3.R;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class NotificationAtlasCache extends TunekastAtlasCache {
	private AtlasImageDistributor imageDistributor;

	private int width;

	@Inject
	public NotificationAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {
		// getDimensionPixelSize converts the dimension to whole pixels for the device, read once
		// when the base constructor calls preInit.
		width = context.getResources().getDimensionPixelSize(R.dimen.notification_player_normal_image_size);
	}

	@Override
	protected boolean needCache(String id) {
		return false;
	}

	@Override
	protected boolean lazyInitialization() {
		return false;
	}

	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String id) {
		return EnumSet.noneOf(CenteringOptions.class);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(255, 0, 0, 0);
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if (imageDistributor == null) {
			imageDistributor = new SimpleRectangleImageDistributor(1, 1, width, width);
		}
		return imageDistributor;
	}

	public int getImageSize() {
		// Already set once construction finishes, because the base constructor runs preInit.
		return width;
	}
}
