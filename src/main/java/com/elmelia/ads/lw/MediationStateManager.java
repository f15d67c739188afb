/*
 * Records when each partner started an ad request of a given type, in one static map shared by all
 * callers and keyed by partner name joined to the ad type. A partner counts as busy until its
 * entry is cleared, or until 45 seconds pass, after which the next check drops the entry. All map
 * access locks on the map itself.
 */
package com.elmelia.ads.lw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks which mediation partners have an ad request in progress, per ad type.
 */
public final class MediationStateManager {
    private static final String TAG = "MediationStateManager";
    // if no feedback from partner after below time, consider partner is not in progress
    private static final long TIMEOUT_MILLIS = 45000;

    private static Map<String, Long> sRequests = new HashMap<String, Long>(128);

    public static boolean isAdRequestInProgress(String requestName, String adType) {
        synchronized (sRequests) {
            Long time = sRequests.get(requestName + adType);
            if (time == null) {
                ChocolateLogger.d(TAG, "isAdRequestInProgress(false) " + requestName + adType);
                return false;
            }
            // For example, an entry set at 1000 ms and checked at 46001 ms gives 45001 > 45000, so
            // it is removed and false is returned. At exactly 45000 ms it still counts as busy.
            if (System.currentTimeMillis() - time > TIMEOUT_MILLIS) {
                sRequests.remove(requestName + adType);
                ChocolateLogger.d(TAG, "isAdRequestInProgress(false) timeout: " +requestName + adType);
                return false;
            }
            ChocolateLogger.d(TAG, "isAdRequestInProgress(true) " + requestName + adType);
            return true;
        }
    }

    static void setAdRequestInProgress(String requestName, String adType, boolean inProgress) {
        synchronized (sRequests) {
            if (inProgress) {
                ChocolateLogger.d(TAG, "setAdRequestInProgress(true) " + requestName + adType);
                // Setting the flag again restarts the timeout from now.
                sRequests.put(requestName + adType, System.currentTimeMillis());
            }
            else {
                ChocolateLogger.d(TAG, "setAdRequestInProgress(false) " + requestName + adType);
                sRequests.remove(requestName + adType);
            }
        }
    }

    static void clearAdRequestInProgress(List<Mediator> mediators, String adType) {
        if (mediators == null || mediators.isEmpty()) {
            return;
        }
        // An exception from any mediator ends the loop, leaving later partners still marked, and
        // is only logged.
        try {
            for (int index = 0; index < mediators.size(); index++) {
                Mediator m = mediators.get(index);
                setAdRequestInProgress(MediatorHelper.getPartnerName(m), adType, false);
                ChocolateLogger.e(TAG, "clearAdRequestInProgress() " + MediatorHelper.getPartnerName(m) + " adType: " + adType);
            }
        } catch (Exception exc) {
            ChocolateLogger.e(TAG, "clearAdRequestInProgress() failed: ", exc);
        }
    }

}
