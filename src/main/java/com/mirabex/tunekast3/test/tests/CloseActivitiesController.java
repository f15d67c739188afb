/*
 * Closes the app's activities one after another during a test. Custom point 106 calls
 * startClosing, which sets the closing flag and finishes the tester's current activity. From then
 * on, every activity that resumes is finished: after 1000 ms through its handler wrapper when it
 * is a BaseAdActivity, and at once otherwise. Any activity paused while finishing calls stopTest
 * on the tester. setTester must run before point 106, since startClosing uses the tester.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.os.Bundle;

import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.test.utils.ActivityControllerTester;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;

public class CloseActivitiesController implements ActivityControllerTester.TestActivityController{

    private ActivityControllerTester tester;
    /**
     * Set only by startClosing and never cleared in this class, so once closing starts every later
     * resume finishes its activity.
     */
    private boolean isClosing;

    public CloseActivitiesController()
    {
        isClosing = false;
    }

    public void startClosing()
    {
        // Without a current activity, nothing is finished and the flag stays false.
        if (tester.getCurrentActivity() != null)
        {
            isClosing = true;
            LogFactory.get().i(CloseActivitiesController.class, "Start closing");
            CustomToast.showToast(tester.getCurrentActivity(), "Start close all activities");
            // Finishing the current activity brings the one beneath it to onResume, where it is
            // finished in turn, so the chain works down the back stack.
            tester.getCurrentActivity().finish();
        } else
        {
            LogFactory.get().e(CloseActivitiesController.class, "Can`t start close, tester`s current activity is null");
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        //do nothing
    }

    @Override
    public void onPause(Activity activity)
    {
    }
    @Override
    public void onResume(final Activity activity)
    {
        if (isClosing)
        {
            LogFactory.get().e(CloseActivitiesController.class, "Auto close activity");
            if (activity instanceof BaseAdActivity)
            {
                BaseAdActivity baseActivity = (BaseAdActivity) activity;
                // The 1000 ms delay is posted through the activity's own handler wrapper and ends
                // with activity.finish().
                baseActivity.getHandlerWrapper().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.finish();
                    }
                }, 1000);
            } else
            {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroy(Activity activity)
    {
        //do nothing
    }

    @Override
    public void onPauseFinishing(Activity activity, boolean finishing)
    {
        // Pauses that are not part of finishing leave the test running.
        if (finishing)
        {
            tester.stopTest();
        }
    }

    @Override
    public void setTester(ActivityControllerTester tester)
    {
        this.tester = tester;
    }

    @Override
    public void onCustomTest(int point, Object... args)
    {
        if (point == 106)
        {
            startClosing();
        }
    }
}
