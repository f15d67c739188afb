/*
 * Saves and restores objects that implement StorableToJson as JSON strings in SharedPreferences,
 * each under the key returned by its own getJsonKey.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONObject;

public class JSONSharedPreferencesStorage
{
    /**
     * Returns null when clazz is null or not a StorableToJson, when the stored string is absent or
     * empty, or when parsing fails; otherwise it makes a new instance with the no-arg constructor
     * and fills it through fromJson.
     */
    public static StorableToJson get(String key, Class<?> clazz, SharedPreferences preferences)
    {
        StorableToJson obj = null;
        String jsonString = preferences.getString(key, "");
        if (clazz != null && StorableToJson.class.isAssignableFrom(clazz) && !TextUtils.isEmpty(jsonString))
        {
            try
            {
                JSONObject json = new JSONObject(jsonString);
                StorableToJson loaded = (StorableToJson) clazz.newInstance();
                loaded.fromJson(json);
                obj = loaded;
            }
            catch (Exception ex)
            {
                LogFactory.get().e(JSONSharedPreferencesStorage.class, "fail to parse, for class=" + clazz.getSimpleName() + ", for key=" + key, ex);
            }
        }
        return obj;
    }

    /**
     * Writes nothing when obj is null, its key is empty, or toJson returns null; commit() writes
     * synchronously.
     */
    public static void save(StorableToJson obj, SharedPreferences preferences)
    {
        if (obj != null && !TextUtils.isEmpty(obj.getJsonKey()))
        {
            JSONObject json = obj.toJson();
            if (json != null)
            {
                preferences.edit().putString(obj.getJsonKey(), json.toString()).commit();
            }
        }
    }

    public interface StorableToJson
    {
        String getJsonKey();

        void fromJson(JSONObject json);

        JSONObject toJson();
    }

}
