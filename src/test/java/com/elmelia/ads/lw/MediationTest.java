/*
 * Checks the per-partner, per-ad-type request-in-progress flags: setting them, clearing them
 * through a list of mediators, and their lapsing with time. setUp first initialises the SDK with
 * an empty config and empties the tracking store.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

// The SDK's own classes are instrumented so that their clock is Robolectric's (the 45 s timeout).
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elmelia.ads.lw")
public class MediationTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Chocolate.setAdConfig(new JSONObject());
        Chocolate.init(activity, "api-key", null, null);
        TrackingStore store = TrackingStore.getInstance(activity);
        // Drains the shared work store until it reports no items, so stored work from earlier
        // tests does not carry over.
        while (!store.getWorkItems().isEmpty()) {
            store.removeCompletedWork();
        }
    }

    @Test
    public void requestStateIsClearedAndTimesOut() throws Exception {
        MediationStateManager.setAdRequestInProgress("amazon", "interstitial", true);
        assertTrue(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));
        assertFalse(MediationStateManager.isAdRequestInProgress("amazon", "rewardvideo"));

        Mediator amazon = new AmazonMediator(new Partner(new JSONObject().put("partner_name", "amazon")), activity);
        // Clearing by a list of mediators resets the flag, for the given ad type, of the partner
        // named in the mediator's JSON.
        MediationStateManager.clearAdRequestInProgress(Collections.singletonList(amazon), "interstitial");
        assertFalse(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));

        MediationStateManager.setAdRequestInProgress("amazon", "interstitial", true);
        // The flag still holds 44 s after being set and has lapsed at 46 s, which places the
        // timeout between the two.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(44));
        assertTrue(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(MediationStateManager.isAdRequestInProgress("amazon", "interstitial"));
    }
}
