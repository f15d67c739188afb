/*
 * Wraps a Triton AdLoader and BannerView as a banner ad request. The constructor wires the loader
 * so that a loaded ad bundle is shown in the banner view and a loading error clears it. loadAd
 * starts a load for the stored URL, or cancels and clears when there is none. Showing and hiding
 * the banner also resume and pause the view, and most other overrides only pass through to the
 * parent.
 */
package com.mirabex.tunekast3.utils.ads;

import android.os.Bundle;

import com.axhive.logging.LogFactory;
import com.tritondigital.ads.AdLoader;
import com.tritondigital.ads.BannerView;

import java.util.concurrent.Semaphore;

public class TritonAdBannerRequest extends AdBannerRequest {
    private AdLoader adLoader;
    private BannerView adBannerView;
    private String adUrl;
    private BannerView.BannerListener listener;

    public TritonAdBannerRequest(final WithInterstitialRequest activity,BannerView.BannerListener listener, final BannerView adBannerView,String adUrl) {
        super("triton", activity);
        this.listener = listener;
        this.adBannerView = adBannerView;
        this.adUrl = adUrl;
        setLibType(4);
        adLoader = new AdLoader();
        // The callbacks use the adBannerView constructor argument, not the field, so
        // setAdBannerView does not change where loaded ads appear or which view is cleared on
        // error.
        adLoader.setListener(new AdLoader.AdLoaderListener() {
            @Override
            public void onAdLoaded(AdLoader adLoader, Bundle bundle) {
                adBannerView.showAd(bundle);
                LogFactory.get().i("TritonBannerRequest", "onAdLoaded bundle = "+bundle.toString());
            }

            @Override
            public void onAdLoadingError(AdLoader adLoader, int i) {
                adBannerView.clearBanner();
                LogFactory.get().i("TritonBannerRequest", "onAdLoadingError");
            }
        });
    }

    public void loadAd(){
        // Only null counts as missing here; an empty string is still passed to the loader.
        if(adUrl != null) {
            adLoader.load(adUrl);
        } else {
            // With no URL, any pending load is cancelled and the current banner is cleared rather
            // than left showing.
            adLoader.cancel();
            adBannerView.clearBanner();
            LogFactory.get().i("TritonBannerRequest","loadad url is empty");
        }
    }

    public AdLoader getAdLoader() {
        return adLoader;
    }

    /**
     * A replacement loader does not get the listener attached in the constructor, so its results
     * are not routed to the banner view by this class.
     */
    public void setAdLoader(AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    public BannerView getAdBannerView() {
        return adBannerView;
    }

    public void setAdBannerView(BannerView adBannerView) {
        this.adBannerView = adBannerView;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public BannerView.BannerListener getListener() {
        return listener;
    }

    public void setListener(BannerView.BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void hideBanner() {
        super.hideBanner();
        // The view is paused only after the parent has hidden the banner; showBanner mirrors this
        // by resuming after the parent shows it.
        adBannerView.onPause();
    }

    @Override
    public void showBanner() {
        super.showBanner();
        adBannerView.onResume();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }

    @Override
    public String getTag() {
        return super.getTag();
    }

    @Override
    public void setTag(String tag) {
        super.setTag(tag);
    }

    @Override
    public Semaphore getSemaphore() {
        return super.getSemaphore();
    }

    @Override
    public void setSemaphore(Semaphore semaphore) {
        super.setSemaphore(semaphore);
    }

    @Override
    public void setActivity(WithInterstitialRequest activity) {
        super.setActivity(activity);
    }

    @Override
    public WithInterstitialRequest getActivity() {
        return super.getActivity();
    }

    @Override
    public int getLibType() {
        return super.getLibType();
    }

    @Override
    public void setLibType(int libType) {
        super.setLibType(libType);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean isSameAdBanner(AdBannerRequest adBannerRequest) {
        return super.isSameAdBanner(adBannerRequest);
    }
}
