/*
 * At test point 2080, appends two extra entries to the incoming navigation control's menu list: a
 * logout action and a profile-update action, both named from MenuActions. Every other point
 * returns its data unchanged.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.ui.MenuActions;

public class GigyaTester extends SimpleTester {
	
	private Context context;
	
	public GigyaTester(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		this.context = context;
		setConfiguration(getConfiguration());
	}

	@Override
	public Object prepareTestData(int point, Object data, Object... tags) {
		switch(point) {
		case 2080:
			// Data at this point must be a NavigationControl, otherwise the cast throws
			// ClassCastException.
			NavigationControl navigationControl = (NavigationControl) data;
			data = addGigyaNavigationItems(navigationControl);
			break;

		default:
			break;
		}
		
		return data;
	}
	
	@Override
	public String getName() {
		return "Gigya Tester";
	}	
	
	/**
	 * Changes the given object in place and returns the same instance, so each call adds both
	 * items again. Apart from the name, action reference and icon address, every field is set to
	 * an empty string.
	 */
	private NavigationControl addGigyaNavigationItems(NavigationControl navigationControl) {
		MenuItem item = new MenuItem();
		item.setName(MenuActions.GIGYA_LOGOUT);
		item.setNextScreenTitle("");
		item.setEnableUrl("https://kikloginonline-techmakaillc.netdna-ssl.com/wp-content/uploads/2014/09/kik-sign-out-.jpg");
		item.setEnableMd5("");
		item.setAppRefName(MenuActions.EVENT_GIGYA_LOGOUT);
		item.setNextScreenUrl("");
		item.setViewScreen("");
		item.setViewType("");
		item.setBaseMenuPosition("");
		navigationControl.getMenuItems().add(item);

		item = new MenuItem();
		item.setName(MenuActions.GIGYA_UPDATE_PROFILE);
		item.setNextScreenTitle("");
		item.setEnableUrl("http://trapptechnology.com/wp-content/uploads/2015/08/Update-info-icon.png");
		item.setEnableMd5("");
		item.setAppRefName(MenuActions.EVENT_GIGYA_UPDATE_PROFILE);
		item.setNextScreenUrl("");
		item.setViewScreen("");
		item.setViewType("");
		item.setBaseMenuPosition("");
		navigationControl.getMenuItems().add(item);
		
		return navigationControl;
	}
}
