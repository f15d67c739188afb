/* Stand-in for the LVDO/Chocolate ad SDK's LVDOAdRequest (missing from the first commit): the
   request settings the mediators read (test devices, COPPA child targeting). */
package com.elmelia.ads.lw;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LVDOAdRequest {

    private final List<String> testDevices = new ArrayList<String>();
    private String coppaConfig;

    public LVDOAdRequest(Context context) {
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public List<String> getTestDevices() {
        return testDevices;
    }

    public String getCOPPAConfig() {
        return coppaConfig;
    }
}
