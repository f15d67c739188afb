/*
 * Binds one boolean preference key to the StoredValue interface, reading with a false default and
 * writing through synchronous commits.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class BooleanStoredValue implements StoredValue<Boolean> {

    private SharedPreferences preferences;
    private String sharedPreferencesConstant;

    public BooleanStoredValue(String sharedPreferencesConstant, SharedPreferences preferences) {
        this.preferences = preferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    @Override
    public Boolean get() {
        return preferences.getBoolean(sharedPreferencesConstant, false);
    }

    @Override
    public void set(Boolean b) {
        // commit() finishes the write before returning; a null argument fails with a
        // NullPointerException when unboxed.
        preferences.edit().putBoolean(sharedPreferencesConstant, b).commit();
    }

    @Override
    public void remove() {
        // Once the key is removed, later get calls return false again.
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }
}
