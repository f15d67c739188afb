/*
 * Adds an extra on-demand video block to the main screen page master for testing. At point 2065 it
 * parses the block from an asset, points its poll and more URLs at the test URIs for points 3004
 * and 3002, and inserts it as the third page item. When those URIs are requested, points 3004 and
 * 3002 answer with the matching asset files as StringBuilder bodies.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.PageMasterItemParser;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.util.ArrayList;

import roboguice.RoboGuice;

public class VideosOnMainScreenTest extends SimpleTester {

	private Context context;
	public boolean isEnabled = true;

	public VideosOnMainScreenTest(TestingHelper testerHelper, Context context) {
		super(testerHelper);
		this.context = context;
	}

	@Override
	public String getName() {
		return "main screen video podcast tester";
	}

	@Override
	public String getDescription() {
		return "Testing Main screen videos block";
	}

	@Override
	public Object prepareTestData(int point, Object data, Object... params) {
		switch (point) {
		case 2065:
			testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
			// The parser comes from the context's injector because this class has no injected
			// fields.
			PageMasterItemParser parser = RoboGuice.getInjector(context).getInstance(PageMasterItemParser.class);
			PageMasterItem loadedPageMasterItem = parser.parse(MirabexHttpUtils.loadStringFromFileInAssets(context,
					"testing/MainScreenOnDemand.json"));
			String pollUrl = TestingHelper.testUriForPoint(3004);
			ArrayList<String> tmp = new ArrayList<>();
			tmp.add(pollUrl);
			// Sets both the single URL and the one-element list, so either form leads to the test
			// URI.
			loadedPageMasterItem.setLayoutPollUrl(pollUrl);
			loadedPageMasterItem.setLayoutPollUrls(tmp);
			String moreUrl = TestingHelper.testUriForPoint(3002);
			tmp = new ArrayList<>();
			tmp.add(moreUrl);
			loadedPageMasterItem.setLayoutMoreUrls(tmp);
			loadedPageMasterItem.setLayoutMoreUrl(moreUrl);
			PageMaster page = (PageMaster) data;
			data = page;
			// Index 2 makes this the third item, so the list must already hold at least two items.
			page.getPageItems().add(2, loadedPageMasterItem);
			break;
		case 3004:
			data = new StringBuilder(MirabexHttpUtils.loadStringFromFileInAssets(context,
					"testing/MainScreenOnDemandPoolData.json"));
			break;
		case 3002:
			data = new StringBuilder(MirabexHttpUtils.loadStringFromFileInAssets(context,
					"testing/MainScreenOnDemandMoreData.json"));
			break;
		}
		return data;
	}
}
