/*
 * Builds a black full-screen layout with an ad container and a close button, then requestAd picks
 * the first DoubleClick provider of the "block"/"interstitial" place, wraps a PublisherAdView
 * sized from the intent and loads it with the intent's custom targeting. The load listener's two
 * callbacks set the received flag or call fail. fail and close share the finished flag, so only
 * the first of them sends a result broadcast and finishes. onDestroy sends close when the activity
 * is finishing, so a screen that ends without fail or close still reports once. getAdView and
 * getAdBannerContainer hand the wrapper and container to BaseAdActivity.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

/**
 * Full-screen DoubleClick (DFP) interstitial that InterstitialController opens for a "google"
 * interstitial provider: the ad unit is the provider's interstitial_id, the sizes and custom
 * targeting come in the intent (valid_sizes, customTargetingKeys / customTargetingValues). It
 * reports on the broadcast InterstitialController listens to (doubleClickBroadcastAction):
 * received (shown), failed (and closes), closed by the user.
 */
public class DoubleClickAdInterstitialActivity extends BaseAdActivity {

    /**
     * These action and method strings are what the broadcast's receiver matches on; changing one
     * here alone stops it from hearing that event.
     */
    private static final String BROADCAST_ACTION = "doubleClickBroadcastAction";
    private static final String EXTRA_METHOD_TYPE = "doubleClickBroadcastMethodType";
    private static final String ON_RECEIVE_AD = "doubleClickOnReceiveAd";
    private static final String ON_FAIL_TO_RECEIVE_AD = "doubleClickOnFailToReceiveAd";
    private static final String ON_CLOSE_AD = "doubleClickOnCloseAd";

    /**
     * Sizes arrive as "WxH" strings; targeting keys and values arrive as two lists paired by
     * index.
     */
    private static final String EXTRA_VALID_SIZES = "valid_sizes";
    private static final String EXTRA_TARGETING_KEYS = "customTargetingKeys";
    private static final String EXTRA_TARGETING_VALUES = "customTargetingValues";

