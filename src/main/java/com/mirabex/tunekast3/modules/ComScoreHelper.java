/*
 * Forwards lifecycle and comScore calls to the module registered as MODULE_COM_SCORE. Each method
 * fetches that module from the injected factory on first use and keeps it in a field. It calls the
 * module only when it implements ComScoreExtention, so with no comScore module every call does
 * nothing.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;

public class ComScoreHelper {

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;

    /**
     * Kept after the first lookup; later addModule or removeModule calls on the factory do not
     * change it.
     */
    private ApplicationModule module;

    public void onResume(Context context) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        // onResume and onPause exist on every ApplicationModule, but the instanceof check keeps
        // them from reaching modules that are not comScore extensions.
        if (module instanceof ComScoreExtention) {
            module.onResume(context);
        }
    }

    public void onPause(Context context) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            module.onPause(context);
        }
    }

    public void onUxInactive() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            ((ComScoreExtention) module).onUxInactive();
        }
    }

    public void onUxActive() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            ((ComScoreExtention) module).onUxActive();
        }
    }

    public void start(boolean canUseReporting) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            ((ComScoreExtention) module).start(canUseReporting);
        }
    }

    public interface ComScoreExtention {

        public void onUxInactive();

        public void onUxActive();

        public void start(boolean canUseReporting);

    }

}
