/* Stand-in for the axhive image cache (com.axhive.cache.atlas): a small working replacement
   with only the members TuneKast3 calls, written from its callers. */
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An in-memory image cache that keeps its images in the cells of one bitmap (the atlas), laid out
 * by getImageDistributor(). An image is loaded through the ImageLoader, drawn into the least
 * recently used cell by the ImageDecoder and handed out as a Drawable that draws its cell. When the
 * cell is taken by another image, drawables handed out before draw the loading image instead.
 * Images of ids for which needCache(id) is true are found again by id (and md5) without loading.
 */
public abstract class AtlasCache {

	public interface LoadDrawableCallback {
		/** drawable is null if the image could not be loaded; userData is the object passed in. */
		void loaded(Drawable drawable, Object userData);
	}

	private ImageLoader imageLoader;
	private ImageDecoder imageDecoder;
	private ThreadPoolExecutor executor;

	// guards the atlas, its cells, the cached ids and the request queue
	private final Object lock = new Object();
	// one image is drawn into the atlas at a time
	private final Object decodeLock = new Object();
	private final Object emptyLock = new Object();

	private Bitmap atlas;
	private Cell[] cells;
	private final HashMap<String, Cell> cachedCells = new HashMap<String, Cell>();
	private final LinkedList<Request> requests = new LinkedList<Request>();
	private boolean active = true;
	private int generation;
	private long useCounter;
	private Bitmap emptyBitmap;

	private final Runnable processNextRequest = new Runnable() {
		@Override
		public void run() {
			Request request;
			int requestGeneration;
			synchronized (lock) {
				if (!active || requests.isEmpty()) {
					return;
				}
				request = requests.removeFirst();
				requestGeneration = generation;
			}
			process(request, requestGeneration);
		}
	};

