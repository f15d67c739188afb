/*
 * Suppresses ads at fixed test points. At point 301 executeTest only logs the key and library type
 * of the interstitial request it is blocking. prepareTestData blanks the input string at point 312
 * and sets the station profile's adSync value to 0 at point 1102. Both flags start as true, and
 * nothing in this class changes them, so the blocking paths run whenever those points are reached.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import roboguice.RoboGuice;

public class AdBlockTester extends SimpleTester {

    private Context context;
    private boolean noAdInterstitials = true;
    private boolean noAdSync = true;

    public AdBlockTester(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        RoboGuice.injectMembers(context, this);
        this.context = context;
    }

    @Override
    public String getName() {
        return "AdBlock";
    }

    @Override
    public void executeTest(int testPointId, Object ... args) {
        switch (testPointId) {
            case 301: {
                if(noAdInterstitials) {
                    // The caller must pass the InterstitialAdHolder as the first vararg. Another
                    // type throws ClassCastException, and an empty args array throws
                    // ArrayIndexOutOfBoundsException.
                    InterstitialController.InterstitialAdHolder holder = (InterstitialController.InterstitialAdHolder) args[0];
                    Log log = LogFactory.get();
                    log.i(AdBlockTester.class, "Block ad interstitial request from : " + holder.key
                            + ", libType: " + holder.adLibType);
                }
                break;
            }
        }
    }

    @Override
    public Object prepareTestData(int testPointId, Object input, Object ... args) {
        // Test point ids not handled below fall through and return the input unchanged.
        Object result = input;
        switch (testPointId) {
            case 312: {
                String source = (String) input;
                if(noAdSync) {
                    // When the flag is set, the caller gets an empty string whatever source text
                    // came in.
                    source = "";
                }
                result = source;
                break;
            }
            case 1102: {
                StationProfile profile = (StationProfile)  input;
                // Unlike point 312, no flag guards this case. It changes the passed profile in
                // place, so the caller's own object is altered as well as returned.
                profile.getAdSync().adSync = 0;
                result = profile;
                break;
            }
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "Block ad video and interstitials";
    }
}
