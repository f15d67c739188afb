/* Stand-in for the axhive utils library's ImageUtils (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /** The image at that path of the app's assets, or null when it is missing or not an image. */
    public static Drawable loadDrawableFromAssets(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            LogFactory.get().w(ImageUtils.class, "Fail to load image from assets: " + path);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
