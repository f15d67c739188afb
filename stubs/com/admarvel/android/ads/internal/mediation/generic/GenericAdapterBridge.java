/* Stand-in for the AdMarvel SDK's GenericAdapterBridge (not served by the registry): the base of
   the first commit's generic bridges, with only the members they call. A custom adapter's
   adnetworkData is written in AdMarvel's parameter notation, "key=>value||key=>value". */
package com.admarvel.android.ads.internal.mediation.generic;

import java.util.HashMap;
import java.util.Map;

public abstract class GenericAdapterBridge {

    protected abstract Object createAdapterInstance();

    protected Map<String, String> parseAdNetworkData(String adNetworkData) {
        Map<String, String> params = new HashMap<String, String>();
        if (adNetworkData != null) {
            for (String pair : adNetworkData.split("\\|\\|")) {
                String[] keyValue = pair.split("=>", 2);
                if (keyValue.length == 2 && keyValue[0].trim().length() > 0) {
                    params.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        return params;
    }
}
