/*
 * Returns image bytes for a URL or local path, serving them from a file cache when the cached copy
 * is still current and otherwise downloading and re-caching them. loadImage is the synchronous
 * path: it builds the cache file name, checks it with isCurrent, falls back to download(), and
 * stores the bytes with store(). asyncLoadImage runs the same loadImage on a cached thread pool
 * and delivers the result through an optional handler. Every call shares the one cache directory
 * set up in the constructor.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images (station logo, splash, no-cover, menu icons, cover art...) from their URL or a local
 * file and keeps them in a file cache under the name the caller gives (or a name made from the URL).
 * A cached image is used while its MD5 matches the one the station data gives for it.
 */
@Singleton
public class TunekastImageLoader implements ImageLoader {
    private static final String CACHE_FOLDER = "images";
    /**
     * Names longer than this are replaced by their MD5 so they fit as file names.
     */
    private static final int MAX_FILE_NAME_LENGTH = 100;
    private static final int CONNECTION_TIMEOUT = 25000;
    private static final int READ_TIMEOUT = 40000;
    /**
     * Once this many redirects have been followed, a further 3xx response is treated like any
     * other non-200 status and fails.
     */
    private static final int MAX_REDIRECTS = 10;

    private File cacheDirectory;
    private ExecutorService executor = Executors.newCachedThreadPool();

    @Inject
    public TunekastImageLoader(Context context) {
        // The application context is preferred so the singleton holds no activity; the given
        // context is used when it has none.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        cacheDirectory = FileStorage.getDirectoryForType(CACHE_FOLDER, appContext, FileStorage.TYPE_TEMP);
    }

    @Override
    public ImageLoaderResult loadImage(String url, String name, String md5, boolean useFileCache) {
        // With useFileCache false there is no cache file, so nothing is read from or written to
        // the cache.
        File cachedFile = useFileCache ? getCacheFile(url, name) : null;
        // A stale, missing or mismatching file falls through to a fresh download.
        if (cachedFile != null && cachedFile.exists() && isCurrent(cachedFile, url, name, md5)) {
            byte[] data = FileStorage.readAllBytes(cachedFile.getAbsolutePath());
            // An unreadable or empty cached file is also treated as a miss.
            if (data != null && data.length > 0) {
                return new ImageLoaderResult(data, cachedFile);
            }
        }
        // Without a URL only the cache could have served the image, so a miss ends here with null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        byte[] data = download(url);
        if (data == null || data.length == 0) {
            LogFactory.get().w(TunekastImageLoader.class, "Can't load image: " + url);
            return null;
        }
        // If storing fails the bytes are still returned, but with no file, so the caller is never
        // pointed at a file that lacks them.
        if (cachedFile != null && !store(data, cachedFile)) {
            cachedFile = null;
        }
        return new ImageLoaderResult(data, cachedFile);
    }

    @Override
    public void asyncLoadImage(final String url, final String name, final String md5, final boolean useFileCache,
                               final LoadedCallback callback, final HandlerWithDelayInterface handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread; the callback receives null when loading failed.
                final ImageLoaderResult result = loadImage(url, name, md5, useFileCache);
                Runnable delivery = new Runnable() {
                    @Override
                    public void run() {
                        callback.loaded(result);
                    }
                };
                // With a handler the callback runs on that handler's thread; without one it runs
                // on the pool thread.
                if (handler != null) {
                    handler.post(delivery);
                } else {
                    delivery.run();
                }
            }
        });
    }

    private File getCacheFile(String url, String name) {
        String fileName = TextUtils.isEmpty(name) ? url : name;
        if (TextUtils.isEmpty(fileName) || cacheDirectory == null) {
            return null;
        }
        // A name containing a path separator is hashed too, so the file always lands directly in
        // the cache directory. For example, "logo.png" stays as it is.
        if (TextUtils.isEmpty(name) || fileName.length() > MAX_FILE_NAME_LENGTH || fileName.contains(File.separator)) {
            fileName = FileStorage.getMD5ForString(fileName);
        }
        return new File(cacheDirectory, fileName);
    }

    private boolean isCurrent(File cachedFile, String url, String name, String md5) {
        // With an MD5 given, the file's own MD5 must match it, case ignored; a read error counts
        // as a mismatch and forces a reload.
        if (!TextUtils.isEmpty(md5)) {
            try {
                return md5.equalsIgnoreCase(FileStorage.getMD5ForStream(new FileInputStream(cachedFile)));
            } catch (IOException e) {
                return false;
            }
        }
        // without md5: a file named after its url is current, a named one only if there's nothing to load
        return TextUtils.isEmpty(name) || TextUtils.isEmpty(url);
    }

    private boolean store(byte[] data, File cachedFile) {
        File temp = null;
        try {
            // The directory is recreated if it has been removed since the constructor ran.
            cacheDirectory.mkdirs();
            // The bytes go to a temporary file in the same directory and are then renamed, so the
            // cache name never points at a half-written image.
            temp = File.createTempFile("image", ".tmp", cacheDirectory);
            FileOutputStream fos = new FileOutputStream(temp);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            if (temp.renameTo(cachedFile)) {
                return true;
            }
            LogFactory.get().e(TunekastImageLoader.class, "Can't store image to " + cachedFile);
        } catch (IOException e) {
            LogFactory.get().e(TunekastImageLoader.class, "Can't store image to " + cachedFile, e);
        }
        // Reached only on failure; the temporary file is removed so failed writes leave no
        // leftovers.
        if (temp != null) {
            temp.delete();
        }
        return false;
    }

    private byte[] download(String url) {
        // Absolute paths and file: URIs are read straight from disk with no network request.
        if (url.startsWith("/")) {
            return FileStorage.readAllBytes(url);
        }
        if (url.startsWith("file:")) {
            return FileStorage.readAllBytes(Uri.parse(url).getPath());
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // redirects are followed here, also from http to https
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // Redirects are handled by the loop below so that each hop gets the same timeouts
                // and is counted.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx response without a Location header, or one past the limit, falls through
                // to the status check and fails.
                if (status / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                    // The Location value is resolved against the current URL, so a relative value
                    // such as "/img/a.png" keeps the current scheme and host.
                    url = new URL(new URL(url), location).toString();
                    // Each hop's connection is closed before the next one opens; the last one is
                    // closed in finally.
                    connection.disconnect();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    LogFactory.get().e(TunekastImageLoader.class, "Image response code " + status + ", url: " + url);
                    return null;
                }
                break;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[FileStorage.MAX_BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LogFactory.get().e(TunekastImageLoader.class, "Can't download image: " + url, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogFactory.get().w(TunekastImageLoader.class, "Can't close stream", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
