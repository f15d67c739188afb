package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The SDK's own classes are instrumented so that their clock is Robolectric's (the 45 s timeout).
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elmelia.ads.lw")
public class MediationTest {

    private final List<String> events = new ArrayList<String>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Chocolate.setAdConfig(new JSONObject());
        Chocolate.init(activity, "api-key", null, null);
        TrackingStore store = TrackingStore.getInstance(activity);
        while (!store.getWorkItems().isEmpty()) {
            store.removeCompletedWork();
        }
    }

    /** Sets the waterfall: each partner is {name, partner_id, type, floor, ad unit or app key}. */
    private static void configure(String[]... partners) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] p : partners) {
            array.put(new JSONObject().put("partner_name", p[0]).put("partner_id", p[1]).put("type", p[2])
                    .put("floor", Double.parseDouble(p[3])).put("ad_unit_id", p[4]).put("sdk_key", p[4]));
        }
        Chocolate.setAdConfig(new JSONObject().put("partners", array).put("tracking_url", "http://127.0.0.1/track"));
    }

    @Test
    public void requestStateIsClearedAndTimesOut() throws Exception {
        MediationStateManager.setAdRequestInProgress("amazon", "interstitial", true);
        assertTrue(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));
        assertFalse(MediationStateManager.isAdRequestInProgress("amazon", "rewardvideo"));

        Mediator amazon = new AmazonMediator(new Partner(new JSONObject().put("partner_name", "amazon")), activity);
        MediationStateManager.clearAdRequestInProgress(Collections.singletonList(amazon), "interstitial");
        assertFalse(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));

        MediationStateManager.setAdRequestInProgress("amazon", "interstitial", true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(44));
        assertTrue(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));
    }

    @Test
    public void googleTriesItsAdUnitsByFloorThenWaterfallPassesOn() throws Exception {
        configure(new String[] {"google", "g-low", "interstitial", "2", ""},
                new String[] {"google", "g-high", "interstitial", "3", ""},
                new String[] {"amazon", "amz", "interstitial", "1", "amazon-app-key"});
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, new LVDOInterstitialListener() {
            public void onInterstitialLoaded(LVDOInterstitialAd ad) {
                events.add("loaded");
            }

            public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode error) {
                events.add("failed " + error);
            }

            public void onInterstitialShown(LVDOInterstitialAd ad) {
                events.add("shown");
            }

            public void onInterstitialClicked(LVDOInterstitialAd ad) {
                events.add("clicked");
            }

            public void onInterstitialDismissed(LVDOInterstitialAd ad) {
                events.add("dismissed");
            }
        });
        ad.loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("loaded"), events);
        assertEquals("amazon", ad.getWinningPartnerName());
        List<String> noFills = new ArrayList<String>();
        for (TrackingStore.TrackingItem item : TrackingStore.getInstance(activity).getWorkItems().get(0).requests) {
            noFills.add(Uri.parse(item.url).getQueryParameter("partner_id"));
        }
        assertEquals(Arrays.asList("g-high", "g-low"), noFills);

        assertTrue(ad.isReady());
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "shown", "dismissed"), events);
        assertFalse(ad.isReady());
    }

    @Test
    public void partnerBusyWithARequestIsSkippedUnlessItAllowsConcurrentOnes() throws Exception {
        configure(new String[] {"amazon", "amz", "rewardvideo", "5", "amazon-app-key"},
                new String[] {"google", "g", "rewardvideo", "1", "google-unit"});
        RewardedAdListener listener = new RewardedAdListener() {
            public void onRewardedVideoLoaded(LVDORewardedAd ad) {
                events.add("loaded");
            }

            public void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode error) {
                events.add("failed " + error);
            }

            public void onRewardedVideoShown(LVDORewardedAd ad) {
            }

            public void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode error) {
            }

            public void onRewardedVideoCompleted(LVDORewardedAd ad, List<String> rewardDetails) {
            }

            public void onRewardedVideoDismissed(LVDORewardedAd ad) {
            }
        };
        MediationStateManager.setAdRequestInProgress("amazon", "rewardvideo", true);
        MediationStateManager.setAdRequestInProgress("google", "rewardvideo", true);
        LVDORewardedAd ad = new LVDORewardedAd(activity, listener);
        ad.loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("loaded"), events);
        assertEquals("google", ad.getWinningPartnerName());

        // a prefetch does not ask Google while it has a rewarded request going
        MediationStateManager.setAdRequestInProgress("google", "rewardvideo", true);
        final List<String> prefetch = new ArrayList<String>();
        LVDORewardedAd.internalPrefetch(activity, null, new PrefetchListener() {
            public void onPrefetchComplete() {
                prefetch.add("complete");
            }

            public void onPrefetchFailed(LVDOConstants.LVDOErrorCode error) {
                prefetch.add("failed " + error);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("failed NO_FILL"), prefetch);
        MediationStateManager.setAdRequestInProgress("amazon", "rewardvideo", false);
        MediationStateManager.setAdRequestInProgress("google", "rewardvideo", false);
    }
}
