/*
 * Guice-managed singleton that forwards notification-tag calls to the module registered as
 * "OneSignal" when it implements OneSignalExtension. Each method fetches and caches the module on
 * first use and falls back to doing nothing, null, "" or false when the module is missing or of
 * another type.
 */
package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.AbstractMap;
import java.util.ArrayList;

@Singleton
public class OneSignalHelper {

    public interface OneSignalExtension {
        /**
         * Each entry pairs a tag key with a boolean value.
         */
        ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags();
        String titleForKey(String key);
        void sendTags();
        boolean wasInitialized();
    }

    @Inject private ApplicationModuleFactory applicationModuleFactory;

    private ApplicationModule module;

    public void sendTags() {
        if (module == null) {
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if(module != null && module instanceof  OneSignalExtension) {
            ((OneSignalExtension)module).sendTags();
        }
    }

    /**
     * Returns null when the module is unavailable.
     */
    public ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags() {
        if (module == null) {
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if(module != null && module instanceof  OneSignalExtension) {
            return ((OneSignalExtension)module).getTags();
        }
        return null;
    }

    /**
     * Returns "" when the module is unavailable.
     */
    public String getTitle(String key) {
        if (module == null) {
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if(module != null && module instanceof  OneSignalExtension) {
            return ((OneSignalExtension)module).titleForKey(key);
        }
        return "";
    }

    /**
     * True only when the module is present, implements the extension, and reports that it was
     * initialized.
     */
    public boolean supportedOneSignal() {
        if (module == null) {
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if(module != null && module instanceof  OneSignalExtension)
            return ((OneSignalExtension)module).wasInitialized();
        return false;
    }

}
