/*
 * Reads and writes string and boolean values in the app's default SharedPreferences. Each call
 * looks the store up from the context, so all instances see the same data. Missing keys read as an
 * empty string or false.
 */
package com.brivetor.mac.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    private Context context;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    public String getString(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, "");
    }

    public void clear() {
        // commit writes synchronously and removes every key in the default store, including keys
        // not written through this class.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    public void putString(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a later getString
        // already sees the new value.
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

}
