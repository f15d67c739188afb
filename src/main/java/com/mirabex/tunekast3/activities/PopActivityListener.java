/*
 * Callback interface that receives an activity once it has finished.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;

public interface PopActivityListener {
    void activityPopped(Activity finishedActivity);
}
