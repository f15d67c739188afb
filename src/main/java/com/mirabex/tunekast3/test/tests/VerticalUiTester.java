/*
 * Redirects the station's page master feed for vertical UI testing. Point 2050 remembers the real
 * page master URL and points the profile at the test URI for point 7300. Each later request at
 * 7300 then appends an edited copy of the real page master to the supplied StringBuilder. getModel
 * fetches the real page master once, blocking until the HTTP callback fires, and keeps it for
 * every later load.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.PageMasterParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.verticalui.TestingBlock;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class VerticalUiTester extends SimpleTester {

	/**
	 * Kept only when the profile URL is not already a test URI, so a second pass through 2050
	 * never replaces it with the redirect it set itself.
	 */
	private String originalPageMasterUrl;
	/**
	 * Stays null after a failed fetch, so the next getModel call fetches again.
	 */
	private PageMaster internal_PageMaster = null;
	private Context context;
	private MainActivity mainActivity;
	private HandlerWrapper handler;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private VerticalUiController verticalUiController;
	@Inject
	private ParserFactory parserFactory;
	/**
	 * Counts loads served at point 7300, starting at 1 for the first. It sets the item titles, the
	 * item cap and the items hash prefix.
	 */
	private AtomicInteger loadCounter = new AtomicInteger();

	public VerticalUiTester(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		// Fills the @Inject fields from the context's injector; they stay null until this runs.
		RoboGuice.injectMembers(context, this);
		this.context = context;
	}

	@Override
	public void executeTest(int point, Object... params) {
		switch (point) {
		case 100:
			Activity activity = (Activity) params[0];
			if (activity instanceof MainActivity)
				mainActivity = (MainActivity) activity;
			break;
		case 502:

			this.testingHelper.switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
			this.testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);

			break;
		}
	}

	@Override
	public Object prepareTestData(int point, Object data, Object... params) {
		switch (point) {
		case 2050:

			StationProfile profile = (StationProfile) data;
			data = profile;
			String url = profile.getPageMasterUrl();
			if (!testingHelper.isTestUri(url)) {
				originalPageMasterUrl = url;
			}
			profile.setPageMasterUrl(TestingHelper.testUriForPoint(7300));

			break;
		case 7300:

			int counter = loadCounter.incrementAndGet();
			createPageMasterModel((StringBuilder) data, counter);

			break;
		case 5411:
			int k = (Integer) data;
			TestingBlock block = (TestingBlock) params[0];
			Object layout = params[1];
			// getModel passes this handler to the HTTP call, so until this point runs, the first
			// load goes out with a null handler.
			handler = (HandlerWrapper) params[2];
			block.createTestingItem((LinearLayout) layout, "Vertical Ui - Remove all", new Runnable() {
				public void run() {
				}
			});
			// Returns k plus one for the single item added here.
			data = ++k;
			break;
		}
		return data;
	}

	private void createPageMasterModel(StringBuilder data, final int counter) {
		PageMasterParser pageMasterParser = (PageMasterParser) parserFactory.getParser(PageMaster.class);
		// Serializes the cached model and parses it back, so the edits below work on the parsed
		// result rather than on the cached object itself.
		PageMaster loadedPageMaster = pageMasterParser.parse(pageMasterParser.serialize(getModel(), null).toString());

		for (int j = 0; j < loadedPageMaster.getPageItems().size(); j++) {
			((PageMasterItem) loadedPageMaster.getPageItems().get(j)).setLayoutTitle("Test Item - " + j + ", Counter : " + counter);
		}
		// Caps the items at the current load count plus three. The first load keeps at most 4
		// items and the second at most 5, so each reload can show one more item.
		while (loadedPageMaster.getPageItems().size() > loadCounter.get() + 3) {
			loadedPageMaster.getPageItems().remove(loadedPageMaster.getPageItems().size() - 1);
		}
		String offset = loadedPageMaster.getItemsMd5();
		// When the hash already has a dash, the code keeps the text after the first dash minus its
		// final character. For example, "1-abcd" becomes "abc", and the next line turns it into
		// "2-abc" on load 2.
		int index = offset.indexOf("-");
		if (index >= 0) {
			offset = offset.substring(index + 1, offset.length() - 1);
		}
		loadedPageMaster.setItemsMd5(Integer.toString(counter) + "-" + offset);
		data.append(pageMasterParser.serialize(loadedPageMaster, null).toString());
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "VerticalUiTester";
	}

	private PageMaster getModel() {
		if (internal_PageMaster == null) {
			// The permit starts at zero, so acquire blocks the calling thread until one of the
			// three callbacks releases it.
			final Semaphore semaphore = new Semaphore(0);
			internal_PageMaster = null;
			mirabexHttpUtils.getPageMaster(originalPageMasterUrl, handler, new DataCallback<PageMaster>() {

				@Override
				public void onReady(PageMaster result) {
					internal_PageMaster = result;
					semaphore.release();
				}

				@Override
				public void onError(Exception e) {
					e.printStackTrace();
					semaphore.release();
				}

				@Override
				public void onTimeout(SocketTimeoutException e) {
					e.printStackTrace();
					semaphore.release();
				}
			});
			// If the wait is interrupted, the method returns whatever is cached, possibly null.
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		return internal_PageMaster;
	}

}
