/*
 * Test hook that the test framework calls at numbered test points. At point 100 it keeps the
 * created MainActivity, and at point 502 it turns on the test URI scheme. Before page items are
 * used, it marks Facebook and Twitter items as shareable. Injection runs in the constructor, so
 * injected fields are ready once the object is built.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.verticalui.TestingBlock;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class ShareTester extends SimpleTester {

	@Inject
	private ParserFactory parserFactory;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private VerticalUiController verticalUiController;
	@Inject
	private FacebookHelper facebookHelper;
	private MainActivity mainActivity;
	private Context context;
	private PageMaster internal_PageMaster = null;
	private HandlerWrapper handler;

	public ShareTester(TestingHelper testingModule, Context context) {
		super(testingModule);
		// Fields marked @Inject are filled here from the injector for the given context; until
		// this call they are null.
		RoboGuice.injectMembers(context, this);
		this.context = context;
	}

	String jScript = "javascript: document.getElementById('username_or_email').value='tester@mail.example'; document.getElementById('password').value='PASSWORD_PLACEHOLDER';document.getElementById('allow').click();";
	
	@Override
	public void executeTest(int id, Object... args) {
		switch (id) {
		// Point 100 passes the newly created activity as args[0]. Only a MainActivity is stored;
		// any other activity leaves the field unchanged.
		case 100: {
			// an activity has been created
			Activity activity = (Activity) args[0];
			if (activity instanceof MainActivity)
				mainActivity = (MainActivity) activity;
		}
			break;
		case 502:
			testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
			break;

		default:
			break;
		}
	}

	@Override
	public Object prepareTestData(int id, Object inputObject, Object... args) {
		switch (id) {
		case 2066: {
			// enable sharing for social network items
			PageMasterItem item = (PageMasterItem) inputObject;
			// The match ignores case, so "Facebook" or "TWITTER" also enable sharing; every other
			// content type is left as it came.
			if (item.getLayoutContentType().equalsIgnoreCase("facebook")||item.getLayoutContentType().equalsIgnoreCase("twitter")) {
				item.setLayoutShare(true);
			}
		}
			break;

		case 5411: {
			// Point 5411 expects an Integer input and args holding a TestingBlock, an item and a
			// HandlerWrapper, in that order; of these, only the handler is kept in a field.
			int index = (Integer) inputObject;
			TestingBlock testingBlock = (TestingBlock) args[0];
			Object item = args[1];
			handler = (HandlerWrapper) args[2];
		}
			break;
		}
		// The same object is returned for every point, so the flag set at 2066 reaches the caller
		// through the item it passed in.
		return inputObject;
	}

	@Override
	public String getDescription() {
		// The description is simply the tester's name.
		return getName();
	}

	@Override
	public String getName() {
		return "Share Tester";
	}

}
