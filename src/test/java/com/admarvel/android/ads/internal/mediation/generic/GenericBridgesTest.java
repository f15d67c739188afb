/*
 * Drives the generic interstitial and native bridges against an in-test adapter class named in an
 * ad's XML, and checks what each side sees through one shared event list. The adapter keeps the
 * listener each bridge hands it in static fields, so a test can answer a request later by calling
 * that listener. The SDK listeners only append to the list. The main looper runs only when the
 * tests idle it, which is how they reach or avoid the bridges' request timeout.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.mediation.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomInterstitialListener;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomRewardInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class GenericBridgesTest {

    /** What the bridges told the SDK, and what they asked of the adapters. */
    static final List<String> events = new ArrayList<String>();

    /** A custom network adapter, found by its class name; it answers only when told to. */
    public static class Adapter {
        /**
         * Each holds the listener of the latest request, and each new request replaces it. The
         * reward request stores its listener here too, and the test casts it back to the reward
         * type.
         */
        static OMWCustomInterstitialListener interstitialListener;
        static OMWCustomNativeListener nativeListener;

        public void requestInterstitialAd(Context context, OMWCustomInterstitialListener listener,
                Map<String, String> params, Map<String, Object> targeting) {
            interstitialListener = listener;
            // The params are copied into a TreeMap so the recorded text has sorted keys, e.g.
            // {appId=42, zone=z1}, whatever order the bridge's map uses.
            events.add("request " + new TreeMap<String, String>(params));
        }

        public void requestRewardInterstitialAd(Context context, OMWCustomRewardInterstitialListener listener,
                Map<String, String> params, Map<String, Object> targeting, String userId) {
            interstitialListener = listener;
            events.add("reward request " + new TreeMap<String, String>(params) + " user " + userId);
        }

        public void displayInterstitial() {
            events.add("display");
        }

        public void requestNativeAd(Context context, OMWCustomNativeListener listener,
                Map<String, String> params, Map<String, Object> targeting) {
            nativeListener = listener;
            events.add("native request " + new TreeMap<String, String>(params));
        }

        public void registerView(View view) {
            events.add("register " + view.getClass().getSimpleName());
        }

        public void handleClick() {
            events.add("click");
        }
    }

    /**
     * Stands for the SDK side of an interstitial. Click and close are not recorded, so the
     * expected lists never contain them.
     */
    private static final AdMarvelInterstitialAdapterListener SDK = new AdMarvelInterstitialAdapterListener() {
        public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, AdMarvelAd ad) {
            events.add("received");
        }

        public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, int errorCode,
                AdMarvelUtils.ErrorReason reason, AdMarvelAd ad) {
            events.add("failed " + errorCode);
        }

        public void onInterstitialDisplayed() {
            events.add("displayed");
        }

        public void onClickInterstitialAd(String url) {
        }

        public void onCloseInterstitialAd() {
        }

        public void onReward(boolean success, AdMarvelUtils.SDKAdNetwork network, String event) {
            events.add("reward " + success);
        }
    };

    private static final AdMarvelAdapterListener NATIVE_SDK = new AdMarvelAdapterListener() {
        public void onReceiveNativeAd(OMWCustomNativeAd nativeAd) {
            events.add("native received");
        }

        public void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason) {
            events.add("native failed " + errorCode);
        }

        public void onClickAd(String url) {
        }
    };

    /** An ad response naming a custom adapter and its network data, the tag escaped inside xhtml. */
    private static String xml(String className) {
        // The tests expect this network data to reach the adapter as the params appId=42 and
        // zone=z1: pairs are split at ||, with => between key and value.
        return "<ad type=\"sdkcall\"><xhtml>&lt;sdk className=\"" + className
                + "\" adnetworkData=\"appId=&gt;42||zone=&gt;z1\"/&gt;</xhtml></ad>";
    }

    private static GenericInterstitialBridge interstitial(String className, boolean reward) {
        AdMarvelAd ad = new AdMarvelAd();
        ad.setXml(xml(className));
        ad.setRewardInterstitial(reward);
        GenericInterstitialBridge bridge = new GenericInterstitialBridge(RuntimeEnvironment.getApplication(), ad, SDK);
        // Each caller here needs the XML parsed, so a failed load stops the test at once rather
        // than later in requestAd.
        assertTrue(bridge.loadAdData());
        return bridge;
    }

    private static void idleSeconds(int seconds) {
        // Runs what the main looper has queued for the next given seconds of Robolectric's clock,
        // including the bridges' timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void interstitialBridgeFindsTheAdapterRelaysItsAnswersAndTimesOut() {
        events.clear();
        GenericInterstitialBridge bridge = interstitial(Adapter.class.getName(), false);
        bridge.requestAd();
        // Answers the first request before any idling, so it is never timed out.
        Adapter.interstitialListener.onInterstitialAdReceieved();
        assertTrue(bridge.displayAd());
        Adapter.interstitialListener.onInterstitialAdDisplayed();

        // A second bridge replaces the adapter's stored listener. The expected list shows that its
        // reward request gets an empty user id.
        GenericInterstitialBridge reward = interstitial(Adapter.class.getName(), true);
        reward.requestAd();
        ((OMWCustomRewardInterstitialListener) Adapter.interstitialListener).onReward(true, "coins", 5);
        idleSeconds(11); // the first adapter answered in time; the reward adapter never did

        // An onReward alone does not stop the reward bridge's timeout: its only later event is the
        // failure with code 205.
        assertEquals(Arrays.asList("request {appId=42, zone=z1}", "received", "display", "displayed",
                "reward request {appId=42, zone=z1} user ", "reward true", "failed 205"), events);
    }

    @Test
    public void interstitialBridgeFailsForAnUnknownAdapter() {
        events.clear();
        AdMarvelAd noData = new AdMarvelAd();
        noData.setXml("<ad><xhtml>&lt;sdk className=\"" + Adapter.class.getName() + "\"/&gt;</xhtml></ad>");
        // Without an adnetworkData attribute, the ad data does not load.
        assertFalse(new GenericInterstitialBridge(RuntimeEnvironment.getApplication(), noData, SDK).loadAdData());

        GenericInterstitialBridge bridge = interstitial("com.example.NoSuchAdapter", false);
        // An adapter class that cannot be found fails the request at once, before any idling.
        bridge.requestAd();
        assertEquals(Arrays.asList("failed 205"), events);
        assertFalse(bridge.displayAd());
        // No timeout follows the immediate failure, so the list still holds a single failure after
        // 11 seconds.
        idleSeconds(11);
        assertEquals(Arrays.asList("failed 205"), events);
    }

    @Test
    public void nativeBridgeRelaysToTheAdapterAndTimesOut() {
        events.clear();
        AdMarvelNativeAd ad = new AdMarvelNativeAd();
        ad.setXml(xml(Adapter.class.getName()));
        GenericNativeBridge bridge = new GenericNativeBridge(RuntimeEnvironment.getApplication(), ad, NATIVE_SDK);
        assertTrue(bridge.loadAdData());
        bridge.requestAd();
        bridge.registerView(new View(RuntimeEnvironment.getApplication()));
        bridge.handleClick();
        // Nine seconds are not yet enough for the timeout. Two more, eleven in all, end the
        // unanswered native request with failure 205.
        idleSeconds(9);
        assertEquals(Arrays.asList("native request {appId=42, zone=z1}", "register View", "click"), events);
        idleSeconds(2);
        assertEquals("native failed 205", events.get(events.size() - 1));

        // an adapter that answers in time is not timed out
        events.clear();
        GenericNativeBridge answered = new GenericNativeBridge(RuntimeEnvironment.getApplication(), ad, NATIVE_SDK);
        answered.loadAdData();
        answered.requestAd();
        // The adapter's listener now belongs to the second bridge, so this answer is that
        // bridge's, and no failure follows eleven seconds later.
        Adapter.nativeListener.onNativeAdReceived(new OMWCustomNativeAd() {
        });
        idleSeconds(11);
        assertEquals(Arrays.asList("native request {appId=42, zone=z1}", "native received"), events);
    }
}
