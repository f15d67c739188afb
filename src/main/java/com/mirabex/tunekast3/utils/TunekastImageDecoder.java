/*
 * Decodes image bytes for an image cache in three ways. It can make a new bitmap with the given
 * options, read only the width and height, or draw into a region of an existing bitmap. For the
 * region case it reads the bounds, works out a scaled size and centering padding, fills the
 * margins with an optional background colour, and passes the pixel work to ConvertToBitmap by PNG
 * or JPEG type. It also prepares a placeholder bitmap once from a drawable resource, downsampled
 * and then scaled to a square of the large-image size.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageSize;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class TunekastImageDecoder implements ImageDecoder {
    /**
     * Created once in the constructor and shared by every region decode.
     */
    private ConvertToBitmap mBmpConverter = null;
    /**
     * Stays null until preloadNotAvalableImage runs, so getNotAvailableBitmap returns null before
     * then.
     */
    private Bitmap notAvailableBitmap = null;

    @Override
    public Bitmap decode(byte[] rawBytes, boolean inInputShareable, boolean inPurgeable,
                         Bitmap.Config inPreferredConfig) {
        Bitmap bitmap = null;

        // Null or empty input returns null without calling BitmapFactory.
        if (rawBytes != null && rawBytes.length > 0) {
            Options opts = new Options();
            opts.inInputShareable = inInputShareable;
            opts.inPreferredConfig = inPreferredConfig;
            opts.inPurgeable = inPurgeable;
            bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, opts);
        }

        return bitmap;
    }

    @Override
    public ImageSize getSize(byte[] rawBytes) {
        Options opts = new Options();
        // Bounds-only decode reads the header to fill outWidth and outHeight without allocating
        // pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, opts);

        return new ImageSize(opts.outWidth, opts.outHeight);
    }

    public TunekastImageDecoder() {
        mBmpConverter = new ConvertToBitmap();
    }

    @Override
    public ImageSize decode(byte[] rawBytes, Bitmap targetBitmap, Rect targetArea, EnumSet<ImageDecoder.CenteringOptions> centering, Integer backgroundColor) {
        // If we have to keep aspect, decode dimensions first, then resize
        Options dimenOpts = new Options();
        dimenOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, dimenOpts);
        int width = dimenOpts.outWidth;
        int height = dimenOpts.outHeight;
        // An empty MIME type means the bounds pass could not identify an image; that falls through
        // to the final null.
        if (!TextUtils.isEmpty(dimenOpts.outMimeType)) {
            boolean isPng;
            // Determine image type
            if (dimenOpts.outMimeType.equalsIgnoreCase("image/jpeg")) {
                isPng = false;
            } else if (dimenOpts.outMimeType.equalsIgnoreCase("image/png")) {
                isPng = true;
            } else {
                // Any format other than JPEG or PNG is rejected, because the converter has only
                // those two paths.
                return null;
            }
            int newWidth;
            int newHeight;

            // Maintain aspect
            double aspect = (double) width / (double) height;
            int widthPad = 0;
            int heightPad = 0;
            boolean ownerDraw = false;

            // An image strictly smaller than the area in both dimensions is drawn at native size
            // at the top-left, with no padding and whatever the centering options.
            if (width < targetArea.width() && height < targetArea.height()) {
                ownerDraw = true;
                newWidth = width;
                newHeight = height;
            } else {
                // Fit example: 800x400 into 200x200 gives width 200 and height 200/2.0 = 100; that
                // fits, and CenterVertical adds heightPad (200-100)/2 = 50.
                if (centering.contains(CenteringOptions.Fit)) {
                    newWidth = targetArea.width();
                    newHeight = (int) ((double) newWidth / aspect);

                    if (newHeight > targetArea.height()) {
                        newHeight = targetArea.height();
                        newWidth = (int) ((double) newHeight * aspect);
                    }
                    if (centering.contains(CenteringOptions.CenterVertical)) {
                        heightPad = (targetArea.height() - newHeight) / 2;
                    }
                    if (centering.contains(CenteringOptions.CenterHorizontal)) {
                        widthPad = (targetArea.width() - newWidth) / 2;
                    }
                } else {
                    // Without Fit the image only shrinks and is never padded. Example: 800x400
                    // into 200x300 clamps the width to 200, giving height 100.
                    newWidth = width;
                    newHeight = height;
                    if (newWidth > targetArea.width()) {
                        newWidth = targetArea.width();
                        newHeight = (int) ((double) newWidth / aspect);
                    }
                    if (newHeight > targetArea.height()) {
                        newHeight = targetArea.height();
                        newWidth = (int) ((double) newHeight * aspect);
                    }
                }
            }

            Canvas canvas = new Canvas(targetBitmap);

            // The four rectangles cover the left, right, top and bottom margins around the drawn
            // image. With zero padding, only the right and bottom strips have area.
            if (backgroundColor != null) {
                Paint paint = new Paint();
                paint.setColor(backgroundColor.intValue());
                canvas.drawRect(new Rect(targetArea.left, targetArea.top, targetArea.left + widthPad, targetArea.bottom), paint);
                canvas.drawRect(new Rect(targetArea.left + widthPad + newWidth, targetArea.top, targetArea.right, targetArea.bottom), paint);
                canvas.drawRect(new Rect(targetArea.left + widthPad, targetArea.top, targetArea.left + widthPad + newWidth, targetArea.top + heightPad), paint);
                canvas.drawRect(new Rect(targetArea.left + widthPad, targetArea.top + heightPad + newHeight, targetArea.left + widthPad + newWidth, targetArea.bottom), paint);
            }
            // Converters return 0 on success
            int decodeResult;

            if (isPng) {
                decodeResult = mBmpConverter.convertPngArrayToBitmap(rawBytes, targetBitmap, newWidth, newHeight, targetArea.left + widthPad, targetArea.top + heightPad);
            } else {
                decodeResult = mBmpConverter.convertJpegArrayToBitmap(rawBytes, targetBitmap, newWidth, newHeight, targetArea.left + widthPad, targetArea.top + heightPad);
            }

            if (decodeResult != 0) {
                return null;
            }

            // A scaled Fit decode reports the whole target area as used; the other cases report
            // the drawn image size.
            return ownerDraw ? new ImageSize(newWidth, newHeight) : (centering.contains(CenteringOptions.Fit) ? new ImageSize(targetArea.width(), targetArea.height()) : new ImageSize(newWidth, newHeight));
        }
        // No type found or not an image
        return null;
    }

    /**
     * Runs once; later calls keep the first bitmap.
     */
    public void preloadNotAvalableImage(Context context) {
        if (notAvailableBitmap == null) {
            Options opt = new Options();
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image, opt);

            int size = UiCalculations.getLargeImagesSize(context);

            // Downsamples only when both dimensions exceed the target size.
            if (opt.outWidth > size && opt.outHeight > size) {
                while (opt.outWidth / opt.inSampleSize > size && opt.outHeight / opt.inSampleSize > size) {
                    opt.inSampleSize *= 2;
                }

                // The loop stops at the first sample where a dimension is no longer above size;
                // halving returns to the last one above it. Example: 1000x1000 with size 300 goes
                // 1, 2, 4 and then back to 2, decoding at 500x500.
                opt.inSampleSize /= 2;
            }

            opt.inJustDecodeBounds = false;
            // Setting the target density to the density recorded by the bounds pass stops
            // decodeResource from rescaling, so the sampled dimensions stay as computed.
            opt.inTargetDensity = opt.inDensity;
            Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image, opt);

            // The final bitmap is always size by size, so a non-square resource is stretched.
            temp = Bitmap.createScaledBitmap(temp, size, size, true);
            System.gc();
            notAvailableBitmap = temp;
        }
    }

    public Bitmap getNotAvailableBitmap() {
        return notAvailableBitmap;
    }
}
