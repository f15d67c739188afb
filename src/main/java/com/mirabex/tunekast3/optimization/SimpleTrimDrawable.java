/*
 * Crops a bitmap to the rectangle that differs from its top-left pixel color. It redraws the full
 * image by filling that color and placing the crop back at its offset. build finds the crop and
 * keeps the offset, the background color and the full size. save and load keep the crop as a PNG
 * plus those numbers in a properties file. loadSimpleTrimDrawable reuses that cache while the md5
 * stored in shared preferences matches; otherwise it downloads, builds and saves again.
 */
package com.mirabex.tunekast3.optimization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SimpleTrimDrawable extends BitmapDrawable {
    /**
     * startX and startY are the crop offset in source pixels. width and height are the full image
     * size scaled for display density; the intrinsic sizes and the background fill use them.
     */
    private int startX;
    private int startY;
    private int width;
    private int height;
    /**
     * Taken from the top-left source pixel; draw fills the whole area with it.
     */
    private int backgroundColor;

    private static final String IMAGE_FILENAME = "image.png";
    private static final String FIELDS_FILENAME = "fields.properties";

    private static final String STARTX_KEY = "startx";
    private static final String STARTY_KEY = "starty";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String COLOR_KEY = "color";


    /**
     * Returns null if the folder, either file or any of the five keys is missing, if the PNG can't
     * be decoded, or if a value fails to parse. The color is stored as a signed int, so opaque
     * colors appear as negative numbers, which parseInt reads back.
     */
    public static SimpleTrimDrawable load(Resources resources, File dir) {
        SimpleTrimDrawable result = null;

        File imageFile = new File(dir, IMAGE_FILENAME);
        File fieldsFile = new File(dir, FIELDS_FILENAME);

        if (dir.exists() && imageFile.exists() && fieldsFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            if (bitmap != null) {
                Properties fieldsProperties = new Properties();
                try {
                    FileInputStream input = new FileInputStream(fieldsFile);
                    try {
                        fieldsProperties.load(input);

                        int startx;
                        int starty;
                        int width;
                        int height;
                        int color;

                        String widthStr = fieldsProperties.getProperty(WIDTH_KEY, "");
                        String heightStr = fieldsProperties.getProperty(HEIGHT_KEY, "");
                        String startxStr = fieldsProperties.getProperty(STARTX_KEY, "");
                        String startyStr = fieldsProperties.getProperty(STARTY_KEY, "");
                        String colorStr = fieldsProperties.getProperty(COLOR_KEY, "");

                        if (!(StringUtils.isNotEmpty(heightStr)
                                && StringUtils.isNotEmpty(widthStr)
                                && StringUtils.isNotEmpty(startxStr)
                                && StringUtils.isNotEmpty(startyStr)
                                && StringUtils.isNotEmpty(colorStr))) {
                            return result;
                        }

                        try {
                            width = Integer.parseInt(widthStr);
                            height = Integer.parseInt(heightStr);
                            startx = Integer.parseInt(startxStr);
                            starty = Integer.parseInt(startyStr);
                            color = Integer.parseInt(colorStr);
                        } catch (Exception e) {
                            LogFactory.get().w(SimpleTrimDrawable.class, "can't parse fields", e);
                            return result;
                        }

                        result = new SimpleTrimDrawable(resources, bitmap, startx, starty, width, height, color);
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                            LogFactory.get().w(SimpleTrimDrawable.class, "can't close input stream", e);
                        }
                    }
                } catch (IOException e) {
                    LogFactory.get().w(SimpleTrimDrawable.class, "can't load properies", e);
                }
            }
        }

        return result;
    }

    /**
     * Reads pixels[0], so the bitmap must not be empty. The config sets the format of the cropped
     * bitmap and the pixel size used in the logged memory figures.
     */
    public static SimpleTrimDrawable build(Resources resources, Bitmap bitmap, Bitmap.Config config) {

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int backgroundColor = pixels[0];

        int startX = bitmap.getWidth();
        int endX = 0;

        int startY = bitmap.getHeight();
        int endY = 0;

        boolean firstStartY = false;

        int tmp = 0;
        // Scans row by row. In each row the first differing pixel can lower startX, and every
        // differing pixel can raise endX. The first and last rows with such a pixel set startY and
        // endY, and end values are exclusive. Example: content in columns 10 to 39 and rows 5 to
        // 24 gives startX 10, endX 40, startY 5, endY 25, a 30x20 crop.
        for (int j = 0; j < bitmap.getHeight(); j++) {
            boolean firstStartXTmp = false;

            for (int i = 0; i < bitmap.getWidth(); i++, tmp++) {
                if (pixels[tmp] != backgroundColor) {
                    if (!firstStartXTmp) {
                        startX = Math.min(startX, i);
                        firstStartXTmp = true;
                    }

                    endX = Math.max(endX, i + 1);
                }
            }

            if (firstStartXTmp) {
                if (!firstStartY) {
                    startY = j;
                    firstStartY = true;
                }

                endY = j + 1;
            }
        }

        // If no pixel differs, startX stays at the width and endX at 0. The crop then falls back
        // to a 1x1 rectangle at the top-left corner, and the same holds for rows.
        if (endX < startX) {
            startX = 0;
            endX = 1;
        }

        if (endY < startY) {
            startY = 0;
            endY = 1;
        }

        LogFactory.get().i(SimpleTrimDrawable.class, "-------------------------------------");
        LogFactory.get().i(SimpleTrimDrawable.class, "size = " + bitmap.getWidth() + "x" + bitmap.getHeight());
        LogFactory.get().i(SimpleTrimDrawable.class, "startX = " + startX);
        LogFactory.get().i(SimpleTrimDrawable.class, "endX = " + endX);
        LogFactory.get().i(SimpleTrimDrawable.class, "startY = " + startY);
        LogFactory.get().i(SimpleTrimDrawable.class, "endY = " + endY);

        int sizeOfPixel = 4;
        if (config == Bitmap.Config.ARGB_4444) {
            sizeOfPixel = 2;
        }

        // For a 100x80 ARGB_8888 source and the 30x20 crop, this gives 32000 and 2400 bytes. 2400
        // / 32000 is 7.5%, cut to 7, so the logged profit is 93%.
        int memoryOfOriginal = bitmap.getHeight() * bitmap.getWidth() * sizeOfPixel;
        int memoryOfTrimmed = (endX - startX) * (endY - startY) * sizeOfPixel;

        LogFactory.get().i(SimpleTrimDrawable.class, "memoryOfOriginal = " + memoryOfOriginal);
        LogFactory.get().i(SimpleTrimDrawable.class, "memoryOfTrimmed = " + memoryOfTrimmed);
        LogFactory.get().i(SimpleTrimDrawable.class, "profit = " + (100 - (int) (((double) memoryOfTrimmed / (double) memoryOfOriginal) * 100)) + "%");

        System.gc();

        // The full size is scaled for display density, while the crop offset and crop size stay in
        // source pixels.
        int width = bitmap.getScaledWidth(resources.getDisplayMetrics());
        int height = bitmap.getScaledHeight(resources.getDisplayMetrics());

        Bitmap trimmedBitmap = Bitmap.createBitmap(endX - startX, endY - startY, config);
        Canvas canvas = new Canvas(trimmedBitmap);
        canvas.drawBitmap(bitmap, new Rect(startX, startY, endX, endY), new Rect(0, 0, endX - startX, endY - startY), null);

        SimpleTrimDrawable result = new SimpleTrimDrawable(resources, trimmedBitmap, startX, startY, width, height, backgroundColor);

        return result;
    }

    /**
     * width and height are the full size reported as intrinsic, not the size of the bitmap passed
     * in, which holds only the crop.
     */
    public SimpleTrimDrawable(Resources res, Bitmap bitmap, int startX, int startY, int width, int height, int backgroundColor) {
        super(res, bitmap);

        this.startX = startX;
        this.startY = startY;
        this.backgroundColor = backgroundColor;
        this.width = width;
        this.height = height;
    }

    /**
     * Does nothing unless dir exists. Old files are deleted first, and write failures are only
     * logged, so callers aren't told when the cache is incomplete.
     */
    public void save(File dir) {
        File imageFile = new File(dir, IMAGE_FILENAME);
        File fieldsFile = new File(dir, FIELDS_FILENAME);

        if (dir.exists()) {
            if (imageFile.exists()) {
                imageFile.delete();
            }

            if (fieldsFile.exists()) {
                fieldsFile.delete();
            }

            try {
                FileOutputStream out = new FileOutputStream(imageFile);
                try {
                    getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                LogFactory.get().e(SimpleTrimDrawable.class, "can't save image", e);
            }

            Properties fieldsProperties = new Properties();
            fieldsProperties.put(WIDTH_KEY, Integer.toString(width));
            fieldsProperties.put(HEIGHT_KEY, Integer.toString(height));
            fieldsProperties.put(STARTX_KEY, Integer.toString(startX));
            fieldsProperties.put(STARTY_KEY, Integer.toString(startY));
            fieldsProperties.put(COLOR_KEY, Integer.toString(backgroundColor));

            try {
                FileOutputStream out = new FileOutputStream(fieldsFile);
                try {
                    fieldsProperties.store(out, "");
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                LogFactory.get().e(SimpleTrimDrawable.class, "can't save fields", e);
            }
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public void draw(Canvas canvas) {
        // Ignores getBounds. The background is drawn from the canvas origin at the stored full
        // size, and the crop is placed on top at its offset, so scaling comes only from the canvas
        // transform.
        Paint paint = new Paint();
        paint.setColor(backgroundColor);
        canvas.drawRect(new Rect(0, 0, width, height), paint);

        canvas.drawBitmap(getBitmap(), new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), new Rect(startX, startY, getBitmap().getWidth() + startX, getBitmap().getHeight() + startY), getPaint());
    }

    /**
     * Uses the same preference file, the same cachedDrawables folder and the same file names as
     * the compression drawable. Both are keyed by localFileName alone, so one name used for both
     * types would have them read each other's files.
     */
    public static SimpleTrimDrawable loadSimpleTrimDrawable(Context context, String url, String localFileName, String md5, ImageLoader imageLoader, ImageDecoder imageDecoder) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("cachedDrawablesMD5", 0);

        SimpleTrimDrawable resultDrawable = null;

        String md5Cached = sharedPreferences.getString(localFileName, "<nomd5>");
        File basicDir = new File(context.getExternalFilesDir(""), "cachedDrawables");
        if (!basicDir.exists()) {
            basicDir.mkdirs();
        }
        File currentDir = new File(basicDir, localFileName);
        if (!currentDir.exists()) {
            currentDir.mkdirs();
        }
        if (StringUtils.equals(md5Cached, md5)) {
            resultDrawable = SimpleTrimDrawable.load(context.getResources(), currentDir);
        }

        if (resultDrawable == null) {
            ImageLoader.ImageLoaderResult imageLoaderResult = imageLoader.loadImage(url, localFileName, md5, true);

            if (imageLoaderResult != null) {
                Bitmap bitmap = imageDecoder.decode(imageLoaderResult.getRawImage(), false, false, Bitmap.Config.ARGB_8888);

                // A null decode leaves resultDrawable null, so the caller gets null and nothing is
                // cached.
                if (bitmap != null) {
                    resultDrawable = SimpleTrimDrawable.build(context.getResources(), bitmap, Bitmap.Config.ARGB_8888);

                    bitmap.recycle();
                    System.gc();

                    resultDrawable.save(currentDir);
                    // The md5 is recorded only after save, so a later call with the same md5 reads
                    // the folder instead of downloading.
                    sharedPreferences.edit().putString(localFileName, md5).commit();
                }
            }
        }

        return resultDrawable;
    }
}
