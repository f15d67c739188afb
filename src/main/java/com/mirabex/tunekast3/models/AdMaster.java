/*
 * Holds the parsed ad configuration: ad types keyed by name, per-type provider lists with a
 * rotating cursor, init parameters keyed by string, preroll audio settings and the raw JSON. A
 * loader fills adTypes and adTypesByName through the returned collections. Callers then look up a
 * type with byName and either step through its providers with getNextProvider or read the current
 * one. The provider cursor is the only state guarded by a lock; the maps are plain HashMaps with
 * no synchronization.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AdMaster {

    private PrerollAudioParameters prerollAudioParameters = new PrerollAudioParameters();

    private ArrayList<AdType> adTypes = new ArrayList<AdType>();
    /**
     * byName lowercases its argument, so entries must be stored under lowercase keys to be found.
     */
    private HashMap<String, AdType> adTypesByName = new HashMap<String, AdMaster.AdType>();
    private HashMap<String, AdInitParams> intiParams = new HashMap<String, AdInitParams>();
    private JSONObject data;

    public PrerollAudioParameters getPrerollAudioParameters() {
        return prerollAudioParameters;
    }

    public void setPrerollAudioParameters(PrerollAudioParameters prerollAudioParameters) {
        this.prerollAudioParameters = prerollAudioParameters;
    }

    public AdType byName(String prop) {
        if (!TextUtils.isEmpty(prop)) {
            // For example, byName("Banner") looks up "banner", while a null or empty name returns
            // null without touching the map.
            return adTypesByName.get(prop.toLowerCase());
        }
        return null;
    }

    public JSONObject getData() {
        return data;
    }

    public HashMap<String, AdInitParams> getIntiParams() {
        return intiParams;
    }

    public void setIntiParams(HashMap<String, AdInitParams> intiParams) {
        this.intiParams = intiParams;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public ArrayList<AdType> getAdTypes() {
        return adTypes;
    }

    public HashMap<String, AdType> getAdTypesByName() {
        return adTypesByName;
    }

    public static class AdProvider {
        private String name;
        private JSONObject params;
        private JSONObject data;
        private HashMap<Integer, Object> statistics = new HashMap<Integer, Object>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public JSONObject getData() {
            return data;
        }

        public void setData(JSONObject data) {
            this.data = data;
        }

        public JSONObject getParams() {
            return params;
        }

        public void setParams(JSONObject params) {
            this.params = params;
        }

        public boolean nameIs(String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            // The match ignores case, and a provider whose name is null never matches, because
            // equalsIgnoreCase(null) returns false.
            return name.equalsIgnoreCase(this.name);
        }
    }

    public static class AdInitParams {
        private JSONObject params;

        public JSONObject getParams() {
            return params;
        }

        public void setParams(JSONObject params) {
            this.params = params;
        }
    }

    public static class AdType {
        private String type;
        private JSONObject data;

        public boolean hasProviders() {

            // Callers check this before getCurrentProvider or getNextProvider, because both call
            // providers.get and throw IndexOutOfBoundsException on an empty list.
            return providers != null && providers.size() > 0;
        }

        public String getType() {
            return type;
        }

        public int getProviderIndex() {
            // Locking on the instance pairs with getNextProvider, so a read never sees the cursor
            // between its increment and its wrap.
            synchronized (this) {
                return providerIndex;
            }
        }

        public void setProviderIndex(int providerIndex) {
            synchronized (this) {
                this.providerIndex = providerIndex;
            }
        }

        public void setType(String type) {
            this.type = type;
        }

        public JSONObject getData() {
            return data;
        }

        public void setData(JSONObject data) {
            this.data = data;
        }

        private ArrayList<AdProvider> providers = new ArrayList<AdMaster.AdProvider>();
        private HashMap<String, AdProvider> providersByName = new HashMap<String, AdMaster.AdProvider>();
        private int providerIndex = 0;

        public ArrayList<AdProvider> getProviders() {
            return providers;
        }

        /**
         * Advances first and wraps to 0 at the end, so with three providers and index 2 the next
         * call returns the first provider. On a fresh type the first call returns the second
         * provider, and with one provider it keeps returning that same one.
         */
        public AdProvider getNextProvider() {
            synchronized (this) {
                providerIndex++;
                if (providerIndex >= providers.size()) {
                    providerIndex = 0;
                }
                return providers.get(providerIndex);
            }
        }

        public AdProvider getCurrentProvider() {
            synchronized (this) {
                return providers.get(providerIndex);
            }
        }

        public HashMap<String, AdProvider> getProvidersByName() {
            return providersByName;
        }

        /**
         * Rebuilds the name lookup from the new list, and providerIndex is left as it was.
         */
        public void setProviders(ArrayList<AdProvider> providers) {
            this.providers = providers;
            providersByName.clear();
            for (AdMaster.AdProvider p : providers) {
                // Keys are the names exactly as given, case included; a later provider with the
                // same name replaces the earlier one in the map, while both stay in the list.
                providersByName.put(p.getName(), p);
            }
        }

    }

    public static class PrerollAudioParameters {
        private String preRollAudioUrl;
        private int preRollVideoPreRollAudio;

        public String getPreRollAudioUrl() {
            return preRollAudioUrl;
        }

        public void setPreRollAudioUrl(String preRollAudioUrl) {
            this.preRollAudioUrl = preRollAudioUrl;
        }

        public int getPreRollVideoPreRollAudio() {
            return preRollVideoPreRollAudio;
        }

        public void setPreRollVideoPreRollAudio(int preRollVideoPreRollAudio) {
            this.preRollVideoPreRollAudio = preRollVideoPreRollAudio;
        }

        public boolean isPrerollVideoPrerollAudioEnabled() {
            // The feature counts as enabled when the value is 0, which is also the int default, so
            // a fresh instance reports enabled; any other value, such as 1, disables it.
            return preRollVideoPreRollAudio == 0;
        }

    }
}
