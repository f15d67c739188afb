/*
 * When enabled, points every facebook-type page item at test point 3005 and, at that point,
 * replaces the incoming data with a bundled XML asset stream. The configuration is a JSONObject
 * kept in the inherited configuration field and saved to default shared preferences under
 * RSS_DATA_TESTER_CONFIG, so it persists across runs. getConfiguration loads it lazily, and
 * setConfiguration applies and saves it.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RssDataTester extends SimpleTester
{

	private boolean enabled = false;
	private Context context;
	
	public RssDataTester(TestingHelper testingHelper, Context context)
	{
		super(testingHelper);
		this.context = context;
		// Loads the saved configuration, or a default built from enabled = false, and applies it,
		// which also writes it back.
		setConfiguration(getConfiguration());
	}

	@Override
	public String getName()
	{
		return "Rss Images test";
	}

	@Override
	public Object prepareTestData(int requestId, Object input, Object... args)
	{
		if(enabled)
		{
			switch (requestId){
			case 3005:
				{
					InputStream stream = null;
					try
					{
						// If the asset cannot be opened, input is replaced by null.
						stream = context.getAssets().open("testing/st_1221_facebook_rss1.xml");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					input = stream;
				}
				break;
			case 2065:
				{
					PageMaster pm = (PageMaster) input;
					for (PageMasterItem item : pm.getPageItems())
					{
						if (item.getLayoutContentType().equalsIgnoreCase("facebook"))
						{
							String url = TestingHelper.testUriForPoint(3005);
							// The list is cleared first so the test URI is the only poll URL, and
							// the single-URL field is set to match.
							item.getLayoutPollUrls().clear();
							item.getLayoutPollUrls().add(url);
							item.setLayoutPollUrl(url);
						}
					}
				}
				break;
			}
		}
		return input;
	}

	@Override
	public void setConfiguration(Object config)
	{
		if(config != null && (config instanceof JSONObject || config instanceof String))
		{
			JSONObject jo = null;
			if (config instanceof String)
			{
				try
				{
					jo = new JSONObject((String)config);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					jo = null;
				}
			}
			else
			{
				jo = (JSONObject)config;
			}
			// A saved object without the key counts as enabled, unlike the field default of false.
			enabled = jo.optBoolean("enabled", true);
			SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// commit writes synchronously before the object is cached.
			shPrefs.edit().putString("RSS_DATA_TESTER_CONFIG",jo.toString()).commit();
			configuration = jo;
		}
		else
			super.setConfiguration(config);
	}
	
	@Override
	public View createConfigurationView(final Activity activity, Runnable onConfigurationComplete)
	{
		final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(context);
		
		builder.fromJson((JSONObject)getConfiguration());
		builder.compile(new Runnable ()
		{
			
			@Override
			public void run()
			{
				setConfiguration(builder.getResult());
				onConfigurationComplete.run();
			}
		});
		return builder.getView();
	}
	
	@Override
	public Object getConfiguration()
	{
		// Cached after the first load; a parse failure leaves it null, so the next call reads the
		// stored text again.
		if (configuration == null)
		{
			SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String config = shPrefs.getString("RSS_DATA_TESTER_CONFIG",null);
			try
			{
				if (TextUtils.isEmpty(config))
				{
					configuration = new JSONObject().put("enabled",enabled);
				}
				else
				{
					configuration = new JSONObject(config);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				configuration = null;
			}
		}
		return configuration;
	}
}
