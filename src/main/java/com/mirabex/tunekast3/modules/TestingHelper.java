/*
 * Keeps a fixed registry of named testing features with integer ids and forwards feature checks
 * and switches to an application module registered under "Testing", when that module implements
 * TestingExtention. It also holds the current Tester, built by reflection from a class name. Test
 * points in the app call prepareTestData and test, which pass through to the Tester. Feature ids
 * come from a static counter in field-declaration order, and the static block puts every feature
 * into a name lookup map. The first feature query or switch looks up the module once per instance
 * and caches it; if no suitable module exists, every feature reads as disabled and switches do
 * nothing.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.test.TestPointGroups;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Random;

import roboguice.RoboGuice;

@Singleton
public class TestingHelper
{
	/**
	 * Returned by getFeatureByName for names not in the registry; real ids start at 0, so -1 never
	 * collides with one.
	 */
	public static final int FEATURE_NOT_EXIST = -1;
	/**
	 * Counter read and then incremented by each feature initializer below, so ids follow
	 * declaration order: DEBUG gets 0, the next feature 1, and so on up to 20 for the 21st
	 * feature.
	 */
	private static int lastFeature = 0;
	/**
	 * Maps a feature's name string (the pair's first element) to the feature pair; it is filled
	 * only by the static block.
	 */
	private static final HashMap<String, Pair<String, Integer>> testingFeatures = new HashMap<>();

    public static final Pair<String, Integer> FEATURE_DEBUG = new Pair<>("DEBUG", lastFeature++);
	
	public static final Pair<String, Integer> FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL = new Pair<>("GET_BREAKING_NEWS_FROM_TEST_MODEL", lastFeature++);
	public static final Pair<String, Integer> FEATURE_BREAKING_TEST_MODEL_DATA = new Pair<>("BREAKING_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA = new Pair<>("PREROLL_AUDIO_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_SHOW_INTERSTITIAL_INFORMATION = new Pair<>("SHOW_INTERSTITIAL_INFORMATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA = new Pair<>("NAVIGATION_CONTROL_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_ALL_MODELS_TEST_DATA = new Pair<>("ALL_MODELS_TEST_DATA", lastFeature++);

	public static final Pair<String, Integer> FEATURE_INTERSTITIAL_VIDEO_DATA = new Pair<>("INTERSTITIAL_VIDEO_DATA", lastFeature++);
	
	public static final Pair<String, Integer> FEATURE_DOWNLOADS_MENU_ITEM_DATA = new Pair<>("DOWNLOADS_MENU_ITEM_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_HTTP_IN_REQUESTS = new Pair<>("USE_HTTP_IN_REQUESTS", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_DEV1_STATION = new Pair<>("USE_DEV1_STATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_FAKE_LOCATION = new Pair<>("FAKE_LOCATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_TEST_METADATA = new Pair<>("TEST_METADATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_TEST_BLOCK = new Pair<>("TEST_BLOCK", lastFeature++);
	public static final Pair<String, Integer> FEATURE_AUTO_TESTING = new Pair<>("AUTO_TESTING", lastFeature++);
	public static final Pair<String, Integer> FEATURE_AUTO_START_TESTING = new Pair<>("AUTO_START_TESTING", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_TEST_URI_SCHEME = new Pair<>("USE_TEST_URI_SCHEME", lastFeature++);
	public static final Pair<String, Integer> FEATURE_COLORIZE_ADS = new Pair<>("COLORIZE_ADS", lastFeature++);
	public static final Pair<String, Integer> FEATURE_COLORIZE_MENU = new Pair<>("COLORIZE_MENU", lastFeature++);
	public static final Pair<String, Integer> FEATURE_CONFIGURE_LOGS = new Pair<>("CONFIGURE_LOGS", lastFeature++);;
	/**
	 * The lookup key is the pair's first element, "CONFIGURE_TEST", so a parameter string must use
	 * that name to enable this feature.
	 */
	public static final Pair<String, Integer> FEATURE_CONFIGURE_TESTER = new Pair<>("CONFIGURE_TEST", lastFeature++);;
	
	/**
	 * Mutable static defaults, replaced as a pair by setFakeLocation.
	 */
	public static String FAKE_LATITUDE = "37.332331";
	public static String FAKE_LONNGITUDE = "-122.031219";
	/**
	 * Prefix used both to build URIs in testUriForPoint and to recognise them in isTestUri.
	 */
	public static String TEST_URI_START = "internal_test://";

	/**
	 * Cached result of requestModule; it stays null unless the factory returned a
	 * TestingExtention.
	 */
	private ApplicationModule module;
	/**
	 * Set before the lookup, so the module is requested at most once per instance, even when the
	 * lookup yields nothing.
	 */
	private boolean requested;
	/**
	 * Target of prepareTestData and test; when null, both calls do nothing.
	 */
	private Tester tester;
	@Inject private TestPointGroups pointGroups;
	@Inject private SmartLog smartLog;
	@Inject private ApplicationModuleFactory applicationModuleFactory;
	private Random rand;

	/**
	 * A second feature with the same name would replace the first entry and lower
	 * getTotalFeatures, and with it the size of the module's flag array.
	 */
	private static void addFeature(Pair<String, Integer> feature)
	{
		testingFeatures.put(feature.first, feature);
	}
	
	public static int getFeatureByName(String name)
	{
		int res = FEATURE_NOT_EXIST;
		Pair<String, Integer> feature = testingFeatures.get(name);
		if (feature != null)
        {
			res = feature.second;
        }
		
		return res;
	}
	
	public static Pair<String, Integer> getFeatureExByName(String name)
	{
		Pair<String, Integer> feature = testingFeatures.get(name);
		return feature;
	}

	/**
	 * Counts map entries, not ids issued; TestingModule sizes its flag array from this value.
	 */
	public static int getTotalFeatures()
	{
		return testingFeatures.size();
	}

	/**
	 * Runs after the field initializers above it in textual order, so the map and every feature
	 * pair already exist here.
	 */
	static 
	{
		// Add all features to list
		addFeature(FEATURE_DEBUG);
		addFeature(FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL);
		addFeature(FEATURE_BREAKING_TEST_MODEL_DATA);
		addFeature(FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA);
		addFeature(FEATURE_SHOW_INTERSTITIAL_INFORMATION);
		addFeature(FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA);
		addFeature(FEATURE_ALL_MODELS_TEST_DATA);
		addFeature(FEATURE_INTERSTITIAL_VIDEO_DATA);
		addFeature(FEATURE_DOWNLOADS_MENU_ITEM_DATA);
		addFeature(FEATURE_USE_HTTP_IN_REQUESTS);
		addFeature(FEATURE_USE_DEV1_STATION);
		addFeature(FEATURE_FAKE_LOCATION);
		addFeature(FEATURE_TEST_METADATA);
		addFeature(FEATURE_TEST_BLOCK);
		addFeature(FEATURE_AUTO_TESTING);
		addFeature(FEATURE_AUTO_START_TESTING);
		addFeature(FEATURE_USE_TEST_URI_SCHEME);
		addFeature(FEATURE_COLORIZE_ADS);
		addFeature(FEATURE_COLORIZE_MENU);
		addFeature(FEATURE_CONFIGURE_LOGS);
		addFeature(FEATURE_CONFIGURE_TESTER);
	}
	
	/**
	 * Returns null when the injector lookup throws, so callers must be ready for a null helper.
	 */
	public static TestingHelper getInstance(Context context)
	{
		TestingHelper result = null;
		
		try
		{
			result = RoboGuice.getInjector(context).getInstance(TestingHelper.class);
		}
		catch (Exception e)
		{
			LogFactory.get().e(TestingHelper.class, "Fail to get instance", e);
		}
		
		return result;
	}

	
	/**
	 *  Creates tester based on the class full name @param testerName
	 *  Uses the first public constructor:
	 *  1) testerClass()
	 *  2) testerClass(@this)
	 *  3) testerClass(@this, @context)
	 *  4) otherwise the default constructor of testerClass
	 *  
	 *  Members of the created tester are injected afterwards
	 * @param testerName
	 */
	public void createAndSetTesterForName(Context context, String testerName)
	{
		LogFactory.get().i(TestingHelper.class, "Try to set current tester for class : " + testerName);

		Tester tester = null;
		try
		{
			// An unknown class name throws ClassNotFoundException, and a class that is not a
			// Tester fails later at use; both land in the catch below.
			Class<? extends Tester> testerClass = (Class<? extends Tester>) Class.forName(testerName);
			if (testerClass != null)
			{
				Tester newTester = null;
				Constructor<? extends Tester>[] arr = (Constructor<? extends Tester>[]) testerClass.getConstructors();
				if (arr != null && arr.length > 0)
				{
					// Only the first entry is examined, and reflection returns public constructors
					// in no guaranteed order, so a tester class with several public constructors
					// may be built through any of them.
					Constructor<? extends Tester> ct = arr[0];
					
					if (ct.getParameterTypes() == null || ct.getParameterTypes().length == 0)
					{
						// testerClass()
						newTester = ct.newInstance();
					}
					else if (ct.getParameterTypes().length == 1 && ct.getParameterTypes()[0].isAssignableFrom(TestingHelper.class))
					{
						// testerClass(@this)
						newTester = ct.newInstance(this);
					}
					else if (ct.getParameterTypes().length == 2 && ct.getParameterTypes()[0].isAssignableFrom(TestingHelper.class) 
							&& ct.getParameterTypes()[1].isAssignableFrom(Context.class))
					{
						// testerClass(@this, @context)
						newTester = ct.newInstance(this, context);
					}
					else
					{
						// Try default constructor ()
						newTester = testerClass.newInstance();
					}
				}

				// Inject all dependent members
				RoboGuice.getInjector(context).injectMembers(newTester);
				
				// The tester is stored only after member injection succeeds, so a partly set-up
				// tester is never installed.
				LogFactory.get().i(TestingHelper.class, "Set current tester name : " + newTester.getName() + ", description : " + newTester.getDescription());
				tester = newTester;
			}
		}
		catch (Exception e)
		{
			LogFactory.get().w(TestingHelper.class, "Fail to create and set tester for class : " + testerName, e);
		}
		
		// Runs on success and failure alike, so a failed creation replaces any previous tester
		// with null.
		setCurrentTester(tester);
	}
	
	private void requestModule()
	{
		if (!requested)
		{
			requested = true;
			if (applicationModuleFactory != null)
			{
				module = applicationModuleFactory.getModule("Testing");
				// A module that is missing or does not implement TestingExtention is discarded,
				// which leaves every feature check false.
				if (module == null || !(module instanceof TestingHelper.TestingExtention))
				{
					module = null;
				}
			}
		}
	}
	
	/**
	 * Both values must be non-null; if either is null, neither field changes.
	 */
	public static void setFakeLocation(String latitude, String longitude)
	{
		if (latitude != null && longitude != null)
		{
			FAKE_LATITUDE = latitude;
			FAKE_LONNGITUDE = longitude;
		}
	}

	public boolean isEnabled(Pair<String, Integer> feature)
	{
		requestModule();
		// Returns false without a module or with a null feature; otherwise the module decides by
		// the feature's id.
		return module != null && feature != null? ((TestingHelper.TestingExtention)module).hasFeature(feature.second) : false;
	}
	
	public boolean isEnabled(int feature)
	{
		requestModule();
		// Takes a raw id, so ids unknown to the module are handled by its own range check.
		return module != null? ((TestingHelper.TestingExtention)module).hasFeature(feature) : false;
	}

	public boolean isTestUri(String url)
	{
		return isEnabled(FEATURE_USE_TEST_URI_SCHEME) && !TextUtils.isEmpty(url) && url.startsWith(TEST_URI_START);
	}
	
	public static String testUriForPoint(int testPoint)
	{
		return TEST_URI_START + "testing?point=" + testPoint; 
	}
	
	public boolean isDebuging()
	{
		return isEnabled(FEATURE_DEBUG);
	}

	public boolean isAutoTesting()
	{
		return isEnabled(FEATURE_AUTO_TESTING);
	}
	
	/**
	 * Silently ignored when no module was found.
	 */
	public void switchFeature(int feature, boolean flag)
	{
		requestModule();
		if (module != null)
		{
			((TestingHelper.TestingExtention)module).switchFeature(feature, flag);
		}
	}

	public void switchFeature(Pair<String, Integer> feature, boolean flag)
	{
		requestModule();
		if (module != null && feature != null)
		{
			((TestingHelper.TestingExtention)module).switchFeature(feature.second, flag);
		}
	}
	
	public void setCurrentTester(Tester tester)
	{
		this.tester = tester;
	}
	
	public Tester getCurrentTester()
	{
		return tester;
	}
	
	/**
	 * Returns the input object unchanged when there is no tester or when the tester throws;
	 * Throwable is caught, so errors are logged here as well.
	 */
	public <T> T prepareTestData(int testPointId, T testObject, Object... params)
	{
		if (tester != null)
		{
			try
			{
				testObject = (T) tester.prepareTestData(testPointId, testObject, params);
			}
			catch (Throwable e) 
			{
				smartLog.e("Fail to prepare model at Test ID = " + testPointId, e);
			}
		}
		return testObject;
	}

	/**
	 * Any Throwable from the tester is logged and swallowed, so a failing test point does not
	 * reach the caller.
	 */
	public void test(int testPointId, Object... params)
	{
		if (tester != null)
		{
			try
			{
				tester.executeTest(testPointId, params);
			}
			catch (Throwable e)
			{
				smartLog.e("Fail to execute Test ID = " + testPointId, e);
			}
		}
	}
	
	// Logger methods
	public void log_e(String message)
	{
		smartLog.e(message);
	}
	
	public void log_i(String message)
	{
		smartLog.i(message);
	}

	public void log_w(String message)
	{
		smartLog.w(message);
	}
	
	public int getRandomColor()
	{
		if (rand == null)
			rand = new Random();
		// The Random is created on first use, and each channel comes from nextInt(255), giving
		// values from 0 to 254.
		return android.graphics.Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
	}
	
	
	/**
	 * Contract the "Testing" module must implement before requestModule keeps it; hasFeature and
	 * switchFeature work on integer feature ids.
	 */
	public interface TestingExtention 
	{
		public boolean hasFeature(int feature);
		public void switchFeature(int feature, boolean flag);
		public <T> T prepareModelData(T model, Object... params);
		public <T> T prepareModelDataByName(String modelName, T model, Object... params);
	}

}
