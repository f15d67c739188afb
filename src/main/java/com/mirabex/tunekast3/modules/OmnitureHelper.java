/*
 * Forwards tracking calls to the module registered as "Omniture" when it implements
 * OmnitureExtention, and does nothing otherwise. The three action methods run the same sequence:
 * set the event, set eVar and prop to the station call sign, track, then clear vars so the next
 * action starts empty. onAppStart also stores the call sign in shared preferences and updates the
 * HTTP user agent; onShared and onCall read it back. If onShared or onCall runs before any
 * onAppStart, they send an empty call sign.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class OmnitureHelper {

    public interface OmnitureExtention {
        void setEvents(Context context, String events);
        void setEvar(Context context, String eVar);
        void setProp(Context context, String prop);
        void track(Context context);
        void clearVars(Context context);
    }

    /**
     * One event ID per action: app start, share and call.
     */
    private static final String EVENT_START = "event3";
    private static final String EVENT_SHARE = "event2";
    private static final String EVENT_CALL = "event1";

    public static boolean debugOmniture = true;

    @Inject private ApplicationModuleFactory applicationModuleFactory;
    /**
     * Cached once found; a found module that does not implement the extension stays cached, and
     * the check keeps failing.
     */
    private ApplicationModule module;

    /**
     * Callers use the field module directly after a non-null result, relying on this call having
     * filled it.
     */
    private ApplicationModule requestOmnitureModule() {
        if (module == null) {
            module = applicationModuleFactory.getModule("Omniture");
        }
        if(module != null && module instanceof  OmnitureExtention)
            return module;
        return null;
    }

    public void onResume(Context context) {
        if(requestOmnitureModule() != null) {
            module.onResume(context);
        }
    }

    public void onPause(Context context) {
        if(requestOmnitureModule() != null) {
            module.onPause(context);
        }
    }

    /**
     * commit writes synchronously before the user agent is updated with the same call sign.
     */
    private void storeCallSign(Context context, String callSign) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("SHARED_LAST_CALL_SIGN", callSign).commit();
        MirabexHttpUtils.updateUserAgent(context, callSign);
    }

    /**
     * Returns "" until onAppStart has stored a call sign.
     */
    private String getStoredCallSign(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("SHARED_LAST_CALL_SIGN", "");
    }

    public void setEvents(Context context, String events) {
        if(requestOmnitureModule() != null) {
            ((OmnitureExtention)module).setEvents(context, events);
        }
    }

    public void setEvar(Context context, String eVar) {
        if(requestOmnitureModule() != null) {
            ((OmnitureExtention)module).setEvar(context, eVar);
        }
    }

    public void setProp(Context context, String prop) {
        if(requestOmnitureModule() != null) {
            ((OmnitureExtention)module).setProp(context, prop);
        }
    }

    public void track(Context context) {
        if(requestOmnitureModule() != null) {
            ((OmnitureExtention)module).track(context);
        }
    }

    public void clearVars(Context  context) {
        if(requestOmnitureModule() != null) {
            ((OmnitureExtention)module).clearVars(context);
        }
    }


    /**
     * Storing before the variables are set keeps the stored value equal to the one just tracked;
     * clearVars after track stops these values from leaking into the next action.
     */
    public void onAppStart(Context context, String callSign) {
        LogFactory.get().i(OmnitureHelper.class, "Station profile requested. Context:" + context.getClass().getSimpleName());
        setEvents(context, EVENT_START);
        storeCallSign(context, callSign);
        setEvar(context, callSign);
        setProp(context, callSign);
        track(context);
        clearVars(context);
    }

    /**
     * Uses the call sign saved by the last onAppStart rather than taking one as input.
     */
    public void onShared(Context context) {
        LogFactory.get().i(OmnitureHelper.class, "Share action. Context:" + context.getClass().getSimpleName());
        setEvents(context, EVENT_SHARE);
        String callSign = getStoredCallSign(context);
        setEvar(context, callSign);
        setProp(context, callSign);
        track(context);
        clearVars(context);
    }

    /**
     * Same sequence as onShared with the call event ID.
     */
    public void onCall(Context context) {
        LogFactory.get().i(OmnitureHelper.class, "Call action. Context:" + context.getClass().getSimpleName());
        setEvents(context, EVENT_CALL);
        String callSign = getStoredCallSign(context);
        setEvar(context, callSign);
        setProp(context, callSign);
        track(context);
        clearVars(context);
    }

}
