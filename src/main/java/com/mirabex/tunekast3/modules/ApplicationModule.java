/*
 * Base type for pluggable modules. Subclasses override getName and whichever no-op lifecycle hooks
 * they need. The name constants are the keys ApplicationModuleFactory uses to register and look
 * modules up.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

public class ApplicationModule {

    public static final String MODULE_EMPTY = "Empty";
    public static final String MODULE_COM_SCORE = "ComScore";
    public static final String MODULE_OMNITURE = "Omniture";
    public static final String MODULE_TESTING = "Testing";
    public static final String MODULE_NIELSEN = "Nielsen";
    public static final String MODULE_ONE_SIGNAL = "OneSignal";
    public static final String MODULE_ADID_PROVIVER = "AdIdProvider";
    public static final String MODULE_FLURRY = "Flurry";
    public static final String MODULE_GIGYA = "Gigya";

    public static final String MODULE_AMAZON_S3 = "AmazonS3";

    public ApplicationModule() {
    }

    /**
     * Name of module, REQUIRED
     */
    public String getName(){
        return "Abstract";
    }

    /**
     * Parameters are module-specific and positional; each subclass casts them by index.
     */
    public void initialize(Object... params) {
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

}
