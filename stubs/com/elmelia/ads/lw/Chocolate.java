/* Stand-in for the LVDO/Chocolate ad SDK's entry point Chocolate (missing from the first commit).
   The real SDK fetches its ad configuration (the partner waterfall) from its server; the
   stand-in contacts nothing, so the waterfall is empty unless setAdConfig is called (a test's
   own call). init hands each configured partner network to its mediator's init and prefetch, as
   the mediators expect, and starts the tracking job when tracking work is stored. */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class Chocolate {

    private static final String TAG = "Chocolate";
    private static final String USER_ID_KEY = "com.elmelia.ads.lw.USER_ID";

    private static String sApiKey;
    private static LVDOAdRequest sAdRequest;
    private static boolean sTestMode;
    private static String sTrackingUrl;
    private static final List<Partner> sPartners = new ArrayList<Partner>();

    private Chocolate() {
    }

    public static void init(Activity activity, String apiKey, LVDOAdRequest adRequest, InitCallback callback) {
        ElmeliaLogger.enable(activity);
        if (TextUtils.isEmpty(apiKey)) {
            if (callback != null) {
                callback.onError("Chocolate.init: no api key");
            }
            return;
        }
        sApiKey = apiKey;
        sAdRequest = adRequest;
        ChocolateLogger.d(TAG, "init api key: " + apiKey + " partners: " + getPartners().size());

        for (Map.Entry<String, List<Partner>> entry : partnersByName(getPartners()).entrySet()) {
            try {
                Mediator mediator = MediationManager.createMediator(entry.getValue().get(0), activity);
                if (mediator != null) {
                    mediator.init(activity, entry.getValue());
                    mediator.nativePrefetch(activity, entry.getValue());
                }
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "init of " + entry.getKey() + " failed", t);
            }
        }

        try {
            if (!TrackingStore.getInstance(activity).getWorkItems().isEmpty()) {
                TrackingManager.enqueueWork(activity);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "tracking job not started", t);
        }

        if (callback != null) {
            callback.onSuccess();
        }
    }

    static boolean isInitialized() {
        return sApiKey != null;
    }

    static String getApiKey() {
        return sApiKey;
    }

    /** The request given to init; the mediators read their targeting from it. */
    static LVDOAdRequest getAdRequest() {
        return sAdRequest;
    }

    public static boolean isTestModeEnabled() {
        return sTestMode;
    }

    public static String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID_KEY, null);
    }

    /**
     * Takes the ad configuration the SDK's server would send: "partners", an array of Partner
     * entries, and "tracking_url", where tracking events are posted.
     */
    static void setAdConfig(JSONObject config) throws JSONException {
        List<Partner> partners = new ArrayList<Partner>();
        JSONArray array = config.optJSONArray("partners");
        for (int i = 0; array != null && i < array.length(); i++) {
            partners.add(new Partner(array.getJSONObject(i)));
        }
        synchronized (sPartners) {
            sPartners.clear();
            sPartners.addAll(partners);
        }
        sTrackingUrl = config.optString("tracking_url", null);
    }

    static List<Partner> getPartners() {
        synchronized (sPartners) {
            return new ArrayList<Partner>(sPartners);
        }
    }

    static String getTrackingUrl() {
        return sTrackingUrl;
    }

    /** Partners grouped by partner name, in configuration order. */
    static Map<String, List<Partner>> partnersByName(List<Partner> partners) {
        Map<String, List<Partner>> byName = new LinkedHashMap<String, List<Partner>>();
        for (Partner partner : partners) {
            List<Partner> list = byName.get(partner.getPartnerName());
            if (list == null) {
                list = new ArrayList<Partner>();
                byName.put(partner.getPartnerName(), list);
            }
            list.add(partner);
        }
        return byName;
    }
}
