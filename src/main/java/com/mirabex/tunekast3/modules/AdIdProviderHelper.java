/*
 * Supplies an advertising id and a persistent generated app id. Ad id calls go to the module the
 * factory returns for MODULE_ADID_PROVIVER. That module is fetched on first use and kept in a
 * field. If it does not implement AdIdProviderExtention, getAdId returns an empty string and the
 * async requestUpdate just posts its callback.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.inject.Inject;

import java.util.Random;

public class AdIdProviderHelper {

    public static final String SHARED_GENERATED_APP_ID = "SHARED_GENERATED_APP_ID";
    private String generatedId;

    @Inject
    private Context context;

    private ApplicationModule module;

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;

    @Inject
    public AdIdProviderHelper(Context context) {
        this.context = context;
    }


    public String getAdId() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            return ((AdIdProviderExtention) module).getAdId(context);
        }
        return "";
    }

    /**
     * The id is cached in memory, then in default shared preferences, and created only when both
     * are empty. For example, idTag "tk" with a random draw of 48213 gives "tk48213". Once the id
     * is stored, later calls ignore idTag, and commit writes synchronously.
     */
    public String getGeneratedId(String idTag) {
        if (TextUtils.isEmpty(generatedId)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            generatedId = sharedPreferences.getString(SHARED_GENERATED_APP_ID, "");
            if (TextUtils.isEmpty(generatedId)) {
                generatedId = idTag + String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                sharedPreferences.edit().putString(SHARED_GENERATED_APP_ID, generatedId).commit();
            }
        }
        return generatedId;
    }


    /**
     * onComplete is posted on handler either by the module after its lookup or right here when no
     * provider module exists.
     */
    public void requestUpdate(Runnable onComplete, HandlerWrapper handler) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            ((AdIdProviderExtention) module).requestAdId(handler, onComplete, context);
        } else {
            handler.post(onComplete);
        }
    }

    /**
     * Runs the module's lookup on the calling thread and blocks until the cached id is refreshed.
     */
    public void requestUpdate() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            ((AdIdProviderExtention) module).requestAdIdSync(context);
        }
    }

    public void onResume(Context context) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            module.onResume(context);
        }
    }

    /**
     * A module must implement this for the helper to forward calls; any other module is treated as
     * having no ad id.
     */
    public interface AdIdProviderExtention {

        /**
         * @param context {@link Context}
         * @return cached advertising id
         */
        public String getAdId(Context context);

        public void requestAdId(HandlerWrapper handler, Runnable onComplete, Context context);

        public void requestAdIdSync(Context context);

    }
}
