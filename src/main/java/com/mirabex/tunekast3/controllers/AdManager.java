/*
 * Keeps one AdMaster and a map of banner placements, and defines two holder types that describe
 * where an ad is shown and which provider currently serves it. AdBannerPlace and
 * AdInterstitialPlace carry the same key, type name, activity, ad type, provider and provider
 * index; a banner also holds its view wrapper and the parent ViewGroup it lives in. The
 * ManagedObject callbacks do no work: isInitialized returns false, getName returns 0, and
 * configure, initialize and dispose have empty bodies. Callers change placements through
 * getBanners, which hands out the manager's own map.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.ViewGroup;

import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.google.inject.Singleton;

import java.util.HashMap;

@Singleton
public class AdManager implements ObjectManager.ManagedObject {

    /**
     * Created in the constructor and replaceable through setAdMaster.
     */
    private AdMaster adMaster;
    /**
     * Keyed by a caller-chosen string; getBanners returns this same map object, so puts and
     * removes made by callers change this manager's state directly.
     */
    private HashMap<String, AdBannerPlace> banners;

    public AdManager() {
        adMaster = new AdMaster();
        banners = new HashMap<String, AdBannerPlace>();
    }

    /**
     * State of one banner slot: the provider currently chosen for it, that provider's index, the
     * wrapper around the loaded banner and the view group it is placed in.
     */
    public static class AdBannerPlace {

        private String key;
        private String adTypeName;
        private WithInterstitialRequest activity;
        private AdMaster.AdType adType;
        private AdMaster.AdProvider currentProvider;
        /**
         * A new instance starts at 0, not -1; clearCurrentProvider sets it to -1 together with a
         * null provider.
         */
        private int providerIndex;
        private AdBannerRequestController.AdBannerWrapper wrapper;
        private ViewGroup parentView;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getAdTypeName() {
            return adTypeName;
        }

        public void setAdTypeName(String adTypeName) {
            this.adTypeName = adTypeName;
        }

        public WithInterstitialRequest getActivity() {
            return activity;
        }

        public void setActivity(WithInterstitialRequest activity) {
            this.activity = activity;
        }

        public AdMaster.AdType getAdType() {
            return adType;
        }

        public void setAdType(AdMaster.AdType adType) {
            this.adType = adType;
        }

        public AdMaster.AdProvider getCurrentProvider() {
            return currentProvider;
        }

        public void setCurrentProvider(AdMaster.AdProvider currentProvider) {
            this.currentProvider = currentProvider;
        }

        public int getProviderIndex() {
            return providerIndex;
        }

        public void setProviderIndex(int providerIndex) {
            this.providerIndex = providerIndex;
        }

        public AdBannerRequestController.AdBannerWrapper getWrapper() {
            return wrapper;
        }

        public void setWrapper(AdBannerRequestController.AdBannerWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public ViewGroup getParentView() {
            return parentView;
        }

        public void setParentView(ViewGroup parentView) {
            this.parentView = parentView;
        }

        /**
         * Resets index and provider in one call so the two fields are never left pointing at
         * different providers.
         */
        public void clearCurrentProvider() {
            this.providerIndex = -1;
            this.currentProvider = null;
        }

        /**
         * Only key, type name and index are printed; the activity, views, wrapper and provider
         * objects are left out of the text.
         */
        @Override
        public String toString() {
            return "AdBannerPlace{" +
                    "key='" + key + '\'' +
                    ", adTypeName='" + adTypeName + '\'' +
                    ", providerIndex=" + providerIndex +
                    '}';
        }
    }

    /**
     * Same fields as AdBannerPlace without the wrapper and parent view; to reset the provider,
     * callers set providerIndex and currentProvider themselves through the setters.
     */
    public static class AdInterstitialPlace {

        private String key;
        private String adTypeName;
        private WithInterstitialRequest activity;
        private AdMaster.AdType adType;
        private AdMaster.AdProvider currentProvider;
        private int providerIndex;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getAdTypeName() {
            return adTypeName;
        }

        public void setAdTypeName(String adTypeName) {
            this.adTypeName = adTypeName;
        }

        public WithInterstitialRequest getActivity() {
            return activity;
        }

        public void setActivity(WithInterstitialRequest activity) {
            this.activity = activity;
        }

        public AdMaster.AdType getAdType() {
            return adType;
        }

        public void setAdType(AdMaster.AdType adType) {
            this.adType = adType;
        }

        public AdMaster.AdProvider getCurrentProvider() {
            return currentProvider;
        }

        public void setCurrentProvider(AdMaster.AdProvider currentProvider) {
            this.currentProvider = currentProvider;
        }

        public int getProviderIndex() {
            return providerIndex;
        }

        public void setProviderIndex(int providerIndex) {
            this.providerIndex = providerIndex;
        }

        @Override
        public String toString() {
            return "AdInterstitialPlace{" +
                    "key='" + key + '\'' +
                    ", adTypeName='" + adTypeName + '\'' +
                    ", providerIndex=" + providerIndex +
                    '}';
        }
    }

    public AdMaster getAdMaster() {
        return adMaster;
    }

    /**
     * Replaces the AdMaster built by the constructor; callers that already hold the old one keep
     * using it.
     */
    public void setAdMaster(AdMaster adMaster) {
        this.adMaster = adMaster;
    }

    public HashMap<String, AdBannerPlace> getBanners() {
        return banners;
    }

    /**
     * Returns false regardless of any call made on this object.
     */
    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public void configure(Context context, Object configuration) {

    }

    @Override
    public void initialize(Context context, int type) {

    }

    @Override
    public int getName() {
        return 0;
    }

    @Override
    public void dispose() {

    }
}
