/*
 * Mirrors activity lifecycle points into a list used as an activity stack and forwards each point
 * to an optional controller. Points 100, 101, 103, 104 and 105 stand for create, resume, pause,
 * pause while finishing and destroy. Each records params[0] as the current activity before
 * forwarding. Any other point, including 102, goes to the controller's custom hook. Only creation
 * adds to the list and only point 104 removes from it, telling the controller whether that removal
 * emptied the list.
 */
package com.mirabex.tunekast3.test.utils;

import android.app.Activity;
import android.os.Bundle;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;

/**
 * Tester that forwards activity lifecycle points to an activity controller
 * and keeps track of the activity stack.
 */
public class ActivityControllerTester extends SimpleTester {

	private Activity currentActivity = null;
	/**
	 * While this is null, points are still logged and tracked but not forwarded.
	 */
	private TestActivityController activityController = null;
	/**
	 * Holds activities in creation order, with the last one treated as the top of the stack.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();
	private String name = "ActivityController";
	private String description = "Activity controller tester";

	public ActivityControllerTester(TestingHelper testingHelper) {
		super(testingHelper);
	}

	public interface TestActivityController {
		public void setTester(ActivityControllerTester tester);

		public void onCreate(Activity activity, Bundle bundle);

		public void onResume(Activity activity);

		public void onPause(Activity activity);

		public void onPauseFinishing(Activity activity, boolean finishing);

		public void onDestroy(Activity activity);

		public void onCustomTest(int point, Object... params);
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setActivityController(TestActivityController activityController) {
		this.activityController = activityController;
		// Hands this tester to the controller so it can read the current activity and the stack.
		if (this.activityController != null)
			this.activityController.setTester(this);
	}

	/**
	 * A stack of [SplashActivity, MainActivity] gives "SplashActivity, MainActivity"; an empty
	 * stack gives "<no activities>".
	 */
	public String getActivityClasses() {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < activities.size() - 1; i++) {
			sb.append(activities.get(i).getClass().getSimpleName() + ", ");
		}
		if (activities.size() > 0)
			sb.append(activities.get(activities.size() - 1).getClass().getSimpleName());
		else
			sb.append("<no activities>");

		return sb.toString();

	}

	@Override
	public void executeTest(int point, Object... params) {
		Activity activity;
		switch (point) {
		case 100:
			currentActivity = (Activity) params[0];
			LogFactory.get().i(ActivityControllerTester.class,
					"TEST : OnCreate for " + currentActivity.getClass().getSimpleName());
			activities.add(currentActivity);
			if (activityController != null)
				activityController.onCreate((Activity) params[0], (Bundle) params[1]);

			break;
		case 101:
			currentActivity = (Activity) params[0];
			LogFactory.get().i(ActivityControllerTester.class,
					"TEST : OnResume for " + currentActivity.getClass().getSimpleName());
			if (activityController != null)
				activityController.onResume((Activity) params[0]);
			break;
		case 103:
			currentActivity = (Activity) params[0];
			LogFactory.get().i(ActivityControllerTester.class,
					"TEST : OnPause for " + currentActivity.getClass().getSimpleName());
			if (activityController != null)
				activityController.onPause((Activity) params[0]);
			break;
		case 104:
			currentActivity = (Activity) params[0];
			LogFactory.get().i(ActivityControllerTester.class,
					"TEST : OnPause, Finishing for " + currentActivity.getClass().getSimpleName());
			boolean gotoNextActivity = false;
			// Finishing with an empty stack removes nothing and reports false.
			if (activities.size() <= 0) {
				LogFactory.get().i(ActivityControllerTester.class,
						"TEST : OnPause, Finishing, but there is no activities in statck.");
			} else {
				activity = activities.get(activities.size() - 1);
				// When the finishing activity is not on top, it is removed from wherever it sits.
				// If it is not in the list at all, nothing is removed and the flag stays false.
				if (!activity.equals(currentActivity)) {
					LogFactory.get().i(
							ActivityControllerTester.class,
							"TEST : OnPause, Finishing, but last in stack not equals current, Current : "
									+ currentActivity.getClass().getSimpleName() + ", Last : "
									+ activity.getClass().getSimpleName());
					int index = activities.indexOf(currentActivity);
					if (index < 0) {
						LogFactory.get().i(ActivityControllerTester.class,
								"TEST : OnPause, Finishing, can`t find current activity in stack.");
					} else {
						int count = this.activities.size();
						this.activities.remove(index);
						LogFactory.get().i(ActivityControllerTester.class,
								"TEST : OnPause, Finishing, removed at : " + index + ", of : " + count);
						if (this.activities.size() <= 0) {
							// The flag is true only when this removal left the stack empty, as
							// when the last remaining activity finishes.
							gotoNextActivity = true;
						}
					}
				} else {
					this.activities.remove(this.activities.size() - 1);
					LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing, removed last");
					if (this.activities.size() <= 0) {
						gotoNextActivity = true;
					}
				}
			}
			if (activityController != null)
				activityController.onPauseFinishing(currentActivity, gotoNextActivity);
			break;
		case 105:
			currentActivity = (Activity) params[0];
			LogFactory.get().i(ActivityControllerTester.class,
					"TEST : OnDestroy for " + currentActivity.getClass().getSimpleName());
			if (activityController != null)
				activityController.onDestroy((Activity) params[0]);
			break;
		default:
			// These points do not touch currentActivity or the stack, so both keep their last
			// values.
			if (activityController != null)
				activityController.onCustomTest(point, params);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

}
