/*
 * Base for the app's atlas caches. The constructor stores the context, lets the subclass compute
 * sizes in preInit, and then calls the library init. It supplies defaults of a queue of 15, a pool
 * of 5 and ARGB_4444 empty bitmaps. It also draws the loading placeholder, taken from a file named
 * in shared preferences or from the bundled loading drawable.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class TunekastAtlasCache extends AtlasCache {
	protected Context context;

	public TunekastAtlasCache(Context context, ImageDecoder imageDecoder,
			ImageLoader imageLoader) {
		// context must be set first, because the subclasses' preInit reads it for display metrics,
		// resources and preferences.
		this.context = context;
		// preInit runs before init so the sizes are ready. It also runs before the subclass's own
		// field initializers, so a value it writes into an initialized field would be overwritten.
		preInit();
		init(imageLoader, imageDecoder);
	}

	protected abstract void preInit();

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected Bitmap.Config getEmptyBitmapFormat() {
		return Bitmap.Config.ARGB_4444;
	}

	@Override
	protected void drawLoadingImage(Canvas canvas, Rect targetRect) {

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String filePath = sharedPref.getString("SHARED_NO_COVER_FILE_NAME", "");
		String fileMd5 = sharedPref.getString("SHARED_NO_COVER_FILE_MD5", "");
		String usedMD5 = "";
		SharedPreferences.Editor editor = sharedPref.edit();
		// The used-MD5 key is cleared first and written again only when the configured file
		// decoded, so after each draw it names the file only if that file was used.
		editor.remove("SHARED_NO_COVER_USED_MD5");
		InputStream inputStream = null;

		if (TextUtils.isEmpty(filePath)) {
			inputStream = context.getResources().openRawResource(
					R.drawable.loading);
		} else {
			try {
				inputStream = new FileInputStream(filePath);
				usedMD5 = fileMd5;
			} catch (Exception e) {
				inputStream = context.getResources().openRawResource(
						R.drawable.loading);
			}
		}

		try {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			// A file that cannot be decoded gives null. The file stream is then closed, the
			// bundled drawable is decoded instead, and usedMD5 is reset so the file is not
			// recorded.
			if (bitmap == null) {
				usedMD5 = "";
				try {
					inputStream.close();
				} catch (IOException e) {
					LogFactory.get().w(TunekastAtlasCache.class,
							"Can't close stream", e);
				}
				inputStream = context.getResources().openRawResource(
						R.drawable.loading);
				bitmap = BitmapFactory.decodeStream(inputStream);
			}
			Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			canvas.drawBitmap(bitmap, bitmapRect, targetRect, null);
			bitmap.recycle();
			if (!TextUtils.isEmpty(usedMD5)) {
				editor.putString("SHARED_NO_COVER_USED_MD5", usedMD5);
			}
			System.gc();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				LogFactory.get().w(TunekastAtlasCache.class,
						"Can't close stream", e);
			}
			// Committing in finally saves the key removal even if drawing throws.
			editor.commit();
		}
	}

	protected int getMaxValue(int... values) {
		// Starts at 0, so no arguments or only negative ones give 0: getMaxValue(-3, 7, 2) is 7,
		// but getMaxValue(-3) is 0.
		int max = 0;
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			if (value > max)
				max = value;
		}
		return max;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		return 15;
	}

	@Override
	protected int getThreadPoolSize() {
		return 5;
	}
}
