/* Stand-in for the axhive image cache (com.axhive.cache.atlas): a small working replacement
   with only the members TuneKast3 calls, written from its callers. */
package com.axhive.cache.atlas;

import com.axhive.utils.HandlerWithDelayInterface;

import java.io.File;

/** Gets the raw bytes of an image from its URL (or a local file), through a file cache. */
public interface ImageLoader {

	/**
	 * Loads the image synchronously (call it off the main thread).
	 *
	 * @param url          http(s) URL or path of a local file; null to take the image from the file cache only
	 * @param name         name of the image in the file cache; null to name it after the url
	 * @param md5          MD5 of the image, to tell whether the cached copy is current; may be empty
	 * @param useFileCache take the image from the file cache when it is current there, and keep a
	 *                     downloaded image there
	 * @return the image, or null if it could not be loaded
	 */
	ImageLoaderResult loadImage(String url, String name, String md5, boolean useFileCache);

	/** As loadImage, on a background thread; the callback is posted to the handler. */
	void asyncLoadImage(String url, String name, String md5, boolean useFileCache,
			LoadedCallback callback, HandlerWithDelayInterface handler);

	interface LoadedCallback {
		/** result is null if the image could not be loaded. */
		void loaded(ImageLoaderResult result);
	}

	class ImageLoaderResult {
		private final byte[] rawImage;
		private final File cachedFile;

		public ImageLoaderResult(byte[] rawImage, File cachedFile) {
			this.rawImage = rawImage;
			this.cachedFile = cachedFile;
		}

		public byte[] getRawImage() {
			return rawImage;
		}

		public boolean hasRawImage() {
			return rawImage != null && rawImage.length > 0;
		}

		/** The file cache's copy of the image. */
		public File getCachedFile() {
			return cachedFile;
		}

		public boolean hasCachedFile() {
			return cachedFile != null && cachedFile.exists();
		}
	}
}