    private RelativeLayout adContainer;
    /**
     * Created by requestAd during onCreate; getAdView returns null while it is still unset.
     */
    private AdManager.AdBannerPlace place;
    /**
     * Set only by the load callback; close reads it to report a close instead of a failure.
     */
    private boolean received;
    /**
     * Shared guard of fail and close, so a later back press, close click or onDestroy sends
     * nothing more.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The container is added before the close button, so the button is laid out on top of the
        // ad.
        adContainer = new RelativeLayout(this);
        root.addView(adContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(this);
        closeButton.setText("\u2715");
        closeButton.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These two rules pin the close button to the top-right corner.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(closeButton, closeParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setContentView(root);

        // Runs after setContentView, so adContainer is already attached when the banner is created
        // in it.
        requestAd();
    }

    private void requestAd() {
        // The place ties this activity and adContainer to the "block" ad type "interstitial"; its
        // providers are searched next.
        place = adBannerRequestController.createPlace("block", "interstitial", this, adContainer);
        AdMaster.AdProvider provider = findDoubleClickProvider(place);
        // No DoubleClick provider and a provider without interstitial_id both give null or empty
        // here.
        String adUnitId = provider != null ? provider.getParams().optString("interstitial_id") : null;
        // Both cases end in fail, so the receiver gets onFailToReceiveAd and no request is made.
        if (TextUtils.isEmpty(adUnitId)) {
            LogFactory.get().w(DoubleClickAdInterstitialActivity.class, "No DoubleClick interstitial unit, close");
            // after onCreate, so the activity goes through its whole life
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    fail();
                }
            });
            // Returns before a provider or wrapper is set on the place.
            return;
        }
        // Set before the wrapper is built, so the place already names the provider when the banner
        // is created.
        place.setCurrentProvider(provider);

        // A missing valid_sizes extra gives an empty size array; AdSize.MEDIUM_RECTANGLE is passed
        // next to the parsed sizes.
        AdBannerRequestController.AdBannerWrapper wrapper = adBannerRequestController.createDoubleClickBannerForInterstitial(
                adContainer, this, parseSizes(getIntent().getStringArrayListExtra(EXTRA_VALID_SIZES)), AdSize.MEDIUM_RECTANGLE);
        wrapper.setPlace(place);
        // Linked both ways; getAdView later reads the wrapper back through the place.
        place.setWrapper(wrapper);

        // The cast relies on the wrapper's view being a PublisherAdView; anything else throws
        // ClassCastException here.
        PublisherAdView adView = (PublisherAdView) wrapper.getAdView();
        adView.setAdUnitId(adUnitId);
        // The first runnable marks the ad as received and reports it; the second fails the screen,
        // which reports failure and finishes.
        adView.setAdListener((AdListener) adBannerRequestController.createDoubleClickListener(
                new Runnable() {
                    @Override
                    public void run() {
                        received = true;
                        report(ON_RECEIVE_AD);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        fail();
                    }
                },
                place.getKey(), this, adView));

        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        ArrayList<String> keys = getIntent().getStringArrayListExtra(EXTRA_TARGETING_KEYS);
        ArrayList<String> values = getIntent().getStringArrayListExtra(EXTRA_TARGETING_VALUES);
        // Pairs stop at the shorter list and nothing is added when either list is null; for keys
        // [a, b, c] and values [1, 2] only a=1 and b=2 are sent.
        for (int i = 0; keys != null && values != null && i < keys.size() && i < values.size(); i++) {
            builder.addCustomTargeting(keys.get(i), values.get(i));
        }
        LogFactory.get().i(DoubleClickAdInterstitialActivity.class, "Request DoubleClick interstitial " + adUnitId);
        adView.loadAd(builder.build());
    }

    /**
     * Returns the first provider, in list order, whose name matches; null when the ad type or its
     * provider list is missing.
     */
    private static AdMaster.AdProvider findDoubleClickProvider(AdManager.AdBannerPlace place) {
        if (place.getAdType() != null && place.getAdType().getProviders() != null) {
            for (AdMaster.AdProvider provider : place.getAdType().getProviders()) {
                if (provider.nameIs(InterstitialController.AdLibType.NAME_DOUBLE_CLICK)) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * "320x480" strings to sizes; others are skipped
     */
    @SuppressWarnings("unchecked")
    static Pair<Integer, Integer>[] parseSizes(ArrayList<String> sizes) {
        ArrayList<Pair<Integer, Integer>> result = new ArrayList<>();
        if (sizes != null) {
            for (String size : sizes) {
                // "300 x 250" splits to "300 " and " 250", which trim to (300, 250); "300X250" has
                // no lowercase x and gives one part; "300x250x1" gives three; both are skipped
                // silently, while "ax250" throws and is logged.
                String[] parts = size.split("x");
                if (parts.length == 2) {
                    try {
                        result.add(new Pair<Integer, Integer>(Integer.valueOf(parts[0].trim()), Integer.valueOf(parts[1].trim())));
                    } catch (NumberFormatException e) {
                        LogFactory.get().w(DoubleClickAdInterstitialActivity.class, "Wrong size " + size);
                    }
                }
            }
        }
        // A generic array can't be created directly, hence the raw Pair array and the unchecked
        // warning it silences.
        return result.toArray(new Pair[result.size()]);
    }

    private void report(String methodType) {
        Intent intent = new Intent(BROADCAST_ACTION);
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_METHOD_TYPE, methodType);
        sendBroadcast(intent);
    }

    /**
     * Reports failure whether or not an ad was received.
     */
    private void fail() {
        if (!finished) {
            finished = true;
            report(ON_FAIL_TO_RECEIVE_AD);
            finish();
        }
    }

    /**
     * A user who closes before the ad arrives is reported as a failure, not a close.
     */
    private void close() {
        if (!finished) {
            finished = true;
            report(received ? ON_CLOSE_AD : ON_FAIL_TO_RECEIVE_AD);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same single-report path as the close button.
        close();
    }

    @Override
    protected void onDestroy() {
        // closed another way (system, auto close): the controller still hears of it
        if (isFinishing()) {
            // After fail or close have already run, finished is set and this call sends nothing.
            close();
        }
        super.onDestroy();
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return place != null ? place.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adContainer;
    }
}
