/*
 * Binds one long preference key to StoredValue; get returns 0 when the key is absent, so an unset
 * value and a stored zero look alike.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class CommonNumberStoredValue implements StoredValue<Long> {

    private SharedPreferences preferences;
    private String sharedPreferencesConstant;

    public CommonNumberStoredValue(String sharedPreferencesConstant, SharedPreferences preferences) {
        this.preferences = preferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    @Override
    public Long get() {
        return preferences.getLong(sharedPreferencesConstant, 0L);
    }

    @Override
    public void set(Long l) {
        // A null argument throws NullPointerException when unboxed for putLong; commit() blocks
        // until the write finishes.
        preferences.edit().putLong(sharedPreferencesConstant, l).commit();
    }

    @Override
    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }
}
