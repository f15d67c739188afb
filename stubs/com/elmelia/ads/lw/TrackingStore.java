/* Stand-in for the LVDO/Chocolate ad SDK's TrackingStore (missing from the first commit): the
   tracking URLs waiting for TrackingManager, grouped in work items (one per auction), kept in
   SharedPreferences so they outlive the process. TrackingManager sends the first request of the
   first item and, once the server took it, removes it with removeCompletedWork. */
package com.elmelia.ads.lw;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class TrackingStore {

    private static final String TAG = "TrackingStore";
    private static final String PREFS_NAME = "com.elmelia.ads.lw.TrackingStore";
    private static final String WORK_ITEMS_KEY = "work_items";

    private static TrackingStore sInstance;

    static final class TrackingItem {
        final String url;

        TrackingItem(String url) {
            this.url = url;
        }
    }

    static final class TrackingWorkItem {
        final String id;
        final List<TrackingItem> requests = new ArrayList<TrackingItem>();

        TrackingWorkItem(String id) {
            this.id = id;
        }
    }

    private final SharedPreferences prefs;
    private final List<TrackingWorkItem> workItems = new ArrayList<TrackingWorkItem>();

    private TrackingStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    static synchronized TrackingStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrackingStore(context);
        }
        return sInstance;
    }

    synchronized List<TrackingWorkItem> getWorkItems() {
        return new ArrayList<TrackingWorkItem>(workItems);
    }

    synchronized void addRequest(String workId, String url) {
        String id = workId == null ? "" : workId;
        TrackingWorkItem item = null;
        for (TrackingWorkItem candidate : workItems) {
            if (candidate.id.equals(id)) {
                item = candidate;
                break;
            }
        }
        if (item == null) {
            item = new TrackingWorkItem(id);
            workItems.add(item);
        }
        item.requests.add(new TrackingItem(url));
        save();
    }

    /** Removes the request TrackingManager just sent: the first of the first work item. */
    synchronized void removeCompletedWork() {
        if (workItems.isEmpty()) {
            return;
        }
        TrackingWorkItem item = workItems.get(0);
        if (!item.requests.isEmpty()) {
            item.requests.remove(0);
        }
        if (item.requests.isEmpty()) {
            workItems.remove(0);
        }
        save();
    }

    private void load() {
        try {
            JSONArray items = new JSONArray(prefs.getString(WORK_ITEMS_KEY, "[]"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                TrackingWorkItem item = new TrackingWorkItem(json.optString("id", ""));
                JSONArray requests = json.optJSONArray("requests");
                for (int j = 0; requests != null && j < requests.length(); j++) {
                    item.requests.add(new TrackingItem(requests.getString(j)));
                }
                if (!item.requests.isEmpty()) {
                    workItems.add(item);
                }
            }
        } catch (JSONException e) {
            ChocolateLogger.e(TAG, "stored tracking work unreadable; dropped", e);
            workItems.clear();
        }
    }

    private void save() {
        try {
            JSONArray items = new JSONArray();
            for (TrackingWorkItem item : workItems) {
                JSONArray requests = new JSONArray();
                for (TrackingItem request : item.requests) {
                    requests.put(request.url);
                }
                items.put(new JSONObject().put("id", item.id).put("requests", requests));
            }
            prefs.edit().putString(WORK_ITEMS_KEY, items.toString()).apply();
        } catch (JSONException e) {
            ChocolateLogger.e(TAG, "tracking work not saved", e);
        }
    }
}
