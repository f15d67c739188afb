/*
 * Stores a bitmap with horizontal runs of identical columns collapsed to one column, and stretches
 * them back when drawing. build hashes every column and walks the hashes to split the image into
 * two kinds of runs. Runs of distinct columns are copied as they are; runs of equal columns shrink
 * to one column. Each run is recorded in the map array at its start position in the compressed
 * bitmap. draw walks that map to rebuild the original width, save and load keep the compressed PNG
 * and the map in a cache folder, and loadSimpleHorizontalCompressionDrawable reuses that folder
 * while its stored md5 matches.
 */
package com.mirabex.tunekast3.optimization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import java.util.Arrays;
import java.util.Properties;

public class SimpleHorizontalCompressionDrawable extends BitmapDrawable {
    /**
     * Indexed by compressed column. A positive n means the next n compressed columns map one to
     * one onto n original columns. A negative -n means one compressed column stands for n equal
     * original columns. 0 marks positions inside a copied run, which are skipped.
     */
    private int[] map;
    /**
     * Width before compression. draw scales against it, and getIntrinsicWidth reports it.
     */
    private int sourceBitmapWidth;
    private int sourceBitmapHeight;

    private static final String IMAGE_FILENAME = "image.png";
    private static final String FIELDS_FILENAME = "fields.properties";

    private static final String MAP_KEY = "map";
    private static final String WIDTH_KEY = "width";