	protected void init(ImageLoader imageLoader, ImageDecoder imageDecoder) {
		this.imageLoader = imageLoader;
		this.imageDecoder = imageDecoder;
		int threads = Math.max(1, getThreadPoolSize());
		executor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, AtlasCache.this.getClass().getSimpleName());
				thread.setDaemon(true);
				return thread;
			}
		});
		executor.allowCoreThreadTimeOut(true);
		if (!lazyInitialization()) {
			synchronized (lock) {
				prepareAtlas();
			}
		}
	}

	protected abstract Context getContext();

	/** The layout of the atlas; asked for when the atlas is made. */
	public abstract AtlasImageDistributor getImageDistributor();

	/** Whether the image of id stays findable by its id once loaded. */
	protected abstract boolean needCache(String id);

	/** true: the atlas bitmap is made on first use; false: when the cache is made. */
	protected abstract boolean lazyInitialization();

	protected abstract EnumSet<CenteringOptions> getCenteringOptions(String id);

	/** Colour around the images in their cells (null: leave the cell as it is). */
	protected abstract Integer getClearColor();

	/** Draws the image shown while an image loads, or in place of one no longer cached. */
	protected abstract void drawLoadingImage(Canvas canvas, Rect targetRect);

	protected Bitmap.Config getBitmapFormat() {
		return Bitmap.Config.ARGB_8888;
	}

	protected Bitmap.Config getEmptyBitmapFormat() {
		return getBitmapFormat();
	}

	/** Most requests waiting to load; the oldest are dropped beyond it. */
	protected int getMaxRequestQueueSize() {
		return 15;
	}

	protected int getThreadPoolSize() {
		return 5;
	}

	/**
	 * Gets the image of url (an http(s) URL or a local file path) as a drawable, from the cache or
	 * else loaded and decoded into a cell. The callback is posted to handler (run directly if handler
	 * is null) unless cancelAll() is called first.
	 *
	 * @param name         id of the image in this cache and name in the loader's file cache; null: the url
	 * @param md5          MD5 of the image; a cached image of another md5 is loaded again
	 * @param width        width wanted (at most a cell's width); null: a cell's width
	 * @param height       height wanted (at most a cell's height); null: a cell's height
	 * @param useFileCache handed to ImageLoader.loadImage
	 * @param userData     handed back to the callback
	 */
	public void loadOrGetDrawable(String url, String name, String md5, Integer width, Integer height,
			boolean useFileCache, Object userData, LoadDrawableCallback callback, Handler handler) {
		Request request = new Request(url, name, md5, width, height, useFileCache, userData, callback, handler);
		Drawable drawable = null;
		int requestGeneration;
		synchronized (lock) {
			prepareAtlas();
			requestGeneration = generation;
			if (request.key != null) {
				drawable = findCached(request);
			}
			if (request.key != null && drawable == null) {
				requests.addLast(request);
				while (requests.size() > Math.max(1, getMaxRequestQueueSize())) {
					requests.removeFirst();
				}
				if (active) {
					executor.execute(processNextRequest);
				}
			}
		}
		if (request.key == null || drawable != null) {
			// nothing to load, or found in the cache
			deliver(request, drawable, requestGeneration);
		}
	}

	/** Drops the waiting requests and the callbacks of those running; new ones wait for activate(). */
	public void cancelAll() {
		synchronized (lock) {
			requests.clear();
			generation++;
			active = false;
		}
	}

	/** Starts the requests made since cancelAll(). */
	public void activate() {
		synchronized (lock) {
			active = true;
			for (int i = 0; i < requests.size(); i++) {
				executor.execute(processNextRequest);
			}
		}
	}

	/** Forgets every cached image (drawables handed out draw the loading image). */
	public void clearCache() {
		synchronized (lock) {
			cachedCells.clear();
			if (cells != null) {
				for (Cell cell : cells) {
					cell.clear();
					cell.lastUse = 0;
				}
			}
		}
	}

	/** The atlas bitmap that holds the images. */
	public Bitmap getBitmap() {
		synchronized (lock) {
			prepareAtlas();
			return atlas;
		}
	}

	/** A cell-sized bitmap with the loading image. */
	public Bitmap getEmptyBitmap() {
		synchronized (emptyLock) {
			if (emptyBitmap == null) {
				Rect cellRect = getImageDistributor().getCellRect(0);
				emptyBitmap = Bitmap.createBitmap(cellRect.width(), cellRect.height(), getEmptyBitmapFormat());
				drawEmptyBitmap();
			}
			return emptyBitmap;
		}
	}

	public Drawable getEmptyDrawable() {
		return new BitmapDrawable(getContext().getResources(), getEmptyBitmap());
	}

	/** Draws the loading image again (it may have changed). */
	public void reDrawLoadingImage() {
		synchronized (emptyLock) {
			if (emptyBitmap == null) {
				getEmptyBitmap();
			} else {
				drawEmptyBitmap();
			}
		}
	}

	private void drawEmptyBitmap() {
		Integer clearColor = getClearColor();
		emptyBitmap.eraseColor(clearColor != null ? clearColor.intValue() : Color.TRANSPARENT);
		drawLoadingImage(new Canvas(emptyBitmap), new Rect(0, 0, emptyBitmap.getWidth(), emptyBitmap.getHeight()));
	}

	// call with lock held
	private void prepareAtlas() {
		if (atlas != null) {
			return;
		}
		AtlasImageDistributor distributor = getImageDistributor();
		atlas = Bitmap.createBitmap(distributor.getAtlasWidth(), distributor.getAtlasHeight(), getBitmapFormat());
		Integer clearColor = getClearColor();
		if (clearColor != null) {
			atlas.eraseColor(clearColor.intValue());
		}
		cells = new Cell[distributor.getCellsCount()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Cell(distributor.getCellRect(i));
		}
	}

	// call with lock held
	private Drawable findCached(Request request) {
		Cell cell = cachedCells.get(request.key);
		if (cell == null || !request.key.equals(cell.key)) {
			return null;
		}
		boolean same = TextUtils.isEmpty(request.md5)
				? TextUtils.equals(request.url, cell.url)
				: request.md5.equalsIgnoreCase(cell.md5);
		if (!same || request.areaWidth(cell.rect) != cell.areaWidth
				|| request.areaHeight(cell.rect) != cell.areaHeight) {
			return null;
		}
		cell.lastUse = ++useCounter;
		return new AtlasDrawable(cell);
	}

	private void process(Request request, int requestGeneration) {
		Drawable drawable;
		synchronized (lock) {
			drawable = findCached(request);
		}
		if (drawable == null) {
			ImageLoader.ImageLoaderResult result = imageLoader.loadImage(request.url, request.name,
					request.md5, request.useFileCache);
			if (result != null && result.hasRawImage()) {
				drawable = putToAtlas(request, result.getRawImage());
			}
		}
		deliver(request, drawable, requestGeneration);
	}

	private Drawable putToAtlas(Request request, byte[] rawImage) {
		synchronized (decodeLock) {
			Cell cell;
			synchronized (lock) {
				Drawable drawable = findCached(request);
				if (drawable != null) {
					return drawable;
				}
				cell = cells[0];
				for (Cell candidate : cells) {
					if (candidate.lastUse < cell.lastUse) {
						cell = candidate;
					}
				}
				if (cell.key != null && cachedCells.get(cell.key) == cell) {
					cachedCells.remove(cell.key);
				}
				cell.clear();
				cell.lastUse = ++useCounter;
			}
			Rect area = new Rect(cell.rect.left, cell.rect.top,
					cell.rect.left + request.areaWidth(cell.rect), cell.rect.top + request.areaHeight(cell.rect));
			ImageSize size = imageDecoder.decode(rawImage, atlas, area,
					getCenteringOptions(request.key), getClearColor());
			if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
				return null;
			}
			synchronized (lock) {
				cell.key = request.key;
				cell.url = request.url;
				cell.md5 = request.md5;
				cell.areaWidth = area.width();
				cell.areaHeight = area.height();
				cell.imageWidth = Math.min(size.getWidth(), cell.rect.width());
				cell.imageHeight = Math.min(size.getHeight(), cell.rect.height());
				if (needCache(request.key)) {
					cachedCells.put(request.key, cell);
				}
				return new AtlasDrawable(cell);
			}
		}
	}

	private void deliver(final Request request, final Drawable drawable, final int requestGeneration) {
		Runnable delivery = new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (requestGeneration != generation) {
						return;
					}
				}
				request.callback.loaded(drawable, request.userData);
			}
		};
		if (request.handler != null) {
			request.handler.post(delivery);
		} else {
			delivery.run();
		}
	}

	private static class Request {
		final String url;
		final String name;
		final String md5;
		final String key;
		final Integer width;
		final Integer height;
		final boolean useFileCache;
		final Object userData;
		final LoadDrawableCallback callback;
		final Handler handler;

		Request(String url, String name, String md5, Integer width, Integer height, boolean useFileCache,
				Object userData, LoadDrawableCallback callback, Handler handler) {
			this.url = url;
			this.name = name;
			this.md5 = md5;
			this.key = !TextUtils.isEmpty(name) ? name : (!TextUtils.isEmpty(url) ? url : null);
			this.width = width;
			this.height = height;
			this.useFileCache = useFileCache;
			this.userData = userData;
			this.callback = callback;
			this.handler = handler;
		}

		int areaWidth(Rect cellRect) {
			return width != null && width > 0 ? Math.min(width, cellRect.width()) : cellRect.width();
		}

		int areaHeight(Rect cellRect) {
			return height != null && height > 0 ? Math.min(height, cellRect.height()) : cellRect.height();
		}
	}

	private static class Cell {
		final Rect rect;
		// changes whenever the cell is given to another image
		volatile int version;
		String key;
		String url;
		String md5;
		int areaWidth;
		int areaHeight;
		int imageWidth;
		int imageHeight;
		long lastUse;

		Cell(Rect rect) {
			this.rect = rect;
		}

		void clear() {
			version++;
			key = null;
			url = null;
			md5 = null;
		}
	}

	/** Draws one cell of the atlas, or the loading image once the cell holds another image. */
	private class AtlasDrawable extends Drawable {
		private final Cell cell;
		private final int version;
		private final Rect source;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		AtlasDrawable(Cell cell) {
			this.cell = cell;
			this.version = cell.version;
			this.source = new Rect(cell.rect.left, cell.rect.top,
					cell.rect.left + cell.imageWidth, cell.rect.top + cell.imageHeight);
		}

		@Override
		public void draw(Canvas canvas) {
			if (cell.version == version) {
				canvas.drawBitmap(atlas, source, getBounds(), paint);
			} else {
				canvas.drawBitmap(getEmptyBitmap(), null, getBounds(), paint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return source.width();
		}

		@Override
		public int getIntrinsicHeight() {
			return source.height();
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
