/*
 * Implements the testing extension that TestingHelper looks up. Features are enabled from a
 * space-separated list of feature names given at initialization, and the module holds one flag per
 * registered feature id. It keeps a map from model simple class names to model testers. Each
 * tester replaces or changes a model only when its feature, or in some cases ALL_MODELS_TEST_DATA,
 * is enabled. Models are routed to a tester either by their runtime class's simple name or by an
 * explicit name.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.InterstitialRequestInfo;

import java.util.HashMap;

public class TestingModule extends ApplicationModule implements TestingHelper.TestingExtention
{
	private String parameters;
	private Context context;
	/**
	 * Indexed by feature id; its length equals TestingHelper.getTotalFeatures() at initialization.
	 */
	boolean[] enabledFeatures;
	/**
	 * Keys are simple class names, matched against a model's runtime simple name or an explicit
	 * model name.
	 */
	private HashMap<String, PrepareModelTester> modelTests;
	public interface PrepareModelTester
	{
		public <T> T prepareModelData(String modelName, T model, Object... params);
	}
	
	@Override
	public void initialize(Object... args)
	{
		modelTests = new HashMap<String, PrepareModelTester>();
		// Expects args[0] to be a Context and args[1] to be the feature-name string; a different
		// order or type throws ClassCastException.
		context = (Context) args[0];
		
		parameters = (String) args[1];
		
		enabledFeatures = new boolean[TestingHelper.getTotalFeatures()];
		if (!TextUtils.isEmpty(parameters))
		{
			// Example: "DEBUG AUTO_TESTING foo" sets flags 0 and 14, and "foo" is skipped as
			// FEATURE_NOT_EXIST. Consecutive spaces produce empty tokens, which are skipped the
			// same way.
			String[] names = parameters.split(" ");
			for (String feature : names)
			{
				int flag = TestingHelper.getFeatureByName(feature);
				// The length check keeps an id beyond the array, possible if registry names
				// collide, from throwing.
				if (flag != TestingHelper.FEATURE_NOT_EXIST && flag < enabledFeatures.length)
				{
					enabledFeatures[flag] = true;
				}
			}
		}
		
		// The model testers are built before the test point below runs, so a tester receiving this
		// module can already prepare model data.
		createModelTests();
		
		TestingHelper testingHelper = TestingHelper.getInstance(context);
		// Passes this module as the parameter to the current tester's test point; it does nothing
		// if no tester is set.
		testingHelper.test(502, this);
	}

	@Override
	public void onPause(Context context)
	{
		super.onPause(context);
		
	}

	@Override
	public void onResume(Context context)
	{
		super.onResume(context);
		
	}
	
	@Override
	public boolean hasFeature(int feature)
	{
		// Ids outside the array, including FEATURE_NOT_EXIST, read as disabled.
		if (feature >= 0 && feature < enabledFeatures.length)
		{
			return enabledFeatures[feature];
		}
		return false;
	}

	/**
	 * The model testers below call this overload with the feature constants; a null pair reads as
	 * disabled.
	 */
	public boolean hasFeature(Pair<String, Integer> feature)
	{
		return feature != null? hasFeature(feature.second) : false;
	}

	@Override
	public void switchFeature(int feature, boolean flag)
	{
		// Out-of-range ids are ignored, so a switch can never grow the array.
		if (feature >= 0 && feature < enabledFeatures.length)
		{
			enabledFeatures[feature] = flag;
		}
	}

	@Override
	public String getName()
	{
		return "Omniture";
	}

	@Override
	public <T> T prepareModelData(T model, Object... params)
	{
		if (model != null)
		{
			// The lookup uses the runtime class's simple name, so a subclass of a registered model
			// finds no tester and is returned unchanged.
			PrepareModelTester modelTester = modelTests.get(model.getClass().getSimpleName());
			if (modelTester != null)
			{
				model = modelTester.prepareModelData(model.getClass().getSimpleName(), model, params);
			}
		}
		
		return model;
	}

	@Override
	public <T> T prepareModelDataByName(String modelName, T model, Object... params)
	{
		// The model itself may be null here, which lets testers that build a fresh object supply
		// data from nothing.
		if (modelName != null)
		{
			PrepareModelTester modelTester = modelTests.get(modelName);
			if (modelTester != null)
			{
				model = modelTester.prepareModelData(modelName, model, params);
			}
		}
		
		return model;
	}
	
	private void createModelTests()
	{
		// Ignores the incoming model and returns a newly built BreakingNews with a 300 interval
		// and one complete item of three lines.
		PrepareModelTester tester = new PrepareModelTester()
		{
			
			@Override
			public <T> T prepareModelData(String modelName, T model, Object... params)
			{
				if ((hasFeature(TestingHelper.FEATURE_BREAKING_TEST_MODEL_DATA) || hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA))
						&& modelName != null && BreakingNews.class.getSimpleName().equals(modelName))
				{
					BreakingNews news = new BreakingNews();
					
					news.setInterval(300);

					BreakingNewsItem item = new BreakingNewsItem();
					
					item.setAudioId("acbTest");
					item.setAudioUrl("http://media.example/audio/breaking_news21.mp3");
					item.setImageUrl("https://encrypted-tbn2.gstatic.com/images?q=tbn:ANd9GcR6qNNQixXIqCFYtp1bnHoRR5EjIpxSg_zt-ZKiQ4fUnrOAKemP");
					item.setImageMd5("5fc5c0cd61d2d663714c6416fa5248d7");
					item.setLoadComplete(true);
					item.setTime("10-10-10 5:5:5");
				
					item.addLine("news 1 - Test line 1");
					item.addLine("news 2 - Test line 2");
					item.addLine("news 3 - Test line 3");
					
					news.addItem(item);

					model = (T) news;
				}
				
				return model;
			}
		};
		// The key must equal the name checked inside the tester, or the tester is never reached.
		modelTests.put(BreakingNews.class.getSimpleName(), tester);


		// Changes the given InterstitialRequestInfo in place; the mode comes from params[0],
		// defaults to 0, and only mode 1 changes anything.
		tester = new PrepareModelTester()
		{
			
			@Override
			public <T> T prepareModelData(String modelName, T model, Object... params)
			{
				if (hasFeature(TestingHelper.FEATURE_INTERSTITIAL_VIDEO_DATA)
						&& model != null && modelName != null && InterstitialRequestInfo.class.getSimpleName().equals(modelName))
				{
					InterstitialRequestInfo info = (InterstitialRequestInfo) model;
					int mode = 0;
					
					if (params != null && params.length > 0)
					{
						// params[0] must be an Integer, or unboxing throws ClassCastException up
						// to the caller.
						mode = (Integer) params[0];
					}
					
					if (mode != 0)
					{
						switch (mode)
						{
						case 1:
							// Mode 1 appends a marker to the key and replaces the partner, site
							// and targeting values; any other mode leaves the object untouched.
							info.key += "(test)";
							info.partnerId = "PARTNER_ID_PLACEHOLDER";
							info.siteId = "SITE_ID_PLACEHOLDER";
							info.targetParams = MirabexAppUtils.createMapFromAdParameters("UNIQUE_ID=>UNIQUE_ID_PLACEHOLDER||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||KEYWORDS=> ||POSTAL_CODE=>85034||PLATFORM=>ANDROID||SCRN=>72x128||CALLSIGN=>XX_TESTSTATION||AD_TYPE=>||APP_VERSION=>3.3.1.102-d||CATEGORY_ID=>INSPIRATIONAL");
							break;
						default:
							break;
						}
					}
				}
				
				return model;
			}
		};
		modelTests.put(InterstitialRequestInfo.class.getSimpleName(), tester);
		
		
		// Like the breaking-news tester, it discards the input and returns a new PrerollAudio with
		// a 300 interval.
		tester = new PrepareModelTester()
		{
			
			@Override
			public <T> T prepareModelData(String modelName, T model, Object... params)
			{
				if ((hasFeature(TestingHelper.FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA) || hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA))
						&& modelName != null && PrerollAudio.class.getSimpleName().equals(modelName))
				{
					PrerollAudio preroll = new PrerollAudio();
					preroll.setAudioId("testAudioId");
					preroll.setAudioInterval(300);
					preroll.setAudioMd5("");
					preroll.setAudioUrl("http://feeds.soundcloud.com/stream/135929031-am560theanswer-the-joe-walsh-show-february-20.mp3");

					model = (T) preroll;
				}
				
				return model;
			}
		};
		modelTests.put(PrerollAudio.class.getSimpleName(), tester);
		
		
		// Appends a videos menu item to the existing navigation model in place rather than
		// replacing it.
		tester = new PrepareModelTester()
		{
			
			@Override
			public <T> T prepareModelData(String modelName, T model, Object... params)
			{
				if ((hasFeature(TestingHelper.FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA) || hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA))
						&& modelName != null && NavigationControl.class.getSimpleName().equals(modelName))
				{ 
					NavigationControl navigation = (NavigationControl) model;
					
					if (model != null)
					{
						// Relies on at least one existing menu item; the new item copies its
						// enable URL and MD5, view type and view screen.
						MenuItem lastMenuItem = (MenuItem) navigation.getMenuItems().get(navigation.getMenuItems().size() - 1);
						
						MenuItem menuItem = new MenuItem();
						menuItem.setName(MenuActions.VIDEOS_MENU_NAME);
						menuItem.setAppRefName(MenuActions.EVENT_VIDEOS);
						menuItem.setNextScreenTitle("Videos");
						menuItem.setEnableUrl(lastMenuItem.getEnableUrl());
						menuItem.setEnableMd5(lastMenuItem.getEnableMd5());
						menuItem.setNextScreenUrl("https://ws.service.example/ws/getVideoPodcastShowsMaster.php?sid=922&station_grp_id=58&did=andr&msg_fmt=json&scrn=64x96&uid=000000000000000&app_ver=5.0.0&lang=eng&car=&mcc=&mnc=&misocc=&sess=e5e3f62b-f0ed-4cda-92b1-299c2f977be7&lts=1413484587&radio=0&bg=0&lat=37.299995&lon=-121.812698");
						menuItem.setViewType(lastMenuItem.getViewType());
						menuItem.setViewScreen(lastMenuItem.getViewScreen());
						
						// The same MenuItem instance goes into both lists, so a later change to it
						// shows in both.
						navigation.getMenuItems().add(menuItem);
						navigation.getMenuItemsWithoutAd().add(menuItem);
					}
				}
				
				return model;
			}
		};
		modelTests.put(NavigationControl.class.getSimpleName(), tester);

	}
}
