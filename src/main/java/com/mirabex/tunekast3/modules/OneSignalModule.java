package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;

import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * OneSignal (push notifications) module: the notification groups (tags) the user turns on or
 * off in OneSignalTagsSetupActivity. getTags() hands the live list that the screen edits;
 * sendTags() stores it (SHARED_ONE_SIGNAL_TAGS). The OneSignal SDK, which would send the tags to
 * the push service, is not part of this build.
 */
public class OneSignalModule extends ApplicationModule implements OneSignalHelper.OneSignalExtension {

    public static final String SHARED_ONE_SIGNAL_TAGS = "SHARED_ONE_SIGNAL_TAGS";

    private Context context;
    private boolean initialized;
    private final ArrayList<AbstractMap.SimpleEntry<String, Boolean>> tags = new ArrayList<>();

    @Override
    public String getName() {
        return MODULE_ONE_SIGNAL;
    }

    @Override
    public void initialize(Object... params) {
        context = (Context) params[0];
        loadTags();
        initialized = true;
        LogFactory.get().i(OneSignalModule.class, "OneSignal: initialize, tags: " + tags.size());
    }

    @Override
    public ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags() {
        return tags;
    }

    /**
     * The group's title: string resource one_signal_tag_KEY when the app has one, else the key
     */
    @Override
    public String titleForKey(String key) {
        int id = context.getResources().getIdentifier("one_signal_tag_" + key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }

    @Override
    public void sendTags() {
        JSONObject json = new JSONObject();
        try {
            for (AbstractMap.SimpleEntry<String, Boolean> tag : tags) {
                json.put(tag.getKey(), tag.getValue());
            }
        } catch (Exception e) {
            LogFactory.get().e(OneSignalModule.class, "OneSignal: fail to store tags", e);
            return;
        }
        preferences().edit().putString(SHARED_ONE_SIGNAL_TAGS, json.toString()).commit();
        LogFactory.get().i(OneSignalModule.class, "OneSignal: tags " + json);
    }

    @Override
    public boolean wasInitialized() {
        return initialized;
    }

    private void loadTags() {
        tags.clear();
        try {
            JSONObject json = new JSONObject(preferences().getString(SHARED_ONE_SIGNAL_TAGS, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                tags.add(new AbstractMap.SimpleEntry<String, Boolean>(key, json.optBoolean(key, false)));
            }
        } catch (Exception e) {
            LogFactory.get().e(OneSignalModule.class, "OneSignal: fail to read stored tags", e);
        }
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
