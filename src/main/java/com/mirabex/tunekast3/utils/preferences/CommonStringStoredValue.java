/*
 * Binds one string preference key to StoredValue, returning an empty string when the key is absent
 * and committing each change synchronously.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class CommonStringStoredValue implements StoredValue<String>{

    private SharedPreferences preferences;
    private String sharedPreferencesConstant;

    public CommonStringStoredValue(String sharedPreferencesConstant, SharedPreferences preferences) {
        this.preferences = preferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    @Override
    public String get() {
        return preferences.getString(sharedPreferencesConstant, "");
    }

    @Override
    public void set(String s) {
        preferences.edit().putString(sharedPreferencesConstant, s).commit();
    }

    @Override
    public void remove() {
        // After removal get returns the empty default, so callers cannot tell a removed value from
        // a stored empty one.
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }
}
