/*
 * Implements ShowState over one boolean SharedPreferences key, committing each write
 * synchronously. Its fields are protected so subclasses, such as the anonymous one in
 * InterstitialPreferences, can override isIt with another default.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class ShowStateSimpleAdapter implements ShowState {

    protected SharedPreferences preferences;
    protected String sharedPreferencesConstant;

    public ShowStateSimpleAdapter(String sharedPreferencesConstant, SharedPreferences preferences) {
        this.preferences = preferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    @Override
    public void set() {
        preferences.edit().putBoolean(sharedPreferencesConstant, true).commit();
    }

    @Override
    public void set(boolean state) {
        preferences.edit().putBoolean(sharedPreferencesConstant, state).commit();
    }

    @Override
    public boolean isIt() {
        return preferences.getBoolean(sharedPreferencesConstant, false);
    }

    @Override
    public void clear() {
        // clear stores an explicit false, while remove deletes the key so isIt falls back to its
        // default; the two differ only when a subclass changes that default.
        preferences.edit().putBoolean(sharedPreferencesConstant, false).commit();
    }

    @Override
    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }

}
