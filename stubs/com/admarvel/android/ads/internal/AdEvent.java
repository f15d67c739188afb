/* Stand-in for the AdMarvel SDK's AdEvent (not served by the registry): an ad's event-report
   schedule with only the members the first commit's AdMarvel code calls. */
package com.admarvel.android.ads.internal;

public class AdEvent {
    private final long refreshInterval;
    private boolean finished;
    private boolean rewardPending;

    public AdEvent(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isRewardPending() {
        return rewardPending;
    }

    public void setRewardPending(boolean rewardPending) {
        this.rewardPending = rewardPending;
    }
}
