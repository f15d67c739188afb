/* Stand-in for the AppLovin SDK's AppLovinInterstitialAd (not served by the registry): only the
   members the LVDO SDK's AppLovinMediator calls. */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    /**
     * Ignores sdk and context, which AppLovin's real dialog is bound to.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
