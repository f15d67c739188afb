/*
 * Shows a splash screen for three seconds and then closes itself, ignoring the back key meanwhile.
 * onCreate sets the layout and version text, schedules the timed finish, then starts a background
 * thread. That thread looks up a cached "splash.png" by an MD5 kept in preferences and decodes it.
 * It posts the result to the UI thread through handlerWrapper, or falls back to a "default"
 * background drawable when nothing decodes. The view switcher flips to the splash image only when
 * an image was found, and both bitmaps are released once the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class ResumeSplashActivity extends BaseActivity {
    public final static String SHARED_RESUME_ACTIVITY_BACKGROUND_MD5 = "SHARED_RESUME_ACTIVITY_BACKGROUND_MD5";
    public static final int REQUEST_CODE = 111;

    @InjectView(R.id.splash_viewswitcher)
    private ViewSwitcher splashViewSwitcher;

    @InjectView(R.id.splash_image_view)
    private ImageView splashImageView;

    @InjectView(R.id.default_image_view)
    private ImageView defaultImageView;

    @InjectView(R.id.version_text_view)
    private TextView versionTextView;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ImageDecoder imageDecoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resume_splash_layout);
        // The finish is posted 3000 ms after creation whether or not the background image load has
        // completed, so a slow load may never be shown.
        handlerWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
        final String version = MirabexAppUtils.getVersionForSplash(this);
        versionTextView.setText(version);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap localImage = null;
                boolean loadedLocal = false;
                // The cache lookup and decode are skipped once isClosed() reports true, and
                // checked again before decoding, so work stops if the screen closed during the
                // lookup.
                if (!isClosed()) {
                    final String md5 = preferences.getString(SHARED_RESUME_ACTIVITY_BACKGROUND_MD5, null);
                    final ImageLoader.ImageLoaderResult lk = imageLoader.loadImage(null, "splash.png", md5, true);
                    if (lk != null && lk.hasRawImage() && !isClosed()) {
                        localImage = imageDecoder.decode(lk.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                        if (localImage != null) {
                            loadedLocal = true;
                        }
                    }
                }

                // This code runs off the UI thread, so views are only touched from runnables
                // posted to handlerWrapper.
                if (loadedLocal) {
                    Bitmap localImage2 = localImage;
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            splashImageView.setImageBitmap(localImage2);
                            splashViewSwitcher.showNext();
                        }
                    });
                } else {
                    final Drawable localImage2 = MirabexAppUtils.getBackground(ResumeSplashActivity.this, "default");
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no default background, showNext is not called and the switcher
                            // stays on its first child.
                            if (localImage2 != null) {
                                splashImageView.setBackgroundDrawable(localImage2);
                                splashViewSwitcher.showNext();
                            }
                        }
                    });
                }
                // Posted after the image runnable, so the placeholder bitmap is cleared after the
                // switch has been requested.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        defaultImageView.setImageBitmap(null);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onLoad() {

    }

    /**
     * The empty override swallows the back key, so the splash closes only through the timed
     * finish.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bitmaps are dropped only when the activity is really finishing; an ordinary pause keeps
        // the images in place.
        if (isFinishing()) {
            defaultImageView.setImageBitmap(null);
            splashImageView.setImageBitmap(null);
        }
    }
}
