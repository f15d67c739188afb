/* Stand-in for the AdMarvel SDK's AdMarvelReward (not served by the registry): only the members the
   first commit's AdMarvel code calls, and the getter its reward listener reads. */
package com.admarvel.android.ads;

public class AdMarvelReward {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
