package com.elmelia.ads.lw;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.util.List;

import org.json.JSONObject;

/**
 * Async job to do tracking.
 */
public class TrackingManager extends JobIntentService {

    private static final String TAG = "TrackerManager";

    // the JobIntentService ID
    private static final int JOB_ID = 1001;
    static void enqueueWork(Context context) {
        enqueueWork(context, TrackingManager.class, JOB_ID, new Intent());
    }

    /*****************************************************
     * The key to look up for the SharedPreferences value.
     *****************************************************/
    private static final String LAST_TRACK_SYNC_TIMESTAMP = "com.elmelia.ads.lw.LAST_TRACKER_TS";

    // minimum check interval is 30 mins
    private static final long MIN_CHECK_INTERVAL = 30 * 60 * 1000;

    @Override
    protected void onHandleWork(Intent intent) {
        // check when the last tracking was done
        try {
            long lastCheck = PreferenceManager.getDefaultSharedPreferences(
                    this.getApplicationContext())
                    .getLong(LAST_TRACK_SYNC_TIMESTAMP, 0);
            // With no stored time the default 0 lets the first run through. The new time is saved
            // before sending, so a failed send still waits the full 1,800,000 ms (30 min). A clock
            // set back also waits.
            if (System.currentTimeMillis() - lastCheck < MIN_CHECK_INTERVAL) {
                ChocolateLogger.d(TAG, "onHandleWork: checked too soon.  wait some more.");
                return;
            } else {
                // now update the LAST_TRACK_SYNC_TIMESTAMP
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit()
                    .putLong(LAST_TRACK_SYNC_TIMESTAMP, System.currentTimeMillis())
                    .apply();
            }
        } catch (Throwable t) {
            // A preference failure skips the throttle and goes on to send.
            ChocolateLogger.e(TAG, "onHandleWork. failed to check LAST_TRACKER_TS: " + t);
        }
        // making sure it is one at a time
        try {
            // Serializes against other code locking the same store object, which needs getInstance
            // to return one shared instance.
            synchronized (TrackingStore.getInstance(this)) {
                // see if there are work to do
                List<TrackingStore.TrackingWorkItem> items
                        = TrackingStore.getInstance(this).getWorkItems();
                if (items == null || items.isEmpty()) {
                    ChocolateLogger.d(TAG, "onHandleWork: no tracking work to do (111)");
                    return;
                }
                if (items.get(0).requests == null || items.get(0).requests.isEmpty()) {
                    ChocolateLogger.d(TAG, "onHandleWork: no tracking work to do (222)");
                    return;
                }

                // Each run sends only the first request of the first item, even when more are
                // queued.
                String trackUrl = items.get(0).requests.get(0).url;
                // have the tracking url to hit. now build the request payload
                JSONObject payload = TrackingPayloadBuilder.build(this);
                // send it
                TrackingRequest.TrackingResponse resp
                        = new TrackingRequest(trackUrl).send(payload.toString());


                ChocolateLogger.d(TAG,
                        "onHandleWork: tracking result: " + resp);
                // Any status other than 200 keeps the work for a later run.
                if (resp.statusCode == 200) {
                    // ok to remove it
                    TrackingStore.getInstance(this).removeCompletedWork();
                }
            }
        } catch (Throwable t) {
            // Failures are only logged. The job ends and the stored work remains.
            ChocolateLogger.e(TAG, "onHandleWork() failed", t);
        }
    }
}
