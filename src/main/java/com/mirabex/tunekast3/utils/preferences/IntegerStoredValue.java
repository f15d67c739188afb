/*
 * Binds one int preference key to StoredValue; an absent key reads as 0, which AdSyncPreferences
 * treats as its OFF mode.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class IntegerStoredValue implements StoredValue<Integer>{

    private SharedPreferences preferences;
    private String sharedPreferencesConstant;

    public IntegerStoredValue(String sharedPreferencesConstant, SharedPreferences preferences) {
        this.preferences = preferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    @Override
    public Integer get() {
        return preferences.getInt(sharedPreferencesConstant, 0);
    }

    @Override
    public void set(Integer i) {
        // A null argument fails with NullPointerException on unboxing; commit() writes
        // synchronously.
        preferences.edit().putInt(sharedPreferencesConstant, i).commit();
    }

    @Override
    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }
}
