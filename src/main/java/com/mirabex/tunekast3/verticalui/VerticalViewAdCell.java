/*
 * Shows a "block" / "mrec" banner ad inside a list cell and tells a registered callback when a
 * request ends, whether it succeeded or failed. initialize() needs the request controller and the
 * inherited controller set first; it creates an ad place bound to the cell's banner container and
 * registers the cell for ad metadata. Each request is posted to the main activity's handler
 * wrapper. Success sets adLoaded, failure retries, and an unusable place reports back with
 * adLoaded false. While the ad is loaded, getViewHeight() measures the ad and its two labels
 * instead of using the inherited height.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;

public class VerticalViewAdCell extends VerticalItemView
        implements VerticalUiController.ActivityListener, AdMetadataReceiver {
    public interface OnAdLoaded {
        void run(VerticalViewAdCell adCell);
    }

    /**
     * Shared by every cell; nextId() pre-increments it, so the first cell gets id 1, the second id
     * 2, and so on.
     */
    private static int internalIdCounter = 0;
    private boolean adLoaded = false;
    /**
     * Stays true until setViewJsutCreated(false) is called; while true, requestAd leaves the
     * banner container where it is.
     */
    private boolean viewJsutCreated = true;

    private AdCellItem adCellItem;

    private AdBannerRequestController adRequestController;
    private RunnableWithParams<VerticalViewAdCell> onAdLoaded;

    private RelativeLayout adParentView;
    private ImageView adLoadingImage;
    private AdManager.AdBannerPlace adPlace;

    private AdSyncController adSyncController;

    private int internalId;

    /**
     * Passes through the main activity's handler wrapper before setting adLoaded, then posts
     * onAdLoaded again on the controller's handler.
     */
    private Runnable onReceiveAd = new Runnable() {
        @Override
        public void run() {
            controller.getMainActivity().getHandlerWrapper().post(new Runnable() {
                @Override
                public void run() {
                    adLoaded = true;
                    logger.i("AdCell: ad was received");
                    if (onAdLoaded != null) {
                        // The callback is one shared instance, so its parameter is overwritten
                        // with this cell just before each post.
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        controller.getHandler().post(onAdLoaded);
                    }
                }
            });
        }
    };

    /**
     * Retries through the same request path with needClear false, so the current provider is kept
     * and only the banner and request are remade.
     */
    private Runnable onFailToReceiveAd = new Runnable() {
        @Override
        public void run() {
            createAndRequestAdBannerInBlock(false);
        }
    };

    private AdLoggerHelper logger = new AdLoggerHelper(VerticalViewAdCell.class);

    public static int nextId() {
        return ++internalIdCounter;
    }

    public VerticalViewAdCell(Context context) {
        super(context);
        internalId = nextId();
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalId = nextId();
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalId = nextId();
    }

    public void setAdSyncController(AdSyncController adSyncController) {
        this.adSyncController = adSyncController;
    }

    public int getInternalId() {
        return internalId;
    }

    public void setAdRequestController(AdBannerRequestController adRequestController) {
        this.adRequestController = adRequestController;
    }

    public AdBannerRequestController.AdBannerWrapper getAdWrapper() {
        // Null until initialize() has created the place.
        return adPlace == null ? null : adPlace.getWrapper();
    }

    public RelativeLayout getAdParentView() {
        return adParentView;
    }

    public void setAdCellItem(AdCellItem adCellItem) {
        this.adCellItem = adCellItem;
    }

    public AdCellItem getAdCellItem() {
        return adCellItem;
    }

    @Override
    public void initialize() {
        super.initialize();
        LogFactory.get().i("VerticalViewAdCell", "initialize");
        viewJsutCreated = true;
        // create ad containers
        adParentView = (RelativeLayout) findViewById(R.id.ad_banner_container);

        // Throws if setAdRequestController was not called before initialize(); the place is tied
        // to the container found just above.
        adPlace = adRequestController.createPlace("block",
                "mrec",
                controller.getMainActivity(),
                adParentView);
        adRequestController.createBannerForPlaceInBlock(adPlace);

        adLoadingImage = (ImageView) findViewById(R.id.ad_loading_image);
        // Registration goes through the controller's sync controller, but onAdMetadata reads the
        // field set by setAdSyncController, so both must be provided.
        controller.getAdSyncController().registerAdMetadataReceiver(this, "Ad Cell, initialize");
    }

    public ImageView getAdLoadingImage() {
        return adLoadingImage;
    }


    public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded) {
        this.onAdLoaded = onAdLoaded;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Does nothing until an ad has loaded. Then it scrolls to this cell's data if the sync value
     * is non-empty, requests a fresh ad with the provider cleared, and resets ad pooling. This
     * expects data.getData() to be an AdBlockData.
     */
    @Override
    public void onAdMetadata() {
        logger.i("onAdMetadata");
        if (isAdLoaded()) {
            logger.i("isAdLoaded, adSync = " + adSyncController.getAdSync());
            if(!StringUtils.isEmpty(adSyncController.getAdSync())){
                controller.scrollTo(data);
            }
            requestAd(true);
            ((AdBlockData)data.getData()).resetAdPooling();
        }
    }

    @Override
    public void hideAd() {
    }

    @Override
    public void showAd() {
    }

    /**
     * The posted task counts as a failure if the place, its wrapper or its ad view is missing, or
     * if creating the banner returns false. Otherwise it may clear the provider and then issues
     * the request, with a listener wired to onReceiveAd and onFailToReceiveAd. A failure still
     * posts onAdLoaded, so listeners hear of both outcomes and must check isAdLoaded().
     */
    private void createAndRequestAdBannerInBlock(boolean needClear) {
        controller.getMainActivity().getHandlerWrapper().post(
                new Runnable() {
                    @Override
                    public void run() {
                        boolean needRunFail = adPlace == null || adPlace.getWrapper() == null || adPlace.getWrapper().getAdView() == null;
                        if (!needRunFail) {

                            if (needClear) {
                                adPlace.clearCurrentProvider();
                            }

                            if (adRequestController.createBannerForPlaceInBlock(adPlace)) {
                                controller.getAdBannerRequestController().createAdBannerRequest(
                                        adPlace,
                                        controller.getAdBannerRequestController().createListener(
                                                adPlace,
                                                onReceiveAd,
                                                onFailToReceiveAd));

                            } else {
                                needRunFail = true;
                            }
                        }
                        if (needRunFail){
                            adLoaded = false;
                            logger.e("AdCell: failed to receive ad");
                            if (onAdLoaded != null) {
                                onAdLoaded.setParam(VerticalViewAdCell.this);
                                controller.getHandler().post(onAdLoaded);
                            }
                        }
                    }
                }
        );
    }

    public void requestAd(boolean needClear) {
        // Records needClear on the view under the ad-sync tag before anything else happens.
        setTag(R.id.block_view_cell_ad_sync_tag, needClear);
        if (!viewJsutCreated) {
            // Only once the cell is no longer new: a container outside the hidden layout whose
            // third ancestor is null is moved there. It is removed from its parent first, because
            // Android rejects adding a view that still has a parent.
            if (adParentView.getParent() != controller.getAdMarvelHidedLayout()) {
                if (adParentView.getParent().getParent().getParent() == null) {
                    // move the ad container into the hidden layout
                    RelativeLayout rl = adParentView;
                    ((ViewGroup) rl.getParent()).removeView(rl);
                    controller.getAdMarvelHidedLayout().addView(adParentView);
                }
            }
        }


        // Width and height are set on the container's own params and reapplied with
        // setLayoutParams so the change takes effect.
        ViewGroup.LayoutParams adParams = adParentView.getLayoutParams();
        adParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        adParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adParentView.setLayoutParams(adParams);


        logger.i("createAdBannerRequest");
        createAndRequestAdBannerInBlock(true);

    }

    /**
     * While loaded, the height is the sum of the ad and both labels, each including its margins.
     * For example, an ad of 250 with margins 8 and 8 gives 266, plus labels of 20 and 12+4+4 gives
     * 306 in all.
     */
    @Override
    public int getViewHeight() {
        View adView = null;

        if ((getAdWrapper() != null) && (adPlace.getWrapper().getAdView() instanceof View)) {
            adView = (View) adPlace.getWrapper().getAdView();
        }

        if ((adView != null) && isAdLoaded()) {
            int height = getViewHeinghtwithMargins(adView) +
                    getViewHeinghtwithMargins(findViewById(R.id.advertisement_label)) +
                    getViewHeinghtwithMargins(findViewById(R.id.advertisement_bottom_label));
            return height;
        } else {
            return super.getViewHeight();
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED in both directions, so the view reports its natural height.
     * The view's params must be MarginLayoutParams, or the cast throws.
     */
    private int getViewHeinghtwithMargins(View v) {

        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        v.measure(0, 0);

        return (v.getMeasuredHeight() + lParams.topMargin + lParams.bottomMargin);
    }


    public void centerAdByWidth() {
        // Reads adPlace without a null check, so it relies on initialize() having run.
        if ((adPlace.getWrapper().getAdView() != null) && isAdLoaded() && (adPlace.getWrapper().getAdView() instanceof View)) {

            View adView = (View) adPlace.getWrapper().getAdView();

            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();

            lParams.leftMargin = (int) 0;
            adView.setLayoutParams(lParams);
        }
    }

    /**
     * Forwards pause and resume to the ad wrapper only when a place and its wrapper exist.
     */
    @Override
    public void onPause(Activity context) {
        if ((adPlace != null) && (adPlace.getWrapper() != null)) {
            adPlace.getWrapper().pause(context);
        }
    }

    @Override
    public void onResume(Activity context) {
        if ((adPlace != null) && (adPlace.getWrapper() != null)) {
            adPlace.getWrapper().resume(context);
        }
    }

    public boolean isViewJsutCreated() {
        return viewJsutCreated;
    }

    public void setViewJsutCreated(boolean viewJsutCreated) {
        this.viewJsutCreated = viewJsutCreated;
    }
}
