/*
 * Supplies weather test data read from an XML asset. When point 100 fires for the splash activity,
 * the list is cleared and refilled on a background thread. Later, point 7029 swaps the weather
 * response for the entry with a fixed id. Point 7100 swaps the request URL for a fixed one when
 * the caller is the weather activity.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.axhive.logging.LogFactory;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WeatherAudioSequenceTester extends SimpleTester {

	public WeatherAudioSequenceTester(TestingHelper testingHelper) {
		super(testingHelper);
	}

	@Override
	public String getName() {
		return "Weather audio sequence tester";
	}

	@Override
	public void executeTest(int point, Object... params) {
		switch (point) {
		case 100:
			if (params != null && params.length > 0 && params[0] instanceof SplashActivity) {
				final Context context = (Context) params[0];
				loadedWeatherMasterData.clear();
				// Loading runs off the caller's thread. A failure is only logged, which leaves the
				// list empty or holding only the entries read before it.
				Thread loadThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							loadWeatherData(context);
						} catch (Exception e) {
							LogFactory.get().e(WeatherAudioSequenceTester.class, "Fail to load tests.", e);
						}
					}
				});
				loadThread.start();
			}
			break;
		}
	}

	@Override
	public Object prepareTestData(int point, Object data, Object... params) {

		switch (point) {
		case 7100:

			// Only a WeatherActivity passed as the first param gets the fixed URL; other callers
			// keep their data.
			if ((Activity) params[0] instanceof WeatherActivity)
				data = "https://ws.weather-feed.example/ws/getWeatherMaster.php?sid=88888&did=andr&sgrpid=1&uid=88888&app_ver=5.1.0&scrn=1920x1080&msg_fmt=html&lat=37.785368&lon=-122.419281&lang=eng&car=att&mcc=150&mnc=20&misocc=us&sess=99999999";
			break;

		case 7029:

			// If loading has not finished or no entry matches, data passes through unchanged.
			TestDataItem di = findTestDataById("correct new 3 lead + forecast");
			if (di != null)
				data = di.data;
			break;
		}
		return data;
	}

	public static class TestDataItem {

		public String id;
		public String description;
		public String data;
	}

	public TestDataItem findTestDataById(String id) {

		// The id match ignores case, and the first match wins, so a later entry with a duplicate
		// id is never returned.
		for (TestDataItem td : loadedWeatherMasterData)
			if (id.equalsIgnoreCase(td.id))
				return td;
		return null;

	}

	public ArrayList<TestDataItem> loadedWeatherMasterData = new ArrayList<TestDataItem>();

	public void loadWeatherData(Context context) throws Exception {

		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		InputStream stream = context.getAssets().open("testing/weather_test_data.xml");
		Document d = db.parse(stream);

		NodeList nl = d.getElementsByTagName("test");
		if (nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				Element hit = (Element) nl.item(i);
				TestDataItem ti = new TestDataItem();
				ti.id = hit.getAttribute("id");
				ti.description = hit.getAttribute("description");
				// Each test element needs at least one child node. Data is that first child's
				// text, or null if the first child is an element.
				ti.data = hit.getChildNodes().item(0).getNodeValue();
				loadedWeatherMasterData.add(ti);
			}
		}
		stream.close();
		System.gc();

	}
}