    /**
     * Returns null when the folder or either file is missing, the PNG can't be decoded, a key is
     * empty or a number fails to parse. The map is read back from the comma-separated list that
     * save writes. The early returns still pass through the finally block, so the stream is
     * closed.
     */
    public static SimpleHorizontalCompressionDrawable load(Resources resources, File dir) {
        SimpleHorizontalCompressionDrawable result = null;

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

                        String mapStr = fieldsProperties.getProperty(MAP_KEY, "");
                        String widthStr = fieldsProperties.getProperty(WIDTH_KEY, "");

                        int[] map = null;

                        if (!StringUtils.isNotEmpty(mapStr)
                                || !StringUtils.isNotEmpty(widthStr)) {
                            return result;
                        }

                        int width;
                        try {
                            width = Integer.parseInt(widthStr);
                            String[] str = mapStr.split(",");
                            map = new int[str.length];

                            for (int i = 0; i < map.length; i++) {
                                map[i] = Integer.parseInt(str[i]);
                            }

                        } catch (Exception e) {
                            LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't parse fields", e);
                            return result;
                        }

                        result = new SimpleHorizontalCompressionDrawable(resources, bitmap, map, width);
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                            LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't close input stream", e);
                        }
                    }
                } catch (IOException e) {
                    LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't load properies", e);
                }
            }
        }

        return result;
    }

    /**
     * Reads column 1, so the bitmap must be at least two columns wide. The config sets the format
     * of the compressed bitmap and the pixel size used in the logged memory figures.
     */
    public static SimpleHorizontalCompressionDrawable build(Bitmap bitmap, Resources resources, Bitmap.Config config) {

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int sizeOfPixel = 4;
        if (config == Bitmap.Config.ARGB_4444) {
            sizeOfPixel = 2;
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] columnsForCheck = new int[width];
        Arrays.fill(columnsForCheck, 0);

        // Folds each column into one int, top to bottom, by multiplying by 13 and adding the next
        // pixel, with overflow wrapping. Columns with equal values are treated as identical.
        for (int i = 0, k = 0; i < height; i++) {
            for (int j = 0; j < width; j++, k++) {
                columnsForCheck[j] = columnsForCheck[j] * 13 + pixels[k];
            }
        }

        System.gc();

        int memoryOfOriginal = width * height * sizeOfPixel;

        // monotoneRow tells whether the current run is made of equal columns. It starts from a
        // comparison of the first two columns.
        boolean monotoneRow = columnsForCheck[1] == columnsForCheck[0];
        int widthOfResultedImage = 0;
        int lastDifferentColumnNumber = 0;

        // This first pass only measures the compressed width so the result bitmap can be created.
        // The second pass repeats the same walk and must stay in step with it. Step i compares
        // column i-1 with column i, and i == width forces the last run to close.
        for (int i = 1; i <= width; i++) {
            boolean monotoneRowTmp = false;

            if (i > 0 && i < width) {
                monotoneRowTmp = columnsForCheck[i - 1] == columnsForCheck[i];
            }

            if (monotoneRowTmp != monotoneRow || i == width) {
                // The first branch ends a run of distinct columns, either because equal columns
                // begin at i-1 or because the image ends. The other branch ends a run of equal
                // columns from lastDifferentColumnNumber to i-1, which costs one column. Example:
                // hashes A B C C C D give runs A B, C C C and D, so the width is 2 + 1 + 1 = 4.
                if (monotoneRowTmp || !monotoneRow) {
                    int end = monotoneRowTmp ? i - 1 : i;
                    widthOfResultedImage += (end - lastDifferentColumnNumber);
                    lastDifferentColumnNumber = end;
                } else {
                    widthOfResultedImage += 1;
                    lastDifferentColumnNumber = i;
                }

                monotoneRow = monotoneRowTmp;
            }
        }

        Bitmap bitmapOfResult = Bitmap.createBitmap(widthOfResultedImage, height, config);
        int[] map = new int[widthOfResultedImage];
        Arrays.fill(map, 0);

        Canvas canvasOfResult = new Canvas(bitmapOfResult);

        monotoneRow = columnsForCheck[1] == columnsForCheck[0];
        lastDifferentColumnNumber = 0;
        int currentPositionInResultBitmap = 0;

        for (int i = 1; i <= width; i++) {
            boolean monotoneRowTmp = false;

            if (i > 0 && i < width) {
                monotoneRowTmp = columnsForCheck[i - 1] == columnsForCheck[i];
            }

            if (monotoneRowTmp != monotoneRow || i == width) {
                if (monotoneRowTmp || !monotoneRow) {
                    int end = monotoneRowTmp ? i - 1 : i;
                    canvasOfResult.drawBitmap(bitmap,
                            new Rect(lastDifferentColumnNumber,
                                    0,
                                    end,
                                    height),
                            new Rect(currentPositionInResultBitmap,
                                    0,
                                    currentPositionInResultBitmap + end - lastDifferentColumnNumber,
                                    height),
                            null);
                    // Stores the run length at the run's start; for A B C C C D this puts 2 at
                    // position 0. A zero-length run stores 0 at the current position, and the next
                    // run overwrites it, since a later change always follows.
                    map[currentPositionInResultBitmap] = end - lastDifferentColumnNumber;
                    currentPositionInResultBitmap = currentPositionInResultBitmap + end - lastDifferentColumnNumber;
                    lastDifferentColumnNumber = end;
                } else {
                    canvasOfResult.drawBitmap(bitmap,
                            new Rect(lastDifferentColumnNumber,
                                    0,
                                    lastDifferentColumnNumber + 1,
                                    height),
                            new Rect(currentPositionInResultBitmap,
                                    0,
                                    currentPositionInResultBitmap + 1,
                                    height),
                            null);
                    // Stores minus the run length, and only the run's first column is copied. For
                    // the C C C run, which starts at column 2 and ends before column 5, this is 2
                    // - 5 = -3.
                    map[currentPositionInResultBitmap] = lastDifferentColumnNumber - i;
                    currentPositionInResultBitmap = currentPositionInResultBitmap + 1;
                    lastDifferentColumnNumber = i;
                }

                monotoneRow = monotoneRowTmp;
            }
        }

        System.gc();

        SimpleHorizontalCompressionDrawable result = new SimpleHorizontalCompressionDrawable(resources, bitmapOfResult, map, width);

        // The logged saving compares pixel memory only. A 100x10 ARGB_8888 image reduced to 40
        // columns gives 4000 and 1600 bytes, so the profit is 60%.
        int memoryNow = widthOfResultedImage * height * sizeOfPixel;

        LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "-------------------------------------");
        LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "size = " + width + "x" + height);
        LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "memoryOfOriginal = " + memoryOfOriginal);
        LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "memoryNow = " + memoryNow);
        LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "profit = " + (100 - (int) (((double) memoryNow / (double) memoryOfOriginal) * 100)) + "%");

        return result;
    }

    /**
     * map and sourceBitmapWidth must come from the same build, or from a save of it, because draw
     * relies on the map entries stepping exactly across the compressed bitmap.
     */
    public SimpleHorizontalCompressionDrawable(Resources res, Bitmap bitmap, int[] map, int sourceBitmapWidth) {
        super(res, bitmap);

        this.map = map;
        this.sourceBitmapWidth = sourceBitmapWidth;
        this.sourceBitmapHeight = bitmap.getHeight();
    }

    /**
     * Does nothing unless dir already exists. Old files are deleted first. Write failures are only
     * logged, so the caller is not told when the cache is incomplete. PNG is lossless, so the
     * quality value has no effect.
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
                LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can't save image", e);
            }

            Properties fieldsProperties = new Properties();
            fieldsProperties.put(WIDTH_KEY, Integer.toString(sourceBitmapWidth));

            StringBuilder sb = new StringBuilder();
            // Joins the map as comma-separated integers, the format that load splits on.
            for (int i = 0; i < map.length; i++) {
                sb.append(Integer.toString(map[i]));
                if (i < map.length - 1) {
                    sb.append(",");
                }
            }

            fieldsProperties.put(MAP_KEY, sb.toString());

            try {
                FileOutputStream out = new FileOutputStream(fieldsFile);
                try {
                    fieldsProperties.store(out, "");
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can't save fields", e);
            }
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return this.sourceBitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.sourceBitmapWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        Rect bounds = getBounds();

        // Scales the canvas so the original width and height fill the bounds. Drawing then works
        // in original pixel units.
        float scalex = (float) bounds.width() / (float) sourceBitmapWidth;
        float scaley = (float) bounds.height() / (float) sourceBitmapHeight;

        canvas.scale(scalex, scaley);
        canvas.translate(bounds.left, bounds.top);

        int positionInResultBitmap = 0;
        int positionInOriginalBitmap = 0;

        // map is indexed by column of the compressed bitmap: a negative entry stretches one column,
        // a positive entry copies that many columns unchanged
        while (positionInResultBitmap < map.length) {
            // The walk starts at position 0 and jumps ahead by each positive count, so the zero
            // entries inside a copied run are never read. For the map 2, 0, -3, 1 it copies
            // columns 0 and 1, stretches column 2 over original columns 2 to 4, then copies column
            // 3 to original column 5.
            int count = map[positionInResultBitmap];
            if (count < 0) {
                canvas.drawBitmap(getBitmap(),
                        new Rect(positionInResultBitmap,
                                0,
                                positionInResultBitmap + 1,
                                sourceBitmapHeight),
                        new Rect(positionInOriginalBitmap,
                                0,
                                positionInOriginalBitmap - count,
                                sourceBitmapHeight),
                        getPaint());
                positionInOriginalBitmap = positionInOriginalBitmap + Math.abs(count);
                positionInResultBitmap = positionInResultBitmap + 1;
            } else {
                canvas.drawBitmap(getBitmap(),
                        new Rect(positionInResultBitmap,
                                0,
                                positionInResultBitmap + count,
                                sourceBitmapHeight),
                        new Rect(positionInOriginalBitmap,
                                0,
                                positionInOriginalBitmap + count,
                                sourceBitmapHeight),
                        getPaint());
                positionInOriginalBitmap = positionInOriginalBitmap + count;
                positionInResultBitmap = positionInResultBitmap + count;
            }
        }

        canvas.restore();
    }

    /**
     * Caches by localFileName. The SharedPreferences file cachedDrawablesMD5 holds the md5 each
     * folder was built from, and the folders live under cachedDrawables in the app's external
     * files directory. A different stored md5, or a cache that fails to load, leads to a fresh
     * download, decode, build and save.
     */
    public static SimpleHorizontalCompressionDrawable loadSimpleHorizontalCompressionDrawable(Context context, String url, String localFileName, String md5, ImageLoader imageLoader, ImageDecoder imageDecoder) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("cachedDrawablesMD5", 0);

        SimpleHorizontalCompressionDrawable resultDrawable = null;

        // The fallback <nomd5> is used when nothing has been stored yet, so a first call normally
        // goes to the image loader.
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
            resultDrawable = SimpleHorizontalCompressionDrawable.load(context.getResources(), currentDir);
        }

        if (resultDrawable == null) {
            ImageLoader.ImageLoaderResult imageLoaderResult = imageLoader.loadImage(url, localFileName, md5, true);
            if (imageLoaderResult != null) {
                Bitmap bitmap = imageDecoder.decode(imageLoaderResult.getRawImage(), false, false, Bitmap.Config.ARGB_8888);

                resultDrawable = SimpleHorizontalCompressionDrawable.build(bitmap, context.getResources(), Bitmap.Config.ARGB_8888);

                // The full-size bitmap is recycled once build has drawn it into the compressed
                // one. The drawable keeps only the compressed copy.
                bitmap.recycle();
                System.gc();

                resultDrawable.save(currentDir);
                // The md5 is stored only after save has run, and commit writes it synchronously.
                sharedPreferences.edit().putString(localFileName, md5).commit();
            }
        }

        return resultDrawable;
    }
}
