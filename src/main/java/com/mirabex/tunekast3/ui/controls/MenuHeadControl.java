/*
 * Sets up the menu header: a clickable band whose height and background come from UiCalculations
 * and the UI manager, plus a station logo that loads asynchronously. A click on either the band or
 * the logo sends a local broadcast asking for the station's website. Once the logo is decoded, it
 * is set and resized on the menu's handler. setupView must run first, because the loader callback
 * writes to stationImage.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.optimization.CutBitmapDrawable;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

public class MenuHeadControl extends MenuControl {

    /**
     * Extra multiplier applied to the logo's scaled intrinsic height when the loaded image is laid
     * out.
     */
    public static final float LOGO_SCALE = 1.7f;

    private ViewGroup layout;
    private ImageView stationImage;

    public MenuHeadControl(UiController player, int uiId) {
        super(player, uiId);
    }

    @Override
    public void setupView(UiCalculations calculations, View root) {
        super.setupView(calculations, root);

        layout = (ViewGroup) root.findViewById(R.id.menu_header);
        stationImage = (ImageView) root.findViewById(R.id.menu_station_image);

        // One listener serves both views. It reads the website URL at click time, so a station
        // profile updated after setup is still used. LocalBroadcastManager delivers the intent
        // only to receivers registered inside this app process.
        View.OnClickListener onStationImageClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = asMenu().getDataManager().getStationProfile().getWebSiteUrl();
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", "web1");
                intent.putExtra("action_url", url);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            }
        };
        layout.setOnClickListener(onStationImageClicked);
        stationImage.setOnClickListener(onStationImageClicked);

        // The cast assumes the header's parent is a RelativeLayout; the header's height is
        // replaced with the scaled logo-size dimension.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = (int)calculations.scaledHeightDimen(R.dimen.n_menu_logo_size);
        layout.setLayoutParams(layoutParams);

        int color = asMenu().getUiManager().asColor(100);
        layout.setBackgroundColor(color);

        loadLogoImage();
    }

    private void loadLogoImage() {
        //LOGO IMAGE
        final MenuController menu = (MenuController) player;

        // load logo image
        final String logo_url = menu.getDataManager().getStationProfile().getLogoUrl();
        final String logo_md5 = menu.getDataManager().getStationProfile().getLogoMd5();

        // Loads the logo by URL with a fixed cache name and the profile's MD5, and passes the
        // menu's handler along with the callback.
        menu.getImageLoader().asyncLoadImage(logo_url, "logo-icon", logo_md5, true, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(final ImageLoader.ImageLoaderResult image) {
                if (image == null) {
                    LogFactory.get().i(MenuController.class, "Fail to load Logo image");
                } else {
                    LogFactory.get().i(MenuController.class, "Logo image loaded");

                    // The view is changed only when decoding returns a bitmap; otherwise
                    // stationImage keeps its current image.
                    Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(image.getRawImage());
                    final CutBitmapDrawable drawable = new CutBitmapDrawable(bitmap, Color.argb(0, 0, 0, 0), "StationLogo",
                            2);
                    if (bitmap != null) {
                        // View updates are posted to the menu's handler, so they run on that
                        // handler's thread and not directly inside the callback.
                        asMenu().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                stationImage.setImageDrawable(drawable);

                                // Height is the intrinsic height times the UI manager's scale
                                // times LOGO_SCALE, truncated to an int. For example, an 80 px
                                // logo at scale 0.5 gives 80 × 0.5 × 1.7 = 68.
                                int height = (int)(drawable.getIntrinsicHeight() *
                                        asMenu().getUiManager().asScale(1100) * LOGO_SCALE);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stationImage.getLayoutParams();
                                layoutParams.height = height;
                                stationImage.setLayoutParams(layoutParams);
                            }
                        });
                    }
                }
            }
        }, menu.getHandler());
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("stationImage", stationImage);
        return views;
    }

    @Override
    public String getName() {
        return "Menu Header";
    }
}
