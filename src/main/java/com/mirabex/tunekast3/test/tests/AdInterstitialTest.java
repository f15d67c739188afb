/*
 * Replaces interstitial and banner ad requests with configurable test settings held as JSON. The
 * constructor passes getConfiguration's result to setConfiguration. getConfiguration loads the
 * JSON saved in default SharedPreferences under AD_INTERSTITIAL_TESTER_CONFIG, or builds it from
 * the field values. setConfiguration copies each key into the fields and saves the JSON back.
 * executeTest and prepareTestData then use adLibToCheck and adBannerLibToCheck to pick which
 * controller factory method to call, and prefix the refresh rate with "test-".
 * createConfigurationView lets the JSON be edited and sends the result back through
 * setConfiguration.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialTest extends SimpleTester {
    
	public static final boolean DEFAULT_enabled = true;
	public static final String DEFAULT_testAdUnitId = "YOUR_AD_UNIT_ID";
	/**
	 * Interstitial selector read at point 331. Values 3 and 2 pick a fixed branch, -1 follows the
	 * type each request asks for, and any other value leaves the result equal to the input.
	 */
	public static final int DEFAULT_adLibToCheck = 3;
	public static final int DEFAULT_adBannerLibToCheck = 3;
	public static final String DEFAULT_testSiteId = "YOUR_SITE_ID";
	public static final String DEFAULT_testPartnerId = "YOUR_PARTNER_ID";
	/**
	 * Pairs written as key=>value and joined by ||. When the interstitial selector is 2,
	 * MirabexAppUtils.createMapFromAdParameters turns this string into the params map.
	 */
	public static final String DEFAULT_testTargetParams = "UNIQUE_ID=>YOUR_UNIQUE_ID||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||KEYWORDS=> ||PLATFORM=>ANDROID||SCRN=>80x128||CALLSIGN=>EXAMPLEFM||AD_TYPE=>||APP_VERSION=>6.0.0.60-d||CATEGORY_ID=>ADULT%20CONTEMPORARY%20%28AND%20SOFT%20ADULT%20CONTEMPORARY%29";
	public static final String DEFAULT_testBannerAdUnitId = "YOUR_AD_UNIT_ID";
	public static final String DEFAULT_testBannerSiteId = "YOUR_BANNER_SITE_ID";
	public static final String DEFAULT_testBannerPartnerId = "YOUR_PARTNER_ID";
	public static final String DEFAULT_testBannerTargetParams = "UNIQUE_ID=>YOUR_UNIQUE_ID||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||KEYWORDS=> ||PLATFORM=>ANDROID||SCRN=>80x128||CALLSIGN=>EXAMPLEFM||AD_TYPE=>||APP_VERSION=>6.0.0.60-d||CATEGORY_ID=>ADULT%20CONTEMPORARY%20%28AND%20SOFT%20ADULT%20CONTEMPORARY%29";

	
	private Context context;

    /**
     * Both hooks check this first. When it is false, prepareTestData returns its input unchanged
     * and executeTest does nothing.
     */
    private boolean enabled = DEFAULT_enabled;
	private String testAdUnitId = DEFAULT_testAdUnitId;
	private int adLibToCheck = DEFAULT_adLibToCheck;
	private int adBannerLibToCheck = DEFAULT_adBannerLibToCheck;
	private String testSiteId = DEFAULT_testSiteId;
	private String testPartnerId = DEFAULT_testPartnerId;
	private String testTargetParams = DEFAULT_testTargetParams;
	private String testBannerUnitId = DEFAULT_testBannerAdUnitId;
	private String testBannerSiteId = DEFAULT_testBannerSiteId;
	private String testBannerPartnerId = DEFAULT_testBannerPartnerId;
	private String testBannerTargetParams = DEFAULT_testBannerTargetParams;

    public AdInterstitialTest(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		this.context = context;
        // getConfiguration runs first, so a saved JSON overrides the DEFAULT_ field values. With
        // nothing saved, the JSON is built from those defaults and then saved by setConfiguration.
        setConfiguration(getConfiguration());
	}

	@Override
	public String getName() {
		return "Ad Interstitials Test";
	}
	
	@Override
	public void executeTest(int testPointId, Object ... args) {

        if(!enabled) {
            return;
        }

		switch (testPointId) {
		case 307: {

            // Expects args[0] to be the InterstitialController and args[1] the holder. The holder
            // may be null, and the toast then shows <no-holder>.
            InterstitialController controller = (InterstitialController) args[0];

			InterstitialController.InterstitialAdHolder holder = (InterstitialController.InterstitialAdHolder) args[1];

			String key = holder == null ? "<no-holder>" : holder.key;

            Activity activity = controller.getActivity().asActivity();

            final String message = key;
            // Toasts must be shown on the UI thread, so the call is posted through runOnUiThread
            // instead of being made directly from the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Interstitial Fail : " + message, Toast.LENGTH_LONG).show();
                }
            });
			break;
		}
		case 20009:{
			int testLibType = (Integer) args[0];
			AdBannerRequestController controller = (AdBannerRequestController) args[1];
            AdBannerRequest request = (AdBannerRequest) args[2];

			// Selector 3 keeps the default request. Selector 2 always calls createAdMarvelRequest,
			// which needs the request to be an AdMarvelBannerRequest or the cast throws.
			if(adBannerLibToCheck == 3)
            {
                // the default request is kept
            }
			else if (adBannerLibToCheck == 2) {
                controller.createAdMarvelRequest((AdMarvelBannerRequest) request);
            } else if(adBannerLibToCheck == -1) {
                // -1 keeps the library type that the request asked for
				if (testLibType == 3) {
					// Returning here has the same effect as the break below, because nothing
					// follows the switch.
					return;
				}
                if (testLibType == 2) {
                    controller.createAdMarvelRequest((AdMarvelBannerRequest) request);
                    return;
                }
            }
			break;
		}
		}
	}
	
	@Override
	public Object prepareTestData(int testPointId, Object input, Object ... args) {

        if(!enabled) {
            return input;
        }

		Object result = input;
		switch (testPointId) {
            case 1102: {
                result = (StationProfile) input;
                break;
            }
			// These points all get the constant 255 instead of their input, whatever either
			// selector is set to.
			case 20000:
			case 20002:
			case 20004:
			case 20006:
			case 20008: {
				result = 255;
				break;
			}
			case 331: {
				// The input is the library type the request asked for. The args hold, in order:
				// controller, refresh rate, request, params map, partner id, site id and listener.
				int testLibType = (Integer) input;
                InterstitialController controller = (InterstitialController) args[0];
                String refreshRate = (String) args[1];
				WithInterstitialRequest request = (WithInterstitialRequest) args[2];
                Map params = (Map) args[3];
                String requestPartnerId = (String) args[4];
                String siteId = (String) args[5];
                AdStatusListener listener = (AdStatusListener) args[6];

				// Each of the three known selectors sets the result to 255. Only selector 2, and
				// selector -1 with a requested type of 2, also start a replacement through
				// createAdMarvelInterstitial.
				if(adLibToCheck == 3) {
                    result = 255;
                    String test = testAdUnitId;
                } else if(adLibToCheck == 2) {
                    result = 255;
                    String partnerId = testPartnerId;
                    String siteIdResult = testSiteId;

                    HashMap testParams = MirabexAppUtils.createMapFromAdParameters(testTargetParams);
                    // Selector 2 drops the request's own params, partner id and site id and uses
                    // the configured test values. The refresh rate keeps its value behind the
                    // prefix, so "30" becomes "test-30".
                    String testRefreshRate = "test-" + refreshRate;

                    controller.createAdMarvelInterstitial(testRefreshRate, request, testParams, partnerId, siteIdResult, listener);
                }
                else if(adLibToCheck == -1) {
                    result = 255;

                    // With -1, a requested type of 2 is recreated with its original params,
                    // partner and site, and only the refresh rate is prefixed. Other types get 255
                    // and no new request.
                    if(testLibType == 2) {
                        controller.createAdMarvelInterstitial("test-" + refreshRate, request, params, requestPartnerId, siteId, listener);
                    }
                }

				break;
			}
			case 20007: {

				// Here the library type comes from args[0], and the input is only the fallback
				// result. args 1 to 6 are the controller, timeout callback, loaded callback,
				// refresh rate, activity and ad view.
				int testLibType = (Integer) args[0];
				AdBannerRequestController controller = (AdBannerRequestController) args[1];
				Runnable timeoutRunnable = (Runnable) args[2];
				Runnable adLoadedRunnable = (Runnable) args[3];
				String refreshRate = (String) args[4];
				Activity activity = (Activity) args[5];
				View mAdView = (View) args[6];

				// With selector 3 or 2, the factory's listener becomes the result whatever type
				// was requested.
				if(adBannerLibToCheck == 3) {
                    String testRefreshRate = "test-" + refreshRate;
                    result = controller.createDoubleClickListener(
							timeoutRunnable, adLoadedRunnable, testRefreshRate, activity, mAdView);
				}
                else if(adBannerLibToCheck == 2) {

                    String testRefreshRate = "test-" + refreshRate;
                    result = controller.createAdMarvelListener(timeoutRunnable, adLoadedRunnable, testRefreshRate, activity);
                }

                else if(adBannerLibToCheck == -1) {

                    // With -1, the requested type picks the factory. The break and return here
                    // have the same effect, and any other type keeps the input as the result.
                    if(testLibType == 3)
                    {
                        result = controller.createDoubleClickListener(
                                timeoutRunnable, adLoadedRunnable, "test-" + refreshRate, activity, mAdView);
                        break;
                    }

                    if(testLibType == 2) {
                        result = controller.createAdMarvelListener(timeoutRunnable, adLoadedRunnable, "test-" + refreshRate, activity);
                        return result;
                    }
                }


				break;
			}
		}

		return result;
	}

    @Override
    public void setConfiguration(Object configuration) {
        // Null, or anything that is neither a JSONObject nor a String, goes to the superclass
        // without changing any field or preference.
        if(configuration == null
                || !((configuration instanceof JSONObject) || configuration instanceof String)) {
            super.setConfiguration(configuration);
            return;
        }

        JSONObject json = null;

        if(configuration instanceof String) {
            try {
                // A parse error is printed and not rethrown.
                json = new JSONObject((String) configuration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (configuration instanceof JSONObject) {
            json = (JSONObject) configuration;
        }

        // enabled flag
        {
            // Each opt call falls back to its DEFAULT_ constant when the key is missing or cannot
            // be converted. So a partial JSON resets the absent settings to their defaults instead
            // of keeping the current values.
            enabled = json.optBoolean("enabled", DEFAULT_enabled);
        }



        // interstitial ad settings
        {
            // The JSON keys differ from the field names; for example, adLibType feeds
            // adLibToCheck. getConfiguration writes the same keys, so the two methods must stay in
            // step.
            adLibToCheck = json.optInt("adLibType", DEFAULT_adLibToCheck);
            testAdUnitId = json.optString("adUnitId", DEFAULT_testAdUnitId);
            testSiteId = json.optString("siteId", DEFAULT_testSiteId);
            testPartnerId  = json.optString("partnerId", DEFAULT_testPartnerId);
            testTargetParams  = json.optString("targetParams", DEFAULT_testTargetParams);
        }

        // banner ad settings
        {
            adBannerLibToCheck = json.optInt("adBannerLibType", DEFAULT_adBannerLibToCheck);
            testBannerUnitId = json.optString("adBannerUnitId", DEFAULT_testBannerAdUnitId);
            testBannerSiteId = json.optString("bannerSiteId", DEFAULT_testBannerSiteId);
            testBannerPartnerId  = json.optString("bannerPartnerId", DEFAULT_testBannerPartnerId);
            testBannerTargetParams  = json.optString("bannerTargetParams", DEFAULT_testBannerTargetParams);
        }

        //save
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously. This stored text is what getConfiguration reloads when
            // no configuration is held.
            prefs.edit().putString("AD_INTERSTITIAL_TESTER_CONFIG", json.toString()).commit();

            // Keeping the JSONObject lets getConfiguration return it without reading preferences
            // again.
            this.configuration = json;
        }
    }

    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {

        // The editor starts from the current JSON. When the builder runs the compile callback, its
        // result is applied and saved through setConfiguration before the caller's
        // onConfigurationComplete runs.
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(context);

        builder.fromJson((JSONObject)getConfiguration());
        builder.compile(new Runnable() {
            @Override
            public void run() {
                setConfiguration(builder.getResult());
                onConfigurationComplete.run();
            }
        });

        View view = builder.getView();
        return view;
    }

    @Override
    public Object getConfiguration() {

        // Loads only while nothing is held; later calls return the same object.
        if(configuration == null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String jsonStr = prefs.getString("AD_INTERSTITIAL_TESTER_CONFIG", null);

            try {
                // A missing or empty stored string produces a new JSON from the current field
                // values. On first construction those are the DEFAULT_ constants.
                if(TextUtils.isEmpty(jsonStr)) {

                    JSONObject json = new JSONObject()
                            .put("enabled", enabled)

                            // interstitial ad settings
                            .put("adLibType", adLibToCheck)
                            .put("adUnitId", testAdUnitId)
                            .put("siteId", testSiteId)
                            .put("partnerId", testPartnerId)
                            .put("targetParams", testTargetParams)

                            // banner ad settings
                            .put("adBannerLibType", adBannerLibToCheck)
                            .put("adBannerUnitId", testBannerUnitId)
                            .put("bannerSiteId", testBannerSiteId)
                            .put("bannerPartnerId", testBannerPartnerId)
                            .put("bannerTargetParams", testBannerTargetParams)
                            ;

                    configuration = json;
                }
                else
                {
                    configuration = new JSONObject(jsonStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // When the stored text is not valid JSON, configuration is left null, so the next
                // call reads preferences again.
                configuration = null;
            }
        }
        return configuration;
    }
}
