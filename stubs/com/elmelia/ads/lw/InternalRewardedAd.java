/* Stand-in for the LVDO/Chocolate ad SDK's InternalRewardedAd (missing from the first commit):
   what LVDORewardedAd (first commit) hands its calls to. loadAd takes a prefetched rewarded
   video when one is ready, else runs the "rewardvideo" waterfall (MediationManager); a loaded
   video expires after AD_EXPIRY_MILLIS. show needs the media and audience id; completion hands
   the reward details back to the listener. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class InternalRewardedAd {

    private static final String TAG = "InternalRewardedAd";
    private static final long AD_EXPIRY_MILLIS = 60 * 60 * 1000;

    private static MediationManager sPrefetched;
    private static long sPrefetchedExpiry;
    private static String sSkipPartnerName;

    private final Context context;
    private final RewardedAdListener listener;
    private final LVDORewardedAd owner;
    private final MediationManager.Callback callback = new MediationManager.Callback() {
        @Override
        void onAdLoaded(Mediator m, Object ad) {
            setAdExpiry();
            if (listener != null) {
                listener.onRewardedVideoLoaded(owner);
            }
        }

        @Override
        void onAdFailed(LVDOConstants.LVDOErrorCode error) {
            if (listener != null) {
                listener.onRewardedVideoFailed(owner, error);
            }
        }

        @Override
        void onAdShown(Mediator m) {
            if (listener != null) {
                listener.onRewardedVideoShown(owner);
            }
        }

        @Override
        void onAdShownError(Mediator m, LVDOConstants.LVDOErrorCode error) {
            if (listener != null) {
                listener.onRewardedVideoShownError(owner, error);
            }
        }

        @Override
        void onAdCompleted(Mediator m) {
            if (listener != null) {
                listener.onRewardedVideoCompleted(owner, getRewardDetails());
            }
        }

        @Override
        void onAdDismissed(Mediator m) {
            if (listener != null) {
                listener.onRewardedVideoDismissed(owner);
            }
        }
    };

    private MediationManager mediationManager;
    private long adExpiry;
    private List<String> rewardDetails = Collections.emptyList();

    InternalRewardedAd(Context context, RewardedAdListener listener, LVDORewardedAd owner) {
        this.context = context;
        this.listener = listener;
        this.owner = owner;
    }

    void loadAd(LVDOAdRequest adRequest) {
        MediationManager prefetched;
        long prefetchedExpiry;
        synchronized (InternalRewardedAd.class) {
            prefetchedExpiry = sPrefetchedExpiry;
            prefetched = takePrefetched();
        }
        if (prefetched != null) {
            ChocolateLogger.d(TAG, "loadAd: using the prefetched rewarded video of " + prefetched.getWinningPartnerName());
            if (mediationManager != null) {
                mediationManager.destroy();
            }
            setMediationManager(prefetched);
            adExpiry = prefetchedExpiry;
            if (listener != null) {
                listener.onRewardedVideoLoaded(owner);
            }
            return;
        }
        if (mediationManager == null) {
            mediationManager = new MediationManager(context, MediationManager.REWARDED, null, callback);
        }
        synchronized (InternalRewardedAd.class) {
            mediationManager.setSkipPartnerName(sSkipPartnerName);
            sSkipPartnerName = null;
        }
        mediationManager.loadAd(adRequest);
    }

    void show(String media, String audienceId, String rewardDetails, String optionalParam) throws IllegalArgumentException {
        if (TextUtils.isEmpty(media) || TextUtils.isEmpty(audienceId)) {
            throw new IllegalArgumentException("media and audience id are mandatory");
        }
        this.rewardDetails = Collections.unmodifiableList(new ArrayList<String>(
                Arrays.asList(media, audienceId, rewardDetails, optionalParam)));
        if (!isReady()) {
            callback.onAdShownError(null, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
            return;
        }
        mediationManager.show();
    }

    boolean isReady() {
        return mediationManager != null && mediationManager.isLoaded() && System.currentTimeMillis() < adExpiry;
    }

    String getWinningPartnerName() {
        return mediationManager == null ? null : mediationManager.getWinningPartnerName();
    }

    void onResume() {
        if (mediationManager != null) {
            mediationManager.resume();
        }
    }

    void onPause() {
        if (mediationManager != null) {
            mediationManager.pause();
        }
    }

    void destroy() {
        if (mediationManager != null) {
            mediationManager.destroy();
        }
    }

    MediationManager getMediationManager() {
        return mediationManager;
    }

    void setMediationManager(MediationManager manager) {
        mediationManager = manager;
        if (manager != null) {
            manager.setCallback(callback);
        }
    }

    void setAdExpiry() {
        adExpiry = System.currentTimeMillis() + AD_EXPIRY_MILLIS;
    }

    long getAdExpiry() {
        return adExpiry;
    }

    /** The media, audience id, reward details and optional parameter given to show. */
    List<String> getRewardDetails() {
        return rewardDetails;
    }

    /** A partner left out of the next rewarded waterfall. */
    static synchronized void setSkipPartnerName(String partnerName) {
        sSkipPartnerName = partnerName;
    }

    static synchronized void clearPrefetchCache() {
        if (sPrefetched != null) {
            sPrefetched.destroy();
            sPrefetched = null;
        }
    }

    private static synchronized MediationManager takePrefetched() {
        MediationManager prefetched = sPrefetched;
        sPrefetched = null;
        if (prefetched != null && (!prefetched.isLoaded() || System.currentTimeMillis() >= sPrefetchedExpiry)) {
            prefetched.destroy();
            return null;
        }
        return prefetched;
    }

    /** Loads a rewarded video ahead of time; the next loadAd takes it. */
    static void prefetch(Context context, LVDOAdRequest adRequest, final PrefetchListener prefetchListener) {
        synchronized (InternalRewardedAd.class) {
            if (sPrefetched != null && sPrefetched.isLoaded() && System.currentTimeMillis() < sPrefetchedExpiry) {
                if (prefetchListener != null) {
                    prefetchListener.onPrefetchComplete();
                }
                return;
            }
        }
        clearPrefetchCache();
        final MediationManager manager = new MediationManager(context, MediationManager.REWARDED, null, null);
        manager.setPrefetch(true);
        manager.setCallback(new MediationManager.Callback() {
            @Override
            void onAdLoaded(Mediator m, Object ad) {
                synchronized (InternalRewardedAd.class) {
                    sPrefetched = manager;
                    sPrefetchedExpiry = System.currentTimeMillis() + AD_EXPIRY_MILLIS;
                }
                if (prefetchListener != null) {
                    prefetchListener.onPrefetchComplete();
                }
            }

            @Override
            void onAdFailed(LVDOConstants.LVDOErrorCode error) {
                manager.destroy();
                if (prefetchListener != null) {
                    prefetchListener.onPrefetchFailed(error);
                }
            }
        });
        manager.loadAd(adRequest);
    }
}
