package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

/**
 * Gigya (user sign-in) module. The station's sign-in decides whether the app may play
 * (GigyaHelper): a signed-in user (SHARED_GIGYA_UID) continues, one that may still skip the
 * sign-in continues too, any other is asked to sign in. The Gigya SDK with its sign-in screens
 * is not part of this build: a sign-in asked for reports NOT_INITIALIZAED and nobody becomes
 * signed in here.
 */
public class GigyaModule extends ApplicationModule implements GigyaHelper.GigyaExtension {

    public static final String SHARED_GIGYA_UID = "SHARED_GIGYA_UID";

    private Context context;
    private String apiKey;
    private String screenSetLogin;
    private String screenSetUpdateProfile;
    private String regSource;
    private String siteId;
    private boolean closeAppWhenBackPressed;

    @Override
    public String getName() {
        return MODULE_GIGYA;
    }

    @Override
    public void initialize(Object... params) {
        context = (Context) params[0];
        apiKey = (String) params[1];
        screenSetLogin = (String) params[2];
        screenSetUpdateProfile = (String) params[3];
        regSource = (String) params[4];
        siteId = (String) params[5];
        closeAppWhenBackPressed = params[6] instanceof Boolean ? (Boolean) params[6] : Boolean.parseBoolean(String.valueOf(params[6]));
        LogFactory.get().i(GigyaModule.class, "Gigya: initialize, site=" + siteId + ", login screens=" + screenSetLogin);
    }

    /**
     * NOT_INITIALIZAED without an api key, CAN_CONTINUE when signed in, else ERROR_OR_CANCEL
     */
    @Override
    public int getStatus() {
        if (TextUtils.isEmpty(apiKey)) {
            return GigyaHelper.Results.NOT_INITIALIZAED;
        }
        return isSignedIn() ? GigyaHelper.Results.CAN_CONTINUE : GigyaHelper.Results.ERROR_OR_CANCEL;
    }

    @Override
    public void start(BaseActivity activity, RunnableWithParams<Integer> onResult, GigyaHelper helper) {
        if (getStatus() == GigyaHelper.Results.CAN_CONTINUE || helper.canSkip(true)) {
            onResult.setAndRun(GigyaHelper.Results.CAN_CONTINUE);
        } else {
            startLogin(activity, onResult, helper);
        }
    }

    @Override
    public void startLogin(BaseActivity activity, RunnableWithParams<Integer> onResult, GigyaHelper helper) {
        LogFactory.get().w(GigyaModule.class, "Gigya: sign-in screens (" + screenSetLogin + ") not available in this build");
        onResult.setAndRun(GigyaHelper.Results.NOT_INITIALIZAED);
    }

    @Override
    public void logout(BaseActivity activity, RunnableWithParams<Boolean> onSuccess) {
        preferences().edit().remove(SHARED_GIGYA_UID).commit();
        onSuccess.setAndRun(true);
    }

    @Override
    public void showUpdateProfileDialog(BaseActivity activity) {
        LogFactory.get().w(GigyaModule.class, "Gigya: profile screens (" + screenSetUpdateProfile + ") not available in this build");
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    private boolean isSignedIn() {
        return context != null && !TextUtils.isEmpty(preferences().getString(SHARED_GIGYA_UID, ""));
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
